/*
 * Connects a native caller to the Tapjoy SDK through one singleton. tapjoyEvent and
 * tapjoyGetString take numeric event codes and route them to instance methods for point fetching
 * and spending, featured-app attributes, pay-per-action reports and banner display ads. SDK
 * requests return at once. Their results come back through callback methods such as
 * getUpdatePoints and getSpendPointsResponse, which set pending flags and result fields that the
 * caller polls with later events. tick counts the caller's calls, requests user-data
 * initialization on the fifth, and counts down retry timers that failed callbacks arm. tTapjoyData
 * holds per-device points and item lists, saved to a file bound to the device id. The constructor
 * must run before any static entry point, and until initUserData creates the user data only tick
 * events are handled.
 */
package com.nordanix.android;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAd;
import com.tapjoy.TapjoyDisplayAdSize;
import com.tapjoy.TapjoyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class GluTapjoy
{
   /**
    * Milliseconds before a failed banner ad request is retried. tick subtracts each deltaMS, so at
    * 33 ms per tick it runs out on the 304th tick: 303 × 33 = 9999 leaves 1, and the next tick
    * takes it to −32.
    */
   private static final int RETRY_TIMER = 10 * 1000;
   /**
    * Milliseconds before a failed point fetch is retried from tick; getUpdatePointsFailed arms it.
    */
   private static final int UPDATE_POINTS_RETRY_TIMER = 60 * 1000;

   // Sentinel timer value meaning "no retry scheduled".
   private static final int DO_NOT_RETRY = 16435934;

   /**
    * Appended directly to both save directory strings with no separator added here.
    */
   public static final String TAPJOY_STATUS_FILENAME = "tapjoy.dat";

   /**
    * Read back by TAPJOY_EVENT_GET_LAST_CONSUMED.
    */
   public int m_lastConsumed = 0;

   /**
    * Counted up by tick only while Tapjoy is enabled; reaching exactly 5 triggers the user-data
    * initialization request.
    */
   public int m_tickCount = 0;
   public boolean m_gotDataFromServer = false;
   /**
    * Null until initUserData runs; isInit tests it, so every event but tick is ignored until then.
    */
   public tTapjoyData m_userData = null;

   /**
    * Set by showTapjoyBannerView and updateResultsInUi and cleared by hideTapjoyBannerView.
    * Non-null also tells updateResultsInUi to lay the banner out.
    */
   private View bannerView;

   /**
    * Shared result buffer for tapjoyGetString: at most 2000 copied chars plus one further slot.
    * Every call reuses it, so a returned array only holds its value until the next call.
    */
   public static char [] sm_tapjoyReturnCA = new char[2001];

   /**
    * Countdown in ms, or DO_NOT_RETRY when no fetch retry is waiting.
    */
   private int m_updatePointsRetryTimer = DO_NOT_RETRY;
   private int m_featuredAppRetryTimer = DO_NOT_RETRY;

   /**
    * Armed by getDisplayAdResponseFailed and counted down in tick, which then calls
    * requestNewBannerAd.
    */
   private int m_bannerAdRetryTimer = DO_NOT_RETRY;
   
   /////////////////////////////////////
   
   public static GluTapjoy instance = null;
   
   /**
    * Posted by the SDK handler installed in the constructor, so the banner layout runs on that
    * handler's thread.
    */
   final Runnable mUpdateResults = new Runnable() {
       public void run() {

           updateResultsInUi();
       }
   };

   /**
    * Looks up a string attribute event (200..299) with getFeaturedAppStringAttribute, truncates it
    * to 2000 chars, copies it into the shared static buffer and returns that buffer. Event 9999
    * lies outside the range and returns a fresh one-char array. Other out-of-range events only log
    * a warning and still go through the lookup.
    */
   public static char[] tapjoyGetString(int event)
   {
	if ( event < TAPJOY_EVENT_GET_FEATURED_COST ||
	     event > 299 )
	{
	    if ( event == 9999 ) return new char[1];
	    Debug.log("Warning: Invalid event "+event);
	}

	// Recreates and zeroes the buffer if it has been set to null.
	if ( sm_tapjoyReturnCA == null )
	{
	    sm_tapjoyReturnCA = new char[2001];
	    GluUtil.zero(sm_tapjoyReturnCA);
	}

	char [] ret = GluUtil.stringToTruncatedNativeCharArray(instance.getFeaturedAppStringAttribute(event), 2000);
	// Only the first ret.length chars are overwritten; the rest of the buffer keeps what earlier
	// calls left there.
	System.arraycopy(ret,0,sm_tapjoyReturnCA,0,ret.length);
	return sm_tapjoyReturnCA;
   }

   /**
    * Dispatches a numeric event code to the singleton and returns an int: booleans come back as 1
    * or 0, and codes with no branch as 0. iParam carries the numeric argument (points, tick delta,
    * resume flag), and paramBA or paramCA carries a pay-per-action event id. instance is
    * dereferenced unconditionally, so the constructor must have run.
    */
   public static int tapjoyEvent(int event, int iParam, byte [] paramBA, char [] paramCA)
   {
      // While Tapjoy is disabled or user data is not created, only ticks pass, so tick can still
      // count up to the point where initialization is requested.
      if ( !instance.isInit() && event != TAPJOY_EVENT_TICK )
      {
	 return 0;
      }

      if ( event == TAPJOY_EVENT_DEBUG_GIVE_POINTS ){ instance.debugGivePoints(iParam); }
      else if ( event == TAPJOY_EVENT_OPEN_INTERFACE ){ GameLet.instance.handlerDisplayTapjoyInterface(); }
      else if ( event == TAPJOY_EVENT_CLOSE_INTERFACE ){ instance.closeInterface(); }
      else if ( event == TAPJOY_EVENT_GET_TJ_POINTS ){ return instance.getTapjoyPoints(); }
      else if ( event == TAPJOY_EVENT_CONSUME_TJ_POINTS ){ return instance.consumeTapjoyPoints(iParam)?1:0; }
      else if ( event == TAPJOY_EVENT_TICK ){ instance.tick(iParam); }
      else if ( event == TAPJOY_EVENT_CAN_DISPLAY_INTERFACE ){ return instance.canDisplayInterface()?1:0; }
      else if ( event == TAPJOY_EVENT_IS_INTERFACE_OPEN ){ return instance.isInterfaceOpen()?1:0; }
      else if ( event == TAPJOY_EVENT_GET_LAST_CONSUMED ){ return instance.getLastConsumed(); }
      else if ( event == TAPJOY_EVENT_HANDLE_RESUME ){ instance.handleResume(iParam != 0); }
      else if ( event == TAPJOY_EVENT_IS_TAPJOY_READY ){ return instance.isInit()?1:0; }
      else if ( event == TAPJOY_EVENT_GET_LAST_POINT_TOTAL ){ return instance.getLastPointTotal(); }
      else if ( event == TAPJOY_EVENT_SHOW_FEATURED_APP )
      {
	 Log.d("DEBUG", "TJ showFeatured app in event");
	 instance.showFeaturedApp();
      }
      else if ( event == TAPJOY_EVENT_IS_FEATURED_APP_READY ){ return instance.isFeaturedAppReady()?1:0; }

      else if ( event == TAPJOY_EVENT_GET_OLD_LOCALLY_STORED_SPENT_POINTS ){ return instance.getOldSpentPoints(); }
      else if ( event == TAPJOY_EVENT_CLEAR_OLD_LOCAL_POINT_DATA ){ instance.clearOldPointData(); }
      else if ( event == TAPJOY_EVENT_IS_GET_POINTS_FINISHED ){ return instance.isGetPointsFinished()?1:0; }
      else if ( event == TAPJOY_EVENT_CLEAR_GET_POINTS_DATA ){ instance.clearGetPointsData(); }
      else if ( event == TAPJOY_EVENT_IS_SPEND_POINTS_FINISHED ){ return instance.isSpendPointsFinished()?1:0; }
      else if ( event == TAPJOY_EVENT_GET_LAST_SPEND_POINTS_AND_CLEAR ){ return instance.getLastSpendPointsAndClear(); }
      else if ( event == TAPJOY_EVENT_ROTATE_FEATURED_APP ){ FeaturedAppAd.instance.queueFeaturedAdRotation(); return 1; }
      else if ( event == TAPJOY_EVENT_REPORT_PAY_PER_ACTION_COMPLETE )
      {
	 // The id is decoded from the byte array with the platform default charset when one is given,
	 // otherwise built from the char array; with neither, null is passed on.
	 String eventID = null;
	 if ( paramBA == null ) { if ( paramCA != null ) eventID = new String(paramCA); }
	 else    eventID = new String(paramBA,0,paramBA.length);
	 instance.onPayPerActionComplete( eventID );
      }
      else if ( event >= TAPJOY_EVENT_GET_FEATURED_AMOUNT && event <= 199 )
      {
	 return instance.getFeaturedAppIntAttribute(event);
      }

      return 0;
   }
   
   /**
    * On the UI thread, detaches the banner together with the full-screen wrapper added by
    * updateResultsInUi and forgets it. It then requests a fresh display ad so the next show has
    * one loaded.
    */
   public void hideTapjoyBannerView()
   {
	   Debug.log("GluTapjoy", "hideTapjoyBannerView");
	   GameLet.instance.runOnUiThread(new Runnable() {
	       
	       public void run() {
	    	   
	    	   if (bannerView != null) {
	    	       ViewGroup p = (ViewGroup) bannerView.getParent();
	    	       
	    	       if (p != null) {
	    	           p.removeView(bannerView);
	    	           // the banner's full-screen wrapper goes with it
	    	           if (p.getParent() instanceof ViewGroup) ((ViewGroup) p.getParent()).removeView(p);
	    	       }
	    	       
	    	       bannerView = null;
	    	   }
	    		   
	    	   TapjoyConnect.getTapjoyConnectInstance().getDisplayAd();
	       }
	   });
       
   }
   
   /**
    * On the UI thread, and only when no banner is held: without received ad data it asks the SDK
    * to show the banner as soon as it arrives; otherwise it takes the SDK's banner view and shows
    * it. The layout happens later in updateResultsInUi, once the SDK's handler posts
    * mUpdateResults.
    */
   public void showTapjoyBannerView()
   {
	   Debug.log("GluTapjoy", "showTapjoyBannerView");
	   
	   GameLet.instance.runOnUiThread(new Runnable() {
	       
	       public void run() {
	    	   
	    	   if(bannerView == null) {
	    		   
	    		   if (!TapjoyConnect.getTapjoyConnectInstance().didReceiveDisplayAdData()) {

		    		   TapjoyConnect.getTapjoyConnectInstance().showImmediately();

		    	   } else {

		    		   bannerView = TapjoyConnect.getTapjoyConnectInstance().getBannerAdView();

		    		   TapjoyConnect.getTapjoyConnectInstance().showBannerAd();
		    	   }
	    	   }
	       }
	   });
       
   }
   
   // Runs on the UI thread: scales the banner ad and attaches it to the bottom left of the screen.
   private void updateResultsInUi() {
	   
	   Debug.log("GluTapjoy", "updateing results in UI");
	   
	   // Screen size comes from the window's focused view, so a focused view must exist when this
	   // runs.
	   int screenWidth = GameLet.instance.getWindow().getCurrentFocus().getWidth();
	   int screenHeight = GameLet.instance.getWindow().getCurrentFocus().getHeight();
	   
	   // Acts once showTapjoyBannerView has taken the banner view, or a banner shown on arrival (showImmediately) is here.
	   if (bannerView != null || FeaturedAppAd.instance.getAdState(0) == GluAds.AD_STATE_SHOW_BANNER) {
		   
		   // Fetched again from the SDK even when already held, so a newly delivered banner
		   // replaces the old reference.
		   bannerView = TapjoyConnect.getTapjoyConnectInstance().getBannerAdView();
		   
		   int ad_width = bannerView.getLayoutParams().width;
		   int ad_height = bannerView.getLayoutParams().height;
		   
		   // A screen whose longer side exceeds 1024 px gets a 640 px wide banner; any other
		   // screen gets 480 px.
		   boolean isXGA = Math.max(screenWidth, screenHeight) > 1024;
		   
		   // Rescales while keeping the aspect ratio, with integer division truncating. On a
		   // 1280×800 screen a 480×75 ad becomes 640 wide and 640*75/480 = 100 high.
		   if (ad_width != ( isXGA ? 640 : 480 )) {
		       
			   int width = isXGA ? 640 : 480;
		       ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(width, width * ad_height / ad_width);		       
		       bannerView.setLayoutParams(layout);
		       
		   }
		   
		   // Pins the banner to the bottom-left corner with a wrapper that covers the whole
		   // screen.
		   LinearLayout linearLayout = new LinearLayout(GameLet.instance);
		   ViewGroup.LayoutParams pams = new ViewGroup.LayoutParams(screenWidth, screenHeight);
		   linearLayout.setLayoutParams(pams);		   
		   linearLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		   
		   // A view can only have one parent, so it is removed from any earlier wrapper, and that
		   // wrapper from the window, before being added to the new one.
		   ViewGroup p = (ViewGroup) bannerView.getParent();
		   
    	   if (p != null) {
    	       p.removeView(bannerView);
    	       if (p.getParent() instanceof ViewGroup) ((ViewGroup) p.getParent()).removeView(p);
    	   }
    	   		   		   
		   linearLayout.addView(bannerView);  
		   
		   Debug.log("GluTapjoy", "adding bannerview to screen");
		   		   
		   // Each call adds a full-screen wrapper layout to the window in place of the banner's
		   // earlier one.
		   GameLet.instance.getWindow().addContentView(linearLayout, new ViewGroup.LayoutParams(screenWidth, screenHeight)); 
		   
	   }
   }
   
   ///////////////////////////////////
   
   public static void onDestroy()
   {
      // Clears the singleton and its user data only while GameLet is still alive; otherwise both
      // are left as they are.
      if ( instance != null && GameLet.instance != null )
      {
	 instance.m_userData = null;
	 instance = null;
      }
   }

   private boolean m_usingOldTapjoyFile = false;

   /**
    * Moves the save file from the old local directory to the secure one. It copies the old file
    * into the secure temp file, passes the new path to saveSecureFile, then deletes the old file.
    * If the copy fails, m_usingOldTapjoyFile keeps getDataFile on the old path for the rest of
    * this object's life.
    */
   private void copyDataFileToNewLocation()
   {
      File oldF = getOldDataFile();
      if ( oldF.exists() )
      {
	  File trueF = getDataFile();
	  File tmp = GluUtil.getTmpSecureFile();
	  if ( GluUtil.copyFile(oldF,tmp,4) )
	  {
	      GluUtil.saveSecureFile(trueF);
	      Debug.log("Copied old Tapjoy file to new location.");
              oldF.delete();
	  }
	  else
	  {
	      Debug.log("Error: Could not copy old Tapjoy file for some reason.");
	      m_usingOldTapjoyFile = true;
	  }
      }
   }
   private File getOldDataFile() { return new File(GluUtil.getLocalSaveDirectory() + TAPJOY_STATUS_FILENAME); }
   private File getDataFile() { return m_usingOldTapjoyFile ? getOldDataFile() : new File(GluUtil.getSecureSaveDirectory() + TAPJOY_STATUS_FILENAME); }

   /**
    * Loads saved data into m_userData, which must already exist. The file is read through the CRC
    * stream and then checked with verifySecureFile; a file that fails the check is deleted and the
    * data reset. Whenever reading does not succeed (no file, an exception, or a device-id mismatch
    * inside read), the current data is written out so a file exists next time.
    */
   private void loadData()
   {
      copyDataFileToNewLocation();

      boolean success = false;
      FileInputStream fis = null;
      try
      {
	 File tjFile = getDataFile();
	 if ( tjFile.exists() )
	 {
	    Debug.log("Reading Tapjoy save file.");

	    fis = GluUtil.getFISCrc32(tjFile);
	    success = m_userData.read(fis);
	    fis.close();

	    if ( !GluUtil.verifySecureFile(tjFile) )
	    {
	       Debug.log("File " + tjFile.getAbsolutePath() + " integrity failed.");
	       tjFile.delete();
	       m_userData.reset();
	    }
	 }
	 else
	 {
	    Debug.log("Tapjoy data file not present.");
	 }
      }
      catch ( Exception ex )
      {
	 Debug.log("GluTapjoy.loadData() failed.", ex);
	 // Closes the stream on the error path, ignoring any exception from close.
	 try { if ( fis != null ) fis.close(); } catch ( Exception e ) {}
      }

      if ( !success ) saveData();
   }

   /**
    * Writes to the secure temp file first and only then calls saveSecureFile with the real path.
    * An exception while writing skips saveSecureFile, so this call then does nothing to the data
    * file.
    */
   private void saveData()
   {
      FileOutputStream fos = null;
      try
      {
	 Debug.log("Writing Tapjoy save file.");

	 File tmp = GluUtil.getTmpSecureFile();
	 File dataFile = getDataFile();

	 fos = new FileOutputStream(tmp);
	 m_userData.write(fos);
	 fos.close();

	 GluUtil.saveSecureFile(dataFile);

      }
      catch ( Exception ex )
      {
	 Debug.log("GluTapjoy.saveData() failed.", ex);
	 try { if ( fos != null ) fos.close(); } catch ( Exception e ) {}
      }
   }

   private Thread m_getTapPointsThread = null;

   /**
    * Starts a background thread that asks the SDK for the point total, with at most one such
    * thread at a time. The field is cleared when getTapPoints returns, and the answer arrives
    * later in getUpdatePoints or getUpdatePointsFailed. m_getPointsPending is set inside the
    * thread, so isGetPointsFinished can still report true just after this call.
    */
   private void updateDataFromServer()
   {
      Debug.log("Getting TJ data from server...");
      if ( m_getTapPointsThread == null )
      {
	 m_getTapPointsThread = new Thread()
	 {
	    @Override
	    public void run()
	    {
	       m_getPointsPending = true;
	       TapjoyConnect.getTapjoyConnectInstance().getTapPoints();
	       m_getTapPointsThread = null;
	    }
	 };
	 m_getTapPointsThread.start();
      }
      else
      {
	 Debug.log("Attempted to update TJ data from server while it's already being done...");
      }
   }

   private void updateVGDataFromServer()
   {
   }

   private void populateUpdatedVGData()
   {
   }
   
   ////////////////////////////////////
   
   public void initUserData()
   {
      // Reset on every call, even when user data already exists.
      m_newPointTotal = 0;

      // Loading and the first server fetch happen only on the first call.
      if ( m_userData == null )
      {
	 m_userData = new tTapjoyData();
	 loadData();
	 updateDataFromServer(); 
      }
   }

   /**
    * Registers itself as the singleton first, so the static entry points can dereference instance
    * even with Tapjoy disabled. When Tapjoy is enabled, it connects with the app id and secret
    * chosen by the market-type property, installs the handler and requests the first banner.
    */
   public GluTapjoy()
   {
      instance = this;

      if ( Settings.TAPJOY_ENABLED )
      {
             String market = GameLet.instance.m_nativeProperties.get("Glu-Market-Type");

	     TapjoyConnect.requestTapjoyConnect(GameLet.instance, ModuleSettings.TJ_APP_ID.get(market), ModuleSettings.TJ_APP_SECRET.get(market));
	     TapjoyLog.enableLogging(false);
	     
	     Debug.log("Tapjoy ID: " + ModuleSettings.TJ_APP_ID.get(market));
	     
	     // The no-argument Handler binds to the constructing thread's Looper. Every message,
	     // whatever its content, just posts mUpdateResults.
	     Handler tapjoyHandler = new Handler() {
					
				@Override
			     public void handleMessage(Message msg) {
					
					post(mUpdateResults);
			}};
			
		TapjoyConnect.setHandler(tapjoyHandler);
	        
	     // Requests 640x100 banners; updateResultsInUi rescales them to the screen afterwards.
	     TapjoyConnect.getTapjoyConnectInstance().setBannerAdSize(TapjoyDisplayAdSize.TJC_AD_BANNERSIZE_640X100);
	     
	     TapjoyConnect.getTapjoyConnectInstance().getDisplayAd();

      }
   }

   // ------------------------------- tTapjoyData ------------------------------

   public static class TapjoyItem
   {
      public String itemId = null;
      public int itemCount = 0;
      /**
       * Extra 32 bytes written and read with each item record, zeroed on construction.
       */
      public byte [] reserved = new byte[32];

      public TapjoyItem( String ii, int ic ) { itemId = ii; itemCount = ic; GluUtil.zero(reserved); }
   }

   /**
    * Item id and count pairs in insertion order, with one entry per id when built through
    * addOrModify.
    */
   public static class TapjoyItemList
   {
      public Vector<TapjoyItem> m_itemList = new Vector<TapjoyItem>();

      /**
       * Sets, rather than adds to, the count of the first entry with that id, or appends a new
       * entry. For example ("gem", 5) followed by ("gem", 3) leaves one entry with count 3.
       */
      public void addOrModify(String itemId, int itemCount)
      {
	 for ( int i = 0; i < m_itemList.size(); i++ )
	 {
	    if ( m_itemList.elementAt(i).itemId.equals(itemId) )
	    {
	       m_itemList.elementAt(i).itemCount = itemCount;
	       return;
	    }
	 }

	 TapjoyItem tji = new TapjoyItem(itemId,itemCount);
	 m_itemList.addElement(tji);
      }

      public void reset()
      {
	 m_itemList.removeAllElements();
      }

      /**
       * Appends records until an empty id or the end of the stream, without clearing existing
       * entries first. Consuming the empty id that write ends with lets a second list read from
       * the same stream start right after it.
       */
      public void read( FileInputStream fis )
	 throws Exception
      {
	 while ( fis.available() > 0 )
	 {
	    String itemId = GluUtil.readStringASCII(fis);
	    if ( itemId.equals("") )
	       break;
	    int itemCount = GluUtil.readInt(fis);

	    TapjoyItem tji = new TapjoyItem(itemId, itemCount);
	    GluUtil.readByteArray(fis, tji.reserved);

	    m_itemList.addElement(tji);
	 }
      }

      public void write( FileOutputStream fos )
	 throws Exception
      {
	 // The item records end with a single 0 byte (an empty id), so an empty list is that byte
	 // alone.
	 for ( int i = 0; i < m_itemList.size(); i++ )
	 {
	    GluUtil.writeStringASCII(fos, m_itemList.elementAt(i).itemId);
	    GluUtil.writeInt(fos, m_itemList.elementAt(i).itemCount);
	    GluUtil.writeByteArray(fos, m_itemList.elementAt(i).reserved);
	 }
	 fos.write(0);
      }

      /**
       * Returns the count of the first entry with that id, or 0 when the id is absent.
       */
      public int getItemCount(String s)
      {
	 for ( int i = 0; i < m_itemList.size(); i++ )
	 {
	    if ( m_itemList.elementAt(i).itemId.equals(s) )
	    {
	       return m_itemList.elementAt(i).itemCount;
	    }
	 }
	 return 0;
      }
   }

   /**
    * Per-device save record, in file order: two point counters, a device-bound id, 216 reserved
    * bytes (256 − 32 − 8), then the granted and used item lists.
    */
   public static class tTapjoyData
   {
      public static final int UDID_LENGTH = 32;
      public static final int TAPJOY_DATA_SIZE = 256;

      public int     m_totalPointsHandled = 0;
      public int     m_remainingPointsToAward = 0;
      public byte [] m_udid = new byte[UDID_LENGTH];
      public byte [] m_reserved = new byte[TAPJOY_DATA_SIZE-UDID_LENGTH-8];

      public TapjoyItemList m_allItemsList = new TapjoyItemList();
      public TapjoyItemList m_usedItemsList = new TapjoyItemList();

      /**
       * Derives the stored id from the device id by shifting each char by 2i+1 and cutting it to a
       * byte; 'a' (97) at index 2 becomes 102. Only the first 32 chars are used, and shorter ids
       * leave the remaining bytes zero.
       */
      private byte [] getAdjustedUDID()
      {
	 byte [] ret = new byte[m_udid.length];
	 GluUtil.zero(ret);

	 char [] udid = GameLet.instance.m_deviceID.toCharArray();

	 for ( int i = 0; i < udid.length && i < ret.length; i++ )
	 {
	    ret[i] = (byte) (udid[i] + (i+1) + i);
	 }

	 return ret;
      }

      public void setUDID()
      {
	 m_udid = getAdjustedUDID();
      }
      /**
       * Compares up to the shorter of the two lengths, so data written on another device fails the
       * check and read resets it.
       */
      public boolean doesUDIDMatch()
      {
	 byte [] tmp = getAdjustedUDID();

	 for ( int i = 0; i < tmp.length && i < m_udid.length; i++ )
	 {
	    if ( m_udid[i] != tmp[i] )
            {
	       return false;
            }
	 }

	 return true;
      }

      public void reset()
      {
	 setDefault();
	 m_allItemsList.reset();
	 m_usedItemsList.reset();
      }

      public tTapjoyData()
      {
	 setDefault();
      }

      /**
       * Also rebinds the id to the current device.
       */
      private void setDefault()
      {
	 m_totalPointsHandled = 0;
	 m_remainingPointsToAward = 0;
	 GluUtil.zero(m_reserved);
	 setUDID();
      }

      /**
       * The order of fields here must match read exactly.
       */
      public void write( FileOutputStream fos )
	 throws Exception
      {
	 GluUtil.writeInt(fos, m_totalPointsHandled);
	 GluUtil.writeInt(fos, m_remainingPointsToAward);
	 GluUtil.writeByteArray(fos, m_udid);
	 GluUtil.writeByteArray(fos, m_reserved);

	 m_allItemsList.write(fos);
	 m_usedItemsList.write(fos);
      }

      /**
       * On an exception or an id from another device, resets everything to defaults and returns
       * false, so no half-read fields are left behind.
       */
      public boolean read( FileInputStream fis )
      {
	 boolean success = false;
	 try
	 {
	    m_totalPointsHandled = GluUtil.readInt(fis);
	    m_remainingPointsToAward = GluUtil.readInt(fis);
	    GluUtil.readByteArray(fis, m_udid);
	    GluUtil.readByteArray(fis, m_reserved);

	    m_allItemsList.read(fis);
	    m_usedItemsList.read(fis);

	    if ( doesUDIDMatch() )
	    {
	       success = true;
	    }
	    else
	    {
	       reset();
	    }
	 }
	 catch ( Exception ex )
	 {
	    success = false;
	    reset();
	 }
	 return success;
      }

      public int getRemainingCount(String itemID)
      {
	 // For example, 10 granted minus 3 used leaves 7; an id in neither list gives 0.
	 return m_allItemsList.getItemCount(itemID) - m_usedItemsList.getItemCount(itemID);
      }

      /**
       * Records a use by raising the used count. With 7 remaining and 3 used, consuming 5 sets
       * used to 8, while consuming 8 is refused and logged.
       */
      public boolean consumeItem(String itemID, int count)
      {
	 int remaining = getRemainingCount(itemID);
	 if ( remaining < count )
	 {
	    Debug.log("Could not consume " + itemID + "    remaining=" + remaining + "   count=" + count);
	    return false;
	 }

	 m_usedItemsList.addOrModify(itemID, m_usedItemsList.getItemCount(itemID) + count);
	 return true;
      }
      /**
       * Replaces the granted total for that id.
       */
      public void addOrModifyTotal(String itemID, int count)
      {
	 m_allItemsList.addOrModify(itemID, count);
      }

      /**
       * True when every granted item has exactly zero remaining, and also for an empty list.
       */
      public boolean areAllItemsClaimed()
      {
	 for ( int i = 0; i < m_allItemsList.m_itemList.size(); i++ )
	 {
	    if ( getRemainingCount(m_allItemsList.m_itemList.elementAt(i).itemId) != 0 ) return false;
	 }
	 return true;
      }
   }

   ///////////////////////////////////////

   public static final int TAPJOY_EVENT_DEBUG_GIVE_POINTS = -1;
   /**
    * Event codes shared with the caller of tapjoyEvent.
    */
   public static final int TAPJOY_EVENT_OPEN_INTERFACE = 1;
   public static final int TAPJOY_EVENT_CLOSE_INTERFACE = 2;
   public static final int TAPJOY_EVENT_GET_TJ_POINTS = 3;
   public static final int TAPJOY_EVENT_CONSUME_TJ_POINTS = 4;
   public static final int TAPJOY_EVENT_TICK = 5;
   public static final int TAPJOY_EVENT_CAN_DISPLAY_INTERFACE = 6;
   public static final int TAPJOY_EVENT_IS_INTERFACE_OPEN = 7;
   public static final int TAPJOY_EVENT_GET_LAST_CONSUMED = 8;
   public static final int TAPJOY_EVENT_HANDLE_RESUME = 9;
   public static final int TAPJOY_EVENT_SHOW_IAP_INTERFACE = 10;
   public static final int TAPJOY_EVENT_GET_REMAINING_ITEM_COUNT = 11;
   public static final int TAPJOY_EVENT_CONSUME_VIRTUAL_GOOD = 12;
   public static final int TAPJOY_EVENT_ARE_ALL_ITEMS_CLAIMED = 13;
   public static final int TAPJOY_EVENT_IS_TAPJOY_READY = 14;
   public static final int TAPJOY_EVENT_GET_LAST_POINT_TOTAL = 15;
   public static final int TAPJOY_EVENT_SHOW_FEATURED_APP = 16;
   public static final int TAPJOY_EVENT_IS_FEATURED_APP_READY = 17;

   public static final int TAPJOY_EVENT_GET_OLD_LOCALLY_STORED_SPENT_POINTS = 18;
   public static final int TAPJOY_EVENT_CLEAR_OLD_LOCAL_POINT_DATA = 19;
   public static final int TAPJOY_EVENT_IS_GET_POINTS_FINISHED = 20;
   public static final int TAPJOY_EVENT_CLEAR_GET_POINTS_DATA = 21;

   public static final int TAPJOY_EVENT_IS_SPEND_POINTS_FINISHED = 22;
   public static final int TAPJOY_EVENT_GET_LAST_SPEND_POINTS_AND_CLEAR = 23;
   public static final int TAPJOY_EVENT_REPORT_PAY_PER_ACTION_COMPLETE = 24;
   public static final int TAPJOY_EVENT_ROTATE_FEATURED_APP = 25;

   /**
    * Codes 100..199 are integer featured-app attributes, read through tapjoyEvent.
    */
   public static final int TAPJOY_EVENT_GET_FEATURED_AMOUNT = 100; 
   public static final int TAPJOY_EVENT_GET_FEATURED_MAX_DISPLAY = 101;

   /**
    * Codes 200..299 are string attributes, read through tapjoyGetString.
    */
   public static final int TAPJOY_EVENT_GET_FEATURED_COST = 200;
   public static final int TAPJOY_EVENT_GET_FEATURED_STORE_ID = 201;
   public static final int TAPJOY_EVENT_GET_FEATURED_APP_NAME = 202;
   public static final int TAPJOY_EVENT_GET_FEATURED_APP_DESCRIPTION = 203;
   public static final int TAPJOY_EVENT_GET_FEATURED_ICON_URL = 204;
   public static final int TAPJOY_EVENT_GET_FEATURED_TARGET_URL = 205;
   public static final int TAPJOY_EVENT_GET_FEATURED_FULLSCREEN_URL = 206;
   public static final int TAPJOY_EVENT_GET_FEATURED_CURRENCY_NAME = 207;
   public static final int TAPJOY_EVENT_GET_APP_ID = 208;

   /**
    * Reads the featured ad view for codes 100 and 101; any other code logs and yields 0.
    */
   public int getFeaturedAppIntAttribute( int event )
   {
      int ret = 0;
      switch ( event )
      {
       case TAPJOY_EVENT_GET_FEATURED_AMOUNT:  ret = FeaturedAppAd.instance.m_view.getAmount(); break;
       case TAPJOY_EVENT_GET_FEATURED_MAX_DISPLAY:  ret = FeaturedAppAd.instance.m_view.getAdIterations(); break;
       default:
	  Debug.log("Invalid featured app event: "+event);
      }
      return ret;
   }
   /**
    * Any other code logs and yields null. The app id is chosen by the market-type property, as in
    * the constructor.
    */
   public String getFeaturedAppStringAttribute( int event )
   {
      String ret = null;
      switch ( event )
      {
       case TAPJOY_EVENT_GET_FEATURED_COST: ret = FeaturedAppAd.instance.m_view.getCost(); break;
       case TAPJOY_EVENT_GET_FEATURED_STORE_ID:  ret = FeaturedAppAd.instance.m_view.getStoreId(); break;
       case TAPJOY_EVENT_GET_FEATURED_APP_NAME:  ret = FeaturedAppAd.instance.m_view.getAppName(); break;
       case TAPJOY_EVENT_GET_FEATURED_APP_DESCRIPTION:  ret = FeaturedAppAd.instance.m_view.getAppDescription(); break;
         case TAPJOY_EVENT_GET_FEATURED_ICON_URL:  ret = FeaturedAppAd.instance.m_view.getIcon(); break;
       case TAPJOY_EVENT_GET_FEATURED_TARGET_URL:  ret = FeaturedAppAd.instance.m_view.getTargetURL(); break;
       case TAPJOY_EVENT_GET_FEATURED_FULLSCREEN_URL:  ret = FeaturedAppAd.instance.m_view.getFullScreenAdURL(); break;
       case TAPJOY_EVENT_GET_FEATURED_CURRENCY_NAME:  ret = FeaturedAppAd.instance.m_view.getCurrencyName(); break;
       case TAPJOY_EVENT_GET_APP_ID: 	 
	  String market = GameLet.instance.m_nativeProperties.get("Glu-Market-Type");
    	  ret = ModuleSettings.TJ_APP_ID.get(market);
    	  
    	  break;
       default:
	  Debug.log("Invalid featured app event: "+event);
      }
      return ret;
   }

   ///////////////////////////////////////

   public void tick(int deltaMS)
   {
      // Does nothing while Tapjoy is disabled. Otherwise it counts ticks, requests user-data
      // initialization on the fifth, and runs each retry countdown down by deltaMS. An expired
      // timer is put back to DO_NOT_RETRY before its action runs, so each failure yields one
      // retry.
      if ( Settings.TAPJOY_ENABLED )
      {
	 m_tickCount++;
	 if ( m_tickCount == 5 )
         {
	    GameLet.instance.handlerInitTapjoyUserData();
         }

	 if(m_bannerAdRetryTimer != DO_NOT_RETRY)
     {
       m_bannerAdRetryTimer -= deltaMS;
       if(m_bannerAdRetryTimer <= 0) {
         m_bannerAdRetryTimer = DO_NOT_RETRY;
         requestNewBannerAd();
       }
     }
	 
	 if ( m_updatePointsRetryTimer != DO_NOT_RETRY )
	 {
	    m_updatePointsRetryTimer -= deltaMS;
	    if ( m_updatePointsRetryTimer <= 0 )
	    {
	       m_updatePointsRetryTimer = DO_NOT_RETRY;
	       updateDataFromServer(); 
	    }
	 }
      }
   }

   /**
    * Requires Tapjoy to be enabled and a GluView instance to exist.
    */
   public boolean canDisplayInterface()
   {
      return Settings.TAPJOY_ENABLED && GluView.instance != null;
   }

   public boolean isInterfaceOpen()
   {
      return false;
   }

   public void displayInterface()
   {
      if ( Settings.TAPJOY_ENABLED )
      {
	 TapjoyConnect.getTapjoyConnectInstance().showOffers();
      }
   }

   public void closeInterface()
   {
   }

   public int getLastConsumed()
   {
      return m_lastConsumed;
   }

   /**
    * Resuming re-fetches the point total from the server.
    */
   public void handleResume(boolean virtualGoodsEnabled)
   {
      if ( Settings.TAPJOY_ENABLED )
      {
	 updateDataFromServer();
      }
   }

   public int getTapjoyPoints()
   {
      return TapjoyConnect.getTapjoyConnectInstance().getTapPointsTotal();
   }

   /**
    * Returns true once the spend request is sent, not when it completes, and false only while
    * Tapjoy is disabled. Callers poll isSpendPointsFinished, then read the result with
    * getLastSpendPointsAndClear.
    */
   public boolean consumeTapjoyPoints(int points)
   {
      boolean result = true;
      
      if ( !Settings.TAPJOY_ENABLED ){ result = false; }
      else
      {
	 m_spendPointsPending = true;
	 TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(points);
      }

      return result;
   }
   
   public void onPayPerActionComplete( String eventID )
   {
	   Debug.log("TJ Sending PPA eventID: " + eventID);
	   TapjoyConnect.getTapjoyConnectInstance().actionComplete(eventID);
   }

   public void showIAPInterface()
   {
   }

   public int getRemainingItemCount(String itemID)
   {
      return 0;
   }

   public boolean consumeVirtualGood(String itemID, int count)
   {
      return false;
   }

   public boolean areAllItemsClaimed()
   {
      return true;
   }

   /**
    * True only with Tapjoy enabled and user data created by initUserData.
    */
   public boolean isInit()
   {
      return Settings.TAPJOY_ENABLED && m_userData != null;
   }

   /**
    * Dereferences m_userData; tapjoyEvent reaches it only after isInit has passed.
    */
   public int getLastPointTotal()
   {
      return m_userData.m_totalPointsHandled;
   }

   public void showFeaturedApp()
   {
      Log.d("TJ", "TJ GluTapjoy.showFeaturedApp");
      
      TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp();
      
   }

   public boolean isFeaturedAppReady()
   {
      return true;
   }

   public void internalShowFeaturedApp()
   {
   }

   /**
    * For example, 120 handled with 20 still to award gives 100.
    */
   public int getOldSpentPoints()
   {
      return m_userData.m_totalPointsHandled - m_userData.m_remainingPointsToAward;
   }
      
   /**
    * Zeroes both counters and saves at once so the cleared values persist.
    */
   public void clearOldPointData()
   {
        m_userData.m_totalPointsHandled = 0;
	m_userData.m_remainingPointsToAward = 0;
	saveData();
   }

   public int getTapPointsTotal()
   {
      return TapjoyConnect.getTapjoyConnectInstance().getTapPointsTotal();
   }

   /**
    * Stored by getUpdatePoints; cleared by clearGetPointsData and initUserData.
    */
   private int m_newPointTotal = 0;
   /**
    * Set at the start of each fetch thread and cleared by getUpdatePoints; it stays set after
    * getUpdatePointsFailed until a retry succeeds.
    */
   private boolean m_getPointsPending = false;
   public boolean isGetPointsFinished()
   {
      return !m_getPointsPending;
   }
   public void clearGetPointsData()
   {
      m_newPointTotal = 0;
   }

   /**
    * Set by consumeTapjoyPoints and cleared by either spend response.
    */
   private boolean m_spendPointsPending = false;
   /**
    * Point total from the last spend response: 0 after a failure or after being read.
    */
   private int m_lastSpentPointsResponse = 0;
   public boolean isSpendPointsFinished()
   {
      return !m_spendPointsPending;
   }
   /**
    * Read-once: a second call returns 0 until another spend response arrives.
    */
   public int getLastSpendPointsAndClear()
   {
      int ret = m_lastSpentPointsResponse;
      m_lastSpentPointsResponse = 0;
      return ret;
   }

   public void debugGivePoints(int amount)
   {
   }

   private int retryCount = 0;

    /**
     * Arms the 60 s retry that tick counts down, but only while GameLet is alive.
     */
    public void getUpdatePointsFailed(String error) {
    	
    	if(GameLet.instance != null) {
	        Debug.log("getUpdatePointsFailed " + error);
	        m_updatePointsRetryTimer = UPDATE_POINTS_RETRY_TIMER;
    	}
    }

    /**
     * Stores the new total, marks the fetch finished and passes the currency name to the featured
     * view when that view's owner exists.
     */
    public void getUpdatePoints(String currencyName, int pointTotal) {
    	
    	if(GameLet.instance != null) {
    		
    		Debug.log("getUpdatePoints got currency=" + currencyName + " points=" + pointTotal);
        
    		m_newPointTotal = pointTotal;
        
    		m_getPointsPending = false;
        
    		if(FeaturedAppAd.instance != null) {
    			FeaturedAppAd.instance.m_view.setCurrencyName(currencyName);
    		}
    	}
    }

    private boolean m_featuredAdGetInProgress = false;

    public void getFeaturedAppResponseFailed(String error) {
        m_featuredAdGetInProgress = false;
    }




    ///// FANCY FEATURED AD SYSTEM ///////
    public void setupFakeFeaturedApp() { 
	// Fills nine fields of the featured-app view with fixed literal values, which the attribute
	// events then return.
	FeaturedAppAd.instance.m_view.setCost("0.00");
	FeaturedAppAd.instance.m_view.setStoreId("S25C1FAKE6NV");
	FeaturedAppAd.instance.m_view.setAppName("pwnz0r lolcat");
	FeaturedAppAd.instance.m_view.setAppDescription("Watch lolcats in harrowing situations, for free!");
	FeaturedAppAd.instance.m_view.setAmount(55);
	FeaturedAppAd.instance.m_view.setIcon("http://images.example/lolcat.png");
	FeaturedAppAd.instance.m_view.setTargetURL("http://www.slashdot.org");
	FeaturedAppAd.instance.m_view.setAdIterations(2);
	FeaturedAppAd.instance.m_view.setFullScreenAdURL("http://news.google.com");
    }

    /**
     * Passes the bitmap and click URL held in TapjoyDisplayAd's static fields to the featured ad
     * view.
     */
    public void getDisplayAdResponse(View adView) {
    	Debug.log("getDisplayAdResponse()");

        FeaturedAppAd.instance.m_view.setBannerAd(TapjoyDisplayAd.bitmapImage, TapjoyDisplayAd.adClickURL);
    }

    /**
     * Arms the banner retry countdown; tick calls requestNewBannerAd when it runs out.
     */
    public void getDisplayAdResponseFailed(String error) {
        Debug.log("getDisplayAdResponseFailed("+error+")");

        // retry in 10 seconds
        m_bannerAdRetryTimer = RETRY_TIMER;
    }

    /**
     * Reports 0 and ends the pending state so polling callers finish.
     */
    public void getSpendPointsResponseFailed(String error) {
    	Debug.log("getSpendPointsResponseFailed("+ error + ")");

	m_lastSpentPointsResponse = 0;
	m_spendPointsPending = false;
    }
    
    /**
     * pointTotal becomes the value returned by getLastSpendPointsAndClear.
     */
    public void getSpendPointsResponse(String currencyName, int pointTotal) {
    	Debug.log("getSpendPointsResponse("+currencyName+", "+pointTotal+")");

	m_lastSpentPointsResponse = pointTotal;
	m_spendPointsPending = false;
    }

   
   ////////////////////
   
   public void requestNewBannerAd() {
   	// The same request that the constructor and hideTapjoyBannerView make.
   	TapjoyConnect.getTapjoyConnectInstance().getDisplayAd();
   }
}
