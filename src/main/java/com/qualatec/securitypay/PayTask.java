/*
 * Runnable that calls Payer.doPay with the pay type fixed at construction.
 */
package com.qualatec.securitypay;

final class PayTask implements Runnable {
	private final PayType payType;
	private Payer payer;

	PayTask(Payer payer, PayType payType) {
		this.payer = payer;
		this.payType = payType;
	}

	@Override
	public final void run() {
		payer.doPay(payType);
	}
}
