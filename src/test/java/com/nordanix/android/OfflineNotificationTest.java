package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Reminders native schedules through GluJNICallback.notificationEvent, posted by the ONM service. */
@RunWith(RobolectricTestRunner.class)
public class OfflineNotificationTest
{
	private static final int ADD = 1, REMOVE = 2, CLEAR = 3, FROM_NOW = 5, REMOVE_PAYLOAD = 9, ON = 10, OFF = 11, STATUS = 12;

	private static int ev(int e, long at, long expires, String message, String payload)
	{
		return GluJNICallback.notificationEvent(e, at, expires, message == null ? null : message.toCharArray(),
			payload == null ? null : payload.toCharArray());
	}

	/**
	 * The host's part: Android creates the service that GameLet or the receiver asked it to start.
	 * Returns once its thread's first tick is over and it sleeps.
	 */
	private static void service() throws InterruptedException
	{
		Intent i = shadowOf(GluApplication.instance).getNextStartedService();
		assertEquals(OfflineNotificationManager.class.getName(), i.getComponent().getClassName());
		Robolectric.buildService(OfflineNotificationManager.class, i).create();
		for (int n = 0; n < 400 && thread().getState() != Thread.State.TIMED_WAITING; n++)
		{
			Thread.sleep(50);
		}
	}

	private static Thread thread()
	{
		return ReflectionHelpers.getField(OfflineNotificationManager.instance, "m_notificationThread");
	}

	/** The thread polls the queue every 20 s; waking it from that sleep stands for the time passing. */
	private static void wake()
	{
		thread().interrupt();
	}

	/** The process ends: the service's thread stops and its instance is gone. */
	@After
	public void kill() throws InterruptedException
	{
		if (OfflineNotificationManager.instance != null)
		{
			Thread t = thread();
			OfflineNotificationManager.instance.destroyNotificationThread();
			t.interrupt();
			t.join(20000);
			OfflineNotificationManager.instance = null;
		}
	}

