/*
 * Runs PatchUpdater's dex validation and then its check-and-download into patchDir on
 * TaskExecutor, sending each result code to the callback through an UpdateHandler.
 */
package com.netease.ntunisdk.base.update.patch;

import com.netease.ntunisdk.base.update.common.TaskExecutor;
import com.netease.ntunisdk.base.update.common.UpdateCallback;
import com.netease.ntunisdk.base.update.common.UpdateHandler;

import java.io.File;

final class DownloadTask
  implements Runnable
{
  private UpdateHandler handler;
  private File patchDir;

  static void start(File patchDir, UpdateCallback callback)
  {
    TaskExecutor.execute(new DownloadTask(patchDir, callback));
  }

  private DownloadTask(File patchDir, UpdateCallback callback)
  {
    this.handler = new UpdateHandler(callback);
    this.patchDir = patchDir;
  }

  public final void run()
  {
	int result = PatchUpdater.validateDex();
    this.handler.sendEmptyMessage(result);
    result = PatchUpdater.checkAndDownload(this.patchDir);
    // The download result is posted with a 5000 ms delay after checkAndDownload returns.
    this.handler.sendEmptyMessageDelayed(result, 5000L);
  }
}
