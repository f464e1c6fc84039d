/*
 * Simulates an in-app purchase backend for testing: it answers product queries with invented
 * names, descriptions, prices and validity, and plays out a purchase outcome chosen by the static
 * CURRENT_TEST setting. A request from buyProduct or querySingleProduct records the product id,
 * arms a 60-second timeout and a random simulated latency, and then starts a worker thread. The
 * worker writes the outcome into m_purchasingState under PURCHASE_COMPLETION_LOCK. The caller must
 * drive tick with elapsed milliseconds; tick advances the latency clock, delivers the matching
 * native callback and resets the request state. tick also counts down the timeout while no outcome
 * is pending and, about once a minute, tries to award the static asynchronous test items. init
 * must run before buyProduct or querySingleProduct, or they throw.
 */
package com.nordanix.android;

import java.util.Hashtable;

public class TestIAP implements IAP.IAPObject
{
    // ------------------------------------------------------------------------------------------------------------------
    /// The type of test to perform.
    // ------------------------------------------------------------------------------------------------------------------
    public static int CURRENT_TEST = 1;

    /// Asynchronous IAP Item tests
    // ------------------------------------------------------------------------------------------------------------------
    public static String TEST_ASYNCHRONOUS_IAP_ITEM = null;
    /**
     * Second real product id awarded right after TEST_ASYNCHRONOUS_IAP_ITEM in the same
     * giveAsynchronousItems pass; it is only tried once the first award succeeds.
     */
    public static String TEST_ASYNCHRONOUS_IAP_ITEM_SECOND = null;

    /**
     * Static millisecond clock for the asynchronous award schedule; tick adds each delta after
     * checking the schedule.
     */
    private static int m_asynchTimer = 0;
    /**
     * Number of asynchronous award attempts so far; an attempt fires whenever the whole minutes on
     * m_asynchTimer equal this count.
     */
    private static int m_asynchCount = 0;

    /**
     * Per-product caches of invented attributes; each value is created on the first request for an
     * id and then returned unchanged, so repeated lookups stay consistent.
     */
    private Hashtable<String, String> m_fakePrices = new Hashtable<String, String>();
    private Hashtable<String, String> m_fakeNames = new Hashtable<String, String>();
    private Hashtable<String, String> m_fakeDescriptions = new Hashtable<String, String>();
    /**
     * Cached validity per product id; because of m_invalidProductDoneAlready, at most one id ends
     * up cached as invalid.
     */
    private Hashtable<String, Boolean> m_fakeValidities = new Hashtable<String, Boolean>();

    /// Purchase task tests
    // ------------------------------------------------------------------------------------------------------------------
    private int m_purchasingState = SEQUENCE_IDLE;
    /**
     * Outcome states written by the worker threads, or directly by buyProduct, and consumed by
     * tick, which fires the matching callback and returns to SEQUENCE_IDLE.
     */
    private static final int SEQUENCE_IDLE = 0;
    private static final int SEQUENCE_PURCHASED = 1; // the purchase succeeded
    private static final int SEQUENCE_PURCHASE_FAILED = 2; // the purchase failed (could be error, a refund, or declined)
    private static final int SEQUENCE_PURCHASE_CANCELLED = 3; // the purchase was cancelled
    private static final int SEQUENCE_PRODUCT_UNAVAILABLE = 4; // the product is not available in the user's region
    /**
     * Once any product is cached as invalid, every newly seen product is generated as valid.
     */
    private boolean m_invalidProductDoneAlready = false; // in case we want no invalid products, we've done our one.

    /**
     * Simulated network latency in milliseconds that m_networkCommunicationTimer must exceed
     * before a worker reports its outcome; setupFakeCommunication replaces it with a random value
     * for each request.
     */
    private int NETWORK_COMMUNICATION_TIMER = 5000;
    // ------------------------------------------------------------------------------------------------------------------
    private int m_purchaseTimeoutTimer = 16435934; // 16435934 marks the timer as inactive
    /**
     * Milliseconds of simulated communication so far; only tick advances it, so a worker waiting
     * on it makes progress only while tick is being called.
     */
    private int m_networkCommunicationTimer = 0;

