/*
 * Picks one ad network implementation for the resource-download screen and one for the game
 * screen, and routes every ad call to one of those two. initializeInstance builds a list indexed
 * by network id, with unused slots filled by a shared placeholder. It then chooses the two active
 * providers and loads the usage spec. Native code drives it through adEvent with integer event
 * codes. tick advances each provider and moves the game view to a preferred or fallback provider.
 * That move copies the old provider's timers and state into the new one.
 */
package com.nordanix.android;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.Hashtable;
import java.util.Vector;

public class GluAds
{
    public static final int   	AD_STATE_INIT = 0;
    public static final int   	AD_STATE_HIDE = 1;
    public static final int   	AD_STATE_FETCH_BANNER = 2;
    public static final int   	AD_STATE_SHOW_BANNER = 3;
    public static final int   	AD_STATE_FETCH_EXPANDABLE = 4;
    public static final int   	AD_STATE_SHOW_EXPANDABLE = 5;
    public static final int   	AD_STATE_FETCH_FULLSCREEN = 6;
    public static final int   	AD_STATE_SHOW_FULLSCREEN = 7;
    
    public static final int   	AD_NETWORK_NONE = 0;
    public static final int   	AD_NETWORK_ADSENSE = 1;
    public static final int   	AD_NETWORK_ADMARVEL = 2;
    public static final int   	AD_NETWORK_ADMOB = 3;
    public static final int   	AD_NETWORK_TAPJOY_BANNER = 4;
    public static final int   	AD_NETWORK_COUNT = 5;
    
    public static final int   	AD_ANCHOR_BOTTOM = 1;
    public static final int     AD_ANCHOR_TOP = 2;
    
    public static final int		AD_EVENT_SET_BANNER_XY = 1;
    public static final int		AD_EVENT_SET_FULLSCREEN_XY = 2;
    public static final int		AD_EVENT_GET_WIDTH = 3;
    public static final int		AD_EVENT_INITIALIZE = 4;
    public static final int		AD_EVENT_DESTROY = 5;
    public static final int	 	AD_EVENT_GET_AD_STATE = 6;
    public static final int	 	AD_EVENT_SET_AD_STATE = 7;
    public static final int	 	AD_EVENT_TICK = 8;
    public static final int		AD_EVENT_IS_INTERSTITIAL_FINISHED = 9;
    public static final int		AD_EVENT_DID_INTERSTITIAL_DISPLAY_SUCCESSFULLY = 10;
    public static final int		AD_EVENT_IS_AD_WEB_BROWSER_OPEN = 11;
    public static final int		AD_EVENT_START_AD_LOADING_TIMER = 12;
    public static final int		AD_EVENT_IS_LOADING_TIMER_FINISHED = 13;
    public static final int		AD_EVENT_SET_ADS_DISABLED = 14;
    public static final int		AD_EVENT_ARE_ADS_DISABLED = 15;
    public static final int		AD_EVENT_GET_AD_BANNER_HEIGHT = 16;
    public static final int		AD_EVENT_SET_AD_DELAY_TIMER = 17;
    public static final int		AD_EVENT_SET_AD_INTERPOLATION_TIMER = 18;
    public static final int		AD_EVENT_SET_AD_ANCHOR = 19;
    
    
    /**
     * One entry per network id from 0 to AD_NETWORK_COUNT - 1, so elementAt(AD_NETWORK_X) returns
     * that network's provider; slots without a provider all hold the same DummyAds object.
     */
    private static Vector<Abstraction> 	instances = null;
    /**
     * Provider used while the game view does not exist (GluView.instance == null), for the
     * resource-download ad view.
     */
    private static Abstraction 			sm_resViewAbstraction = null;
	/**
	 * Provider used by the game view; tick and switchToAdProvider can replace it at run time.
	 */
	private static Abstraction 			sm_gameViewAbstraction = null;
	
	/**
	 * Maps each network id (0 to 4) to its Spec; copyAdProviderSpec always fills all five keys, so
	 * lookups in tick never return null.
	 */
	public static Hashtable<Integer, Spec> 	sm_adProviderUsageSpec = null;
	public static Thread 					sm_adProviderSpecFromServerThread = null;
	
