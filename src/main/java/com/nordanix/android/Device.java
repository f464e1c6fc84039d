/*
 * Sets a group of static device flags from the build model, manufacturer and device strings, then
 * answers feature questions by combining those flags. setupDeviceSpec must run before the query
 * methods, because every flag starts false and only that method assigns them. It also records
 * whether the network is LTE and picks a vertical HEIGHT_OFFSET, which is either fixed for one
 * device or read from a native property. All state is static and shared by every caller.
 */
package com.nordanix.android;

@SuppressWarnings("unchecked")
public class Device
{
    static public boolean HTC_DESIRE = false;
    static public boolean HTC_INCREDIBLE = false;
    static public boolean HTC_NEXUS_ONE = false;
    static public boolean MOTOROLA_DROID = false;
    static public boolean MOTOROLA_DROID_X = false;
    static public boolean SAMSUNG_I400 = false;
    static public boolean LG_C710H = false;
    static public boolean LG_VS740 = false;
    static public boolean MOTOROLA_MB860 = false;
    static public boolean HTC_VISION = false;
    static public boolean HTC_EVO_4G = false;
    static public boolean HTC_EVO_4G_SHIFT = false;
    static public boolean HTC_THUNDERBOLT = false;
    static public boolean SONY_ZEUS = false;
    static public boolean HTC_S3D = false;
    static public boolean KINDLE_FIRE = false;
    
    static public int HEIGHT_OFFSET = 0;
    
    static public boolean NETWORK_LTE = false;
    
    static public void setupDeviceSpec(String model, String manufacturer, String device)
    {
        // Trimming and lower-casing makes each match case-insensitive; a null argument throws a
        // NullPointerException here.
        model = model.trim().toLowerCase();
        manufacturer = manufacturer.trim().toLowerCase();
        device = device.trim().toLowerCase();

        // Model checks mix substring and exact matches: model "DROIDX" becomes "droidx", so
        // MOTOROLA_DROID is false because it is not exactly "droid", while MOTOROLA_DROID_X is
        // true through the substring test.
        KINDLE_FIRE         = (model.indexOf("kindle fire") != -1 && manufacturer.indexOf("amazon") != -1);
        HTC_DESIRE          = (model.indexOf("htc desire") != -1);
        HTC_INCREDIBLE      = (model.indexOf("adr6300") != -1);  // aka "Incredible"
        HTC_NEXUS_ONE       = (model.indexOf("nexus one") != -1);
        MOTOROLA_DROID      = (model.equals("droid") || model.equals("milestone"));
        MOTOROLA_DROID_X    = (model.indexOf("mb810")!=-1 || model.indexOf("droidx")!=-1);
        SAMSUNG_I400        = (model.indexOf("aries")!=-1);
        LG_C710H            = (model.indexOf("c710h")!=-1);
        // These checks need an exact device codename and also a manufacturer substring, so a
        // matching codename from another maker leaves the flag false.
        LG_VS740            = (device.equals("aloha") && manufacturer.indexOf("lg")!=-1);
        MOTOROLA_MB860      = (device.equals("olympus") && manufacturer.indexOf("motorola")!=-1);
        HTC_VISION          = (device.equals("vision") && manufacturer.indexOf("htc")!=-1);
        HTC_EVO_4G          = (device.equals("supersonic") && manufacturer.indexOf("htc")!=-1);
        HTC_EVO_4G_SHIFT    = (device.equals("speedy") && manufacturer.indexOf("htc")!=-1);
        HTC_THUNDERBOLT     = (device.equals("mecha") && manufacturer.indexOf("htc")!=-1);
        SONY_ZEUS           = (manufacturer.equals("sony ericsson") && device.startsWith("r800"));

        // HTC stereoscopic 3D device detection
        if ((manufacturer.toLowerCase().indexOf("htc") != -1)
        		&& GluUtil.doesClassExist("android.os.IDisplayService$Stub"))
        {
            // Only the "shooteru" device sets the two stereoscopic flags, and nothing in this
            // method sets them back to false, so once true they stay true across later calls.
            if (device.toLowerCase().equals("shooteru"))
            {
            	HTC_STEREOSCOPIC = true;
            	HTC_S3D = true;
            }
        }
        
        NETWORK_LTE = GluUtil.isUserOnLTE();
        Debug.log("device... lte=" + NETWORK_LTE);

        // Requires GameLet.instance and its m_nativeProperties to be set before this call.
        String botOffset = GameLet.instance.m_nativeProperties.get("Glu-Bot-Offset");
        
        // The Kindle Fire always gets 20 and ignores the property; otherwise the property is
        // parsed as a decimal integer, where a non-numeric value throws NumberFormatException and
        // an absent one leaves the previous offset, 0 at first.
        if (Device.KINDLE_FIRE)
        {
            Device.HEIGHT_OFFSET = 20;
        }
        else if (botOffset != null)
        {
            Device.HEIGHT_OFFSET = new Integer(botOffset).intValue();
        }
    }
    
    static public boolean multiTouchBroken()
    {
        return (false);
    }

    static public boolean isLowHeapVGA()
    {
        return (MOTOROLA_DROID || LG_VS740 || true);
    }

    static public boolean multiTouchSticks()
    {
        return (MOTOROLA_DROID_X || MOTOROLA_DROID);
    }

    static public boolean badlyPositionedMenuKeys()
    {
        return (SAMSUNG_I400);
    }

    static public boolean useDisplayListTypical()
    {
        return (true ||
            Device.KINDLE_FIRE);
    }

    static public boolean useDisplayListDroid()
    {
        return (false);
    }

    static public boolean usesPSPControls()
    {
        return (Device.SONY_ZEUS);
    }

    static public boolean downgradeToHVGA()
    {
        return (MOTOROLA_DROID || LG_VS740);
    }

    static public boolean downgradeToWVGA()
    {
        return (HTC_STEREOSCOPIC);
    }

    static public boolean apacheCausesOOMError()
    {
        return (HTC_THUNDERBOLT);
    }

    static public boolean supportsHTCStereoscopy()
    {
        return (HTC_STEREOSCOPIC);
    }

    /**
     * Assigned only inside setupDeviceSpec and read by downgradeToWVGA and supportsHTCStereoscopy.
     */
    static public boolean HTC_STEREOSCOPIC = false;
    
    static public boolean overrideAudioTrackToMaximum()
    {
    	return (HTC_S3D);
    }
}
