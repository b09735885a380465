package com.netease.ntunisdk.base.update.patch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.update.common.SpUtils;
import com.netease.ntunisdk.base.update.common.TaskExecutor;

import java.io.File;
import java.util.Collection;
import java.util.Random;

/**
 * The patch check's start. The game calls checkUpdate with its Context, its SDK instance and the
 * update arguments; the check runs on the TaskExecutor and each result code comes back to
 * onUpdateResult: 10 or 11 from validating the stored patches, then 0 or 1 from the download.
 */
public final class PatchManager {
    private static final String TAG = "UniPatchManager";
    private static final String UNISDK_DYNAMIC_INFO = "unisdk_dynamic_info";

    private PatchManager() {
    }

    public static void checkUpdate(Context context, SdkBase target, Collection md5List, Collection currentApkMd5s,
            String productId, String productKey, String channelId, String extra, String sign) {
        // Only the application context goes into the queued task, which may outlive the caller's
        // Activity.
        TaskExecutor.execute(new CheckUpdateTask(context.getApplicationContext(), target, md5List, currentApkMd5s,
                productId, productKey, channelId, extra, sign));
    }

    /**
     * Run by CheckUpdateTask: records the local values that PatchUpdater reads (the game id, the
     * ";"-separated channel list, the versions, the package and device values, the device's
     * rollout draw, the dex cache path), then starts the download task on the patch folder.
     */
    static void runCheckUpdate(Context context, SdkBase target, Collection md5List, Collection currentApkMd5s,
            String productId, String productKey, String channelId, String extra, String sign) {
        // SpUtils needs its context before any of the reads and puts below.
        SpUtils.init(context);
        // The base version may carry a "(build)" suffix, kept apart as unibase_sub_ver.
        String baseVer = target.getUniSdkVersionStr();
        // "3.1.0(1234)" gives unibase_ver "3.1.0" and unibase_sub_ver "1234". Without "(", the
        // whole string is the version and the sub version is "". With "(" but no ")", the version
        // stops at "(" and the sub version is "".
        int open = baseVer.indexOf('(');
        int close = baseVer.indexOf(')', open);
        int appVer = 0;
        try {
            // Stays 0 when the package can't be found.
            appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            UniSdkUtils.w(TAG, "app_ver: " + e);
        }
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String mac = wifi == null ? null : wifi.getConnectionInfo().getMacAddress();
        // The device's own draw (1 to 100) against a patch's rollout probability, made once and kept.
        if (SpUtils.getInt(UNISDK_DYNAMIC_INFO, "probability", 0) == 0) {
            // nextInt(100) gives 0 to 99, so the draw is 1 to 100 and 0 can mean "none stored". It
            // is written by the commit below.
            SpUtils.putInt(UNISDK_DYNAMIC_INFO, "probability", 1 + new Random().nextInt(100), false);
        }
        // These puts with false wait in SpUtils's editor until the dex_cache_path put.
        SpUtils.putString(UNISDK_DYNAMIC_INFO, "game_id", productId, false);
        SpUtils.putString(UNISDK_DYNAMIC_INFO, "channel", channelId, false);
        SpUtils.putString(UNISDK_DYNAMIC_INFO, "unibase_ver", open < 0 ? baseVer : baseVer.substring(0, open), false);
        SpUtils.putString(UNISDK_DYNAMIC_INFO, "unibase_sub_ver", open < 0 || close < 0 ? "" : baseVer.substring(open + 1, close), false);
        SpUtils.putInt(UNISDK_DYNAMIC_INFO, "app_ver", appVer, false);
        SpUtils.putString(UNISDK_DYNAMIC_INFO, "package_name", context.getPackageName(), false);
        SpUtils.putString(UNISDK_DYNAMIC_INFO, "mobile_ver", Build.VERSION.RELEASE, false);
        SpUtils.putString(UNISDK_DYNAMIC_INFO, "udid", UniSdkUtils.getDeviceUDID(context), false);
        SpUtils.putString(UNISDK_DYNAMIC_INFO, "mac", mac, false);
        // commit true writes this value and every one pending above in one write.
        SpUtils.putString(UNISDK_DYNAMIC_INFO, "dex_cache_path", context.getCodeCacheDir().getPath(), true);
        // Committed on its own, under the key made of the channel, "_" and "unisdk_ver".
        SpUtils.putChannelString(UNISDK_DYNAMIC_INFO, target.getChannel(), "unisdk_ver", target.getSDKVersion());
        // getDir creates the folder if it is missing.
        File patchDir = context.getDir("patch", Context.MODE_PRIVATE);
        // Started after the commits above, so the download task reads the values recorded here.
        DownloadTask.start(patchDir, new UpdateResultForwarder());
    }

    /** Run by UpdateResultForwarder with each result code. */
    static void onUpdateResult(int code) {
        // The codes are only logged; nothing else acts on them.
        UniSdkUtils.i(TAG, "patch result: " + code);
    }
}
