/*
 * Stand-in for China Mobile's game billing SDK, which cannot be had here: only the members that
 * PayManager calls, directly or by reflection, each doing a plain, visible thing.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class GameInterface {

    public interface GameExitCallback {
        void onConfirmExit();

        void onCancelExit();
    }

    public static void initializeApp(Activity activity) {
        initializeApp(activity, null, activity.getPackageName(), null);
    }

    public static void initializeApp(Activity activity, String appId, String gameName, String serviceTel) {
        Toast.makeText(activity, "GameInterface: " + gameName, Toast.LENGTH_SHORT).show();
    }

    public static void exit(Activity activity, GameExitCallback callback) {
        new AlertDialog.Builder(activity).setMessage("退出游戏？")
                .setPositiveButton("退出", (dialog, which) -> callback.onConfirmExit())
                .setNegativeButton("取消", (dialog, which) -> callback.onCancelExit()).show();
    }

    public static void exit(Context context) {
        ((Activity) context).finish();
    }

    public static boolean isMusicEnabled() {
        return true;
    }

    public static void viewMoreGames(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://games.example/more")));
    }
}
