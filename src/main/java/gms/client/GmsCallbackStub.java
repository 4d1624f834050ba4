/*
 * Decodes incoming binder transactions for the IGmsCallbacks interface and passes each one to the
 * matching callback method. The values are read in the same order the sender wrote them.
 * Transaction codes other than 1, 2 and 3 return false, so unknown codes are left unhandled.
 */
package gms.client;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.internal.zzj;

public abstract class GmsCallbackStub extends i2.BaseStub implements GmsCallbacks {

    public GmsCallbackStub() {
        super("com.google.android.gms.common.internal.IGmsCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int requestCode, Parcel data, Parcel reply, int flags) {

        switch (requestCode) {
            case 1:
                int errorCode = data.readInt();
                IBinder service = data.readStrongBinder();
                // The Bundle is read as an optional parcelable and may be null.
                Bundle hashKey = (Bundle) i2.ParcelHelper.createParcelable(data, Bundle.CREATOR);
                i2.ParcelHelper.enforceNoDataAvail(data);
                onPostInitComplete(errorCode, service, hashKey);
                break;
            case 2:
                int errorCode2 = data.readInt();
                Bundle hashKey2 = (Bundle) i2.ParcelHelper.createParcelable(data, Bundle.CREATOR);
                i2.ParcelHelper.enforceNoDataAvail(data);
                onAccountAccessed(errorCode2, hashKey2);
                break;
            case 3:
                int errorCode3 = data.readInt();
                IBinder service3 = data.readStrongBinder();
                zzj gmsInfo = (zzj)i2.ParcelHelper.createParcelable(data, zzj.CREATOR);
                i2.ParcelHelper.enforceNoDataAvail(data);
                onServiceConnected(errorCode3, service3, gmsInfo);
                break;
            default:
                return false;
        }
        // Written only after a callback returns normally, so the caller sees success only for
        // codes that were handled.
        reply.writeNoException();
        return true;
    }
}
