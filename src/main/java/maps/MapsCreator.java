/*
 * Binder interface for the entry object that creates remote map components. It reports an API
 * version and hands out creators for maps and street view. It builds map view, map fragment and
 * street-view panorama delegates from a wrapped object and options. It also offers two initialize
 * calls, each taking a wrapped object and an int.
 */
package maps;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.StreetViewPanoramaOptions;

import ipc.MapCreator;
import wrapper.WrappedObject;

public interface MapsCreator extends IInterface {

    int getApiVersion() throws RemoteException;

    StreetViewCreator getStreetViewCreator() throws RemoteException;

    MapCreator getMapCreator() throws RemoteException;

    MapViewDelegate newMapViewDelegate(WrappedObject wrappedObject, GoogleMapOptions options)
            throws RemoteException;

    MapFragmentDelegate newMapFragmentDelegate(WrappedObject wrappedObject)
            throws RemoteException;

    StreetViewPanoramaDelegate newStreetViewPanoramaDelegate(WrappedObject wrappedObject,
                                                             StreetViewPanoramaOptions options) throws RemoteException;

    void initialize(WrappedObject wrappedObject, int value) throws RemoteException;

    void initializeWithRenderer(WrappedObject wrappedObject, int value) throws RemoteException;


}
