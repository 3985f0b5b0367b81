/*
 * Passes the GameInterface exit dialog's cancel and confirm events straight on to the
 * IExitCallback given at construction.
 */
package com.qualatec.securitypay;

import cn.cmgame.billing.api.GameInterface;

final class ExitCallbackAdapter implements GameInterface.GameExitCallback {
	private final IExitCallback callback;

	ExitCallbackAdapter(IExitCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onCancelExit() {
		callback.onCancelExit();
	}

	@Override
	public final void onConfirmExit() {
		callback.onConfirmExit();
	}
}
