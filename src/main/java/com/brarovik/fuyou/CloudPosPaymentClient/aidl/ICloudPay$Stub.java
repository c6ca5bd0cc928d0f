/*
 * Server side of the ICloudPay Binder interface. onTransact checks the interface token, reads one
 * String from the incoming Parcel, calls the matching ICloudPay method, and writes an empty
 * exception header followed by the String result. Transaction codes 1 to 11 each select one
 * method, so any client must use the same numbering. asInterface returns the local object when the
 * binder is in the same process and otherwise wraps it in CloudPayProxy. The constructor attaches
 * this object under DESCRIPTOR, which is how the local lookup finds it.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class ICloudPay$Stub extends Binder implements ICloudPay {
    /**
     * The interface token. Callers write it at the start of each request, enforceInterface
     * compares against it, and an INTERFACE_TRANSACTION query returns it.
     */
    private static final String DESCRIPTOR     = "com.brarovik.fuyou.CloudPosPaymentClient.aidl.ICloudPay";


    @Override
    @SuppressWarnings("all")
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
        // The case order sets the wire numbering: 1 payCash, 2 getPOSInfo, 3 login, 4 transact, 5
        // initKey, 6 settle, 7 printLast, 8 doReverse, 9 consumeCancel, 10 balanceQuery, 11
        // refund. Renumbering any case breaks every client built against the old numbers.
        switch (code) {
        case IBinder.INTERFACE_TRANSACTION:
            reply.writeString(DESCRIPTOR);
            return true;
        case 1:
            // enforceInterface throws a SecurityException when the token is not DESCRIPTOR, so a
            // mismatched request never reaches payCash.
            data.enforceInterface(DESCRIPTOR);
            String requestJson = data.readString();
            String responseJson = payCash(requestJson);
            // The empty exception header must come before the result, because Binder callers read
            // the exception status first and only then the returned String.
            reply.writeNoException();
            reply.writeString(responseJson);
            return true;
        case 2:
            data.enforceInterface(DESCRIPTOR);
            String request_getPOSInfo = data.readString();
            String response_getPOSInfo = getPOSInfo(request_getPOSInfo);
            reply.writeNoException();
            reply.writeString(response_getPOSInfo);
            return true;
        case 3:
            data.enforceInterface(DESCRIPTOR);
            String request_login = data.readString();
            String response_login = login(request_login);
            reply.writeNoException();
            reply.writeString(response_login);
            return true;
        case 4:
            data.enforceInterface(DESCRIPTOR);
            String request_transact = data.readString();
            String response_transact = transact(request_transact);
            reply.writeNoException();
            reply.writeString(response_transact);
            return true;
        case 5:
            data.enforceInterface(DESCRIPTOR);
            String request_initKey = data.readString();
            String response_initKey = initKey(request_initKey);
            reply.writeNoException();
            reply.writeString(response_initKey);
            return true;
        case 6:
            data.enforceInterface(DESCRIPTOR);
            String request_settle = data.readString();
            String response_settle = settle(request_settle);
            reply.writeNoException();
            reply.writeString(response_settle);
            return true;
        case 7:
            data.enforceInterface(DESCRIPTOR);
            String request_printLast = data.readString();
            String response_printLast = printLast(request_printLast);
            reply.writeNoException();
            reply.writeString(response_printLast);
            return true;
        case 8:
            data.enforceInterface(DESCRIPTOR);
            String request_doReverse = data.readString();
            String response_doReverse = doReverse(request_doReverse);
            reply.writeNoException();
            reply.writeString(response_doReverse);
            return true;
        case 9:
            data.enforceInterface(DESCRIPTOR);
            String request_consumeCancel = data.readString();
            String response_consumeCancel = consumeCancel(request_consumeCancel);
            reply.writeNoException();
            reply.writeString(response_consumeCancel);
            return true;
        case 10:
            data.enforceInterface(DESCRIPTOR);
            String request_balanceQuery = data.readString();
            String response_balanceQuery = balanceQuery(request_balanceQuery);
            reply.writeNoException();
            reply.writeString(response_balanceQuery);
            return true;
        case 11:
            data.enforceInterface(DESCRIPTOR);
            String request_refund = data.readString();
            String response_refund = refund(request_refund);
            reply.writeNoException();
            reply.writeString(response_refund);
            return true;
        default:
            // Any code outside 1 to 11 and the interface query goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }


    public ICloudPay$Stub() {
        // Registering the object here lets queryLocalInterface(DESCRIPTOR) return it directly to
        // callers in the same process.
        attachInterface(this, DESCRIPTOR);
    }


    /**
     * A null binder gives null rather than a proxy.
     */
    public static ICloudPay asInterface(IBinder binder) {
        if (binder == null)
            return null;
        IInterface localIface = binder.queryLocalInterface(DESCRIPTOR);
        // In the same process the object is returned itself and calls skip parceling. Otherwise
        // every call goes through CloudPayProxy and onTransact.
        if ((localIface != null) && ((localIface instanceof ICloudPay)))
            return (ICloudPay) localIface;
        return new CloudPayProxy(binder);
    }


    public IBinder asBinder() {
        return this;
    }
}
