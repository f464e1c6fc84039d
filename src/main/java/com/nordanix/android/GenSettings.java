/*
 * Holds the build configuration as public static final constants, with no methods and no non-final
 * fields. Boolean switches turn features, ad and payment integrations, and carrier, store and
 * device build variants on or off. A set of PROP_ strings gives a property key for every switch
 * except DEBUG. The rest describes file sets reached through sixteen pairs of URL keys, one pair
 * per screen size and texture variant. That sixteen-slot index is shared by NATIVE_BUILD_VARIANTS
 * and by the rows of two parallel tables of file names and sizes, so an entry added or moved in
 * one array must be matched in all the others.
 */
package com.nordanix.android;

/**
 * The class has no methods or instance fields, so only its static constants carry meaning. Boolean
 * and String constants set from literals are compile-time constants, and Java copies their values
 * into each class that reads them. After changing one, every class that refers to it must be
 * rebuilt, or it keeps the old value.
 */
public class GenSettings 
{
    // either enable/disable debug flag
    public static final boolean DEBUG                              = false;
    // either enable/disable OFFLINE
    public static final boolean ONLINE_PLAY_DISABLED               = false;
    /**
     * Its key is PROP_GLOBALNAV_DISABLED. Like ONLINE_PLAY_DISABLED and FLURRY_DISABLED, it is
     * named in the negative, unlike the _ENABLED flags further down, so a reader testing it must
     * not invert its sense by mistake.
     */
    public static final boolean GLOBALNAV_DISABLED  = false;
    /**
     * The only switch in this first group set to true; its key is PROP_OFFLINE_NOTIFY.
     */
    public static final boolean OFFLINE_NOTIFY                      = true;
    // either enable/disable Multiplayer
    public static final boolean MP                                  = false;
    // either enable/disable Flurry
    public static final boolean FLURRY_DISABLED                     = false;

    /**
     * Four flags share the GUNBROS_ONLY prefix, and all four are false. Each has a key built from
     * the same words, from PROP_GUNBROS_ONLY_USE_PREPROD_FOR_DEBUG_BUILD to
     * PROP_GUNBROS_ONLY_IS_HTC_S3D_PRELOAD. Nothing in this class makes them exclusive, so any mix
     * of true values compiles.
     */
    public static final boolean GUNBROS_ONLY_USE_PREPROD_FOR_DEBUG_BUILD = false;
    public static final boolean GUNBROS_ONLY_IS_BETA                     = false;
    /**
     * GUNBROS_ONLY_IS_GOOGLE_DEMO is a separate constant from DEMO_ENABLED further down, with its
     * own key, and neither is derived from the other.
     */
    public static final boolean GUNBROS_ONLY_IS_GOOGLE_DEMO              = false;
    public static final boolean GUNBROS_ONLY_IS_HTC_S3D_PRELOAD          = false;
    
