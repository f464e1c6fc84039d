/*
 * Stand-in for the Facebook SDK's DialogError, which cannot be had here: a sign-in or dialog screen
 * that failed. The Facebook stand-in hands it to DialogListener.onError.
 */
package com.facebook.android;

public class DialogError extends Exception
{
	public DialogError(String message)
	{
		super(message);
	}
}
