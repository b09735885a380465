package com.netease.ntunisdk.base.update.patch;

import android.content.Context;

import com.netease.ntunisdk.base.SdkBase;

import java.util.Collection;

/**
 * Captures the update-check arguments so PatchManager can run the check off the caller's thread.
 */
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

  CheckUpdateTask(Context paramContext, SdkBase paramSdkBase, Collection paramCollection1, Collection paramCollection2, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5)
  {
    this.context = paramContext;
    this.target = paramSdkBase;
    this.md5List = paramCollection1;
    this.currentApkMd5s = paramCollection2;
    this.productId = paramString1;
    this.productKey = paramString2;
    this.channelId = paramString3;
    this.extra = paramString4;
    this.sign = paramString5;
  }

  public final void run()
  {
    // The arguments are passed in the same order the constructor received them.
    PatchManager.access$3100(this.context, this.target, this.md5List, this.currentApkMd5s, this.productId, this.productKey, this.channelId, this.extra, this.sign);
  }
}
