/*
 * Shared settings: registration preference keys, the Play Services request code, ad endpoint
 * prefixes ending in "?" so callers append parameters directly, and the banner height in dp.
 */
package net.lanvotor.adserverlibrary.util;

public class Constants {
    
    public final static int ACTIVITY_TIMES = 2;
    
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST           = 9000;
    /**
     * Keys under which Util stores the registration id and the app version it belongs to.
     */
    public static final String PROPERTY_REG_ID                         = "registration_id";
    public static final String PROPERTY_APP_VERSION                    = "appVersion";
    
    public final static String AMPERSAND_CHAR = "&";
    public final static String GET_AD_URL = "http://ads.adnetwork.example/ad.php?";
    public final static String GET_SCHEME_URL = "http://ads.adnetwork.example/getschemes.php?";
    public final static String GET_APP_DETAIL_URL = "http://ads.adnetwork.example/getappdetail.php?";

    /**
     * Not final, so it can be changed at runtime; setContentMargin reads the current value.
     */
    public static int BANNER_HEIGHT = 50;
}
