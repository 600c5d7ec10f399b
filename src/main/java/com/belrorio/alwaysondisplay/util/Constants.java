/*
 * Holds app-wide constants: preference file names with their keys and default values, notification
 * and channel ids, broadcast actions, alarm ids and modes, and timing values in milliseconds.
 */
package com.belrorio.alwaysondisplay.util;

public class Constants {

    public static final String ADS_PUBLISHER_IDS = "pub-XXXXXXXXXXXXXXXX";

    public static final String FIRST_ACCESS_MADE_XML_KEY = "first_access_made";
    public static final String IS_EEA_OR_UNKNOWN_XML_KEY = "is_eea_or_unknown";
    public static final String ITEM_SKU_PREMIUM = "com.belrorio.alwaysondisplay.inapp.premium";
    /**
     * Google Play Billing's static test product id, which responds as a successful purchase.
     */
    public static final String ITEM_SKU_TEST = "android.test.purchased";

    public static final String NOTIFICATION_ICON_DEFAULT = "ic_lightbulb_outline_white_18dp";

    /**
     * Distinct ids, so each notification replaces only its own earlier copy.
     */
    public static final int STANDARD_NOTIFICATION_ID = 0;
    public static final int GENERIC_ERROR_NOTIFICATION_ID = 1;
    public static final int DISPLAY_FOREGROUND_SERVICE_NOTIFICATION_ID = 10;

    public static final String GENERAL_NOTIFICATION_CHANNEL_ID = "NotificationChannel";
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "ServiceChannel";
    public static final String FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID = "ForegroundServiceChannel";

    /**
     * Custom actions prefixed with the package name. SERVICE_RUNNING carries the "ID" and "STATUS"
     * extras sent by DisplayService.setRunning.
     */
    public static final String BROADCAST_ACTION_SERVICE_RUNNING = "com.belrorio.alwaysondisplay.SERVICE_RUNNING";
    public static final String BROADCAST_ACTION_SERVICE_STATUS_CHANGED = "com.belrorio.alwaysondisplay.SERVICE_STATUS_CHANGED";
    /**
     * The check alarm uses id 1 with mode 1, as passed together in DisplayService's cancel call.
     * The task repeater takes 2 and 2.
     */
    public static final int CHECK_ALARM_ID = 1;
    public static final int TASK_REPEATER_ALARM_ID = 2;

    public static final int CHECK_ALARM_MODE = 1;
    public static final int TASK_REPEATER_ALARM_MODE = 2;

    public static final long ALARM_MANAGER_INTERVAL_MINUTE = 1000*60;
    /**
     * The 1000L forces long arithmetic. A month is 2,592,000,000 ms and a year 31,536,000,000 ms,
     * both past the int limit of 2,147,483,647, so int math would overflow; the minute value of
     * 60,000 fits in int.
     */
    public static final long ALARM_MANAGER_INTERVAL_MONTH = (1000L*60*60*24*30);
    public static final long ALARM_MANAGER_INTERVAL_YEAR = (1000L*60*60*24*365);

    /**
     * 300,000 ms (5 minutes). This is computed in int, which is safe at this size before widening
     * to long.
     */
    public static final long CHECK_DELAY = 1000*60*5;
    public static final long CHECK_INTERVAL = 1000*60*5;

    /**
     * 1,800,000 ms (30 minutes) ahead, followed by a delay and an interval of 360,000 ms (6
     * minutes) each.
     */
    public static final long TASK_REPEATER_FUTURE = 1000*60*30;
    public static final long TASK_REPEATER_DELAY = 1000*60*6;
    public static final long TASK_REPEATER_INTERVAL = 1000*60*6;

    /**
     * 5000 ms; the period DisplayService uses when the system timeout is ignored.
     */
    public static final long SCREEN_TIMEOUT_DEFAULT = 5000;
    /**
     * Defaults returned when a key is absent from the preference file, each paired with the
     * matching _XML_KEY below. For example, IGNORE_SCREEN_TIMEOUT_DEFAULT of true makes the
     * service tick every 5000 ms out of the box.
     */
    public static final boolean IGNORE_SCREEN_TIMEOUT_DEFAULT = true;
    public static final boolean SCREEN_LOCKED_ENABLED_DEFAULT = false;
    public static final boolean IN_CALL_ENABLED_DEFAULT = false;
    public static final boolean ONLY_IN_CALL_ENABLED_DEFAULT = false;
    public static final boolean MAX_MEDIA_VOLUME_DEFAULT = true;
    public static final boolean SERVICE_ENABLED_DEFAULT = false;
    public static final boolean SERVICE_PERSISTENT_DEFAULT = true;
    public static final boolean FORCE_SERVICE_SCREEN_OFF_DEFAULT = false;
    public static final boolean TASK_REPEATER_ENABLED_DEFAULT = true;

    /**
     * "preferences" is the file named by every loadBooleanPreferences call in DisplayService and
     * the receivers.
     */
    public static final String GENERAL_XML_FILENAME = "preferences";
    public static final String INAPP_XML_FILENAME = "inapp";

    public static final String SERVICE_ENABLED_XML_KEY = "service_enabled";
    public static final String IGNORE_SCREEN_TIMEOUT_XML_KEY = "ignore_screen_timeout";
    public static final String SCREEN_LOCKED_ENABLED_XML_KEY = "screen_locked_enabled";
    public static final String IN_CALL_ENABLED_XML_KEY = "in_call_enabled";
    public static final String ONLY_IN_CALL_ENABLED_XML_KEY = "only_in_call_enabled";
    public static final String MAX_MEDIA_VOLUME_XML_KEY = "max_media_volume";
    public static final String TASK_REPEATER_ENABLED_XML_KEY = "task_repeater_enabled";
    public static final String FORCE_SERVICE_SCREEN_OFF_XML_KEY = "force_service_screen_off";

    public static final String APP_PACKAGE_NAME = "com.belrorio.alwaysondisplay";
    public static final String WEB_APP_LINK =
            "https://play.google.com/store/apps/details?id=" + APP_PACKAGE_NAME;
    public static final String PLAY_STORE_APP_LINK = "market://details?id=" + APP_PACKAGE_NAME;
    public static final String DEVELOPER_CONSOLE_LINK =
            "https://play.google.com/store/apps/dev?id=DEVELOPER_ID";
    public static final String SUPPORT_EMAIL = "support@mail.example";
    public static final String TUTORIALS_PLAYLIST_LINK =
            "https://youtube.com/playlist?list=PLAYLIST_ID";
    public static final String TROUBLESHOOTING_LINK =
            "https://docs.example/p/troubleshooting-general.html";
    public static final String PRIVACY_LINK = "https://docs.example/p/privacy-policy-general.html";
    public static final String TERMS_AND_CONDITIONS_LINK =
            "https://docs.example/p/terms-and-conditions.html";

}