    /**
     * Integration, store and device switches start here. Of the flags from here to AMAZON_BUILD,
     * seven are true: PUSH_ENABLED, OPENFEINT, PLAYHAVEN, ADS_ENABLED, TAPJOY_ENABLED, XPERIAPLAY
     * and MARKET_ENABLED. The rest are false.
     */
    public static final boolean PUSH_ENABLED = true;
    public static final boolean OPENFEINT    = true;
    public static final boolean PLAYHAVEN    = true;
    /**
     * ADMOB and ADMARVEL are both false while ADS_ENABLED is true. This class does not derive any
     * of the three from the others, so each is read on its own and must be set on its own.
     */
    public static final boolean ADMOB        = false;
    public static final boolean ADMARVEL     = false;
    public static final boolean ADS_ENABLED  = true;   
    public static final boolean TAPJOY_ENABLED  = true;     
    /**
     * TEST_TAPJOY_ENABLED stands apart from TAPJOY_ENABLED. Nothing here forces the test flag off
     * when the main flag is off, or on when it is on.
     */
    public static final boolean TEST_TAPJOY_ENABLED  = false;
    public static final boolean VOIP         = false;
    public static final boolean ADSENSE      = false;
    public static final boolean BOKU_ENABLED = false;
    public static final boolean BANGO_ENABLED = false;
    public static final boolean PAYPAL_ENABLED = false;
    /**
     * The carrier build flags, VERIZON_BUILD through TELUS_BUILD, are all false. They are five
     * separate booleans rather than one selector value, so this class cannot stop two of them from
     * being true at once.
     */
    public static final boolean VERIZON_BUILD = false;
    public static final boolean ATT_BUILD     = false;
    public static final boolean TMOBILE_BUILD = false;
    public static final boolean SPRINT_BUILD = false;
    public static final boolean TELUS_BUILD = false;
    /**
     * VERIZON_IAP_ENABLED is kept apart from VERIZON_BUILD. The two are read separately, and
     * neither implies the other in this class.
     */
    public static final boolean VERIZON_IAP_ENABLED = false;
    /**
     * AMAZON_IAP lacks the _ENABLED suffix its neighbours carry, and its key PROP_AMAZON_IAP has
     * the same shorter form. Search for the exact name when tracing where it is used.
     */
    public static final boolean AMAZON_IAP = false;
    public static final boolean VODAFONE_IAP_ENABLED = false;
    public static final boolean TEST_IAP_ENABLED = false;
    /**
     * XPERIAPLAY is true, while every other carrier- or device-named flag in this block is false.
     */
    public static final boolean XPERIAPLAY = true;
    /**
     * DEMO_ENABLED is false; its key is PROP_DEMO_ENABLED.
     */
    public static final boolean DEMO_ENABLED = false;
    public static final boolean LG_STEREOSCOPY = false;
    /**
     * LG_STEREOSCOPY and HTC_STEREOSCOPY are separate booleans, both false, and nothing here stops
     * both from being set.
     */
    public static final boolean HTC_STEREOSCOPY = false;
    /**
     * MARKET_ENABLED is true and AMAZON_BUILD is false. Neither is computed from the other, so
     * changing one leaves the other as it is unless it is edited too.
     */
    public static final boolean MARKET_ENABLED = true;
    public static final boolean AMAZON_BUILD = false;

    /**
     * This is null rather than an empty array. Any reader must test for null first, since reading
     * length or an element of a null array throws NullPointerException. The same holds for
     * CHECKSUM_ARRAY and FILE_LENGTH_ARRAY below, and for SPECIAL_PRIMARY_CHECKSUMS and
     * SPECIAL_PRIMARY_LENGTHS.
     */
    public static final String[] LIBRARY_ARRAY = null;
    
    /**
     * Declared long[], unlike the int[] rows of SPECIAL_RES_FILESIZE_ARRAY. Nothing in this class
     * ties its length to LIBRARY_ARRAY, so whoever fills the two must keep them in step by hand.
     */
    public static final long[] CHECKSUM_ARRAY = null;
    
    /**
     * Null too, and also long[], the same element type as CHECKSUM_ARRAY.
     */
    public static final long[] FILE_LENGTH_ARRAY = null;
    
