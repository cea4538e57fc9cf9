/*
 * Gathers the app's shared key names, action strings, request and result codes, timing values and
 * byte-layout indices as static final fields, so other classes refer to a single spelling of each.
 * The String and int fields are set from constant expressions, so they are compile-time constants.
 * The long arrays are not; each is built once when the class initialises, and every user shares
 * that one array object.
 */
package cloud.elrarex.bledebug;

public class Constants {
    //Resources
    public static final String AUTH_KEY                 = "authKey";
    public static final String API_BASE_URL             = "https://api.vendor.example";
    /**
     * Fields like this hold a key name, not the value stored under it. Changing the text makes
     * anything already saved under the old text unreachable.
     */
    public static final String API_URL                  = "userApiUrl";

    /**
     * 6660 and 6661 differ from each other and from the BLE result codes 6670, 6680 and 6690
     * below, so a handler comparing integer codes can tell each one apart by value alone.
     */
    public static final int REQUEST_BLE_INCLUSION       = 6660;
    public static final int REQUEST_CHOOSE_FILE         = 6661;

    //Preferences
    public static final String PREF_USER_LANGUAGE = "userLanguage";
    /**
     * Holds a value rather than a key name. It fits the def argument of
     * Preferences.getString(context, PREF_USER_LANGUAGE, def).
     */
    public static final String PREF_DEFAULT_LANGUAGE = "en";
    public static final String PREF_ALWAYS_USE_NOTIFICATION = "alwaysShowNotification";

    /**
     * These keys are matched by exact text in SharedPreferences. Renaming one leaves saved data
     * under the old key, which removeWithPrefix or remove would have to clear.
     */
    public static final String PREF_ROOM_LIST = "rooms";
    public static final String PREF_SCENE_LIST = "scenes";
    public static final String PREF_GROUP_LIST = "groups";

    public static final String DEVICE_COUNT = "deviceCount";
    public static final String DEVICE_LIST = "deviceList";
    public static final String LAST_UPDATE = "update_timestamp";

    public static final String PREF_SHOW_ENERGY_CONSUMPTION = "showEnergyConsumption";

    public static final String PREF_WIDGET_UPDATE_INTERVAL = "widgetUpdateInterval";
    /**
     * Kept as a String rather than an int, so it can be passed directly as the def argument of
     * Preferences.getString. A numeric reader must parse it, e.g. Integer.parseInt gives 21600.
     */
    public static final String DEFAULT_WIDGET_UPDATE_INTERVAL = "21600";
    public static final String STOP_WIDGET_MONITOR = "stopWidgetMonitor";
    public static final String PREF_LAST_KNOWN_WIFI_SSID = "lastKnownWiFiSSid";
    public static final String PREF_LAST_WIFI_NAME = "lastWiFiName";
    public static final String PREF_LAST_WIFI_PASSWORD = "lastWiFiPass";
    public static final String PREF_WIDGET_BACKGROUND_ALWAYS = "widgetAlwaysShowBackground";
    public static final String PREF_WIDGET_ROOM_NAME = "widgetShowRoomName";

    public static final String PREF_LAST_POWER_USAGE = "lastPowerUsage";
    public static final String PREF_LAST_POWER_USAGE_UNITS = "lastPowerUsageUnits";

    public static final String ONLINE_DEVICES_COUNT = "onlineDevicesCount";

    public static final String PREF_DEVICES_SENT_TO_WEARABLE = "devSendToWear";

    public static final String  OAUTH_CLIENT_ID                 = "OAUTH_CLIENT_ID_PLACEHOLDER";
    public static final String	SHELLY_DEVICE_CONFIG_VERSION    = "https://files.vendor.example/files/deviceConfig/getVersion.php";
    public static final String	SHELLY_DEVICE_CONFIG            = "https://files.vendor.example/files/deviceConfig/device_config.json";
    
    public static final String  PREF_USER_FILES_URL             = "userFilesURL";
    public static final String  PREF_LAST_URL                   = "lastURL";

    public static final String  NOTIFICATION_NEW_DEVICE_ID_USED             = "notificationNewDeviceIDUsed";
    public static final String  NOTIFICATION_UUID                           = "notificationUUID";
    public static final String  NOTIFICATION_INTENT_TYPE_SHOW_DEVICE        = "notificationTypeShowDevice";
    public static final String  NOTIFICATION_INTENT_TYPE_TURN_DEVICE_ON_OR_OFF = "notificationTypeTurnDeviceOnOrOff";


