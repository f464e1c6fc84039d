/*
 * Connects the game to the Android Market in-app billing service and tracks the outcome of each
 * purchase. A purchase starts on a worker thread that sends a REQUEST_PURCHASE through a
 * BillingRequest. Requests that find no bound service are queued and replayed from tick once
 * binding completes. Replies reach handleCommand and the GluPurchaseObserver, which write the
 * shared static purchase state and append purchases and refunds to two GIAPSaveFile logs on disk.
 * tick receives elapsed milliseconds and, under ITEM_MANAGEMENT_LOCK, turns that state into native
 * callbacks; it also drains the logs on timers, so items bought in earlier sessions or after a
 * timeout are still handed out. The IAP-taking constructor must run before init or tick, because
 * it creates the queues, handler and logs.
 */
package com.nordanix.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.nordanix.googleiap.Consts;
import com.nordanix.googleiap.PurchaseObserver;
import com.nordanix.googleiap.ResponseHandler;
import com.nordanix.googleiap.Security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * This service posts billing requests to Android Market. It also provides a means for Android Market to return information about
 * purchases and the status of purchases.
 */
public class GluGoogleIAP extends Service implements ServiceConnection,IAP.IAPObject
{
    /**
     * Set only by the IAP-taking constructor. A service instance created by the system leaves it
     * null, and onStart relies on that to ignore commands.
     */
    public static GluGoogleIAP instance = null;
    private static final String DB_INITIALIZED = "db_initialized";
    private static final String DEFAULT_LANGUAGE = "en";
	/**
	 * Null until onServiceConnected runs. It is cleared on disconnect or on a RemoteException,
	 * which makes runIfConnected return false so requests are queued instead of sent.
	 */
	private static IMarketBillingService m_billingService;
	/**
	 * Requests that could not run because the service was not yet bound. runPendingRequests sends
	 * them in FIFO order from tick.
	 */
	private static LinkedList<BillingRequest> m_pendingRequests;
	/**
	 * Keyed by the request id Market returned. checkResponseCode looks each one up and removes it
	 * when its RESPONSE_CODE arrives.
	 */
	private static HashMap<Long, BillingRequest> m_sentRequests;
	private static Handler m_handler;
	private static GluPurchaseObserver m_purchaseObserver;
	/**
	 * Becomes true only after the observer receives the CHECK_BILLING_SUPPORTED answer. tick will
	 * not start restoring transactions before then.
	 */
	private static boolean m_billingVerified;
	private static boolean m_billingSupported;
	/**
	 * These timers hold milliseconds that tick counts down. tick skips any timer equal to
	 * 16435934, so assigning that value stops it.
	 */
	private static int m_initRetryTimer;
	private static int m_purchaseTimeoutTimer;
	private static int m_asynchronousItemGiveTimer;
	private static int m_asynchronousItemRemoveTimer;
	/**
	 * Read by tick as 0 idle, 1 purchased, 2 failed, 3 cancelled. It is written from observer
	 * callbacks and response handling, and each outcome handler resets it to 0.
	 */
	private static int m_purchasingState;
	private static boolean m_restoredTransactions;
	private static boolean m_restoreTransactionsInProgress;
	private static String m_savedProductId; //NOTE: REAL ID, not NATIVE ID.
	private static boolean m_initialized;
	/**
	 * Non-null while a purchase thread is running. buyProduct refuses to start another purchase
	 * until the thread clears it.
	 */
	private static Thread m_buyProductThread;
	/**
	 * Purchases waiting to be given to the player, plus entries already given, persisted in the
	 * secure save directory.
	 */
	private static GIAPSaveFile m_purchasedItemLog;
	/**
	 * Refunds waiting to be taken back from the player, stored the same way as purchases.
	 */
	private static GIAPSaveFile m_refundedItemLog;
	private static final String GOOGLE_IAP_FAILED_STRING = "~"; //must match native.
	/**
	 * Guards the purchase state and both logs, which tick and the observer callbacks touch from
	 * different call paths.
	 */
	private static final Object ITEM_MANAGEMENT_LOCK = new Object();

	/**
	 * Used when Android starts the service on its own. It leaves every static alone, so the
	 * running game's billing state is not reset.
	 */
	public GluGoogleIAP() 
	{
		Debug.log("ggiap instantiated by system. (don't initialize anything)");
	}

	/**
	 * The IAP argument only selects this constructor. It resets all statics and registers this
	 * object as both IAP.instance and instance. It then attaches the game activity as the base
	 * context, so bindService and unbindService have a Context to act on without Android having
	 * started the service.
	 */
	public GluGoogleIAP(IAP fake) 
	{
	    initStatics();

		Debug.log("ggiap instantiated intentionally");
		IAP.instance = this;
		instance = this;

		attachBaseContext(GameLet.instance);
	}

	/**
	 * Called only from the intentional constructor, so constructing again discards queued and sent
	 * requests. The logs are replaced too and reload lazily on first use.
	 */
	private void initStatics() 
	{
		Debug.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\ninitializing statics\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		m_billingService = null;
		m_pendingRequests = new LinkedList<BillingRequest>();
		m_sentRequests = new HashMap<Long, BillingRequest>();
		m_handler = new Handler();
		m_purchaseObserver = null;
		m_billingVerified = false;
		m_billingSupported = true;		    		
		m_initRetryTimer = 16435934;
		m_purchaseTimeoutTimer = 16435934;
		m_asynchronousItemGiveTimer = 60000;
		m_asynchronousItemRemoveTimer = 16435934;
		m_purchasingState = 0;
		m_restoredTransactions = false;
		m_restoreTransactionsInProgress = false;
		m_savedProductId = null;
		m_initialized = false;
		m_buyProductThread = null;
		m_purchasedItemLog = new GIAPSaveFile("giapa.dat");
		m_refundedItemLog = new GIAPSaveFile("giapr.dat");
	}

	@Override
	public String getRealProductId(String nativeProductId)
	{
		// Real ids are the lower-cased native ids, for example "Gem_Pack" becomes "gem_pack". The
		// native id is recovered later through IAP.m_realToNativeProductIdHash.
		return nativeProductId.toLowerCase();
	}

