package com.qualatec.securitypay.alipay;

final class PayDataHolder {
}