	/** The texts of the notifications posted, sorted, once there are n (at most 20 s). */
	private static List<String> posted(int n) throws InterruptedException
	{
		NotificationManager nm = (NotificationManager)GluApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 400 && shadowOf(nm).size() < n; i++)
		{
			Thread.sleep(50);
		}
		List<String> texts = new ArrayList<String>();
		for (Notification not : shadowOf(nm).getAllNotifications())
		{
			texts.add(not.extras.getString(Notification.EXTRA_TEXT));
		}
		Collections.sort(texts);
		return texts;
	}

	/** Waits until the thread has emptied the saved queue (app_etc/onm). */
	private static void processed() throws InterruptedException
	{
		File f = new File(GluUtil.getSecureSaveDirectory() + "onm");
		for (int i = 0; i < 400 && f.length() > 0; i++)
		{
			Thread.sleep(50);
		}
		assertEquals(0, f.length());
	}

	/** In the game a due message is tossed while the game is in front and posted while it is paused. */
	@Test
	public void dueMessageIsPostedWhilePausedNotInFront() throws Exception
	{
		Host.enterGame();
		service();
		ev(ON, 0, 0, null, null);
		assertEquals(1, ev(FROM_NOW, 0, 0, "In front", null));
		wake();
		processed();
		assertEquals(0, posted(0).size());
		Host.controller.pause();
		ev(FROM_NOW, 1000, 0, "Come back", null);
		wake();
		assertEquals("[Come back]", posted(1).toString());
		Notification not = shadowOf((NotificationManager)GluApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Game", not.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(GameLet.class.getName(), shadowOf(not.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** The game's quit leaves a switched-on service running, which posts with no game. */
	@Test
	public void dueMessageIsPostedAfterTheGameQuits() throws Exception
	{
		Host.start();
		service();
		ev(ON, 0, 0, null, null);
		ev(FROM_NOW, 1000, 0, "Come back", null);
		Host.controller.pause().stop().destroy();
		assertNull(GameLet.instance);
		wake();
		assertEquals("[Come back]", posted(1).toString());
	}

	/** Clear all, removal by message and time, by payload; removing what is not queued answers 0. */
	@Test
	public void removeOneAndClearAll() throws Exception
	{
		Host.start();
		service();
		long at = System.currentTimeMillis() + 500;
		ev(ADD, at, 0, "Cleared", null);
		assertEquals(1, ev(CLEAR, 0, 0, null, null));
		ev(ADD, at, 0, "Stays", null);
		ev(ADD, at, 0, "By id", null);
		ev(ADD, at, 0, "By payload", "p");
		assertEquals(1, ev(REMOVE, at, 0, "By id", null));
		assertEquals(0, ev(REMOVE, at, 0, "By id", null));
		ev(REMOVE_PAYLOAD, 0, 0, null, "p");
		wake();
		processed();
		assertEquals("[Stays]", posted(1).toString());
	}

	/** A time already past is posted at the next tick; one past its expiry is dropped unposted. */
	@Test
	public void pastTimeIsPostedUnlessExpired() throws Exception
	{
		Host.start();
		service();
		long now = System.currentTimeMillis();
		ev(ADD, now - 60000, now - 1, "Expired", null);
		ev(ADD, now - 60000, 0, "Late", null);
		wake();
		processed();
		assertEquals("[Late]", posted(1).toString());
	}

	/** Off stops the service with a due message unposted; on again restarts it, it posts, and stays on at quit. */
	@Test
	public void offPostsNothingAndOnAgainDoes() throws Exception
	{
		Host.start();
		service();
		ev(ON, 0, 0, null, null);
		ev(FROM_NOW, 0, 0, "Come back", null);
		Thread t = thread();
		ev(OFF, 0, 0, null, null);
		assertNull(OfflineNotificationManager.instance);
		t.interrupt();
		t.join(20000);
		assertFalse(t.isAlive());
		assertEquals(0, posted(0).size());
		ev(ON, 0, 0, null, null);
		service();
		assertEquals("[Come back]", posted(1).toString());
		assertEquals(1, ev(STATUS, 0, 0, null, null));
		Host.controller.pause().stop().destroy();
		assertNotNull(OfflineNotificationManager.instance);
	}

	/** Screen on posts the due reminders at once, not at the next poll, each of those after a removed one too; shutdown unloads the service. */
	@Test
	public void screenOnPostsAtOnceAndShutdownUnloads() throws Exception
	{
		Host.start();
		service();
		long now = System.currentTimeMillis();
		ev(ADD, now - 3000, now - 1, "Expired", null);
		ev(ADD, now - 2000, 0, "Screen on", null);
		ev(ADD, now - 1000, 0, "Screen on too", null);
		GluApplication.instance.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle();
		assertEquals("[Screen on, Screen on too]", posted(0).toString());
		Thread t = thread();
		GluApplication.instance.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		Host.idle();
		assertNull(OfflineNotificationManager.instance);
		t.interrupt();
		t.join(20000);
		assertFalse(t.isAlive());
	}

	/** The queue (a removal included) and the switch outlive a restart, then a boot. */
	@Test
	public void queueAndSwitchSurviveRestartAndBoot() throws Exception
	{
		Host.start();
		service();
		ev(ON, 0, 0, null, null);
		ev(FROM_NOW, 0, 0, "Restart", "a");
		ev(FROM_NOW, 0, 0, "Removed", "b");
		ev(REMOVE_PAYLOAD, 0, 0, null, "b");
		kill();
		Host.start();
		service();
		processed();
		assertEquals("[Restart]", posted(1).toString());
		assertEquals(1, ev(STATUS, 0, 0, null, null));
		ev(FROM_NOW, 1000, 0, "Boot", null);
		kill();
		GameLet.instance = null;
		GluApplication.instance.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		service();
		processed();
		assertEquals("[Boot, Restart]", posted(2).toString());
	}
}
