/*
 * Drives PayManager end to end under Robolectric against a PaymentServer on loopback. Tests that
 * need settings call load, which starts InitPayService against a new server and waits for
 * PayConfig.initialized. IPayCallback results are collected as "code text order" strings. HTTP
 * answers come back on other threads and are delivered through the main looper, so await runs that
 * looper between polls.
 */
package com.qualatec.securitypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alipay.android.app.SecurePayer;
import com.qualatec.securitypay.alipay.AlipayPayment;
import com.qualatec.securitypay.ui.SelectPayMethodActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {
    /**
     * Two orders for the same goods with different numbers, so one test can pay twice and check
     * each server record on its own.
     */
    private static final String ORDER = "{orderNumber:'O1',goodsId:'g1'}";
    private static final String ORDER2 = "{orderNumber:'O2',goodsId:'g1'}";
    /**
     * Filled in arrival order; result() clears it before each call and reads only the first entry.
     */
    private final List<String> results = new ArrayList<>();
    private final IPayCallback callback = (code, text, order) -> results.add(code + " " + text + " " + order);
    private Activity activity;
    private PaymentServer server;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        // PayConfig is one instance for the process, so each test starts with settings marked as
        // not loaded.
        PayConfig.getInstance().initialized = false;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // SecurePayer.paid is static; it is reset so later tests get the unpaid answer again.
        SecurePayer.paid = false;
    }

    /**
     * The new server answers these settings, one goods g1 at price 1.5, with the given
     * payTypeCode, which pay routes on.
     */
    private void load(String payTypeCode) throws Exception {
        server = new PaymentServer("{applicationId:'a1',merchantId:'m1',payTypeCode:'" + payTypeCode
                + "',goods:[{goodsId:'g1',goodsName:'金币',price:1.5}]}");
        PayConfig.getInstance().serverUrl = server.url();
        Robolectric.buildService(InitPayService.class).create().startCommand(0, 1);
        await(() -> PayConfig.getInstance().initialized);
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about 5 seconds, running queued main-looper work
     * each time; the final assert turns a timeout into a failure rather than a hang.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String result(Runnable call) throws InterruptedException {
        results.clear();
        call.run();
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    /**
     * The server records checked below tie channel ids to pay types: 1000 Alipay, 2000 PHONEPAY,
     * 3001 CUCC, 4000 CMCC, 8000 CUBROADBAND.
     */
    private String payResult(int channelId, String order) throws InterruptedException {
        return result(() -> PayManager.payWithChannel(order, activity, callback, channelId));
    }

    @Test
    public void initGameInterfaceLoadsSettings() throws Exception {
        // Sets the SIM operator to the code of Operator.CHINAMOBILE before init.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator("46000");
        PayManager.initGameInterface(activity);
        // GameInterface.initializeApp shows its game-name argument in a toast.
        assertEquals("GameInterface: 示例游戏", ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(InitPayService.class.getName(), started.getComponent().getClassName());
        load("MM");
        assertEquals("m1", PayConfig.getInstance().payInfo.merchantId);
        assertTrue(PayConfig.getInstance().getSessionId().length() > 0);
    }

    @Test
    public void goodsJsonOnlyOnceLoaded() throws Exception {
        // Both lookups give null until settings load; afterwards an unknown id such as g9 still
        // gives null.
        assertNull(PayManager.getGoodsListJson());
        assertNull(PayManager.getGoodsJson("g1"));
        load("NONE");
        assertEquals("[{\"goodsId\":\"g1\",\"goodsName\":\"金币\",\"price\":1.5}]", PayManager.getGoodsListJson());
        assertEquals("{\"goodsId\":\"g1\",\"goodsName\":\"金币\",\"price\":1.5}", PayManager.getGoodsJson("g1"));
        assertNull(PayManager.getGoodsJson("g9"));
    }

    @Test
    public void payRoutesByPayType() throws Exception {
        load("CUCC");
        // With CUCC, pay goes through the server, which records the order unpaid and answers code
        // 1 with the message unpaid.
        assertEquals("1 unpaid O1", result(() -> PayManager.pay(ORDER, activity, callback)));
        assertEquals("CUCC unpaid", server.orders.get("O1"));
    }

    @Test
    public void payFailsWith1005() throws Exception {
        // Before load, this call reports 1005 at once and becomes results entry 0.
        PayManager.pay(ORDER, activity, callback);
        assertTrue(results.get(0).startsWith("1005 支付设置尚未加载"));
        // Every call below reports 1005 synchronously, so the list is checked without await:
        // payTypeCode XX, an unparsable order, channels 2000 and 9999, unknown goods g9, then a
        // null payTypeCode for both pay and payWithChannel.
        load("XX");
        PayManager.pay(ORDER, activity, callback);
        PayManager.pay("{", activity, callback);
        PayManager.payWithChannel(ORDER, activity, callback, 2000);
        PayManager.payWithChannel(ORDER, activity, callback, 9999);
        PayManager.payWithChannel("{orderNumber:'O3',goodsId:'g9'}", activity, callback, 4000);
        PayConfig.getInstance().payInfo.payTypeCode = null;
        PayManager.pay(ORDER, activity, callback);
        PayManager.payWithChannel(ORDER, activity, callback, 2000);
        assertEquals(List.of("1005 支付信息无效 O1", "1005 支付信息无效 O1", "1005 支付信息无效 O1",
                "1005 支付信息无效 O1", "1005 支付信息无效 O3", "1005 支付信息无效 O1", "1005 支付信息无效 O1"),
                results.subList(1, 8));
    }

    @Test
    public void chooserScreenPaysByPhoneBill() throws Exception {
        load("NONE");
        // With payTypeCode NONE, pay opens the chooser screen instead of paying.
        PayManager.pay(ORDER, activity, callback);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectPayMethodActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SelectPayMethodActivity.class, intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        int phonePay = screen.getResources().getIdentifier("tw_phonepay", "id", screen.getPackageName());
        // Clicking phone pay pays through the server and closes the chooser.
        assertEquals("1 unpaid O1", result(() -> screen.findViewById(phonePay).performClick()));
        assertTrue(screen.isFinishing());
        assertEquals("PHONEPAY unpaid", server.orders.get("O1"));
    }

    @Test
    public void payWithChannelPaysOnThatChannel() throws Exception {
        load("NONE");
        assertEquals("1 unpaid O1", payResult(8000, ORDER));
        assertEquals("CUBROADBAND unpaid", server.orders.get("O1"));
        payResult(2000, ORDER2);
        assertEquals("PHONEPAY unpaid", server.orders.get("O2"));
    }

    @Test
    public void phoneBillPaidByServer() throws Exception {
        load("NONE");
        // The server then answers code 0, paid, for every pay type but Alipay.
        server.phonePaid = true;
        assertEquals("0 paid O1", payResult(4000, ORDER));
        assertEquals("CMCC paid", server.orders.get("O1"));
        // With the server stopped the request fails, which reports 1000.
        server.stop();
        assertTrue(payResult(4000, ORDER2).startsWith("1000 "));
    }

    @Test
    public void alipayMissingOffersInstaller() throws Exception {
        load("NONE");
        // The Alipay package is not installed here, so the Alipay channel reports 1007 and copies
        // an installer apk to temp.apk in the cache directory.
        assertEquals("1007 未安装支付宝安全支付服务 O1", payResult(1000, ORDER));
        assertTrue(new File(activity.getCacheDir(), "temp.apk").length() > 0);
    }

    @Test
    public void alipayPaysAndReportsToServer() throws Exception {
        load("NONE");
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.alipay.android.app";
        // Once the Alipay package is registered, the Alipay channel reaches SecurePayer, which
        // answers status 6001 until paid is set.
        shadowOf(activity.getPackageManager()).installPackage(alipay);
        assertEquals("6001 用户取消 O1", payResult(1000, ORDER));
        SecurePayer.paid = true;
        assertEquals("0 支付成功 O2", payResult(1000, ORDER2));
        // UiHandler reports success before the notify request is answered, so the server record is
        // awaited on its own.
        await(() -> "ALIPAY paid".equals(server.orders.get("O2")));
        server.stop();
        assertTrue(payResult(1000, ORDER).startsWith("1000 "));
    }

    @Test
    public void notifyPayResultReachesCallback() throws Exception {
        load("NONE");
        PayManager.pay(ORDER, activity, callback);
        // The result reaches the callback of the pending pay with its order number; the chooser
        // that pay opened adds no result.
        PayManager.notifyPayResult(7, "done");
        assertEquals(List.of("7 done O1"), results);
    }

    @Test
    public void queryPayMessageGivesOrderState() throws Exception {
        load("NONE");
        // Records O1 as a CUCC order, so the query has a state to return.
        payResult(3001, ORDER);
        Runnable query = () -> PayManager.queryPayMessage(activity, "O1", (ok, state) -> results.add(ok + " " + state));
        assertEquals("true {\"orderNumber\":\"O1\",\"state\":\"CUCC unpaid\"}", result(query));
        server.stop();
        // A failed query reports false with the error text.
        assertTrue(result(query).startsWith("false "));
    }

    @Test
    public void exitGameDialogCallsBack() {
        IExitCallback exit = new IExitCallback() {
            public void onCancelExit() {
                results.add("cancel");
            }

            public void onConfirmExit() {
                results.add("confirm");
            }
        };
        PayManager.exitGame(activity, exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PayManager.exitGame(activity, exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks reach their listeners through posted messages, so the main looper
        // is run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("confirm", "cancel"), results);
    }

    @Test
    public void gameInterfaceCalls() {
        // GameInterface answers these here: music on, a view intent for more games, and a finished
        // activity.
        assertTrue(PayManager.isMusicEnabled());
        PayManager.showMoreGames(activity);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        PayManager.exitApp(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankedCodesAndSigningKeyStay() {
        assertThrows(IllegalArgumentException.class, () -> PayChannel.fromCode(null));
        assertThrows(IllegalArgumentException.class, () -> PayChannel.fromCode("ALIPAY"));
        assertNull(AlipayPayment.sign("message"));
    }
}
