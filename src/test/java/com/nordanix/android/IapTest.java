package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.nordanix.googleiap.Security;

/**
 * Google in-app purchases as native drives them (GluJNICallback.iapEvent), against the store
 * stand-in that Host binds. Android's part: each broadcast the store sends reaches the manifest
 * receiver, and the service it starts is run by Host.startServices.
 */
@RunWith(RobolectricTestRunner.class)
public class IapTest
{
	private static KeyPair sm_keys;

	@Before
	public void enter() throws Exception
	{
		noAlerts();
		Host.enterGame();
	}

	/** The notices a purchase queues are static: none is left for the next test. */
	@After
	public void leave()
	{
		Security.BASE64_PUBLIC_KEY = null;
		noAlerts();
	}

	private static void noAlerts()
	{
		alerts().clear();
		ReflectionHelpers.<Vector<?>>getStaticField(NonModalAlertView.class, "sm_alertTimes").clear();
		ReflectionHelpers.setStaticField(NonModalAlertView.class, "sm_shownAt", 0L);
	}

	private static int event(int id, String product)
	{
		return GluJNICallback.iapEvent(id, 0, product == null ? null : product.getBytes());
	}

	private static void tick(int ms)
	{
		GluJNICallback.iapEvent(IAP.IAP_EVENT_TICK, ms, null);
		Host.startServices(GluGoogleIAP.class);
	}

	private static void init()
	{
		event(IAP.IAP_EVENT_INIT, null);
		for (int i = 0; i < 4; i++)
		{
			tick(0);
		}
	}

	/** Ticks until the native log since mark holds line, as a purchase resolves on its own thread. */
	private static String waitFor(long mark, String line) throws Exception
	{
		String log = "\n" + Host.logSince(mark);
		for (int i = 0; i < 100 && !log.contains("\n" + line + "\n"); i++)
		{
			Thread.sleep(50);
			tick(50);
			log = "\n" + Host.logSince(mark);
		}
		return log;
	}

	/** The store's purchase state broadcast: one order of product_1, signed with keys. */
	private static void sendPurchase(long nonce, KeyPair keys) throws Exception
	{
		String data = new JSONObject().put("nonce", nonce).put("orders", new JSONArray().put(new JSONObject()
			.put("notificationId", "n1").put("orderId", "o1").put("productId", "product_1")
			.put("purchaseTime", 1000).put("purchaseState", 0))).toString();
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(data.getBytes("UTF-8"));
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(app.getPackageName())
			.putExtra("inapp_signed_data", data).putExtra("inapp_signature", Base64.encodeToString(s.sign(), Base64.NO_WRAP)));
		Host.startServices(GluGoogleIAP.class);
	}

	/** Test code alone: the app's key pair, whose public half the app is given as its store key. */
	private static KeyPair appKeys() throws Exception
	{
		if (sm_keys == null)
		{
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			sm_keys = g.generateKeyPair();
		}
		Security.BASE64_PUBLIC_KEY = Base64.encodeToString(sm_keys.getPublic().getEncoded(), Base64.NO_WRAP);
		return sm_keys;
	}

	private static Vector<?> alerts()
	{
		return ReflectionHelpers.getStaticField(NonModalAlertView.class, "sm_alerts");
	}

	/** An inventory fetch that fails (no server here) after the store is destroyed ends without a crash on its thread. */
	@Test
	public void inventoryFetchFailingAfterDestroyDoesNotCrash() throws Exception
	{
		Throwable[] crash = { null };
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try
		{
			IAP.destroyIAPInstance();
			assertTrue(IAP.getDataFromServer(IAP.IAP_PROVIDER_GOOGLE));
			Thread fetch = ReflectionHelpers.getStaticField(IAP.class, "m_getDataFromServerThread");
			if (fetch != null)
			{
				fetch.join(30000);
			}
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(null, crash[0]);
	}

	@Test
	public void iapIsSupportedOnceTheStoreAnswers()
	{
		init();
		assertEquals(1, event(IAP.IAP_EVENT_IS_IAP_SUPPORTED, null));
		assertEquals(1, event(IAP.IAP_EVENT_IS_GOOGLE_SERVICE_AVAILABLE, null));
	}

	@Test
	public void onlyItemsGoogleSellsAreSupported()
	{
		init();
		assertEquals(1, event(IAP.IAP_EVENT_IS_ITEM_SUPPORTED, "product_1"));
		assertEquals(0, event(IAP.IAP_EVENT_IS_ITEM_SUPPORTED, "product_9"));
	}

	@Test
	public void transactionStateIsNone()
	{
		init();
		assertEquals(IAP.TRANSACTION_NONE, event(IAP.IAP_EVENT_GET_TRANSACTION_STATE, null));
	}

	@Test
	public void buyingShowsThePurchasePageAndEndsCancelled() throws Exception
	{
		init();
		long mark = Host.mark();
		event(IAP.IAP_EVENT_BUY_PRODUCT, "product_1");
		// The request goes out on the buy thread; the user leaves the page only once it is sent.
		Thread buyer = ReflectionHelpers.getStaticField(GluGoogleIAP.class, "m_buyProductThread");
		if (buyer != null)
		{
			buyer.join(20000);
		}
		String log = waitFor(mark, "iapCallbackEvent 1 0 product_1");
		assertTrue(log, log.contains("\niapCallbackEvent 1 0 product_1\n"));
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.android.vending.billing.PURCHASE", page.getAction());
		assertEquals("product_1", page.getStringExtra("ITEM_ID"));
	}

	@Test
	public void restoreRunsOnTheTicksAfterInit()
	{
		init();
		assertTrue(GameLet.instance.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
	}

	@Test
	public void aVerifiedPurchaseIsNoticedAndAwardedOnTheNextTick() throws Exception
	{
		init();
		sendPurchase(Security.generateNonce(), appKeys());
		assertEquals(Arrays.asList(GluUtil.getString(R.string.IDS_IAP_NOTIFY_ASYNC_PURCHASE_SUCCESS)), alerts());
		long mark = Host.mark();
		tick(60000);
		assertTrue(Host.logSince(mark).contains("iapCallbackEvent 5 0 product_1\n"));
	}

	@Test
	public void purchaseDataThatDoesNotVerifyAwardsNothing() throws Exception
	{
		init();
		KeyPair keys = appKeys();
		long nonce = Security.generateNonce();
		sendPurchase(nonce, KeyPairGenerator.getInstance("RSA").generateKeyPair());
		sendPurchase(nonce + 1, keys);
		long mark = Host.mark();
		tick(60000);
		assertTrue(alerts().isEmpty());
		assertFalse(Host.logSince(mark).contains("iapCallbackEvent 5"));
	}

	@Test
	public void withTheStoreUnboundBuyingFails() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
		init();
		assertEquals(0, event(IAP.IAP_EVENT_IS_IAP_SUPPORTED, null));
		long mark = Host.mark();
		event(IAP.IAP_EVENT_BUY_PRODUCT, "product_1");
		assertTrue(Host.logSince(mark).contains("iapCallbackEvent 4 0 product_1\n"));
	}
}