	//--------------------------------------------------------------------------
    public static final class Spec
    {
    	public int percent = 0;
		public boolean preferred = false;

		public Spec(int pct, boolean pfd)
		{
			percent = pct;
			preferred = pfd;
		}
    }
    
    //--------------------------------------------------------------------------
    public static class DummyAds extends Abstraction
    {
    	private View	m_dummyView = null;
    	private View	m_dummyView2 = null;
    	private View	m_dummyView3 = null;
    	
    	/**
    	 * Builds three blank Views with GameLet.instance as their Context, so GameLet.instance
    	 * must exist before initializeInstance runs.
    	 */
    	public DummyAds()
    	{
    	    id = GluAds.AD_NETWORK_NONE;
    	    m_dummyView = new View(GameLet.instance);
    		m_dummyView2 = new View(GameLet.instance);
    		m_dummyView3 = new View(GameLet.instance);
    	}
    	
    	@Override
    	public void onAppStart()
    	{
    	}

    	@Override
    	public void onAppStop()
    	{
    	}    	
    	
    	@Override
    	public void createResViewAds()
    	{
    	}
    	
    	@Override
    	public void createGameViewAds()
    	{
    	}
    	
		@Override
		public View getSmallInGameAdView()
		{
			Debug.log("ad getSmallAd 2");
			return m_dummyView;
		}
		
		@Override
		public View getLargeInGameAdView()
		{
			return m_dummyView2;
		}
		
		@Override
		public View getResDLAdView()
		{
			return m_dummyView3;
		}
		
		@Override
		public int getResDLAdViewWidth()
		{
				return 1;
		}
		
		@Override
		public int getResDLAdViewHeight()
		{
			return 1;
		}
		
		@Override
		public boolean isResAdViewSupported()
		{
			return false;
		}
		
		@Override
		public void handledShowSmallAd()
		{
		}
		
		@Override
		public void handledShowLargeAd()
		{
		}
		
		@Override
		public int getAdWidth()
		{
			return 1;
		}
		
		@Override
		public int getAdState(int accountForBannerVisibility)
		{
			return AD_STATE_HIDE;
		}
		
		@Override
	    public boolean isInterstitialFinished()
		{
			return true;
		}

		@Override
	    public boolean didInterstitialDisplaySuccessfully()
		{
			return true;
		}
		
		@Override
		public int getAdBannerHeight()
		{
			return 0;
		}
		
		@Override
		public int tick(int deltaMS)
		{
			return 0;
		}
		
		@Override
	    public void setAdState(int newState)
		{
		}
		
		@Override
		public boolean canAdsBeFilled()
		{
		    return false;
		}
    }
    
    //--------------------------------------------------------------------------
    public static abstract class Abstraction
    {
        protected int id = 0;
    	public abstract void onAppStart();
    	public abstract void onAppStop();
    	
    	public abstract void createResViewAds();
		public abstract void createGameViewAds();
		
		public abstract View getSmallInGameAdView();
		public abstract View getLargeInGameAdView();
		public abstract View getResDLAdView();
		public abstract int getResDLAdViewWidth();
		public abstract int getResDLAdViewHeight();
		public abstract boolean isResAdViewSupported();
		
		public abstract void handledShowSmallAd();
		public abstract void handledShowLargeAd();
		
		/**
		 * A Handler made with the no-argument constructor is bound to the Looper of the thread
		 * that builds the provider; the new state travels as the message's what code.
		 */
		private final Handler m_setAdStateHandler = new Handler()
	    {
		    @Override
		    public void handleMessage(Message msg)
			{
		    	setAdState(msg.what);
			}
	    };
		public abstract int getAdWidth();
		public abstract int getAdState(int accountForBannerVisibility);
		public abstract boolean isInterstitialFinished();
		public abstract boolean didInterstitialDisplaySuccessfully();
		public abstract int getAdBannerHeight();
		public abstract int tick(int deltaMS);
		
		public abstract void setAdState(int newState);
		public abstract boolean canAdsBeFilled();

