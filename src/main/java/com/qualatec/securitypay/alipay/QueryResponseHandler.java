/*
 * A successful request passes the raw body to the callback unparsed; a failed one passes
 * String.valueOf of the error, which gives "null" when the error is null.
 */
package com.qualatec.securitypay.alipay;

import com.loopj.android.http.AsyncHttpResponseHandler;

/** Passes the server's answer to a query, or its failure, to the result callback. */
public final class QueryResponseHandler extends AsyncHttpResponseHandler {
    private final AlipayPayment payment;

    public QueryResponseHandler(AlipayPayment payment) {
        this.payment = payment;
    }

    @Override
    public void onSuccess(String response) {
        payment.resultCallback.onPayResult(true, response);
    }

    @Override
    public void onFailure(Throwable error, String content) {
        payment.resultCallback.onPayResult(false, String.valueOf(error));
    }
}
