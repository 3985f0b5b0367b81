/*
 * name() is sent as payTypeId; only ALIPAY bypasses the server's order servlet.
 */
package com.qualatec.securitypay;

public enum PayType {
    ALIPAY, PHONEPAY, MM, CMCC, CUCC, CTCC, CMCARTOON, CUBROADBAND
}
