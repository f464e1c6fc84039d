package com.nordanix.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.ui.Dashboard;
import com.playhaven.src.common.PHConstants;
import com.tapjoy.TapjoyConnect;
import com.urbanairship.push.IntentReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Ads, Tapjoy, PlayHaven, Flurry, push and OpenFeint, driven through GluJNICallback as native drives them. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	@Before
	@After
	public void reset()
	{
		Settings.ADS_ENABLED = Settings.TAPJOY_ENABLED = Settings.OPENFEINT = Settings.PUSH_ENABLED = Settings.MARKET_ENABLED = true;
		Settings.FLURRY_DISABLED = Settings.ADMOB = false;
		TapjoyConnect.points = 0;
		TapjoyConnect.bannerClickURL = null;
		TapjoyConnect.requests.clear();
		PHConstants.requests.clear();
		GluFlurry.sm_isInit = false;
		GluFlurry.sm_queuedEvents.clear();
		FlurryAgent.sessionKey = null;
		FlurryAgent.events.clear();
		OpenFeint.playerName = null;
		ReflectionHelpers.setStaticField(OpenFeint.class, "sm_currentUser", null);
		OpenFeint.scores.clear();
		OpenFeint.progression.clear();
		OpenFeint.unlocked.clear();
		Dashboard.opened.clear();
		GluEmbeddedPush.ENABLED = true;
		GluEmbeddedPush.consumeEvent();
	}

	private static byte[] b(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String s(byte[] b)
	{
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	private static String s(char[] c)
	{
		String t = new String(c);
		return t.indexOf('\0') < 0 ? t : t.substring(0, t.indexOf('\0'));
	}

	private static int ad(int event, int arg)
	{
		return GluJNICallback.adEvent(event, arg, null);
	}

	private static int tj(int event, int arg)
	{
		return GluJNICallback.tapjoyEvent(event, arg, null, null);
	}

	private static byte[] push(int event, int arg)
	{
		return GluJNICallback.pushEvent(event, arg, null);
	}

	/** The fifth tick sets Tapjoy up: the ledger is read and the points fetched (answered with their currency). */
	private static void tapjoyReady() throws Exception
	{
		tapjoyTicks();
		Host.until(() -> FeaturedAppAd.instance.m_view.getCurrencyName() != null);
	}

	private static void tapjoyTicks()
	{
		for (int i = 0; i < 5; i++)
		{
			tj(GluTapjoy.TAPJOY_EVENT_TICK, 0);
		}
		Host.idle();
	}

	private static View banner()
	{
		View v = TapjoyConnect.getTapjoyConnectInstance().getBannerAdView();
		return v != null && v.isAttachedToWindow() ? v : null;
	}

	/** Tapjoy's banner is the game's ad: native sizes it, shows, hides, delays and disables it. */
	@Test
	public void adsDriveTheTapjoyBanner() throws Exception
	{
		Host.enterGame();
		assertEquals(-1, ad(GluAds.AD_EVENT_GET_WIDTH, 0));
		assertEquals(GluUtil.scaleRelativeToG1WithSpecialTabletLogic(50), ad(GluAds.AD_EVENT_GET_AD_BANNER_HEIGHT, 0));
		assertEquals(1, ad(GluAds.AD_EVENT_IS_INTERSTITIAL_FINISHED, 0));
		// Shown before Tapjoy has a banner: it appears when the banner comes (fetched again after 10 s).
		ad(GluAds.AD_EVENT_SET_AD_STATE, GluAds.AD_STATE_SHOW_BANNER);
		Host.idle();
		assertNull(banner());
		TapjoyConnect.bannerClickURL = "http://localhost:18080/offer";
		tj(GluTapjoy.TAPJOY_EVENT_TICK, 10000);
		Host.idle();
		View first = banner();
		assertNotNull(first);
		assertEquals(GluAds.AD_STATE_SHOW_BANNER, ad(GluAds.AD_EVENT_GET_AD_STATE, 0));
		ad(GluAds.AD_EVENT_SET_AD_STATE, GluAds.AD_STATE_HIDE);
		Host.idle();
		assertFalse(first.isAttachedToWindow());
		// A state asked for during the delay timer applies when it has run down.
		ad(GluAds.AD_EVENT_SET_AD_DELAY_TIMER, 500);
		ad(GluAds.AD_EVENT_SET_AD_STATE, GluAds.AD_STATE_SHOW_BANNER);
		Host.idle();
		assertNull(banner());
		ad(GluAds.AD_EVENT_TICK, 500);
		Host.idle();
		assertNotNull(banner());
		ad(GluAds.AD_EVENT_START_AD_LOADING_TIMER, 0);
		assertEquals(0, ad(GluAds.AD_EVENT_IS_LOADING_TIMER_FINISHED, 0));
		ad(GluAds.AD_EVENT_TICK, 7000);
		assertEquals(1, ad(GluAds.AD_EVENT_IS_LOADING_TIMER_FINISHED, 0));
		// Disabling hides the banner; then every event answers 0 but "are ads disabled".
		assertEquals(0, ad(GluAds.AD_EVENT_ARE_ADS_DISABLED, 0));
		ad(GluAds.AD_EVENT_SET_ADS_DISABLED, 1);
		Host.idle();
		assertNull(banner());
		assertEquals(1, ad(GluAds.AD_EVENT_ARE_ADS_DISABLED, 0));
		assertEquals(0, ad(GluAds.AD_EVENT_GET_WIDTH, 0));
	}

	/** AdMob switched on by its property serves the game's ads instead of Tapjoy's banner. */
	@Test
	public void admobPropertyChoosesAdMob() throws Exception
	{
		Host.property("Glu-Admob", "true");
		Host.start();
		assertEquals(1, ad(GluAds.AD_EVENT_GET_WIDTH, 0));
	}

	/** Points, spending, the offer wall and pay-per-action reach Tapjoy; the ledger is saved and read back. */
	@Test
	public void tapjoyPointsOffersAndLedger() throws Exception
	{
		TapjoyConnect.points = 100;
		Host.start();
		assertEquals(0, tj(GluTapjoy.TAPJOY_EVENT_IS_TAPJOY_READY, 0));
		tapjoyReady();
		assertEquals(1, tj(GluTapjoy.TAPJOY_EVENT_IS_TAPJOY_READY, 0));
		assertEquals(100, tj(GluTapjoy.TAPJOY_EVENT_GET_TJ_POINTS, 0));
		assertEquals("Points", s(GluJNICallback.tapjoyGetString(GluTapjoy.TAPJOY_EVENT_GET_FEATURED_CURRENCY_NAME)));
		assertEquals(1, tj(GluTapjoy.TAPJOY_EVENT_CONSUME_TJ_POINTS, 30));
		Host.idle();
		assertEquals(1, tj(GluTapjoy.TAPJOY_EVENT_IS_SPEND_POINTS_FINISHED, 0));
		assertEquals(70, tj(GluTapjoy.TAPJOY_EVENT_GET_LAST_SPEND_POINTS_AND_CLEAR, 0));
		assertEquals(70, TapjoyConnect.points);
		// A spend beyond the balance fails: it finishes with nothing spent.
		tj(GluTapjoy.TAPJOY_EVENT_CONSUME_TJ_POINTS, 500);
		Host.idle();
		assertEquals(1, tj(GluTapjoy.TAPJOY_EVENT_IS_SPEND_POINTS_FINISHED, 0));
		assertEquals(0, tj(GluTapjoy.TAPJOY_EVENT_GET_LAST_SPEND_POINTS_AND_CLEAR, 0));
		tj(GluTapjoy.TAPJOY_EVENT_OPEN_INTERFACE, 0);
		Host.idle();
		GluJNICallback.tapjoyEvent(GluTapjoy.TAPJOY_EVENT_REPORT_PAY_PER_ACTION_COMPLETE, 0, b("LEVEL_5"), null);
		assertEquals(asList("connect TJ_APP_ID_GOOGLE", "offers", "action LEVEL_5"), TapjoyConnect.requests);
		assertEquals("TJ_APP_ID_GOOGLE", s(GluJNICallback.tapjoyGetString(GluTapjoy.TAPJOY_EVENT_GET_APP_ID)));

		// The ledger carries the native stand-in's checksum of its contents.
		File ledger = new File(GluUtil.getSecureSaveDirectory(), GluTapjoy.TAPJOY_STATUS_FILENAME);
		byte[] saved = Files.readAllBytes(ledger.toPath());
		CRC32 crc = new CRC32();
		crc.update(saved, 4, saved.length - 4);
		assertEquals((int)crc.getValue(), ByteBuffer.wrap(saved).getInt());
		// One with 500 points handled and 120 still to award, and 1 of 3 swords used, is read back at the next start.
		GluTapjoy.tTapjoyData data = new GluTapjoy.tTapjoyData();
		data.m_totalPointsHandled = 500;
		data.m_remainingPointsToAward = 120;
		data.addOrModifyTotal("SWORD", 3);
		data.consumeItem("SWORD", 1);
		try (FileOutputStream out = new FileOutputStream(GluUtil.getTmpSecureFile()))
		{
			data.write(out);
		}
		GluUtil.saveSecureFile(ledger);
		Host.start();
		tapjoyReady();
		assertEquals(500, tj(GluTapjoy.TAPJOY_EVENT_GET_LAST_POINT_TOTAL, 0));
		assertEquals(380, tj(GluTapjoy.TAPJOY_EVENT_GET_OLD_LOCALLY_STORED_SPENT_POINTS, 0));
		assertEquals(2, GluTapjoy.instance.m_userData.getRemainingCount("SWORD"));
		// A ledger changed behind the checksum is dropped. A fetch of a zero balance finishes.
		try (RandomAccessFile f = new RandomAccessFile(ledger, "rw"))
		{
			f.seek(7);
			f.write(0x7f);
		}
		TapjoyConnect.points = 0;
		Host.start();
		tapjoyReady();
		assertEquals(0, tj(GluTapjoy.TAPJOY_EVENT_GET_LAST_POINT_TOTAL, 0));
		assertEquals(1, tj(GluTapjoy.TAPJOY_EVENT_IS_GET_POINTS_FINISHED, 0));
		assertFalse(ledger.exists());
	}

	/** PlayHaven hears of the game's start, then of each placement native names. */
	@Test
	public void playHavenOpensAndShowsPlacements() throws Exception
	{
		Host.start();
		GluJNICallback.playhavenEvent(0, b("more_games\0junk"));
		Host.until(() -> PHConstants.requests.size() == 2);
		assertEquals(asList("open PH_TOKEN_MARKET", "content PH_TOKEN_MARKET more_games"), PHConstants.requests);
	}

	/** The Flurry session runs from onStart to onStop; events logged outside it are sent when it starts again. */
	@Test
	public void flurrySessionFollowsTheActivity() throws Exception
	{
		Host.start();
		assertEquals("FLURRY_KEY_GOOGLE", FlurryAgent.sessionKey);
		Host.surface();
		assertEquals(1, GluJNICallback.analyticsEvent(b("EVENT_LEVEL"), 3, b("cave"), null));
		Host.controller.pause().stop();
		assertNull(FlurryAgent.sessionKey);
		assertEquals(0, GluJNICallback.analyticsEvent(b("EVENT_QUIT"), 0, null, "menu".toCharArray()));
		Host.controller.restart();
		assertEquals("FLURRY_KEY_GOOGLE", FlurryAgent.sessionKey);
		assertEquals(asList("EVENT_JAVA_START {long=0, string=}", "EVENT_LEVEL {long=3, string=cave}",
			"EVENT_QUIT {long=0, string=menu}"), FlurryAgent.events);
	}

	/** Push: the id, a push's alert and payload, a launch from its notification; off is kept for the next start. */
	@Test
	public void pushHandsOverAlertsAndKeepsItsSetting() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Host.start();
		assertArrayEquals(new byte[] { 1 }, push(GluEmbeddedPush.PUSH_EVENT_DOES_BUILD_HAVE_PUSH, 0));
		assertEquals(IntentReceiver.apid + "\0", s(push(GluEmbeddedPush.PUSH_EVENT_GET_USER_APID, 0)));
		app.sendBroadcast(new Intent(IntentReceiver.ACTION_PUSH_RECEIVED).putExtra("alert", "Bonus!").putExtra("gift", "5"));
		Host.idle();
		assertArrayEquals(new byte[] { 1 }, push(GluEmbeddedPush.PUSH_EVENT_QUERY_PUSH_PENDING, 0));
		assertEquals("Bonus!\0", s(push(GluEmbeddedPush.PUSH_EVENT_GET_EVENT_STRING, 0)));
		assertEquals("{\"gift\":\"5\"}\0", s(push(GluEmbeddedPush.PUSH_EVENT_GET_EXTRA_STRING, 0)));
		push(GluEmbeddedPush.PUSH_EVENT_CONSUME_CURRENT_EVENT, 0);
		assertNull(push(GluEmbeddedPush.PUSH_EVENT_QUERY_PUSH_PENDING, 0));
		app.sendBroadcast(new Intent(IntentReceiver.ACTION_NOTIFICATION_OPENED));
		Host.idle();
		assertEquals(GameLet.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertArrayEquals(new byte[] { 1 }, push(GluEmbeddedPush.PUSH_EVENT_QUERY_NOTIFICATION_LAUNCHED_GAME, 0));

		push(GluEmbeddedPush.PUSH_EVENT_USER_REQUESTED_PUSH, 0);
		assertFalse(IntentReceiver.registered);
		// The next start is a new process: the setting is read back from its file.
		GluEmbeddedPush.ENABLED = true;
		app.onCreate();
		Host.start();
		assertArrayEquals(new byte[] { 1 }, push(GluEmbeddedPush.PUSH_EVENT_QUERY_PUSH_REFUSED, 0));
		assertFalse(IntentReceiver.registered);
		push(GluEmbeddedPush.PUSH_EVENT_USER_REQUESTED_PUSH, 1);
		assertTrue(IntentReceiver.registered);
		assertNull(push(GluEmbeddedPush.PUSH_EVENT_QUERY_PUSH_REFUSED, 0));
	}

	/** OpenFeint: log in on first use, the dashboard, the player's name, scores and achievements. */
	@Test
	public void openFeintLogsInAndRecords() throws Exception
	{
		OpenFeint.playerName = "Ann";
		Host.start();
		// Not yet logged in: a default name, and nothing is recorded.
		assertEquals("Player", s(GluJNICallback.communityEvent(GluOpenFeint.COMMUNITY_EVENT_GET_LEADERBOARD_USERNAME, 0, null)));
		GluJNICallback.leaderboardEvent(0, 5, 0f);
		GluJNICallback.communityEvent(7, 0, null);
		Host.idle();
		assertEquals("Ann", s(GluJNICallback.communityEvent(GluOpenFeint.COMMUNITY_EVENT_GET_ACHIEVEMENT_USERNAME, 0, null)));
		assertEquals(1, GluJNICallback.communityEvent(GluOpenFeint.COMMUNITY_EVENT_IS_SUPPORTED, 0, null)[0]);
		GluJNICallback.communityEvent(GluOpenFeint.COMMUNITY_EVENT_SHOW_DASH, 0, null);
		GluJNICallback.communityEvent(GluOpenFeint.COMMUNITY_EVENT_DISPLAY_ACHIEVEMENTS, 0, null);
		GluJNICallback.communityEvent(GluOpenFeint.COMMUNITY_EVENT_DISPLAY_LEADERBOARDS, 1, null);
		assertEquals(asList("dashboard", "achievements", "leaderboard 838996"), Dashboard.opened);
		GluJNICallback.leaderboardEvent(0, 1200, 0f);
		GluJNICallback.gameCenterEvent(GluOpenFeint.GAMECENTER_EVENT_REPORT_SCORE, 1, 99);
		assertEquals(asList(1200L, 99L), OpenFeint.scores.get("838986"));
		GluJNICallback.achievementEvent(1, 0, 3, 4);
		GluJNICallback.achievementEvent(0, 1, 0, 0);
		assertEquals(75f, OpenFeint.progression.get("OF_ACHIEVEMENT_2"), 0f);
		assertEquals(Collections.singleton("OF_ACHIEVEMENT_1"), OpenFeint.unlocked);
		assertTrue(FlurryAgent.events.contains("EVENT_OPENFEINT_LOGIN {long=0, string=}"));
	}

	/** Each service switched off by its property; Flurry's queue then waits without hanging the next start. */
	@Test
	public void servicesSwitchedOffByTheirProperties() throws Exception
	{
		OpenFeint.playerName = "Ann";
		String[] off = { "Glu-Ads-Enabled", "false", "Glu-Tapjoy-Enabled", "false", "Glu-Flurry-Disabled", "true",
			"Glu-Openfeint", "false", "Glu-Push-Enabled", "false", "Glu-Market-Enabled", "false" };
		for (int i = 0; i < off.length; i += 2)
		{
			Host.property(off[i], off[i + 1]);
		}
		Host.start();
		assertEquals(1, ad(GluAds.AD_EVENT_ARE_ADS_DISABLED, 0));
		assertEquals(0, ad(GluAds.AD_EVENT_GET_WIDTH, 0));
		tapjoyTicks();
		assertEquals(0, tj(GluTapjoy.TAPJOY_EVENT_IS_TAPJOY_READY, 0));
		assertEquals(Collections.emptyList(), TapjoyConnect.requests);
		assertEquals(0, GluJNICallback.gameCenterEvent(GluOpenFeint.GAMECENTER_EVENT_IS_SUPPORTED, 0, 0));
		GluJNICallback.communityEvent(7, 0, null);
		Host.idle();
		assertFalse(OpenFeint.isUserLoggedIn());
		assertNull(push(GluEmbeddedPush.PUSH_EVENT_DOES_BUILD_HAVE_PUSH, 0));
		assertEquals(Collections.emptyList(), PHConstants.requests);
		assertNull(FlurryAgent.sessionKey);
		assertEquals(0, GluJNICallback.analyticsEvent(b("EVENT_LEVEL"), 1, null, null));
		for (int i = 0; i < off.length; i += 2)
		{
			Host.property(off[i], off[i + 1]);
		}
		Host.start();
		assertEquals(1, GluFlurry.sm_queuedEvents.size());
		assertEquals(Collections.emptyList(), FlurryAgent.events);
	}

	/** Codes native does not know of answer nothing. */
	@Test
	public void unknownEventCodesAnswerNothing() throws Exception
	{
		Host.start();
		assertEquals(0, ad(99, 1));
		tapjoyTicks();
		assertEquals(0, tj(99, 1));
		assertEquals(1, GluJNICallback.tapjoyGetString(9999).length);
		assertNull(push(99, 1));
		assertEquals(0, GluJNICallback.communityEvent(99, 0, null)[0]);
		assertEquals(0, GluJNICallback.gameCenterEvent(99, 0, 0));
		assertEquals(0, GluJNICallback.analyticsEvent(null, 0, null, null));
	}
}
