package com.nordanix.googleiap;

import android.util.Base64;

import com.nordanix.android.Debug;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks the store's purchase data: the store signs it with the app's private key, and only data
 * whose signature verifies with the app's public key, and whose nonce this app issued, is
 * believed. Nothing that fails either check is returned.
 */
public class Security
{
	/**
	 * The app's public key from the store (Base64 of the X.509 encoded RSA key). The project does
	 * not hold it, so while this is null no purchase data verifies.
	 */
	public static String BASE64_PUBLIC_KEY = null;

	private static final SecureRandom sm_random = new SecureRandom();
	private static final HashSet<Long> sm_knownNonces = new HashSet<Long>();

	/**
	 * One order of verified purchase data.
	 */
	public static class VerifiedPurchase
	{
		public Consts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;
	}

	public static long generateNonce()
	{
		long nonce = sm_random.nextLong();
		synchronized (sm_knownNonces)
		{
			sm_knownNonces.add(nonce);
		}
		return nonce;
	}

	public static void removeNonce(long nonce)
	{
		synchronized (sm_knownNonces)
		{
			sm_knownNonces.remove(nonce);
		}
	}

	private static boolean isNonceKnown(long nonce)
	{
		synchronized (sm_knownNonces)
		{
			return sm_knownNonces.contains(nonce);
		}
	}

	/**
	 * Verifies signature (Base64, SHA1withRSA) over signedData with BASE64_PUBLIC_KEY, then reads
	 * the orders. Returns null when there is no key, the signature does not verify, the nonce is
	 * not one of ours, or the data can't be read.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature)
	{
		if (signedData == null || signature == null || BASE64_PUBLIC_KEY == null)
		{
			Debug.log("Purchase data not verified: data, signature or public key missing.");
			return null;
		}

		try
		{
			byte[] keyBytes = Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT)))
			{
				Debug.log("Purchase data not verified: signature does not match.");
				return null;
			}

			JSONObject json = new JSONObject(signedData);
			long nonce = json.optLong("nonce");
			if (!isNonceKnown(nonce))
			{
				Debug.log("Purchase data not verified: unknown nonce " + nonce);
				return null;
			}

			ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
			JSONArray orders = json.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++)
			{
				JSONObject order = orders.getJSONObject(i);
				VerifiedPurchase vp = new VerifiedPurchase();
				vp.purchaseState = Consts.PurchaseState.valueOf(order.getInt("purchaseState"));
				vp.notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
				vp.productId = order.getString("productId");
				vp.orderId = order.optString("orderId", "");
				vp.purchaseTime = order.getLong("purchaseTime");
				vp.developerPayload = order.has("developerPayload") ? order.getString("developerPayload") : null;
				purchases.add(vp);
			}

			removeNonce(nonce);
			return purchases;
		}
		catch (Exception e)
		{
			Debug.log("Purchase data not verified: " + e, e);
			return null;
		}
	}
}
