/*
 * Gathers app-wide values in one class: request codes, intent actions and extra keys, URI schemes,
 * MIME types and file extensions, timeouts, size units and operation result codes, plus the Type,
 * Command and MS_OFFICE_EXTENSIONS enums. It also loads a native library when the class
 * initializes and exposes three native accessors, with gnr wrapping nativeGnr to turn its char
 * array into a String. Most fields are static final, but BACK_PRESSED_TIME, SIGN_REQUEST_CODE and
 * the operation result codes are plain mutable statics shared across the whole process.
 */
package com.belvovio.ddna;

import java.util.Arrays;
import java.util.List;

public class Constants {
//    region native

    static {
        // Runs once, when the class is first initialized; if the load fails, UnsatisfiedLinkError
        // escapes and the class cannot be used afterwards. Reading a compile-time constant such as
        // SUCCESS_RESULT does not initialize the class, but calling gnr or reading a non-constant
        // field such as BACK_PRESSED_TIME or TIMESTAMPS_DETATCHED does, and so needs the library.
        System.loadLibrary("nativelib");
    }

    private static native char[] nativeGnr();

    /**
     * Builds a new String from the native char array on every call; the String constructor copies
     * the chars, so the result does not share that array.
     */
    public static String gnr() {
        return new String(nativeGnr());
    }

    public static native String nativeVolUrl();

    public static native String nativeVolUsername();

//    endregion


    public static final int BLUETOOTH_CONFIRMATION = 667;
    public static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 129;
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    public static final String DDNA_PREFERENCES = "bit4idddna";
    public static final String EDIT_ACTION = "edit";
    public static final String EXTERNAL_APP = "external_app";
    public static final int POWERON_SCHEDULING_CONFIG_REQUEST = 131;
    public static final int ENERGY_PROFILE_CONFIG_REQUEST = 132;
    public static final String SERVICE_STOP_FOREGROUND = "service_stop_foreground";
    public static final String SERVICE_START_FOREGROUND = "service_start_foreground";
    public static final String BLUETOOTH_NOTIFY_PHONE_FOUND_ACTION = "notify_phone_found_action";
    public static final String BLUETOOTH_STOP_PLAYER_ACTION = "stop_player_action";
    public static final String RECEIVER = "com.belvovio.ddna.RECEIVER";
    public static final String RESULT_DATA_KEY = "com.belvovio.ddna.RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = "com.belvovio.ddna.LOCATION_DATA_EXTRA";
    public static final int LOCATION_UPDATE_INTERVAL = 5000;
    public static final String SIGNED_FILE_PATH = "signed_file_path";
    public static final String EXTERNAL_ACTIVITY_CALLED = "external_activity_called";

    public static final String BEACON_UUID = "B1741D00-D191-7A10-D9A0-000000000001";
    public static final String BLUETOOTH_REGION_MATCHED_ACTION = "region_matched_action";
    public static final String BLUETOOTH_DEVICE_DISCOVERED_ACTION = "device_discovered_act";
    public static final String BLUETOOTH_DEVICE_LOST_ACTION = "device_lost_act";
    public static final String BLUETOOTH_START_SCAN_ACTION = "start_scan_action";
    public static final String BLUETOOTH_STOP_SCAN_ACTION = "stop_scan_action";
    public static final String BLUETOOTH_STOP_SCAN_NOTIFICATION_ACTION = "stop_scan_notification_action";
    public static final String BLUETOOTH_START_SCAN_NOTIFICATION_ACTION = "start_scan_notification_action";
    public static final String BLUETOOTH_DEVICE_PARAM = "device_param";
    public static final String BLUETOOTH_UPDATE_REGIONS_ACTION = "update_regions_action";
    public static final int POWERON_SCHEDULING_ADD_REQUEST = 135;
    public static final int POWERON_SCHEDULING_EDIT_REQUEST = 136;
    public static final String HOUR_PARAM = "hour";
    public static final String MINUTE_PARAM = "minute";
    public static final String POWERON_SCHEDULING_PARAM = "scheduling";
    public static final String DEVICE_CONFIGURATION_PARAM = "device_configuration";
    public static final String CONTENT_SCHEME = "content";
    /**
     * CONTENT_SCHEME and DDNA_SIGN_SCHEME hold only a scheme name, while FILE_SCHEME and the two
     * ddnang+ schemes include the "://" separator, so a prefix check must use the form that
     * matches.
     */
    public static final String FILE_SCHEME = "file://";
    public static final String DDNA_HTTP_SCHEME = "ddnang+http://";
    public static final String DDNA_HTTPS_SCHEME = "ddnang+https://";
    public static final String DDNA_SIGN_SCHEME = "ddnasign";
    public static final String DDNA_KEY2 = "DigitalDNA Key";
    public static final String DDNA_KEY = "DigitalDNA-";
    public static final String CACHE_FILE_PREFIX = "ddna-";
    public static final String MIMETYPE = "mime_type";
    public static final String FILENAME = "filename";
    /**
     * 480 is 8 × 60, so the existing note reads these profile values as minutes, with FREQUENT at
     * 0 and OCCASIONAL at 5.
     */
    public static final int USUAL_ENERGY_PROFILE = 480; //8 hours
    public static final int FREQUENT_ENERGY_PROFILE = 0;
    public static final int OCCASIONAL_ENERGY_PROFILE = 5;
    /**
     * Day comes before month, and HH is the 24-hour field in SimpleDateFormat-style patterns.
     */
    public static final String NOTIFICATION_DATE_FORMAT = "dd/MM/yyyy - HH:mm";
    public static final int PIN_SUBMITTED = 666;

