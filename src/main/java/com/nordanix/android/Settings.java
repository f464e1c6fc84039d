/*
 * Holds the build's feature switches as mutable static fields with compiled-in defaults, and
 * overrides them once from a string property table supplied by whichever app object is live.
 * determineSettingsFromPropertiesFile reads each key and turns its value into a boolean. It then
 * derives BUILD_VARIANT and NO_SD_BACKUP from the result and hands the IAP type key to IAP. Other
 * code reads the fields directly, so any value read before that call is the default.
 */
package com.nordanix.android;

import java.util.Hashtable;

// Static settings for this build.
public class Settings {
    /**
     * Variant codes stored in BUILD_VARIANT; variantToString maps each of these three back to its
     * name.
     */
    public final static int VARIANT_MARKET = 0;
    public final static int VARIANT_VERIZON = 1;
    public final static int VARIANT_AMAZON = 2;
    
    /**
     * Stays at VARIANT_MARKET unless determineSettingsFromPropertiesFile sees one of the two
     * variant build flags set; that method never resets it to the market code.
     */
    public static int    BUILD_VARIANT = VARIANT_MARKET; // see properties
    public static boolean TAPJOY_ENABLED = true; // on by default
    public static boolean MARKET_ENABLED = true;
    public static boolean ADS_ENABLED = true;    // on by default
    public static boolean DEMO_ENABLED = false;
    public static boolean VERIZON_BUILD = false; // set by property
    public static boolean AMAZON_BUILD = false; // set by property
    public static boolean ONLINE_PLAY_DISABLED = false; // set by property
    public static boolean ATT_BUILD = false;     //ATT build configuration
    public static boolean SPRINT_BUILD = false; //Sprint build configuration
    public static boolean TMOBILE_BUILD = false; // T-Mobile build configuration
    public static boolean TELUS_BUILD = false;   //Telus build configuration
    public static boolean BOKU_ENABLED = false;  // Boku IAP configuration 
    public static boolean BANGO_ENABLED = false;  // Bango IAP configuration
    public static boolean VERIZON_IAP_ENABLED = false;  // Verizon IAP configuration
    public static boolean VODAFONE_IAP_ENABLED = false;  // Vodafone IAP configuration
	public static boolean TEST_IAP_ENABLED = false;  // Test IAP configuration
	public static boolean TEST_TAPJOY_ENABLED = false;  // Test Tapjoy
	public static boolean PAYPAL_ENABLED = false;  // PayPal configuration
    public static boolean OPENFEINT = true;	// set by property 
    public static boolean PUSH_ENABLED = true;	// set by property
    public static boolean AMAZON_IAP = false;
    public static boolean ADSENSE = false;
    public static boolean ADMARVEL = false;
    public static boolean ADMOB = false;
    public static boolean GLOBALNAV_DISABLED = false;
    public static boolean FLURRY_DISABLED = false;
    public static boolean VOIP = false;
    public static boolean MP = false;
    
    public static boolean HTC_STEREOSCOPY = false;
    
    /**
     * Cleared when online play is disabled by property; nothing shown sets it back to true.
     */
    public static boolean NO_SD_BACKUP = true;
    
    public static final String MARKET_GOOG 	= "google";
    public static final String MARKET_AMZN 	= "amazon";
    
    /**
     * Returns VARIANT_MARKET, VARIANT_VERIZON, VARIANT_AMAZON as string.
     */
    public static String variantToString()
    {
        // Default label for codes outside the three cases, e.g. BUILD_VARIANT 7 gives "UNKNOWN
        // (7)".
        String variant = "UNKNOWN (" + BUILD_VARIANT + ")";
        
        switch(BUILD_VARIANT)
        {
        case VARIANT_MARKET:
            variant = "VARIANT_MARKET";
            break;
        case VARIANT_VERIZON:
            variant = "VARIANT_VERIZON";
            break;
        case VARIANT_AMAZON:
            variant = "VARIANT_AMAZON";
            break;
        }
        
        return variant;
    }
    
