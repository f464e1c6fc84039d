/*
 * Stand-in for OpenFeint's Dashboard, which cannot be had here: no screen opens; each call is
 * recorded in opened, as "dashboard", "achievements" or "leaderboard <id>".
 */
package com.openfeint.api.ui;

import java.util.Vector;

public class Dashboard
{
	public static final Vector<String> opened = new Vector<String>();

	public static void open()
	{
		opened.addElement("dashboard");
	}

	public static void openAchievements()
	{
		opened.addElement("achievements");
	}

	public static void openLeaderboard(String leaderboardId)
	{
		opened.addElement("leaderboard " + leaderboardId);
	}
}
