package com.nordanix.android;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Vector;

public class GlobalNavMainView extends BaseWebView {
	// layout constants -- used to position elements while drawing
	public static int ROUND_RECT_PADDING = 9;
	public static int ROUND_RECT_MARGIN = 18;
	public static int ROUND_EDGE_RADIUS = 18;
	public static int SECTION_TOP_MARGIN = 20;
	public static int FONT_SIZE = 18;
	/**
	 * Unscaled baselines. The mutable fields above are overwritten from these in
	 * scaleLayoutConstants.
	 */
	public static final int g1_ROUND_RECT_PADDING = 9;
	public static final int g1_ROUND_RECT_MARGIN = 18;
	public static final int g1_ROUND_EDGE_RADIUS = 6;
	public static final int g1_SECTION_TOP_MARGIN = 20;
	
	public static final int g1_FONT_SIZE = 15;
	
	// paint objects -- used for text and background drawing
	public Paint m_textPaint = null;
	public Paint m_headerPaint = null;
	public Paint m_headerPaint2 = null;

	
	// about text paragraph for widget display
	public String m_aboutText = null;
	// about text section wrapped to fit within horz display bounds
	public Vector<String> m_wrappedAboutText = null;
	
	// paint object for drawing text background
	public Paint m_roundRectPaint = null;
	
	// headers
	public String m_aboutHeader = null;
	
	// used with scrolling settings view
	public int m_scrollOffset = 0;
	private int m_visibleViewHeight = 1;
	private int m_fullSettingsViewHeight = 1;

	
	// manually tracked scroll position for the settings view
	private int m_gingerbreadHackScroll = 0;
	private int m_hackScrollLastY = 0;
	
	public GlobalNavMainView() {		
		super(GameLet.instance);
		
		setId(GluUtil.GLU_VIEW_ID_GLOBALNAV_BODY);
		Debug.log("~~ GlobalNavMainView created");
		
		// This id replaces the one set just above.
		this.setId(1201);
		
		setWebViewClient(new GNWebViewClient());

		// scale font and background drawing constants to the screen
		scaleLayoutConstants();
		

		// paint to draw the background of the about text
		// semi-transparent white so the tiled background shows through
		final int bgColor = (0xa0 << 24) | 0xffffff;

		m_textPaint = new Paint();
	
		m_textPaint.setAntiAlias(true);
		
		m_textPaint.setTextSize(FONT_SIZE);
		m_textPaint.setTextAlign(Paint.Align.CENTER);
		m_textPaint.setColor(Color.BLACK);
		
		// Copies the text paint after it is fully set up, so headers share its size and
		// anti-aliasing.
		m_headerPaint = new Paint(m_textPaint);
		m_headerPaint.setColor(0xFF303030);
		m_headerPaint.setTextAlign(Paint.Align.LEFT);
		m_headerPaint.setFakeBoldText(true);
		
		m_headerPaint2 = new Paint(m_headerPaint);
		m_headerPaint2.setColor(Color.WHITE);
		

		
		m_roundRectPaint = new Paint();
		m_roundRectPaint.setAntiAlias(true);
		m_roundRectPaint.setColor(bgColor);
		
		m_aboutHeader = GluUtil.getString(R.string.IDS_GNS_ABOUT);
		
		// create the settings widget collection sized to the dialog
		new GNSWidgetCollection(GlobalNav.DIALOG_WIDTH - (ROUND_RECT_PADDING << 1), SECTION_TOP_MARGIN);

	}
	
	//---------------------------------------------------
	private void scaleLayoutConstants() {
		// Always scales from the fixed g1_ baselines, so building the view again resets the shared
		// statics instead of compounding the scale.
		ROUND_RECT_PADDING = GluUtil.scaleRelativeToG1(g1_ROUND_RECT_PADDING);
		ROUND_RECT_MARGIN = GluUtil.scaleRelativeToG1(g1_ROUND_RECT_MARGIN);
		ROUND_EDGE_RADIUS = GluUtil.scaleRelativeToG1(g1_ROUND_EDGE_RADIUS);
		FONT_SIZE = GluUtil.scaleRelativeToG1(g1_FONT_SIZE);
		SECTION_TOP_MARGIN = GluUtil.scaleRelativeToG1(g1_SECTION_TOP_MARGIN);
	}
	
	//---------------------------------------------------
	// we need to catch users pressing "back" when they are on this page
	// and let GlobalNav handle it.
	@Override
	protected void handleBackWithEmptyHistory() {
			GlobalNav.instance.handleBackKey();
	}
	
	//---------------------------------------------------
	// Stores the about text and computes its wrapped lines
	public void setAboutText(String text_) {
		m_aboutText = text_;
		m_wrappedAboutText = GluUtil.wrapText(text_, getTextAreaWidth(),
				m_textPaint);
	}
	
	//---------------------------------------------------
	@Override
	protected int computeVerticalScrollRange() {
		// The settings height is reported only while the settings tab is selected and the nav is
		// open.
		if (isSettings() &&	GameLet.instance.m_gnsIsOpen) {
			return calculateSettingsViewHeight();
		}
		return super.computeVerticalScrollRange();
	}

