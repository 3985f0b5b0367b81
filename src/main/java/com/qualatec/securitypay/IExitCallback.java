/*
 * Hears whether the player confirmed or cancelled leaving the game.
 */
package com.qualatec.securitypay;

public interface IExitCallback {
    void onCancelExit();

    void onConfirmExit();
}