	@Override
	public boolean isIAPSupported()
	{
		// A platform version below 4 reports no support, whatever the billing check said.
		if(GameLet.instance.m_platformVersionI < 4)
			return false;

		//currently means billing ARCHITECTURE is supported. NOT that billing is currently CONNECTED.
		return m_billingSupported;
	}

	@Override
	public void buyProduct(String nativeProductId) 
	{
		String productId = getRealProductId(nativeProductId);

		// Only one purchase request runs at a time. A second call made while the thread is alive
		// is logged and dropped, with no callback to native code.
		if(m_buyProductThread != null)
		{
			Debug.log("Attempted to buy product while purchase in progress.");
		}
		else
		{
			if(!m_billingSupported) //must come BEFORE the async test!
			{
				// Reports event 4 straight away with the native id; no request is sent.
				GluJNI.iapCallbackEventS(4,0,nativeProductId);
			}
			else if(!forceAsynchronousPurchaseAward())
			{
				// Reached only when the purchase log held nothing unclaimed. Otherwise
				// forceAsynchronousPurchaseAward has just handed those items out, and this
				// purchase is not started, so the caller must ask again.
				m_savedProductId = productId;
				// Starts the 60000 ms purchase window. If tick counts it down to zero while the
				// state is still 0, it reports a timeout.
				m_purchaseTimeoutTimer = 60000;
				m_purchasingState = 0; //should be 0 anyway, but be sure.

				m_buyProductThread = new Thread(){
					@Override
					public void run()
					{
						// Waits one second before sending. The thread reads m_savedProductId when
						// it runs rather than capturing productId.
						GluUtil.sleep(1000L);

						doBuyProduct(m_savedProductId);

						// Cleared as soon as requestPurchase returns, not when the purchase
						// completes. The timeout window, not this thread, covers the wait for
						// Market's answer.
						m_buyProductThread = null;
					}
				};
				m_buyProductThread.start();
			}
		}
	}

	/**
	 * Runs on the purchase thread. requestPurchase returns false only when the service is not
	 * bound and binding fails; setting state 2 then makes the next tick report the failure.
	 */
	private void doBuyProduct(String productId)
	{
		Debug.log("Requesting purchase for " + productId);

		// request that the service start the purchase flow for the purchase
		String overridenProductId = productId;
		// With the console override set, the override id is requested instead. The observer maps
		// the resulting test ids back onto m_savedProductId.
		if(Debug.CONSOLE.GOOGLE_IAP_OVERRIDE_ITEM!=null) //hack shuffle.
		{
			Debug.relDie("No hack for you!");
			overridenProductId = Debug.CONSOLE.GOOGLE_IAP_OVERRIDE_ITEM;
		}
		if(!requestPurchase(overridenProductId))
		{
			Debug.log("Request purchase failed for some reason. (probably bad connection)");
			m_purchasingState = 2;
		}
	}

	@Override
	public void restoreUnclaimedItems()
	{
		//nothing here...
	}

	/**
	 * The first call creates and registers the observer and arms the give and remove timers if the
	 * logs hold leftovers. Later calls only repeat the support check. A false result means the
	 * check neither ran nor could be queued because binding failed.
	 */
	@Override
	public void init() 
	{
		Debug.log("init (google)");
		
		if(!m_initialized)
		{
			m_purchaseObserver = new GluPurchaseObserver(m_handler);
			ResponseHandler.register(m_purchaseObserver);
			
			//items left over from an earlier session are handed out asynchronously.
			if( m_purchasedItemLog.hasUnhandledItems() ){m_asynchronousItemGiveTimer = 60000;}
			if( m_refundedItemLog.hasUnhandledItems() ){m_asynchronousItemRemoveTimer = 60000;}
		}

		if (!checkBillingSupported())
		{
			m_billingSupported = false;
			m_initRetryTimer = 10000;
		}

		m_initialized = true;
	}

	@Override
	public void tick(int deltaMS)
	{
		//must check this FIRST.
		if (m_pendingRequests.peek() != null)
		{
			// Queued requests go out before any restore is tried. Restoring also waits until the
			// observer has confirmed billing support.
			runPendingRequests();
		}
		else if(!m_restoredTransactions && m_billingSupported && m_billingVerified)
		{
			managedCallRestoreTransactions();
		}

		synchronized(ITEM_MANAGEMENT_LOCK)
		{

			// The purchase timer runs only between buyProduct and an outcome. The state is checked
			// before expiry, so an outcome that arrives in the same tick the timer runs out still
			// takes priority over the timeout.
			if(m_purchaseTimeoutTimer!=16435934)
			{
				m_purchaseTimeoutTimer -= deltaMS;

				if(m_purchasingState==1)
				{
					Debug.log("GIAP Success. " + m_savedProductId + " / " + GluUtil.safeString( IAP.m_realToNativeProductIdHash.get(m_savedProductId) ));
					// The observer logged this item before setting state 1, inside the same lock,
					// so giveUserCurrentItem finds the entry.
					giveUserCurrentItem();
				}
				else if(m_purchasingState==2)
				{
					Debug.log("GIAP Failure. " + m_savedProductId + " / " + GluUtil.safeString( IAP.m_realToNativeProductIdHash.get(m_savedProductId) ));
					currentItemFailed();
				}
				else if(m_purchasingState==3)
				{
					Debug.log("GIAP Cancelled. " + m_savedProductId + " / " + GluUtil.safeString( IAP.m_realToNativeProductIdHash.get(m_savedProductId) ));
					cancelCurrentItem();
				}
				else if(m_purchaseTimeoutTimer<=0)
				{
					Debug.log("Purchase timed out. Will need to apply items asynchronously later if applicable. " + m_savedProductId + " / " + GluUtil.safeString( IAP.m_realToNativeProductIdHash.get(m_savedProductId) ));
					currentItemTimeout();
				}
			}

			// This timer starts at 60000 and is re-armed unconditionally after each drain, so it
			// keeps running. For example, after 60000 ms of deltas it gives items without feedback
			// until native code refuses one, leaving the refused item and everything after it for
			// the next round.
			if(m_asynchronousItemGiveTimer!=16435934)
			{
				m_asynchronousItemGiveTimer -= deltaMS;

				if(m_asynchronousItemGiveTimer<=0)
				{
					boolean needSomeFeedback = false;
					while(m_purchasedItemLog.hasUnhandledItems())
					{
						if(m_purchasedItemLog.tryGivingOneItem(false)==false)
							break;
						else
							needSomeFeedback = true;
					}
					m_asynchronousItemGiveTimer = 60000;

					if(needSomeFeedback)
					{
						// Event 9 is sent once per drain, and only if at least one item was
						// accepted.
						GluJNI.iapCallbackEvent(9,0,null);
					}
				}
			}

			// init arms this timer when refunds are left over. After a drain it is re-armed for
			// 60000 only if refunds remain; otherwise the check below stops it.
			if(m_asynchronousItemRemoveTimer!=16435934)
			{
				m_asynchronousItemRemoveTimer -= deltaMS;

				if(m_asynchronousItemRemoveTimer<=0)
				{
					while(m_refundedItemLog.hasUnhandledItems())
					{
						if(m_refundedItemLog.tryRefundingOneItem()==false)
							break;
					}
					if(m_refundedItemLog.hasUnhandledItems()==true)
					{
						m_asynchronousItemRemoveTimer = 60000;
					}
				}

				// Still at or below zero only when the drain emptied the log, so the timer is
				// parked at the stopped value.
				if(m_asynchronousItemRemoveTimer<=0)
				{
					m_asynchronousItemRemoveTimer = 16435934;
				}
			}


		}

	}

