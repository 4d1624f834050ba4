/*
 * Client-side Binder proxy for a remote map delegate. Each method writes its arguments into a
 * Parcel from obtainData and sends them through BaseProxy under a fixed transaction code. Where a
 * call returns something, the result is read from the reply, which is then recycled. Returned
 * binders become local objects or new proxies, so UI settings and markers are reached through
 * further IPC objects.
 */
package maps;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.MarkerOptions;

import ipc.BaseProxy;
import ipc.MarkerDelegate;
import ipc.MarkerDelegateStub;
import ipc.ParcelHelper;
import wrapper.WrappedObject;

public final class MapDelegateProxy extends BaseProxy implements GoogleMapDelegate {

    MapDelegateProxy(IBinder iBinder) {
        // The descriptor string and the binder are handed to BaseProxy and name the remote
        // interface this proxy talks to.
        super(iBinder, "com.google.android.gms.maps.internal.IGoogleMapDelegate");
    }

    @Override
    public final void setOnMapLoadedListener(WrappedObject listener) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelHelper.writeInterface(data, listener);
        this.transactVoid(4, data);
    }

    @Override
    public final UiSettingsDelegate getUiSettings() throws RemoteException {
        Parcel reply = this.transactForReply(25, this.obtainData());
        IBinder strongBinder = reply.readStrongBinder();
        UiSettingsDelegate uiSettings;
        if (strongBinder == null) {
            uiSettings = null;
        } else {
            // queryLocalInterface yields the implementation itself when the binder lives in this
            // process, so no proxy is built; otherwise a UiSettingsDelegateProxy wraps the binder.
            // A null binder gives null.
            IInterface localInterface = strongBinder.queryLocalInterface("com.google.android.gms.maps.internal.IUiSettingsDelegate");
            uiSettings = localInterface instanceof UiSettingsDelegate ? (UiSettingsDelegate) localInterface : new UiSettingsDelegateProxy(strongBinder);
        }
        // The binder is read before recycling, because a recycled reply must not be read again.
        reply.recycle();
        return uiSettings;
    }

    @Override
    public final void setInfoWindowAdapter(WrappedObject wrappedObject, int value, InfoWindowAdapterDelegate adapter) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelHelper.writeInterface(data, wrappedObject);
        data.writeInt(value);
        ParcelHelper.writeInterface(data, adapter);
        this.transactVoid(7, data);
    }

    @Override
    public final MarkerDelegate addMarker(MarkerOptions options) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, options);
        Parcel reply = this.transactForReply(11, data);
        MarkerDelegate marker = MarkerDelegateStub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return marker;
    }

    @Override
    public final void setPadding(int left, int top, int right, int bottom) throws RemoteException {
        Parcel data = this.obtainData();
        // The values go in the order left, top, right, bottom. A Parcel carries no field names, so
        // swapping two writes swaps those sides on the remote end.
        data.writeInt(left);
        data.writeInt(top);
        data.writeInt(right);
        data.writeInt(bottom);
        this.transactVoid(39, data);
    }

    @Override
    public final void setMapType(int mapType) throws RemoteException {
        Parcel data = this.obtainData();
        data.writeInt(mapType);
        this.transactVoid(16, data);
    }

}
