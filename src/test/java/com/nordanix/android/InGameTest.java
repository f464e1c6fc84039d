/*
 * Drives a running game through Android's key, touch, lifecycle and dialog calls and through
 * native's systemEvent and mp3Event entries, and checks what crosses to native by reading Host's
 * native log since a mark. Each test starts from enter, which brings the game up, runs the GL
 * thread's queue dry and takes the mark, so only traffic the test causes shows in log(). Native
 * calls can be posted to the GL thread, which is why log() drains it before reading. Dialogs come
 * through the main looper, which dialog() and click() idle.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** The game's input, pause, quit, dialogs, links and system events, between Android and native. */
@RunWith(RobolectricTestRunner.class)
public class InGameTest
{
	/**
	 * The game activity Host.enterGame returns; tests read its flags and its queue of started
	 * activities.
	 */
	private GameLet g;
	/**
	 * Position in the native log; tests that check two phases take a new mark between them, so
	 * log() shows only the second.
	 */
	private long mark;

	@Before
	public void enter() throws Exception
	{
		// Declared before the game starts, so the game comes up on a device that reports
		// multitouch.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
		g = Host.enterGame();
		// Start-up's queued GL work runs before the mark is taken, so none of it appears in any
		// test's log.
		Host.drainGL();
		mark = Host.mark();
	}

	/** What reached native since the mark, once the GL thread's queue has run. */
	private String log() throws Exception
	{
		Host.drainGL();
		return Host.logSince(mark);
	}

	/**
	 * Calls native's system event entry as native would, with s passed as its bytes or as null.
	 */
	private static int sys(int event, int iParam, String s)
	{
		return GluJNICallback.systemEvent(event, iParam, s == null ? null : s.getBytes());
	}

	private static KeyEvent key(int action, int code, int meta)
	{
		// Down time and event time 0, then action, key code, repeat count 0 and the given meta
		// state.
		return new KeyEvent(0, 0, action, code, 0, meta);
	}