    public static final String NOTIFICATION_CHANNEL_ID = "notification_Channel";
    public static final String CUSTOM_LOGO = "custom_logo";
    public static final int GET_SIGNATURE_DRAWER_GRAPH = 123;
    public static final int CUSTOMIZE_GRAPHIC_SIGN = 1234;
    public static final int REQUEST_TAKE_PHOTO = 9999;
    public static final String GRAPH_INITIALS_DELETED = "com.belvovio.digitaldnang.GRAPH_INITIALS_DELETED";
    public static final String GRAPH_SIGN_DELETED = "com.belvovio.digitaldnang.GRAPH_SIGN_DELETED";
    public static final String CERTIFICATE = "certificate";
    public static final String SIGNATURE_CONFIGURATION = "signature_configuration";

    public static final int DEVICE_AUDIO_CONFIG_REQUEST = 133;

    public static final int FINDME_TIMEOUT = 5 * 1000;

    public static final String P7M_MIMETYPE = "application/pkcs7-mime";
    public static final String XP7M_MIMETYPE = "application/x-pkcs7-mime";
    public static final String PDF_MIMETYPE = "application/pdf";
    public static final String XML_MIMETYPE = "text/xml";
    /**
     * These extension constants carry the leading dot, unlike the MS_OFFICE_EXTENSIONS names
     * further down.
     */
    public static final String PDF = ".pdf";
    public static final String P7M = ".p7m";
    public static final String XML = ".xml";
    public static final String M7M = ".m7m";
    public static final String TSR = ".tsr";
    public static final String TSD = ".tsd";
    public static final String TST = ".tst";
    public static final String PNG = ".png";


    public static final String GRAPHSIGN_INTENT_ID = "graphometric_signature";
    public static final String GRAPHSIGN_GETINITIALSSIGNATURE = "DrawInitialsSignature";
    public static final String GRAPHSIGN_GETFULLSIGNATURE = "DrawFullSignature";

    //Free space for internal application operation
    public static final long MINIMUM_FREE_SPACE = 200 * 1024 * 1024;

    private static final String SCHEME_MIDDLE = "://";

    //Auth error intents
    public static final String INTENT_ACTION_AUTH_SESSION_EXPIRED = "com.belvovio. firmafacil.actions.widgets_update";
    public static final String INTENT_ACTION_UPDATE_WIDGETS = "com.belvovio.actions.widgets_update";
    public static final String PACKAGE_NAME = "com.belvovio.ddna";

    /**
     * A compile-time false constant, so the body of any if (TEST_MODE) block never runs.
     */
    public static final boolean TEST_MODE = false;

    // Do not change order use only to append new items
    public enum Type {
        /**
         * Ordinals follow declaration order, from CHANGEPIN at 0 to TST at 10; inserting a
         * constant before TSR would move TSR off its current ordinal 7.
         */
        CHANGEPIN,
        UNLOCKPIN,
        CHANGE_PROFILE,
        PDF,
        P7M,
        XML,
        SSLAUTH,
        TSR,
        TSD,
        M7M,
        TST;

        /**
         * True for exactly four of the eleven constants; PDF, P7M, XML, SSLAUTH and the PIN and
         * profile types all return false.
         */
        public boolean isTimestampType() {
            return this == TSR || this == TSD || this == M7M || this == TST;
        }
    }

    public enum Command {SIGN, VERIFY}

    public static final int MAX_POWER_ON_INTERVALS = 2;

    /**
     * TURNOFF_TIMEOUT_MAX is 12 × 60 = 720, the hour cap expressed in minutes, so a valid timeout
     * runs from 1 to 720 minutes.
     */
    public static final int TURNOFF_TIMEOUT_IN_HOUR_MAX = 12;
    public static final int TURNOFF_TIMEOUT_MIN = 1;
    public static final int TURNOFF_TIMEOUT_MAX = 12 * 60; //in minute
    /**
     * Conversion factors: 720 minutes × 60 × 1000 = 43,200,000 milliseconds, which still fits in
     * an int.
     */
    public static final int MINUTES_IN_HOUR = 60;
    public static final int SECONDS_IN_MINUTE = 60;
    public static final int MILLISECONDS_IN_SECOND = 1000;

