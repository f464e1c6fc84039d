/*
 * Abstract receiver of the store's answers: subclasses implement the four callbacks, which
 * ResponseHandler calls, while startBuyPageActivity posts the store's pending intent to the
 * handler so the activity launches the purchase page on that handler's thread.
 */
package com.nordanix.googleiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.nordanix.android.Debug;
import com.nordanix.android.GluGoogleIAP;

/**
 * Receives the store's answers through ResponseHandler once registered there. The activity shows
 * the store's purchase page, on the handler's thread.
 */
public abstract class PurchaseObserver
{
	private final Activity m_activity;
	private final Handler m_handler;

	public PurchaseObserver(Activity activity, Handler handler)
	{
		m_activity = activity;
		m_handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	/**
	 * ResponseHandler always passes a quantity of 1, since each order is one item.
	 */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(GluGoogleIAP.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(GluGoogleIAP.RestoreTransactions request, Consts.ResponseCode responseCode);

	void startBuyPageActivity(final PendingIntent pendingIntent, final Intent intent)
	{
		m_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The zeros leave the fill-in intent's flags unchanged; a failed send is only
					// logged, so no callback learns of it.
					m_activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
				}
				catch (IntentSender.SendIntentException e)
				{
					Debug.log("Could not show the purchase page.", e);
				}
			}
		});
	}
}
