/*
 * Binder proxy that forwards a map fragment's lifecycle to a remote fragment delegate. Each method
 * sends its own fixed transaction code through BaseProxy, writing a Bundle or wrapped objects
 * where that step takes them. onSaveInstanceState and onCreateView also read a reply. The codes
 * belong to this interface: onResume is 16 here but 13 in MapViewDelegateProxy, so codes must not
 * be copied between the two proxies.
 */
package maps;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

import ipc.BaseProxy;
import ipc.ParcelHelper;
import wrapper.WrappedObject;

public final class MapFragmentDelegateProxy extends BaseProxy implements MapFragmentDelegate {

    MapFragmentDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.internal.IMapFragmentDelegate");
    }

    @Override
    public final void onResume() throws RemoteException {
        this.transactVoid(16, this.obtainData());
    }

    @Override
    public final void onPause() throws RemoteException {
        this.transactVoid(5, this.obtainData());
    }

    @Override
    public final void onDestroy() throws RemoteException {
        this.transactVoid(6, this.obtainData());
    }

    @Override
    public final void onLowMemory() throws RemoteException {
        this.transactVoid(9, this.obtainData());
    }

    @Override
    public final void onCreate(Bundle bundle) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, bundle);
        this.transactVoid(3, data);
    }

    @Override
    public final void onInflate(WrappedObject wrappedObject, GoogleMapOptions options, Bundle bundle) throws RemoteException {
        Parcel data = this.obtainData();
        // wrappedObject, options and bundle are written in this order to match the remote reader.
        ParcelHelper.writeInterface(data, wrappedObject);
        ParcelHelper.writeParcelable(data, options);
        ParcelHelper.writeParcelable(data, bundle);
        this.transactVoid(2, data);
    }

    @Override
    public final void onStop() throws RemoteException {
        this.transactVoid(15, this.obtainData());
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, bundle);
        Parcel reply = this.transactForReply(10, data);
        // A nonzero int in the reply means saved state follows, and it is read into the caller's
        // bundle in place. So bundle must be non-null whenever the flag is set. A zero flag leaves
        // the bundle as it was.
        if (reply.readInt() != 0) {
            bundle.readFromParcel(reply);
        }
        reply.recycle();
    }

    @Override
    public final WrappedObject onCreateView(WrappedObject inflater, WrappedObject container, Bundle bundle) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelHelper.writeInterface(data, inflater);
        ParcelHelper.writeInterface(data, container);
        ParcelHelper.writeParcelable(data, bundle);
        Parcel reply = this.transactForReply(4, data);
        // The view comes back as a binder and is turned into a WrappedObject before the reply is
        // recycled.
        WrappedObject view = WrappedObject.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return view;
    }

    @Override
    public final void onStart() throws RemoteException {
        this.transactVoid(8, this.obtainData());
    }

    @Override
    public final void onDestroyView() throws RemoteException {
        this.transactVoid(7, this.obtainData());
    }

    @Override
    public final void getMapAsync(MapReadyCallback callback) throws RemoteException {
        Parcel data = this.obtainData();
        // No map is returned from this call. The callback object is passed across for the remote
        // side to use.
        ParcelHelper.writeInterface(data, callback);
        this.transactVoid(12, data);
    }

}
