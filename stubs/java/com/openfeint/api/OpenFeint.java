/*
 * Stand-in for OpenFeint (player account, achievements and leaderboards), which cannot be had
 * here. initialize logs in the account named by playerName, which a test or the start sets (no
 * login while it is null), and tells the delegate. The service's records are kept here while a
 * player is logged in: scores per leaderboard id, achievement progression (percent) and unlocked
 * achievements per achievement id.
 */
package com.openfeint.api;

import android.content.Context;

import com.openfeint.api.resource.CurrentUser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class OpenFeint
{
	public static String playerName = null;
	public static final Hashtable<String, Vector<Long>> scores = new Hashtable<String, Vector<Long>>();
	public static final Hashtable<String, Float> progression = new Hashtable<String, Float>();
	public static final Set<String> unlocked = Collections.synchronizedSet(new HashSet<String>());

	private static CurrentUser sm_currentUser = null;

	public static void initialize(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate)
	{
		if (playerName != null)
		{
			sm_currentUser = new CurrentUser(playerName);
			delegate.userLoggedIn(sm_currentUser);
		}
	}

	public static boolean isUserLoggedIn()
	{
		return sm_currentUser != null;
	}

	public static CurrentUser getCurrentUser()
	{
		return sm_currentUser;
	}
}
