/*
 * Binder proxy that forwards a map view's lifecycle calls, a view lookup and a map request to a
 * remote view delegate, one fixed transaction code per method through BaseProxy. It mirrors
 * MapFragmentDelegateProxy but uses its own codes and has no inflate step. getView sends no
 * arguments and reads the view from the reply.
 */
package maps;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.BaseProxy;
import ipc.ParcelHelper;
import wrapper.WrappedObject;

public final class MapViewDelegateProxy extends BaseProxy implements MapViewDelegate {

    MapViewDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.internal.IMapViewDelegate");
    }

    @Override
    public final void onResume() throws RemoteException {
        this.transactVoid(13, this.obtainData());
    }

    @Override
    public final void onPause() throws RemoteException {
        this.transactVoid(3, this.obtainData());
    }

    @Override
    public final void onDestroy() throws RemoteException {
        this.transactVoid(4, this.obtainData());
    }

    @Override
    public final void onLowMemory() throws RemoteException {
        this.transactVoid(6, this.obtainData());
    }

    @Override
    public final void onCreate(Bundle bundle) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, bundle);
        this.transactVoid(2, data);
    }

    @Override
    public final void onStop() throws RemoteException {
        this.transactVoid(12, this.obtainData());
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, bundle);
        Parcel reply = this.transactForReply(7, data);
        // A nonzero flag means saved state follows and is read into the caller's bundle in place,
        // so that bundle must be non-null. A zero flag leaves the bundle untouched.
        if (reply.readInt() != 0) {
            bundle.readFromParcel(reply);
        }
        reply.recycle();
    }

    @Override
    public final WrappedObject getView() throws RemoteException {
        Parcel reply = this.transactForReply(8, this.obtainData());
        // The view binder is converted before the reply is recycled, because a recycled Parcel
        // must not be read.
        WrappedObject view = WrappedObject.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return view;
    }

    @Override
    public final void onStart() throws RemoteException {
        this.transactVoid(5, this.obtainData());
    }

    @Override
    public final void getMapAsync(MapReadyCallback callback) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelHelper.writeInterface(data, callback);
        this.transactVoid(9, data);
    }

}
