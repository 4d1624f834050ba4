/*
 * Exposes telemetry logging through the Google Play services client API. A static API descriptor
 * ties TelemetryClientFactory to its client settings, and a() wraps each TelemetryData in a
 * TelemetryRemoteCall that runs against the bound TelemetryClient.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.internal.TelemetryData;

import gms.client.k_2;
import gms.client.l_2;

/**
 * Public API for the Clientside Telemetry API.
 */
public final class ClientTelemetry extends s1.e_2 implements k_2 {
    private static final s1.a_2.g_2 CLIENT_SETTINGS = new s1.a_2.g_2();
    private static final s1.a_2.a_3 CLIENT_BUILDER = new TelemetryClientFactory();
    private static final s1.a_2 API = new s1.a_2("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_SETTINGS);
    public static final int NO_FLAGS = 0;

    public ClientTelemetry(Context context, l_2 clientSettings) {
        super(context, API, clientSettings, s1.e_2.a_2.c);
    }

    @Override
    public final s2.k_2 a(TelemetryData telemetryData) {
        com.google.android.gms.common.api.internal.c_2.a_2 builder = com.google.android.gms.common.api.internal.c_2.a();
        builder.d(g2.d_2.a);
        builder.c(false);
        builder.b(new TelemetryRemoteCall(telemetryData));
        return d(builder.a());
    }


}
