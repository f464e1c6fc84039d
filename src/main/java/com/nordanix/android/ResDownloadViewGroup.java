package com.nordanix.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

/**
 * View group holding the resource download view and the large ad shown over it.
 */
public class ResDownloadViewGroup extends ViewGroup {

   private static final int MESSAGE_REQUEST_LAYOUT = 1;
   /**
    * Set by the constructor, so it refers to the most recently created group.
    */
   public static ResDownloadViewGroup instance = null;

   //a series of constants representing the different views that will be shown
   public static final int VIEW_DOWNLOAD_VIEW = 0; // Download view is on bottom
   public static final int VIEW_LARGE_AD = 1;
   public static final int VIEW_COUNT = 2;

   public Vector<View> m_views = new Vector<View>();
   public boolean m_adVisible = false;
   private boolean m_layoutPending = false;

   public ResDownloadViewGroup(Context context) {
      super(context);
      setId(GluUtil.GLU_VIEW_ID_RDVG);
      GluUtil.doStandardViewGroupConfiguration(this);
      ResDownloadViewGroup.instance = this;
   }

   /**
    * Show ads over our view.  Requires that we then request some re-layout of our views (so any new ad bounds are honored),
    * so kick off a layout request through the handler.
    */
   public void showAd() {
      // The visibility check makes repeated calls no-ops, so the ad state and layout change only
      // on a real transition.
      if(Settings.ADS_ENABLED && !m_adVisible) {
         m_adVisible = true;
         GluAds.handledSetAdState(GluAds.AD_STATE_SHOW_FULLSCREEN);
         handlerRequestLayout();
      }
   }

   /**
    * Hide ads.  Submit an async layout request, as per #showAd
    * 
    * @see com.nordanix.android.GluAds
    */
   public void hideAd() {
      if(Settings.ADS_ENABLED && m_adVisible) {
         m_adVisible = false;
         GluAds.handledSetAdState(GluAds.AD_STATE_HIDE);
         handlerRequestLayout();
      }
   }

   /**
    * Update the ads...
    * 
    * @see {@link com.nordanix.android.GluAds}
    * 
    * @param deltaMS
    */
   public void tick(int deltaMS)
   {
      GluAds.tick(deltaMS);
   }

   
   /**
    * Iterates over the available view states and acquire/create views to associate with the state.
    * 
    * @see #VIEW_COUNT
    */
   public void init()
   {
      Debug.log("initting RDVG");
      GluAds.createResViewAds();
      
      for(int i = 0; i < VIEW_COUNT; ++i)
      {
         Debug.log("view " + i);
         //get the appropriate view for this view id
         //add it to the vector and add it as a view into the view group
         switch(i)
         {
         case VIEW_DOWNLOAD_VIEW:
            ResFileDownloadView rfdv = new ResFileDownloadView(GameLet.instance);
            rfdv.init(GluUtil.getScreenWidth(), GluUtil.getScreenHeight());
            m_views.addElement(rfdv);
            break;
         case VIEW_LARGE_AD:
            m_views.addElement(GluAds.getResDLAdView());
            GluAds.handledSetAdState(GluAds.AD_STATE_INIT);
            break;
         default:
            Debug.log("View " + i + " not configured for adding to the ResDownloadViewGroup view vector. Expect a crash to happen eventually.");
            continue;
         }

         // The last element is always the view just added in this pass, because each configured
         // case adds exactly one; the default case skips the add via continue.
         addView(m_views.elementAt(m_views.size()-1), i);

      }

      setVisibility(View.VISIBLE);
      setFocusable(true);
      setFocusableInTouchMode(true);
      setClickable(true);
   }
   
   /**
    * Iterate over views and position 'em
    *
    *@see android.view.View#layout(int, int, int, int)
    */
   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b)
   {
      Debug.log("RDVG layout...");
      for (int i = 0, count = m_views.size(); i < count; i++) {
          final View child = m_views.elementAt(i);
          final int adWidth = m_adVisible ? GluAds.getResDLAdViewWidth() : 0;
          final int adHeight = m_adVisible ? GluAds.getResDLAdViewHeight() : 0;
          // While hidden, the ad child is not laid out again and keeps its last bounds. When
          // shown, it is centred horizontally: a 480-wide screen with a 320-wide ad gives left 80
          // and right 400.
          if(i == VIEW_LARGE_AD && m_adVisible) {
        	  // Position ad at bottom, above other UI
              child.layout((GluUtil.getScreenWidth() - adWidth) >> 1, GluUtil.getScreenHeight() - Device.HEIGHT_OFFSET - adHeight, (GluUtil.getScreenWidth() + adWidth) >> 1, GluUtil.getScreenHeight() - Device.HEIGHT_OFFSET);
          } else if(i == VIEW_DOWNLOAD_VIEW) {
              child.layout(0, 0, GluUtil.getScreenWidth(), GluUtil.getScreenHeight() - Device.HEIGHT_OFFSET);
          }
      }
      // Clearing this here lets the next show or hide post a fresh layout request.
      m_layoutPending = false;
   }
   
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	  final int minHeight = GluUtil.getScreenHeight();
	  final int minWidth = GluUtil.getScreenWidth();
	  // Children must be measured before this group's own size is set; resolveSize caps the screen
	  // size to the parent's limit.
	  measureChildren(widthMeasureSpec, heightMeasureSpec);
	  // Force the group to fullscreen
	  setMeasuredDimension(resolveSize(minWidth, widthMeasureSpec), resolveSize(minHeight, heightMeasureSpec));
   }
   
   /**
    * Use the handler to request layout so we run on the correct thread.
    * 
    * @see #m_layoutPending
    * @see #m_viewManipulationHandler
    */
   private void handlerRequestLayout() {
      // Show and hide calls made before the next layout collapse into one posted message; onLayout
      // clears the flag.
      if(!m_layoutPending) {
         m_layoutPending = true;
         m_viewManipulationHandler.sendEmptyMessage(MESSAGE_REQUEST_LAYOUT);
      }
   }

   /**
    * The handler posts to the looper of the thread that constructed this group, so requestLayout
    * runs there and not on the caller's thread.
    */
   private Handler m_viewManipulationHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         switch(msg.what) {
            case MESSAGE_REQUEST_LAYOUT:
               ResDownloadViewGroup.this.requestLayout();
            break;
         }
      }
   };
   
   @Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// eat all key presses
		return true;
	}

	/**
	 * @see android.view.View#onKeyUp(int, KeyEvent)
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event)
	{
		// if the back key has been pressed then set the flag on the download view
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Assumes a download view instance already exists; back only sets a flag for that view
			// to act on.
			ResFileDownloadView.instance.m_backPressed = true;
		}
		
		// eat all key releases, otherwise the host activity may exit
		return true;
	}

}