	//---------------------------------------------------
	/**
	 * Uses the manually tracked scroll position for the settings view
	 * on platforms where the normal scrolling is broken.
	 */
	@Override
	protected int computeVerticalScrollOffset() {
		// Cached here because onDraw reads m_scrollOffset.
		m_scrollOffset = super.computeVerticalScrollOffset();
	
		if (shouldFixBrokenSettingsScroll() && isSettings()) {
			m_scrollOffset = m_gingerbreadHackScroll;
		}
		
		return m_scrollOffset;
	}

	//---------------------------------------------------
	@Override
	protected int computeVerticalScrollExtent() {
		// Cached for the scroll clamp in onTouchEvent.
		m_visibleViewHeight = super.computeVerticalScrollExtent();
		return m_visibleViewHeight;
	}

    //------------------------------------------------------
    /**
     * Returns the full (scrollable) height of the settings view
     */
    public int calculateSettingsViewHeight() {
        // With padding 9 and margin 18, the fixed part is 18 + 36 + 2 * SECTION_TOP_MARGIN. Text
        // lines and widget heights are added on top of that.
        int ret = (ROUND_RECT_PADDING << 1) + (ROUND_RECT_MARGIN << 1);
        // headers
        ret += SECTION_TOP_MARGIN << 1;
        // about text
        ret += getTextAreaHeight();
        // widget collection (buttons, headers)
        ret += GNSWidgetCollection.instance.calculateHeight();    
        // Never smaller than the view itself, so the scroll range and the background always cover
        // the visible area.
        m_fullSettingsViewHeight = Math.max(ret, getHeight());
        return m_fullSettingsViewHeight;
    }
        
    //--------------------------------------------------
    private final int getTextAreaHeight() {
        // One FONT_SIZE per wrapped line, the same spacing onDraw uses. setAboutText must have run
        // first, since the list starts null.
        return FONT_SIZE * m_wrappedAboutText.size();
    }

    
    //--------------------------------------------------
    private final int getTextAreaWidth() {
        // Each side loses one padding and one margin: DIALOG_WIDTH - 18 - 36 at the unscaled
        // sizes.
        return GlobalNav.DIALOG_WIDTH - (ROUND_RECT_PADDING << 1) - (ROUND_RECT_MARGIN << 1);
    }
    
    //---------------------------------------------------
    // true when the settings tab is selected
    protected final boolean isSettings() {
        GlobalNav gn = GlobalNav.instance;
        // The selected position is mapped to its page id; before the valid tabs are set, position 0
        // is settings. If there is no GlobalNav yet, this is false.
        return (gn != null && (gn.m_tabView.m_tabIds == null ? gn.m_tabView.getSelectedTab()
                : gn.m_tabView.m_tabIds[gn.m_tabView.getSelectedTab()]) == GlobalNav.GNS_PAGE_ID_SETTINGS);
    }
    
