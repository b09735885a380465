/*
 * Callback that passes only the result code to PatchManager.onUpdateResult, dropping the Bundle.
 */
package com.netease.ntunisdk.base.update.patch;

import android.os.Bundle;

import com.netease.ntunisdk.base.update.common.UpdateCallback;

final class UpdateResultForwarder
  implements UpdateCallback
{
  public final void onReceiveResult(int code, Bundle data)
  {
    PatchManager.onUpdateResult(code);
  }
}
