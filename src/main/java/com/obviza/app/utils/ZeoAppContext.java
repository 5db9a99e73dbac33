/*
 * Holds constants shared across the app: preference keys, broadcast action names, signalling
 * status codes with matching display strings, and network-mode parameter strings. Entries without
 * final are public mutable statics, so any class can reassign them and every later reader sees the
 * new value. Final entries are compile-time constants and cannot change.
 */
package com.obviza.app.utils;

public class ZeoAppContext {

    /**
     * Non-final, so its value is whatever was last assigned, starting from "na".
     */
    public static String TEMP_NEWCODE = "na";
    public static String isVAD = "isvadfrom_oms";
    public static String isSTUN = "isstunfrom_oms";
    /**
     * Equals the data-mode string below without its leading "udp:" field.
     */
    public static String mparam_Final = "001:nnrrsg:16";
    /**
     * Each mode string has four colon-separated fields, and the first is "udp" or "tcp". The
     * variants differ only in that first field and the third.
     */
    public static String NETWORK_MODE_WIFI_STOJAN_MPARAM = "udp:001:ccstxx:16";
    public static String NETWORK_MODE_DATA_MPARAM = "udp:001:nnrrsg:16";
    public static String NETWORK_MODE_WIFI_MPARAM = "tcp:001:ccxxxx:16";
    public static String local_balance = "balance";

    /**
     * Five entries in a mutable array, so callers can index or iterate them and can also overwrite
     * single elements.
     */
    public static String[] appspotUrls = {"YOUR_APPSPOT_APP_ID_1","YOUR_APPSPOT_APP_ID_2","YOUR_APPSPOT_APP_ID_3","YOUR_APPSPOT_APP_ID_4","YOUR_APPSPOT_APP_ID_5"};

    public static String PREF_AUTO_LOGIN = "user_autologin";
    public static String PREF_ALREADY_LOGGED = "user_already_logged";

    //preference related options//
    public static String PREF_NETWORK_MODE_WIFI = "wifi-mode";
    public static String PREF_NETWORK_MODE_DATA = "data-mode";
    public static String PREF_OMS_UDP_NEW_PORT_COUNT = "oms_udp_count";
    public static String PREF_OMS_UDPSP_NEW_PORT_COUNT = "oms_udpsp_count";
    public static String PREF_OMS_TCP_NEW_PORT_COUNT = "oms_tcp_count";
    public static String PREF_OMS_TCP_SOCk_INCREMENT = "tcp_sock_inc";
    /**
     * Unlike the keys around it, this value is a numeric string rather than a name.
     */
    public static String PREF_PTIME_FROM_OMS = "11";
    public static String PREF_TCP_PTIME_FROM_OMS = "tcp_ptime";
    public static String PREF_SPLIT_AUDIO = "split_record";
    public static String PREF_phNo = "phonenumber";

    //CONNECTED NETWORK TYPES//
    public static String CONNECTED_TO_WIFI = "wifi";
    public static String CONNECTED_TO_DATA = "mobileData";
    public static String REGISTER_FROM = "REG_WIFI";

    /**
     * String keys for a status and a reason value. The integer codes below are plain values with
     * no link to these keys in this class.
     */
    public static final String SIG_STATUS = "sig_status";
    public static final String SIG_RESPONSE  = "sig_reason";
    /**
     * Invite codes cover 3013 to 3019 and 3022, registration codes 3010 to 3012 and 3020 to 3021,
     * fetch codes 3000 to 3002 and balance codes 4000 to 4002.
     */
    public static final int SIG_INV_DISCONNECT  = 3017;
    public static final int SIG_INV_RINGING  = 3014;
    public static final int SIG_INV_TRYING  = 3013;
    public static final int SIG_INV_SUCCESS  = 3015;
    public static final int SIG_INV_TIMEOUT  = 3016;
    public static final int SIG_INV_REFUSED  = 3022;
    public static final int SIG_INV_NOT_FOUND = 3019;
    public static final int SIG_INV_SERVICE_UNAVALIABLE = 3018;
    public static final int SIG_REG_SUCCESS  = 3010;
    public static final int SIG_REG_FORBIDDEN  = 3011;
    public static final int SIG_REG_TIMEOUT  = 3012;
    public static final int SIG_REG_SERVER_ERROR = 3020;
    public static final int SIG_REG_UNKNOWN = 3021;
    public static final int SIG_FETCH_SUCCESS  = 3000;
    public static final int SIG_FETCH_FAIL  = 3001;
    public static final int SIG_FETCH_TIMEOUT  = 3002;
    public static final int SIG_BALANCE_SUCCESS  = 4000;
    public static final int SIG_BALANCE_FAIL  = 4001;
    public static final int SIG_BALANCE_TIMEOUT  = 4002;
    /**
     * 3026 is also the value of SIG_TYPE_BALANCE, so the raw number alone does not tell the two
     * apart.
     */
    public static final int SIG_CALL_CLOSED  = 3026;
    public static final int SIG_CALL_ACTIVE  = 3027;
    /**
     * These codes sit in the 520s, apart from the 3000 and 4000 ranges above.
     */
    public static final int SIG_UPDTE_DIALER = 524;
    public static final int SIG_EXPIRED = 520;
    public static final int SIG_LIMIT_EXCEED = 522;
    public static final int SIG_SERVER_RESET = 521;

