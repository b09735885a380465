// Stand-in for the crash reporting library's callback: the game's code that runs on a crash,
// before the report is posted.
package com.netease.androidcrashhandler;

public interface MyCrashCallBack {
    void crashCallBack();
}