    /**
     * Property key names, one for each boolean flag above except DEBUG. Each key is a common
     * prefix followed by the flag's words in title case, joined by hyphens; for example,
     * PROP_TEST_IAP_ENABLED ends in Test-Iap-Enabled. The pairing exists only through the names,
     * with no code here mapping a key to its flag, so renaming one means renaming the other by
     * hand.
     */
    public static final String PROP_PUSH_ENABLED     = "Glu-Push-Enabled";
    public static final String PROP_OPENFEINT        = "Glu-Openfeint";
    public static final String PROP_PLAYHAVEN        = "Glu-Playhaven";
    public static final String PROP_ADMOB            = "Glu-Admob";
    public static final String PROP_ADMARVEL         = "Glu-Admarvel";
    public static final String PROP_ADS_ENABLED      = "Glu-Ads-Enabled";
    public static final String PROP_TAPJOY_ENABLED   = "Glu-Tapjoy-Enabled";
    public static final String PROP_TEST_TAPJOY_ENABLED   = "Glu-Test-Tapjoy-Enabled";
    public static final String PROP_VOIP             = "Glu-Voip";
    public static final String PROP_ADSENSE          = "Glu-Adsense";
    /**
     * The four longest keys mirror the GUNBROS_ONLY flags word for word, including the S3d casing
     * in the last one.
     */
    public static final String PROP_GUNBROS_ONLY_USE_PREPROD_FOR_DEBUG_BUILD = "Glu-Gunbros-Only-Use-Preprod-For-Debug-Build";
    public static final String PROP_GUNBROS_ONLY_IS_BETA                     = "Glu-Gunbros-Only-Is-Beta";
    public static final String PROP_GUNBROS_ONLY_IS_GOOGLE_DEMO              = "Glu-Gunbros-Only-Is-Google-Demo";
    public static final String PROP_GUNBROS_ONLY_IS_HTC_S3D_PRELOAD          = "Glu-Gunbros-Only-Is-Htc-S3d-Preload";
    public static final String PROP_BOKU_ENABLED     = "Glu-Boku-Enabled";
    public static final String PROP_BANGO_ENABLED     = "Glu-Bango-Enabled";
    public static final String PROP_PAYPAL_ENABLED     = "Glu-Paypal-Enabled";
    
    /**
     * This second block of keys covers the flags declared at the top of the class plus the
     * carrier, purchase, store and device flags. It follows the same naming rule as the block
     * above.
     */
    public static final String PROP_OFFLINE_NOTIFY   = "Glu-Offline-Notify";
    public static final String PROP_ONLINE_PLAY_DISABLED = "Glu-Online-Play-Disabled";
    public static final String PROP_GLOBALNAV_DISABLED  = "Glu-Globalnav-Disabled";
    /**
     * PROP_MP is the key for MP; a short flag name gives a short key under the same rule.
     */
    public static final String PROP_MP               = "Glu-Mp";
    public static final String PROP_FLURRY_DISABLED  = "Glu-Flurry-Disabled";
    public static final String PROP_VERIZON_BUILD    = "Glu-Verizon-Build";
    public static final String PROP_ATT_BUILD        = "Glu-Att-Build";
    public static final String PROP_TMOBILE_BUILD    = "Glu-Tmobile-Build";
    public static final String PROP_SPRINT_BUILD     = "Glu-Sprint-Build";
    public static final String PROP_TELUS_BUILD      = "Glu-Telus-Build";
    public static final String PROP_VERIZON_IAP_ENABLED  = "Glu-Verizon-Iap-Enabled";
    public static final String PROP_AMAZON_IAP           = "Glu-Amazon-Iap";
    public static final String PROP_VODAFONE_IAP_ENABLED = "Glu-Vodafone-Iap-Enabled";
    public static final String PROP_TEST_IAP_ENABLED = "Glu-Test-Iap-Enabled";
    public static final String PROP_XPERIAPLAY = "Glu-Xperiaplay";
    public static final String PROP_DEMO_ENABLED = "Glu-Demo-Enabled";
    public static final String PROP_LG_STEREOSCOPY = "Glu-Lg-Stereoscopy";
    public static final String PROP_HTC_STEREOSCOPY = "Glu-Htc-Stereoscopy";
    public static final String PROP_MARKET_ENABLED = "Glu-Market-Enabled";
    public static final String PROP_AMAZON_BUILD = "Glu-Amazon-Build";
    
