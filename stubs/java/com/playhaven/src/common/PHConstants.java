/*
 * Stand-in for PlayHaven's PHConstants, which cannot be had here: it keeps the game's token and
 * secret and the app it runs in, and records every request that the request stand-ins send, in
 * order, as "open <token>" or "content <token> <placement>".
 */
package com.playhaven.src.common;

import android.content.Context;

import java.util.Vector;

public class PHConstants
{
	public static String token = null;
	public static String secret = null;
	/** The package of the app that findDeviceInfo was given. */
	public static String app = null;
	public static final Vector<String> requests = new Vector<String>();

	public static String getSDKVersion()
	{
		return "stand-in";
	}

	public static void setKeys(String token, String secret)
	{
		PHConstants.token = token;
		PHConstants.secret = secret;
	}

	public static void findDeviceInfo(Context context)
	{
		app = context.getPackageName();
	}
}
