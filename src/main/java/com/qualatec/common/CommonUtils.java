/*
 * Static helpers shared by the pay code: string resources looked up by name, asynchronous JSON
 * posts through one HTTP client, the SIM operator code, handler messages, progress dialogs, MD5
 * digests with hex output, and key=value text turned into a JSON object. The methods share no
 * state except the HTTP client.
 */
package com.qualatec.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommonUtils {
    /**
     * One client serves every post in the process, so all requests share its thread pool and
     * settings.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * The id is resolved at run time by name in the app's own package; an unknown name gives id 0,
     * and getString(0) then throws Resources.NotFoundException.
     */
    public static String getString(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /**
     * The body is sent as UTF-8 with content type application/json; the call returns at once and
     * the handler gets the answer later.
     */
    public static void post(Context context, String body, String url, AsyncHttpResponseHandler handler) {
        ByteArrayEntity entity = new ByteArrayEntity(body.getBytes(StandardCharsets.UTF_8));
        client.post(context, url, entity, "application/json", handler);
    }

    /**
     * getSimOperator gives the SIM provider's MCC and MNC digits as one string, the form the
     * Operator codes use.
     */
    public static String getOperator(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
    }

    /**
     * The text travels as the message's obj and the code as what, and is handled on the thread of
     * the handler's looper.
     */
    public static void sendMessage(Handler handler, int what, String text) {
        handler.obtainMessage(what, text).sendToTarget();
    }

    /**
     * The dialog is indeterminate, since the fourth argument is true.
     */
    public static ProgressDialog showProgress(Context context, String title, String message, boolean cancelable) {
        return ProgressDialog.show(context, title, message, true, cancelable);
    }

    /**
     * Gives the raw 16-byte digest of the UTF-8 text; encode turns it into hex.
     */
    public static byte[] md5(String text) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Hex digits of the bytes, joined by the separator. */
    public static String encode(byte[] bytes, String separator) {
        // Example: bytes {0x0a, -1} with separator ":" give "0a:ff"; a negative byte prints as its
        // unsigned two-digit value, and an empty array gives "".
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // The separator goes before every byte but the first, which is told apart by the
            // builder still being empty.
            text.append(text.length() > 0 ? separator : "").append(String.format("%02x", b));
        }
        return text.toString();
    }

    /** The key=value pairs of the text, split by the separator. */
    public static JSONObject parseToJson(String text, String separator) throws JSONException {
        // Example with separator ";": "a=1;b=x=y;c;=v" gives {"a":"1","b":"x=y"}, since only the
        // first '=' splits, a pair with no '=' or an empty key is skipped, and a later duplicate
        // key overwrites an earlier one.
        JSONObject json = new JSONObject();
        // split takes a regular expression, so a separator such as "|" or "." must be escaped by
        // the caller.
        for (String pair : text.split(separator)) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                json.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return json;
    }
}
