/*
 * Handles the asynchronous HTTP order reply: on success the body goes to Payer.handleResponse, and
 * on failure PayManager reports code 1000 with the throwable's message.
 */
package com.qualatec.securitypay;

import com.loopj.android.http.AsyncHttpResponseHandler;

final class OrderResponseHandler extends AsyncHttpResponseHandler {
	private Payer payer;

	OrderResponseHandler(Payer payer) {
		this.payer = payer;
	}

	public final void onFailure(Throwable throwable, String text) {
		PayManager.notifyPayResult(1000, throwable.getMessage());
	}

	public final void onFinish() {
	}

	public final void onSuccess(String response) {
		payer.handleResponse(response);
	}
}
