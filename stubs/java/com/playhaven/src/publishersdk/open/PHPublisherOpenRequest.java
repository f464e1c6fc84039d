/*
 * Stand-in for PlayHaven's open request (the game's start reported to PlayHaven), which cannot be
 * had here: send() records it in PHConstants.requests.
 */
package com.playhaven.src.publishersdk.open;

import com.playhaven.src.common.PHConstants;

public class PHPublisherOpenRequest
{
	public void send()
	{
		PHConstants.requests.addElement("open " + PHConstants.token);
	}
}