		/**
		 * Per-provider timing and placement state; switchToAdProvider copies m_delayTimer,
		 * m_pendingAdState, m_interpolationTimer and m_adAnchor from the old provider into the new
		 * one.
		 */
		protected int m_tickCount = 0;
        protected int m_totalTickMS = 0;
        
        protected int m_delayTimer = 0;
        protected int m_pendingAdState = AD_STATE_INIT;
        protected int m_interpolationTimer = 0;
        
        protected int m_adAnchor = AD_ANCHOR_BOTTOM;
		
        public static final int	UNIVERSAL_RETRY_TIMER = 5000;
        public static final int DO_NOT_RETRY = 16435934;
        //----------------------------------------------------------------------
		public void setBannerXY(int xy)
		{
		}

		public final void setFullscreenXY(int xy)
		{
		}

		public final void nativeInitialize()
		{
		}

		/**
		 * Any value other than 1 turns ads back on. The delay timer is cleared and the provider is
		 * set to AD_STATE_HIDE before the global flag changes.
		 */
		public final void setAdsDisabled(int disabled)
		{
			m_delayTimer = 0;
			setAdState(GluAds.AD_STATE_HIDE);
			Settings.ADS_ENABLED = disabled == 1 ? false : true;
		}

		public final boolean areAdsDisabled()
		{
			return !Settings.ADS_ENABLED;
		}

		public final boolean adWebBrowserIsOpen()
		{
			return false;
		}
		
		/**
		 * Posts the state change so that setAdState runs later on the Handler's thread, not on the
		 * caller's thread.
		 */
		public final void handledSetAdState(int newState)
		{
		    m_setAdStateHandler.sendEmptyMessage(newState);
		}
		
		public final void setAdDelayTimer(int timer)
		{
			m_delayTimer = timer;
		}
		
		public final void setAdInterpolationTimer(int timer)
		{
			m_interpolationTimer = timer;
		}
		
		public final void setAdAnchor(int anchor)
		{
		    m_adAnchor = anchor;
		}
    }
    
    //--------------------------------------------------------------------------
    public static int adEvent(int event, int iParam, byte[] param)
    {
        boolean returnTrueOnError = false;
        
        // While ads are disabled nothing is dispatched, so only AD_EVENT_ARE_ADS_DISABLED gets 1.
        // Every other code gets 0, including AD_EVENT_SET_ADS_DISABLED, so ads cannot be turned
        // back on through this path.
        if (!Settings.ADS_ENABLED)
        {
            if (event == AD_EVENT_ARE_ADS_DISABLED)
            {
                returnTrueOnError = true;
            }
            return returnTrueOnError ? 1 : 0;
        }
        
        if (event == AD_EVENT_SET_BANNER_XY)
        {
            setBannerXY(iParam);
        }
        else if (event == AD_EVENT_SET_FULLSCREEN_XY)
        {
            setFullscreenXY(iParam);
        }
        else if (event == AD_EVENT_GET_WIDTH)
        {
            return getAdWidth();
        }
        else if (event == AD_EVENT_INITIALIZE)
        {
            nativeInitialize();
        }
        else if (event == AD_EVENT_DESTROY)
        {
        }
        else if (event == AD_EVENT_GET_AD_STATE)
        {
            return getAdState(iParam);
        }
        else if (event == AD_EVENT_SET_AD_STATE)
        {
            setAdState(iParam);
        }
        else if (event == AD_EVENT_TICK)
        {
            return tick(iParam);
        }
        else if (event == AD_EVENT_IS_INTERSTITIAL_FINISHED)
        {
            return isInterstitialFinished() ? 1 : 0;
        }
        else if (event == AD_EVENT_DID_INTERSTITIAL_DISPLAY_SUCCESSFULLY)
        {
            return didInterstitialDisplaySuccessfully() ? 1 : 0;
        }
        else if (event == AD_EVENT_IS_AD_WEB_BROWSER_OPEN)
        {
            return adWebBrowserIsOpen() ? 1 : 0;
        }
        else if (event == AD_EVENT_START_AD_LOADING_TIMER)
        {
            startLoadingTimer(iParam);
        }
        else if (event == AD_EVENT_IS_LOADING_TIMER_FINISHED)
        {
            return isLoadingTimerFinished() ? 1 : 0;
        }
        else if (event == AD_EVENT_SET_ADS_DISABLED)
        {
            setAdsDisabled(iParam);
        }
        else if (event == AD_EVENT_ARE_ADS_DISABLED)
        {
            return areAdsDisabled() ? 1 : 0;
        }
        else if (event == AD_EVENT_GET_AD_BANNER_HEIGHT)
        {
            return getAdBannerHeight();
        }
        else if (event == AD_EVENT_SET_AD_DELAY_TIMER)
        {
            setAdDelayTimer(iParam);
        }
        else if (event == AD_EVENT_SET_AD_INTERPOLATION_TIMER)
        {
            setAdInterpolationTimer(iParam);
        }
        else if (event == AD_EVENT_SET_AD_ANCHOR)
        {
            setAdAnchor(iParam);
        }
        
        return 0;
    }
    
