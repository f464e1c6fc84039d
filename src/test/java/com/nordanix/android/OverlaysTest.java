package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The in-game web view, the overlays of GluCanvasOverlayGroup and the cursor. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest
{
	private GluCanvasOverlayGroup m_group;
	private Configuration m_config;
	private int m_navigationHidden;

	@Before
	public void enter() throws Exception
	{
		Host.enterGame();
		Host.webEngine();
		m_group = GluCanvasOverlayGroup.instance;
		m_config = GameLet.instance.getResources().getConfiguration();
		m_navigationHidden = m_config.navigationHidden;
	}

	@After
	public void device()
	{
		Device.SONY_ZEUS = false;
		Device.HEIGHT_OFFSET = 0;
		m_config.navigationHidden = m_navigationHidden;
	}

	private boolean shown(int viewId)
	{
		return m_group.isViewVisible(viewId) && m_group.m_views.elementAt(viewId).m_view.getVisibility() == View.VISIBLE;
	}

	/** The URL shows in GluWebView, with a progress bar while it loads; back goes back, then hides it, as does a tap on the game. */
	@Test
	public void webViewShowsTheUrlAndBackGoesBack() throws Exception
	{
		String url = "http://localhost:18080/news.html";
		GameLet.instance.platformRequest(url, false);
		Host.idle();
		GluWebView w = GluWebView.instance;
		ShadowWebView web = shadowOf(w);
		assertTrue(shown(GluCanvasOverlayGroup.VIEW_INTERNAL_WEB_VIEW));
		assertEquals(url, web.getLastLoadedUrl());
		web.getWebViewClient().onPageStarted(w, url, null);
		int loading = Host.draw().getPixel(5, w.getTop() + 1);
		web.getWebViewClient().onPageFinished(w, url);
		assertTrue(Host.draw().getPixel(5, w.getTop() + 1) != loading);
		web.pushEntryToHistory("http://localhost:18080/index.html");
		web.pushEntryToHistory(url);
		Host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(1, web.getGoBackInvocations());
		assertTrue(shown(GluCanvasOverlayGroup.VIEW_INTERNAL_WEB_VIEW));
		Host.key(KeyEvent.KEYCODE_BACK);
		assertFalse(shown(GluCanvasOverlayGroup.VIEW_INTERNAL_WEB_VIEW));
		// a tap on the game above it closes it too
		GameLet.instance.platformRequest(url, false);
		Host.idle();
		assertTrue(shown(GluCanvasOverlayGroup.VIEW_INTERNAL_WEB_VIEW));
		Host.tap(Host.content(), 100, w.getTop() / 2);
		assertFalse(shown(GluCanvasOverlayGroup.VIEW_INTERNAL_WEB_VIEW));
	}

	/** A notice shows, centred at its width, for its time, then the empty queue hides it. */
	@Test
	public void alertShowsForItsTime() throws Exception
	{
		NonModalAlertView.queueAlert("Purchase done", 200);
		Host.idle();
		Host.draw();
		assertTrue(shown(GluCanvasOverlayGroup.VIEW_ALERT_VIEW));
		View a = m_group.m_views.elementAt(GluCanvasOverlayGroup.VIEW_ALERT_VIEW).m_view;
		assertEquals(NonModalAlertView.getDesiredWidth(), a.getWidth());
		assertEquals(GluUtil.getScreenWidth() - a.getRight(), a.getLeft());
		Thread.sleep(250);
		Host.draw();
		Host.idle();
		assertFalse(shown(GluCanvasOverlayGroup.VIEW_ALERT_VIEW));
		assertFalse(NonModalAlertView.alertsQueued());
	}

	/** With a bottom offset the game, its overlays and GlobalNav are laid out above it. */
	@Test
	public void heightOffsetLaysOutGameAndGlobalNavAboveIt() throws Exception
	{
		Device.HEIGHT_OFFSET = 20;
		View game = Host.content();
		game.requestLayout();
		Host.draw();
		int height = game.getHeight() - 20;
		assertEquals(height, GluView.instance.getHeight());
		assertEquals(height, m_group.getHeight());
		assertEquals(height, GlobalNav.instance.getHeight());
	}

	/** The interstitial's close button hides the large ad. */
	@Test
	public void interstitialCloseHidesTheLargeAd() throws Exception
	{
		// as an ad network shows its large ad
		for (int v = GluCanvasOverlayGroup.VIEW_LARGE_AD_BACKGROUND; v <= GluCanvasOverlayGroup.VIEW_LARGE_AD_CLOSE_BUTTON; v++)
		{
			m_group.setViewVisibility(v, true);
		}
		Host.idle();
		Host.draw();
		android.graphics.Rect r = m_group.m_views.elementAt(GluCanvasOverlayGroup.VIEW_LARGE_AD_CLOSE_BUTTON).m_rect;
		Host.tap(Host.content(), r.centerX(), r.centerY());
		for (int v = GluCanvasOverlayGroup.VIEW_LARGE_AD_BACKGROUND; v <= GluCanvasOverlayGroup.VIEW_LARGE_AD_CLOSE_BUTTON; v++)
		{
			assertFalse(shown(v));
		}
	}

	/** The profiler shows a line per value native reports (system events 26-28) until native clears it (29). */
	@Test
	public void profilerShowsNativeValues() throws Exception
	{
		GluJNICallback.systemEvent(26, 40, "fps".getBytes());
		GluJNICallback.systemEvent(27, 0, "tick".getBytes());
		GluJNICallback.systemEvent(28, 0, "tick".getBytes());
		Host.idle();
		assertTrue(shown(GluCanvasOverlayGroup.VIEW_PROFILER));
		View p = ProfilerHelper.instance;
		android.graphics.Bitmap b = Host.draw();
		int text = 0;
		for (int i = 0; i < p.getWidth() * p.getHeight(); i++)
		{
			text += b.getPixel(p.getLeft() + i % p.getWidth(), p.getTop() + i / p.getWidth()) == android.graphics.Color.WHITE ? 1 : 0;
		}
		assertTrue(p.getHeight() > 20 && text > 30);
		GluJNICallback.systemEvent(29, 0, null);
		Host.idle();
		assertFalse(shown(GluCanvasOverlayGroup.VIEW_PROFILER));
	}

	/** Native shows the cursor; the touchpad and the d-pad move it; a click presses where it points. */
	@Test
	public void cursorMovesAndClicks() throws Exception
	{
		// an Xperia Play with its gamepad slid out
		Device.SONY_ZEUS = true;
		m_config.navigationHidden = Configuration.NAVIGATIONHIDDEN_NO;
		Host.frames(1);
		GluJNICallback.systemEvent(20, 1, null);
		Host.idle();
		assertTrue(shown(GluCanvasOverlayGroup.VIEW_GLU_CURSOR));
		GluCursor c = GluCursor.instance;
		Host.draw();
		int x = c.getCenterX(), y = c.getCenterY();
		long t = SystemClock.uptimeMillis();
		MotionEvent pad = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 360, 180, 0);
		pad.setSource(InputDevice.SOURCE_TOUCHPAD);
		GluView.instance.dispatchTouchEvent(pad);
		Thread.sleep(50);
		Host.draw();
		pad.setAction(MotionEvent.ACTION_UP);
		GluView.instance.dispatchTouchEvent(pad);
		assertTrue(c.getCenterX() > x);
		x = c.getCenterX();
		GameLet.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		Thread.sleep(50);
		Host.draw();
		GameLet.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
		assertTrue(c.getCenterY() > y);
		assertEquals(x, c.getCenterX());
		// The gamepad's keyboard state, told on the frame above, is queued on the GL thread.
		Host.drainGL();
		long mark = Host.mark();
		Host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		Host.drainGL();
		String at = c.getCenterX() + " " + c.getCenterY() + " 0\n";
		assertEquals("pointerPressed " + at + "pointerReleased " + at, Host.logSince(mark));
	}
}
