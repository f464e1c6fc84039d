/*
 * Stand-in for Tapjoy's TapjoyLog, which cannot be had here. The stand-ins write no log; the
 * setting is only kept.
 */
package com.tapjoy;

public class TapjoyLog
{
	public static boolean enabled = false;

	public static void enableLogging(boolean enable)
	{
		enabled = enable;
	}
}
