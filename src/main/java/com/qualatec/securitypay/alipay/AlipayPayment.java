/*
 * Runs one Alipay payment. startPay uses the paying flag to block overlapping payments and checks
 * that the Alipay package is installed. createOrder then signs and encodes the order and posts it
 * with PayResponseHandler. finishPay ends an attempt by closing the dialog, sending the code and
 * message to the caller's Handler and resetting state. parseResult rewraps an Alipay result into a
 * signed server message.
 */
package com.qualatec.securitypay.alipay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.util.Log;

import com.qualatec.common.CommonUtils;
import com.qualatec.common.MessageCodec;
import com.qualatec.common.SignedMessage;
import com.qualatec.securitypay.IPayResultCallback;
import com.qualatec.securitypay.PayConfig;
import com.qualatec.securitypay.PayRequest;

import java.io.File;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlipayPayment {
	public Activity activity;
	public IPayResultCallback resultCallback;
	ProgressDialog progressDialog = null;
	Handler uiHandler = new UiHandler(this);
	/**
	 * True from startPay until finishPay; a second startPay in between returns false.
	 */
	private boolean paying = false;
	private JSONObject orderJson;
	/**
	 * The caller's Handler that finishPay sends the result to and then clears.
	 */
	private Handler resultHandler;

	/**
	 * RSA-signs the UTF-8 bytes of message with a PKCS#8 private key and returns the signature
	 * Base64-encoded; any failure is printed and null is returned.
	 */
	public static String sign(String message) {
		PrivateKey privateKey = null;
		String messageSign = null;
		try {
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
					Base64Codec.decode(""));

			KeyFactory keyf = KeyFactory.getInstance("RSA");
			privateKey = keyf.generatePrivate(priPKCS8);

			Signature signet = Signature.getInstance("");
			signet.initSign(privateKey);
			signet.update(message.getBytes("utf-8"));

			byte[] signBytes = signet.sign();
			messageSign = Base64Codec.encode(signBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return messageSign;
	}

	void finishPay(int err, String msg) {
		// The result is sent before the handler is cleared and paying is reset, which lets a new
		// startPay begin.
		closeProgress();
		CommonUtils.sendMessage(resultHandler, err, msg);
		activity = null;
		resultHandler = null;
		paying = false;
	}

	public final boolean startPay(String orderJson, Activity activity, Handler handler) {
		// Rejected calls change no state.
		if (orderJson == null || activity == null || handler == null || paying) {
			return false;
		}
		paying = true;
		this.activity = activity;
		this.resultHandler = handler;

		AlipayInstaller installer = new AlipayInstaller(activity);
		boolean installed = false;
		// Looks for the com.alipay.android.app package, compared without regard to case.
		List<PackageInfo> installedPackages = installer.context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < installedPackages.size(); i++) {
			if (installedPackages.get(i).packageName.equalsIgnoreCase("com.alipay.android.app")) {
				installed = true;
				break;
			}
		}
		// The bundled alipay-msp.apk is copied to temp.apk in the cache directory, and InstallTask
		// runs on a new thread behind its own progress dialog.
		if (!installed) {
			// 从assets中取出安全支付服务安装包，后台检测并安装
			File cacheDir = installer.context.getCacheDir();
			String apkPath = cacheDir.getAbsolutePath() + "/temp.apk";
			AlipayInstaller.copyAsset(installer.context, "alipay-msp.apk", apkPath);
			installer.progressDialog = CommonUtils.showProgress(installer.context, null,
					"正在检测安全支付服务版本", false);
			new Thread(new InstallTask(installer, apkPath)).start();
		}

		if (!installed) {
			// This attempt ends with 1007 even while that background install runs.
			finishPay(1007, CommonUtils.getString(activity, "tw_err_alipay_notexist"));
			return false;
		}

		try {
			this.orderJson = new JSONObject(orderJson);
		} catch (JSONException e) {
			finishPay(1014, CommonUtils.getString(activity, "tw_err_pay_invalidpayinfo"));
			return false;
		}
		// startPay returns true once this has run, even if createOrder reported a failure through
		// finishPay.
		createOrder(this.orderJson);
		return true;
	}

	private void createOrder(JSONObject orderJson) {
		try {
			byte[] md5 = CommonUtils.md5(orderJson.toString());
			String signData = CommonUtils.encode(md5, "");

			SignedMessage sign = new SignedMessage();
			sign.message = orderJson.toString();
			// Signs the plain order text before message is replaced by its encoded form; swapping
			// these steps would sign the encoded text.
			sign.psign = sign(sign.message);
			sign.message = MessageCodec.encode(sign.message);

			JSONObject json = new JSONObject();
			json.put("message", sign.message);
			json.put("psign", sign.psign);
			String data = json.toString();
			// Kept in the field so that finishPay can dismiss it.
			progressDialog = CommonUtils.showProgress(activity, null,
					CommonUtils.getString(activity, "tw_alipay_paying"), false);

			CommonUtils.post(activity, data,
					PayConfig.getInstance().serverUrl
							+ PayRequest.CREATE_PAY_MESSAGE_REQUEST, new PayResponseHandler(this));
		} catch (Exception e) {
			// Any exception ends the attempt with code 1000 and the exception's message.
			finishPay(1000, e.getMessage());
		}
	}

	final void closeProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			Log.e("AliPayer", "closeProgress() exception: " + e.toString());
		}
	}

	/**
	 * Needs orderJson from an earlier startPay. Splits the input on ";" into JSON, takes result,
	 * drops its first and last characters, and cuts out the span from "&success=" up to
	 * "&sign_type=".
	 */
	String parseResult(String result) {
		String msg = null;
		try {
			JSONObject json = CommonUtils.parseToJson(result, ";");
			result = json.getString("result");
			result = result.substring(1, result.length() - 1);
			String head = result.substring(0, result.indexOf("&success="));
			String tail = result.substring(result.indexOf("&sign_type="));
			// Example: "{a=1&success=true&sign_type=x}" becomes "a=1&sign_type=x", which is then
			// split on "&" into fields.
			String paySystemResultInfo = head + tail;
			paySystemResultInfo = paySystemResultInfo.replace("\"", "");
			json = CommonUtils.parseToJson(paySystemResultInfo, "&");

			JSONObject dataJson = new JSONObject();
			dataJson.put("applicationId", orderJson.getString("applicationId"));
			dataJson.put("", orderJson.getString(""));
			dataJson.put("merchantId", orderJson.getString("merchantId"));
			dataJson.put("payTypeId", orderJson.getString("payTypeId"));
			dataJson.put("paySystemResultInfo", json);

			json = new JSONObject();
			json.put("message", dataJson.toString());
			json.put("psign", sign(dataJson.toString()));
			msg = json.toString();
		} catch (JSONException e) {
		}
		// Null when a JSONException occurred.
		return msg;
	}
}
