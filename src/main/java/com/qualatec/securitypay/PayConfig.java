/*
 * Holds the process-wide payment state in one eagerly created instance: the server address, the
 * game's current activity, and the settings InitPayService loads. The fields are plain and
 * unsynchronized.
 */
package com.qualatec.securitypay;

import android.app.Activity;

public final class PayConfig {
    private static final PayConfig instance = new PayConfig();
    /** The payment server's address, before the servlet names. */
    public String serverUrl = "https://payment.example/PayMobilePbs/servlet/";
    public Activity currentActivity;
    /**
     * Stays false until InitPayService has stored payInfo and sessionId.
     */
    boolean initialized;
    PayInfo payInfo;
    String sessionId;

    public static PayConfig getInstance() {
        return instance;
    }

    public String getSessionId() {
        return sessionId;
    }
}
