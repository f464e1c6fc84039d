/*
 * Stand-in for the Facebook SDK's Facebook class (sign-in and the posting dialog), which cannot be
 * had here: there is no Facebook app, web dialog or Graph server. The account signed in on this
 * device and its friends are the static fields below, which a test or the start sets; posts made
 * through the dialog are kept in posts. Sign-in and dialogs answer through the DialogListener on
 * the main thread, as a screen's result would.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class Facebook
{
	public interface DialogListener
	{
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	/** The account signed in on this device, or null: then sign-in is cancelled. */
	public static String userId = null;
	public static String userName = null;
	/** The account's friends, id to name, in the order the Graph answer lists them. */
	public static final Map<String, String> friends = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/** Every post made through dialog(): its parameters, with "action" and "post_id" added. */
	public static final Vector<Bundle> posts = new Vector<Bundle>();
	/** When set, the user cancels every dialog. */
	public static boolean cancelDialogs = false;

	private final String m_appId;
	private String m_accessToken = null;
	private DialogListener m_authorizeListener = null;
	private final Handler m_mainHandler = new Handler(Looper.getMainLooper());

	public Facebook(String appId)
	{
		m_appId = appId;
	}

	/**
	 * Signs in the device's account. The result reaches authorizeCallback on the main thread, as the
	 * sign-in screen's activity result would.
	 */
	public void authorize(Activity activity, DialogListener listener)
	{
		m_authorizeListener = listener;
		final Intent data = new Intent();
		final int resultCode = userId == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
		if (userId != null)
		{
			data.putExtra("access_token", m_appId + "|" + userId + "|" + UUID.randomUUID());
		}
		m_mainHandler.post(new Runnable()
		{
			public void run()
			{
				authorizeCallback(0, resultCode, data);
			}
		});
	}

	/**
	 * Ends the pending sign-in with a sign-in screen's result. The activity routes results here by its
	 * own request code, so the code is not checked. A token completes it, an "error" extra fails it,
	 * anything else cancels it.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
		DialogListener listener = m_authorizeListener;
		if (listener == null)
		{
			return;
		}
		m_authorizeListener = null;
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null)
		{
			m_accessToken = data.getStringExtra("access_token");
			listener.onComplete(data.getExtras());
		}
		else if (data != null && data.getStringExtra("error") != null)
		{
			listener.onError(new DialogError(data.getStringExtra("error")));
		}
		else
		{
			listener.onCancel();
		}
	}

	public boolean isSessionValid()
	{
		return m_accessToken != null;
	}

	/** Ends the session; the answer is "true" when there was one to end. */
	public String logout(Context context)
	{
		String ret = String.valueOf(m_accessToken != null);
		m_accessToken = null;
		return ret;
	}

	/**
	 * Posts with the given parameters, as the user would by confirming the dialog, and answers with
	 * the new post's id; with cancelDialogs set, the user cancels instead. Without a session the
	 * post is refused with a FacebookError.
	 */
	public void dialog(Context context, final String action, Bundle parameters, final DialogListener listener)
	{
		final Bundle post = new Bundle(parameters);
		m_mainHandler.post(new Runnable()
		{
			public void run()
			{
				String uid = userId;
				if (cancelDialogs)
				{
					listener.onCancel();
					return;
				}
				if (!isSessionValid() || uid == null)
				{
					listener.onFacebookError(new FacebookError("No active session for " + action));
					return;
				}
				Bundle values = new Bundle();
				values.putString("post_id", uid + "_" + (posts.size() + 1));
				post.putString("action", action);
				post.putString("post_id", values.getString("post_id"));
				posts.addElement(post);
				listener.onComplete(values);
			}
		});
	}
}
