/*
 * Shared constants for the ad code: preference keys for exposure tracking, the daily exposure cap
 * and spacing, ad slot identifiers and bounds for video duration settings.
 */
package com.melmerix.rainbowreminder;

public class AdConstant {
    public static final String SP_NAME = "ad_config";
    public static final String KEY_TODAY_EXPOSE_COUNT = "today_expose_count";
    public static final String KEY_TODAY_DATE = "today_date_stamp";
    public static final String KEY_LAST_EXPOSE = "last_expose_ts";
    public static final int MAX_DAY_EXPOSE = 5;
    /**
     * Equals 10,800,000 ms, computed in int arithmetic before being widened to long.
     */
    public static final long THREE_HOUR_MS = 3 * 60 * 60 * 1000;

    public static final String MEDIA_ID = "YOUR_MEDIA_ID";
    public static final String POS_ID = "YOUR_POS_ID";
    public static final int VIDEO_DURATION_SETTING_MIN = 5;
    public static final int VIDEO_DURATION_SETTING_MAX = 60;
}
