/*
 * Reads the order JSON from the "order" extra and the orientation from "isVertical", which means
 * portrait when absent. The layout and views are looked up by name at run time. Either button
 * builds a Payer on PayConfig.currentActivity, pays if the order is ready, and finishes the screen
 * in both cases.
 */
package com.qualatec.securitypay.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.qualatec.securitypay.PayConfig;
import com.qualatec.securitypay.PayType;
import com.qualatec.securitypay.Payer;

/** Lets the player choose Alipay or phone-bill pay for the order. */
public final class SelectPayMethodActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getIntent().getBooleanExtra("isVertical", true)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(resourceId("layout", "tw_select_pay_method"));
        findViewById(resourceId("id", "tw_alipay")).setOnClickListener(view -> pay(PayType.ALIPAY));
        findViewById(resourceId("id", "tw_phonepay")).setOnClickListener(view -> pay(PayType.PHONEPAY));
    }

    /**
     * getIdentifier gives 0 when the name is not in this package, and the setContentView and
     * findViewById calls in onCreate then fail.
     */
    private int resourceId(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private void pay(PayType payType) {
        // The game's activity, not this screen, which finishes right after, receives the payment.
        Payer payer = new Payer(getIntent().getStringExtra("order"), PayConfig.getInstance().currentActivity);
        if (payer.isReady()) {
            payer.pay(payType);
        }
        finish();
    }
}
