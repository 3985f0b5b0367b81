/*
 * Receives a result code, its message text and the order number.
 */
package com.qualatec.securitypay;

public interface IPayCallback {
    void onPayCallback(int code, String message, String orderNumber);
}
