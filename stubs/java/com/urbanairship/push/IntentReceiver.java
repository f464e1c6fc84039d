/*
 * Stand-in for the push service's receiver; the push service cannot be had here. Turning push on
 * registers this install with the service, which hands the game the install's id (apid, made at
 * the first registration unless a test or the start has set it). Pushes reach it as broadcasts
 * with ACTION_PUSH_RECEIVED: the "alert" extra is the message and the other extras, as a JSON
 * object, are the payload; they reach the game only while push is on. ACTION_NOTIFICATION_OPENED
 * is a push's notification being opened: it starts the game, marked as launched by a push.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.nordanix.android.GluEmbeddedPush;

import java.util.UUID;

import org.json.JSONObject;

public class IntentReceiver extends BroadcastReceiver
{
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
	public static final String EXTRA_ALERT = "alert";

	/** The id that the service gives this install. */
	public static String apid = null;
	/** Whether the service sends pushes to this install. */
	public static boolean registered = false;

	public static void onApplicationCreate()
	{
		setEnabledDisabled();
	}

	/** Registers with the service when GluEmbeddedPush.ENABLED is set, and unregisters when not. */
	public static void setEnabledDisabled()
	{
		registered = GluEmbeddedPush.ENABLED;
		if (registered)
		{
			if (apid == null)
			{
				apid = UUID.randomUUID().toString();
			}
			GluEmbeddedPush.setUserAPID(apid);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (ACTION_PUSH_RECEIVED.equals(intent.getAction()) && registered)
		{
			JSONObject payload = new JSONObject();
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				for (String key : extras.keySet())
				{
					if (!key.equals(EXTRA_ALERT))
					{
						try
						{
							payload.put(key, String.valueOf(extras.get(key)));
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			GluEmbeddedPush.setPendingData(intent.getStringExtra(EXTRA_ALERT), payload.toString());
		}
		else if (ACTION_NOTIFICATION_OPENED.equals(intent.getAction()) && GluEmbeddedPush.sm_activityClass != null)
		{
			GluEmbeddedPush.setNotificationLaunchedGame(true);
			context.startActivity(new Intent(context, GluEmbeddedPush.sm_activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