    //--------------------------------------------------------------------------
    public static String adSenseKeywordsToString()
	{
    	String ret = "";
    	
    	if (ModuleSettings.ADVERTISING_GAME_SPECIFIC_KEYWORDS != null)
    	{
	    	for (int i = 0; i < ModuleSettings.ADVERTISING_GAME_SPECIFIC_KEYWORDS.length; ++i)
	    	{
	    		if (i > 0)
				{
	    			ret += " " + GluUtil.replaceAllNotRegex(ModuleSettings.ADVERTISING_GAME_SPECIFIC_KEYWORDS[i], ",", " ");
				}
	    		else
	    		{
	    			// The first entry replaces the empty start value, so the result has no leading
	    			// space.
	    			ret = GluUtil.replaceAllNotRegex(ModuleSettings.ADVERTISING_GAME_SPECIFIC_KEYWORDS[i], ",", " ");
	    		}
	    	}
    	}

    	return ret;
	}
    
    //--------------------------------------------------------------------------
    public static Vector<String> adSenseKeywordsToStringVector()
	{
    	Vector<String> ret = new Vector<String>();
    	
    	if (ModuleSettings.ADVERTISING_GAME_SPECIFIC_KEYWORDS != null)
    	{
	    	for (int i = 0; i < ModuleSettings.ADVERTISING_GAME_SPECIFIC_KEYWORDS.length; ++i)
	    	{
	    		Vector<String> keywords = GluUtil.simpleTokenizer(ModuleSettings.ADVERTISING_GAME_SPECIFIC_KEYWORDS[i], ",");
	    		for (int j = 0; j < keywords.size(); ++j)
	    		{
	    			ret.addElement(GluUtil.replaceAllNotRegex(keywords.elementAt(j), "+", " "));
	    		}
	    	}
    	}

    	return ret;
	}
    
  //--------------------------------------------------------------------------
    // Convert ad state #define to text
    //--------------------------------------------------------------------------
    public static String adStateToString(int state)
    {
        String t;
        switch(state)
        {
        case AD_STATE_INIT:
            t = "AD_STATE_INIT";
            break;
        case AD_STATE_HIDE:
            t = "AD_STATE_HIDE";
            break;
        case AD_STATE_FETCH_BANNER:
            t = "AD_STATE_FETCH_BANNER";
            break;
        case AD_STATE_SHOW_BANNER:
            t = "AD_STATE_SHOW_BANNER";
            break;
        case AD_STATE_FETCH_EXPANDABLE:
            t = "AD_STATE_FETCH_EXPANDABLE";
            break;
        case AD_STATE_SHOW_EXPANDABLE:
            t = "AD_STATE_SHOW_EXPANDABLE";
            break;
        case AD_STATE_FETCH_FULLSCREEN:
            t = "AD_STATE_FETCH_FULLSCREEN";
            break;
        case AD_STATE_SHOW_FULLSCREEN:
            t = "AD_STATE_SHOW_FULLSCREEN";
            break;
        default:
            t = "UNKNOWN (" + state  + ")";
        }
        return t;
    }
    
