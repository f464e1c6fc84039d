/*
 * Stand-in for OpenFeint's OpenFeintDelegate, which cannot be had here: what the game is told by
 * the OpenFeint stand-in. Each call does nothing unless the game overrides it.
 */
package com.openfeint.api;

import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;

public abstract class OpenFeintDelegate
{
	public void onDashboardDisappear()
	{
	}

	public void userLoggedIn(CurrentUser user)
	{
	}

	public void userLoggedOut(User user)
	{
	}
}
