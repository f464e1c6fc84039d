/*
 * Bridges a native game layer to whichever in-app purchase provider is active. The native side
 * calls iapEvent and iapGetter with numeric event codes, and both forward to the single IAPObject
 * held in instance. createIAPInstance picks and builds that object from the Settings flags, and
 * destroyIAPInstance tears it down. The remote inventory is fetched on a background thread or read
 * from a bundled asset, checked, turned into a product table and handed to
 * instance.onInventoryReceived. IAPView is an overlay that draws a growing dialog and lays out its
 * button bounds inside overlay slot 0.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class IAP
{
    /**
     * Event codes the native side passes as eventId to iapEvent; each one selects a single branch
     * there, and codes without a branch return 0.
     */
    public static final int IAP_EVENT_IS_IAP_SUPPORTED = 1;
    public static final int IAP_EVENT_BUY_PRODUCT = 2;
    public static final int IAP_EVENT_RESTORE_UNCLAIMED_ITEMS = 3;
    public static final int IAP_EVENT_INIT = 4;
    public static final int IAP_EVENT_GET_TRANSACTION_STATE = 5;
    public static final int IAP_EVENT_TICK = 6;
    public static final int IAP_EVENT_GET_PRODUCT_TYPE = 7;
    public static final int IAP_EVENT_IS_PRODUCT_VALID = 8;
    public static final int IAP_EVENT_DOES_IAP_HAVE_BUTTON = 9;
    public static final int IAP_EVENT_SET_BUTTON_CENTER_XY = 10;
    public static final int IAP_EVENT_SET_BUTTON_VISIBLE = 11;
    public static final int IAP_EVENT_IS_IAP_CONNECTED = 12;
    public static final int IAP_EVENT_QUERY_SINGLE_PRODUCT = 13;
    public static final int IAP_EVENT_IS_ITEM_SUPPORTED = 14;
    public static final int IAP_EVENT_HAS_REMOTE_INVENTORY_LOADED = 15;
    public static final int IAP_EVENT_IS_GOOGLE_SERVICE_AVAILABLE = 16;
    public static final int IAP_EVENT_FORCE_ASYNCHRONOUS_PURCHASE_AWARD = 17;

    /**
     * Matches the length of IAPView.m_subviewRects, which holds one bounds rectangle per
     * IAP_SUBVIEW_* index.
     */
    public static final int IAP_SUBVIEW_COUNT = 2;

    /**
     * Codes for iapGetter. Apart from the currency symbol, the code itself is passed on unchanged
     * as the attribute argument of getAttribute.
     */
    public static final int IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID = 101;
    public static final int IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME = 102;
    public static final int IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION = 103;
    public static final int IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE = 104;
    public static final int IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL = 105;

    public static final int IAP_SUBVIEW_PAYPAL_BUTTON = 0;
    public static final int IAP_SUBVIEW_DIALOG = 1;

    public static final int IAP_CALLBACK_TRANSACTION_CANCELLED = 1;
    public static final int IAP_CALLBACK_TRANSACTION_COMPLETED = 2;
    public static final int IAP_CALLBACK_PRODUCT_DATA_RECEIVED = 3;
    public static final int IAP_CALLBACK_TRANSACTION_FAILED = 4;
    public static final int IAP_CALLBACK_ADD_ITEM_ASYNCHRONOUSLY = 5;
    public static final int IAP_CALLBACK_REMOVE_ITEM_ASYNCHRONOUSLY = 6;
    public static final int IAP_CALLBACK_ITEM_NOT_AVAILABLE_IN_REGION = 7;
    public static final int IAP_CALLBACK_TRANSACTION_TIMEOUT = 8;
    public static final int IAP_CALLBACK_TRANSACTION_NOTIFY_USER_ASYNCHRONOUS_ITEMS_AWARDED = 9;

    // return values
    public static final int TRANSACTION_NONE = -1; // no transaction is taking place
    public static final int TRANSACTION_COMPLETE = 0; // the awarding logic is done.

    public static final int ANDROID_PRODUCT_TYPE_CONSUMABLE = 1;
    public static final int ANDROID_PRODUCT_TYPE_NON_CONSUMABLE = 2;

    public static final int IAP_PROVIDER_NONE = 0;
    public static final int IAP_PROVIDER_GOOGLE = 1;
    public static final int IAP_PROVIDER_PAYPAL = 2;
    public static final int IAP_PROVIDER_BOKU = 3;
    public static final int IAP_PROVIDER_BANGO = 4;
    public static final int IAP_PROVIDER_VODAFONE = 5;
    public static final int IAP_PROVIDER_VERIZON = 6;
    public static final int IAP_PROVIDER_AMAZON = 7;
    public static final int IAP_PROVIDER_COUNT = 8;

    /**
     * One bit per provider index, so IAP_MASK_GOOGLE = 1 << 1 = 0x02 and IAP_MASK_AMAZON = 1 << 7
     * = 0x80; a product that allows both carries 0x82.
     */
    public static final long IAP_MASK_NONE = 0x01 << IAP_PROVIDER_NONE;
    public static final long IAP_MASK_GOOGLE = 0x01 << IAP_PROVIDER_GOOGLE;
    public static final long IAP_MASK_PAYPAL = 0x01 << IAP_PROVIDER_PAYPAL;
    public static final long IAP_MASK_BOKU = 0x01 << IAP_PROVIDER_BOKU;
    public static final long IAP_MASK_BANGO = 0x01 << IAP_PROVIDER_BANGO;
    public static final long IAP_MASK_VODAFONE = 0x01 << IAP_PROVIDER_VODAFONE;
    public static final long IAP_MASK_VERIZON = 0x01 << IAP_PROVIDER_VERIZON;
    public static final long IAP_MASK_AMAZON = 0x01 << IAP_PROVIDER_AMAZON;
    /**
     * 0xFF sets bits 0 to 7, covering all IAP_PROVIDER_COUNT (8) provider bits.
     */
    public static final long IAP_MASK_ALL = 0x000000000000FFL;

    /**
     * The one active provider. It is null when no provider was chosen, when the no-IAP property
     * was set, or after destroyIAPInstance; most entry points check it before use.
     */
    public static IAPObject instance = null;

    public static int sm_transactionState = TRANSACTION_NONE;

    /**
     * The native side's single entry point for IAP actions and queries. Boolean answers are
     * encoded as 1 or 0, and actions with no result fall through to the final return 0.
     */
    public static int iapEvent(int eventId, int paramN, byte[] paramBA)
    {
        // Tick and forced-award events are left out of the log; every other call is logged with
        // its decoded event name.
        if ((eventId != IAP_EVENT_TICK) && (eventId != IAP_EVENT_FORCE_ASYNCHRONOUS_PURCHASE_AWARD))
        {
            Debug.log("Entering callback GluJNI.iapEvent(" + eventToString(eventId) + ", " + paramN + ", " + ((paramBA == null) ? "null" : "not null") + ")");
        }

        String paramString = null;
        if (paramBA != null)
        {
            // The bytes are decoded with the platform default charset and trimmed, so padding or
            // trailing whitespace from the native buffer is dropped before the id is used.
            paramString = new String(paramBA).trim();
        }

        // This branch comes before the null check on purpose: the support query still gets a real
        // answer (0) when no provider exists, while every later event returns 0 in that case.
        if (eventId == IAP_EVENT_IS_IAP_SUPPORTED)
        {
            return ((isIAPSupported()) ? 1 : 0);
        }
        else if (instance == null)
        {
            return 0;
        }
        else if (eventId == IAP_EVENT_BUY_PRODUCT)
        {
            instance.buyProduct(paramString);
        }
		else if (eventId == IAP_EVENT_RESTORE_UNCLAIMED_ITEMS)
		{
			instance.restoreUnclaimedItems();
		}
		else if (eventId == IAP_EVENT_INIT)
		{
			instance.init();
		}
		else if (eventId == IAP_EVENT_GET_TRANSACTION_STATE)
		{
			// May return TRANSACTION_NONE (-1), so callers must not treat the result as a plain
			// boolean.
			return getTransactionState();
		}
        else if (eventId == IAP_EVENT_TICK)
        {
            instance.tick(paramN);
            return 0;
        }
        else if (eventId == IAP_EVENT_GET_PRODUCT_TYPE)
        {
            return instance.getProductType(paramString);
        }
        else if (eventId == IAP_EVENT_IS_PRODUCT_VALID)
        {
            return ((instance.isProductValid(paramString)) ? 1 : 0);
        }
        else if (eventId == IAP_EVENT_DOES_IAP_HAVE_BUTTON)
        {
            return ((doesIAPHaveButton()) ? 1 : 0);
        }
        else if (eventId == IAP_EVENT_SET_BUTTON_CENTER_XY)
        {
            instance.setButtonCenterXY(paramN);
        }
        else if (eventId == IAP_EVENT_SET_BUTTON_VISIBLE)
        {
            instance.setButtonVisible(paramN);
        }
        else if (eventId == IAP_EVENT_IS_IAP_CONNECTED)
        {
            return ((instance.isIAPConnected()) ? 1 : 0);
        }
        else if (eventId == IAP_EVENT_QUERY_SINGLE_PRODUCT)
        {
            instance.querySingleProduct(paramString);
        }
        else if (eventId == IAP_EVENT_IS_ITEM_SUPPORTED)
        {
            // The string here must be a real product id, because it is looked up directly in the
            // provider masks table.
            return (nativeIsItemSupported(paramString) ? 1 : 0);
        }
        else if (eventId == IAP_EVENT_HAS_REMOTE_INVENTORY_LOADED)
        {
            return (hasInventoryLoaded() ? 1 : 0);
        }
        else if (eventId == IAP_EVENT_IS_GOOGLE_SERVICE_AVAILABLE)
        {
            return (isGoogleServiceConnected() ? 1 : 0);
        }
        else if (eventId == IAP_EVENT_FORCE_ASYNCHRONOUS_PURCHASE_AWARD)
        {
            instance.forceAsynchronousPurchaseAward();
        }
        else
        {
            return 0;
        }

        return 0;
    }

    /**
     * Returns a product text attribute as a char array for the native side. When instance is null
     * the result is "@". paramBA must be non-null for every event other than the currency symbol,
     * because it is decoded without a null check. Unlike iapEvent, the bytes are not trimmed
     * before they are mapped to a real id.
     */
    public static char[] iapGetter(int eventId, byte[] paramBA)
    {
        String str = "";

        if (instance == null)
        {
            Debug.log("Warning: Called iapGetter() when IAP null");
            str = "@";
        }
        else if (eventId == IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL)
        {
            str = instance.getCurrencySymbol();
        }
        else
        {
            str = instance.getAttribute(eventId, instance.getRealProductId(new String(paramBA)));
        }

        return str.toCharArray();
    }

    /**
     * Maps a provider index to the lowercase name used by the inventory server and by the Settings
     * filter; index 0 maps to "test". For any other index, Debug.devDie is called and null is
     * returned if that call comes back.
     */
    public static final String iapVariantToGluServerName(int variant)
    {
        String providerName = null;

        switch (variant)
        {
            case IAP_PROVIDER_NONE: providerName = "test";      break;
            case IAP_PROVIDER_GOOGLE: providerName = "google";      break;
            case IAP_PROVIDER_PAYPAL: providerName = "paypal";      break;
            case IAP_PROVIDER_BOKU: providerName = "boku";        break;
            case IAP_PROVIDER_BANGO: providerName = "bango";      break;
            case IAP_PROVIDER_VODAFONE: providerName = "vodafone";  break;
            case IAP_PROVIDER_VERIZON: providerName = "verizon";    break;
            case IAP_PROVIDER_AMAZON: providerName = "amazon";      break;
            default: Debug.devDie("Failed to get variant: " + variant);
        }

        return providerName;
    }

    /**
     * Only ever clears provider flags and never sets one to true. For "paypal", the other six
     * flags are cleared and PAYPAL_ENABLED is left as it was; an unrecognised name such as "test"
     * clears all seven; null changes nothing.
     */
    public static void enablePropertiesDecidedVariant(String propertiesVariant)
    {
        if (propertiesVariant != null)
        {
            if (!propertiesVariant.equals(iapVariantToGluServerName(IAP_PROVIDER_GOOGLE)))
            {
                Settings.MARKET_ENABLED = false;
            }
            if (!propertiesVariant.equals(iapVariantToGluServerName(IAP_PROVIDER_PAYPAL)))
            {
                Settings.PAYPAL_ENABLED = false;
            }
            if (!propertiesVariant.equals(iapVariantToGluServerName(IAP_PROVIDER_AMAZON)))
            {
                Settings.AMAZON_IAP = false;
            }
            if (!propertiesVariant.equals(iapVariantToGluServerName(IAP_PROVIDER_BOKU)))
            {
                Settings.BOKU_ENABLED = false;
            }
            if (!propertiesVariant.equals(iapVariantToGluServerName(IAP_PROVIDER_BANGO)))
            {
                Settings.BANGO_ENABLED = false;
            }
            if (!propertiesVariant.equals(iapVariantToGluServerName(IAP_PROVIDER_VODAFONE)))
            {
                Settings.VODAFONE_IAP_ENABLED = false;
            }
            if (!propertiesVariant.equals(iapVariantToGluServerName(IAP_PROVIDER_VERIZON)))
            {
                Settings.VERIZON_IAP_ENABLED = false;
            }
        }
    }

    /**
     * Records which native id a real product id came from. Requires a non-null instance, because
     * the real id comes from the provider. Hashtable rejects null, so a provider returning null
     * here throws; a repeated real id overwrites the earlier entry.
     */
    public static void initSingleProduct(String product)
    {
        String realProduct = instance.getRealProductId(product);
        m_realToNativeProductIdHash.put(realProduct, product);
        Debug.log("added... " + realProduct + " / " + m_realToNativeProductIdHash.get(realProduct) + " ...to hash");
    }

    /**
     * Keyed by the provider's real product id, valued by the id as listed in
     * ModuleSettings.IAP_PROVIDER_MASKS. createIAPInstance fills it and never empties it.
     */
    public static Hashtable<String, String> m_realToNativeProductIdHash = new Hashtable<String, String>();

    /**
     * Used only for logging. Events 15, 16 and 17 have no case here, so they are logged as
     * "UNKNOWN (n)".
     */
    public static String eventToString(int eventId)
    {
        switch(eventId)
        {
            case IAP_EVENT_IS_IAP_SUPPORTED:
                return "IAP_EVENT_IS_IAP_SUPPORTED";
            case IAP_EVENT_BUY_PRODUCT:
                return "IAP_EVENT_BUY_PRODUCT";
            case IAP_EVENT_RESTORE_UNCLAIMED_ITEMS:
                return "IAP_EVENT_RESTORE_UNCLAIMED_ITEMS";
            case IAP_EVENT_INIT:
                return "IAP_EVENT_INIT";
            case IAP_EVENT_GET_TRANSACTION_STATE:
                return "IAP_EVENT_GET_TRANSACTION_STATE";
            case IAP_EVENT_TICK:
                return "IAP_EVENT_TICK";
            case IAP_EVENT_GET_PRODUCT_TYPE:
                return "IAP_EVENT_GET_PRODUCT_TYPE";
            case IAP_EVENT_IS_PRODUCT_VALID:
                return "IAP_EVENT_IS_PRODUCT_VALID";
            case IAP_EVENT_DOES_IAP_HAVE_BUTTON:
                return "IAP_EVENT_DOES_IAP_HAVE_BUTTON";
            case IAP_EVENT_SET_BUTTON_CENTER_XY:
                return "IAP_EVENT_SET_BUTTON_CENTER_XY";
            case IAP_EVENT_SET_BUTTON_VISIBLE:
                return "IAP_EVENT_SET_BUTTON_VISIBLE";
            case IAP_EVENT_IS_IAP_CONNECTED:
                return "IAP_EVENT_IS_IAP_CONNECTED";
            case IAP_EVENT_QUERY_SINGLE_PRODUCT:
                return "IAP_EVENT_QUERY_SINGLE_PRODUCT";
            case IAP_EVENT_IS_ITEM_SUPPORTED:
                return "IAP_EVENT_IS_ITEM_SUPPORTED";
            case IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID:
                return "IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID";
            case IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME:
                return "IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME";
            case IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION:
                return "IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION";
            case IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE:
                return "IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE";
            case IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL:
                return "IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL";
            default:
                return ("UNKNOWN (" + eventId + ")");
        }
    }

    public static boolean isIAPSupported()
    {
        return ((instance == null) ? false : instance.isIAPSupported());
    }

    public static boolean nativeIsItemSupported(String realProductId)
    {
        return (isItemSupported(instance, realProductId));
    }

    /**
     * An item is supported only when the product has a mask entry, the provider's getIAPId bits
     * overlap that mask, and the provider then reports the item as available. Example: mask 0x82
     * with getIAPId 0x02 gives 0x82 & 0x02 = 0x02, which is nonzero, so isItemAvailable decides.
     * DummyIAP's id of 0 can never pass.
     */
    public static boolean isItemSupported(IAPObject iapObj, String realProductId)
    {
        boolean bReturn = false;
        if (realProductId != null)
        {
            // get mask associated with product
            Long longObj = ModuleSettings.IAP_PROVIDER_MASKS.get(realProductId);

            if ((longObj != null) && (iapObj != null))
            {
                // make sure this IAP provider supports this mask
                if ((iapObj.getIAPId() & longObj.longValue()) != 0)
                {
                    bReturn = true;
                }

                // handle special availability requirement
                if (bReturn)
                {
                    bReturn = iapObj.isItemAvailable(realProductId);
                }
            }
        }

        return bReturn;
    }

    public static boolean hasInventoryLoaded()
    {
        return ((instance == null) ? false : instance.hasInventoryLoaded());
    }

    /**
     * Rebuilds the active provider from scratch. The property check lets a build opt out entirely
     * when "Glu-No-IAP" is exactly "true". Otherwise the branches are tried in a fixed priority
     * order, and the first branch requires both the market flag and a platform version of at least
     * 4.
     */
    public static void createIAPInstance()
    {
        // just to be sure
        instance = null;
        sm_transactionState = TRANSACTION_NONE;
        String propertyStr = null;

        // check to see if they want to bypass the creation of an instance
        propertyStr = (GameLet.instance.m_nativeProperties.get("Glu-No-IAP"));
        // A missing property, or any value other than "true", allows a provider to be created.
        if ((propertyStr == null) || (!propertyStr.equals("true")))
        {
            if (Settings.MARKET_ENABLED && GameLet.instance.m_platformVersionI >= 4)
            {
                Debug.log("payment: Google");
                instance = new GluGoogleIAP(null);
            }
            else if (Settings.BOKU_ENABLED)
            {
                Debug.log("payment: BOKU");
                instance = new GluBokuIAP();
            }
            else if (Settings.BANGO_ENABLED)
            {
                Debug.log("payment: Bongo [TODO]");
            }
            else if (Settings.VERIZON_IAP_ENABLED)
            {
                Debug.log("payment: Verizon IAP [TODO]");
            }
            else if (Settings.VODAFONE_IAP_ENABLED)
            {
                Debug.log("payment: Verizon IAP [TODO]");
            }
            else if (Settings.PAYPAL_ENABLED)
            {
                Debug.log("payment: PayPal");
                instance = new GluPaypal();
            }
            else if (Settings.AMAZON_IAP)
            {
                Debug.log("payment: Amazon");
                instance = new GluAmazonIAP();
            }
            else
            {
                Debug.log("payment not supported");
            }

			// only after we know our creation was successful do this.
            if (instance != null)
            {
                // Every product id known to the masks table is mapped once the provider exists,
                // because initSingleProduct needs instance to translate ids.
                Enumeration<String> en = ModuleSettings.IAP_PROVIDER_MASKS.keys();
                while (en.hasMoreElements())
                {
                    initSingleProduct(en.nextElement());
                }
            }
        }
    }

    /**
     * Calls onIAPDestroy while the reference still exists, then clears it. Dropping
     * m_getDataFromServerThread does not stop a running fetch; it only lets getDataFromServer
     * start a new one, and the old thread's identity check keeps it from clearing the newer
     * reference.
     */
    public static void destroyIAPInstance()
    {
        // just to be sure
        sm_transactionState = TRANSACTION_NONE;

        if (instance != null)
        {
            instance.onIAPDestroy();
        }

        instance = null;
        GluGoogleIAP.instance = null;
        m_getDataFromServerThread = null;
    }

    public static void onAppStop()
    {
        if (instance != null)
        {
            instance.onAppStop();
        }
    }

    public static void onAppStart()
    {
        if (instance != null)
        {
            instance.onAppStart();
        }
    }

    public static boolean isGoogleServiceConnected()
    {
        return (((instance != null) ? instance.isGoogleServiceConnected() : false));
    }

    /**
     * Only the PayPal provider is reported as showing its own button; every other provider, or no
     * provider, gives false.
     */
    public static boolean doesIAPHaveButton()
    {
        return ((instance != null) && (instance instanceof GluPaypal));
    }

    public static int getTransactionState()
    {
        return sm_transactionState;
    }

    public static void setTransactionState(int paramTransactionState)
    {
        sm_transactionState = paramTransactionState;
    }

    /**
     * The language and country arguments are ignored.
     */
    public static final String getCurrencySymbol(String language, String country)
    {
        // always the dollar sign
        return "$";
    }

    /**
     * The IAP overlay must sit in slot 0 of the overlay group; anything else there makes this cast
     * throw ClassCastException.
     */
    static public IAPView getIAPView()
    {
        return ((IAPView) GluCanvasOverlayGroup.instance.m_views.elementAt(0).m_view);
    }

    /**
     * Draws an overlay holding up to two subviews, a provider button area and a dialog. Their
     * union sets the position and size of overlay slot 0. Once the dialog is fully open it grows
     * in from the centre and computes bounds for its touch buttons.
     */
    public static class IAPView extends View
    {
        public static final int DIALOG_TYPE_YES_NO = 1;
        public static final int DIALOG_TYPE_ALERT = 2;

        /**
         * Length of the dialog's reveal animation, in milliseconds.
         */
        private static final int DIALOG_OPEN_TIME = 500;
        private static final int TRANSPARENCY_MASK = 0xc0000000;
        /**
         * These start at the baseline values and are replaced with screen-scaled ones in
         * scaleLayoutConstants, which the constructor runs before the paints read them.
         */
        private int FONT_SIZE = 18;;
        private int ROUND_RECT_STROKE_WIDTH = 6;

        private int DIALOG_WIDTH = 280;
        private int DIALOG_HEIGHT = 150;
        private int BUTTON_WIDTH = 60;
        private int BUTTON_HEIGHT = 40;
        private int BUTTON_BOTTOM_MARGIN = 12;
        private int BUTTON_CENTER_MARGIN = 24;

        private static final int g1_FONT_SIZE = 18;
        private static final int g1_ROUND_RECT_STROKE_WIDTH = 6;

        private static final int g1_DIALOG_WIDTH_LANDSCAPE = 280;
        private static final int g1_DIALOG_HEIGHT_LANDSCAPE = 150;
        private static final int g1_BUTTON_WIDTH = 60;
        private static final int g1_BUTTON_HEIGHT = 40;
        private static final int g1_BUTTON_BOTTOM_MARGIN = 12;
        private static final int g1_BUTTON_CENTER_MARGIN = 24;

        private Paint m_textPaint = null;
        private Paint m_roundRectOuterPaint = null;
        private Paint m_roundRectInnerPaint = null;
        /**
         * Milliseconds the dialog has been shown, built up from wall-clock deltas in onDraw; 0
         * means the reveal has not begun.
         */
        private int m_dialogTimer = 0;
        private long m_lastTickTime = 0;

        private RectF m_innerRectBounds = new RectF();
        private RectF m_outerRectBounds = new RectF();
        private Rect m_buttonPositiveRectBounds = new Rect();
        private Rect m_buttonNegativeRectBounds = new Rect();
        private Rect m_buttonNeutralRectBounds = new Rect();

        /**
         * Selects which button rectangles onTouchEvent checks: positive and negative for
         * DIALOG_TYPE_YES_NO, neutral for DIALOG_TYPE_ALERT.
         */
        private int m_dialogType = 0;     // number of buttons depends on type

        /**
         * Bit i is set when subview i is visible, so bit 0 is the button area (mask 0x1) and bit 1
         * is the dialog (mask 0x2).
         */
        private int m_subviewMask = 0;
        private Rect[] m_subviewRects = new Rect[]{null, null};

        public IAPView(Context context)
        {
            super(context);

            scaleLayoutConstants();

            // unused subviews are off the screen
            // visible subviews should be set right away
            for (int i=0; i<m_subviewRects.length; i++)
            {
                // -1 in left marks a subview with no bounds; recalculateIAPViewBounds skips any
                // such subview even when its visibility bit is set.
                m_subviewRects[i] = new Rect(-1, -1, -1, -1);
            }

            m_textPaint = new Paint();
            m_textPaint.setAntiAlias(true);
            m_textPaint.setFilterBitmap(true);
            m_textPaint.setTextSize(FONT_SIZE);
            // The top byte 0xc0 is the ARGB alpha, so text and both fills are drawn at about 75%
            // opacity.
            m_textPaint.setColor(0xc0ffffff);
            m_textPaint.setTextAlign(Paint.Align.CENTER);
            m_textPaint.setFakeBoldText(true);
            m_roundRectOuterPaint = new Paint();
            m_roundRectOuterPaint.setAntiAlias(true);
            m_roundRectOuterPaint.setStrokeWidth(ROUND_RECT_STROKE_WIDTH);
            m_roundRectOuterPaint.setColor(0xc01ba038);
            m_roundRectInnerPaint = new Paint();
            m_roundRectInnerPaint.setAntiAlias(true);
            m_roundRectInnerPaint.setStrokeWidth(ROUND_RECT_STROKE_WIDTH);
            m_roundRectInnerPaint.setColor(0xc02bff59);
        }

        /**
         * i must lie from 0 to 31 for the shift to name a distinct bit; the other methods also
         * index m_subviewRects with it, which limits it to 0 or 1.
         */
        public boolean isSubviewVisible(int i)
        {
            return ((m_subviewMask & (1<<i)) != 0);
        }

        public void setSubviewVisible(int i, boolean visible)
        {
            if (visible)
            {
                // A dialog newly shown starts its reveal from the beginning.
                if ((i == IAP_SUBVIEW_DIALOG) && !isSubviewVisible(i))
                {
                    m_dialogTimer = 0;
                    m_lastTickTime = System.currentTimeMillis();
                }
                // The bounds are recalculated only after the bit is set; otherwise the new subview
                // would be left out of the union.
                m_subviewMask |= (1<<i);

                recalculateIAPViewBounds();
            }
            else
            {
                m_subviewMask &= ~(1<<i);

                // don't forget to reposition the subview
                setSubviewBounds(i, -1, -1, -1, -1);
            }
        }

        /**
         * Writes the rectangle in place and then resizes overlay slot 0. Passing -1 for left
         * removes the subview from the union even while it is visible. i must be 0 or 1.
         */
        public void setSubviewBounds(int i, int left, int top, int right, int bottom)
        {
            m_subviewRects[i].left = left;
            m_subviewRects[i].top = top;
            m_subviewRects[i].right = right;
            m_subviewRects[i].bottom = bottom;

            recalculateIAPViewBounds();
        }

        /**
         * Takes the union of every visible subview that has bounds and makes overlay slot 0
         * exactly that size. Example: a button at (10,20)-(110,60) and a dialog at
         * (100,50)-(380,200) give left 10, top 20, width 370 and height 180. The sentinels 65535
         * and -65535 lose every min and max comparison against real coordinates.
         */
        private void recalculateIAPViewBounds()
        {
            // calculate bounding rectangle
            boolean viewVisible = false;
            int left = 65535;
            int top = 65535;
            int right = -65535;
            int bottom = -65535;
            for (int i=0; i<m_subviewRects.length; i++)
            {
                // skip subviews that have no bounds set
                if ((m_subviewRects[i].left != -1) && isSubviewVisible(i))
                {
                    viewVisible = true;
                    left = Math.min(left, m_subviewRects[i].left);
                    top = Math.min(top, m_subviewRects[i].top);
                    right = Math.max(right, m_subviewRects[i].right);
                    bottom = Math.max(bottom, m_subviewRects[i].bottom);
                }
            }

            // hide the view if there aren't any subviews to draw, show it otherwise
            GluCanvasOverlayGroup.instance.setViewVisibility(0, viewVisible);
            if (viewVisible)
            {
                GluCanvasOverlayGroup.instance.setViewXY(0, left, top);
                GluCanvasOverlayGroup.instance.setViewWH(0, right-left, bottom-top);
            }
        }

        /**
         * Scales each baseline layout size to the current screen. The dialog is sized as if in
         * landscape and then has its sides exchanged in portrait.
         */
        private void scaleLayoutConstants()
        {
            // fonts
            FONT_SIZE = GluUtil.scaleRelativeToG1(g1_FONT_SIZE);
            ROUND_RECT_STROKE_WIDTH = GluUtil.scaleRelativeToG1(g1_ROUND_RECT_STROKE_WIDTH);

            // regular
            BUTTON_WIDTH = GluUtil.scaleRelativeToG1(g1_BUTTON_WIDTH);
            BUTTON_HEIGHT = GluUtil.scaleRelativeToG1(g1_BUTTON_HEIGHT);
            BUTTON_BOTTOM_MARGIN = GluUtil.scaleRelativeToG1(g1_BUTTON_BOTTOM_MARGIN);
            BUTTON_CENTER_MARGIN = GluUtil.scaleRelativeToG1(g1_BUTTON_CENTER_MARGIN);

            // scaled, then width and height swapped in portrait mode
            DIALOG_WIDTH = GluUtil.scaleRelativeToG1(g1_DIALOG_WIDTH_LANDSCAPE);
            DIALOG_HEIGHT = GluUtil.scaleRelativeToG1(g1_DIALOG_HEIGHT_LANDSCAPE);
            if (GluUtil.isPortraitMode())
            {
                // An XOR swap. With width 280 and height 150, the three steps leave width 150 and
                // height 280 without a temporary variable.
                DIALOG_WIDTH ^= DIALOG_HEIGHT;
                DIALOG_HEIGHT ^= DIALOG_WIDTH;
                DIALOG_WIDTH ^= DIALOG_HEIGHT;
            }
        }

        @Override
        public void onWindowVisibilityChanged(int visibility)
        {
            super.onWindowVisibilityChanged(visibility);

            // A hidden window restarts the reveal. On becoming visible, only the tick baseline is
            // reset, so time spent hidden is not added to the timer; GONE matches neither branch.
            if (visibility == INVISIBLE)
            {
                m_dialogTimer = 0;
            }
            else if (visibility == VISIBLE)
            {
                m_lastTickTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            // draw the dialog
            Rect m_rect = GluCanvasOverlayGroup.instance.m_views.elementAt(0).m_rect;

            if (isSubviewVisible(IAP_SUBVIEW_PAYPAL_BUTTON))
            {
                if (GluPaypal.instance != null)
                {
                    // manual translation + translation done by subviews = good
                    int transX = m_subviewRects[IAP_SUBVIEW_PAYPAL_BUTTON].left - m_rect.left;
                    int transY = m_subviewRects[IAP_SUBVIEW_PAYPAL_BUTTON].top - m_rect.top;
                    canvas.translate(transX, transY);
                    canvas.translate(-transX, -transY);
                }
            }

            if (isSubviewVisible(IAP_SUBVIEW_DIALOG))
            {
				// manual translation + translation done by subviews = good
                int transX = m_subviewRects[IAP_SUBVIEW_DIALOG].left - m_rect.left;
                int transY = m_subviewRects[IAP_SUBVIEW_DIALOG].top - m_rect.top;
                canvas.translate(transX, transY);

                long curTickTime = System.currentTimeMillis();
                // Advances the reveal by the real time since the last frame. Both dialog-showing
                // and visibility changes reset m_lastTickTime so that the first delta stays small.
                m_dialogTimer += (int) (curTickTime - m_lastTickTime);
                m_lastTickTime = curTickTime;

                if (m_dialogTimer > 0)
                {
                    // area reveal
                    int trueDialogWidth = DIALOG_WIDTH * Math.min(m_dialogTimer, DIALOG_OPEN_TIME) / DIALOG_OPEN_TIME;
                    int trueDialogHeight = DIALOG_HEIGHT * Math.min(m_dialogTimer, DIALOG_OPEN_TIME) / DIALOG_OPEN_TIME;

                    if ((trueDialogWidth > 0) && (trueDialogHeight > 0))
                    {
                        // Centred on the screen: with screen width 480 and a 140-wide dialog, left
                        // is (480-140)>>1 = 170 and right is 310.
                        m_outerRectBounds.left = (GluUtil.getScreenWidth() - trueDialogWidth) >> 1;
                        m_outerRectBounds.top = (GluUtil.getScreenHeight() - trueDialogHeight) >> 1;
                        m_outerRectBounds.right = m_outerRectBounds.left + trueDialogWidth;
                        m_outerRectBounds.bottom = m_outerRectBounds.top + trueDialogHeight;

                        // The inner rectangle is inset by the stroke width on every side. Early in
                        // the reveal it can invert; for example, a width of 5 with a stroke of 6
                        // puts right below left, which the next check catches.
                        m_innerRectBounds.left = m_outerRectBounds.left + ROUND_RECT_STROKE_WIDTH;
                        m_innerRectBounds.top = m_outerRectBounds.top + ROUND_RECT_STROKE_WIDTH;
                        m_innerRectBounds.right = m_outerRectBounds.right - ROUND_RECT_STROKE_WIDTH;
                        m_innerRectBounds.bottom = m_outerRectBounds.bottom - ROUND_RECT_STROKE_WIDTH;

                        if ((m_innerRectBounds.right > m_innerRectBounds.left) && (m_innerRectBounds.bottom > m_innerRectBounds.top))
                        {
                            canvas.drawRoundRect(m_innerRectBounds, ROUND_RECT_STROKE_WIDTH, ROUND_RECT_STROKE_WIDTH, m_roundRectInnerPaint);
                        }

                        canvas.drawRoundRect(m_outerRectBounds, ROUND_RECT_STROKE_WIDTH, ROUND_RECT_STROKE_WIDTH, m_roundRectOuterPaint);

                        // has it become fully displayed?
                        if (m_dialogTimer >= DIALOG_OPEN_TIME)
                        {
                            // recalculate buttons' positions
                            // integer Rects are kept for the touch tests
                            m_buttonPositiveRectBounds.bottom = (int) m_outerRectBounds.bottom - BUTTON_BOTTOM_MARGIN;
                            m_buttonPositiveRectBounds.top = m_buttonPositiveRectBounds.bottom - BUTTON_HEIGHT;
                            m_buttonPositiveRectBounds.right = (GluUtil.getScreenWidth() - BUTTON_CENTER_MARGIN) >> 1;
                            m_buttonPositiveRectBounds.left = m_buttonPositiveRectBounds.right - BUTTON_WIDTH;

                            m_buttonNegativeRectBounds.bottom = m_buttonPositiveRectBounds.bottom;
                            m_buttonNegativeRectBounds.top = m_buttonPositiveRectBounds.top;
                            m_buttonNegativeRectBounds.left = (GluUtil.getScreenWidth() + BUTTON_CENTER_MARGIN) >> 1;
                            m_buttonNegativeRectBounds.right = m_buttonNegativeRectBounds.left + BUTTON_WIDTH;

                            m_buttonNeutralRectBounds.bottom = m_buttonPositiveRectBounds.bottom;
                            m_buttonNeutralRectBounds.top = m_buttonPositiveRectBounds.top;
                            m_buttonNeutralRectBounds.left = (GluUtil.getScreenWidth() - BUTTON_WIDTH) >> 1;
                            m_buttonNeutralRectBounds.right = m_buttonNeutralRectBounds.left + BUTTON_WIDTH;
                        }
                    }
                }
                canvas.translate(-transX, -transY);
            }

            // request onDraw again
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            Rect m_rect = GluCanvasOverlayGroup.instance.m_views.elementAt(0).m_rect;

            // the touch is consumed only while the dialog is shown
            boolean returnValue = true;

            if (isSubviewVisible(IAP_SUBVIEW_DIALOG))
            {
                // Touches are ignored during the reveal; the button rectangles are valid only
                // after onDraw has reached the full-open state at least once.
                if (m_dialogTimer >= DIALOG_OPEN_TIME)
                {
                    // compare the touch action with these touch bounds
                    int touchX = (int) event.getX();
                    int touchY = (int) event.getY();

                    if ((m_dialogType == DIALOG_TYPE_YES_NO))
                    {
                        if (GluUtil.isInRect(m_buttonPositiveRectBounds, touchX, touchY))
                        {
                            // positive button
                        }
                        else if (GluUtil.isInRect(m_buttonNegativeRectBounds, touchX, touchY))
                        {
                            // negative button
                        }
                    }
                    else if ((m_dialogType == DIALOG_TYPE_ALERT))
                    {
                        if (GluUtil.isInRect(m_buttonNeutralRectBounds, touchX, touchY))
                        {
                            // neutral button
                        }
                    }
                }
            }
            else
            {
                if (isSubviewVisible(IAP_SUBVIEW_PAYPAL_BUTTON))
                {
                    if (GluPaypal.instance != null)
                    {
                        // paypal button
                    }
                }
                returnValue = false;
            }

            return returnValue;
        }
    }

    /**
     * One product's entry from the inventory data: the price string stored as given (only a
     * leading "-" is rejected upstream) and its display name.
     */
    protected static class Inventory
    {
        public String   m_priceUS = null;
        public String   m_name = null;
    }

    /**
     * Contract every provider implements. The static helpers in IAP call it for actions, queries
     * and lifecycle events, and the inventory loaders call onInventoryReceived or
     * onInventoryFailure.
     */
    public interface IAPObject
    {

        // transaction purchase states
        public static final int PURCHASING_STATE_NONE = 0;
        public static final int PURCHASING_STATE_PURCHASE_SUCCEEDED = 1;
        public static final int PURCHASING_STATE_PURCHASE_FAILED = 2;
        public static final int PURCHASING_STATE_PURCHASE_USER_CANCELLED = 3;
        public static final int PURCHASING_STATE_NOT_IN_REGION = 4;

        // served as an error
        public static final int IAP_SERVER_COMMUNICATION_TIMEOUT = 1 * 60 * 1000;
        public static final int IAP_SERVER_COMMUNICATION_DO_NOT_RETRY = 16435934;

        // served as polling timer
        public static final int IAP_CONNECT_RETRY_TIMER = 10 * 1000;
        public static final int IAP_CONNECT_DO_NOT_RETRY = 16435934;

        // served as a one-time timer after onIAPConnect(true) is called
        public static final int IAP_ASYNCHRONOUS_ITEM_TO_GAME_TIMER = 1 * 60 * 1000;
        public static final int IAP_ASYNCHRONOUS_ITEM_TO_GAME_DO_NOT_RETRY = 16435934;

        public boolean isIAPSupported();

        public void buyProduct(String productId);

        public String getRealProductId(String productId);

        public void restoreUnclaimedItems();

        public void init();

        public void tick(int deltaMS);

        public String getAttribute(int attribute, String productId);

        public void onIAPDestroy();

        public void onAppStart();

        public void onAppStop();

        public String getCurrencySymbol();

        public int getProductType(String productId);

        public boolean isProductValid(String productId);

        public void setButtonCenterXY(int centerXY);

        public void setButtonVisible(int setVisible);

        public boolean isIAPConnected();

        public void querySingleProduct(String productId);

        public int getIAPId();

        public boolean forceAsynchronousPurchaseAward();

        public void onInventoryReceived(Hashtable<String, Inventory> inventory);

        public void onInventoryFailure();

        public boolean isItemAvailable(String productId);

        public boolean hasInventoryLoaded();

        public boolean isGoogleServiceConnected();
    }

    /**
     * Set while a fetch thread is running, and used by getDataFromServer to allow only one at a
     * time.
     */
    private static Thread m_getDataFromServerThread = null;

    /**
     * Starts a background fetch and parse of the inventory for the given provider index. Returns
     * false, and starts nothing, while an earlier fetch is still registered. The result reports
     * only that a thread started, not that the fetch worked.
     */
    public static boolean getDataFromServer(final int iapVariant)
    {
        boolean success = false;
        if (m_getDataFromServerThread == null)
        {
            // fetch on a background thread
            m_getDataFromServerThread = new Thread()
            {
                @Override
                public void run()
                {
                    doGetDataFromServer(iapVariant);

                    // A newer fetch started after a destroy keeps its own reference.
                    if (m_getDataFromServerThread == this)
                    {
                        m_getDataFromServerThread = null;
                    }
                }
            };
            m_getDataFromServerThread.start();
            success = true;
        }
        return success;
    }

    // convention alert: server naming stuff is lowercase.
    private static String JSON_PROPERTY_GAME = "game";
    private static String JSON_PROPERTY_MARKET = "market";
    private static String JSON_PROPERTY_PRODUCTS = "products";
    private static String JSON_PROPERTY_PRODUCTS_PRODUCT = "product";
    private static String JSON_PROPERTY_PRODUCTS_PRICE = "price_us";
    private static String JSON_PROPERTY_PRODUCTS_NAME = "name";

    private static String constructURL(final String providerName)
    {
        String urlString = "https://www.inventory-host.example/gunbros.txt";
        return urlString;
    }

    // fetches the inventory data from the server and parses it.
    private static void doGetDataFromServer(int iapVariant)
    {
        try
        {
            // An unknown provider index yields a null server name; the fixed location used here
            // does not depend on it.
            byte[] jsonBA = GluUtil.getByteArrayContentsFromURL(constructURL(iapVariantToGluServerName(iapVariant)));

            parseJSONData(jsonBA, iapVariant);

            return;
        }
        catch (Exception e)
        {
            Debug.log("Failed to parse inventory: " + e, e);
        }

        // The instance may have been destroyed while this ran on its thread.
        if (instance != null)
        {
            instance.onInventoryFailure();
        }
    }

    /**
     * Reads the bundled asset "title.dat" synchronously and feeds it through the same parse and
     * check as the server data. Any exception is logged and reported to the provider as an
     * inventory failure.
     */
    public static void getLocalJSONData(int iapVariant)
    {
        Debug.log("Getting local data...");

        try
        {
            InputStream raw = GameLet.instance.getAssets().open("title.dat");
            // The whole asset is read in one call using the size from available(); the result
            // assumes both calls cover the full file.
            int len = raw.available();
            byte[] encData = new byte[len];
            raw.read(encData);
            raw.close();

            // decode the 16-bit characters of the asset
            char[] decData = new char[len >> 1];
            for (int i=0; i<decData.length; i++)
            {
                int enc = (GluUtil.unsignedByteToInt(encData[i << 1]) << 8) | GluUtil.unsignedByteToInt(encData[i << 1 | 1]);
                int hiPart = (((0x49F3D12A >> ((3 - (i % 3)) << 3)) * i) & 0xff) << 8;
                int loPart = enc - (char)(((0x49F3D12A >> (((i) % 3) << 3)) * i) & 0xff);
                decData[i] = (char)((loPart - ((hiPart > loPart) ? 0 : (char) hiPart)) >> (((0x49F3D12A >> ((3 - (i % 3)) << 3)) + i) & 7));
            }

            parseJSONData(decData, iapVariant);
        }
        catch (Exception e)
        {
            Debug.log("Failed to parse inventory: " + e, e);

            instance.onInventoryFailure();
        }
    }

    /**
     * A null array, for example from a failed fetch, becomes an exception so that the caller's
     * catch reports the failure.
     */
    private static void parseJSONData(byte[] jsonBA, int iapVariant) throws Exception
    {
        if (jsonBA == null)
        {
            throw (new Exception("Something went wrong."));
        }

        parseJSONData(GluUtil.byteArrayToCharArray(jsonBA), iapVariant);
    }

    /**
     * Parses the text, rejects it with an exception if the sanity test fails, then builds a table
     * from product id to Inventory and hands it to instance.onInventoryReceived. A repeated
     * product id keeps the last entry; a later entry without a product id makes Hashtable.put
     * throw, and that exception reaches the caller.
     */
    private static void parseJSONData(char[] jsonCA, int iapVariant) throws Exception
    {
        if (jsonCA == null)
        {
            throw (new Exception("Something went wrong."));
        }

        MixedHash props = GluUtil.parseJSONAsMixedHash(jsonCA);

        String exString = doSanityTestOnServerData(props, iapVariant);

        if (exString != null)
        {
            throw (new Exception("Sanity test failed: " + exString));
        }

        Debug.log("Successful get from server.");

        Hashtable<String, Inventory> inventory = new Hashtable<String, Inventory>();

        // grab all the products
        Vector<MixedHash> products = props.getMixedHashVector(JSON_PROPERTY_PRODUCTS);

        for (int i=0; i<products.size(); i++)
        {
            Inventory inv = new Inventory();
            inv.m_priceUS = products.elementAt(i).getString(JSON_PROPERTY_PRODUCTS_PRICE);
            inv.m_name = products.elementAt(i).getString(JSON_PROPERTY_PRODUCTS_NAME);

            // add to inventory data structure
            inventory.put(products.elementAt(i).getString(JSON_PROPERTY_PRODUCTS_PRODUCT), inv);
        }

        // Runs on the fetch thread when called from doGetDataFromServer, so the provider receives
        // the inventory off the UI thread.
        instance.onInventoryReceived(inventory);
    }

    // this returns null if the test succeeded or a string describing the json format issue
    private static String doSanityTestOnServerData(MixedHash props, int iapVariant)
    {
        if (props == null)
        {
            return ("props is null");
        }
        else
        {
            if (props.getString(JSON_PROPERTY_GAME) == null)
            {
                return (JSON_PROPERTY_GAME + " prop is null");
            }
            else
            {
                if (!props.getString(JSON_PROPERTY_GAME).equals("fantasybros"))
                {
                    return (JSON_PROPERTY_GAME + " is wrong. expected fantasybros got " + props.getString(JSON_PROPERTY_GAME));
                }
                else if (props.getString(JSON_PROPERTY_MARKET) == null)
                {
                    return (JSON_PROPERTY_MARKET + " prop is null");
                }
                else
                {
                    if (!props.getString(JSON_PROPERTY_MARKET).equals(iapVariantToGluServerName(iapVariant)))
                    {
                        return (JSON_PROPERTY_MARKET + " is wrong. expected " + iapVariantToGluServerName(iapVariant) + " got " + props.getString(JSON_PROPERTY_MARKET));
                    }
                    else
                    {
                        Vector<MixedHash> products = props.getMixedHashVector(JSON_PROPERTY_PRODUCTS);
                        if (products == null)
                        {
                            return (JSON_PROPERTY_PRODUCTS + " prop is null");
                        }
                        else
                        {
                            if (products.size() == 0)
                            {
                                return ("no " + JSON_PROPERTY_PRODUCTS + " on array");
                            }
                            else
                            {
                                if (products.elementAt(0).getString(JSON_PROPERTY_PRODUCTS_PRODUCT) == null)
                                {
                                    // only test this prop from one element.
                                    return ("first product property \"" + JSON_PROPERTY_PRODUCTS_PRODUCT + "\" is null");
                                }
                                else
                                {
                                    if (products.elementAt(0).getString(JSON_PROPERTY_PRODUCTS_PRICE) == null)
                                    {
                                        // only test this prop from one element.
                                        return ("first product property \"" + JSON_PROPERTY_PRODUCTS_PRICE + "\" is null");
                                    }
                                    else
                                    {
                                        if (products.elementAt(0).getString(JSON_PROPERTY_PRODUCTS_NAME) == null)
                                        {
                                            // only test this prop from one element.
                                            return ("first product property \"" + JSON_PROPERTY_PRODUCTS_NAME + "\" is null");
                                        }
                                        else
                                        {
                                            // Every product's price is read here, so a later
                                            // product with no price throws a NullPointerException
                                            // rather than returning a message.
                                            for (int i=0; i<products.size(); i++)
                                            {
                                                if (products.elementAt(i).getString(JSON_PROPERTY_PRODUCTS_PRICE).startsWith("-"))
                                                {
                                                    return ("product " + i + " has negative value.");
                                                }
                                            }

                                            // got to the end and passed, let's get out
                                            return (null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads elements 0, 4 and 11 directly, so it needs at least twelve products or it throws.
     */
    private static void printTestJSONParse(MixedHash props)
    {
        Debug.log("Parsed the JSON. (probably) Lets see what we have...");
        Debug.log(JSON_PROPERTY_GAME + "=" + props.getString(JSON_PROPERTY_GAME));
        Debug.log(JSON_PROPERTY_MARKET + "=" + props.getString(JSON_PROPERTY_MARKET));
        Debug.log("first product=" + (props.getMixedHashVector(JSON_PROPERTY_PRODUCTS).elementAt(0)).getString(JSON_PROPERTY_PRODUCTS_PRODUCT));
        Debug.log("fifth price=" + (props.getMixedHashVector(JSON_PROPERTY_PRODUCTS).elementAt(4)).getString(JSON_PROPERTY_PRODUCTS_PRICE));
        Debug.log("twelth name=" + (props.getMixedHashVector(JSON_PROPERTY_PRODUCTS).elementAt(11)).getString(JSON_PROPERTY_PRODUCTS_NAME));
    }

    /**
     * Queues a localized non-modal alert; the second argument passed is 10000.
     */
    public static void displayAsyncSuccessMessage()
    {
        NonModalAlertView.queueAlert(GluUtil.getString(R.string.IDS_IAP_NOTIFY_ASYNC_PURCHASE_SUCCESS), 10000);
    }

    public static void displayAsyncFailureMessage()
    {
        NonModalAlertView.queueAlert(GluUtil.getString(R.string.IDS_IAP_NOTIFY_ASYNC_PURCHASE_FAILURE), 10000);
    }

    /**
     * A provider that accepts every call and does nothing. Its getIAPId of 0 means isItemSupported
     * is always false for it, and getRealProductId returns the id unchanged.
     */
    public static class DummyIAP implements IAPObject
    {
        public final boolean isIAPSupported() { return(true); }

        public final void buyProduct(String productId) { }

        public final String getRealProductId(String productId) { return(productId); }

        public final void restoreUnclaimedItems() { }

        public final void init() { Debug.log("init (Dummy IAP)"); }

        public final void tick(int deltaMS) { }

        public final String getAttribute(int attribute, String productId) { return("?"); }

        public final void onIAPDestroy() { }

        public final void onAppStart() { }

        public final void onAppStop() { }

        public final String getCurrencySymbol() { return(IAP.getCurrencySymbol("en", "US")); }

        public final int getProductType(String productId) { return(ANDROID_PRODUCT_TYPE_CONSUMABLE); }

        public final boolean isProductValid(String productId) { return(true); }

        public final void setButtonCenterXY(int centerXY) { }

        public final void setButtonVisible(int setVisible) { }

        public final boolean isIAPConnected() { return(true); }

        public final void querySingleProduct(String productId) { }

        public final int getIAPId() { return(0); }

        public final boolean forceAsynchronousPurchaseAward() { return(false); }

        public final void onInventoryReceived(Hashtable<String, Inventory> inventory) { }

        public final void onInventoryFailure() { }

        public final boolean isItemAvailable(String productId) { return(false); }

        public final boolean hasInventoryLoaded() { return(false); }

        public final boolean isGoogleServiceConnected() { return(true); }
    }
}
