/*
 * Uses NO_WRAP, so the encoded message has no line breaks and fits in one JSON string value.
 */
package com.qualatec.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** The message encoding of the payment server's protocol: Base64 of the UTF-8 text. */
public final class MessageCodec {

    public static String encode(String message) {
        return Base64.encodeToString(message.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
