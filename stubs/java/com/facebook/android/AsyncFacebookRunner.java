/*
 * Stand-in for the Facebook SDK's AsyncFacebookRunner, which cannot be had here. It answers Graph
 * requests on a thread of its own, as the real runner does over the network, with the JSON that the
 * Graph API gives: "me" is the account in Facebook.userId / userName, "me/friends" lists
 * Facebook.friends under "data". Without a session or an account, or for another path, the answer
 * is a Graph error object.
 */
package com.facebook.android;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncFacebookRunner
{
	public interface RequestListener
	{
		void onComplete(String response);
	}

	private final Facebook m_facebook;

	public AsyncFacebookRunner(Facebook fb)
	{
		m_facebook = fb;
	}

	public void request(final String graphPath, final RequestListener listener)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				listener.onComplete(answer(graphPath));
			}
		}.start();
	}

	private String answer(String graphPath)
	{
		try
		{
			String uid = Facebook.userId;
			String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
			if (!m_facebook.isSessionValid() || uid == null)
			{
				return error("OAuthException", "An active access token must be used.");
			}
			if (path.equals("me"))
			{
				return new JSONObject().put("id", uid).put("name", Facebook.userName).toString();
			}
			if (path.equals("me/friends"))
			{
				JSONArray data = new JSONArray();
				synchronized (Facebook.friends)
				{
					for (Map.Entry<String, String> f : Facebook.friends.entrySet())
					{
						data.put(new JSONObject().put("id", f.getKey()).put("name", f.getValue()));
					}
				}
				return new JSONObject().put("data", data).toString();
			}
			return error("GraphMethodException", "Unsupported request: " + graphPath);
		}
		catch (Exception e)
		{
			return e.toString();
		}
	}

	private static String error(String type, String message) throws Exception
	{
		return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString();
	}
}