    /**
     * Neither 10000 here nor 20000 for BLE_CONNECTION_TIMEOUT has a unit in its name, unlike the
     * seconds constant on the next line. Check the call site before combining them.
     */
    public static final int     BLE_SCAN_TIMEOUT = 10000;
    /**
     * Written as 60 * 8 and folded to the constant 480. The unit is seconds by name, i.e. eight
     * minutes.
     */
    public static final int BLE_SCANNER_RESTART_TIMEOUT_SECONDS = 60 * 8;
    public static final boolean BLE_DEBUG           = true;
    public static final boolean DISABLE_STA_BEFORE_SENDING_NEW_SETTINGS     = false; //Disable STA when sending new settings from App
    /**
     * Result codes for BLE inclusion. They are spaced apart from the request codes above so a
     * shared handler cannot confuse the two groups.
     */
    public static final int     BLE_RESULT_NO_ADAPTER_AVAILABLE             = 6670;
    public static final int     BLE_RESULT_DEVICES_INCLUDED                 = 6680;
    public static final int     BLE_RESULT_NO_DEVICES_INCLUDED              = 6690;
    public static final int     BLE_CONNECTION_TIMEOUT                      = 20000;

    public static final int     BLE_MAGIC_NUMBER                           = 1498;
    public static final int     BLE_MANUFACTURER_ID                        = 2985;
    /**
     * If each retry waits the timeout below, 15 retries of 2000 span 30000 in that same unit.
     */
    public static final int     BLE_VERIFY_INCLUSION_RETRY_LIMIT            = 15;
    public static final int     BLE_VERIFY_INCLUSION_RETRY_TIMEOUT          = 2000;
    public static final String  BLE_TEST_FIRMWARE = "";

    public static final int BLE_LOCATE_DEVICE_RETRY_LIMIT = 16;


    /**
     * Keys for login and token state, used together. Clearing only some of them leaves a partial
     * token record behind.
     */
    public static final String APP_LOGGED_OUT = "appLoggedOut";
    public static final String TOKEN_TYPE = "tokenType";
    public static final String TOKEN = "authToken";
    public static final String TOKEN_EXPIRES = "tokenExpires";
    public static final String TOKEN_EXPIRED = "tokenExpired";
    public static final String TOKEN_USER = "tokenUser";
    public static final String TOKEN_REQUESTED = "tokenRequested";
    public static final String TOKEN_REQUESTING = "tokenRequesting";

    //Widgets & tiles & events
    public static final String ACTION_ON_OFF_BUTTON_CLICKED = "cloud.elrarex.action.BTN_ON_OFF_CLICKED";
    /**
     * Action strings are compared as exact text, so a sender and a receiver must use the same
     * constant rather than a retyped literal.
     */
    public static final String ACTION_SCENE_BUTTON_CLICKED = "cloud.elrarex.action.BTN_SCENE_CLICKED";
    /**
     * This is both a full action and the prefix of the seven derived group actions. A startsWith
     * test on it matches all eight.
     */
    public static final String ACTION_GROUP_BUTTON_ = "cloud.elrarex.action.BTN_GROUP_CLICKED";
    /**
     * These are compile-time constants built from the prefix, e.g.
     * "cloud.elrarex.action.BTN_GROUP_CLICKED-open". Classes that use them inline the value, so
     * changing the prefix needs those classes rebuilt too.
     */
    public static final String ACTION_GROUP_BUTTON_OPEN = ACTION_GROUP_BUTTON_ + "-open";
    public static final String ACTION_GROUP_BUTTON_CLOSE = ACTION_GROUP_BUTTON_ + "-close";
    public static final String ACTION_GROUP_BUTTON_STOP = ACTION_GROUP_BUTTON_ + "-stop";
    public static final String ACTION_GROUP_BUTTON_ON = ACTION_GROUP_BUTTON_ + "-on";
    public static final String ACTION_GROUP_BUTTON_OFF = ACTION_GROUP_BUTTON_ + "-off";
    public static final String ACTION_GROUP_BUTTON_PLUS = ACTION_GROUP_BUTTON_ + "-plus";
    public static final String ACTION_GROUP_BUTTON_MINUS = ACTION_GROUP_BUTTON_ + "-minus";
    /**
     * Same exact-text rule as the other actions. Each value here is distinct from every other
     * action string in the class.
     */
    public static final String ACTION_MOVE_ROLLER = "cloud.elrarex.action.ROLLER_MOVE";
    public static final String ACTION_FORCE_UPDATE_WIDGETS = "cloud.elrarex.action.FORCE_UPDATE_WIDGETS";
    public static final String ACTION_DEVICE_DISCOVERED = "cloud.elrarex.action.DEVICE_DISCOVERED";
    public static final String ACTION_DEVICE_INCLUDED = "cloud.elrarex.action.DEVICE_INCLUDED";
    public static final String ACTION_FCM_REGISTRATION_COMPLETE = "cloud.elrarex.action.FCM_REGISTRATION_COMPLETE";
    public static final String ACTION_BOOT_COMPLETED = "cloud.elrarex.action.BOOT_COMPLETED";
    public static final String ACTION_REFRESH_DEVICES = "cloud.elrarex.action.REFRESH_DEVICES";
    public static final String ACTION_REFRESH_WIDGET_DATA = "cloud.elrarex.action.REFRESH_WIDGET_DATA";
    public static final String ACTION_RESTART_WIDGET_MONITOR = "cloud.elrarex.action.RESTART_WIDGET_MONITOR";
    
