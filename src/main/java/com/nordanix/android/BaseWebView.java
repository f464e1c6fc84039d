package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * Base of the game's web views (GlobalNavMainView, GluWebView): a loading bar while a page loads,
 * and BACK steps back through the history, handing over to handleBackWithEmptyHistory() when
 * there is none.
 */
public class BaseWebView extends WebView {
	/** true from the start of a page load until it finishes (see BaseWebViewClient) */
	public boolean m_pageLoading = false;

	public BaseWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/** Called when BACK is released and there is no page to go back to. */
	protected void handleBackWithEmptyHistory() {
	}

	/** BACK reaches onKeyDown/onKeyUp focused or not: GluCanvasOverlayGroup routes keys to the shown view. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return event.dispatch(this, getKeyDispatcherState(), this);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK acts on release; the press is taken so it does not reach the game
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (canGoBack()) {
				goBack();
			} else {
				handleBackWithEmptyHistory();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public void drawProgressBar(Canvas canvas) {
		drawProgressBar(canvas, false);
	}

	/**
	 * While a page loads, draws a bar across the visible part of the view whose length follows
	 * getProgress() (0..100).
	 * @param atTop true for a bar along the top edge, false for the bottom edge
	 */
	public void drawProgressBar(Canvas canvas, boolean atTop) {
		if (!m_pageLoading) {
			return;
		}
		// the canvas is in page coordinates, so the bar is shifted by the scroll position
		int barHeight = Math.max(GluUtil.scaleRelativeToG1(4), 2);
		int x = getScrollX();
		int y = getScrollY() + (atTop ? 0 : getHeight() - barHeight);
		Drawable bar = GluUtil.getDrawable(R.drawable.progress);
		bar.setBounds(x, y, x + getWidth() * Math.max(getProgress(), 5) / 100, y + barHeight);
		bar.draw(canvas);
	}
}