    /**
     * Sixteen key names in a fixed order: four texture groups (no suffix, ATITC, DXTC, PVRTC)
     * times four sizes (HVGA, WVGA, DVGA, QXGA), so index = group * 4 + size. For example, the
     * WVGA-DXTC key has group 2 and size 1, giving index 2 * 4 + 1 = 9. Final fixes only the array
     * reference; its elements can still be reassigned, and every reader would see the change.
     */
    public static final String[] SPECIAL_FILE_URL_KEYS = 
        {
        "Glu-Special-File-URL-HVGA", 
        "Glu-Special-File-URL-WVGA",
        "Glu-Special-File-URL-DVGA",
        "Glu-Special-File-URL-QXGA",
        "Glu-Special-File-URL-HVGA-ATITC",
        "Glu-Special-File-URL-WVGA-ATITC", 
        "Glu-Special-File-URL-DVGA-ATITC",
        "Glu-Special-File-URL-QXGA-ATITC",
        "Glu-Special-File-URL-HVGA-DXTC",
        "Glu-Special-File-URL-WVGA-DXTC", 
        "Glu-Special-File-URL-DVGA-DXTC",
        "Glu-Special-File-URL-QXGA-DXTC",
        "Glu-Special-File-URL-HVGA-PVRTC",
        "Glu-Special-File-URL-WVGA-PVRTC", 
        "Glu-Special-File-URL-DVGA-PVRTC",
        "Glu-Special-File-URL-QXGA-PVRTC"
        };
    
    /**
     * Same sixteen-slot order as SPECIAL_FILE_URL_KEYS, with Primary in place of Special, so entry
     * i here names the same size and texture variant as entry i there. Adding a variant means
     * inserting it at the same index in both arrays, in NATIVE_BUILD_VARIANTS, and in both
     * resource tables.
     */
    public static final String[] SPECIAL_PRIMARY_URL_KEYS =
        {
        "Glu-Primary-File-URL-HVGA", 
        "Glu-Primary-File-URL-WVGA",
        "Glu-Primary-File-URL-DVGA",
        "Glu-Primary-File-URL-QXGA",
        "Glu-Primary-File-URL-HVGA-ATITC",
        "Glu-Primary-File-URL-WVGA-ATITC", 
        "Glu-Primary-File-URL-DVGA-ATITC",
        "Glu-Primary-File-URL-QXGA-ATITC",
        "Glu-Primary-File-URL-HVGA-DXTC",
        "Glu-Primary-File-URL-WVGA-DXTC", 
        "Glu-Primary-File-URL-DVGA-DXTC",
        "Glu-Primary-File-URL-QXGA-DXTC",
        "Glu-Primary-File-URL-HVGA-PVRTC",
        "Glu-Primary-File-URL-WVGA-PVRTC", 
        "Glu-Primary-File-URL-DVGA-PVRTC",
        "Glu-Primary-File-URL-QXGA-PVRTC"
        };
       
    //the native build variant index for each of SPECIAL_FILE_URL_KEYS
     public static final int[] NATIVE_BUILD_VARIANTS = {
        0, //"Glu-Special-File-URL-HVGA", 
        1, //"Glu-Special-File-URL-WVGA",
        2, //"Glu-Special-File-URL-DVGA",
        0, //"Glu-Special-File-URL-QXGA",
        0, //"Glu-Special-File-URL-HVGA-ATITC",
        1, //"Glu-Special-File-URL-WVGA-ATITC", 
        2, //"Glu-Special-File-URL-DVGA-ATITC",
        0, //"Glu-Special-File-URL-QXGA-ATITC",
        0, //"Glu-Special-File-URL-HVGA-DXTC",
        1, //"Glu-Special-File-URL-WVGA-DXTC", 
        2, //"Glu-Special-File-URL-DVGA-DXTC",
        0, //"Glu-Special-File-URL-QXGA-DXTC",
        0, //"Glu-Special-File-URL-HVGA-PVRTC",
        1, //"Glu-Special-File-URL-WVGA-PVRTC", 
        2, //"Glu-Special-File-URL-DVGA-PVRTC",
        0, //"Glu-Special-File-URL-QXGA-PVRTC"
     };
         
    /**
     * Null, like the other checksum arrays, so code reading it must handle null; its element type,
     * long, matches CHECKSUM_ARRAY.
     */
    public static final long[] SPECIAL_PRIMARY_CHECKSUMS = null;
    
    /**
     * Null as well, so it holds no entry for any of the sixteen primary URL keys, and a reader
     * cannot index it by the shared variant index.
     */
    public static final long[] SPECIAL_PRIMARY_LENGTHS = null;
    
