package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

/**
 * This class represents the ability to overlay some views onto the game's canvas.
 * Each overlaid view is kept in m_views together with the rect it is laid out in and
 * whether it is visible.
 *  
 * Consequently, ANY such views that constitute an entire full-screen worth of pixels will block
 * all interfacing between the game and the GameLet. Run the risk of making some views full-screen
 * only at your peril.
 * 
 * Here is the order of operations for new views:
 * 1. Create a new class that extends the View class. Create a header for the built-in Views
 *    just under this class definition. This header's name should start with 'VIEW_'. Keep
 *    VIEW_COUNT up to date.
 * 2. In init(), add your view to the m_views data member. It does not check for overlaps or
 *    when you already add views. See existing Debug views for examples.
 * 3. If a new View is to be focusable (especially if it also listens for touch events), ensure it
 *    has the following lines of code in it:
 *    		setFocusable( true );
 *   		setFocusableInTouchMode( true );
 */
public class GluCanvasOverlayGroup extends ViewGroup {
	
	/** singleton pattern - use the class name to access the instance */
	public static GluCanvasOverlayGroup instance = null;

	// define the VIEW_ names beginning at 0...
	public static final int VIEW_IAP_VIEW = 0;	
	public static final int VIEW_BANNER_AD = 1;
	public static final int VIEW_LARGE_AD_BACKGROUND = 2;
	public static final int VIEW_INTERSTITIAL_AD = 3;
	public static final int VIEW_LARGE_AD_CLOSE_BUTTON = 4;
	public static final int VIEW_INTERNAL_WEB_VIEW = 5;
	public static final int VIEW_TEST_VIEW = 6;
	public static final int VIEW_ALERT_VIEW = 7;
	public static final int VIEW_DEBUG_WATERMARK = 8;
	public static final int VIEW_PROFILER = 9;
	public static final int VIEW_DEBUG_CONSOLE = 10;
	public static final int VIEW_HONEYCOMB_HOME_BUTTON = 11;
	public static final int VIEW_HONEYCOMB_BACK_BUTTON = 12;
	public static final int VIEW_GLU_CURSOR = 13;
	// ...and make sure that this count is up to date for the most recent one
	public static final int VIEW_COUNT = 14;

	
	// ----------------------------------------------------------------------------------------
	//
	// the data
	//
	// ----------------------------------------------------------------------------------------
	
	/** our addition to make it so we have rects per view. */
	public static class GCOGView {
		/**
		 * A new entry starts as an invisible 1x1 rect at the origin until its own case in init()
		 * or a setter gives it real bounds.
		 */
		public Rect m_rect = new Rect( 0, 0, 1, 1 );
		public boolean m_visible = false;
		public View m_view = null;
		public int m_viewId = -1;

		public GCOGView( View v, int id ) {
			Debug.log( "v=" + (( v == null ) ? "null" : "not null" ));
			m_view = v;
			m_viewId = id;
			setVisible( false );
		}
		
		/**
		 * Returns true only when the flag actually flips, so callers can skip a layout request
		 * when nothing changed.
		 */
		public boolean setVisible( boolean v ) {
			boolean changed = true;
			if ( m_visible == v ) {
				changed = false;
			} else {
				m_visible = v;
			}
			return changed;
		}
		
		/**
		 * Returns true only if at least one edge moved; an identical rect leaves m_rect untouched
		 * and returns false.
		 */
		public boolean setCoords( int x1, int y1, int x2, int y2 ) {
			boolean changed = true;
			if (( m_rect.top == y1 ) && ( m_rect.bottom == y2 ) &&
				( m_rect.left == x1 ) && ( m_rect.right == x2 )) {
				changed = false;
			} else {
				m_rect.top = y1;
				m_rect.bottom = y2;
				m_rect.left = x1;
				m_rect.right = x2;
			}
			return changed;
		}
		
		public boolean handleTouch( MotionEvent event ) {
			boolean handled = false;
			// getVisibility() is only updated from m_visible in onLayout, so a visibility change
			// affects touch routing only after the next layout pass.
			if ( m_view.getVisibility() == VISIBLE ) {
				int trueX = (int) event.getX();
				int trueY = (int) event.getY();
				boolean canBeHandled = GluUtil.isInRect( m_rect, trueX, trueY );
				// The event is dispatched before the rect test, so every visible view sees the
				// touch until one claims it. A view counts as having handled it only if its own
				// handler returned true and the point lies in its rect.
				if (( m_view.dispatchTouchEvent( event ) && canBeHandled )) {
					handled = true;
				}
			}
			return handled;
		}
		
