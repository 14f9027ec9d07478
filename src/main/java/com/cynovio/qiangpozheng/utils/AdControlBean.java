/*
 * Groups the settings of three ads, each with an open value and a time_long. The fields are
 * private, with no setters or constructors, so they get values only through reflection. A section
 * the source lacks stays null, and a caller must check before reading it.
 */
package com.cynovio.qiangpozheng.utils;

/**
 * 广告控制: 开屏, 重置, 复活广告的开关与时长.
 */
public class AdControlBean {
    private Start_advert start_advert;
    private Reset_advert reset_advert;
    private Revive_advert revive_advert;

    public Start_advert getStart_advert() {
        return start_advert;
    }

    public Reset_advert getReset_advert() {
        return reset_advert;
    }

    public Revive_advert getRevive_advert() {
        return revive_advert;
    }

    public static class Start_advert {
        private int open;
        private int time_long;

        public int getOpen() {
            return open;
        }

        public int getTime_long() {
            return time_long;
        }
    }

    /**
     * Adds interval_length to the open and time_long it inherits.
     */
    public static class Reset_advert extends Start_advert {
        private int interval_length;

        public int getInterval_length() {
            return interval_length;
        }
    }

    /**
     * Declares nothing of its own, so a revive setting has exactly the fields of a start setting.
     */
    public static class Revive_advert extends Start_advert {
    }
}