	//hands out every stored purchase right away; returns true if anything was given.
	@Override
	public final boolean forceAsynchronousPurchaseAward()
	{
		// With feedback true, native code is expected to accept every item. A refusal throws,
		// because the loop would otherwise keep retrying the same oldest item forever.
		boolean didSomething = false;
		while(m_purchasedItemLog.hasUnhandledItems())
		{
			didSomething = true;
			if(m_purchasedItemLog.tryGivingOneItem(true)==false)
				throw new RuntimeException("this MUST succeed. fix your native code.");
		}
		if(didSomething)
		{
			GluJNI.iapCallbackEvent(9,0,null);
		}
		return didSomething;
	}

	@Override
	public void onIAPDestroy()
	{
		ResponseHandler.unregister(null);
		// unbind ignores the IllegalArgumentException thrown when nothing is bound.
		unbind();
	}

	@Override
	public void onAppStart()
	{
		// Registration follows the app's start and stop only after init has created the observer.
		if(m_initialized)
			ResponseHandler.register(m_purchaseObserver);
	}

	@Override
	public void onAppStop()
	{
		if(m_initialized)
			ResponseHandler.unregister(m_purchaseObserver);
	}

	//still to implement
	@Override
	public String getAttribute(int event,String productId)
	{
		// Every event and product id gets the failure marker.
		return GOOGLE_IAP_FAILED_STRING;
	}

	@Override
	public String getCurrencySymbol()
	{
		// The symbol is always looked up for English and US.
		return IAP.getCurrencySymbol(DEFAULT_LANGUAGE, "US");
	}

	//not fully implemented
	@Override
	public int getProductType(String nativeProductId)
	{
		getRealProductId(nativeProductId);
		Debug.log("this getting called? hope not...");
		// Every product is reported as consumable; the real id is computed but not used.
		return IAP.ANDROID_PRODUCT_TYPE_CONSUMABLE;
	}

	//not fully implemented
	@Override
	public boolean isProductValid(String nativeProductId)
	{
		getRealProductId(nativeProductId);
		Debug.log("or is this getting called? still hope not...");

		return true;
	}

	@Override
	public void setButtonCenterXY(int centerXY){}
	@Override
	public void setButtonVisible(int visible){}
	@Override
	public boolean isIAPConnected(){return true;}
	@Override
	public void querySingleProduct(String nativeProductId)
	{
		getRealProductId(nativeProductId);
		// Querying a product starts a purchase of it.
		buyProduct(nativeProductId);
	}

	@Override
	public boolean isGoogleServiceConnected()
	{
		return m_billingSupported;
	}

	@Override
	public final int getIAPId()
	{
		return (int)IAP.IAP_MASK_GOOGLE;
	}
	@Override
	public final void onInventoryReceived(Hashtable<String, IAP.Inventory> inventories){}
	@Override
	public final void onInventoryFailure(){}
	@Override
	public final boolean isItemAvailable(String realProductId){return true;}
	@Override
	public final boolean hasInventoryLoaded(){return true;}

	/**
	 * All four outcome handlers end the same way: clear the product, stop the timer and return to
	 * state 0. transactionInProgress reads that timer, so later observer events for this product
	 * take the asynchronous path.
	 */
	private void giveUserCurrentItem()
	{
		// The boolean result is not used; the log entry is marked consumed and saved inside the
		// call.
		m_purchasedItemLog.immediatelyGiveSpecificItem(m_savedProductId);
		m_savedProductId = null;
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}
	private void cancelCurrentItem() //TODO: some level of machine readable reason???
	{
		// Sends event 1 with the native id looked up from the real id.
		GluJNI.iapCallbackEventS(1, 0, IAP.m_realToNativeProductIdHash.get(m_savedProductId) );
		m_savedProductId = null;
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}
	private void currentItemFailed()
	{
		GluJNI.iapCallbackEventS(4, 0, IAP.m_realToNativeProductIdHash.get(m_savedProductId) );
		m_savedProductId = null;
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}
	private void currentItemTimeout()
	{
		// Sends event 8. An item that arrives after the timeout is still logged by the observer
		// and given by the asynchronous drain.
		GluJNI.iapCallbackEventS(8, 0, IAP.m_realToNativeProductIdHash.get(m_savedProductId));
		m_savedProductId = null;
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}

	private void storeItemToAdd(String productId, long longId)
	{
		// purchaseTime serves as the entry key, so addItem ignores a second report carrying the
		// same time.
		m_purchasedItemLog.addItem(productId,longId);
	}

	private void storeItemToRemove(String productId, long longId)
	{
		m_refundedItemLog.addItem(productId,longId);
	}

