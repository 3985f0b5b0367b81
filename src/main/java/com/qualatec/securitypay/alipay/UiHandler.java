/*
 * Runs on the main looper. It splits the Alipay result on ';' into key=value pairs and strips the
 * braces from each value it uses. Status 9000 reports the raw result to the NotifyPayResult
 * servlet and finishes with 0 and the success string; any other status finishes with that number
 * and the memo. A missing key finishes with 1000.
 */
package com.qualatec.securitypay.alipay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.qualatec.common.CommonUtils;
import com.qualatec.securitypay.PayConfig;
import com.qualatec.securitypay.PayRequest;

import org.json.JSONException;
import org.json.JSONObject;

/** Gets the Alipay app's result: resultStatus={…};memo={…};result={…}. */
final class UiHandler extends Handler {
    private final AlipayPayment payment;

    UiHandler(AlipayPayment payment) {
        super(Looper.getMainLooper());
        this.payment = payment;
    }

    @Override
    public void handleMessage(Message msg) {
        String result = (String) msg.obj;
        try {
            JSONObject json = CommonUtils.parseToJson(result, ";");
            // Every brace is removed, so "resultStatus={6001}" gives "6001" and a memo of "{text}"
            // gives "text".
            String status = json.getString("resultStatus").replaceAll("[{}]", "");
            if (status.equals("9000")) {
                // The notify post gets a plain handler, so its answer is ignored, and finishPay
                // runs right away without waiting for the server.
                CommonUtils.post(payment.activity, payment.parseResult(result),
                        PayConfig.getInstance().serverUrl + PayRequest.NOTIFY_PAY_RESULT_REQUEST,
                        new AsyncHttpResponseHandler());
                payment.finishPay(0, CommonUtils.getString(payment.activity, "tw_pay_success"));
            } else {
                payment.finishPay(Integer.parseInt(status), json.getString("memo").replaceAll("[{}]", ""));
            }
        } catch (JSONException e) {
            payment.finishPay(1000, e.getMessage());
        }
    }
}
