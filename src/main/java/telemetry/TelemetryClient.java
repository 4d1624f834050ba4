/*
 * Play services client for the telemetry service, created by TelemetryClientFactory. Its overrides
 * name the service interface and the action used to start it, and turn the returned binder into a
 * TelemetryService that TelemetryRemoteCall uses to send data. The options bundle comes from the
 * l_2 options passed in.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;

import t1.h_2;

import gms.client.l_2;

/**
 * Client class implementing the Clientside Telemetry API
 */
public final class TelemetryClient extends com.google.android.gms.common.internal.c_2 {
    private final l_2 options;

    public TelemetryClient(
            Context context,
            Looper looper,
            v1.c_2 clientSettings,
            l_2 options,
            t1.c_2 connectionCallbacks,
            h_2 connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        this.options = options;
    }


    @Override
    protected final String D() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean H() {
        return true;
    }

    @Override
    public final int i() {
        return 203400000;
    }

    @Override
    protected final IInterface r(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        return localInterface instanceof TelemetryService ? (TelemetryService) localInterface : new TelemetryService(iBinder);
    }

    @Override
    public final Feature[] u() {
        return g2.d_2.b;
    }

    @Override
    protected final Bundle z() {
        return this.options.b();
    }
}
