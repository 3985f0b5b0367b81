/*
 * Static entry point for payments. pay and payWithChannel validate the order JSON and keep its
 * orderNumber and the caller's callback in static fields. pay then either opens
 * SelectPayMethodActivity or hands off to payWithChannel, which builds a Payer and picks a PayType
 * from a channel ID. notifyPayResult later reports through that stored callback with the stored
 * order number, so a pay flow must have stored a callback first. The goods lookups read PayConfig
 * once it is initialized, queryPayMessage posts a signed order query, and the rest reach the
 * GameInterface billing library, mostly by reflection.
 */
package com.qualatec.securitypay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import cn.cmgame.billing.api.GameInterface;

import com.qualatec.common.CommonUtils;
import com.qualatec.common.MessageCodec;
import com.qualatec.common.Operator;
import com.qualatec.securitypay.alipay.AlipayPayment;
import com.qualatec.securitypay.alipay.QueryResponseHandler;
import com.qualatec.securitypay.bean.Goods;
import com.qualatec.securitypay.ui.SelectPayMethodActivity;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 支付管理器，提供一系列静态方法供其他组件调用
 * 
 */
public final class PayManager {
    /**
     * Callback of the latest pay flow; payWithChannel sets it, and so does pay when it opens the
     * method picker; notifyPayResult reads it.
     */
    private static IPayCallback payCallback;
    /**
     * Order number from the latest successfully parsed order. A parse failure or an uninitialized
     * config reports the previous order's value here, or null before any.
     */
    private static String orderNumber;
    /**
     * Reflectively loaded GameInterface class; each method that uses it loads it again first.
     */
    private static Class gameInterfaceClass;

    /**
     * Builds a JSON array with one object (goodsId, goodsName, price) per configured Goods;
     * returns "[]" for an empty list, and null before initialization or on a JSONException.
     */
    public static String getGoodsListJson() {
        if (!PayConfig.getInstance().initialized) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        List<Goods> goodsList = PayConfig.getInstance().payInfo.getGoodsList();
        try {
            for (int i = 0; i < goodsList.size(); i++) {
                JSONObject json = new JSONObject();
                json.put("goodsId", goodsList.get(i).goodsId);
                json.put("goodsName", goodsList.get(i).goodsName);
                json.put("price", goodsList.get(i).price);
                jsonArray.put(json);
            }
        } catch (JSONException e) {
            System.out.println(e.toString());
            return null;
        }
        return jsonArray.toString();
    }

