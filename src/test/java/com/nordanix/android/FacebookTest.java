package com.nordanix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Facebook as native drives it (GluJNICallback.facebookEvent) with the Facebook stand-in's account
 * and friends; what reaches native is read from the native stand-in's log. Friend pictures are
 * fetched from graph.facebook.com through an HTTP proxy setting that points at a server here.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	static final String STATUS_LOGGED_IN = "javaToNativeFacebook 4 1 null null";
	static final String PIC_DONE = "javaToNativeFacebook 11 0 null null";
	static final byte[] PNG = { (byte)0x89, 'P', 'N', 'G', 1, 2 }, JPG = { (byte)0xFF, (byte)0xD8, 3, 4 }, GIF = "GIF89a".getBytes();

	HttpServer server;
	final Map<String, ArrayDeque<byte[]>> pictures = new HashMap<>();
	final List<String> asked = new Vector<>();

	@Before
	public void setUp() throws Exception
	{
		Host.enterGame();
		Facebook.userId = "1001";
		Facebook.userName = "Ann Player";
		Facebook.friends.put("2001", "Bob One");
		Facebook.friends.put("2002", "Cy Two");
		fb(GluFBConnect.FACEBOOK_EVENT_SET_APP_ID, "4242");
	}

	@After
	public void tearDown()
	{
		Facebook.userId = Facebook.userName = null;
		Facebook.friends.clear();
		Facebook.posts.clear();
		Facebook.cancelDialogs = false;
		Settings.ONLINE_PLAY_DISABLED = false;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (server != null)
		{
			server.stop(0);
		}
	}

	static int fb(int event, String s)
	{
		return GluJNICallback.facebookEvent(event, 0, null, s == null ? null : s.toCharArray());
	}

	/** Runs the main looper and the GL thread until the native log since mark holds the line. */
	static String await(long mark, String line) throws Exception
	{
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			Host.idle();
			Host.drainGL();
			String log = "\n" + Host.logSince(mark);
			if (log.contains("\n" + line + "\n"))
			{
				return log;
			}
		}
		throw new AssertionError(line + " did not reach native:\n" + Host.logSince(mark));
	}

	static void login() throws Exception
	{
		long mark = Host.mark();
		fb(GluFBConnect.FACEBOOK_EVENT_LOGIN, null);
		await(mark, STATUS_LOGGED_IN);
	}

	static void loadFriends() throws Exception
	{
		long mark = Host.mark();
		fb(GluFBConnect.FACEBOOK_EVENT_REQUEST_LOAD_FRIENDS, null);
		await(mark, "javaToNativeFacebook 9 2 null [4]|2001|Bob One|2002|Cy Two");
	}

	/** Serves each uid's pictures in turn (the last one again and again; empty: 404) as the proxy. */
	void servePictures() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			asked.add(x.getRequestURI().toString());
			ArrayDeque<byte[]> q = pictures.get(x.getRequestURI().getPath().split("/")[1]);
			byte[] b = q.size() > 1 ? q.poll() : q.peek();
			x.sendResponseHeaders(b.length == 0 ? 404 : 200, b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	/** With the app id set: sign-in (uid and name, then logged in), the session check, logout. */
	@Test
	public void loginLogoutAndSession() throws Exception
	{
		assertEquals(0, fb(GluFBConnect.FACEBOOK_EVENT_SESSION_VALID, null));
		long mark = Host.mark();
		fb(GluFBConnect.FACEBOOK_EVENT_LOGIN, null);
		String log = await(mark, STATUS_LOGGED_IN);
		assertTrue(log, log.contains("\njavaToNativeFacebook 6 0 1001 null\njavaToNativeFacebook 8 0 null [1]|Ann Player\n" + STATUS_LOGGED_IN));
		assertEquals(1, fb(GluFBConnect.FACEBOOK_EVENT_SESSION_VALID, null));
		mark = Host.mark();
		fb(GluFBConnect.FACEBOOK_EVENT_LOGOUT, null);
		assertTrue(("\n" + Host.logSince(mark)).contains("\njavaToNativeFacebook 12 1 null null\n"));
		assertEquals(0, fb(GluFBConnect.FACEBOOK_EVENT_SESSION_VALID, null));
	}

	@Test
	public void userInfo() throws Exception
	{
		login();
		Facebook.userName = "Ann Renamed";
		long mark = Host.mark();
		fb(GluFBConnect.FACEBOOK_EVENT_REQUEST_USER_INFO, "me");
		String log = await(mark, STATUS_LOGGED_IN);
		assertTrue(log, log.contains("\njavaToNativeFacebook 6 0 1001 null\njavaToNativeFacebook 8 0 null [1]|Ann Renamed\n"));
	}

	/** The friends' uids and names, then a name by uid (an unknown uid answers null). */
	@Test
	public void friendsAndNameByUid() throws Exception
	{
		login();
		loadFriends();
		long mark = Host.mark();
		fb(GluFBConnect.FACEBOOK_EVENT_REQUEST_FRIEND_NAME_FROM_UID, "2002");
		fb(GluFBConnect.FACEBOOK_EVENT_REQUEST_FRIEND_NAME_FROM_UID, "3003");
		assertTrue(("\n" + Host.logSince(mark)).contains("\njavaToNativeFacebook 10 0 Cy Two null\njavaToNativeFacebook 10 0 null null\n"));
	}

	/** A friend's picture of the size asked for lands in the fb folder under the uid; 9 frees them. */
	@Test
	public void friendPictures() throws Exception
	{
		pictures.put("2001", new ArrayDeque<>(Arrays.asList(PNG)));
		servePictures();
		login();
		loadFriends();
		fb(GluFBConnect.FACEBOOK_EVENT_SET_NEXT_FRIEND_REQUEST_SIZE, "normal");
		long mark = Host.mark();
		fb(GluFBConnect.FACEBOOK_EVENT_REQUEST_FRIEND_PICS, "2001");
		await(mark, PIC_DONE);
		File dir = new File(GluUtil.getFacebookSaveDirectory());
		assertEquals(Arrays.asList("http://graph.facebook.com/2001/picture?type=normal"), asked);
		assertArrayEquals(PNG, Files.readAllBytes(new File(dir, "2001.png").toPath()));
		fb(GluFBConnect.FACEBOOK_EVENT_FREE_ALL_FRIEND_PICS, null);
		assertEquals(0, dir.list().length);
	}

	/** A failed fetch is tried again; an unsupported picture gives the default; both reach native. */
	@Test
	public void friendPictureRetryAndDefault() throws Exception
	{
		pictures.put("2001", new ArrayDeque<>(Arrays.asList(new byte[0], JPG)));
		pictures.put("2002", new ArrayDeque<>(Arrays.asList(GIF)));
		servePictures();
		login();
		loadFriends();
		long mark = Host.mark();
		fb(GluFBConnect.FACEBOOK_EVENT_REQUEST_FRIEND_PICS, "2001");
		fb(GluFBConnect.FACEBOOK_EVENT_REQUEST_FRIEND_PICS, "2002");
		String log = await(mark, PIC_DONE);
		assertEquals(log, log.indexOf(PIC_DONE), log.lastIndexOf(PIC_DONE));
		assertEquals(3, asked.size());
		File dir = new File(GluUtil.getFacebookSaveDirectory());
		assertArrayEquals(JPG, Files.readAllBytes(new File(dir, "2001.jpg").toPath()));
		assertArrayEquals(GameLet.instance.getResources().openRawResource(R.raw.fbdefault).readAllBytes(),
			Files.readAllBytes(new File(dir, "2002.png").toPath()));
	}

	/** The queued wall post and the queued friend post reach Facebook; native hears success. */
	@Test
	public void queuedPosts() throws Exception
	{
		login();
		long mark = Host.mark();
		fb(GluFBConnect.FACEBOOK_EVENT_QUEUE_FEED_PROMPT, "Say something");
		fb(GluFBConnect.FACEBOOK_EVENT_QUEUE_FEED_HEADER, "New record");
		fb(GluFBConnect.FACEBOOK_EVENT_QUEUE_FEED_BODY, "Ann scored 900");
		fb(GluFBConnect.FACEBOOK_EVENT_SUBMIT_QUEUED_FEED, null);
		await(mark, "javaToNativeFacebook 5 1 null null");
		Bundle wall = Facebook.posts.get(0);
		assertEquals("stream.publish Say something New record Ann scored 900", wall.getString("action") + " " + wall.getString("user_message_prompt")
			+ " " + wall.getString("caption") + " " + wall.getString("description"));
		mark = Host.mark();
		fb(GluFBConnect.FACEBOOK_EVENT_QUEUE_FRIEND_MESSAGE, "Beat me, Bob");
		fb(GluFBConnect.FACEBOOK_EVENT_QUEUE_FRIEND_UID, "2001");
		fb(GluFBConnect.FACEBOOK_EVENT_QUEUE_FRIEND_LINK, "http://game.example/");
		fb(GluFBConnect.FACEBOOK_EVENT_QUEUE_FRIEND_TEXT_FOR_LINK, "Play now");
		fb(GluFBConnect.FACEBOOK_EVENT_QUEUE_FRIEND_IMAGE_URL, "");
		fb(GluFBConnect.FACEBOOK_EVENT_SUBMIT_QUEUED_FRIEND_FEED, null);
		await(mark, "javaToNativeFacebook 5 1 null null");
		Bundle friend = Facebook.posts.get(1);
		assertEquals("Beat me, Bob 2001", friend.getString("message") + " " + friend.getString("target_id"));
		assertTrue(friend.getString("action_links"), friend.getString("action_links").contains("Play now"));
		assertTrue(friend.getString("attachment"), friend.getString("attachment").contains("http://game.example/"));
	}

	/** The plain feed (4) posts native's text; the invite (5) splits message~uids. */
	@Test
	public void feedAndInvite() throws Exception
	{
		login();
		fb(GluFBConnect.FACEBOOK_EVENT_SEND_FEED, "Hello wall");
		Host.idle();
		fb(GluFBConnect.FACEBOOK_EVENT_SEND_INVITE, "Play with me~2001,2002");
		Host.idle();
		assertEquals(2, Facebook.posts.size());
		assertEquals("Hello wall", Facebook.posts.get(0).getString("message"));
		assertEquals("Play with me 2001,2002", Facebook.posts.get(1).getString("message") + " " + Facebook.posts.get(1).getString("uid"));
	}

	/** Sign-in again while signed in succeeds again; without an account it is cancelled; with an error or offline it fails. */
	@Test
	public void loginPaths() throws Exception
	{
		login();
		login();
		Facebook.userId = null;
		long mark = Host.mark();
		fb(GluFBConnect.FACEBOOK_EVENT_LOGIN, null);
		await(mark, "javaToNativeFacebook 4 2 null null");
		// A sign-in that Facebook ends with an error fails.
		mark = Host.mark();
		GluFBConnect.instance.login();
		GluFBConnect.instance.onFacebookError(new FacebookError("denied"));
		await(mark, "javaToNativeFacebook 4 5 null null");
		Settings.ONLINE_PLAY_DISABLED = true;
		mark = Host.mark();
		fb(GluFBConnect.FACEBOOK_EVENT_LOGIN, null);
		await(mark, "javaToNativeFacebook 4 5 null null");
	}

	/** Graph requests that fail (the account is gone) tell native: no friends, login failed. */
	@Test
	public void failedRequests() throws Exception
	{
		login();
		Facebook.userId = null;
		long mark = Host.mark();
		fb(GluFBConnect.FACEBOOK_EVENT_REQUEST_LOAD_FRIENDS, null);
		await(mark, "javaToNativeFacebook 9 0 null null");
		fb(GluFBConnect.FACEBOOK_EVENT_REQUEST_USER_INFO, "me");
		await(mark, "javaToNativeFacebook 4 5 null null");
	}

	/** A cancelled post reports 2; a refused one reports 3 and shows the post-failed notice. */
	@Test
	public void postCancelledAndFailed() throws Exception
	{
		login();
		Facebook.cancelDialogs = true;
		long mark = Host.mark();
		fb(GluFBConnect.FACEBOOK_EVENT_SUBMIT_QUEUED_FEED, null);
		await(mark, "javaToNativeFacebook 5 2 null null");
		Facebook.cancelDialogs = false;
		Facebook.userId = null;
		fb(GluFBConnect.FACEBOOK_EVENT_QUEUE_FRIEND_MESSAGE, "Beat me, Bob");
		fb(GluFBConnect.FACEBOOK_EVENT_QUEUE_FRIEND_UID, "2001");
		fb(GluFBConnect.FACEBOOK_EVENT_SUBMIT_QUEUED_FRIEND_FEED, null);
		await(mark, "javaToNativeFacebook 5 3 null null");
		assertEquals(0, Facebook.posts.size());
		assertEquals(GluUtil.getString(R.string.IDS_FACEBOOK_POST_TO_WALL_FAILED),
			shadowOf(GameLet.instance.m_modalDialog).getMessage().toString());
	}
}
