/*
 * The success flag is false only when the query request itself failed; the text is then the error.
 */
package com.qualatec.securitypay;

/** Hears the payment server's state of a queried order, or the failure of the query. */
public interface IPayResultCallback {
    void onPayResult(boolean success, String result);
}
