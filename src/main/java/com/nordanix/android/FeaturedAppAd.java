/*
 * Supplies a banner ad view to the ad framework. The nested view holds either featured-app fields
 * or a bitmap banner set through setBannerAd. It reports itself valid only when all the banner
 * parts are present, because isFeaturedAdValidForBanners always returns false. The outer class
 * builds that view and two placeholder views in its constructor and field initializers, so
 * GameLet.instance must exist first. setAdState shows or hides the banner through GluTapjoy and
 * defers requests while the inherited delay timer runs; tick later applies the deferred state.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.net.HttpURLConnection;

public class FeaturedAppAd extends GluAds.Abstraction
{	
	/**
	 * Assigned by the constructor. FeaturedAppAdView.onTouchEvent reaches the rotation timer
	 * through it, so a tap affects only the most recently built ad.
	 */
	public  static FeaturedAppAd instance = null;

	public FeaturedAppAd ()
	{
		instance = this;
		// GameLet.instance is the Context for the view, so the activity must be created before
		// this ad.
		m_view = new FeaturedAppAdView(GameLet.instance);
		
		id = GluAds.AD_NETWORK_TAPJOY_BANNER;
		
		queueFeaturedAdRotation();
	}
	
	private static final boolean NO_FEATURED_ADS_IN_BANNER_ROTATION = true;
	/**
	 * Milliseconds. startAdTimer loads 30000 into it and a banner tap sets it to 1; nothing in
	 * this class counts it down.
	 */
	private int  m_smallAdRotationTimer = 0;
	/**
	 * Stays -1 until the first setAdState call. getAdState returns it unchanged.
	 */
	private int  m_currentAdState       = -1;
	private int  m_adHeight             = 0;
	public  boolean m_rotateFeaturedAd  = false;
	
	/**
	 * Colors are ARGB; 0x60 alpha is about 38% opacity.
	 */
	private static final int VIEW_HIGHLIGHT_COLOR = 0x60FFFFFF;
	private static final int VIEW_BG_COLOR        = 0xffffffff;
	private static final int VIEW_TEXT_COLOR      = 0xff000000;
	/**
	 * Alpha 0x80 is half-opaque black. drawTextNice draws this shadow first and then the opaque
	 * white VIEW_BG_COLOR text on top.
	 */
	private static final int VIEW_TEXT_SHADOW_COLOR = 0x80000000;
	
	/**
	 * 30000 ms is 30 seconds, loaded by startAdTimer.
	 */
	private static final int SMALL_AD_ROTATION_TIMER = 30000;
	
	/**
	 * Holds two kinds of ad data. The banner fields are written under the view's lock in
	 * setBannerAd, while the featured fields are written without it by the setters and by the icon
	 * download thread.
	 */
	public static class FeaturedAppAdView extends View
	{
		/**
		 * Non-null while an icon download runs. setIcon refuses to start a second download until
		 * the thread clears this field.
		 */
		private Thread   m_getIconThread = null;
		private int      m_defaultTextSize = 0;
		private int      m_smallerDefaultTextSize = 0;
		private Drawable m_icon = null;
		private String   m_cost = null;
		private String   m_storeId = null;
		private String   m_appName = null;
		private String   m_appDescription = null;
		/**
		 * Stays -1 until setAmount is called; isFeaturedAdValid needs it to be positive.
		 */
		private int      m_amount = -1;
		private String   m_targetURL      = null;
		private int      m_adIterations   = 0;
		private String   m_fullscreenURL  = null;
		private String   m_iconURL        = null;
		private String   m_currency       = null;
		private int      m_textMargin     = -1;
		private boolean  m_adPressed      = false;
		private Drawable m_background           = null;
		private String   m_buyStringPrettyWhatYouGet    = null;
		private String   m_buyStringPrettyWhatYouDownload = null;
		private String   m_buyStringPrettyInstallFor  = null;
		private String   m_buyStringPrettyCost        = null;
		private Paint    m_whatYouGetPaint    = null;
		private Paint    m_whatYouDownloadPaint = null;
		private Paint    m_installForPaint     = null;
		private Paint    m_pricePaint         = null;

		private boolean  m_standardAdReady           = false;
		private String   m_standardAdURL             = null;
		private Drawable m_standardAdDrawable        = null;
		private boolean  m_standardAdPendingDestruction = false;
		
		public FeaturedAppAdView(Context c)
		{
			super(c);
			setId(4342349);
		}

		/**
		 * Synchronized with onDraw so a frame never sees the drawable and URL half replaced. After
		 * this call isBannerAdValid is true as long as url is non-null.
		 */
		public synchronized void setBannerAd(Bitmap img, String url)
		{
			Debug.log("Setting normal TJ banner ad. URL=" + url);
			m_standardAdDrawable = new BitmapDrawable(img);
			m_standardAdReady = true;
			m_standardAdURL             = url;
			m_standardAdPendingDestruction = false;
		}

		public synchronized void resetDrawInformation()
		{
		}
		
		/**
		 * Always false, so featured-app data never fills the banner. isValid, onTouchEvent and
		 * onDraw all fall through to the bitmap banner.
		 */
		public boolean isFeaturedAdValidForBanners()
		{
			return false;
		}
		
		public boolean isFeaturedAdValid()
		{
			Debug.log("TJ isFeaturedAdValid: m_icon: " + (m_icon!=null) + " m_amount: " + m_amount +
			          " m_cost: " + (m_cost!=null) + " m_currency: " + (m_currency!=null) +
			          " m_appName: " + (m_appName!=null) + " m_targetURL: " + (m_targetURL!=null) +
			          " m_adIterations: " + m_adIterations);
			// Needs a finished icon download, a positive amount, every text field set and a
			// positive iteration count. For example, m_amount 0 or m_adIterations 0 makes it false
			// even with the icon loaded.
			return m_icon != null && m_amount > 0 && m_cost != null && m_currency != null &&
			       m_appName != null && m_targetURL != null && m_adIterations > 0;
		}

		public boolean isBannerAdValid()
		{
			return m_standardAdReady && m_standardAdURL != null && m_standardAdDrawable != null;
		}
		
		public boolean isValid()
		{
			// Equals isBannerAdValid while the featured check returns false.
			return isFeaturedAdValidForBanners() || isBannerAdValid();
		}
		
		/**
		 * A press counts only if ACTION_DOWN lands strictly inside the bounds and the matching
		 * ACTION_UP does too, so a touch at x=0 or y=0 is ignored. Returns true for every event
		 * while the view is valid and visible, so the view keeps receiving the whole gesture.
		 */
		public boolean onTouchEvent(MotionEvent event)
		{
			if(isValid() && getVisibility() == View.VISIBLE)
			{
				int x = (int)event.getX();
				int y = (int)event.getY();
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						if(x > 0 && y > 0 && x < getWidth() && y < getHeight())
						{
							m_adPressed = true;
						}
						break;
					}
					
					case MotionEvent.ACTION_UP:
					{
						if(m_adPressed)
						{
							m_adPressed = false;
							if(x > 0 && y > 0 && x < getWidth() && y < getHeight())
							{
								if(isFeaturedAdValidForBanners())
								{
									GameLet.instance.platformRequest(m_targetURL, false, true);
								}
								else if(isBannerAdValid())
								{
									//restart the rotation timer
									instance.m_smallAdRotationTimer = 1;
									GameLet.instance.platformRequest(m_standardAdURL, false, true);
								}
							}
						}
						break;
					}
				}
				return true;
			}
			return false;
		}
		
		public void onWindowFocusChanged(boolean whocares)
		{
			// Dropping the press when focus changes stops a later ACTION_UP from opening the URL.
			m_adPressed = false;
			super.onWindowFocusChanged(whocares);
		}

		
		/**
		 * Calls invalidate on every path except a missing GameLet. The view therefore redraws
		 * continuously, even while invalid, and picks up data as soon as it arrives.
		 */
		public synchronized void onDraw(Canvas g)
		{
			if(!isValid())
			{
				invalidate();
				return;
			}
			
			if(GameLet.instance == null)
			{
				return;
			}
			int width  = getWidth();
			int height = getHeight();
			
			if(isFeaturedAdValidForBanners())
			{
			}
			else if(isBannerAdValid() && m_standardAdDrawable != null)
			{
			}
			
			//keep redrawing
			invalidate();
		}
		
		/**
		 * Draws the string twice: first the shadow, offset down and right by 2 pixels scaled by
		 * GluUtil, then the white text at x,y. The paint is left set to VIEW_BG_COLOR.
		 */
		private void drawTextNice(Canvas g, String str, int x, int y, Paint paint)
		{
			int offset = GluUtil.scaleRelativeToG1WithSpecialTabletLogic(2);
			paint.setColor(VIEW_TEXT_SHADOW_COLOR);
			g.drawText(str, x+offset,y+offset, paint);
			paint.setColor(VIEW_BG_COLOR);
			g.drawText(str,x,y,paint);
		}
		
		private int getDesiredWidth()
		{
			// 320 by 50 baseline units, scaled by GluUtil; getAdBannerHeight exposes the height.
			return GluUtil.scaleRelativeToG1WithSpecialTabletLogic(320);
		}
		
		private int getDesiredHeight()
		{
			return GluUtil.scaleRelativeToG1WithSpecialTabletLogic(50);
		}
		
		public void setCost(String cost)
		{
			m_cost = cost;
		}
		public void setStoreId(String storeId)
		{
			m_storeId = storeId;
		}
		public void setAppName(String appName)
		{
			m_appName = appName;
		}
		public void setAppDescription(String desc)
		{
			m_appDescription = desc;
		}
		public void setAmount(int amount)
		{
			resetDrawInformation();
			m_amount = amount;
		}
		public void setTargetURL(String targetURL)
		{
			m_targetURL = targetURL;
		}
		public void setAdIterations(int iterations)
		{
			m_adIterations = iterations;
		}
		public void setFullScreenAdURL(String fsURL)
		{
			m_fullscreenURL = fsURL;
		}
		/**
		 * m_iconURL is set at once, so getIcon returns the requested URL even if the download
		 * fails. A call made while a download runs is ignored, including its URL.
		 */
		public void setIcon(final String url)
		{
			if(m_getIconThread != null)
			{
				Debug.log("Attempted to get featured app icon while thread is active.");
				return;
			}
			m_iconURL = url;
			m_getIconThread = new Thread()
			{
				public void run()
				{
					HttpURLConnection huc = null;
					try
					{
						Debug.log("Getting icon from: " + url);
						huc = GluUtil.createURLConnection(url, 0);
						int responseCode = huc.getResponseCode();
						// Only HTTP 200 replaces m_icon; any other code leaves the previous icon
						// in place.
						if (responseCode == HttpURLConnection.HTTP_OK)
						{
							Drawable tmp;
							Debug.log("creating icon...");
							tmp = Drawable.createFromStream(huc.getInputStream(), url);
							Debug.log("done creating icon...");
							m_icon = tmp;
						}
						else
						{
							Debug.log("Failed to get featured app icon with response code: " + responseCode);
						}
						try
						{
							if(huc != null)
							{
								huc.disconnect();
								huc = null;
							}
						}
						catch(Exception e){}
						huc = null;
					}
					catch(Exception ex)
					{
						Debug.log("Failed to get featured app icon", ex);
						if(huc != null)
						{
							huc.disconnect();
						}
					}
					// Cleared after both success and failure, so a later setIcon can try again.
					m_getIconThread = null;
				}
			};
			m_getIconThread.start();
		}
		public void setCurrencyName(String currency)
		{
			m_currency = currency;
		}
		
		public String getCost()
		{
			return m_cost;
		}
		public String getStoreId()
		{
			return m_storeId;
		}
		public String getAppName()
		{
			return m_appName;
		}
		public String getAppDescription()
		{
			return m_appDescription;
		}
		public int getAmount()
		{
			return m_amount;
		}
		public String getTargetURL()
		{
			return m_targetURL;
		}
		public int getAdIterations()
		{
			return m_adIterations;
		}
		public String getFullScreenAdURL()
		{
			return m_fullscreenURL;
		}
		/**
		 * Returns the icon URL, not the drawable.
		 */
		public String getIcon()
		{
			return m_iconURL;
		}
		public String getCurrencyName()
		{
			return m_currency;
		}
	}	
	
	public void onAppStart(){}
	public void onAppStop(){}
	public boolean isResAdViewSupported(){return false;}
	public void createResViewAds(){}
	public void createGameViewAds(){}

	/**
	 * Only raises the flag and always returns true.
	 */
	public boolean queueFeaturedAdRotation()
	{
		m_rotateFeaturedAd = true;
		return m_rotateFeaturedAd;
	}
	
	/**
	 * Created together with the ad, using GameLet.instance as Context. The two small and large
	 * getters return these empty views, so those in-game slots show nothing.
	 */
	private View m_dummyView  = new View(GameLet.instance);
	private View m_dummyView2 = new View(GameLet.instance);
	private View m_largeGameAd = null;
	public  FeaturedAppAdView m_view    = null;
	
	public View getSmallInGameAdView()
	{
		Debug.log("ad getSmallAd 1");
		return m_dummyView;
	}
	
	public View getLargeInGameAdView()
	{
		return m_dummyView2;
	}
	

	public View getResDLAdView()
	{
		// There is no resource-download view, so Debug.devDie is called and callers receive null.
		Debug.devDie("no res view for tapjoy feature");
		return null;
	}
	
	public int getResDLAdViewWidth()
	{
		// A 1x1 size that goes with the null view.
		return 1;
	}
	
	public int getResDLAdViewHeight()
	{
		return 1;
	}
	
	public void handledShowLargeAd()
	{
	}
	
	public void handledShowSmallAd()
	{
	}

	
	public int getAdWidth()
	{
		return -1;
	}

	/**
	 * The argument is ignored.
	 */
	public int getAdState(int accountForBannerVisibility)
	{
		return m_currentAdState;
	}
	

	public void setAdState(int desiredState)
	{
		// With ads disabled, the state is forced to AD_STATE_HIDE and the height to 0 whatever is
		// requested, and the banner is never touched.
		if(!Settings.ADS_ENABLED)
		{
			m_currentAdState = GluAds.AD_STATE_HIDE;
			m_adHeight = 0;
			return;
		}
		
		if(m_currentAdState != desiredState)
		{
			Debug.log("Changing ad state from " + GluAds.adStateToString(m_currentAdState) + " to " + GluAds.adStateToString(desiredState));
		}
		// Without GluView the request is dropped rather than deferred. The state is then left
		// unchanged.
		if(GluView.instance == null)
		{
			return;
		}
		//defer
		if(m_delayTimer > 0)
		{
			m_pendingAdState = desiredState;
			return;
		}
		
		// Checked only after the deferral, so during a delay even a request for the current state
		// is stored. For example, HIDE then SHOW_BANNER leaves only SHOW_BANNER pending.
		if(m_currentAdState == desiredState)
		{
			return;
		}
		switch(desiredState)
		{
			// AD_STATE_HIDE hides the banner and AD_STATE_SHOW_BANNER shows it. Any other state is
			// recorded without changing the view.
			case GluAds.AD_STATE_HIDE:
			{
				GluTapjoy.instance.hideTapjoyBannerView();
				break;
			}
			case GluAds.AD_STATE_SHOW_BANNER:
			{
				GluTapjoy.instance.showTapjoyBannerView();
				break;
			}
		}
		m_currentAdState = desiredState;
	}
	
	public int tick(int ms)
	{
		// The delay timer runs down here; then the state last asked for during it is applied.
		if (m_delayTimer > 0 && (m_delayTimer -= ms) <= 0 && m_pendingAdState != GluAds.AD_STATE_INIT)
		{
			// The timer is now at or below zero, so setAdState applies this state instead of
			// deferring it again. For example, a timer of 50 with ms 33 leaves 17 and nothing
			// happens; the next 33 takes it to -16 and the state is applied once.
			setAdState(m_pendingAdState);
			// AD_STATE_INIT marks that no state is pending.
			m_pendingAdState = GluAds.AD_STATE_INIT;
		}
		// Always returns 1.
		return 1;
	}
	
	public boolean isInterstitialFinished()
	{
		return true;
	}
	
	public boolean didInterstitialDisplaySuccessfully()
	{
		return false;
	}
	
	public int getAdBannerHeight()
	{
		// The scaled 50-unit height, returned whether or not a banner is loaded.
		return m_view.getDesiredHeight();
	}
	
	public boolean canAdsBeFilled()
	{
		// True once setBannerAd has supplied a bitmap and a non-null URL.
		return m_view.isValid();
	}
	
	public void startAdTimer()
	{
		m_smallAdRotationTimer = SMALL_AD_ROTATION_TIMER;
	}
}
