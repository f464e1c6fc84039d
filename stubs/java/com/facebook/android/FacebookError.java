/*
 * Stand-in for the Facebook SDK's FacebookError, which cannot be had here: an error the service
 * answers with. The Facebook stand-in hands it to DialogListener.onFacebookError.
 */
package com.facebook.android;

public class FacebookError extends Exception
{
	public FacebookError(String message)
	{
		super(message);
	}
}
