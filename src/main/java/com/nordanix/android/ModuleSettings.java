package com.nordanix.android;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Per-game keys and ids for the outside services. The services are stand-ins in this project
 * (see stubs/), so the keys and the product ids are placeholders.
 */
public class ModuleSettings
{
    /**
     * Keyed by the Glu-Market-Type property (Settings.MARKET_GOOG, Settings.MARKET_AMZN). A
     * HashMap, so a build without that property finds no key instead of throwing.
     */
    public static final HashMap<String, String> FLURRY_KEYS = new HashMap<String, String>();
    public static final HashMap<String, String> TJ_APP_ID = new HashMap<String, String>();
    public static final HashMap<String, String> TJ_APP_SECRET = new HashMap<String, String>();

    /**
     * Keyed by Settings.BUILD_VARIANT.
     */
    public static final Hashtable<Integer, String> PH_TOKEN = new Hashtable<Integer, String>();
    public static final Hashtable<Integer, String> PH_SECRET = new Hashtable<Integer, String>();

    /**
     * Indexed by native's achievement and leaderboard numbers. Leaderboard 1 and 2 are the ids
     * GluOpenFeint submits scores to; the game names no achievement, so its ids are placeholders.
     */
    public static final String[] OF_ACHIEVEMENT_IDS = { "OF_ACHIEVEMENT_1", "OF_ACHIEVEMENT_2" };
    public static final String[] OF_LEADERBOARD_IDS = { "838986", "838996" };

    /**
     * Extra ad keywords, each a comma separated list; null, since the game names none.
     */
    public static final String[] ADVERTISING_GAME_SPECIFIC_KEYWORDS = null;

    /**
     * Usage share of each GluAds.AD_NETWORK_*, with AdMob preferred.
     */
    public static final Hashtable<Integer, GluAds.Spec> DEFAULT_AD_PROVIDER_USAGE_SPEC = new Hashtable<Integer, GluAds.Spec>();

    /**
     * The game's product ids, each with the IAP.IAP_MASK_* bits of the providers that sell it.
     * The ids are lower case, since GluGoogleIAP lower-cases them into the real ids that
     * IAP.isItemSupported looks up here.
     */
    public static final Hashtable<String, Long> IAP_PROVIDER_MASKS = new Hashtable<String, Long>();

    static
    {
        FLURRY_KEYS.put(Settings.MARKET_GOOG, "FLURRY_KEY_GOOGLE");
        FLURRY_KEYS.put(Settings.MARKET_AMZN, "FLURRY_KEY_AMAZON");
        TJ_APP_ID.put(Settings.MARKET_GOOG, "TJ_APP_ID_GOOGLE");
        TJ_APP_ID.put(Settings.MARKET_AMZN, "TJ_APP_ID_AMAZON");
        TJ_APP_SECRET.put(Settings.MARKET_GOOG, "TJ_APP_SECRET_GOOGLE");
        TJ_APP_SECRET.put(Settings.MARKET_AMZN, "TJ_APP_SECRET_AMAZON");

        PH_TOKEN.put(Settings.VARIANT_MARKET, "PH_TOKEN_MARKET");
        PH_TOKEN.put(Settings.VARIANT_VERIZON, "PH_TOKEN_VERIZON");
        PH_TOKEN.put(Settings.VARIANT_AMAZON, "PH_TOKEN_AMAZON");
        PH_SECRET.put(Settings.VARIANT_MARKET, "PH_SECRET_MARKET");
        PH_SECRET.put(Settings.VARIANT_VERIZON, "PH_SECRET_VERIZON");
        PH_SECRET.put(Settings.VARIANT_AMAZON, "PH_SECRET_AMAZON");

        DEFAULT_AD_PROVIDER_USAGE_SPEC.put(GluAds.AD_NETWORK_NONE, new GluAds.Spec(0, false));
        DEFAULT_AD_PROVIDER_USAGE_SPEC.put(GluAds.AD_NETWORK_ADSENSE, new GluAds.Spec(20, false));
        DEFAULT_AD_PROVIDER_USAGE_SPEC.put(GluAds.AD_NETWORK_ADMARVEL, new GluAds.Spec(20, false));
        DEFAULT_AD_PROVIDER_USAGE_SPEC.put(GluAds.AD_NETWORK_ADMOB, new GluAds.Spec(40, true));
        DEFAULT_AD_PROVIDER_USAGE_SPEC.put(GluAds.AD_NETWORK_TAPJOY_BANNER, new GluAds.Spec(20, false));

        IAP_PROVIDER_MASKS.put("product_1", IAP.IAP_MASK_GOOGLE);
        IAP_PROVIDER_MASKS.put("product_2", IAP.IAP_MASK_GOOGLE);
        IAP_PROVIDER_MASKS.put("product_3", IAP.IAP_MASK_GOOGLE);
    }
}
