/*
 * Remote call that sends one TelemetryData through the bound TelemetryClient's service and then
 * completes its task.
 */
package telemetry;

import com.google.android.gms.common.internal.TelemetryData;

import s2.l_2;

import t1.j_2;

public final class TelemetryRemoteCall implements j_2 {
    public final TelemetryData telemetryData;

    public TelemetryRemoteCall(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void a(Object client, Object completionSource) {
        TelemetryData telemetryData = this.telemetryData;
        com.google.android.gms.common.internal.b_2 telemetryClient = (TelemetryClient) client;
        l_2 taskCompletionSource = (l_2) completionSource;
        int unused = ClientTelemetry.NO_FLAGS;
        ((TelemetryService) telemetryClient.C()).logTelemetryData(telemetryData);
        taskCompletionSource.c(null);
    }
}