	/// if this function returns:
	/// true  --> the call went through, you KNOW state is known (item given, or server said no) (caller will remove)
	/// false --> the caller should try again later (state unknown).
	private boolean asynchronousGiveUserItem(String productId, boolean feedback)
	{
		// A nonzero native return means the outcome is settled and the entry may be consumed. The
		// feedback flag is passed to native code as 1 or 0.
		return GluJNI.iapCallbackEventS(5,
				(feedback?1:0), IAP.m_realToNativeProductIdHash.get(productId) )
				!=0;
	}
	private boolean asynchronousRemoveUserItem(String productId)
	{
		return GluJNI.iapCallbackEventS(6, 0, IAP.m_realToNativeProductIdHash.get(productId) )
				!=0;
	}
	private boolean transactionInProgress()
	{
		// True from the moment buyProduct arms the timer until an outcome handler stops it.
		return m_purchaseTimeoutTimer != 16435934;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) 
	{
		Debug.log("on service connected");
		// Wraps the binder in the billing interface. Queued requests are sent on the next tick
		// that finds the queue non-empty.
		m_billingService = IMarketBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) 
	{
		Debug.log("on service disconnected");
		m_billingService = null;
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		Debug.log("on service bind");
		// Returns null, so clients cannot bind to this service.
		return null;
	}

	public void unbind()
	{
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {}
	}

	/**
	 * Runs at most once per session. If onRestoreTransactionsResponse has stored DB_INITIALIZED on
	 * a RESULT_OK, no request is sent. Otherwise m_restoredTransactions takes the result of
	 * runRequest, and the in-progress flag stays set, so later ticks do nothing here.
	 */
	private void managedCallRestoreTransactions()
	{
	    if( ! m_restoreTransactionsInProgress )
	    {
    		Debug.log("managedCallRestoreTransactions() [FIXME: this is not complete]");
    
    		m_restoreTransactionsInProgress = true;  
		SharedPreferences prefs = GameLet.instance.getPreferences(Context.MODE_PRIVATE);
		prefs.getBoolean(GluGoogleIAP.DB_INITIALIZED, false);
    
    		//restore transactions 
    		if( !prefs.getBoolean(DB_INITIALIZED, false)  )
    		{
    			m_restoredTransactions = restoreTransactions();
		}
		else
		{
		    //don't need to restore
		    m_restoredTransactions = true;
		    m_restoreTransactionsInProgress = false;
		} 
	    }
	}

	//////////////////////////////////////////////////
	// OTHERS
	//////////////////////////////////////////////////

    @Override  
    public void onStart(Intent intent, int startId) 
    {

    	// Market delivers its intents by starting this service. They are handled only when the
    	// game's intentional instance and activity both exist; otherwise the command is dropped.
    	Debug.log("ggi ~~ onstart");
    	if (GluGoogleIAP.instance != null && GameLet.instance != null)
    	{
    		handleCommand(intent, startId);
    	}
    	else if (GameLet.instance != null)
    	{
    		Debug.log("Unauthorized GluGoogleIAP service creation blocked.");
    	}
    }

    /**
     * Receives billing callbacks posted on m_handler and writes the statics that tick reads. It
     * holds no state of its own.
     */
    private static class GluPurchaseObserver extends PurchaseObserver {
        public GluPurchaseObserver(Handler handler) {
            super(GameLet.instance, handler);
        }
        
        @Override
		public void onBillingSupported(boolean supported) 
        {
            Debug.log("supported: " + supported);

            // Support is recorded before m_billingVerified, so tick never sees a verified flag
            // paired with a stale support value.
            m_billingSupported = supported;
            m_billingVerified = true;
        }

        @Override
		public void onPurchaseStateChange(Consts.PurchaseState requestState, String productId, int quantity,
                long purchaseTime, String developerPayload) 
        {
            Debug.log("onPurchaseStateChange() itemId: " + productId + " "
                    + "state=" + requestState + " "
                    + "quantity=" + quantity + " "
                    + "developerPayload=" + GluUtil.safeString( developerPayload ));

            synchronized(ITEM_MANAGEMENT_LOCK)
            {

            	//test items stand in for the purchase currently in progress.
            	//TODO: derive the product ID carefully from developer payload. used for stress test... 
            	if( Debug.CONSOLE.GOOGLE_IAP_OVERRIDE_ITEM!=null )
            	{
            		Debug.relDie("Still no hack for you!");
            		// For example, buying "gem_pack" with the override set to
            		// "android.test.purchased" makes a PURCHASED callback for the test id count as
            		// "gem_pack".
            		if(
            				productId.equals("android.test.purchased") ||
            				productId.equals("android.test.canceled") ||
            				productId.equals("android.test.refunded") ||
            				productId.equals("android.test.item_unavailable") )
            		{
            			productId = m_savedProductId; //product which HASN'T been paid for and we wish it was paid for.
            		}
            	}


            	if (requestState == Consts.PurchaseState.PURCHASED) 
            	{
            		Debug.log("transactionInProgress()=" + instance.transactionInProgress() + "    itemId=" + productId + "    m_savedProductId="+  m_savedProductId);
            		// The purchase counts as the current one only while the window is open and the
            		// ids match. Any other purchase, such as one from a restore or an earlier
            		// session, shows the asynchronous success message instead.
            		if( instance.transactionInProgress() && productId.equals( m_savedProductId ) )  
            		{
            			m_purchasingState = 1;
            		}
            		else
            		{
            			IAP.displayAsyncSuccessMessage();
            		}

            		// The purchase is always logged. The current purchase is consumed by
            		// giveUserCurrentItem on the next tick, and all others by the asynchronous
            		// drain.
            		instance.storeItemToAdd(productId,purchaseTime);
            	}
            	else if (requestState == Consts.PurchaseState.REFUNDED) 
            	{
            		// Refunds are only logged here; the remove timer takes them back later.
            		instance.storeItemToRemove(productId,purchaseTime);
            	}
            	else if (requestState == Consts.PurchaseState.CANCELED)
            	{
            		Debug.log("Purchase failed to be processed.");
            		// A cancellation during the window becomes state 2, a failure, rather than
            		// state 3.
            		if( instance.transactionInProgress() )
            			m_purchasingState = 2;
            		else
            			IAP.displayAsyncFailureMessage();
            	}
            }
        }