    /**
     * Running purchase worker, or null; tick clears it on timeout, and the timeout-scenario worker
     * polls for that null to exit.
     */
    private Thread m_pretendToBuyAProductThread = null;
    /**
     * Running query worker, or null; the worker clears it when done, or tick clears it on timeout
     * if no purchase worker is set.
     */
    private Thread m_imaginaryQueryProductThread = null;

    private boolean m_isInit = false;

    /**
     * Lock shared by tick, buyProduct and the worker threads around changes to the purchase state
     * and timers.
     */
    private final Object PURCHASE_COMPLETION_LOCK = new Object();

    /**
     * Real id of the product in the current request; the callback helpers map it to a native id
     * and then clear it.
     */
    private String m_savedProductId = null;

    private final String TAG = "IAPTest";
    /**
     * log() frames every message between two of these lines.
     */
    private final String IAP_TEST_DECORATION = "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~IAP Test Bed~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~";

    /**
     * When true, a product query reports the product as already owned, which then reaches the
     * purchase-success callback, instead of starting a purchase.
     */
    public static boolean SIMULATE_RESTORE = false;

    /**
     * Scenario ids for CURRENT_TEST; testIdToString gives their names.
     */
    private static final int SUCCESS = 1;
    private static final int FAILURE_NETWORK_REFUSED_PURCHASE = 2;
    private static final int FAILURE_NETWORK_TIMEOUT = 3;
    private static final int FAILURE_NO_CONNECTION = 4;
    private static final int FAILURE_CLIENT_CONDITION_NOT_SATISFIED = 5;
	private static final int FAILURE_NOT_AVAILALE_IN_REGION = 6;
    private static final int USER_CANCELLED = 7;
    
    /**
     * Maps a scenario id to its constant name for logging, e.g. 3 gives "FAILURE_NETWORK_TIMEOUT"
     * and an unlisted 42 gives "UNKNOWN (42)".
     */
    public static String testIdToString(int testId)
    {
        String name;
        
        switch(testId)
        {
        	case SUCCESS: name = "SUCCESS"; break;
        	case FAILURE_NETWORK_REFUSED_PURCHASE: name = "FAILURE_NETWORK_REFUSED_PURCHASE"; break;
        	case FAILURE_NETWORK_TIMEOUT: name = "FAILURE_NETWORK_TIMEOUT"; break;
        	case FAILURE_NO_CONNECTION: name = "FAILURE_NO_CONNECTION"; break;
        	case FAILURE_CLIENT_CONDITION_NOT_SATISFIED: name = "FAILURE_CLIENT_CONDITION_NOT_SATISFIED"; break;
        	case FAILURE_NOT_AVAILALE_IN_REGION: name = "FAILURE_NOT_AVAILALE_IN_REGION"; break;
        	case USER_CANCELLED: name = "USER_CANCELLED"; break;
        	default: name = "UNKNOWN (" + testId + ")"; break;
        }
        
        return name;
    }
    
    /**
     * Always throws a RuntimeException, so no instance can be built through this constructor.
     */
    public TestIAP()
    {
        throw new RuntimeException("!!! remove my instantiation !!!");
    }

    /// get an awful fake price
    private String getFakePrice(String productId)
    {
        String ret;

        // Creates the price at most once: after the put, the next get is non-null and the loop
        // ends. The string is a random whole number plus ".99", so a draw of 42 gives "42.99".
        while ((ret = m_fakePrices.get(productId)) == null)
        {
            m_fakePrices.put(productId, GluUtil.getRandomInt(0, 99) + ".99");
        }

        return ret;
    }

    private String getFakeName(String productId)
    {
        String ret;

        while ((ret = m_fakeNames.get(productId)) == null)
        {
            // Cached like the price: "Shiny " followed by the product id with its package prefix
            // stripped.
            m_fakeNames.put(productId, "Shiny " + GluUtil.stripPackagePrefix(productId));
        }

        return ret;
    }

