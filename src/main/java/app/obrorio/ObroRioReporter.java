/*
 * Sends analytics events about server sky inference: reportError logs a named event whose only
 * parameter is the failure cause, and reportTime logs the duration in milliseconds as a string
 * value.
 */
package app.obrorio;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.Analytics;

public final class ObroRioReporter {
    public static final void reportError(String cause) {
        sendError(cause);
    }

    public static final void reportTime(long durationMs) {
        sendTime(durationMs);
    }

    private static final void sendError(String cause) {
        Map<String, String> params = new HashMap<>();
        params.put("cause", cause);
        Analytics.INSTANCE.logEvent("server_sky_inference_error", params);
    }

    private static final void sendTime(long durationMs) {
        Analytics.INSTANCE.logValue("server_sky_inference_ms", String.valueOf(durationMs));
    }
}