    //---------------------------------------------------
	@Override 
	public boolean onTouchEvent(MotionEvent event_) {
		if (isSettings()) {
			// if a collection widget got a click, return true and don't pass 
			// it along to settings view
			if (GNSWidgetCollection.instance.touchReceived(event_.getAction(),
					(int) event_.getX(),
					(int) event_.getY() + computeVerticalScrollOffset())) {
				return true;
			}
			
			// hack to deal with android bug that
			// causes a scrollview to not scroll correctly.
			if (shouldFixBrokenSettingsScroll()) {
				int action = event_.getAction();
				int x = (int)event_.getX();
				int y = (int)event_.getY();
				
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// init tracking of previous y position for
					// moving around the hacked scroll
					m_hackScrollLastY = y;
					break;
				// deal with scrolling on drag events
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					int delta = (y - m_hackScrollLastY);
					// A drag scrolls twice as far as the finger moves: moving down 10 px lowers
					// the scroll by 20. ACTION_UP is handled like a move so the last stretch of
					// the drag still counts.
					m_gingerbreadHackScroll -= (delta << 1);
					m_hackScrollLastY = y;
					// Keeps the manual scroll within 0 to (full height - visible height). Both
					// heights are cached by calculateSettingsViewHeight and
					// computeVerticalScrollExtent.
					if (m_gingerbreadHackScroll < 0) {
						m_gingerbreadHackScroll = 0;
					} else if (m_gingerbreadHackScroll > m_fullSettingsViewHeight - m_visibleViewHeight) {
						m_gingerbreadHackScroll = m_fullSettingsViewHeight - m_visibleViewHeight;
					}
					break;
				}
			}
		}		
		// if something else (e.g. scroll pane) has the touch event
		// give it to that
		return super.onTouchEvent(event_);
	}
	
	//---------------------------------------------------
	private boolean shouldFixBrokenSettingsScroll() {
		// The manual scroll is used only on platform version 9 and above.
		return GameLet.instance.m_platformVersionI >= GluUtil.ANDROID_OS_2_3;
	}	
	
	//******************************************************
	private class GNWebViewClient extends BaseWebViewClient {		
		
		//---------------------------------------------------
		@Override
		public boolean shouldOverrideUrlLoading(WebView view_, String url_) {			
			Debug.log("URL: " + url_);
			// launch youtube and market links as activities
			// load other links into the webview
			if (url_.startsWith("vnd.youtube") || url_.contains("market.android.com")) {
				Uri uri = Uri.parse(url_);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				GameLet.instance.startActivity(intent);
				
				// wipe out the last request, so that going back to this page will reload it.
				view_.loadUrl(view_.getUrl());
			}
			else {  // anything else is a normal page load
				((GlobalNavMainView) view_).m_pageLoading = true;
				view_.loadUrl(url_);
			}

			// The link is handled above, so the web view does not load it again.
			return true;
		}
		
		@Override
		protected void handlePageFinished() {
			Debug.log("~~ handlePageFinished (GlobalNav web view)");
			
			if (GlobalNav.instance != null) {
				if (GlobalNav.instance.m_destroyHistory) {
					// History is cleared once, after the next page finishes, and then the flag is
					// reset.
					GlobalNavMainView.this.clearHistory();
					GlobalNav.instance.m_destroyHistory = false;
				}
			}
		}
	}
	
	//---------------------------------------------------
	/**
	 * @param text_ - header text
	 * @param yPos_ - y position of the the text
	 */
	public void drawHeader(Canvas canvas_, String text_, int yPos_) {
		// header
		canvas_.drawText(text_, ROUND_RECT_PADDING + GNSWidgetCollection.SETTINGS_INSIDE_MARGIN,
				(FONT_SIZE >> 1) + yPos_ + 1, m_headerPaint2);
		// Drawn after the white copy that sits 1 px lower, so the white shows as an edge under the
		// dark header text.
		canvas_.drawText(text_, ROUND_RECT_PADDING + GNSWidgetCollection.SETTINGS_INSIDE_MARGIN,
				(FONT_SIZE >> 1) + yPos_, m_headerPaint);
	}

	//---------------------------------------------------
	@Override
	public void onDraw(Canvas canvas_) {
		if (isSettings()) {
			// while drawing the widgets, shift the canvas up by the
			// hacked y scroll value
			if (shouldFixBrokenSettingsScroll()) {
				// m_scrollOffset is the value last stored by computeVerticalScrollOffset, so this
				// shift follows the manual scroll. It must be undone by the matching translate
				// after painting.
				canvas_.translate(0, -m_scrollOffset);
			}
			
			GNSWidgetCollection.instance.setCollectionWidth(
					getWidth() - (ROUND_RECT_PADDING << 1));
			
			int trueHeight = calculateSettingsViewHeight();
			
			Drawable tileImg = GlobalNav.instance.GNS_IMAGES[GlobalNav.GNS_IMAGE_SETTINGS_BG];
			
			// draw background tiles
			GluUtil.drawImageTiled(canvas_, tileImg, 0, 0,
					getWidth(), calculateSettingsViewHeight());

			// curYPos will be updated as we draw elements in the settings
			// so start below the widget list
			int curYPos = GNSWidgetCollection.instance.calculateHeight()
					+ SECTION_TOP_MARGIN;
	
			curYPos = curYPos + ROUND_RECT_MARGIN;
			
			// *** DRAW ABOUT SECTION ***
			// draw about section header text
			drawHeader(canvas_, m_aboutHeader, curYPos);
			
			// ABOUT SECTION: draw big white rectangle
			curYPos += FONT_SIZE;
			canvas_.drawRoundRect(
					new RectF(ROUND_RECT_PADDING, curYPos, getWidth()
							- (ROUND_RECT_PADDING << 1),
							trueHeight - (ROUND_RECT_PADDING << 1)),
					ROUND_EDGE_RADIUS, ROUND_EDGE_RADIUS, m_roundRectPaint);
	
			// prep for drawing text - move starting y position
			curYPos += ROUND_RECT_PADDING - (int)m_textPaint.ascent();
			// text is centered horizontally
			int centerX = getWidth() >> 1;
			
			// draw about text
			// make sure to use the wrapped about text/string instead of
			// just putting it on one line (w/ \n) b/c it will not
			// fit in the provided space unwrapped
			for (int i = 0; i < m_wrappedAboutText.size(); ++i) {
				// Baselines are FONT_SIZE apart, matching getTextAreaHeight.
				canvas_.drawText(m_wrappedAboutText.elementAt(i), centerX,
						FONT_SIZE * i + curYPos, m_textPaint);
			}
			
			// draw settings controls (buttons, etc)
			GNSWidgetCollection.instance.paint(canvas_);
			
			// put the translate matrix back to where it should be
			// so the next set of operations will not be offset
			if (shouldFixBrokenSettingsScroll()) {
				// Reverses the shift above by exactly the same amount, so later drawing on this
				// canvas is not offset.
				canvas_.translate(0, m_scrollOffset);
			}
			
			// Requests another draw, so the settings view keeps repainting and picks up scroll
			// changes.
			invalidate();
			
		} // end if(isSettings())
		else { 
			// for non-settings tabs, call the superclass handler
			super.onDraw(canvas_);
			
			drawProgressBar(canvas_);
		}
	} // end onDraw()
	
	
}
