/*
 * Stand-in for Flurry's FlurryAgent (analytics), which cannot be had here. It tracks the session
 * (sessionKey is the running session's API key, null when none runs) and keeps what is logged in
 * a session: events as "<name> <parameters>", e.g. "EVENT_JAVA_START {long=0, string=}", and
 * errors as "<id>: <message> (<class>)". Outside a session nothing is kept.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public final class FlurryAgent
{
	public static String sessionKey = null;
	public static boolean logEnabled = false;
	public static final Vector<String> events = new Vector<String>();
	public static final Vector<String> errors = new Vector<String>();

	public static void setLogEnabled(boolean enabled)
	{
		logEnabled = enabled;
	}

	public static void onStartSession(Context context, String apiKey)
	{
		sessionKey = apiKey;
	}

	public static void onEndSession(Context context)
	{
		sessionKey = null;
	}

	public static void logEvent(String event, Map<String, String> parameters)
	{
		if (sessionKey != null)
		{
			events.addElement(event + " " + new TreeMap<String, String>(parameters));
		}
	}

	public static void onError(String errorId, String message, String errorClass)
	{
		if (sessionKey != null)
		{
			errors.addElement(errorId + ": " + message + " (" + errorClass + ")");
		}
	}
}
