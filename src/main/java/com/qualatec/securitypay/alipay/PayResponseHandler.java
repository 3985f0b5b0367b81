/*
 * Closes the payment's progress before anything else, then passes orderInfo together with the
 * payment's uiHandler, which later gets the Alipay result. A body without orderInfo and a failed
 * request both finish the payment with code 1000 and the exception message.
 */
package com.qualatec.securitypay.alipay;

import com.alipay.android.app.SecurePayer;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/** Hands the order info of the server's answer to the Alipay app. */
final class PayResponseHandler extends AsyncHttpResponseHandler {
    private final AlipayPayment payment;

    PayResponseHandler(AlipayPayment payment) {
        this.payment = payment;
    }

    @Override
    public void onSuccess(String response) {
        payment.closeProgress();
        try {
            // SecurePayer answers through uiHandler, whose handleMessage finishes the payment.
            SecurePayer.pay(new JSONObject(response).getString("orderInfo"), payment.uiHandler);
        } catch (JSONException e) {
            payment.finishPay(1000, e.getMessage());
        }
    }

    @Override
    public void onFailure(Throwable error, String content) {
        payment.finishPay(1000, error.getMessage());
    }
}