		/**
		 * Return a String form of this VIEW_ field for debug purposes.
		 */
		public String viewIdAsString() {
			String id;
			// Any id outside the VIEW_ constants, including -1, yields "UNKNOWN".
			switch( m_viewId ) {
				case VIEW_IAP_VIEW: id = "VIEW_IAP_VIEW"; break;
				case VIEW_BANNER_AD: id = "VIEW_BANNER_AD"; break;
				case VIEW_LARGE_AD_BACKGROUND: id = "VIEW_LARGE_AD_BACKGROUND"; break;
				case VIEW_INTERSTITIAL_AD: id = "VIEW_INTERSTITIAL_AD"; break;
				case VIEW_LARGE_AD_CLOSE_BUTTON: id = "VIEW_LARGE_AD_CLOSE_BUTTON"; break;
				case VIEW_INTERNAL_WEB_VIEW: id = "VIEW_INTERNAL_WEB_VIEW"; break;
				case VIEW_TEST_VIEW: id = "VIEW_TEST_VIEW"; break;
				case VIEW_ALERT_VIEW: id = "VIEW_ALERT_VIEW"; break;
				case VIEW_DEBUG_WATERMARK: id = "VIEW_DEBUG_WATERMARK"; break;
				case VIEW_PROFILER: id = "VIEW_PROFILER"; break;
				case VIEW_DEBUG_CONSOLE: id = "VIEW_DEBUG_CONSOLE"; break;
				case VIEW_HONEYCOMB_HOME_BUTTON: id = "VIEW_HONEYCOMB_HOME_BUTTON"; break;
				case VIEW_HONEYCOMB_BACK_BUTTON: id = "VIEW_HONEYCOMB_BACK_BUTTON"; break;
				case VIEW_GLU_CURSOR: id = "VIEW_GLU_CURSOR"; break;
				case VIEW_COUNT: id = "VIEW_COUNT"; break;
				default:
					id = "UNKNOWN";
			}
			return id;
		}
	}

	/**
	 * Index i must hold the entry for VIEW_ id i, because elementAt(viewId) is used throughout to
	 * look a view up by its id.
	 */
	public Vector<GCOGView> m_views = new Vector<GCOGView>();

	
	// ----------------------------------------------------------------------------------------
	//
	// the methods
	//
	// ----------------------------------------------------------------------------------------
	