    private String getFakeDescription(String productId)
    {
        String ret;

        while ((ret = m_fakeDescriptions.get(productId)) == null)
        {
            // The description is built from the same stripped id and cached per product.
            m_fakeDescriptions.put(productId, "It's a shiny " + GluUtil.stripPackagePrefix(productId) + ". It's really nice...and shiny...BUY IT!!");
        }

        return ret;
    }

    private boolean getFakeValidity(String productId)
    {
        Boolean ret;

        while ((ret = m_fakeValidities.get(productId)) == null)
        {
            // A new id is valid only if the coin flip is true and no invalid product exists yet;
            // e.g. if the first id draws false it is cached invalid, and every later new id is
            // cached valid whatever its flip.
            m_fakeValidities.put(productId, GluUtil.getRandomBoolean() && !m_invalidProductDoneAlready);
        }

        if (!ret)  // means a false was made, so update our dirty little mark
        {
            m_invalidProductDoneAlready = true;
        }

        return ret;
    }
    
    private void setupFakeCommunication()
    {
        // Each request gets a random latency between 3000 and 7000 ms and restarts the elapsed
        // counter; e.g. with a latency of 4500 and 16 ms ticks, the counter first exceeds it after
        // 282 ticks (4512 ms).
        NETWORK_COMMUNICATION_TIMER = GluUtil.getRandomInt(3000, 7000); // average it out
        m_networkCommunicationTimer = 0;
    }

    //------------------------------------------------------------------------------------------------------------------
    // buy items interface
    //------------------------------------------------------------------------------------------------------------------
    public boolean isIAPSupported()
    {
        return true;
    }

