/*
 * Holds screen sizes and storage folder paths as mutable statics that start at 0 or empty and must
 * be set before paths are built from them.
 */
package com.evraria.eno.common;

public class Settings {

    public static int P_WIDTH;// 屏幕宽度
    public static int P_HEIGHT;// 屏幕高度
    public static int STATUS_HEIGHT;// 状态栏高度

    public static String BASE_PATH = "";
    public static String TEMP_PATH = "";
    public static String CACHE_PATH = "";
    public static String DEVICE_ICON_PATH = "";
    public static String DEVICE_ALL_ICON_PATH = "";
}
