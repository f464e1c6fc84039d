/*
 * Stand-in for OpenFeint's Achievement, which cannot be had here: while a player is logged in,
 * unlock adds the id to OpenFeint.unlocked (progression 100) and updateProgression raises
 * OpenFeint.progression for the id to the value given, which never goes down.
 */
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

public class Achievement
{
	public static abstract class UnlockCB
	{
	}

	public static abstract class UpdateProgressionCB
	{
	}

	public final String id;

	public Achievement(String id)
	{
		this.id = id;
	}

	public void unlock(UnlockCB cb)
	{
		if (OpenFeint.isUserLoggedIn())
		{
			OpenFeint.progression.put(id, 100.0f);
			OpenFeint.unlocked.add(id);
		}
	}

	public void updateProgression(float percent, UpdateProgressionCB cb)
	{
		if (OpenFeint.isUserLoggedIn())
		{
			synchronized (OpenFeint.progression)
			{
				Float old = OpenFeint.progression.get(id);
				OpenFeint.progression.put(id, Math.max(percent, old == null ? 0.0f : old));
			}
		}
	}
}
