/*
 * Keeps the context and progress dialog that InstallTask uses, and copies an app asset to a file
 * path.
 */
package com.qualatec.securitypay.alipay;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

final class AlipayInstaller {
    final Context context;
    /**
     * InstallTask dismisses this dialog, so it must be set before that task runs.
     */
    ProgressDialog progressDialog;

    AlipayInstaller(Context context) {
        this.context = context;
    }

    /**
     * Overwrites any file already at the path. Any failure, such as a missing asset or an
     * unwritable path, is only logged, so callers get nothing to check.
     */
    static void copyAsset(Context context, String assetName, String path) {
        try (InputStream in = context.getAssets().open(assetName)) {
            Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            Log.e("AlipayInstaller", "copyAsset() exception: " + e);
        }
    }
}
