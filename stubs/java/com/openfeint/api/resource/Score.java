/*
 * Stand-in for OpenFeint's Score, which cannot be had here: submitTo adds the score to
 * OpenFeint.scores under the leaderboard's id while a player is logged in.
 */
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.Vector;

public class Score
{
	public static abstract class SubmitToCB
	{
	}

	public final long score;

	public Score(long score)
	{
		this.score = score;
	}

	public void submitTo(Leaderboard leaderboard, SubmitToCB cb)
	{
		if (OpenFeint.isUserLoggedIn())
		{
			synchronized (OpenFeint.scores)
			{
				if (!OpenFeint.scores.containsKey(leaderboard.id))
				{
					OpenFeint.scores.put(leaderboard.id, new Vector<Long>());
				}
				OpenFeint.scores.get(leaderboard.id).addElement(score);
			}
		}
	}
}
