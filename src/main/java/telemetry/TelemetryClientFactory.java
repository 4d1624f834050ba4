/*
 * Builds the TelemetryClient for the ClientTelemetry API descriptor.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import t1.h_2;

import gms.client.l_2;

/**
 * Creates the TelemetryClient for the client telemetry API.
 */
final class TelemetryClientFactory extends s1.a_2.a_3 {

    @Override
    public final s1.a_2.f_2 b(
            Context context,
            Looper looper,
            v1.c_2 clientSettings,
            Object options,
            t1.c_2 connectionCallbacks,
            h_2 connectionFailedListener) {

        // options must be an l_2; any other type makes the cast throw ClassCastException.
        return new TelemetryClient(context, looper, clientSettings, (l_2) options, connectionCallbacks, connectionFailedListener);
    }
}
