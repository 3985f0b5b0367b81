/*
 * Needs installer.progressDialog set before it runs, or dismiss throws. The intent carries a file
 * Uri for apkPath with the apk MIME type.
 */
package com.qualatec.securitypay.alipay;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/** Closes the installer's progress and asks the system to install the copied apk. */
final class InstallTask implements Runnable {
    private final AlipayInstaller installer;
    private final String apkPath;

    InstallTask(AlipayInstaller installer, String apkPath) {
        this.installer = installer;
        this.apkPath = apkPath;
    }

    @Override
    public void run() {
        installer.progressDialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // installer.context need not be an activity, and a non-activity context can start an
        // activity only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installer.context.startActivity(intent);
    }
}