    /**
     * Starts a simulated purchase whose outcome tick delivers later. A pending asynchronous test
     * item is tried first with force set; if it is awarded, no purchase is started, and if it
     * cannot be given, giveAsynchronousItems throws.
     */
    public void buyProduct( final String productId )
    {
        assertIsInit();

        if( !giveAsynchronousItems( true ) )
        {
            // Request state is reset before anything else, so tick counts down a fresh 60-second
            // timeout with no stale outcome.
            m_savedProductId = getRealProductId(productId);
            m_purchaseTimeoutTimer = 60000;
            m_purchasingState = SEQUENCE_IDLE;
            setupFakeCommunication();
            
            synchronized (PURCHASE_COMPLETION_LOCK)
            { 
            	m_networkCommunicationTimer = 0; // VITAL to start this now, and not inside the thread
            	
            	// These two scenarios need no worker: the state is set here, and tick delivers the
            	// failure or not-in-region callback on its next call.
            	if( CURRENT_TEST == FAILURE_CLIENT_CONDITION_NOT_SATISFIED) // test to output this result from buy for a second.
            	{
            		log("Simulated purchase: Immediate failure (client dislikes something)");
            		m_purchasingState = SEQUENCE_PURCHASE_FAILED;
            		return;
            	}
            	else if( CURRENT_TEST == FAILURE_NOT_AVAILALE_IN_REGION)
            	{
            		m_purchasingState = SEQUENCE_PRODUCT_UNAVAILABLE;
            		return;
            	}
            }
            
            // The worker logs the scenario, then polls every 250 ms under the lock; success and
            // refused purchase wait for the simulated latency, while cancel and no-connection
            // finish on the first pass.
            m_pretendToBuyAProductThread = new Thread()
            {
                public void run()
                {
                    String savedProductId = productId;

                    if (CURRENT_TEST == SUCCESS)            
                    {
                        log("Simulated purchase(" + savedProductId + "): Testing success.");
                    }
                    else if (CURRENT_TEST == FAILURE_NETWORK_REFUSED_PURCHASE)
                    {
                        log("Simulated purchase(" + savedProductId + "): Testing network refused purchase.");
                    }
                    else if (CURRENT_TEST == FAILURE_NETWORK_TIMEOUT)
                    {
                        log("Simulated purchase(" + savedProductId + "): Testing network timeout (we'll make it quick)");
                        // Shortens the pending timeout so that tick reports a timeout after about
                        // two seconds of ticks.
                        m_purchaseTimeoutTimer = 2000;
                    }
                    else if (CURRENT_TEST == FAILURE_NO_CONNECTION)
                    {
                        log("Simulated purchase(" + savedProductId + "): Testing failure due to no wifi/carrier data connection.");
                    }
                    else if (CURRENT_TEST == USER_CANCELLED)
                    {
                        log("Simulated purchase(" + savedProductId + "): Testing user cancelled IAP.");
                    }

                    boolean stopLooping = false;

                    while (!stopLooping)
                    {
                        synchronized (PURCHASE_COMPLETION_LOCK)
                        {
                            switch (CURRENT_TEST)
                            {
                                case SUCCESS:
                                    if (m_networkCommunicationTimer > NETWORK_COMMUNICATION_TIMER)
                                    {
                                        m_purchasingState = SEQUENCE_PURCHASED;
                                        stopLooping = true;
                                    }
                                    break;

                                case USER_CANCELLED:
                                    m_purchasingState = SEQUENCE_PURCHASE_CANCELLED;
                                    stopLooping = true;
                                    break;

                                case FAILURE_NO_CONNECTION:
                                	 m_purchasingState = SEQUENCE_PURCHASE_FAILED;
                                     stopLooping = true;
                                     break;
                                     
                                case FAILURE_NETWORK_REFUSED_PURCHASE:
                                    if (m_networkCommunicationTimer > NETWORK_COMMUNICATION_TIMER)
                                    {
                                    	m_purchasingState = SEQUENCE_PURCHASE_FAILED;
                                        stopLooping = true;
                                    }
                                    break;

                                case FAILURE_NETWORK_TIMEOUT:
                                    // In the timeout scenario the worker never sets a state; it
                                    // waits for tick to clear this reference when the timeout
                                    // fires, then exits.
                                    if (m_pretendToBuyAProductThread == null)
                                    {
                                        return;
                                    }
                                    break;
                            }
                        }

                        GluUtil.sleep(250);
                    }

                    // Marks that no purchase worker is running once an outcome has been set.
                    m_pretendToBuyAProductThread = null;
                }
            };

            m_pretendToBuyAProductThread.start();
        }
    }

    /**
     * Real and requested ids are the same here, so callers that translate ids get the input back.
     */
    public String getRealProductId( final String productId )
    {
        // the test IAP will just return the given product Id
        return productId;
    }
    
    public void restoreUnclaimedItems()
    {
        // do nothing
    }

    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    public void init()
    {
        // Sets the flag that assertIsInit checks before purchase and query calls.
        log("init (test IAP)");
        m_isInit = true;
    }

    /**
     * Drives the simulation with elapsed milliseconds. Under the lock it advances the latency
     * clock and then delivers at most one pending outcome; the timeout counts down only while no
     * outcome is pending.
     */
    public void tick(int deltaMS)
    {
        // the simulated tick uses its own timing to decide when to make a game call
        synchronized (PURCHASE_COMPLETION_LOCK)
        {
            m_networkCommunicationTimer += deltaMS;

            if (m_purchasingState == SEQUENCE_PURCHASED)
            {
                giveUserCurrentItem();
            }
            else if (m_purchasingState == SEQUENCE_PURCHASE_FAILED)
            {
                currentItemFailed();
            }
            else if (m_purchasingState == SEQUENCE_PURCHASE_CANCELLED)
            {
                cancelCurrentItem();
            }
            else if (m_purchasingState == SEQUENCE_PRODUCT_UNAVAILABLE)
            {
                currentItemNotInRegion();
            }
            else if (m_purchaseTimeoutTimer != 16435934)
            {
                // Counts down only while a request is armed; e.g. 60000 ms of ticks without an
                // outcome reach zero.
                m_purchaseTimeoutTimer -= deltaMS;
                if (m_purchaseTimeoutTimer <= 0)
                {
                    // now send a timeout
                    if (m_pretendToBuyAProductThread != null)
                    {
                        // Clearing the purchase worker reference lets the timeout-scenario worker
                        // see null and exit.
                        m_pretendToBuyAProductThread = null;
                    }
                    else if (m_imaginaryQueryProductThread != null)
                    {
                        m_imaginaryQueryProductThread = null;
                    }

                    m_purchaseTimeoutTimer = 16435934;
                    currentItemTimeout();
                }
            }
        }

        // NOTE: asynchronous product test set up to give the requested product every 1 minute
        if( m_asynchTimer / 60000 == m_asynchCount )
        {
            // Example: the first tick has timer 0 and count 0, so an attempt fires and count
            // becomes 1; the next fires once the timer reaches 60000, since 60000 / 60000 equals
            // 1. This check runs outside the lock.
            m_asynchCount++;
            giveAsynchronousItems( false );
        }

        m_asynchTimer += deltaMS;
    }

