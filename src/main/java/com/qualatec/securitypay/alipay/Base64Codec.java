/*
 * Standard Base64 both ways; encoded output has no line breaks.
 */
package com.qualatec.securitypay.alipay;

import android.util.Base64;

final class Base64Codec {

    static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
