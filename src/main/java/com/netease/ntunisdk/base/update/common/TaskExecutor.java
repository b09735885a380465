package com.netease.ntunisdk.base.update.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the update tasks off the caller's thread, on one worker thread: the check and the download
 * task that it starts run one after the other, never side by side.
 */
public final class TaskExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "unisdk-update");
        // Daemon: this thread never holds the VM open.
        thread.setDaemon(true);
        return thread;
    });

    private TaskExecutor() {
    }

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