    //--------------------------------------------------------------------------
    // Convert ad network #define to text
    //--------------------------------------------------------------------------
    public static String adNetworkToString(int network)
    {
        String t;
        switch(network)
        {
        case AD_NETWORK_NONE:
            t = "AD_NETWORK_NONE";
            break;
        case AD_NETWORK_ADSENSE:
            t = "AD_NETWORK_ADSENSE";
            break;
        case AD_NETWORK_ADMARVEL:
            t = "AD_NETWORK_ADMARVEL";
            break;
        case AD_NETWORK_ADMOB:
            t = "AD_NETWORK_ADMOB";
            break;
        case AD_NETWORK_TAPJOY_BANNER:
            t = "AD_NETWORK_TAPJOY_BANNER";
            break;
        case AD_NETWORK_COUNT:
            t = "AD_NETWORK_COUNT (problem!)";
            break;
            
        default:
            t = "UNKNOWN (" + network  + ")";
        }
        return t;
    }
    
    //--------------------------------------------------------------------------
    public static void initializeInstance()
    {
    	int numDummyAds = 0;

    	instances = new Vector<Abstraction>();

		DummyAds dummyView = new DummyAds();

		// Index 0 (AD_NETWORK_NONE) matches no branch, so it always holds the shared dummy. For
		// example, with only Settings.ADMOB set, the list is dummy, dummy, dummy, GluAdMob, dummy.
		for (int i = 0; i < AD_NETWORK_COUNT; ++i)
		{
			if (Settings.ADSENSE && i == AD_NETWORK_ADSENSE)
			{
				instances.addElement(new GluAdSense());
			}
			else if (Settings.ADMARVEL && i == AD_NETWORK_ADMARVEL)
			{
				instances.addElement(new GluAdMarvel());
			}
			else if (Settings.ADMOB && i == AD_NETWORK_ADMOB)
			{
				instances.addElement(new GluAdMob());
			}
			else if (Settings.TAPJOY_ENABLED && i == AD_NETWORK_TAPJOY_BANNER)
			{
				instances.addElement(new FeaturedAppAd());
			}
			else
			{
				instances.addElement(dummyView);
				++numDummyAds;
			}
		}

		// The resource view prefers AdMob over AdSense and falls back to the dummy.
		if(Settings.ADMOB)
		{
			Debug.log("ad ADMOB");
			sm_resViewAbstraction = instances.elementAt(AD_NETWORK_ADMOB);
		}
		else if(Settings.ADSENSE)
		{
			Debug.log("ad ADSENSE");
			sm_resViewAbstraction = instances.elementAt(AD_NETWORK_ADSENSE);
		}
		else
		{
			Debug.log("ad NONE");
			sm_resViewAbstraction = instances.elementAt(AD_NETWORK_NONE);
		}

		// The game view uses AdSense only when neither AdMarvel nor Tapjoy is on; otherwise the
		// order is AdMob, AdMarvel, Tapjoy, then the dummy.
		if (Settings.ADSENSE && !Settings.ADMARVEL && !Settings.TAPJOY_ENABLED)
		{
			sm_gameViewAbstraction = instances.elementAt(AD_NETWORK_ADSENSE);
			Debug.log("ad ADSENSE 2");
		}
		else if(Settings.ADMOB)
		{
			Debug.log("ad ADMOB 2");
			sm_gameViewAbstraction = instances.elementAt(AD_NETWORK_ADMOB);
		}
        else if(Settings.ADMARVEL)
        {
            sm_gameViewAbstraction = instances.elementAt(AD_NETWORK_ADMARVEL);
            Debug.log("ad ADMARVEL");
        }
        else if (Settings.TAPJOY_ENABLED)
		{
			sm_gameViewAbstraction = instances.elementAt(AD_NETWORK_TAPJOY_BANNER);
			Debug.log("ad TAPJOY");
		}
		else
		{
			sm_gameViewAbstraction = instances.elementAt(AD_NETWORK_NONE);
			Debug.log("ad NONE 2");
		}

		// Every dummy slot is the same object, so comparing with slot 0 finds a dummy wherever it
		// sits; ads are switched off when neither view got a real provider.
		if(sm_gameViewAbstraction == instances.elementAt(AD_NETWORK_NONE)
				&& sm_resViewAbstraction == instances.elementAt(AD_NETWORK_NONE))
		{
			Settings.ADS_ENABLED = false;
		}
		
		//Start with the default set of ad usage percentages.
		Debug.log("Setting up the default ad provider spec.");
		// Loads the default usage spec before tick reads sm_adProviderUsageSpec.
		copyAdProviderSpec(ModuleSettings.DEFAULT_AD_PROVIDER_USAGE_SPEC);
		
		//Placeholder thread for a server-supplied ad provider spec; no spec is fetched yet,
		//so the default spec stays in place.
		sm_adProviderSpecFromServerThread = new Thread()
		{
			public void run()
			{
				Debug.log("TODO: Ad provider spec from server?");
				Hashtable<Integer, Spec> newSpec = null;
				if ((sm_adProviderUsageSpec != null) && (newSpec != null))
				{
					Debug.log("Setting up the remote ad provider spec.");
					copyAdProviderSpec(newSpec);
				}
				// The thread clears its own static reference once it has run.
				sm_adProviderSpecFromServerThread = null;
			}
		};
		sm_adProviderSpecFromServerThread.start();
    }
    