	/**
	 * NOTE: the views are added to the m_views Vector in init().
	 * Ensure you do not set up this Vector to point to different views!
	 * 
	 * Note2: to lay the views out again, call requestLayout(). 
	 * 
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 */
    public GluCanvasOverlayGroup( Context context ) {
    	super( context );
    	
    	setId( GluUtil.GLU_VIEW_ID_GCOG );
    	GluUtil.doStandardViewGroupConfiguration( this );
    	
    	// Static inner views such as InterstitialCloseButton reach back through this reference, so
    	// only one group should be constructed.
    	instance = this;
    }

    
    /**
     * Build up the Vector with the list of View-extending classes you define. 
     */
    public void init() {
    	Debug.log( "initting GCOG" );
    	
    	// see the documentation header above the class declaration
    	for ( int iii = 0; iii < VIEW_COUNT; iii++ ) {
    		Debug.log( "view " + iii );
    		
    		switch ( iii ) {
    			case VIEW_TEST_VIEW: {
    				m_views.add( new GCOGView( new TestView( GameLet.instance ), iii));
    				break;
    			}
   			
    			case VIEW_DEBUG_WATERMARK: {
    				GCOGView newView = new GCOGView( new Debug.Watermark( GameLet.instance ), iii );
    				newView.m_rect.left = Debug.Watermark.getDesiredX();
    				newView.m_rect.right = newView.m_rect.left + Debug.Watermark.getDesiredWidth();
    				newView.m_rect.top = Debug.Watermark.getDesiredY();
    				newView.m_rect.bottom = newView.m_rect.top + Debug.Watermark.getDesiredHeight();
    				newView.m_visible = false;
    				m_views.add( newView );
    				break;
    			}
    			
    			case VIEW_PROFILER: {
    				GCOGView newView = new GCOGView( new ProfilerHelper( GameLet.instance ), iii );
    				newView.m_rect.left = ProfilerHelper.getDesiredX();
    				newView.m_rect.right = newView.m_rect.left + ProfilerHelper.getDesiredWidth();
    				newView.m_rect.top = ProfilerHelper.getDesiredY();
    				newView.m_rect.bottom = newView.m_rect.top + ProfilerHelper.getDesiredHeight();
    				m_views.add( newView );
    				break;
    			}
    			
    			case VIEW_DEBUG_CONSOLE: {
    				GCOGView newView = new GCOGView( new Debug.Console( GameLet.instance ), iii );
    				newView.m_rect.left = Debug.Console.getDesiredX();
    				newView.m_rect.right = newView.m_rect.left + Debug.Console.getDesiredWidth();
    				newView.m_rect.top = Debug.Console.getDesiredY();
    				newView.m_rect.bottom = newView.m_rect.top + Debug.Console.getDesiredHeight();
    				m_views.add( newView );
    				break;
    			}
    			
    			case VIEW_INTERSTITIAL_AD: {
    				m_views.add( new GCOGView( GluAds.getLargeInGameAdView(), iii ));
    				break;
    			}
    			
    			case VIEW_BANNER_AD: {
    				m_views.add( new GCOGView( GluAds.getSmallInGameAdView(), iii ));
    				break;
    			}
    			
    			case VIEW_LARGE_AD_BACKGROUND: {
    				// covers the whole screen
    				GCOGView newView = new GCOGView( new InterstitialBackdropView( GameLet.instance ), iii );
    				// Left and top stay 0 from the default rect, so this spans the whole screen.
    				newView.m_rect.right = GluUtil.getScreenWidth();
    				newView.m_rect.bottom = GluUtil.getScreenHeight();
    				m_views.add( newView );
    				break;
    			}
    			
    			case VIEW_LARGE_AD_CLOSE_BUTTON: {
    				GCOGView newView = new GCOGView( new InterstitialCloseButton( GameLet.instance,
    					GluUtil.getString( R.string.IDS_CLOSE ), iii ), iii );

    				// make for 100x60 px buttons in bottom-right corner
					int buttonW = GluUtil.scaleRelativeToG1( 100 );
					int buttonH = GluUtil.scaleRelativeToG1( 60 );
					// Right and bottom are inset by one pixel. For example, on a 480x320 screen
					// with buttonW 100 and buttonH 60, the rect is (380, 260) to (479, 319).
					newView.m_rect.right = GluUtil.getScreenWidth() - 1;
					newView.m_rect.bottom = GluUtil.getScreenHeight() - 1;
					newView.m_rect.left = GluUtil.getScreenWidth() - buttonW;
					newView.m_rect.top = GluUtil.getScreenHeight() - buttonH;
					
					m_views.add( newView );
					break;
    			}
    			
    			case VIEW_IAP_VIEW: {
    				m_views.add( new GCOGView( new IAP.IAPView( GameLet.instance ), iii ));
    				break;
    			}
    			
    			case VIEW_ALERT_VIEW: {
    				GCOGView view = new GCOGView( new NonModalAlertView( GameLet.instance ), iii );
    				// Centres horizontally. For example, a 480 wide screen and a 320 wide alert
    				// give left = 80.
    				view.m_rect.left = ( GluUtil.getScreenWidth() - NonModalAlertView.getDesiredWidth()) >> 1;
    				view.m_rect.right = view.m_rect.left + NonModalAlertView.getDesiredWidth();
    				view.m_rect.top = 0;
    				view.m_rect.bottom = NonModalAlertView.getDesiredHeight();
    				// The alert starts visible only if alerts are already waiting.
    				view.m_visible = NonModalAlertView.alertsQueued(); 

    				m_views.add( view );
    				break;
    			}
    			
    			case VIEW_HONEYCOMB_HOME_BUTTON:
    			case VIEW_HONEYCOMB_BACK_BUTTON: {
    				boolean isHome = ( iii == VIEW_HONEYCOMB_HOME_BUTTON );
    				HoneycombHomeBackButton hhb = new HoneycombHomeBackButton( GameLet.instance, isHome );
 
    				GCOGView newView = new GCOGView( hhb, iii );
    				newView.m_rect.left = 0;
	    			// Home sits on the bottom edge and back is stacked directly above it. For
	    			// example, with screen height 800 and button height 64, home is 736..800 and
	    			// back is 672..736.
	    			newView.m_rect.bottom = GluUtil.getScreenHeight() - ( isHome ? 0 : hhb.getDesiredHeight() );
	    			newView.m_rect.right = newView.m_rect.left + hhb.getDesiredWidth();
	    			newView.m_rect.top = newView.m_rect.bottom - hhb.getDesiredHeight();
    				newView.m_visible = false;
    				m_views.add( newView );
    				break;
    			}
    			
    			case VIEW_INTERNAL_WEB_VIEW: {
    				GCOGView newView = new GCOGView( new GluWebView( GameLet.instance, null ), iii );
    				newView.m_rect.left = 0;
					// Starts a third of the way down. For example, a screen height of 720 gives
					// top = 240.
					newView.m_rect.top = GluUtil.getScreenHeight() * 1 / 3;
					newView.m_rect.right = GluUtil.getScreenWidth();
					newView.m_rect.bottom = GluUtil.getScreenHeight();
    				m_views.add( newView );
    				break;
    			}
    			
    			case VIEW_GLU_CURSOR: {
    				GluCursor pc = new GluCursor( GameLet.instance );
					GCOGView newView = new GCOGView( pc, iii );
					newView.m_rect.left = GluCursor.instance.getX1();
					newView.m_rect.top = GluCursor.instance.getY1();
					newView.m_rect.right = GluCursor.instance.getX2();
					newView.m_rect.bottom = GluCursor.instance.getY2();
					newView.m_visible = false;
					m_views.add( newView );
					break;
    			}
    			
    			default: {
    				Debug.log( "View " + iii + " not configured for adding to the " +
    					"GluCanvasOverlayGroup view vector. Expect a crash to happen eventually.");
    				// Skipping addView here means no child is added for this id.
    				continue;
    			}
    		}
    		
    		// if we got here, we were able to add the stored View instance to m_views. let's
    		// also add it to this ViewGroup for our onMeasure/onLayout to work
			addView( m_views.elementAt( m_views.size() - 1 ).m_view, iii );
    	}
    }
    

