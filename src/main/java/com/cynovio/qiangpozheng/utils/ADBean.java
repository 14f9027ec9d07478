/*
 * AdDialog uses an answer only when code is 0 and ad_list is non-null and non-empty.
 */
package com.cynovio.qiangpozheng.utils;

import java.util.List;

/**
 * 广告请求的回复.
 */
public class ADBean {
    private int code;
    private List<Ad_list> ad_list;

    public int getCode() {
        return code;
    }

    public List<Ad_list> getAd_list() {
        return ad_list;
    }
}
