/*
 * Stand-in for OpenFeint's Leaderboard, which cannot be had here: a leaderboard, by id.
 */
package com.openfeint.api.resource;

public class Leaderboard
{
	public final String id;

	public Leaderboard(String id)
	{
		this.id = id;
	}
}
