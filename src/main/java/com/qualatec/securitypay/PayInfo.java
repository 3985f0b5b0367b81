/*
 * The pay settings from the server; InitPayService fills the goods through the live list that
 * getGoodsList returns.
 */
package com.qualatec.securitypay;

import com.qualatec.securitypay.bean.Goods;

import java.util.ArrayList;
import java.util.List;

final class PayInfo {
    String applicationId;
    String merchantId;
    String payTypeCode;
    private final List<Goods> goodsList = new ArrayList<>();

    List<Goods> getGoodsList() {
        return goodsList;
    }
}
