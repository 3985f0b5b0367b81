/*
 * On start, posts the app's package name in the server envelope to the settings servlet at
 * PayConfig.serverUrl, so that address must be set first. The answer is parsed into a fresh
 * PayInfo with its goods, then published on the shared PayConfig together with the session id,
 * with initialized set last. The request is asynchronous: the service stops itself from the
 * handler's onFinish once the request ends, whether it worked or not, or at once if the request
 * body cannot be built.
 */
package com.qualatec.securitypay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.qualatec.common.CommonUtils;
import com.qualatec.securitypay.bean.Goods;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Loads the pay settings from the payment server into PayConfig, then stops. */
public final class InitPayService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it offers no binder.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            JSONObject request = new JSONObject().put("packageName", getPackageName());
            CommonUtils.post(this, Payer.envelope(request),
                    PayConfig.getInstance().serverUrl + PayRequest.INIT_PAY_SETTINGS_REQUEST, new SettingsHandler());
        } catch (JSONException e) {
            stopSelf();
        }
        // If the process is killed the service is not restarted; settings load again only when it
        // is started again.
        return START_NOT_STICKY;
    }

    private final class SettingsHandler extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(String response) {
            try {
                JSONObject json = new JSONObject(response);
                // Everything is parsed into local objects first, so a missing key throws before
                // PayConfig is touched and a bad answer leaves the old settings and flag as they
                // were.
                PayInfo payInfo = new PayInfo();
                payInfo.applicationId = json.getString("applicationId");
                payInfo.merchantId = json.getString("merchantId");
                payInfo.payTypeCode = json.getString("payTypeCode");
                JSONArray goodsArray = json.getJSONArray("goods");
                for (int i = 0; i < goodsArray.length(); i++) {
                    JSONObject item = goodsArray.getJSONObject(i);
                    Goods goods = new Goods();
                    goods.goodsId = item.getString("goodsId");
                    goods.goodsName = item.getString("goodsName");
                    goods.price = item.getDouble("price");
                    payInfo.getGoodsList().add(goods);
                }
                PayConfig config = PayConfig.getInstance();
                config.payInfo = payInfo;
                config.sessionId = json.getString("sessionId");
                // Set only after payInfo and sessionId are in place; the test waits on this flag.
                config.initialized = true;
            } catch (JSONException e) {
                Log.e("InitPayService", "bad pay settings: " + e);
            }
        }

        @Override
        public void onFinish() {
            // onFinish follows both success and failure, so the service always stops once the
            // request ends.
            stopSelf();
        }
    }
}
