/*
 * Carries one billing request Bundle across a Binder boundary and back. The caller's Proxy writes
 * the interface token, a presence flag and the Bundle into a Parcel. The Stub's onTransact checks
 * the token, rebuilds the Bundle and hands it to the service's own sendBillingRequest, then writes
 * the answer back in the same flag-then-Bundle form.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The project's own copy of the store's billing service interface, written out in the form that
 * the store's AIDL file generates from its one method:
 *     Bundle sendBillingRequest(in Bundle bundle);
 * Stub is the service side, Proxy the caller's side across processes, and asInterface picks the
 * service object itself when it lives in the same process.
 */
public interface IMarketBillingService extends IInterface
{
	public static abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
		static final int TRANSACTION_sendBillingRequest = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A service in the same process is returned as it is, so its calls skip parceling
			// entirely.
			if (iin instanceof IMarketBillingService)
			{
				return (IMarketBillingService) iin;
			}
			return new Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_sendBillingRequest:
					data.enforceInterface(DESCRIPTOR);
					// A leading int of 0 stands for a null Bundle, matching the flag that Proxy
					// writes; the reply uses the same flag for the result.
					Bundle arg0 = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
					Bundle result = this.sendBillingRequest(arg0);
					// This status must come before the result because Proxy's readException reads
					// it first, and the read order must mirror the write order.
					reply.writeNoException();
					if (result != null)
					{
						reply.writeInt(1);
						result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					}
					else
					{
						reply.writeInt(0);
					}
					return true;
			}
			// Any other code goes to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMarketBillingService
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public Bundle sendBillingRequest(Bundle bundle) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				Bundle result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					if (bundle != null)
					{
						data.writeInt(1);
						bundle.writeToParcel(data, 0);
					}
					else
					{
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_sendBillingRequest, data, reply, 0);
					// If the Stub reported an exception instead of a result, it is rethrown here
					// on the caller's side.
					reply.readException();
					result = (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
				}
				finally
				{
					// Both Parcels come from a pool through obtain and are returned here even when
					// transact throws.
					reply.recycle();
					data.recycle();
				}
				return result;
			}
		}
	}

	public Bundle sendBillingRequest(Bundle bundle) throws RemoteException;
}
