/*
 * Stand-in for OpenFeint's CurrentUser, which cannot be had here: the player logged in.
 */
package com.openfeint.api.resource;

public class CurrentUser extends User
{
	public CurrentUser(String name)
	{
		super(name);
	}
}