    public static final int DAYS_TO_AUTO_UPDATE_CERTIFICATES = 90;
    /**
     * Not final: one process-wide value that starts at 0, so any write is seen by every reader.
     */
    public static long BACK_PRESSED_TIME = 0;
    public static final long DOUBLE_BACK_PRESS_PERIOD = 2000;
    public static final int WEB_TIMEOUT = 12000;
    public static final int SPLASH_SHORT_TIMEOUT = 1000;
    public static final int SPLASH_LONG_TIMEOUT = 1000;
    public static final int GO_BACK_WEBVIEW = 800;


    public static final String TIMESTAMP_FORMAT_TSR = "TSR";
    public static final String TIMESTAMP_FORMAT_TSD = "TSD";
    public static final String TIMESTAMP_FORMAT_M7M = "M7M";
    public static final String TIMESTAMP_FORMAT_TST = "TST";
    /**
     * Built from Type names, so it holds "TSR" and "TST", the same strings as TIMESTAMP_FORMAT_TSR
     * and TIMESTAMP_FORMAT_TST. Arrays.asList gives a fixed-size list: add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> TIMESTAMPS_DETATCHED = Arrays.asList(Type.TSR.name(), Type.TST.name());
    public static Integer SIGN_REQUEST_CODE = 0;

    /**
     * Each format has an upper-case code and a mixed-case label that differ only in case, e.g.
     * "XADES" and "XAdES", so equalsIgnoreCase treats the two as equal.
     */
    public static final String XADES_FILE_FORMAT_LABEL = "XAdES";
    public static final String PADES_FILE_FORMAT_LABEL = "PAdES";
    public static final String XADES_FILE_FORMAT = "XADES";
    public static final String PADES_FILE_FORMAT = "PADES";
    public static final String CADES_FILE_FORMAT = "CADES";
    public static final String CADES_FILE_FORMAT_LABEL = "CAdES";

    public static final String TIMESTAMPS_FOLDER_NAME = "Timestamps";

    public static final String HOMEPATH = "file:///android_asset/homepage/home.html";
    public static final String BACK_TO_HOME = "backtohome";

    //User agent
    public static final String POSTFIX_USER_AGENT = " - DigitalDNA-App";
    /**
     * Success is 0, taken from SUCCESS_RESULT, and each other code is negative, from -1 for a
     * canceled operation to -6. These are mutable boxed Integers.
     */
    public static Integer OPERATION_SUCCESS = SUCCESS_RESULT;
    public static Integer OPERATION_CANCELED = -1;
    public static Integer FILE_READ_ERROR = -2;
    public static Integer SIGN_ERROR = -3;
    public static Integer LOW_SPACE_ERROR = -4;
    public static Integer UNKNOWN_ERROR = -5;
    public static Integer NO_PROFILE_ERROR = -6;
    public static final String ACR_TOKEN = "ACR3901U-S1-";
    public static final int SHOW_MESSAGE_REQUEST_CODE = 139;
    /**
     * Both prefixes end at "?", so the query parameters follow directly after them.
     */
    public static final String AFIRMA_SIGN_SCHEME = "afirma://sign?";
    public static final String AFIRMA_INTENT_SCHEME = "intent://sign?";
    public static final int SIGN_GETPIN = 666;

    public static final int SIGN_FROM_OTHER_APP_NOT_LOGGED = 1010;
    public static final int GET_GEOLOCALIZATION_PERMISSION=451;

    public static final int AUTHENTICATION_REQUEST_CODE = 130;


    public static final String BIT4ID_LECTOR = "BIT4IDBT-S1-";


    /**
     * Lower-case constants, so name() yields the bare extension without a dot, e.g. "docx";
     * valueOf is case-sensitive and throws IllegalArgumentException for "DOCX".
     */
    public enum MS_OFFICE_EXTENSIONS {
        /*WORD*/
        doc,
        dot,
        docx,
        dotx,
        docm,
        dotm,

        /*EXCEL*/
        xls,
        xlt,
        xla,
        xlsx,
        xltx,
        xlsm,
        xltm,
        xlam,
        xlsb,

        /*POINT*/
        ppt,
        pot,
        pps,
        ppa,
        pptx,
        potx,
        ppsx,
        ppam,
        pptm,
        potm,
        ppsm
    }

    public static final int OPEN_GALLERY = 759;

    public static final String BROADCAST_ACTION_DOWNLOAD_LINKS = "BROADCAST_ACTION_DOWNLOAD_LINKS";
    public static final String DOWNLOAD_LINKS_FINISHED = "DOWNLOAD_LINKS_FINISHED";
    public static final String DOWNLOAD_LINKS_TAG_STATUS = "DOWNLOAD_LINKS_TAG_STATUS";
    public static final String SELECTED_PROFILE = "SELECTED_PROFILE";

    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;
    public static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * GBValue is 1,073,741,824, within int range (max 2,147,483,647); doubling it as an int would
     * overflow, so larger sizes need long arithmetic.
     */
    public static final int GBValue = 1024 * 1024 * 1024 ;
    public static final int MBValue = 1024 * 1024 ;
    public static final int KBValue = 1024 ;

    public static final String B = "B";
    public static final String KB = "KB";
    public static final String MB = "MB";
}