	/**
	 * Paints a labelled button and reports a completed tap through handleButtonPressed with the id
	 * given at construction.
	 */
	public static class InterstitialCloseButton extends View {
		public Paint m_buttonPaint = null;
		public int m_buttonId = -1;
		public String m_buttonLabel = null;
		public Rect m_tweakedRect = new Rect();
		public boolean m_selected = false;

		public InterstitialCloseButton( Context context, String label, int id ) {
			super( context );
			setId( GluUtil.GLU_VIEW_ID_GCOG_AD_CLOSE );

			m_buttonPaint = new Paint();
			m_buttonPaint.setColor( Color.BLACK );
			m_buttonPaint.setTextSize( ResFileDownloadView.FONT_SIZE );
			m_buttonPaint.setTextAlign( Paint.Align.CENTER );
			m_buttonPaint.setFilterBitmap( true );
			m_buttonPaint.setAntiAlias( true );

			m_buttonId = id;
			m_buttonLabel = label;
			
			setFocusable( true );
			setFocusableInTouchMode( true );
		}
		
		/**
		 * Touch and draw coordinates are local to the view, so the stored rect is shifted to a
		 * (0,0) origin. This relies on the close button being stored at index
		 * VIEW_LARGE_AD_CLOSE_BUTTON.
		 */
		private void setTweakedRect() {
			
			// view id is hard-coded. yeah. 
    		GCOGView parent = instance.m_views.elementAt( VIEW_LARGE_AD_CLOSE_BUTTON );
			m_tweakedRect.left = m_tweakedRect.top = 0;
			m_tweakedRect.right = parent.m_rect.right - parent.m_rect.left;
			m_tweakedRect.bottom = parent.m_rect.bottom - parent.m_rect.top;
		}

	    @Override
	    protected void onDraw( Canvas g ) {
	    	setTweakedRect();
	    	GluUtil.paintButton( g, m_tweakedRect, ( m_selected ? GluUtil.CF_BUTTON_SELECTED :
	    		GluUtil.CF_BUTTON_DEFAULT ), m_buttonLabel, ResFileDownloadView.instance.m_buttonPaint );
	    	// Invalidating from onDraw schedules another draw, so this button redraws
	    	// continuously.
	    	invalidate();
	    }

	    @Override
	    public boolean onTouchEvent( MotionEvent event ) {
	    	setTweakedRect();

	    	// Always returning true keeps this view receiving the rest of the gesture after
	    	// ACTION_DOWN.
	    	boolean keepTouch = true;
	    	if ( !m_selected && ( event.getAction() == MotionEvent.ACTION_DOWN )) {
	    		m_selected = true;
	    	} else if ( m_selected && ( event.getAction() == MotionEvent.ACTION_UP )) {
	    		// The press fires only if the finger is lifted inside the button; lifting outside
	    		// just clears the selection.
	    		if ( GluUtil.isInRect( m_tweakedRect, event.getX(), event.getY() )) {
	    			instance.handleButtonPressed( m_buttonId );
	    		}
	    		m_selected = false;
	    	}

	    	return keepTouch;
	    }
	}
	
	public void handleButtonPressed( int id ) {
		// Each hide below posts at most one layout request, because handlerRequestLayout coalesces
		// them until onLayout runs.
		if ( id == VIEW_LARGE_AD_CLOSE_BUTTON ) {
			
			// these are so we can just be 'manly' and set all the visibilities we think
			// have to be set in order for the ad to be closed. 
			setViewVisibility( VIEW_LARGE_AD_BACKGROUND, false );
			setViewVisibility( VIEW_LARGE_AD_CLOSE_BUTTON, false );
			setViewVisibility( VIEW_INTERSTITIAL_AD, false );
			
			GluAds.setAdState( GluAds.AD_STATE_HIDE );
		}
	}
	
    /** 
     * Just pass this off onto your contained View, topmost first.  
     */
    @Override
    public boolean onTouchEvent( MotionEvent event ) {
    	boolean handled = false;
    	// Walks from the highest index down, so higher VIEW_ ids get the touch first. The first
    	// view that claims it stops the walk.
    	for ( int iii = m_views.size() - 1; iii >= 0; --iii ) {
    		if ( m_views.elementAt( iii ).handleTouch( event )) {
    			handled = true;
    			break;
    		}
    	}
    	
    	return handled;
    }
    