    /**
     * Tries to award the pending static test items through the native give-item callback. Returns
     * true only when the first item is awarded. With force set, a failed award of either item
     * throws; without it, a failed first item stays pending for the next attempt.
     */
    public boolean giveAsynchronousItems( final boolean force )
    {
        boolean given = false;

        if (TEST_ASYNCHRONOUS_IAP_ITEM != null)
        {
            if (asynchronousGiveUserItem(TEST_ASYNCHRONOUS_IAP_ITEM, force))
            {
                log("Asynchronous give item successful: " + TEST_ASYNCHRONOUS_IAP_ITEM);

                TEST_ASYNCHRONOUS_IAP_ITEM = null;

                if (TEST_ASYNCHRONOUS_IAP_ITEM_SECOND != null)
                {
                    if (asynchronousGiveUserItem(TEST_ASYNCHRONOUS_IAP_ITEM_SECOND, force))
                    {
                        log("Asynchronous give item (second in a row) successful: " + TEST_ASYNCHRONOUS_IAP_ITEM_SECOND);
                    }
                    else
                    {
                        if( force ) 
                        {
                            throw new RuntimeException( "Second item failed. Force is set to true. Real IAP will throw a RuntimeException here as well." );
                        }
                    }
                    
                    // The second item is dropped after one attempt, even if that attempt failed
                    // without force.
                    TEST_ASYNCHRONOUS_IAP_ITEM_SECOND = null;
                }

                // Sent once for each pass in which the first item was awarded, whether or not a
                // second item existed.
                GluJNI.iapCallbackEvent( 9, 0, null ); // item award processed

                given = true;
            }
            else
            {
                log("Asynchronous give item failed: " + TEST_ASYNCHRONOUS_IAP_ITEM);

                if (force)
                {                    
                        throw new RuntimeException( "Force is set to true. Real IAP will throw a RuntimeException here as well." );
                }
            }
        }

        return given;
    }

    /**
     * Answers attribute requests by event type with the real id or the cached fake name,
     * description or price; any other event yields the "^" placeholder.
     */
    public String getAttribute(int event, String productId)
    {
        String realProductId = getRealProductId(productId);

        String ret = null;

        if (event == IAP.IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID) // item id
        {
            ret = realProductId;
        }
        else if (event == IAP.IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME) // item name
        {
            ret = getFakeName(productId);
        }
        else if (event == IAP.IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION) // item description
        {
            ret = getFakeDescription(productId);
        }
        else if (event == IAP.IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE) // price
        {
            ret = getFakePrice(productId);
        }

        if (ret == null)
        {
            // placeholder for unknown attributes
            ret = "^";
        }

        return ret;
    }

    public void onIAPDestroy()
    {
    }

    public void onAppStart()
    {
    }

    public void onAppStop()
    {
    }

    public String getCurrencySymbol()
    {
        // Fixed to the en/US locale, whatever the device setting.
        return IAP.getCurrencySymbol("en", "US");
    }

