package com.nordanix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GlobalNav screen as native drives it through GluJNICallback.gnsEvent and the player uses it. */
@RunWith(RobolectricTestRunner.class)
public class GlobalNavTest
{
	private GlobalNav m_gns;

	@Before
	public void enter() throws Exception
	{
		Host.enterGame();
		Host.webEngine();
		m_gns = GlobalNav.instance;
		gns(GlobalNav.GNS_EVENT_SET_VALID_TABS, 0, new byte[] {1, 1, 1, 1, 1}, null);
		gns(GlobalNav.GNS_EVENT_SET_APP_ID, 0, "app42".getBytes(), null);
		gns(GlobalNav.GNS_EVENT_SET_ABOUT_TEXT, 0, null, "A game about games.");
	}

	/** Native's call; then what it queued on the main looper and the GL thread (systemEvent 1 on open) has run. */
	private static int gns(int event, int arg, byte[] bytes, String chars) throws InterruptedException
	{
		int r = GluJNICallback.gnsEvent(event, arg, bytes, chars == null ? null : chars.toCharArray());
		Host.idle();
		Host.drainGL();
		return r;
	}

	private String url()
	{
		return shadowOf(m_gns.m_mainView).getLastLoadedUrl();
	}

	/** Open shows the screen over the game and suspends native; its close button closes it and resumes native. */
	@Test
	public void openAndCloseButton() throws Exception
	{
		long mark = Host.mark();
		gns(GlobalNav.GNS_EVENT_START, 0, null, null);
		Host.draw();
		assertEquals(View.VISIBLE, m_gns.getVisibility());
		assertTrue(GameLet.instance.nativeSuspended());
		// Opening on the settings tab also opens more games.
		assertEquals(GameLet.instance.m_nativeProperties.get("Glu-Upsell-URL"), shadowOf(GameLet.instance).getNextStartedActivity().getDataString());
		Host.tap(m_gns.m_titleView, m_gns.m_titleView.getWidth() - 10, 25);
		assertEquals(View.INVISIBLE, m_gns.getVisibility());
		assertFalse(GameLet.instance.nativeSuspended());
		Host.drainGL();
		assertEquals("systemEvent 1 0 null\nsystemEvent 2 0 null\n", Host.logSince(mark));
	}

	/** The back key on the settings tab closes the screen. */
	@Test
	public void backKeyCloses() throws Exception
	{
		gns(GlobalNav.GNS_EVENT_START, 0, null, null);
		// Robolectric drops the engine when a WebView's visibility changes: back on, and the open's focus request again
		Host.webEngine();
		m_gns.requestFocus();
		assertTrue(m_gns.m_mainView.hasFocus());
		long mark = Host.mark();
		Host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(View.INVISIBLE, m_gns.getVisibility());
		Host.drainGL();
		assertEquals("systemEvent 2 0 null\n", Host.logSince(mark));
	}

	/** The default tab loads its page with the app id; a tap on another tab loads that one. */
	@Test
	public void tabsLoadTheirPages() throws Exception
	{
		gns(GlobalNav.GNS_EVENT_SET_DEFAULT_TAB, GlobalNav.GNS_PAGE_ID_FEEDBACK, null, null);
		gns(GlobalNav.GNS_EVENT_START, 0, null, null);
		Host.draw();
		assertEquals(GlobalNav.URL_SERVER + GlobalNav.URL_FEEDBACK + "?&src=app42&p=android&n=facebook&l=en_US&mobid="
			+ GameLet.instance.m_deviceID, url());
		assertEquals("Feedback", m_gns.getCurrentTabString());
		Host.tap(m_gns.m_tabView, m_gns.m_tabView.getWidth() * 5 / 8, 20);
		assertTrue(url(), url().startsWith(GlobalNav.URL_SERVER + GlobalNav.URL_BLOG + "?&src=app42&"));
	}

	/** Without the settings tab, the first tab is a page: a tap on it loads it. */
	@Test
	public void firstTabWithoutSettingsLoadsItsPage() throws Exception
	{
		gns(GlobalNav.GNS_EVENT_SET_VALID_TABS, 0, new byte[] {0, 1, 1, 1, 1}, null);
		gns(GlobalNav.GNS_EVENT_START, 0, null, null);
		Host.draw();
		Host.tap(m_gns.m_tabView, 10, 20);
		assertEquals("High Scores", m_gns.getCurrentTabString());
		assertEquals("http://highscore-test.example/yt_market_test.htm", url());
	}

