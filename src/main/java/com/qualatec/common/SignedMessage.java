/*
 * Holds a message and its psign signature in two mutable public fields.
 */
package com.qualatec.common;

public final class SignedMessage {
    public String message;
    public String psign;
}