    public int getProductType( final String productId )
    {
        getRealProductId(productId); // result unused
        // Every product is reported as consumable.
        return IAP.ANDROID_PRODUCT_TYPE_CONSUMABLE;
    }

    public boolean isProductValid( final String productId )
    {
        // do this to keep "invalid" sets to 1.
        getRealProductId(productId); // result unused
        // Validity comes from the per-id cache, so a given id keeps the same answer across calls.
        return getFakeValidity(productId);
    }

    public void setButtonCenterXY(final int xy)
    {
    }

    public void setButtonVisible(final int visible)
    {
    }
    
    public boolean isIAPConnected() 
    {
    	return true;
    }

    /**
     * Simulates a product lookup: it arms the same timeout and latency as a purchase, then a
     * worker waits for the latency to pass and either marks the product owned (SIMULATE_RESTORE)
     * or starts a simulated purchase through buyProduct.
     */
    @Override
    public void querySingleProduct( final String productId )
    {
        assertIsInit();

        m_savedProductId = getRealProductId(productId);
        m_purchaseTimeoutTimer = 60000;
        m_purchasingState = SEQUENCE_IDLE;
        setupFakeCommunication();

        m_imaginaryQueryProductThread = new Thread()
        {
            public void run()
            {
                String savedProductId = productId;                
                GluUtil.getRandomBoolean();
                boolean alreadyPurchased = false;
                
                if (SIMULATE_RESTORE)
                {
                	alreadyPurchased = true;
                	log("Imaginary product query for " + savedProductId + " ALREADY OWNED");
                }
                else
                {
                	log("Imaginary product query for " + savedProductId + " NOT YET PURCHASED");                	
                }

                // Waits in 250 ms steps until tick has advanced the clock past the latency;
                // without tick calls this loop does not end.
                while(m_networkCommunicationTimer <= NETWORK_COMMUNICATION_TIMER)
                {
                	GluUtil.sleep(250);
                }

                synchronized (PURCHASE_COMPLETION_LOCK)
                {
                    if (alreadyPurchased)
                    {
                        m_purchasingState = SEQUENCE_PURCHASED;
                    }
                    else
                    {
                        // buyProduct runs on this worker thread while the lock is held; Java
                        // monitors are reentrant, so its own synchronized block does not deadlock.
                        // It re-arms the timeout and picks a new latency, so the purchase waits
                        // through a second latency period.
                        buyProduct(savedProductId);
                    }

                    m_imaginaryQueryProductThread = null;
                }
            }
        };

        m_imaginaryQueryProductThread.start();
    }

    @Override
    public final int getIAPId() 
    {
        return 0;
    }

    @Override
    public final boolean isGoogleServiceConnected() 
    {
        return true;
    }

    @Override
    public final boolean forceAsynchronousPurchaseAward() 
    {
        // Forced award of the pending test items; throws if an item cannot be given.
        return giveAsynchronousItems( true );
    }

    @Override
    public final void onInventoryReceived(final Hashtable<String, IAP.Inventory> inventory) 
    {
    }

    @Override
    public final void onInventoryFailure() 
    {
    }

    /**
     * Inventory is treated as always loaded and every item as available, so no inventory step
     * gates purchases.
     */
    @Override
    public final boolean isItemAvailable(String productId) 
    {
        return true;
    }

    @Override
    public final boolean hasInventoryLoaded() 
    {
        return true;
    }    
    
    //------------------------------------------------------------------------------------------------------------------
    // callbacks
    //------------------------------------------------------------------------------------------------------------------  
    private boolean asynchronousRemoveUserItem( final String realProductId )
    {
        // Asks the native side to remove an item, mapping the real id to its native id first; the
        // result is true when the callback returns non-zero.
        final boolean result;
        final String nativeProductId;
        
        nativeProductId = IAP.m_realToNativeProductIdHash.get(realProductId);
        result = GluJNI.iapCallbackEventS(6, 0, nativeProductId) != 0; // remove item
        
        return result;        
    }
    
