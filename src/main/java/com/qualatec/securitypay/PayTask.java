package com.qualatec.securitypay;

final class PayTask implements Runnable {
	private final PayType channel;
	private Payer handler;

	PayTask(Payer handler, PayType channel) {
		this.handler = handler;
		this.channel = channel;
	}

	@Override
	public final void run() {
		handler.doPay(channel);
	}
}
