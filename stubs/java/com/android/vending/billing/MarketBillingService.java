/*
 * STAND-IN for the store's billing service (the Android Market in-app billing service, API
 * version 1), which can't be had here; it is no part of the product. The start and the tests
 * register it with Robolectric for the intent "com.android.vending.billing.MarketBillingService.BIND".
 * It answers unpaid: billing is supported; the purchase page it hands out is left by the user, so
 * every purchase ends RESULT_USER_CANCELED; the purchase information and restored transactions
 * it sends hold no order. It signs them with a key of its own, which is not the app's key, so
 * nothing it sends verifies.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class MarketBillingService extends Service
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private static KeyPair sm_storeKeys = null;

	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private long m_nextRequestId = 1;

	private final IMarketBillingService.Stub m_binder = new IMarketBillingService.Stub()
	{
		@Override
		public Bundle sendBillingRequest(Bundle request)
		{
			return answer(request);
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return m_binder;
	}

	private synchronized Bundle answer(Bundle request)
	{
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if ("CHECK_BILLING_SUPPORTED".equals(method))
		{
			return response;
		}

		long requestId = m_nextRequestId++;
		if ("REQUEST_PURCHASE".equals(method))
		{
			Intent page = new Intent("com.android.vending.billing.PURCHASE");
			page.putExtra("ITEM_ID", request.getString("ITEM_ID"));
			response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(this, (int) requestId, page, PendingIntent.FLAG_IMMUTABLE));
			// The user leaves the purchase page without paying.
			broadcastResponseCode(packageName, requestId, RESULT_USER_CANCELED);
		}
		else if ("GET_PURCHASE_INFORMATION".equals(method) || "RESTORE_TRANSACTIONS".equals(method))
		{
			// Nothing was ever paid, so there is no order to tell of.
			broadcastPurchaseState(packageName, request.getLong("NONCE"));
			broadcastResponseCode(packageName, requestId, RESULT_OK);
		}
		else if ("CONFIRM_NOTIFICATIONS".equals(method))
		{
			broadcastResponseCode(packageName, requestId, RESULT_OK);
		}
		else
		{
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return response;
		}
		response.putLong("REQUEST_ID", requestId);
		return response;
	}

	private void broadcastResponseCode(String packageName, long requestId, int responseCode)
	{
		Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", responseCode);
		broadcast(intent, packageName);
	}

	private void broadcastPurchaseState(String packageName, long nonce)
	{
		String signedData;
		try
		{
			signedData = new JSONObject().put("nonce", nonce).put("orders", new JSONArray()).toString();
		}
		catch (Exception e)
		{
			return;
		}
		Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		intent.putExtra("inapp_signed_data", signedData);
		intent.putExtra("inapp_signature", sign(signedData));
		broadcast(intent, packageName);
	}

	/**
	 * Signs with the stand-in's own key pair, made on first use; the app's private key can't be had.
	 */
	private static synchronized String sign(String data)
	{
		try
		{
			if (sm_storeKeys == null)
			{
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				sm_storeKeys = generator.generateKeyPair();
			}
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(sm_storeKeys.getPrivate());
			signature.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Sent to the app's package from the main thread, as the store's broadcasts arrive there.
	 */
	private void broadcast(final Intent intent, String packageName)
	{
		intent.setPackage(packageName);
		m_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				sendBroadcast(intent);
			}
		});
	}
}
