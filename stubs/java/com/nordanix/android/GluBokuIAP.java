/*
 * Stand-in for the Boku carrier-billing provider, which cannot be had here. Like GluPaypal and
 * GluAmazonIAP it is an IAP.DummyIAP: nothing is bought, and the billing screen's result that
 * GameLet hands on is only logged.
 */
package com.nordanix.android;

import android.content.Intent;

public class GluBokuIAP extends IAP.DummyIAP
{
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Debug.log("GluBokuIAP.onActivityResult(" + requestCode + ", " + resultCode + ")");
	}
}
