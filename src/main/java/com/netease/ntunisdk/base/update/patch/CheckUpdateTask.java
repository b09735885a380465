/*
 * Captures every argument of a patch update check so the check can run later as a Runnable, then
 * passes them unchanged to PatchManager.runCheckUpdate.
 */
package com.netease.ntunisdk.base.update.patch;

import android.content.Context;

import com.netease.ntunisdk.base.SdkBase;

import java.util.Collection;

final class CheckUpdateTask
  implements Runnable
{
  final String channelId;
  final Context context;
  final Collection currentApkMd5s;
  final String extra;
  final Collection md5List;
  final String productId;
  final String productKey;
  final String sign;
  final SdkBase target;

  /**
   * The collections are kept by reference, so changes the caller makes before run executes are
   * seen by the check.
   */
  CheckUpdateTask(Context context, SdkBase target, Collection md5List, Collection currentApkMd5s, String productId, String productKey, String channelId, String extra, String sign)
  {
    this.context = context;
    this.target = target;
    this.md5List = md5List;
    this.currentApkMd5s = currentApkMd5s;
    this.productId = productId;
    this.productKey = productKey;
    this.channelId = channelId;
    this.extra = extra;
    this.sign = sign;
  }

  public final void run()
  {
    PatchManager.runCheckUpdate(this.context, this.target, this.md5List, this.currentApkMd5s, this.productId, this.productKey, this.channelId, this.extra, this.sign);
  }
}
