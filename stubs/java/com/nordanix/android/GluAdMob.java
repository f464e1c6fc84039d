/*
 * Stand-in for the AdMob ad network, which cannot be had here. Like the other providers that do
 * nothing here, it is a GluAds.DummyAds: it shows no ads, and it carries AdMob's network id.
 */
package com.nordanix.android;

public class GluAdMob extends GluAds.DummyAds
{
	public GluAdMob()
	{
		id = GluAds.AD_NETWORK_ADMOB;
	}
}
