/*
 * Stand-in for PlayHaven's content request (the content unit of a placement), which cannot be had
 * here: send() records it in PHConstants.requests. No content is shown.
 */
package com.playhaven.src.publishersdk.content;

import android.content.Context;

import com.playhaven.src.common.PHConstants;

public class PHPublisherContentRequest
{
	public String placement = null;
	public boolean overlayImmediately = false;

	public PHPublisherContentRequest(Object delegate, Context context)
	{
	}

	public void setOverlayImmediately(boolean overlay)
	{
		overlayImmediately = overlay;
	}

	public void send()
	{
		PHConstants.requests.addElement("content " + PHConstants.token + " " + placement);
	}
}
