/*
 * Names a mobile operator by its SIM operator code string.
 */
package com.qualatec.common;

public enum Operator {
    CHINAMOBILE("46000");

    public final String code;

    Operator(String code) {
        this.code = code;
    }
}
