/*
 * Lists the pay channels, each holding a code string that toString returns.
 */
package com.qualatec.securitypay;

public enum PayChannel {
    ALIPAY(""), MMPAY(""), CMPAY(""), CUPAY(""), CTPAY(""), CMCARTOONPAY(""), CUPHONEPAY("");

    private final String code;

    private PayChannel(String code) {
        this.code = code;
    }

    /**
     * Returns the first constant whose toString equals code; a null code or one that matches no
     * constant throws IllegalArgumentException.
     */
    public static PayChannel fromCode(String code) {
        if (code == null) {
            throw new IllegalArgumentException();
        }

        for (PayChannel channel : PayChannel.values()) {
            if (channel.toString().equals(code)) {
                return channel;
            }
        }

        throw new IllegalArgumentException();
    }

    @Override
    public final String toString() {
        return code;
    }
}
