package com.nordanix.googleiap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.GluGoogleIAP;

/**
 * Receives the store's broadcasts (notify, response code, purchase state changed) and starts
 * GluGoogleIAP with each, extras unchanged. A notify becomes a request for the purchase
 * information.
 */
public class BillingReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
		{
			action = "com.nordanix.googleiap.GET_PURCHASE_INFORMATION";
		}
		Intent command = new Intent(action);
		command.setClass(context, GluGoogleIAP.class);
		command.putExtras(intent);
		context.startService(command);
	}
}
