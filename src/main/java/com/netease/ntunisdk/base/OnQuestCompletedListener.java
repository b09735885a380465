/*
 * Told the identifier of a quest the player has completed.
 */
package com.netease.ntunisdk.base;

public interface OnQuestCompletedListener {
    void onQuestCompleted(String quest);
}
