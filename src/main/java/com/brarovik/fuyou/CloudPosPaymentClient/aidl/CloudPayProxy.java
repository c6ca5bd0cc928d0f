/*
 * Every ICloudPay method goes through the private call helper. That helper runs one blocking
 * Binder transaction and returns the remote reply string. The proxy keeps no state beyond the
 * IBinder it wraps.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of ICloudPay: each call writes the interface token and the JSON request, sends it
 * with the transaction code that ICloudPay$Stub.onTransact reads for that method, and returns the
 * reply string.
 */
class CloudPayProxy implements ICloudPay {
	/**
	 * Written first into every request, so it has to match exactly the descriptor the receiving
	 * stub expects.
	 */
	private static final String DESCRIPTOR = "com.brarovik.fuyou.CloudPosPaymentClient.aidl.ICloudPay";

	private final IBinder remote;

	CloudPayProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	private String call(int code, String jsonRequest) {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			data.writeString(jsonRequest);
			// Flags 0 makes this a two-way call that blocks until the remote onTransact has filled
			// reply.
			remote.transact(code, data, reply, 0);
			// If the remote method wrote an exception into the reply, this rethrows it here before
			// any result is read.
			reply.readException();
			return reply.readString();
		} catch (RemoteException e) {
			// These overrides declare no checked exception, so a failed binder call reaches
			// callers as a RuntimeException wrapping the RemoteException.
			throw new RuntimeException(e);
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public String payCash(String jsonRequest) {
		return call(1, jsonRequest);
	}

	@Override
	public String getPOSInfo(String jsonRequest) {
		return call(2, jsonRequest);
	}

	@Override
	public String login(String jsonRequest) {
		return call(3, jsonRequest);
	}

	@Override
	public String transact(String jsonRequest) {
		return call(4, jsonRequest);
	}

	@Override
	public String initKey(String jsonRequest) {
		return call(5, jsonRequest);
	}

	@Override
	public String settle(String jsonRequest) {
		return call(6, jsonRequest);
	}

	@Override
	public String printLast(String jsonRequest) {
		return call(7, jsonRequest);
	}

	@Override
	public String doReverse(String jsonRequest) {
		return call(8, jsonRequest);
	}

	@Override
	public String consumeCancel(String jsonRequest) {
		return call(9, jsonRequest);
	}

	@Override
	public String balanceQuery(String jsonRequest) {
		return call(10, jsonRequest);
	}

	@Override
	public String refund(String jsonRequest) {
		return call(11, jsonRequest);
	}
}
