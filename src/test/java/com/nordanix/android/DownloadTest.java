package com.nordanix.android;

import static com.nordanix.android.ResFileDownloadView.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The resource pack download from the screen's buttons against the download server's stand-in
 * (stubs/DownloadServer.java, run as a process of its own on a free port). The pack is made here,
 * small: its files' sizes are set once the GL probe has picked them.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	private static final File SERVED = new File("target/served");
	private static final File SERVER_LOG = new File("target/download-server.log");
	private static Process server;
	private static int port;

	private int[] sizes;
	private byte[] pack;
	private int[] pickedSizes;

	@After
	public void restoreSizes()
	{
		GameLet.SPECIAL_RES_FILESIZE_ARRAY = pickedSizes;
	}

	@AfterClass
	public static void stopServer()
	{
		if (server != null)
		{
			server.destroy();
			server = null;
		}
	}

	private static String serverLog() throws Exception
	{
		return new String(Files.readAllBytes(SERVER_LOG.toPath()));
	}

	/** Launches the game to its download view; the server serves the pack plus extra bytes. */
	private void launch(int extra) throws Exception
	{
		if (server == null)
		{
			SERVED.mkdirs();
			server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DownloadServer.java", SERVED.getPath(), "0")
				.redirectErrorStream(true).redirectOutput(SERVER_LOG).start();
			for (int i = 0; i < 600 && !serverLog().contains("on port "); i++)
			{
				Thread.sleep(50);
			}
			port = Integer.parseInt(serverLog().replaceAll("(?s).*on port (\\d+).*", "$1"));
		}
		Host.start();
		Host.surface();
		pickedSizes = GameLet.SPECIAL_RES_FILESIZE_ARRAY;
		sizes = new int[pickedSizes.length];
		for (int i = 0; i < sizes.length; i++)
		{
			sizes[i] = 3000 + 517 * i;
		}
		GameLet.SPECIAL_RES_FILESIZE_ARRAY = sizes;
		pack = new byte[GluUtil.sumIntArray(sizes)];
		new Random(7).nextBytes(pack);
		String url = GameLet.instance.m_nativeProperties.get(GameLet.KEY_SPECIAL_FILE_URL);
		Files.write(new File(SERVED, URI.create(url).getPath()).toPath(), Arrays.copyOf(pack, pack.length + extra));
		GameLet.instance.m_nativeProperties.put(GameLet.KEY_SPECIAL_FILE_URL, url.replaceFirst(":\\d+/", ":" + port + "/"));
	}

	private static int state()
	{
		return ResFileDownloadView.instance.m_state;
	}

	/** Draws frames (the view ticks in onDraw) until the download thread has led to the state. */
	private static void drawUntil(int state) throws Exception
	{
		for (int i = 0; i < 2000 && state() != state; i++)
		{
			Thread.sleep(10);
			Host.draw();
		}
		assertEquals(ResFileDownloadView.instance.m_downloadError, state, state());
	}

	private void press(int widgetID, int state)
	{
		Host.press(widgetID);
		Host.draw();
		assertEquals(state, state());
	}

	private static File saved(int i)
	{
		return new File(GluUtil.getLocalSaveDirectory(), GameLet.SPECIAL_RES_FILENAME_ARRAY[i]);
	}

	private void assertPackSaved() throws Exception
	{
		for (int i = 0, at = 0; i < sizes.length; at += sizes[i++])
		{
			assertArrayEquals(Arrays.copyOfRange(pack, at, at + sizes[i]), Files.readAllBytes(saved(i).toPath()));
		}
	}

	@Test
	public void downloadToPhoneMemoryStartsTheGame() throws Exception
	{
		long mark = Host.mark();
		launch(0);
		Host.draw();
		assertEquals(ST_DOWNLOAD_PROMPT, state());
		press(WIDGET_ID_DOWNLOAD_TO_DISK, ST_DOWNLOADING_SPECIAL);
		drawUntil(ST_PREPARING);
		// The preparing screen's 10 seconds pass.
		ResFileDownloadView.instance.m_lastTickTime -= PREPARING_TIMER;
		drawUntil(ST_PLAY);
		Host.draw();
		assertTrue(Host.content() instanceof GluFrameLayout);
		Host.surface();
		Host.frames(1);
		assertPackSaved();
		String log = "\n" + Host.logSince(mark);
		assertTrue(log, log.contains("\ninitResPaths ") && log.contains("\ninitNativeLibrary ") && log.contains("\ntickAndDraw "));
	}

	/** An unreachable server, then a pack of the wrong size: the error screen's Retry and Exit. */
	@Test
	public void failedDownloadShowsRetryAndExit() throws Exception
	{
		launch(1);
		String url = GameLet.instance.m_nativeProperties.get(GameLet.KEY_SPECIAL_FILE_URL);
		try (ServerSocket closed = new ServerSocket(0))
		{
			GameLet.instance.m_nativeProperties.put(GameLet.KEY_SPECIAL_FILE_URL, url.replace(":" + port + "/", ":" + closed.getLocalPort() + "/"));
		}
		Host.draw();
		press(WIDGET_ID_DOWNLOAD_TO_DISK, ST_DOWNLOADING_SPECIAL);
		drawUntil(ST_DOWNLOAD_ERROR);
		assertEquals(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED), ResFileDownloadView.instance.m_downloadError);
		Host.press(WIDGET_ID_RETRY_YES);
		drawUntil(ST_DOWNLOAD_PROMPT);
		GameLet.instance.m_nativeProperties.put(GameLet.KEY_SPECIAL_FILE_URL, url);
		press(WIDGET_ID_DOWNLOAD_TO_DISK, ST_DOWNLOADING_SPECIAL);
		drawUntil(ST_DOWNLOAD_ERROR);
		assertEquals(String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_BAD_SIZE), GluUtil.getString(R.string.app_name),
			GameLet.instance.m_fullVersion), ResFileDownloadView.instance.m_downloadError);
		assertFalse(saved(0).exists());
		Host.press(WIDGET_ID_RETRY_NO);
		Host.draw();
		assertTrue(GameLet.instance.isFinishing());
	}

	/** A download that ends while the game is paused tells the player through a notification. */
	@Test
	public void downloadEndingWhilePausedIsNotified() throws Exception
	{
		launch(0);
		Host.draw();
		Host.controller.pause();
		press(WIDGET_ID_DOWNLOAD_TO_DISK, ST_DOWNLOADING_SPECIAL);
		// The download thread ends after it has posted the notification.
		Host.until(() -> GluDownloadResMgr.instance.m_downloadThread == null);
		Notification n = shadowOf((NotificationManager)GameLet.instance.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT), shadowOf(n).getContentText());
	}

	/** Launches again after a download was interrupted in the given file; the resume screen shows. Returns the cut. */
	private int interruptedIn(int file) throws Exception
	{
		launch(0);
		// What an interrupted download leaves: the main file's stand-in, the files before and 1000 bytes of this one.
		int cut = GluUtil.sumIntArray(Arrays.copyOf(sizes, file)) + 1000;
		Files.write(new File(GluUtil.getDiskFilename()).toPath(), new byte[1]);
		for (int i = 0, at = 0; at < cut; at += sizes[i++])
		{
			Files.write(saved(i).toPath(), Arrays.copyOfRange(pack, at, Math.min(cut, at + sizes[i])));
		}
		launch(0);
		Host.draw();
		Host.draw();
		assertEquals(ST_DOWNLOAD_RESUME, state());
		return cut;
	}

	/** A launch after an interrupted download offers to resume; Resume asks only for the rest. */
	@Test
	public void interruptedDownloadResumes() throws Exception
	{
		int cut = interruptedIn(2);
		press(WIDGET_ID_RESTART, ST_DOWNLOAD_RESTART_CONFIRM);
		press(WIDGET_ID_START_OVER_NO, ST_DOWNLOAD_RESUME);
		long mark = SERVER_LOG.length();
		press(WIDGET_ID_RESUME, ST_DOWNLOADING_SPECIAL);
		drawUntil(ST_PREPARING);
		assertTrue(serverLog().substring((int)mark).contains(" bytes=" + cut + "-\n"));
		assertPackSaved();
	}

	/** A server that sends no length and the whole pack for a range: Resume saves the pack anew. */
	@Test
	public void resumeFromAServerThatSendsTheWholePack() throws Exception
	{
		interruptedIn(1);
		HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		plain.createContext("/", e -> { e.sendResponseHeaders(200, 0); e.getResponseBody().write(pack); e.close(); });
		plain.start();
		try
		{
			GameLet.instance.m_nativeProperties.put(GameLet.KEY_SPECIAL_FILE_URL, "http://localhost:" + plain.getAddress().getPort() + "/pack.big");
			press(WIDGET_ID_RESUME, ST_DOWNLOADING_SPECIAL);
			drawUntil(ST_PREPARING);
			assertPackSaved();
		}
		finally
		{
			plain.stop(0);
		}
	}

	/** With the pack already there: Play or Delete; Delete asks first, then tells the result. */
	@Test
	public void deleteRemovesThePack() throws Exception
	{
		launch(0);
		Host.installResources();
		Host.draw();
		Host.draw();
		assertEquals(ST_PLAY_DELETE_PROMPT, state());
		press(WIDGET_ID_DELETE, ST_DELETE_CONFIRM);
		press(WIDGET_ID_DELETE_NO, ST_PLAY_DELETE_PROMPT);
		press(WIDGET_ID_DELETE, ST_DELETE_CONFIRM);
		press(WIDGET_ID_DELETE_YES, ST_DELETE_MESSAGE);
		assertEquals(GluUtil.getString(R.string.IDS_DELETE_SUCCESS), ResFileDownloadView.instance.m_deleteMessage);
		assertFalse(new File(GluUtil.getDiskFilename()).exists() || saved(0).exists() || saved(sizes.length - 1).exists());
		Host.tap(ResFileDownloadView.instance, 10, 200);
		Host.draw();
		assertTrue(GameLet.instance.isFinishing());
	}
}