    //--------------------------------------------------------------------------
    public static void destroyInstance()
    {
    	if (instances != null)
			instances.removeAllElements();
    	instances = null;
    	
    	FeaturedAppAd.instance = null;
    	
    	sm_resViewAbstraction = null;
    	sm_gameViewAbstraction = null;
    	
    	sm_adProviderUsageSpec = null;
    	sm_adProviderSpecFromServerThread = null;
    }
    
    //--------------------------------------------------------------------------
    //Copy an ad usage spec into sm_adProviderUsageSpec, correcting it on the way
    //--------------------------------------------------------------------------
    public static void copyAdProviderSpec(Hashtable<Integer, Spec> newSpec)
    {
    	sm_adProviderUsageSpec = new Hashtable<Integer, Spec>();
    	
    	//Fix any issues here (i.e. two preferreds specified in one hash, percentages > 100...).
    	int totalPercent = 0;
    	boolean preferredAlready = false;
    	for (int i = 0; i < AD_NETWORK_COUNT; ++i)
    	{
    		Spec spec = newSpec.get(new Integer(i));
    		Spec copySpec = null;
    		if (spec == null) copySpec = new Spec(0, false);
    		else copySpec = new Spec(spec.percent, spec.preferred);
    			
    		if (copySpec.preferred && preferredAlready)
    		{
    			copySpec.preferred = false;
    			Debug.log(adNetworkToString(i) + " cannot be a preferred network. Something else already is.");
    		}
    		
    		// Once a preferred network is found the flag stays set for all later ids.
    		if (preferredAlready || copySpec.preferred) preferredAlready = true;
    		else preferredAlready = false;
    		
    		if ((copySpec.percent + totalPercent) > 100)
    		{
    			int fixedPct = 100 - totalPercent;
    			Debug.log("Percentages add up to more than 100. " + adNetworkToString(i) + " (" + copySpec.percent + ") will be cut to " + fixedPct);
    			copySpec.percent = fixedPct;
    		}
    		totalPercent += copySpec.percent;
    		
    		sm_adProviderUsageSpec.put(new Integer(i), copySpec);
    	}
    }
    
	//--------------------------------------------------------------------------

	public static void onAppStart()
	{
		sm_gameViewAbstraction.onAppStart();
	}
	
	public static void onAppStop()
	{
		sm_gameViewAbstraction.onAppStop();
	}

	public static void createResViewAds()
	{
		sm_resViewAbstraction.createResViewAds();
	}
	
	public static void createGameViewAds()
	{
		sm_gameViewAbstraction.createGameViewAds();
	}
	
	public static View getSmallInGameAdView()
	{
		return sm_gameViewAbstraction.getSmallInGameAdView();
	}
	
