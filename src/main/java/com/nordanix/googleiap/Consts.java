package com.nordanix.googleiap;

/**
 * The store's billing numbers. The ordinals of both enums are the numbers the store sends, so
 * they must keep this order.
 */
public class Consts
{
	/**
	 * The store's response codes, 0..6.
	 */
	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * A number the store does not define is RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index)
		{
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length)
			{
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * The state of an order in the store's purchase data, 0..2.
	 */
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * A number the store does not define is CANCELED, so it never awards an item.
		 */
		public static PurchaseState valueOf(int index)
		{
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length)
			{
				return CANCELED;
			}
			return values[index];
		}
	}

	/**
	 * The request id of a request the store gives no id for; it matches no sent request.
	 */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
