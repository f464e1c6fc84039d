package com.nordanix.googleiap;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.Debug;
import com.nordanix.android.GluGoogleIAP;

/**
 * Passes the store's answers to the one registered PurchaseObserver. With none registered, an
 * answer is dropped.
 */
public class ResponseHandler
{
	private static PurchaseObserver sm_purchaseObserver = null;

	public static synchronized void register(PurchaseObserver observer)
	{
		sm_purchaseObserver = observer;
	}

	/**
	 * Clears the registered observer, whatever is passed (shutting down passes null).
	 */
	public static synchronized void unregister(PurchaseObserver observer)
	{
		sm_purchaseObserver = null;
	}

	private static synchronized PurchaseObserver getObserver()
	{
		return sm_purchaseObserver;
	}

	public static void checkBillingSupportedResponse(boolean supported)
	{
		PurchaseObserver observer = getObserver();
		if (observer != null)
		{
			observer.onBillingSupported(supported);
		}
	}

	/**
	 * Launches the store's purchase page.
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent)
	{
		PurchaseObserver observer = getObserver();
		if (observer == null)
		{
			Debug.log("No observer to show the purchase page.");
			return;
		}
		observer.startBuyPageActivity(pendingIntent, intent);
	}

	/**
	 * Runs on the caller's thread, so the purchase is logged before its notification is
	 * confirmed. Each order is one item.
	 */
	public static void purchaseResponse(Context context, Consts.PurchaseState purchaseState, String productId,
			String orderId, long purchaseTime, String developerPayload)
	{
		PurchaseObserver observer = getObserver();
		if (observer != null)
		{
			observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
		}
	}

	public static void responseCodeReceived(Context context, GluGoogleIAP.RequestPurchase request,
			Consts.ResponseCode responseCode)
	{
		PurchaseObserver observer = getObserver();
		if (observer != null)
		{
			observer.onRequestPurchaseResponse(request, responseCode);
		}
	}

	public static void responseCodeReceived(Context context, GluGoogleIAP.RestoreTransactions request,
			Consts.ResponseCode responseCode)
	{
		PurchaseObserver observer = getObserver();
		if (observer != null)
		{
			observer.onRestoreTransactionsResponse(request, responseCode);
		}
	}
}