	public static View getLargeInGameAdView()
	{
		return sm_gameViewAbstraction.getLargeInGameAdView();
	}
	
	public static View getResDLAdView()
	{
		return sm_resViewAbstraction.getResDLAdView();
	}
	
	public static int getResDLAdViewWidth()
	{
		return sm_resViewAbstraction.getResDLAdViewWidth();
	}
	
	public static int getResDLAdViewHeight()
	{
		return sm_resViewAbstraction.getResDLAdViewHeight();
	}
	
	public static void handledShowSmallAd()
	{
		sm_gameViewAbstraction.handledShowSmallAd();
	}
	
	public static void handledShowLargeAd()
	{
		sm_gameViewAbstraction.handledShowLargeAd();
	}
	
	public static boolean isResAdViewSupported()
	{
		return sm_resViewAbstraction.isResAdViewSupported();
	}
	
	public static void setBannerXY(int xy)
	{
		sm_gameViewAbstraction.setBannerXY(xy);
	}
	
	public static void setFullscreenXY(int xy)
	{
		sm_gameViewAbstraction.setFullscreenXY(xy);
	}

	public static int getAdWidth()
	{
		return sm_gameViewAbstraction.getAdWidth();
	}

	public static void nativeInitialize()
	{
		sm_gameViewAbstraction.nativeInitialize();
	}

	public static int  getAdState(int accountForBannerVisibility)
	{
		return sm_gameViewAbstraction.getAdState(accountForBannerVisibility);
	}

	public static boolean isInterstitialFinished()
	{
		return sm_gameViewAbstraction.isInterstitialFinished();
	}

	public static boolean didInterstitialDisplaySuccessfully()
	{
		return sm_gameViewAbstraction.didInterstitialDisplaySuccessfully();
	}

	public static boolean adWebBrowserIsOpen()
	{
		return sm_gameViewAbstraction.adWebBrowserIsOpen();
	}

	public static void setAdsDisabled(int disabled)
	{
		sm_gameViewAbstraction.setAdsDisabled(disabled);
	}

	public static boolean areAdsDisabled()
	{
		return sm_gameViewAbstraction.areAdsDisabled();
	}

	public static int getAdBannerHeight()
	{
		return sm_gameViewAbstraction.getAdBannerHeight();
	}

	public static void setAdDelayTimer(int timer)
	{
		sm_gameViewAbstraction.setAdDelayTimer(timer);
	}
	
	public static void setAdInterpolationTimer(int timer)
	{
		sm_gameViewAbstraction.setAdInterpolationTimer(timer);
	}
	
	public static void setAdAnchor(int anchor)
	{
	    sm_gameViewAbstraction.setAdAnchor(anchor);
	}

	private static int sm_loadingTimer = 0;
	private static final int LOADING_TIMER = 7000;
	
	/**
	 * Counts down the loading timer and ticks every slot. The shared dummy is ticked once per slot
	 * it fills, and its result is ignored. Provider selection is then checked, and the method
	 * always returns 1.
	 */
	public static int tick(int deltaMS)
	{
		// The countdown stops once it reaches zero or below and may end negative. Example: 7000
		// with 16 ms ticks reaches -8 after 438 ticks.
		if (sm_loadingTimer > 0)
		{
			sm_loadingTimer -= deltaMS;
		}
		
		for (int i = 0; i < AD_NETWORK_COUNT; ++i)
        {
            instances.elementAt(i).tick(deltaMS);
        }
		
		//While the game view exists, switch to the preferred ad provider if the
		//game is not using it and it can take ad requests.
		if (GluView.instance == null)
		{
			return 1;
		}
		int preferredId = -1;
		int currentId = -1;
		// If several slots hold the game-view object, as happens with the shared dummy, currentId
		// ends at the highest such index.
		for (int i = 0; i < AD_NETWORK_COUNT; ++i)
		{
			Spec spec = sm_adProviderUsageSpec.get(new Integer(i));
			if (spec.preferred) preferredId = i;
			if (instances.elementAt(i) == sm_gameViewAbstraction) currentId = i;
		}
		
		// Moves to the preferred network only when it differs from the current one and can take a
		// request now; otherwise the game stays on its current provider.
		if ((preferredId != currentId) && (preferredId != -1) &&
				instances.elementAt(preferredId).canAdsBeFilled())
		{
			currentId = preferredId;
			switchToAdProvider(currentId);
		}
		
		if (currentId == -1)
		{
			Debug.log("Sanity issue: Current ad provider ID is -1");
		}
		else
		{
			//If the current ad provider cannot serve ads, switch to the first one
			//with a usage percentage that can.
			if (!instances.elementAt(currentId).canAdsBeFilled())
			{
				// Falls back to the lowest network id that has a non-zero share and can be filled;
				// if none qualifies, the provider is left unchanged.
				for (int i = 0; i < AD_NETWORK_COUNT; ++i)
				{
					Spec spec = sm_adProviderUsageSpec.get(new Integer(i));
					if (spec.percent > 0 &&  instances.elementAt(i).canAdsBeFilled())
					{
						currentId = i;
						switchToAdProvider(currentId);
						break;
					}
				}
			}
		}	
		return 1;
	}