	/** A touchscreen event; fingers i = 0, 1, ... at xy[2i], xy[2i+1], with ids 0, 1, ... */
	private static MotionEvent touch(int action, int... xy)
	{
		// An odd trailing value in xy is ignored, since n rounds down.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Both times are now, with n pointers, no meta or buttons, precision 1 and a touchscreen
		// source, which the pad test below overrides.
		return MotionEvent.obtain(t, t, action, n, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	private static AlertDialog dialog()
	{
		// The looper runs first so that a dialog posted by the last event exists before the latest
		// one is fetched.
		Host.idle();
		return (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog d, int button)
	{
		d.getButton(button).performClick();
		// Work the button's handler posts, such as dismissing the dialog, runs here before the
		// caller checks state.
		Host.idle();
	}

	private Intent started()
	{
		// Removes and returns the next activity the game started, or null when none is queued, so
		// each call checks one launch.
		return shadowOf(g).getNextStartedActivity();
	}

	@Test
	public void heldKeyReachesNativeOnce() throws Exception
	{
		g.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0));
		// A second down without an up is a repeat of the held key; the expected log shows it is
		// not sent again.
		g.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0));
		g.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 0));
		assertEquals("keyPressed 19\nkeyReleased 19\n", log());
	}

	/** Alt+Back becomes 4 + 0x10000000, outside the tracked codes: each repeat is sent. */
	@Test
	public void keyOutsideTrackedRangeIsSentEachTime() throws Exception
	{
		for (int i = 0; i < 2; i++)
		{
			g.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, KeyEvent.META_ALT_ON));
		}
		assertEquals("keyPressed 268435460\nkeyPressed 268435460\n", log());
	}

	@Test
	public void twoFingersTakeTwoSlotsAndSmallMovesStay() throws Exception
	{
		GluView v = GluView.instance;
		v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// A 3 and 4 pixel move of the lone finger yields no pointerDragged in the expected log.
		v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 103, 104));
		// Pointer index 1 in the action's index bits marks the second finger as the one going
		// down; its lift uses the same encoding.
		v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 100, 200, 200));
		v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 100, 210, 220));
		v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 130, 100, 210, 220));
		v.onTouchEvent(touch(MotionEvent.ACTION_UP, 130, 100));
		// Each finger keeps slot 0 or 1 from press to release, and finger 0's 30 pixel drag is
		// reported.
		assertEquals("pointerPressed 100 100 0\npointerPressed 200 200 1\npointerDragged 130 100 0\n"
			+ "pointerDragged 210 220 1\npointerReleased 210 220 1\npointerReleased 130 100 0\n", log());
	}

	@Test
	public void thirdFingerFindsNoSlot() throws Exception
	{
		GluView v = GluView.instance;
		v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 10, 10, 50, 50));
		v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (2 << 8), 10, 10, 50, 50, 90, 90));
		// Both slots are taken, so the third finger's press, move and lift produce nothing in the
		// expected log.
		v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 10, 50, 50, 150, 150));
		v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (2 << 8), 10, 10, 50, 50, 150, 150));
		assertEquals("pointerPressed 10 10 0\npointerPressed 50 50 1\npointerDragged 50 50 1\n", log());
	}

	/** On the Xperia Play a lifted screen touch also releases the touchpad's, on the GL thread after its own. */
	@Test
	public void screenLiftReleasesThePadTouchOnTheGLThread() throws Exception
	{
		// The flag is static, so finally resets it to keep it out of later tests.
		Device.SONY_ZEUS = true;
		try
		{
			GluView v = GluView.instance;
			v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
			MotionEvent pad = touch(MotionEvent.ACTION_DOWN, 100, 180);
			// The same touch from a touchpad source is handled as the pad's, which takes slot 1.
			pad.setSource(InputDevice.SOURCE_TOUCHPAD);
			v.onTouchEvent(pad);
			CountDownLatch busy = new CountDownLatch(1);
			// Holding the GL thread on the latch makes the screen lift's work queue behind it;
			// counting down lets both releases run in order.
			v.queueEvent(() -> { try { busy.await(); } catch (InterruptedException e) { } });
			v.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
			busy.countDown();
			String log = log();
			// The screen finger's release is expected first, then the pad's in slot 1 with the
			// coordinates the view reports for it.
			assertTrue(log, log.endsWith("\npointerReleased 100 100 0\npointerReleased 900 900 1\n"));
		}
		finally
		{
			Device.SONY_ZEUS = false;
		}
	}

	@Test
	public void pauseSuspendsNativeAndMusicUntilFocusReturns() throws Exception
	{
		// Robolectric's media player needs media info for a data source before it can prepare;
		// every source here reports 60000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Files.write(new File(GluUtil.getLocalSaveDirectory(), "theme.mp3").toPath(), new byte[16]);
		// Event 1 is given the file name; event 16 then answers 1, and that answer follows the
		// pause and resume below.
		GluJNICallback.mp3Event(1, 1, "theme.mp3".getBytes());
		assertEquals(1, GluJNICallback.mp3Event(16, 0, null));

		// Pause plus focus loss gives exactly one systemEvent 1, and event 16 answers 0 until
		// resume brings focus back.
		Host.controller.pause().windowFocusChanged(false);
		assertEquals("systemEvent 1 0 null\n", log());
		assertEquals(0, GluJNICallback.mp3Event(16, 0, null));

		mark = Host.mark();
		Host.controller.resume().windowFocusChanged(true);
		assertEquals("systemEvent 2 0 null\n", log());
		assertEquals(1, GluJNICallback.mp3Event(16, 0, null));
		// The save asked for on pause follows the first tick after it.
		Host.frames(1);
		assertTrue(log().endsWith("systemEvent 9 0 null\n"));
	}

	@Test
	public void quitPromptNoReturnsYesQuits() throws Exception
	{
		// Event 9 returns 0 at once and shows the prompt instead of quitting.
		assertEquals(0, sys(9, 0, null));
		AlertDialog d = dialog();
		assertTrue(d.isShowing());
		assertEquals(GluUtil.getString(R.string.IDS_QUIT_PROMPT), shadowOf(d).getMessage().toString());
		click(d, DialogInterface.BUTTON_NEGATIVE);
		// One assertion covers all three: dialog gone, no destroy queued, activity not finishing.
		assertFalse(d.isShowing() || g.m_destroyQueued || g.isFinishing());

		sys(9, 0, null);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Yes only queues the destroy; it runs on the next frame, which finishes the activity and
		// sends native systemEvent 3.
		Host.frames(1);
		assertTrue(g.isFinishing());
		assertEquals("systemEvent 3 0 null\n", log());
	}

	/** Android's pause, stop and destroy: suspend, then save and destroy, and the JNI link closed. */
	@Test
	public void destroyAfterPauseSavesAndDestroysNative() throws Exception
	{
		Host.controller.pause();
		assertEquals("systemEvent 1 0 null\n", log());
		mark = Host.mark();
		Host.controller.stop().destroy();
		// Stop and destroy together send event 9, then event 3, then close the JNI link, in that
		// order.
		assertEquals("systemEvent 9 0 null\nsystemEvent 3 0 null\ncloseJNILink\n", Host.logSince(mark));
	}

	@Test
	public void missingResourceFileDialogRetriesAndQuits() throws Exception
	{
		// With the resource file deleted, the next frame finds it missing and raises the SD
		// prompt.
		assertTrue(GluUtil.findResourceFile().delete());
		Host.frames(1);
		AlertDialog d = dialog();
		assertEquals(GluUtil.getString(R.string.IDS_SD_EJECTED_PROMPT), shadowOf(d).getMessage().toString());
		// Positive retries: the dialog closes and the game keeps running, but the file is still
		// gone, so the next frame prompts again.
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing() || g.isFinishing());

		Host.frames(1);
		d = dialog();
		assertTrue(d.isShowing());
		// Negative gives up and finishes the activity.
		click(d, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(g.isFinishing());
	}

	@Test
	public void linksStartViewIntents() throws Exception
	{
		// Each link event queues one activity start, read back in order by started().
		sys(11, 0, null);
		assertEquals("http://localhost:18080/more_games.html", started().getDataString());
		sys(12, 0, "http://localhost:18080/news");
		Intent i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://localhost:18080/news", i.getDataString());
		sys(15, 1, null);
		assertEquals("http://localhost:18080/forced_upgrade.html", started().getDataString());
		// Event 21 answers 1 here; with the native properties emptied it answers 0, as a later
		// test shows.
		assertEquals(1, sys(21, 0, null));
		GameLet.LaunchGGN(7);
		// The device id varies from run to run, so only its place is matched; udid is empty and
		// account_id carries the argument 7.
		assertTrue(started().getDataString().matches("http://m\\.studio\\.example/android/ghome\\?udid=&src=warriors&p=android&deviceid=.*&account_id=7"));
		assertFalse(g.isFinishing());
		// Event 10 opens the upgrade page and, unlike the other links here, also finishes the
		// game.
		sys(10, 0, null);
		assertEquals("http://localhost:18080/upgrade.html", started().getDataString());
		assertTrue(g.isFinishing());
	}

	/** The GGN host (a reserved name) can't be reached: no unread messages. */
	@Test
	public void ggnCountIsZeroWithoutItsHost()
	{
		assertEquals(0, GameLet.GetGGNMessage());
	}

	/** The unread count comes from the GGN reply; a reply cut short of its length counts as none. */
	@Test
	public void ggnCountIsReadFromAWholeReplyOnly() throws Exception
	{
		String json = "{\"total_count_value\":3}";
		// Port 0 lets the system pick a free port, which the proxy properties then point at.
		try (ServerSocket proxy = new ServerSocket(0))
		{
			new Thread(() -> {
				// Two connections are served: the first declares the body's true length, the
				// second claims 8 bytes more than it sends.
				for (int length : new int[] { json.length(), json.length() + 8 })
				{
					try (Socket c = proxy.accept())
					{
						// The request is read once and discarded before the reply is written.
						c.getInputStream().read(new byte[4096]);
						c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + length + "\r\n\r\n" + json).getBytes());
					}
					catch (Exception e) { }
				}
			}).start();
			// The standard http.proxyHost and http.proxyPort properties route the game's plain
			// HTTP requests to the local socket, so the GGN host is never contacted.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
			assertEquals(3, GameLet.GetGGNMessage());
			assertEquals(0, GameLet.GetGGNMessage());
		}
		finally
		{
			// Cleared in finally so later tests connect directly again.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void refusedOrMissingUrlStartsNothing() throws Exception
	{
		// A URL on this host starts no activity.
		sys(12, 0, "http://micro.studio.example/buy");
		// An empty property table leaves events 21 and 11 with no value to use.
		g.m_nativeProperties = new CaseInsensitiveHash<String, String>();
		assertEquals(0, sys(21, 0, null));
		sys(11, 0, null);
		// One null covers all three calls, since started() would return any launch that had
		// occurred.
		assertNull(started());
	}

	@Test
	public void wakeLockFollowsGameAndUser() throws Exception
	{
		// Event 4 takes a wake lock, and event 18 reports whether it is held.
		sys(4, 0, null);
		PowerManager.WakeLock w = ShadowPowerManager.getLatestWakeLock();
		assertTrue(w.isHeld());
		assertEquals(1, sys(18, 0, null));
		// Event 19 with 0 releases the lock; with 1 it takes a new one, so the latest lock is
		// fetched again.
		sys(19, 0, null);
		assertFalse(w.isHeld());
		assertEquals(0, sys(18, 0, null));
		sys(19, 1, null);
		w = ShadowPowerManager.getLatestWakeLock();
		assertTrue(w.isHeld());
		// Event 3 releases the lock as well.
		sys(3, 0, null);
		assertFalse(w.isHeld());
	}

	@Test
	public void otherSystemEventsGiveTheirAnswers() throws Exception
	{
		// Event 5 hands 40 to native's time update, and the logged value is at least 40.
		sys(5, 40, null);
		String time = log();
		assertTrue(time, time.matches("updateTime \\d+\n") && Integer.parseInt(time.trim().split(" ")[1]) >= 40);

		InputMethodManager imm = (InputMethodManager)g.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		// Events 6 and 7 show and hide the soft keyboard.
		sys(6, 0, null);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		sys(7, 0, null);
		assertFalse(shadowOf(imm).isSoftInputVisible());

		File res = GluUtil.findResourceFile();
		// Event 8 answers 1 for the existing resource file and 0 for a path that is not there.
		assertEquals(1, sys(8, 0, res.getPath()));
		assertEquals(0, sys(8, 0, "/data/save.dat"));
		long now = System.currentTimeMillis() / 1000;
		// Event 13 returns the wall clock in seconds, bracketed between two readings.
		int seconds = sys(13, 0, null);
		assertTrue(seconds >= now && seconds <= System.currentTimeMillis() / 1000);
		sys(14, 1, null);
		assertTrue(g.m_isInGame);

		// Event 16 packs x from bit 14 up and y below it: (30 << 14) | 40 places overlay view 11
		// at left 30, top 40.
		sys(16, (30 << 14) | 40, null);
		// Event 17 adds a field from bit 28; with 2 there, 300 is where view 12's right edge
		// lands, so its left is 300 minus its width.
		sys(17, (2 << 28) | (300 << 14) | 50, null);
		GluCanvasOverlayGroup.GCOGView home = GluCanvasOverlayGroup.instance.m_views.elementAt(11);
		GluCanvasOverlayGroup.GCOGView back = GluCanvasOverlayGroup.instance.m_views.elementAt(12);
		assertEquals(30, home.m_rect.left);
		assertEquals(40, home.m_rect.top);
		assertEquals(300 - back.m_rect.width(), back.m_rect.left);

		// A modified time of 1500000000000 ms comes back from event 22 as 1500000000 seconds; a
		// missing file gives 0.
		assertTrue(res.setLastModified(1500000000000L));
		assertEquals(1500000000, sys(22, 0, res.getPath()));
		assertEquals(0, sys(22, 0, res.getPath() + ".gone"));
	}
}
