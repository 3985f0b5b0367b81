/*
 * Stand-in for the Alipay app's pay call, which cannot be had here. It answers the handler with a
 * result in the Alipay app's format: unpaid (6001) unless a test sets paid (9000, signed order info).
 */
package com.alipay.android.app;

import android.os.Handler;

public final class SecurePayer {
    public static boolean paid;

    public static void pay(String orderInfo, Handler handler) {
        String result = paid
                ? "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"&sign_type=\"RSA\"&sign=\"\"}"
                : "resultStatus={6001};memo={用户取消};result={}";
        handler.obtainMessage(0, result).sendToTarget();
    }
}