        @Override
		public void onRequestPurchaseResponse(RequestPurchase request, Consts.ResponseCode responseCode) 
        {
            Debug.log(request.m_productId + ": " + responseCode);

            // Mirrors checkResponseCode: RESULT_USER_CANCELED becomes state 3, and any other
            // non-OK code becomes state 2.
            if (responseCode == Consts.ResponseCode.RESULT_OK) 
            {
                Debug.log("Purchase successfully sent to server.");
            } 
            else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
            {
        		Debug.log("User cancelled.");
        		m_purchasingState = 3;
            }
            else 
            {
                Debug.log("Purchase failed.");
        		m_purchasingState = 2;
            }
      		
        }

        @Override
		public void onRestoreTransactionsResponse(RestoreTransactions request, Consts.ResponseCode responseCode) 
        {
            Debug.log("completed RestoreTransactions request = " + responseCode);
            if (responseCode == Consts.ResponseCode.RESULT_OK) 
            {
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
        	    SharedPreferences prefs = GameLet.instance.getPreferences(Context.MODE_PRIVATE);
        	    SharedPreferences.Editor edit = prefs.edit();
        	    edit.putBoolean(GluGoogleIAP.DB_INITIALIZED, true);
        	    edit.commit();
            } 
        }
    }

    private boolean checkBillingSupported()
    {
    	// Each of these helpers builds a fresh request and returns runRequest's result: true if it
    	// ran or was queued, false if binding failed.
    	return new CheckBillingSupported().runRequest();
    }

    private boolean requestPurchase(String productId)
    {
        return new RequestPurchase(productId).runRequest();
    }