	/**
	 * Before the game view exists, state changes go to the resource-view provider, and after that
	 * to the game-view provider.
	 */
	public static void setAdState(int newState)
	{
		if (GluView.instance == null)
		{
			sm_resViewAbstraction.setAdState(newState);
		}
		else
		{
			sm_gameViewAbstraction.setAdState(newState);
		}
	}
	
	/**
	 * Chooses the provider like setAdState, but posts the change through that provider's Handler
	 * so it is applied later.
	 */
	public static void handledSetAdState(int newState)
    {
	    if (GluView.instance == null)
        {
            sm_resViewAbstraction.handledSetAdState(newState);
        }
        else
        {
            sm_gameViewAbstraction.handledSetAdState(newState);
        }
    }

	//Switch the game view over to the given ad provider
	private static void switchToAdProvider(int providerIdx)
	{
		Debug.log("switchToAdProvider " + GluAds.adNetworkToString(providerIdx));
		
		if (providerIdx == AD_NETWORK_TAPJOY_BANNER)
		{
			FeaturedAppAd.instance.startAdTimer();
		}
		else
		{
		    Abstraction oldAdAbstraction = sm_gameViewAbstraction;
			Abstraction newAdAbstraction = instances.elementAt(providerIdx);
			// Replaces the banner overlay's view with the new provider's small view, sized to its
			// width and banner height.
			GluCanvasOverlayGroup.instance.changeTrueView(GluCanvasOverlayGroup.VIEW_BANNER_AD, newAdAbstraction.getSmallInGameAdView());
			GluCanvasOverlayGroup.instance.setViewWH(GluCanvasOverlayGroup.VIEW_BANNER_AD, newAdAbstraction.getAdWidth(), newAdAbstraction.getAdBannerHeight());
			// The old provider is kept in a local first, so it can still be read after the field
			// points at the new one.
			sm_gameViewAbstraction = newAdAbstraction;
			
			//Take whatever data is currently active and use it to prime the new ad abstraction
			newAdAbstraction.setAdState(oldAdAbstraction.getAdState(0));
			newAdAbstraction.m_delayTimer = oldAdAbstraction.m_delayTimer;
			newAdAbstraction.m_pendingAdState = oldAdAbstraction.m_pendingAdState;
			newAdAbstraction.m_interpolationTimer = oldAdAbstraction.m_interpolationTimer;
			newAdAbstraction.m_adAnchor = oldAdAbstraction.m_adAnchor;
		}
	}

	/**
	 * A value of zero or below starts the default 7000 ms countdown, and any positive value is
	 * used as given.
	 */
	public static void startLoadingTimer(int timer)
	{
		sm_loadingTimer = timer <= 0 ? LOADING_TIMER : timer;
	}
	
	/**
	 * Also true before any timer has been started, since sm_loadingTimer starts at 0.
	 */
	public static boolean isLoadingTimerFinished()
	{
		return sm_loadingTimer <= 0;
	}
}