    /**
     * Fills the fields from the property table; only keys present in the table change a field, so
     * absent keys keep their current values. Every flag becomes true only for the exact lowercase
     * string "true", e.g. "True" or "1" both give false. A repeated call re-applies the table over
     * whatever the fields already hold.
     */
    public static void determineSettingsFromPropertiesFile()
    {
    	Hashtable<String, String> properties = null;
    	
    	// The GameLet table is preferred; GluApplication's table is used only when there is no
    	// GameLet instance.
    	if (GameLet.instance != null)
    	{
    		properties = GameLet.instance.m_nativeProperties;
    	}
    	else if (GluApplication.instance != null)
    	{
    		properties = GluApplication.instance.m_nativeProperties;
    	}
    	
    	if (properties == null)
    	{
    		// With no table every field keeps its current value and the IAP choice at the end is
    		// skipped.
    		Debug.logSafe("No context for settings.");
    		return;
    	}
    	
    	String property = null;
    	
		if ( null != (property = properties.get("Glu-Tapjoy-Enabled")) )
		{
			TAPJOY_ENABLED = property.equals("true");
		}
			
		if ( null != (property = properties.get("Glu-Market-Enabled")) )
		{
			MARKET_ENABLED = property.equals("true");
		}
		
		if ( null != (property = properties.get("Glu-Ads-Enabled")) )
		{
			ADS_ENABLED = property.equals("true");
		}
		
		if ( null != (property = properties.get("Glu-Demo-Enabled")) )
		{
			DEMO_ENABLED = property.equals("true");
		}
	
		if ( null != (property = properties.get("Glu-Verizon-Build")) )
		{ 
			VERIZON_BUILD = property.equals("true"); 
		}
		
		// Uses the flag's current value, so a true left from an earlier call still selects this
		// variant even when the key is absent.
		if (VERIZON_BUILD)
		{
			BUILD_VARIANT = VARIANT_VERIZON;
		}
		
		if ( null != (property = properties.get("Glu-Amazon-Build")) )
		{
			AMAZON_BUILD = property.equals("true");
		}
			
		// Runs after the previous variant check, so when both build flags are true the variant
		// ends as VARIANT_AMAZON (2).
		if (AMAZON_BUILD)
		{
			BUILD_VARIANT = VARIANT_AMAZON;
		}
	
	    if ( null != (property = properties.get("Glu-Online-Play-Disabled")) )
	    {
	    	ONLINE_PLAY_DISABLED = property.equals("true");
	    }
	    
	    if ( null != (property = properties.get("Glu-Att-Build")) )
	    {
	    	ATT_BUILD = property.equals("true");
	    }
	    
	    if ( null != (property = properties.get("Glu-Sprint-Build")) )
	    {
	    	SPRINT_BUILD = property.equals("true");
	    }
	    
	    if ( null != (property = properties.get("Glu-Tmobile-Build")) )
	    {
	    	TMOBILE_BUILD = property.equals("true");
	    }
	    
	    if ( null != (property = properties.get("Glu-Telus-Build")) )
	    {
	    	TELUS_BUILD = property.equals("true");
	    } 
	    
	    if ( null != (property = properties.get("Glu-Boku-Enabled")) )
	    {
	    	BOKU_ENABLED = property.equals("true");
	    }

		if ( null != (property = properties.get("Glu-Bango-Enabled")) )
	    {
	    	BANGO_ENABLED = property.equals("true");
	    }
		
		if ( null != (property = properties.get("Glu-Verizon-Iap-Enabled")) )
	    {
	    	VERIZON_IAP_ENABLED = property.equals("true");
	    }
		
		if ( null != (property = properties.get("Glu-Vodafone-Iap-Enabled")) )
	    {
	    	VODAFONE_IAP_ENABLED = property.equals("true");
	    }
		
		if ( null != (property = properties.get("Glu-Paypal-Enabled")) )
		{
			PAYPAL_ENABLED = property.equals("true");
		}
		
		if ( null != (property = properties.get("Glu-Openfeint")) )
		{
			OPENFEINT = property.equals("true");
		}
		
		if ( null != (property = properties.get("Glu-Push-Enabled")) )
		{
			PUSH_ENABLED = property.equals("true");
		}
		
		if ( null != (property = properties.get("Glu-Amazon-Iap")) )
		{
			AMAZON_IAP = property.equals("true");
		}
		
		if ( null != (property = properties.get("Glu-Adsense")) )
		{
			ADSENSE	= property.equals("true");
		}
		
		if ( null != (property = properties.get("Glu-Admarvel")) )
		{
			ADMARVEL = property.equals("true");
		}
		
		if ( null != (property = properties.get("Glu-Admob")) )
		{
			ADMOB = property.equals("true");
		}
				
		if( null != (property = properties.get("Glu-Flurry-Disabled")) )
		{
			FLURRY_DISABLED = property.equals("true");
		}
		
		if( null != (property = properties.get("Glu-Globalnav-Disabled")) )
		{
			GLOBALNAV_DISABLED = property.equals("true");
		}
		
		if ( null != (property = properties.get("Glu-Voip")) )
		{
			VOIP = property.equals("true");
		}
		
		if( null != (property = properties.get("Glu-Mp")) )
		{
			MP = property.equals("true");
		}
		
		if( null != (property = properties.get("Glu-Htc-Stereoscopy")) )
		{
			HTC_STEREOSCOPY = property.equals("true");
		}
    		
		// Applied after all keys are read so it sees the final value; with ONLINE_PLAY_DISABLED
		// false, NO_SD_BACKUP keeps its prior value.
		if (ONLINE_PLAY_DISABLED)
        {
        	NO_SD_BACKUP = false;
        }
        
        // determine which IAP to use.
        IAP.enablePropertiesDecidedVariant(properties.get("Glu-IAP-Type"));
		
		// Logged after all flags are settled, so the name reflects the final BUILD_VARIANT.
		Debug.logSafe("Build variant (for push, other extended features): " + Settings.variantToString());
    }
}
