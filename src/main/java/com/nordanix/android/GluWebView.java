/*
 * A web view that sits in the canvas overlay group and registers itself as the static instance
 * when constructed. Each frame it draws a progress bar over the page and then redraws again.
 * Pressing back with no history hides its overlay slot, and every link is loaded into the same
 * view. GluView reads isShowing to turn taps on the game into closing this view.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

public class GluWebView extends BaseWebView
{
	public Paint m_bgPaint = null;

	public static GluWebView instance = null;

	public GluWebView(Context context, AttributeSet attrs)
	{
		super(context);

		setId(R.id.GluWebView);
		instance = this;

		Debug.log("Initializing web subview.");

		m_bgPaint = new Paint();
		m_bgPaint.setAntiAlias(false);
		m_bgPaint.setStrokeWidth(1.f);
		m_bgPaint.setColor(Color.WHITE);

		setWebViewClient(new InternalWebViewClient());
	}

    @Override
	protected void handleBackWithEmptyHistory()
	{
	    Debug.log("back pressed with empty history");
	    GluCanvasOverlayGroup.instance.setViewVisibility(GluCanvasOverlayGroup.VIEW_INTERNAL_WEB_VIEW, false);
	}

	@Override
   public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

	    drawProgressBar(canvas, true);

	    // Invalidating from onDraw schedules the next draw, so the progress bar keeps being
	    // repainted.
	    invalidate();
	}

	public final boolean isShowing()
	{
		// False when the overlay group does not exist yet.
		return ((GluCanvasOverlayGroup.instance != null) && GluCanvasOverlayGroup.instance.isViewVisible(GluCanvasOverlayGroup.VIEW_INTERNAL_WEB_VIEW));
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Debug.log("web view pressed=" + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	Debug.log("web view released=" + keyCode);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	Debug.printTouch("web view ", event);
    	return super.onTouchEvent(event);
    }

    protected class InternalWebViewClient extends BaseWebViewClient
    {
        protected InternalWebViewClient()
        {}

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	Debug.log("new url=" + url);
        	// Sets the loading flag and then loads the new URL in this same view.
        	GluWebView.instance.m_pageLoading = true;
        	GluWebView.instance.loadUrl(url);
            return false;
        }

		@Override
		protected void handlePageFinished()
		{
			// do nothing
		}
    }


}