    /**
     * Returns one goods entry as a JSON object string, or null when the config is uninitialized,
     * Payer.findGoods knows no such id, or a put fails.
     */
    public static String getGoodsJson(String goodsId) {
        if (!PayConfig.getInstance().initialized) {
            return null;
        }
        if (Payer.findGoods(goodsId) == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("goodsId", Payer.findGoods(goodsId).goodsId);
            json.put("goodsName", Payer.findGoods(goodsId).goodsName);
            json.put("price", Payer.findGoods(goodsId).price);
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }

    /**
     * 通知支付结果
     * 
     * @param errCode
     * @param errMsg
     */
    public static void notifyPayResult(int errCode, String errMsg) {
        // Fails unless an earlier pay flow stored payCallback; the order number sent is the one
        // from the most recently parsed order.
        payCallback.onPayCallback(errCode, errMsg, orderNumber);
    }

    /**
     * 调用支付接口，该方法会根据支付信息自动选择支付方式
     * 
     * @param orderJson
     * @param activity
     * @param callback
     */
    public static void pay(String orderJson, Activity activity, IPayCallback callback) {
        // Any null argument returns silently, and no callback is made.
        if (orderJson == null || activity == null || callback == null) {
            return;
        }
        // Checked before the order is parsed, so this 1005 report carries the previous order
        // number.
        if (!PayConfig.getInstance().initialized) {
            callback.onPayCallback(1005, CommonUtils.getString(activity,
                    "tw_err_paysettings_notinit"), orderNumber);
            return;
        }

        JSONObject json;
        try {
            // Only orderNumber is read here; malformed JSON or a missing key reports 1005 and
            // stops.
            json = new JSONObject(orderJson);
            orderNumber = json.getString("orderNumber");
        } catch (JSONException e) {
            callback.onPayCallback(1005, CommonUtils.getString(activity, "tw_err_pay_invalidpayinfo"),
                    orderNumber);
            System.out.println("JSONException;");
            return;
        }

        PayConfig.getInstance().currentActivity = activity;
        // The configured pay type code picks the flow: NONE lets the user choose, each other
        // listed code maps to a fixed channel ID, and anything else reports 1005.
        String payTypeCode = String.valueOf(PayConfig.getInstance().payInfo.payTypeCode);

        // This is the only branch where pay stores payCallback itself; for the others
        // payWithChannel stores it.
        if (payTypeCode.equals("NONE")) { // 优先展示支付方式
            payCallback = callback;
            Intent intent = new Intent(activity, SelectPayMethodActivity.class);
            // Orientation becomes the isVertical extra; an orientation that is neither landscape
            // nor portrait leaves the extra unset.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                intent.putExtra("isVertical", false);
            } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                intent.putExtra("isVertical", true);
            }
            intent.putExtra("order", orderJson);
            activity.startActivity(intent);
        } else if (payTypeCode.equals("MM")) {
            // Example: code MM calls payWithChannel with 6000, which validates and parses the
            // order again and then dispatches PayType.MM.
            payWithChannel(orderJson, activity, callback, 6000);
        } else if (payTypeCode.equals("")) {
            payWithChannel(orderJson, activity, callback, 4000);
        } else if (payTypeCode.equals("CUCC")) {
            payWithChannel(orderJson, activity, callback, 3001);
        } else if (payTypeCode.equals("")) {
            payWithChannel(orderJson, activity, callback, 5000);
        } else if (payTypeCode.equals("CMCARTOON")) {
            payWithChannel(orderJson, activity, callback, 7000);
        } else if (payTypeCode.equals("CUBROADBAND")) {
            payWithChannel(orderJson, activity, callback, 8000);
        } else {
            callback.onPayCallback(1005, CommonUtils.getString(activity, "tw_err_pay_invalidpayinfo"),
                    orderNumber);
        }
    }

    /**
     * Builds a request with the application id, the session id, the merchant id and the order
     * number, then posts the signed and encoded request to the query endpoint. A new AlipayPayment
     * carrying the activity and result callback goes to QueryResponseHandler. Any exception is
     * only printed.
     */
    public static void queryPayMessage(final Activity activity, String orderNumber,
            IPayResultCallback callback) {
        AlipayPayment payer = new AlipayPayment();
        payer.resultCallback = callback;
        payer.activity = activity;
        JSONObject requestJson = new JSONObject();
        JSONObject messageJson = new JSONObject();
        try {
            requestJson.put("applicationId", PayConfig.getInstance().payInfo.applicationId);
            requestJson.put("", PayConfig.getInstance().getSessionId());
            requestJson.put("merchantId", PayConfig.getInstance().payInfo.merchantId);
            // The orderNumber parameter shadows the static field, so a query does not change the
            // number used in pay reports.
            requestJson.put("orderNumber", orderNumber);
            // psign covers the plain request text, while message carries the MessageCodec-encoded
            // form of that same text.
            messageJson.put("psign", AlipayPayment.sign(requestJson.toString()));
            messageJson.put("message", MessageCodec.encode(requestJson.toString()));
            CommonUtils.post(
                    payer.activity,
                    messageJson.toString(),
                    PayConfig.getInstance().serverUrl
                            + PayRequest.QUERY_PAY_MESSAGE_REQUEST,
                    new QueryResponseHandler(payer));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 调用支付接口，并使用指定的渠道
     * 
     * @param orderJson
     * @param activity
     * @param callback
     * @param channelID
     *            支付通道ID
     */
    public static void payWithChannel(String orderJson, Activity activity, IPayCallback callback,
            int channelID) {
        // Repeats pay's guards and orderNumber parsing, so callers can use this directly with a
        // channel ID.
        if (orderJson == null || activity == null || callback == null) {
            return;
        }
        if (!PayConfig.getInstance().initialized) {
            callback.onPayCallback(1005, CommonUtils.getString(activity,
                    "tw_err_paysettings_notinit"), orderNumber);
            return;
        }

        JSONObject json;
        try {
            json = new JSONObject(orderJson);
            orderNumber = json.getString("orderNumber");
        } catch (JSONException e) {
            callback.onPayCallback(1005, CommonUtils.getString(activity, "tw_err_pay_invalidpayinfo"),
                    orderNumber);
            System.out.println("JSONException;");
            return;
        }

        // Stored before the Payer is built, so results later sent through notifyPayResult reach
        // this caller.
        payCallback = callback;
        PayConfig.getInstance().currentActivity = activity;
        Payer payer = new Payer(orderJson, activity);

        // If isReady is false, nothing is dispatched and no callback is made from here.
        if (payer.isReady()) {
            // Channel mapping: 1000 ALIPAY, 3001 CUCC, 4000 CMCC, 5000 CTCC, 6000 MM, 7000
            // CMCARTOON, 8000 CUBROADBAND; 2000 chooses from the configured code; any other ID
            // reports 1005.
            switch (channelID) {
            case 1000:
                payer.pay(PayType.ALIPAY);
                break;
            case 2000:
                String payTypeCode = String.valueOf(PayConfig.getInstance().payInfo.payTypeCode);
                // Under 2000, the code NONE selects PHONEPAY instead of opening the picker.
                if (payTypeCode.equals("NONE")) {
                    payer.pay(PayType.PHONEPAY);
                } else if (payTypeCode.equals("MM")) {
                    payer.pay(PayType.MM);
                } else if (payTypeCode.equals("")) {
                    payer.pay(PayType.CMCC);
                } else if (payTypeCode.equals("CUCC")) {
                    payer.pay(PayType.CUCC);
                } else if (payTypeCode.equals("")) {
                    payer.pay(PayType.CTCC);
                } else if (payTypeCode.equals("CMCARTOON")) {
                    payer.pay(PayType.CMCARTOON);
                } else if (payTypeCode.equals("CUBROADBAND")) {
                    payer.pay(PayType.CUBROADBAND);
                } else {
                    callback.onPayCallback(1005,
                            CommonUtils.getString(activity, "tw_err_pay_invalidpayinfo"), orderNumber);
                }
                break;
            case 3001:
                payer.pay(PayType.CUCC);
                break;
            case 4000:
                payer.pay(PayType.CMCC);
                break;
            case 5000:
                payer.pay(PayType.CTCC);
                break;
            case 6000:
                payer.pay(PayType.MM);
                break;
            case 7000:
                payer.pay(PayType.CMCARTOON);
                break;
            case 8000:
                payer.pay(PayType.CUBROADBAND);
                break;
            default:
                callback.onPayCallback(1005,
                        CommonUtils.getString(activity, "tw_err_pay_invalidpayinfo"), orderNumber);
                break;
            }
        }
    }

    /**
     * 在中国移动网络下初始化GameInterface，随后启动支付初始化服务
     * 
     * @param activity
     */
    public static void initGameInterface(Activity activity) {
        // initializeApp is invoked reflectively only when the operator equals
        // Operator.CHINAMOBILE.code. Any exception is printed and ignored, and the finally block
        // starts InitPayService on the application context whatever the outcome.
        try {
            if (CommonUtils.getOperator(activity).equals(Operator.CHINAMOBILE.code)) {
                gameInterfaceClass = Class.forName("cn.cmgame.billing.api.GameInterface");
                if (gameInterfaceClass != null) {
                    Method method = gameInterfaceClass.getMethod("initializeApp", Activity.class,
                            String.class, String.class, String.class);
                    method.invoke(gameInterfaceClass, activity, null, "示例游戏", null);
                }
            }
        } catch (Exception e) {
            System.out.println("GameInterface not init");
        } finally {
            Intent intent = new Intent(activity, InitPayService.class);
            activity.getApplicationContext().startService(intent);
        }
    }

    /**
     * Adapts callback to the GameInterface exit listener. If the call throws an Exception, the
     * activity is finished directly and callback hears nothing.
     */
    public static void exitGame(Activity activity, IExitCallback callback) {
        try {
            GameInterface.exit(activity, new ExitCallbackAdapter(callback));
        } catch (Exception e) {
            System.out.println(e.toString());
            activity.finish();
        }
    }

    /**
     * Returns false when the class or method is unavailable or the call fails.
     */
    public static boolean isMusicEnabled() {
        boolean result = false;
        try {
            gameInterfaceClass = Class.forName("cn.cmgame.billing.api.GameInterface");
            if (gameInterfaceClass != null) {
                Method method = gameInterfaceClass.getMethod("isMusicEnabled");
                result = (Boolean) method.invoke(gameInterfaceClass);
            }
        } catch (Exception e) {
            System.out.println("GameInterface not init");
        }

        return result;
    }

    /**
     * Failures are printed and otherwise ignored.
     */
    public static void showMoreGames(Context context) {
        try {
            gameInterfaceClass = Class.forName("cn.cmgame.billing.api.GameInterface");
            if (gameInterfaceClass != null) {
                Method method = gameInterfaceClass.getMethod("viewMoreGames", Context.class);
                method.invoke(gameInterfaceClass, context);
            }
        } catch (Exception e) {
            System.out.println("GameInterface not init");
        }
    }

    /**
     * Initializes GameInterface with the activity and then calls its exit method; any failure
     * finishes the activity instead.
     */
    public static void exitApp(Activity activity) {
        try {
            gameInterfaceClass = Class.forName("cn.cmgame.billing.api.GameInterface");
            if (gameInterfaceClass != null) {
                Method initApp = gameInterfaceClass.getMethod("initializeApp", Activity.class);
                initApp.invoke(gameInterfaceClass, activity);
                Method method = gameInterfaceClass.getMethod("exit", Context.class);
                method.invoke(gameInterfaceClass, activity);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            activity.finish();
        }
    }
}