    /**
     * One row per URL key index, sixteen rows, each listing twenty-three file names in the same
     * order: thirteen .big packs, one packTOC .dat and nine media files. The packs run pack0_core
     * first, then pack10, pack11 and pack12, then pack1 to pack9. The rows repeat in blocks of
     * four that follow NATIVE_BUILD_VARIANTS: variant 0 rows list _hvga files, variant 1 rows list
     * _wvga files, and variant 2 rows list _xga files. So row 2, the DVGA key, uses the _xga
     * packs, and row 3, the QXGA key, reuses the _hvga list.
     */
    public static final String[][] SPECIAL_RES_FILENAME_ARRAY = {
        {   // HVGA packs
        "pack0_core_hvga.big",
        "pack10_hvga.big",
        "pack11_hvga.big",
        "pack12_hvga.big",
        "pack1_hvga.big",
        "pack2_hvga.big",
        "pack3_hvga.big",
        "pack4_hvga.big",
        "pack5_hvga.big",
        "pack6_hvga.big",
        "pack7_hvga.big",
        "pack8_hvga.big",
        "pack9_hvga.big",
        "packTOC_hvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "intro_story.mp3",
        "Gman_intro.3gp",
},
        {   // WVGA packs
        "pack0_core_wvga.big",
        "pack10_wvga.big",
        "pack11_wvga.big",
        "pack12_wvga.big",
        "pack1_wvga.big",
        "pack2_wvga.big",
        "pack3_wvga.big",
        "pack4_wvga.big",
        "pack5_wvga.big",
        "pack6_wvga.big",
        "pack7_wvga.big",
        "pack8_wvga.big",
        "pack9_wvga.big",
        "packTOC_wvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "intro_story.mp3",
        "Gman_intro.3gp",
},
        {   // XGA packs
        "pack0_core_xga.big",
        "pack10_xga.big",
        "pack11_xga.big",
        "pack12_xga.big",
        "pack1_xga.big",
        "pack2_xga.big",
        "pack3_xga.big",
        "pack4_xga.big",
        "pack5_xga.big",
        "pack6_xga.big",
        "pack7_xga.big",
        "pack8_xga.big",
        "pack9_xga.big",
        "packTOC_xga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "intro_story.mp3",
        "Gman_intro.3gp",
},
        {   // HVGA packs
        "pack0_core_hvga.big",
        "pack10_hvga.big",
        "pack11_hvga.big",
        "pack12_hvga.big",
        "pack1_hvga.big",
        "pack2_hvga.big",
        "pack3_hvga.big",
        "pack4_hvga.big",
        "pack5_hvga.big",
        "pack6_hvga.big",
        "pack7_hvga.big",
        "pack8_hvga.big",
        "pack9_hvga.big",
        "packTOC_hvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "intro_story.mp3",
        "Gman_intro.3gp",
},
        {   // HVGA packs
        "pack0_core_hvga.big",
        "pack10_hvga.big",
        "pack11_hvga.big",
        "pack12_hvga.big",
        "pack1_hvga.big",
        "pack2_hvga.big",
        "pack3_hvga.big",
        "pack4_hvga.big",
        "pack5_hvga.big",
        "pack6_hvga.big",
        "pack7_hvga.big",
        "pack8_hvga.big",
        "pack9_hvga.big",
        "packTOC_hvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "intro_story.mp3",
        "Gman_intro.3gp",
},
        {   // WVGA packs
        "pack0_core_wvga.big",
        "pack10_wvga.big",
        "pack11_wvga.big",
        "pack12_wvga.big",
        "pack1_wvga.big",
        "pack2_wvga.big",
        "pack3_wvga.big",
        "pack4_wvga.big",
        "pack5_wvga.big",
        "pack6_wvga.big",
        "pack7_wvga.big",
        "pack8_wvga.big",
        "pack9_wvga.big",
        "packTOC_wvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "intro_story.mp3",
        "Gman_intro.3gp",
},
        {   // XGA packs
        "pack0_core_xga.big",
        "pack10_xga.big",
        "pack11_xga.big",
        "pack12_xga.big",
        "pack1_xga.big",
        "pack2_xga.big",
        "pack3_xga.big",
        "pack4_xga.big",
        "pack5_xga.big",
        "pack6_xga.big",
        "pack7_xga.big",
        "pack8_xga.big",
        "pack9_xga.big",
        "packTOC_xga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "intro_story.mp3",
        "Gman_intro.3gp",
},
        {   // HVGA packs
        "pack0_core_hvga.big",
        "pack10_hvga.big",
        "pack11_hvga.big",
        "pack12_hvga.big",
        "pack1_hvga.big",
        "pack2_hvga.big",
        "pack3_hvga.big",
        "pack4_hvga.big",
        "pack5_hvga.big",
        "pack6_hvga.big",
        "pack7_hvga.big",
        "pack8_hvga.big",
        "pack9_hvga.big",
        "packTOC_hvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "intro_story.mp3",
        "Gman_intro.3gp",
},
        {   // HVGA packs
        "pack0_core_hvga.big",
        "pack10_hvga.big",
        "pack11_hvga.big",
        "pack12_hvga.big",
        "pack1_hvga.big",
        "pack2_hvga.big",
        "pack3_hvga.big",
        "pack4_hvga.big",
        "pack5_hvga.big",
        "pack6_hvga.big",
        "pack7_hvga.big",
        "pack8_hvga.big",
        "pack9_hvga.big",
        "packTOC_hvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "intro_story.mp3",
        "Gman_intro.3gp",
},
        {   // WVGA packs
        "pack0_core_wvga.big",
        "pack10_wvga.big",
        "pack11_wvga.big",
        "pack12_wvga.big",
        "pack1_wvga.big",
        "pack2_wvga.big",
        "pack3_wvga.big",
        "pack4_wvga.big",
        "pack5_wvga.big",
        "pack6_wvga.big",
        "pack7_wvga.big",
        "pack8_wvga.big",
        "pack9_wvga.big",
        "packTOC_wvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "intro_story.mp3",
        "Gman_intro.3gp",
},
        {   // XGA packs
        "pack0_core_xga.big",
        "pack10_xga.big",
        "pack11_xga.big",
        "pack12_xga.big",
        "pack1_xga.big",
        "pack2_xga.big",
        "pack3_xga.big",
        "pack4_xga.big",
        "pack5_xga.big",
        "pack6_xga.big",
        "pack7_xga.big",
        "pack8_xga.big",
        "pack9_xga.big",
        "packTOC_xga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "intro_story.mp3",
        "Gman_intro.3gp",
},
        {   // HVGA packs
        "pack0_core_hvga.big",
        "pack10_hvga.big",
        "pack11_hvga.big",
        "pack12_hvga.big",
        "pack1_hvga.big",
        "pack2_hvga.big",
        "pack3_hvga.big",
        "pack4_hvga.big",
        "pack5_hvga.big",
        "pack6_hvga.big",
        "pack7_hvga.big",
        "pack8_hvga.big",
        "pack9_hvga.big",
        "packTOC_hvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "intro_story.mp3",
        "Gman_intro.3gp",
},
        {   // HVGA packs
        "pack0_core_hvga.big",
        "pack10_hvga.big",
        "pack11_hvga.big",
        "pack12_hvga.big",
        "pack1_hvga.big",
        "pack2_hvga.big",
        "pack3_hvga.big",
        "pack4_hvga.big",
        "pack5_hvga.big",
        "pack6_hvga.big",
        "pack7_hvga.big",
        "pack8_hvga.big",
        "pack9_hvga.big",
        "packTOC_hvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "intro_story.mp3",
        "Gman_intro.3gp",
},
        {   // WVGA packs
        "pack0_core_wvga.big",
        "pack10_wvga.big",
        "pack11_wvga.big",
        "pack12_wvga.big",
        "pack1_wvga.big",
        "pack2_wvga.big",
        "pack3_wvga.big",
        "pack4_wvga.big",
        "pack5_wvga.big",
        "pack6_wvga.big",
        "pack7_wvga.big",
        "pack8_wvga.big",
        "pack9_wvga.big",
        "packTOC_wvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "intro_story.mp3",
        "Gman_intro.3gp",
},
        {   // XGA packs
        "pack0_core_xga.big",
        "pack10_xga.big",
        "pack11_xga.big",
        "pack12_xga.big",
        "pack1_xga.big",
        "pack2_xga.big",
        "pack3_xga.big",
        "pack4_xga.big",
        "pack5_xga.big",
        "pack6_xga.big",
        "pack7_xga.big",
        "pack8_xga.big",
        "pack9_xga.big",
        "packTOC_xga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "intro_story.mp3",
        "Gman_intro.3gp",
},
        {   // HVGA packs
        "pack0_core_hvga.big",
        "pack10_hvga.big",
        "pack11_hvga.big",
        "pack12_hvga.big",
        "pack1_hvga.big",
        "pack2_hvga.big",
        "pack3_hvga.big",
        "pack4_hvga.big",
        "pack5_hvga.big",
        "pack6_hvga.big",
        "pack7_hvga.big",
        "pack8_hvga.big",
        "pack9_hvga.big",
        "packTOC_hvga.dat",
        "1.mp3",
        "2.mp3",
        "3.mp3",
        "4.mp3",
        "5.mp3",
        "6.mp3",
        "game_0.mp3",
        "intro_story.mp3",
        "Gman_intro.3gp",
},
}; // array

