/*
 * Stand-in for the AdSense ad network, which cannot be had here. Like the other providers that do
 * nothing here, it is a GluAds.DummyAds: it shows no ads, and it carries AdSense's network id.
 */
package com.nordanix.android;

public class GluAdSense extends GluAds.DummyAds
{
	public GluAdSense()
	{
		id = GluAds.AD_NETWORK_ADSENSE;
	}
}
