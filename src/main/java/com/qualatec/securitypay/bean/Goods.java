/*
 * One product from the server settings; the price is parsed as a double.
 */
package com.qualatec.securitypay.bean;

public final class Goods {
    public String goodsId;
    public String goodsName;
    public double price;
}