    /**
     * Parallel to SPECIAL_RES_FILENAME_ARRAY: element [r][c] is the size recorded for file [r][c],
     * so both tables must keep sixteen rows of twenty-three entries in the same order. For
     * example, row 1, the WVGA key, pairs pack0_core_wvga.big with 31874228 and packTOC_wvga.dat
     * with 424. The media values repeat in every row except the last entry, Gman_intro.3gp, which
     * is 1137477 in the _hvga and _wvga rows and 1126547 in the _xga rows. The values are int, so
     * each must stay at or below 2147483647; the largest here is 43335613.
     */
    public static final int[][] SPECIAL_RES_FILESIZE_ARRAY = {
        {   // HVGA packs
             21376320,
              7047115,
               683570,
              9022891,
             11184151,
              6814286,
               950009,
              4270769,
             14239368,
             13116824,
             19276490,
              6874345,
             12514010,
                  424,
              2063733,
              2142457,
              1935150,
              1563584,
              2845779,
              1563167,
              1229634,
              1883741,
              1137477,
},
        {  // WVGA packs
             31874228,
              6855690,
               919715,
              9060782,
             11661351,
              6602798,
              1916828,
              3877217,
             14865222,
             13279593,
             19058084,
              6246184,
             12537473,
                  424,
              2063733,
              2142457,
              1935150,
              1563584,
              2845779,
              1563167,
              1229634,
              1883741,
              1137477,
},
        {  // XGA packs
             43335613,
              6898708,
              1240945,
              8655658,
             11679647,
              6719609,
              3127307,
              3877216,
             15105903,
             13418305,
             18976987,
              6263192,
             12567976,
                  411,
              2063733,
              2142457,
              1935150,
              1563584,
              2845779,
              1563167,
              1229634,
              1883741,
              1126547,
},
        {   // HVGA packs
             21376320,
              7047115,
               683570,
              9022891,
             11184151,
              6814286,
               950009,
              4270769,
             14239368,
             13116824,
             19276490,
              6874345,
             12514010,
                  424,
              2063733,
              2142457,
              1935150,
              1563584,
              2845779,
              1563167,
              1229634,
              1883741,
              1137477,
},
        {   // HVGA packs
             21376320,
              7047115,
               683570,
              9022891,
             11184151,
              6814286,
               950009,
              4270769,
             14239368,
             13116824,
             19276490,
              6874345,
             12514010,
                  424,
              2063733,
              2142457,
              1935150,
              1563584,
              2845779,
              1563167,
              1229634,
              1883741,
              1137477,
},
        {  // WVGA packs
             31874228,
              6855690,
               919715,
              9060782,
             11661351,
              6602798,
              1916828,
              3877217,
             14865222,
             13279593,
             19058084,
              6246184,
             12537473,
                  424,
              2063733,
              2142457,
              1935150,
              1563584,
              2845779,
              1563167,
              1229634,
              1883741,
              1137477,
},
        {  // XGA packs
             43335613,
              6898708,
              1240945,
              8655658,
             11679647,
              6719609,
              3127307,
              3877216,
             15105903,
             13418305,
             18976987,
              6263192,
             12567976,
                  411,
              2063733,
              2142457,
              1935150,
              1563584,
              2845779,
              1563167,
              1229634,
              1883741,
              1126547,
},
        {   // HVGA packs
             21376320,
              7047115,
               683570,
              9022891,
             11184151,
              6814286,
               950009,
              4270769,
             14239368,
             13116824,
             19276490,
              6874345,
             12514010,
                  424,
              2063733,
              2142457,
              1935150,
              1563584,
              2845779,
              1563167,
              1229634,
              1883741,
              1137477,
},
        {   // HVGA packs
             21376320,
              7047115,
               683570,
              9022891,
             11184151,
              6814286,
               950009,
              4270769,
             14239368,
             13116824,
             19276490,
              6874345,
             12514010,
                  424,
              2063733,
              2142457,
              1935150,
              1563584,
              2845779,
              1563167,
              1229634,
              1883741,
              1137477,
},
        {  // WVGA packs
             31874228,
              6855690,
               919715,
              9060782,
             11661351,
              6602798,
              1916828,
              3877217,
             14865222,
             13279593,
             19058084,
              6246184,
             12537473,
                  424,
              2063733,
              2142457,
              1935150,
              1563584,
              2845779,
              1563167,
              1229634,
              1883741,
              1137477,
},
        {  // XGA packs
             43335613,
              6898708,
              1240945,
              8655658,
             11679647,
              6719609,
              3127307,
              3877216,
             15105903,
             13418305,
             18976987,
              6263192,
             12567976,
                  411,
              2063733,
              2142457,
              1935150,
              1563584,
              2845779,
              1563167,
              1229634,
              1883741,
              1126547,
},
        {   // HVGA packs
             21376320,
              7047115,
               683570,
              9022891,
             11184151,
              6814286,
               950009,
              4270769,
             14239368,
             13116824,
             19276490,
              6874345,
             12514010,
                  424,
              2063733,
              2142457,
              1935150,
              1563584,
              2845779,
              1563167,
              1229634,
              1883741,
              1137477,
},
        {   // HVGA packs
             21376320,
              7047115,
               683570,
              9022891,
             11184151,
              6814286,
               950009,
              4270769,
             14239368,
             13116824,
             19276490,
              6874345,
             12514010,
                  424,
              2063733,
              2142457,
              1935150,
              1563584,
              2845779,
              1563167,
              1229634,
              1883741,
              1137477,
},
        {  // WVGA packs
             31874228,
              6855690,
               919715,
              9060782,
             11661351,
              6602798,
              1916828,
              3877217,
             14865222,
             13279593,
             19058084,
              6246184,
             12537473,
                  424,
              2063733,
              2142457,
              1935150,
              1563584,
              2845779,
              1563167,
              1229634,
              1883741,
              1137477,
},
        {  // XGA packs
             43335613,
              6898708,
              1240945,
              8655658,
             11679647,
              6719609,
              3127307,
              3877216,
             15105903,
             13418305,
             18976987,
              6263192,
             12567976,
                  411,
              2063733,
              2142457,
              1935150,
              1563584,
              2845779,
              1563167,
              1229634,
              1883741,
              1126547,
},
        {   // HVGA packs
             21376320,
              7047115,
               683570,
              9022891,
             11184151,
              6814286,
               950009,
              4270769,
             14239368,
             13116824,
             19276490,
              6874345,
             12514010,
                  424,
              2063733,
              2142457,
              1935150,
              1563584,
              2845779,
              1563167,
              1229634,
              1883741,
              1137477,
},
}; // array

}
