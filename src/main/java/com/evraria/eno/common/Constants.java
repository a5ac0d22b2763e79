/*
 * Shared fixed values: a broadcast address, web addresses, energy period codes, preference file
 * and key names, file and icon name parts, intent extra keys, the database name and the name
 * encoding.
 */
package com.evraria.eno.common;

public class Constants {
    /**
     * The IPv4 limited broadcast address, which reaches every host on the local network.
     */
    public static final String GATE_WAY = "255.255.255.255";
    public static final String URL_HELP = "http://www.support.example/faq/";
    public static final String APP_DOWN_LOAD_URL = "http://cloud.vendor.example/soft/app/irda.html";
    public static final String VERSION_URL = "http://cloud.vendor.example/soft/app/version.html";

    /**
     * 默认IP
     */
    public static final String DEFAULE_IP = "0.0.0.0";

    public static final int VERSION = 2;

    /**
     * Reusing this id replaces the earlier update notification instead of adding another.
     */
    public static final int NOTIFICATION_ID_UPDATE = 0x1;
    public static final String UPDATE_APK_NAME = "updata.apk";

    // ________________Energy
    public static final int ENERGY_REAL_TIME = 0;
    /**
     * The five energy codes run 0 to 4 in the order real time, today, week, month, year.
     */
    public static final int ENERGY_TODAY = 1;
    public static final int ENERGY_WEEK = 2;
    public static final int ENERGY_MONTH = 3;
    public static final int ENERGY_YEAR = 4;

    // ________________Setting SharedPreferences
    public static final String Pre_FILE_SETTING = "file_setting";
    /**
     * Keys in the Pre_FILE_SETTING file, read and written by SettingUnit.
     */
    public static final String PRICE = "PRICE";
    public static final String PRICE_UNIT = "PRICE_UNIT";

    // __________________WiFi SharedPreferences
    public static final String SHARED_PRE_WIFI = "shared_wifi";

    // _________________Prompt
    public static final String HAS_PROMPT = "HAS_PROMPT";

    // ________________Files
    public static final String FILE_NAME = "eno";
    public static final String FILE_DEVICE_ICON = "DeviceIcon";
    public static final String FILE_ALL_DEVICE_ICON = "AllDeviceIcon";
    public static final String TEMP_IMAGE = "temp_image.png";

    // ---------------------Icon
    public static final String ICON_HEAD = "device_";
    /**
     * EditDeviceAdapter appends this after the MAC and the state digit, so MAC "X" in state 1
     * gives "X1.png".
     */
    public static final String ICON_TYPE = ".png";

    // ---------------------Intent Name
    public static final String INTENT_TITLE = "INTENT_TITLE";
    /**
     * Extra keys shared by the sender and the receiver of an Intent; both sides must use the same
     * string.
     */
    public static final String INTENT_URL = "INTENT_URL";
    public static final String INTENT_IMAGE_PATH = "INTENT_IMAGE_PATH";
    public static final String INTENT_IMAGE_URI = "INTENT_IMAGE_URI";
    public static final String INTENT_POSITION = "INTENT_POSITION";
    public static final String INTENT_ADD_TIME_NEW = "INTENT_ADD_TIME_NEW";
    public static final String INTENT_SELECT_MENU = "INTENT_SELECT_MENU";
    public static final String INTENT_DEVICE = "INTENT_DEVICE";
    public static final String INTENT_CROP_X = "INTENT_CROP_X";
    public static final String INTENT_CROP_Y = "INTENT_CROP_Y";

    // --------------------DB
    public static final String DB_NAME = "neo.db";

    //---------------------Name Encode
    public static final String NEW_NAME_ENCODE = "utf-8";
}
