package com.facebook.android;

import org.json.JSONObject;

/**
 * Reads a Graph answer as a JSON object for GluFBConnect's requests and hands it to
 * onComplete(JSONObject). An answer that is no JSON object, or that carries an "error", ends the
 * request with wrapUp(false), so that the caller can release its runner and report the failure.
 */
public abstract class AsyncRequestListener implements AsyncFacebookRunner.RequestListener
{
	public void onComplete(String response)
	{
		JSONObject obj;
		try
		{
			obj = new JSONObject(response);
		}
		catch (Exception e)
		{
			wrapUp(false);
			return;
		}

		if (obj.has("error"))
		{
			wrapUp(false);
		}
		else
		{
			onComplete(obj);
		}
	}

	public abstract void onComplete(JSONObject obj);

	public abstract void wrapUp(boolean success);
}