    private boolean asynchronousGiveUserItem( final String realProductId, final boolean force )
    {
        // Same mapping, with the force flag passed as 1 or 0; a non-zero return means the item was
        // given.
        final boolean result;
        final String nativeProductId;
        
        nativeProductId = IAP.m_realToNativeProductIdHash.get(realProductId);
        result = GluJNI.iapCallbackEventS(5, (force ? 1 : 0), nativeProductId) != 0; // give any item
        
        return result;
    }
    
    /**
     * Each outcome helper below maps the saved real id to its native id, fires one callback code,
     * then clears the request so that tick goes back to idle with the timeout disarmed.
     */
    private void giveUserCurrentItem()
    {
        final String nativeProductId;
        
        nativeProductId = IAP.m_realToNativeProductIdHash.get(m_savedProductId);
        GluJNI.iapCallbackEventS(2, 0, nativeProductId); // purchase success

        // reset state
        m_savedProductId = null;
        // tick calls this under the lock, so the reset cannot interleave with a worker writing a
        // new state.
        m_purchaseTimeoutTimer = 16435934;
        m_purchasingState = SEQUENCE_IDLE;
    }
    
    /**
     * Delivered for the user-cancelled scenario.
     */
    private void cancelCurrentItem()
    {
        final String nativeProductId;
    
        nativeProductId = IAP.m_realToNativeProductIdHash.get(m_savedProductId);
        GluJNI.iapCallbackEventS(1, 0, nativeProductId); // purchase cancelled

        // reset state
        m_savedProductId = null;
        m_purchaseTimeoutTimer = 16435934;
        m_purchasingState = SEQUENCE_IDLE;
        
    }
    
    /**
     * Delivered for immediate client failure, refused purchase and no-connection.
     */
    private void currentItemFailed()
    {
    	final String nativeProductId;
    
    	nativeProductId = IAP.m_realToNativeProductIdHash.get(m_savedProductId);
    	GluJNI.iapCallbackEventS(4, 0, nativeProductId); // purchase failed

    	// reset state
    	m_savedProductId = null;
    	m_purchaseTimeoutTimer = 16435934;
    	m_purchasingState = SEQUENCE_IDLE;
    }
    
    /**
     * Reached from tick's countdown rather than from a state; its reset repeats the disarm that
     * tick already did.
     */
    private void currentItemTimeout()
    {
        final String nativeProductId;
    
        nativeProductId = IAP.m_realToNativeProductIdHash.get(m_savedProductId);
        GluJNI.iapCallbackEventS(8, 0, nativeProductId); // purchase timeout

        // reset state
        m_savedProductId = null;
        m_purchaseTimeoutTimer = 16435934;
        m_purchasingState = SEQUENCE_IDLE;
        
    }
    
    /**
     * Delivered for the region scenario, which buyProduct sets without a worker.
     */
    private void currentItemNotInRegion()
    {
        final String nativeProductId;
    
        nativeProductId = IAP.m_realToNativeProductIdHash.get(m_savedProductId);
        GluJNI.iapCallbackEventS(7, 0, nativeProductId); // product not available in user region

        // reset state
        m_savedProductId = null;
        m_purchaseTimeoutTimer = 16435934;
        m_purchasingState = SEQUENCE_IDLE;
        
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // Logging and Asserts
    //------------------------------------------------------------------------------------------------------------------    
    private void log( final String message )
    {
        // Each message is written between two decoration lines, three log calls in all.
        Debug.log(TAG, IAP_TEST_DECORATION);
        Debug.log(TAG, message);
        Debug.log(TAG, IAP_TEST_DECORATION);
    }
    
    private void assertIsInit()
    {
        // Purchase and query entry points call this first; before init() it throws with a message
        // naming the init event to send.
        if( !m_isInit )
        {
            throw new RuntimeException( "Attempted to perform a buy related function without initting IAP.\n"
                    + "You need to call glujni_iapEvent(ANDROID_IAP_EVENT_INIT, 0, 0, 0) before doing this." );
        }
        
        log("Init assertion successful.");
    }
}