    /**
     * 30000 falls outside every code range in this class.
     */
    public static final int SIG_SOCKET_TIMEOUT = 30000;

    /**
     * Display texts whose names pair them with the registration outcomes SIG_REG_SUCCESS,
     * SIG_REG_TIMEOUT, SIG_REG_FORBIDDEN, SIG_REG_SERVER_ERROR and SIG_REG_UNKNOWN.
     */
    public static final String STRING_REG_SUCCESS = "Connected";
    public static final String STRING_REG_TIMEOUT = "Timeout";
    public static final String STRING_FORBIDDEN = "Forbidden";
    public static final String STRING_SERVER_ERROR = "Server Error";
    public static final String STRING_REG_UNKNOWN = "Unknown Error";
    public static final String SIG_TYPE = "Signal_type";
    /**
     * The signal-type codes 3023 to 3026 are non-final, so they can be reassigned at runtime while
     * the status codes above cannot.
     */
    public static int SIG_TYPE_FTECH = 3025;
    public static int SIG_TYPE_BALANCE = 3026;
    public static int SIG_TYPE_REGISTER = 3024;
    public static int SIG_TYPE_INVITE = 3023;
    public static final String SIG_BALANCE_RESPONSE = "Signal_sip_bal";
    public static final String UDP_RESPONSE = "udpresponse";
    public static final String STRING_LIMIT_EXCEED = "Limit Exceed";
    public static final String SIG_CALL_STATUS = "SIG_CALL_STATUS";
    public static final String AUDIO_MODE = "AUDIO_MODE";
    /**
     * Broadcast action strings. A sender's Intent action must equal the receiver's filter string
     * exactly for delivery to match.
     */
    public static final String START_RECEIVER= "com.obviza.dialer.startreceiver";
    public static final String HOME_RECEIVER= "com.obviza.dialer.homereceiver";
    public static final String INCALL_RECEIVER= "com.obviza.dialer.incallreceiver";
    public static final String ETHISLATDATA= "42402";
    public static final String ETHISLATDATAA= "4242";
    /**
     * The first name is lowercase, and each PREF_ constant after it has a value equal to its own
     * name.
     */
    public static final String USER_ACC_PREF="user_acc_pref";
    public static final String PREF_USER_NAME= "PREF_USER_NAME";
    public static final String PREF_USER_PASSWORD= "PREF_USER_PASSWORD";
    public static final String PREF_SIP_HOST= "PREF_SIP_HOST";
    public static final String PREF_OUTBOUND_HOST= "PREF_OUTBOUND_HOST";
    public static final String PREF_HEADER_DATA= "PREF_HEADER_DATA";
    public static final String PREF_FOOTER_DATA= "PREF_FOOTER_DATA";
    public static final String PREF_DUDATA_HOST= "PREF_DUDATA_HOST";
    public static final String PREF_BALANCE_URL= "PREF_BALANCE_URL";
    public static final String PREF_OMS_BALANCE_SETUP= "PREF_OMS_BALANCE_SETUP";
    public static final String PREF_OPCODE = "PREF_OPCODE";
}
