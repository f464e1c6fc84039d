/*
 * Stand-in for OpenFeint's User, which cannot be had here: a player, by name.
 */
package com.openfeint.api.resource;

public class User
{
	public String name;

	public User(String name)
	{
		this.name = name;
	}
}