    /** lay every child out in its stored rect, with its stored visibility. */
    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b ) {
    	int count = m_views.size();
    	 
    	for ( int iii = 0; iii < count; iii++ ) {
    		GCOGView overlay = m_views.elementAt( iii );
    		View child = overlay.m_view;
    		// Visibility is applied only here, so setViewVisibility and setViewBounds take effect
    		// once the posted layout runs.
    		child.setVisibility( overlay.m_visible ? VISIBLE : INVISIBLE );

    		int childLeft = overlay.m_rect.left;
    		int childTop = overlay.m_rect.top;
    		int childRight = overlay.m_rect.right;
    		int childBottom = overlay.m_rect.bottom;
    		child.layout( childLeft, childTop, childRight, childBottom );
    	}

    	// Clearing the flag lets the next bounds or visibility change post a fresh layout request.
    	m_layoutPending = false;
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
    	// the overlay always takes up the full screen
    	int maxHeight = GluUtil.getScreenHeight();
    	int maxWidth = GluUtil.getScreenWidth();
    	
    	// The group's own size is the screen size, clipped by the parent's specs through
    	// resolveSize; the children's measured sizes do not affect it.
    	measureChildren( widthMeasureSpec, heightMeasureSpec );
    	setMeasuredDimension( resolveSize( maxWidth, widthMeasureSpec ), 
    		resolveSize( maxHeight, heightMeasureSpec ));
    }
    
    /** default */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams( AttributeSet attrs ) {
    	// Inflated children default to full-screen params anchored at (0,0).
    	return new LayoutParams( GluUtil.getScreenWidth(), GluUtil.getScreenHeight() , 0, 0 );
    }
    
    
	public static class LayoutParams extends ViewGroup.LayoutParams {
		
		public int x;
		public int y;

		public LayoutParams( int width, int height, int x, int y ) {
			super( width, height );
			this.x = x;
			this.y = y;
		}
		
		/**
		 * Creates a new set of layout parameters from the supplied attributes.
		 *
		 * @param c the application environment
		 * @param attrs the set of attributes to read the layout parameters from
		 */
		public LayoutParams( Context c, AttributeSet attrs ) {
		    super( c, attrs );
		    
		    // default the (x,y) to the real top left corner
		    x = 0;
		    y = 0;
		}
		
		/**
		* Creates a new set of layout parameters. The values are extracted from
		* the supplied layout parameters <code>source</code>.
		*
		* @param source the layout params to copy from.
		*/
		public LayoutParams( ViewGroup.LayoutParams source ) {
			// x and y are not copied from source and stay 0.
			super( source );
		}
	}
	
    @Override
    protected boolean checkLayoutParams( ViewGroup.LayoutParams p ) {
    	// Any other params type is converted through generateLayoutParams(ViewGroup.LayoutParams)
    	// when a child is added.
    	return ( p instanceof GluCanvasOverlayGroup.LayoutParams );
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams( ViewGroup.LayoutParams p ) {
    	return new LayoutParams( p );
    }
    
    /**
     * True from the moment a layout message is posted until onLayout runs.
     */
    private boolean m_layoutPending = false;
    
    private static final int MESSAGE_REQUEST_LAYOUT = 1;
    private static final int MESSAGE_SHOW_SMALL_AD = 2;
    private static final int MESSAGE_SHOW_LARGE_AD = 3;
    /**
     * Swap messages carry the view id in the low 8 bits. For example, VIEW_GLU_CURSOR (13) is sent
     * as 0x10D and decoded back to 13. This only round-trips ids 0..255.
     */
    private static final int MESSAGE_SWAP_VIEWS_ROOT = 0x100;

    private void handlerRequestLayout() {
    	// Several changes made before the handler runs collapse into a single requestLayout call.
    	if ( !m_layoutPending ) {

    		// let the handler do the layout request
    		m_layoutPending = true;
    		m_viewManipulationHandler.sendEmptyMessage( MESSAGE_REQUEST_LAYOUT );
    	}
    }
    
    public void handlerShowSmallAd() {
    	m_viewManipulationHandler.sendEmptyMessage( MESSAGE_SHOW_SMALL_AD );
    }
    
    public void handlerShowLargeAd() {
    	m_viewManipulationHandler.sendEmptyMessage( MESSAGE_SHOW_LARGE_AD );
    }

    private void handlerSwapViews( int viewIndex ) {
    	m_viewManipulationHandler.sendEmptyMessage( viewIndex | MESSAGE_SWAP_VIEWS_ROOT );
    }
    
    /**
     * The Handler binds to the looper of the thread that constructs this group. The view changes
     * posted to it therefore run on that thread rather than on the caller's thread.
     */
    private Handler m_viewManipulationHandler = new Handler() {
    	@Override    	
       public void handleMessage( Message msg ) {
    		if ( msg.what == MESSAGE_REQUEST_LAYOUT ) {
    			requestLayout();
    			
    		} else if ( msg.what == MESSAGE_SHOW_SMALL_AD ) {
    			GluAds.handledShowSmallAd();
       			
    		} else if ( msg.what == MESSAGE_SHOW_LARGE_AD ) {
    			GluAds.handledShowLargeAd();
  		
      		} else if ( msg.what >= MESSAGE_SWAP_VIEWS_ROOT ) {
      			int viewId = msg.what & 0xFF;
      			if (( viewId >= 0 ) && ( viewId < VIEW_COUNT )) {
      				Debug.log( "Swapping view: " + m_views.elementAt( viewId ).viewIdAsString());
      			} else {
      				Debug.log( "Bad view: " + viewId );
      			}
      			// Removing and re-adding at the same index keeps child order aligned with m_views.
      			removeViewAt( viewId );
      			addView( m_views.elementAt( viewId ).m_view, viewId );
      			requestLayout();
      		}
       } 
    };
    
    /**
     * Send the Android specialized ints: BACK, DPAD up/down/left/right, etc.
     * @return true if this was handled by something in this object
     */
    public boolean handleKeyDown( int keyCode, KeyEvent event ) {
    	boolean handled = false;
 		// While the interstitial is up, every key press is swallowed so none reaches the game.
 		if ( isViewVisible( VIEW_INTERSTITIAL_AD )) {
			handled = true;
 		} else if ( isViewVisible( VIEW_INTERNAL_WEB_VIEW )) {
 			handled = true;
 			m_views.elementAt( VIEW_INTERNAL_WEB_VIEW ).m_view.dispatchKeyEvent( event );
  		}

 		return handled;
    }
    
    /**
     * Send the Android specialized ints: BACK, DPAD up/down/left/right, etc.
     * @return true if this was handled by something in this object
     */
    public boolean handleKeyUp( int keyCode, KeyEvent event ) {
    	boolean handled = false;

    	// just route the event to the visible View
 		if ( isViewVisible( VIEW_INTERSTITIAL_AD )) {
 			handled = true;

 			// BACK closes the interstitial exactly as tapping the close button does.
 			if ( keyCode == KeyEvent.KEYCODE_BACK ) {
 				handleButtonPressed( VIEW_LARGE_AD_CLOSE_BUTTON );
 			}
 			
 		} else if ( isViewVisible( VIEW_INTERNAL_WEB_VIEW )) {
 			handled = true;
 			m_views.elementAt( VIEW_INTERNAL_WEB_VIEW ).m_view.dispatchKeyEvent( event );
 		}

 		return handled;
    }
    
    // ----------------------------------------------------------------------------------------
    //
    // view-setting methods which require a onLayout() call
    //
    // ----------------------------------------------------------------------------------------
    
    /**
     * Set the bounds of the Rect bounding a View and all of its children.
     * Requests a new layout if the bounds changed.
     * Does not check to ensure you are nesting Views properly.
     * 
     * @param viewId A VIEW_* static int defined at the top of this file
     * @param x1 The left coord (inclusive) of the containing part of the View
     * @param y1 The top coord (inclusive) of the containing part of the View
     * @param x2 The right coord (exclusive) of the containing part of the view
     * @param y2 The bottom coord (exclusive) of the containing part of the view 
     */
    public void setViewBounds( int viewId, int x1, int y1, int x2, int y2 ) {
    	boolean changed = m_views.elementAt( viewId ).setCoords( x1, y1, x2, y2 );
    	if ( changed ) {
    		handlerRequestLayout();
    	}
    }
    
    /**
     * Set the upper-left corner of a view. Width and height automatically stay 
     * the same.
     * @param viewId A VIEW_* static int defined at the top of this file
     * @param x1 The left coord of the containing part of the View
     * @param y1 The top coord of the containing part of the View
     */
    public void setViewXY( int viewId, int x1, int y1 ) {
    	// Width and height are kept. For example, a 100x50 rect moved to (10, 20) becomes (10, 20)
    	// to (110, 70).
    	GCOGView gcogview = m_views.elementAt( viewId );

    	// hack for debug console and resurrected ad view to move into 'good' position
    	if ( (( viewId == VIEW_BANNER_AD ) && Debug.CONSOLE.isAdLocationOverriden()) ||
    		( viewId == VIEW_INTERSTITIAL_AD )) {
    		
    	} else {
			// The interstitial, and the banner while the console overrides its location, ignore
			// moves made through this method.
			setViewBounds( viewId, x1, y1, x1 + ( gcogview.m_rect.right - gcogview.m_rect.left ),
        			y1 + ( gcogview.m_rect.bottom - gcogview.m_rect.top ));
    	}
    }
    
    /**
     * Set the width and height of a view. The x,y coord stays the same, except for the
     * interstitial ad, which is centered on the screen.
     * @param viewId A VIEW_* static int defined at the top of this file
     * @param w The new width of the View
     * @param h The new height of the View
     */
    public void setViewWH( int viewId, int w, int h ) {
    	GCOGView gcogview = m_views.elementAt( viewId );

    	// hack for interstitial to re-center
		if ( viewId == VIEW_INTERSTITIAL_AD ) {
			// Centres on screen. For example, a 480x800 screen and a 300x250 ad give (90, 275) to
			// (390, 525).
			setViewBounds( viewId, ( GluUtil.getScreenWidth() - w ) >> 1, 
    			( GluUtil.getScreenHeight() - h ) >> 1, 
    			(( GluUtil.getScreenWidth() - w ) >> 1 ) + w,
    			(( GluUtil.getScreenHeight() - h ) >> 1 ) + h );
    	} else {
    		setViewBounds( viewId, gcogview.m_rect.left, gcogview.m_rect.top,
        			gcogview.m_rect.left + w,
        			gcogview.m_rect.top + h );
    	}
    }
    
    /**
     * Set the visiblity of a View.
     * @param viewId A VIEW_* static int defined at the top of this file
     * @param visible true if you'd like View to be drawn to, false if not
     */
    public void setViewVisibility( int viewId, boolean visible ) {
    	boolean changed = m_views.elementAt( viewId ).setVisible( visible );
    	if ( changed ) {
    		handlerRequestLayout();
    	}
    }
    
    // ----------------------------------------------------------------------------------------
    //
    // methods to directly manipulate some views
    //    
    // ----------------------------------------------------------------------------------------

    /**
     * Returns the first cursor-clickable view (close button, banner ad, interstitial ad,
     * home and back buttons) whose rect contains the specified location, or -1 if none does.
     * @param x Absolute x value
     * @param y Absolute y value
     */
    public int findCursorClickableView( int x, int y ) {
    	int viewId = -1;
    	
    	// Scans from the lowest index up, the reverse of touch routing. Visibility is not checked,
    	// so a hidden view can still match.
    	for ( int iii = 0; iii < m_views.size(); ++iii ) {
    		
    		if (( iii != VIEW_LARGE_AD_CLOSE_BUTTON ) &&
    			( iii != VIEW_BANNER_AD ) &&
    			( iii != VIEW_INTERSTITIAL_AD ) &&
    			( iii != VIEW_HONEYCOMB_HOME_BUTTON ) &&
    			( iii != VIEW_HONEYCOMB_BACK_BUTTON )) {
    			continue;
    		}
    		  		
    		if ( GluUtil.isInRect( m_views.elementAt( iii ).m_rect, x, y )) {
    			viewId = iii;
    			break;
    		}
    	}
    	   	
    	return viewId;
    }
    

    /**
     * Send a fake MotionEvent simulating ACTION_DOWN or ACTION_UP to a view.
     * 
     * @param cursorView One of the VIEW_ fields representing the View that was clicked
     * @param isDown true if this is a down event, false if up
     * @param rawX The raw X position. This should be the top-left corner of the cursor.
     * @param rawY The raw Y position. This should be the top-left corner of the cursor.
     * @return true if this View responded to the event, false if it did not
     */
    public boolean sendFakeTouchEvent( int cursorView, boolean isDown, int rawX, int rawY ) {
    	boolean handled = false;
    	
    	// -1 is the "no view" result of findCursorClickableView and sends nothing.
    	if ( cursorView != -1 ) {
    		GCOGView gview = m_views.elementAt( cursorView );
    		// The coordinates are shifted by the rect's top-left corner into coordinates local to
    		// the view.
    		MotionEvent fakeEvent = GluUtil.createFakeMotionEvent( ( isDown ? 
    			MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP ),
    			rawX - gview.m_rect.left, 
    			rawY - gview.m_rect.top);
			if ( m_views.elementAt( cursorView ).handleTouch( fakeEvent )) {
				handled = true;
			}
		}
		
    	return handled;
    }

    
    /**
     * Replace the View stored for a VIEW_ slot. If it actually changed, the child of this
     * ViewGroup is swapped on the handler.
     * 
     * @param viewId A VIEW_* static int defined at the top of this file
     * @param newView The View to put in that slot
     */
    public void changeTrueView( int viewId, View newView ) {
    	
    	// The new View is stored immediately, but the child swap happens later on the handler.
    	// Until then, touch routing and the layout use the new view while the old one is still the
    	// attached child.
    	boolean changed = ( m_views.elementAt( viewId ).m_view != newView );
    	m_views.elementAt( viewId ).m_view = newView;

    	if ( changed ) {
    		handlerSwapViews( viewId );
    	} else {
    		Debug.log( "changeTrueView called without any changes." );
    	}
    	
    }
    
    /**
     * The classic getter.
     */
    public boolean isViewVisible( int viewId ) {
    	return m_views.elementAt( viewId ).m_visible;
    }


    /**
    * This virtual button is rectangular. This is mostly for being able to just say where
    * the thing should go; its size stays the button's desired size.
    *
    * @param buttonId The button ID defined as a constant in this class
    * @param xyanchor A single int built up by logic which is the basis for
    * the (x,y) coordinate for the top-left corner in question
    */
    public void setVirtualButtonLocation( int buttonId, int xyanchor ) {
    	// x, y and the anchor are all unpacked from the single packed xyanchor value.
    	int x = GluUtil.xyanchorToX( xyanchor );
    	int y = GluUtil.xyanchorToY( xyanchor );
    	int anchor = GluUtil.xyanchorToAnchor( xyanchor );
    	
    	// The cast assumes buttonId is one of the two home and back button ids.
    	HoneycombHomeBackButton view = ( HoneycombHomeBackButton ) m_views.elementAt( buttonId ).m_view;
    	Rect rect = m_views.elementAt( buttonId ).m_rect;
   	
    	int w = view.getDesiredWidth();
    	int h = view.getDesiredHeight();
    	
    	// hacky positioning for home and back buttons, by anchor bits
    	if (( anchor & 4 ) != 0 )      y -= h << 1;
    	else if (( anchor & 8 ) != 0 ) y -= h;
    	if (( anchor & 1 ) != 0 )      x -= w << 1;
    	else if (( anchor & 2 ) != 0 ) x -= w;
    	
        // No layout is requested here, so the new rect is applied at the next layout pass.
        rect.left = x;
        rect.right = x + w;
        rect.top = y;
        rect.bottom = y + h;
    }
 
    // ----------------------------------------------------------------------------------------
    //
    // additional inner classes used as tests to ensure this GluCanvasOverlayGroup works
    //
    // ----------------------------------------------------------------------------------------

	public static class TestView extends View {
		
		/**
		 * Focusable in touch mode, as the class header requires for touch-listening overlay views.
		 */
		public TestView( Context context ) {
			super( context );

	    	setFocusable( true );
			setFocusableInTouchMode( true );
		}

	    @Override
	    protected void onDraw( Canvas g ) {
	    	GluUtil.paintButton( g, new Rect( 0, 0, 250, 110 ), GluUtil.CF_BUTTON_SELECTED, "blah blah", ResFileDownloadView.instance.m_buttonPaint );
	    }

	    @Override
	    public boolean onTouchEvent( MotionEvent event ) {
	    	
	    	Debug.log( "I'm touched by the sentiment." );
	    	
	    	// always eat this event to test whether it is getting the last chance to eat the event
	    	return true;
	    }
	}
	
	/**
	 * A virtual home or back key. A completed tap on it triggers the matching simulated key
	 * through GameLet.
	 */
	public static class HoneycombHomeBackButton extends View {
		public Drawable m_image = null;
		public boolean m_selected = false;
		public Rect m_tweakedRect = new Rect();
		public boolean m_isHome = false;

		public HoneycombHomeBackButton( Context context, boolean isHome ) {
			super( context );
			
			m_isHome = isHome;
			setId( m_isHome ? GluUtil.GLU_VIEW_ID_GCOG_HONEYCOMB_HOME : GluUtil.GLU_VIEW_ID_GCOG_HONEYCOMB_BACK );
			
			// m_image must be set before the size getters below, because both read its intrinsic
			// size.
			m_image = GluUtil.getDrawable( m_isHome ? R.drawable.hchome : R.drawable.hcback );

			// Local bounds at the origin, matching the coordinates of touch events delivered to
			// this view.
			m_tweakedRect.top = m_tweakedRect.left = 0;
			m_tweakedRect.bottom = getDesiredHeight();
			m_tweakedRect.right = getDesiredWidth();
		    
	    	setFocusable( true );
			setFocusableInTouchMode( true );
		}
		
		public int getDesiredWidth() {
			// Both sizes scale the drawable's intrinsic size and do not depend on the rect this
			// view is laid out in.
			return GluUtil.scaleRelativeToXoom( m_image.getIntrinsicWidth());
		}
		
		public int getDesiredHeight() {
			return GluUtil.scaleRelativeToXoom( m_image.getIntrinsicHeight());
		}

	    @Override
	    protected void onDraw( Canvas g ) {
	    	super.onDraw( g );
		    
	    	m_image.setBounds( m_tweakedRect );
	    	m_image.setAlpha( GluUtil.getVirtualButtonAlpha());
	    	m_image.draw( g );
	    	
	    	// Redraws continuously, which lets alpha changes from getVirtualButtonAlpha show up
	    	// without an explicit invalidate.
	    	invalidate();
	    }
	    
	    @Override
	    public boolean onTouchEvent( MotionEvent event ) {
	    	boolean keepTouch = true;
	    	
	    	if ( !m_selected && ( event.getAction() == MotionEvent.ACTION_DOWN )) {
	    		m_selected = true;
	    	} else if ( m_selected && ( event.getAction() == MotionEvent.ACTION_UP )) {
	    		// The simulated key fires only if the finger is lifted inside the image bounds.
	    		if ( GluUtil.isInRect( m_tweakedRect, event.getX(), event.getY())) {
	    			if ( m_isHome ) {
	    				Debug.log( "Sending fake HOME event..." );
	    				GameLet.instance.handlerSimulateHomeKey();
	    			} else {
	    				Debug.log( "Sending fake BACK event..." );
	    				GameLet.instance.handlerSimulateBackKey();
	    			}
	    			keepTouch = true;
	    		}
	    		m_selected = false;
	    	}
	    	
	    	// always eat this event
	    	return keepTouch;
	    }
	}

	/**
	 * This View is just a big, black box to completely cover the GameCanvas whenever the
	 * close button and an interstitial ad are up. 
	 */
	public static class InterstitialBackdropView extends View {
		/**
		 * This view sits below the ad (3) and close button (4) in touch order, so those views are
		 * offered each touch first.
		 */
		public Paint m_bgPaint = null;

		public InterstitialBackdropView( Context context ) {
			super( context );
			setId( GluUtil.GLU_VIEW_ID_GCOG_BLACK_BG );
					
			m_bgPaint = new Paint();
			m_bgPaint.setStrokeWidth( 1 );
			m_bgPaint.setAntiAlias( false );
			m_bgPaint.setColor( Color.BLACK );

		}

	    @Override
	    protected void onDraw( Canvas g ) {
	    	// Fills the full screen size whatever bounds this view was laid out with.
	    	g.drawRect( 0, 0, GluUtil.getScreenWidth(), GluUtil.getScreenHeight(), m_bgPaint );
	    	invalidate();
	    }
	    
	    @Override
	    public boolean onTouchEvent( MotionEvent event ) {
	    	// yup, this returns true always.
	    	return true;
	    }
	}
}
