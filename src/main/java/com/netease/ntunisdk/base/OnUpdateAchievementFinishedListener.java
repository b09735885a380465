/*
 * Told whether an achievement update succeeded.
 */
package com.netease.ntunisdk.base;

public interface OnUpdateAchievementFinishedListener {
    void updateAchievementFinished(boolean success);
}
