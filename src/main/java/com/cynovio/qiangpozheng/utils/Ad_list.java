/*
 * One ad entry. AdDialog loads img, opens click_url on a click, and loads every click_urls and
 * view_urls entry as a report; any field absent from the source is null.
 */
package com.cynovio.qiangpozheng.utils;

import java.util.List;

/**
 * 一条广告: 图片, 点击地址, 点击与曝光监控地址.
 */
public class Ad_list {
    private String img;
    private String click_url;
    private List<String> click_urls;
    private List<String> view_urls;

    public String getImg() {
        return img;
    }

    public String getClick_url() {
        return click_url;
    }

    public List<String> getClick_urls() {
        return click_urls;
    }

    public List<String> getView_urls() {
        return view_urls;
    }
}
