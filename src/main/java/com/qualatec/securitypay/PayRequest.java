/*
 * Each name is appended directly to PayConfig.serverUrl, for example serverUrl +
 * "InitPaySettings", so that address ends in "/".
 */
package com.qualatec.securitypay;

/** The servlet names of the payment server. */
public interface PayRequest {
    String INIT_PAY_SETTINGS_REQUEST = "InitPaySettings";
    String CREATE_PAY_MESSAGE_REQUEST = "CreatePayMessage";
    String QUERY_PAY_MESSAGE_REQUEST = "QueryPayMessage";
    String NOTIFY_PAY_RESULT_REQUEST = "NotifyPayResult";
}