    private boolean requestPurchase(String productId, String developerPayload)
    {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    private boolean restoreTransactions()
    {
        return new RestoreTransactions().runRequest();
    }

    private boolean confirmNotifications(int startId, String[] notifyIds)
    {
        return new ConfirmNotifications(startId, notifyIds).runRequest();
    }

    private boolean getPurchaseInformation(int startId, String notifyId) 
    {
        return new GetPurchaseInformation(
                startId, new String[] { notifyId }).runRequest();
    }

    /**
     * Dispatches on the intent action. Null intents and unknown actions are ignored.
     */
    private void handleCommand(Intent intent, int startId)
    {
    	if(intent==null)
    	{
    		
    		if(GameLet.instance!=null)
    			Debug.log("Why the hell are we getting null intents here? GAH...");
    	}
    	else
    	{
        String action = intent.getAction();
        Debug.log("handleCommand() action: " + action);
        if ("com.nordanix.googleiap.CONFIRM_NOTIFICATION".equals(action)) 
        {
            String[] notifyIds = intent.getStringArrayExtra("notification_id");
            confirmNotifications(startId, notifyIds);
        }
        else if ("com.nordanix.googleiap.GET_PURCHASE_INFORMATION".equals(action))
        {
            String notifyId = intent.getStringExtra("notification_id");
            getPurchaseInformation(startId, notifyId);
        }
        else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
        {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            purchaseStateChanged(startId, signedData, signature);
        }
        else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
        {
            // A missing id defaults to -1. Only ids of zero or more are ever stored in
            // m_sentRequests, so that lookup finds nothing and the code is ignored.
            long requestId = intent.getLongExtra("request_id", -1L);
            // A missing code is treated as RESULT_ERROR.
            int responseCodeIndex = intent.getIntExtra("response_code",
                    Consts.ResponseCode.RESULT_ERROR.ordinal());
            Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(responseCodeIndex);
            checkResponseCode(requestId, responseCode);
        }
    	}
    }

    /**
     * Called when the purchase state changes. Verifies the signed data, reports each purchase
     * and confirms the notifications if the purchase log could be saved.
     * @param startId
     * @param signedData
     * @param signature
     */
    private void purchaseStateChanged(int startId, String signedData, String signature) 
    {
        Debug.log("purchaseStateChanged" + "(" + startId + ", " + signedData + ", " + signature + ")");

        ArrayList<Security.VerifiedPurchase> purchases;
        purchases = Security.verifyPurchase(signedData, signature);
        // When verification returns null, nothing is reported and no notification is confirmed.
        if (purchases == null) 
        {
            return;
        }

        ArrayList<String> notifyList = new ArrayList<String>();
        for (Security.VerifiedPurchase vp : purchases) 
        {
            if (vp.notificationId != null) 
            {
                notifyList.add(vp.notificationId);
            }
            // Each verified purchase is handed to ResponseHandler with its state, product, order
            // id, time and payload.
            ResponseHandler.purchaseResponse(this, vp.purchaseState, vp.productId,
                    vp.orderId, vp.purchaseTime, vp.developerPayload);
        }
        if (!notifyList.isEmpty()) 
        {
            // Only the purchase log's last save is checked. If it failed, these notifications stay
            // unconfirmed.
            String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
            if( m_purchasedItemLog.isValid() ) //DO NOT ACKNOWLEDGE IF NOT VALID, EVEN IF ONLY PART FAILS TO BE WRITTEN.
            	confirmNotifications(startId, notifyIds);
        }
    }

    private void checkResponseCode(long requestId, Consts.ResponseCode responseCode)
    {
        Debug.log("received response for request " + requestId + ": " + responseCode);
        // Responses for unknown or already-handled ids are ignored.
        BillingRequest request = m_sentRequests.get(requestId);
        if (request != null) {
        	
        	//for resilience, this state is stored regardless of how the activity copes with our report.
        	//LOCKING ENSURES ATOMICITY.
    		synchronized(ITEM_MANAGEMENT_LOCK)
    		{
	        	// For a failing purchase request, the state is set before the request's own
	        	// handler runs. Holding the lock keeps tick from acting on a half-written outcome.
	        	if( (request instanceof RequestPurchase) && (responseCode!=Consts.ResponseCode.RESULT_OK) )
	        	{
	        		if( responseCode==Consts.ResponseCode.RESULT_USER_CANCELED )
	        			m_purchasingState = 3;
	        		else
	        			m_purchasingState = 2;
	        	}
    		}

        	request.responseCodeReceived(responseCode);
            m_sentRequests.remove(requestId);
        }
    }

    /**
     * Sends queued requests in order. At the first one that cannot run, it starts a bind and
     * leaves that request at the head for a later tick. When all have run, it stops the service up
     * to the highest start id. For example, a queue of CheckBillingSupported (-1) and
     * ConfirmNotifications (7) calls stopSelf(7), while a queue of only -1 ids does not stop the
     * service.
     */
    private void runPendingRequests()
    {
        Debug.log("runPendingRequests()");
        int maxStartId = -1;
        for (;;) 
        {
            BillingRequest request = m_pendingRequests.peek();
            if (request == null) 
            {
                break;
            }
            if (request.runIfConnected()) 
            {
                // Remove the request
                m_pendingRequests.remove();
                maxStartId = Math.max(maxStartId, request.getStartId());
            } 
            else 
            {
            	Debug.log("short circuited out");
                bindToMarketBillingService();
                // Don't remove the request, we will try it again once we're connected
                return;
            }
        }

        // Stop this service, we're done!
        if (maxStartId >= 0)
        {
        	Debug.log("stopping service, startId: " + maxStartId);
            stopSelf(maxStartId);
        }
    	Debug.log("end runPendingRequests()");
    }

    /**
     * Returns false without the activity, when bindService refuses, or on a SecurityException.
     * setPackage limits the intent to the Market package.
     */
    private boolean bindToMarketBillingService()
    {
    	boolean success = false;
    	if(GameLet.instance==null)
    	{
    		Debug.log("bindToMarketBillingService() before activity instantiated.");
    		return success;
    	}
    	
        try 
        {
            Debug.log("binding to Market billing service");
            Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
            if (intent == null)
            {
            	Debug.log("Could not create market billing service intent...");
            }
            else
            {
				if(bindService(intent, this, Context.BIND_AUTO_CREATE)==true)
					success=true;
				else
					Debug.log("Could not bind to service.");
            }
        } 
        catch (SecurityException ex) 
        {
            Debug.log( "Security exception: " + ex);
        }
        return success;
    }

    /**
     * The common send path. runRequest tries to send immediately; otherwise it binds and queues
     * the request for runPendingRequests. Subclasses supply run() and may react to a
     * RemoteException or a later response code.
     */
    public abstract static class BillingRequest
    {
        private final int m_startId;
        // The ID of the request that was sent to Android Market. This will be
        // initialized when the request is executed. Before it is executed, the
        // request has not been sent so a request ID would not make sense.
        protected long m_requestId;

        public BillingRequest(int startId)
        {
            m_startId = startId;
        }

        public int getStartId()
        {
            return m_startId;
        }

        /**
         * Run the request, starting the connection if necessary.
         *
         * @return true if the request was executed or queued; false if there was an error starting the connection
         */
        public boolean runRequest() 
        {
        	// Success also covers the case where the request was only queued and has not yet been
        	// sent.
        	boolean success = true;

            if (runIfConnected()) 
            {
            }
            else if(GluGoogleIAP.instance.bindToMarketBillingService()) 
            {
                Debug.log("Adding pending request...");
                m_pendingRequests.add(this);
            }
            else
            {
                success = false;
            }
            
            return success;
        }

        /**
         * Run the request, if we're connected to the service.
         *
         * @return true if the request was executed or discarded; false if we aren't connected, so it should be retried later
         */
        public boolean runIfConnected() 
        {
            Debug.log(getClass().getSimpleName());
            // Only ids of zero or more are recorded. A request returning a negative id is treated
            // as finished, with no later response expected.
            if (m_billingService != null) 
            {
                try 
                {
                    m_requestId = run();
                    Debug.log("request id: " + m_requestId);
                    if (m_requestId >= 0) 
                    {
                        m_sentRequests.put(m_requestId, this);
                    }
                    return true;
                } 
                catch (RemoteException e) 
                {
                    // The service reference is dropped and false is returned, so a queued request
                    // stays at the head and is retried after rebinding.
                    onRemoteException(e);
                }
            }
            return false;
        }

        /**
         * Run the billing request.
         * @throws RemoteException 
         */
        protected abstract long run() throws RemoteException;

        protected void onRemoteException(RemoteException e) 
        {
            Debug.log("remote billing service crashed", e);
            m_billingService = null;
        }

        /**
         * This is called when Android Market sends a response code for this
         * request.
         * @param responseCode the response code
         */
        protected void responseCodeReceived(Consts.ResponseCode responseCode) 
        {
        }

        /**
         * Builds the keys every request carries: the method name, API version 1 and the game's
         * package id.
         */
        protected Bundle makeRequestBundle(String method) 
        {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", method);
            request.putInt("API_VERSION", 1);
            request.putString("PACKAGE_NAME", GameLet.instance.m_packageID);
            return request;
        }

        /**
         * Log the response code for debugging purposes.
         * @param method the billing method
         * @param response the response bundle
         */
        protected void logResponseCode(String method, Bundle response) 
        {
            // Reads RESPONSE_CODE from the bundle only to log it.
            Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(
                    response.getInt("RESPONSE_CODE"));
            Debug.log(method + " received " + responseCode.toString());
        }
    }

    /**
     * The answer comes back synchronously in the response bundle and is passed to ResponseHandler.
     * Returning the invalid id means the request is never tracked in m_sentRequests.
     */
    public static class CheckBillingSupported extends BillingRequest 
    {
        public CheckBillingSupported()
        {
        	super(-1);
			Debug.log("~~ CheckBillingSupported");
            
        }

        @Override
        protected long run() throws RemoteException 
        {
        	Debug.log("Running CheckBillingSupported");
            Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
            Bundle response = m_billingService.sendBillingRequest(request);
            int responseCode = response.getInt("RESPONSE_CODE");
            Debug.log("CheckBillingSupported response code: " +
                    Consts.ResponseCode.valueOf(responseCode) +
                    "  packageID=" + GameLet.instance.m_packageID);
            // Only RESULT_OK's ordinal counts as supported.
            boolean billingSupported = (responseCode == Consts.ResponseCode.RESULT_OK.ordinal());
            ResponseHandler.checkBillingSupportedResponse(billingSupported);
            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
    }

    /**
     * Asks Market for a purchase page for one item. The outcome comes later through response codes
     * and purchase state notifications.
     */
    public static class RequestPurchase extends BillingRequest 
    {
        public final String m_productId;
        public final String m_developerPayload;

        public RequestPurchase(String productId) 
        {
        	this(productId, null);
        }

        public RequestPurchase(String productId, String developerPayload)
        {
        	super(-1);
            m_productId = productId;
            m_developerPayload = developerPayload;
        }

        @Override
        protected long run() throws RemoteException 
        {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString("ITEM_ID", m_productId);
            // Note that the developer payload is optional.
            if (m_developerPayload != null) 
            {
                request.putString("DEVELOPER_PAYLOAD", m_developerPayload);
            }
            Bundle response = m_billingService.sendBillingRequest(request);
            PendingIntent pendingIntent
                    = response.getParcelable("PURCHASE_INTENT");
            // Without a purchase intent, the failure is reported at once and the state is reset,
            // so tick has nothing to report for this purchase.
            if (pendingIntent == null)
            {
                Debug.log("Error with requestPurchase");
                m_requestId = Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
                instance.currentItemFailed();
            }
            else
            {
                Intent intent = new Intent();
      		  Debug.log("Starting RequestPurchase");
      		  // Passes the pending intent and an empty fill-in intent to ResponseHandler, which
      		  // launches Market's purchase page.
      		  ResponseHandler.buyPageIntentResponse(pendingIntent, intent);
                m_requestId = response.getLong("REQUEST_ID",
                        Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
                Debug.log("Done with RequestPurchase, requestId(this still valid?) = " + m_requestId );
            }
            return m_requestId;
        }

        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode)
        {
            ResponseHandler.responseCodeReceived(instance, this, responseCode);
        }
    }

    /**
     * Sent when Market announces notification ids. A fresh nonce is generated on each run and
     * discarded through Security.removeNonce if the remote call fails.
     */
    public static class GetPurchaseInformation extends BillingRequest 
    {
        long m_cryptographicNonce;
        final String[] m_notifyIds;

        public GetPurchaseInformation(int startId, String[] notifyIds) 
        {
            super(startId);
            m_notifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException 
        {
            m_cryptographicNonce = Security.generateNonce();
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong("NONCE", m_cryptographicNonce);
            request.putStringArray("NOTIFY_IDS", m_notifyIds);
            Bundle response = m_billingService.sendBillingRequest(request);
            logResponseCode("getPurchaseInformation", response);
            return response.getLong("REQUEST_ID",
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void onRemoteException(RemoteException e) 
        {
            super.onRemoteException(e);
            Security.removeNonce(m_cryptographicNonce);
        }
    }

    /**
     * Acknowledges notification ids once their purchases have been reported and the purchase log
     * saved.
     */
    public static class ConfirmNotifications extends BillingRequest 
    {
        final String[] m_notifyIds;

        public ConfirmNotifications(int startId, String[] notifyIds)
        {
            super(startId);
            m_notifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException 
        {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray("NOTIFY_IDS", m_notifyIds);
            Bundle response = m_billingService.sendBillingRequest(request);
            logResponseCode("confirmNotifications", response);
            return response.getLong("REQUEST_ID",
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
    }

    /**
     * Asks Market to resend every past purchase, with its own nonce. The response code is routed
     * through ResponseHandler.
     */
    public static class RestoreTransactions extends BillingRequest
    {
        long m_cryptographicNonce;

        public RestoreTransactions()
        {
	       super(-1);
        }

        @Override
        protected long run() throws RemoteException 
        {
            m_cryptographicNonce = Security.generateNonce();
            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            request.putLong("NONCE", m_cryptographicNonce);
            Bundle response = m_billingService.sendBillingRequest(request);
            logResponseCode("restoreTransactions", response);
            return response.getLong("REQUEST_ID",
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void onRemoteException(RemoteException e) 
        {
            super.onRemoteException(e);
            Security.removeNonce(m_cryptographicNonce);
        }

        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode)
        {
            ResponseHandler.responseCodeReceived(instance, this, responseCode);
        }
    }

	/**
	 * An on-disk list of items. Entries are never removed, only marked consumed, and the whole
	 * list is rewritten on each change. The file is loaded lazily once per object; the oldest
	 * unconsumed entry is always the next one handled.
	 */
	private static class GIAPSaveFile
	{
		private String m_filename;
		private class GIAPSingleItem
		{
			private String productId;
			private boolean consumed;
			private long longId;
			/**
			 * Thirty-two zero bytes are written and read with every record.
			 */
			private byte[] reserved;

			public GIAPSingleItem()
			{
				productId = null;
				consumed = false;
				longId = 0;
				reserved = new byte[32];
				GluUtil.zero(reserved);
			}
		}
		private Vector<GIAPSingleItem> m_items;
		private boolean m_loaded;
		private boolean m_exceptionOnSave; //set when the last save failed.

		public GIAPSaveFile(String _filename)
		{
			m_filename = null;
			m_items = new Vector<GIAPSingleItem>();
			m_loaded = false;
			m_exceptionOnSave = false;

			m_filename = _filename;
		}

		public boolean isValid()
		{
			return !m_exceptionOnSave;
		}

		public void addItem(String productId, long longId)
		{
			// addItem loads before its duplicate check, so entries from earlier sessions are
			// checked too. Consumed entries still count, so a purchase reported again, for example
			// by a restore, is not given twice.
			loadFile();

			for(int i=0;i<m_items.size();++i)
			{
				if(m_items.elementAt(i).longId==longId)
					return;
			}

			GIAPSingleItem tmp = new GIAPSingleItem();
			tmp.productId = productId;
			tmp.longId = longId;
			tmp.consumed = false;
			m_items.add(tmp);
			saveFile();
		}

		/**
		 * Loads the file on first call. It is true if any entry is not yet consumed.
		 */
		public boolean hasUnhandledItems()
		{
			loadFile();
			boolean some = false;
			for(int i=0;i<m_items.size();++i)
			{
				if(!m_items.elementAt(i).consumed)
					some = true;
			}

			return some;
		}

		/**
		 * Consumes the first unconsumed entry with this product id: it reports event 2 for it and
		 * saves the file. Returns false only when no entry at all is unconsumed.
		 */
		public boolean immediatelyGiveSpecificItem(String productId)
		{
			boolean some = false;

			if(hasUnhandledItems()==false)
			{
				Debug.log("No items unhandled...bad call...");
			}
			else
			{
				GIAPSingleItem tmp = getSpecificUnclaimedItem(productId);
				GluJNI.iapCallbackEventS(2,0, IAP.m_realToNativeProductIdHash.get(tmp.productId)  );
				tmp.consumed = true;
				some = true;
				saveFile();
			}

			return some;
		}

		/// if this function returns:
		/// true  --> the call went through, you KNOW state is known (item given, or server said no) (caller will remove)
		/// false --> the caller should try again later (state unknown).
		public boolean tryGivingOneItem(boolean feedback)
		{
			// Offers the oldest unconsumed item to native code and consumes it only if the call
			// reports the outcome as settled.
			boolean some = false;

			if(hasUnhandledItems()==false)
			{
				Debug.log("No items to give...yeah wtf? o.o");
			}
			else
			{
				if( GluGoogleIAP.instance.asynchronousGiveUserItem( getTopItem().productId, feedback ) == true )
				{
					removeTopItem();
					some = true;
				}
			}

			return some;
		}

		public boolean tryRefundingOneItem()
		{
			// The same as tryGivingOneItem, but it asks native code to take the item away.
			boolean some = false;

			if(hasUnhandledItems()==false)
			{
				Debug.log("No items to remove...fix your code.");
			}
			else
			{
				if( GluGoogleIAP.instance.asynchronousRemoveUserItem( getTopItem().productId  ) == true )
				{
					removeTopItem();
					some = true;
				}
			}

			return some;
		}

		public int getHistoricalCount()
		{
			return m_items.size();
		}

		/**
		 * Returns the first unconsumed entry in insertion order, or null when none exist. The
		 * callers above check hasUnhandledItems first.
		 */
		private GIAPSingleItem getTopItem()
		{
			for(int i=0;i<m_items.size();++i)
			{
				if(!m_items.elementAt(i).consumed)
					return m_items.elementAt(i);
			}
			Debug.log("No top item. Crashing now.");
			return null;
		}

		private GIAPSingleItem getSpecificUnclaimedItem(String productId)
		{
			for(int i=0;i<m_items.size();++i)
			{
				if( m_items.elementAt(i).productId.equals(productId) && !m_items.elementAt(i).consumed)
					return m_items.elementAt(i);
			}
			Debug.log("No remaining of specific requested item. Crashing now.");
			return null;
		}

		private void removeTopItem()
		{
			getTopItem().consumed = true;
			saveFile();
		}

		/**
		 * m_loaded is set before reading, so a failed load is not retried, and the next save
		 * writes whatever is in memory. An integrity failure after at least one record deletes the
		 * file and empties the list.
		 */
		private void loadFile()
		{
			if(m_loaded)
				return;

			m_loaded = true;
			Debug.log("Loading " + m_filename);
			try 
			{
				File f = new File(GluUtil.getSecureSaveDirectory()+m_filename);

				if(f.exists()==false)
					return;

			    FileInputStream fis = GluUtil.getFISCrc32(f);

				GIAPSingleItem tmp;
				boolean read = false;
				// Reads whole records until the stream reports no bytes left. Each record is
				// string, long, boolean and reserved bytes, matching saveFile's order.
				while(fis.available()>0) 
				{
					tmp = new GIAPSingleItem();
					tmp.productId = GluUtil.readString(fis);
					tmp.longId = GluUtil.readLong(fis);
					tmp.consumed = GluUtil.readBoolean(fis);
					GluUtil.readByteArray(fis, tmp.reserved);
					m_items.add(tmp);
		            Debug.log("Loading " + tmp.productId + " " + tmp.longId + " " + tmp.consumed);
		            read = true;
				}
				fis.close();
				if( read && ! GluUtil.verifySecureFile(f) )
				{
					Debug.log("File " + m_filename + " integrity failed.");
					f.delete();
					m_items.removeAllElements();
				}

			}
			catch (Exception e)
			{
				Debug.log("Exception loading file "+m_filename+". Come on, you can be cleaner than that.",e);
			}

		}
		/**
		 * Writes the full list to a temporary file in the same field order loadFile reads, then
		 * passes the real path to GluUtil.saveSecureFile. The failure flag reflects only the most
		 * recent save.
		 */
		private void saveFile()
		{

			Debug.log("Saving " + m_filename);
			try 
			{
				File trueF = new File(GluUtil.getSecureSaveDirectory()+m_filename);
				File f = GluUtil.getTmpSecureFile();
				FileOutputStream fos = new FileOutputStream(f,false);
				
			    for(int i=0;i<m_items.size();++i)
			    {
			    	GluUtil.writeString(fos, m_items.elementAt(i).productId );
			    	GluUtil.writeLong(fos, m_items.elementAt(i).longId);
			    	GluUtil.writeBoolean(fos, m_items.elementAt(i).consumed);
			    	GluUtil.writeByteArray(fos, m_items.elementAt(i).reserved);
		            Debug.log("Saving " + m_items.elementAt(i).productId + " " +  m_items.elementAt(i).longId + " " + m_items.elementAt(i).consumed);
			    }

				fos.close();
				GluUtil.saveSecureFile(trueF);
				m_exceptionOnSave = false;
			}
			catch (Exception e)
			{
				Debug.log("Exception saving file "+m_filename+". Come on, you can be cleaner than that.",e);
				m_exceptionOnSave = true;
			}
		}

		private void deleteFile()
		{
			Debug.log("Deleting no longer needed " + m_filename);

		    new File(GluUtil.getSecureSaveDirectory() + m_filename).delete();
		}
	}
}
