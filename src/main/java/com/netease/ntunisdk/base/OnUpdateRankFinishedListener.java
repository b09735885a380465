/*
 * Told whether a leaderboard score update succeeded.
 */
package com.netease.ntunisdk.base;

public interface OnUpdateRankFinishedListener {
    void updateRankFinished(boolean success);
}
