/*
 * Stand-in for the AdMarvel ad network, which cannot be had here. Like the other providers that do
 * nothing here, it is a GluAds.DummyAds: it shows no ads, and it carries AdMarvel's network id.
 */
package com.nordanix.android;

public class GluAdMarvel extends GluAds.DummyAds
{
	public GluAdMarvel()
	{
		id = GluAds.AD_NETWORK_ADMARVEL;
	}
}
