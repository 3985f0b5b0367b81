/*
 * Completes and pays one order given as the game's JSON. isReady must run first: it parses the
 * order and reports 1005 when the JSON is bad or the goods id is unknown. pay then posts a PayTask
 * to the activity's UI thread. In doPay the order gains the loaded settings and the pay type and
 * goes either to the Alipay app, through AlipayPayment, or to the payment server's order servlet
 * in the signed envelope. Each outcome goes back through PayManager.notifyPayResult.
 */
package com.qualatec.securitypay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qualatec.common.CommonUtils;
import com.qualatec.common.MessageCodec;
import com.qualatec.securitypay.alipay.AlipayPayment;
import com.qualatec.securitypay.bean.Goods;

import org.json.JSONException;
import org.json.JSONObject;

/** Pays one order of the game on a pay type. */
public final class Payer {
    private final PayConfig config = PayConfig.getInstance();
    private final String orderJson;
    private final Activity activity;
    /**
     * Null until isReady parses orderJson, and doPay writes into it, so isReady must run before
     * pay.
     */
    private JSONObject order;

    public Payer(String orderJson, Activity activity) {
        this.orderJson = orderJson;
        this.activity = activity;
    }

    /**
     * A linear search of the loaded goods, giving null when no id matches; it reads payInfo, so
     * settings must be loaded first or this throws a NullPointerException.
     */
    static Goods findGoods(String goodsId) {
        for (Goods goods : PayConfig.getInstance().payInfo.getGoodsList()) {
            if (goods.goodsId.equals(goodsId)) {
                return goods;
            }
        }
        return null;
    }

    /** The message in the payment server's envelope: encoded, with its signature. */
    static String envelope(JSONObject message) throws JSONException {
        // Gives {"message": Base64 of the order JSON, "psign": its signature}; sign receives the
        // plain JSON text, not its Base64 form.
        return new JSONObject().put("message", MessageCodec.encode(message.toString()))
                .put("psign", AlipayPayment.sign(message.toString())).toString();
    }

    public boolean isReady() {
        try {
            // A new parse on every call replaces any order parsed before.
            order = new JSONObject(orderJson);
            if (findGoods(order.getString("goodsId")) != null) {
                return true;
            }
        } catch (JSONException e) {
            // reported below
        }
        // Bad JSON and an unknown goods id, such as "g9" when only "g1" is loaded, end in this one
        // 1005 report.
        PayManager.notifyPayResult(1005, CommonUtils.getString(activity, "tw_err_pay_invalidpayinfo"));
        return false;
    }

    public void pay(PayType payType) {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(new PayTask(this, payType));
    }

    void doPay(PayType payType) {
        try {
            // The settings and pay type are written into the parsed order itself, so the server or
            // the Alipay path gets them together with the game's own fields.
            order.put("applicationId", config.payInfo.applicationId);
            order.put("", config.getSessionId());
            order.put("merchantId", config.payInfo.merchantId);
            order.put("payTypeId", payType.name());
            if (payType == PayType.ALIPAY) {
                // AlipayPayment reports through this main-looper handler, with the code as what
                // and the text as obj; returning true marks the message handled.
                new AlipayPayment().startPay(order.toString(), activity, new Handler(Looper.getMainLooper(), msg -> {
                    PayManager.notifyPayResult(msg.what, (String) msg.obj);
                    return true;
                }));
            } else {
                // Every pay type except ALIPAY goes to the CreatePayMessage servlet as a signed
                // envelope.
                CommonUtils.post(activity, envelope(order), config.serverUrl + PayRequest.CREATE_PAY_MESSAGE_REQUEST,
                        new OrderResponseHandler(this));
            }
        } catch (JSONException e) {
            PayManager.notifyPayResult(1005, CommonUtils.getString(activity, "tw_err_pay_invalidpayinfo"));
        }
    }

    /**
     * Expects {"code":int,"msg":string}; for example {"code":1,"msg":"unpaid"} reports code 1 with
     * "unpaid", while a body without those keys, or not JSON at all, is reported as 1000 with the
     * raw body as its text.
     */
    void handleResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            PayManager.notifyPayResult(json.getInt("code"), json.getString("msg"));
        } catch (JSONException e) {
            PayManager.notifyPayResult(1000, response);
        }
    }
}