	/** A link in a page is loaded once, by the nav's client; a market link opens the market and keeps the page. */
	@Test
	public void linksAreLoadedByTheNav() throws Exception
	{
		gns(GlobalNav.GNS_EVENT_SET_DEFAULT_TAB, GlobalNav.GNS_PAGE_ID_BLOG, null, null);
		gns(GlobalNav.GNS_EVENT_START, 0, null, null);
		WebViewClient client = shadowOf(m_gns.m_mainView).getWebViewClient();
		String link = GlobalNav.URL_SERVER + GlobalNav.URL_BLOG + "post1.html", market = "http://market.android.com/details?id=game";
		assertTrue(client.shouldOverrideUrlLoading(m_gns.m_mainView, link));
		assertEquals(link, url());
		assertTrue(client.shouldOverrideUrlLoading(m_gns.m_mainView, market));
		assertEquals(market, shadowOf(GameLet.instance).getNextStartedActivity().getDataString());
		assertEquals(link, url());
	}

	/** The settings widgets native adds are painted on the settings tab; a touch changes one and tells native. */
	@Test
	public void settingsWidgetsTellNative() throws Exception
	{
		assertEquals(1, gns(GlobalNav.GNS_EVENT_ADD_SWITCH, 1, null, "Sound"));
		assertEquals(2, gns(GlobalNav.GNS_EVENT_ADD_SLIDER, 5, null, "Music"));
		assertEquals(3, gns(GlobalNav.GNS_EVENT_ADD_SELECTOR, 0, null, "Level"));
		gns(GlobalNav.GNS_EVENT_SELECTOR_ADD_OPTION, 3, null, "Easy");
		gns(GlobalNav.GNS_EVENT_SELECTOR_ADD_OPTION, 3, null, "Hard");
		gns(GlobalNav.GNS_EVENT_SELECTOR_SET_DEFAULT_OPTION, 1, null, null);
		assertEquals(4, gns(GlobalNav.GNS_EVENT_ADD_BUTTON, 0, null, "Reset"));
		gns(GlobalNav.GNS_EVENT_BUTTON_ADD_TEXT, 4, null, "Reset all");
		gns(GlobalNav.GNS_EVENT_SET_DEFAULT_TAB, GlobalNav.GNS_PAGE_ID_SETTINGS, null, null);
		gns(GlobalNav.GNS_EVENT_START, 0, null, null);
		View mv = m_gns.m_mainView;
		int y = GlobalNavMainView.SECTION_TOP_MARGIN + GlobalNav.SETTINGS_CELL_HEIGHT / 2, cell = GlobalNav.SETTINGS_CELL_HEIGHT;
		int on = Host.draw().getPixel(271, mv.getTop() + y);
		long mark = Host.mark();
		Host.tap(mv, 271, y);
		assertTrue(Host.draw().getPixel(271, mv.getTop() + y) != on);
		Host.tap(mv, 295, y + cell);
		Host.tap(mv, 230, y + cell * 2);
		Host.tap(mv, 160, y + cell * 3);
		assertEquals("gnsCallbackEvent 1 1 0\ngnsCallbackEvent 2 1 10\ngnsCallbackEvent 3 1 0\ngnsCallbackEvent 4 1 1\n", Host.logSince(mark));
	}

	/** The upsell button opens Glu-Upsell-URL. */
	@Test
	public void upsellButtonOpensTheUpsellUrl() throws Exception
	{
		gns(GlobalNav.GNS_EVENT_START, 0, null, null);
		Host.draw();
		shadowOf(GameLet.instance).getNextStartedActivity();
		Host.tap(m_gns.m_titleView, 20, 20);
		assertEquals(GameLet.instance.m_nativeProperties.get("Glu-Upsell-URL"), shadowOf(GameLet.instance).getNextStartedActivity().getDataString());
	}

	/** With Glu-Globalnav-Disabled=true, open goes to more games and the screen stays closed. */
	@Test
	public void disabledOpenGoesToMoreGames() throws Exception
	{
		Settings.GLOBALNAV_DISABLED = true;
		gns(GlobalNav.GNS_EVENT_START, 0, null, null);
		Settings.GLOBALNAV_DISABLED = false;
		assertEquals(GameLet.instance.m_nativeProperties.get("Glu-Upsell-URL"), shadowOf(GameLet.instance).getNextStartedActivity().getDataString());
		assertEquals(View.INVISIBLE, m_gns.getVisibility());
	}

	/** The games tab is never shown nor made the default; closing a closed screen does nothing. */
	@Test
	public void gamesTabAndClosingWhatIsNotOpen() throws Exception
	{
		assertArrayEquals(new int[] {0, 1, 2, 4}, m_gns.m_tabView.m_tabIds);
		gns(GlobalNav.GNS_EVENT_SET_DEFAULT_TAB, GlobalNav.GNS_PAGE_ID_GAMES, null, null);
		assertEquals(0, m_gns.m_tabView.getSelectedTab());
		long mark = Host.mark();
		gns(GlobalNav.GNS_EVENT_STOP, 0, null, null);
		assertEquals(View.INVISIBLE, m_gns.getVisibility());
		assertEquals("", Host.logSince(mark));
	}
}