    /**
     * Extra names share the reverse-domain prefix of the actions but use an extra segment, so they
     * never collide with an action string.
     */
    public static final String EXTRA_ONLY_IF_NOT_RUNNING = "cloud.elrarex.extra.ONLY_IF_NOT_RUNNING";

    public static final String EXTRA_WIDGET_ACTION = "cloud.elrarex.extra.WIDGET_ACTION";
    public static final String EXTRA_WIDGET_ID = "cloud.elrarex.extra.WIDGET_ID";

    //Thermostat
    public static final String 	ACTION_SET_THERMOSTAT           = "cloud.elrarex.action.THERMOSTAT_SET";
    /**
     * Plain key names without a prefix. They must stay distinct from the preference keys above if
     * both are stored in one map.
     */
    public static final String UPDATE_CONSUMPTION_DATA = "updateConsumptionData";
    public static final String UPDATE_NOTIFICATION_COUNTS = "updateNotificationCounts";
    public static final String FCM_SERVER_TOKEN = "fbToken";
    public static final String REARM_ALARM = "rearmAlarm";

    //Huawei-google
    public static final String  VENDOR_HUAWEI       = "huawei";
    public static final String  VENDOR_GOOGLE       = "google";
    
    //Wear
    public static final String WEAR_CAPABILITY_START_WEAR_ACTIVITY = "cloud.elrarex.capability.START_WEAR_ACTIVITY";
    /**
     * Capability names are matched by exact text on both ends of a wearable link, so both sides
     * must be built with the same value.
     */
    public static final String WEAR_CAPABILITY_ACCEPT_DEVICES = "cloud.elrarex.capability.ACCEPT_SHELLY_DEVICES";
    public static final String WEAR_CAPABILITY_REPORT_DEVICE_STATUS = "cloud.elrarex.capability.REPORT_DEVICE_STATUS";
    public static final String ACTION_CHOOSE_DEVICE_FOR_WEAR = "cloud.elrarex.action.CHOOSE_DEVICE_FOR_WEAR";
    public static final String ACTION_WEARABLE_REPORTED_DEVICES = "cloud.elrarex.action.WEARABLE_REPORTED_DEVICES";


    //Wearable
    public static final long vibrator_call[] = new long[]                   { 0, 250, 200, 350, 200 };
    /**
     * final fixes only the array reference. Elements can still be written, and every caller shares
     * the one instance, so copy a pattern before changing it.
     */
    public static final long vibrator_massage[] = new long[]                { 0, 250, 100, 500, 100 };
    public static final long vibrator_orgasm[] = new long[]                 { 0, 1000, 100, 500, 100, 500, 100, 500, 100 };
    public static final long vibrator_battery_fully_operational[] = new long[]  { 0, 250, 100, 250, 100, 250, 100, 500, 100 };
    public static final long vibrator_battery_low[] = new long[]            { 0, 250, 100, 250, 100, 250, 100, 1000, 100 };
    public static final long vibrator_error[] = new long[]                  { 0, 50, 150, 50, 150, 50, 150, 200 };
    public static final long vibrator_message[] = new long[]                { 0, 250, 100, 500, 100 };
    public static final long vibrator_off[] = new long[]                    { 0, 0 };
    public static final long vibrator_size_XXS[] = new long[]               { 0, 50, 100 };
    public static final long vibrator_size_XS[] = new long[]                { 0, 250, 100 };
    public static final long vibrator_size_S[] = new long[]                 { 0, 375, 100 };
    public static final long vibrator_size_M[] = new long[]                 { 0, 500, 100 };
    public static final long vibrator_size_XL[] = new long[]                { 0, 1000, 100 };

    public static final String LIST_OF_FILES = "currentFiles";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    /**
     * The value equals the field name, unlike most keys here.
     */
    public static final String EXIT_APP_NOW = "EXIT_APP_NOW";
    public static final String ORIENTATION = "orientation";


    //BLE MFD Component
    public static final int BLE_MFD_BITMASK_FLAG_DISCOVERABLE   = 0;
    /**
     * Used as masks, 3 would equal 1|2 and 0 would test nothing. These stay distinct flags only as
     * bit indices, e.g. (flags >> 4) & 1 for pairing mode.
     */
    public static final int BLE_MFD_BITMASK_FLAG_AUTH_ENABLED   = 1;
    public static final int BLE_MFD_BITMASK_FLAG_RPC_ENABLED   = 2;
    public static final int BLE_MFD_BITMASK_FLAG_BUZZER_ENABLED = 3;
    public static final int BLE_MFD_BITMASK_FLAG_PAIRING_MODE   = 4;
    /**
     * Data-type codes form a separate group. Value 1 also appears as
     * BLE_MFD_BITMASK_FLAG_AUTH_ENABLED, so compare each code only against its own group.
     */
    public static final int BLE_MFD_DATA_TYPE_FLAGS             = 1;
    public static final int BLE_MFD_DATA_TYPE_MAC_ADDRESS       = 10;
    public static final int BLE_MFD_DATA_TYPE_DEVICE_MODEL        = 11;
}
