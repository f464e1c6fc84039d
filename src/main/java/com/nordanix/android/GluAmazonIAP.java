/*
 * Placeholder in-app purchase class that records its latest instance statically.
 */
package com.nordanix.android;

public class GluAmazonIAP extends IAP.DummyIAP
{
	public static GluAmazonIAP instance = null;

	public GluAmazonIAP()
	{
		instance = this;
	}
}
