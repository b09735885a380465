// Stand-in for the services' games API: the boards (best score kept) and achievements (steps,
// unlocked) on the device, and the intents of their screens. Every call needs Games.API connected.
package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Api<Void> API = new Api<Void>("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static void signOut(GoogleApiClient client) {
        Auth.GoogleSignInApi.signOut(client);
    }

    private static SharedPreferences games(GoogleApiClient client) {
        if (!client.hasConnectedApi(API)) {
            throw new IllegalStateException("Games.API is not connected");
        }
        return GoogleApiClient.device(client.getContext());
    }

    public static final class Leaderboards {
        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            SharedPreferences games = games(client);
            String key = "board_" + leaderboardId;
            // Keeps the larger score, while the services keep the better one by the board's own
            // order, which may be the smaller.
            games.edit().putLong(key, Math.max(score, games.getLong(key, Long.MIN_VALUE))).apply();
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            games(client);
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard_id", leaderboardId);
        }
    }

    public static final class Achievements {
        public static void increment(GoogleApiClient client, String id, int numSteps) {
            SharedPreferences games = games(client);
            // Steps add up here without a cap and never unlock, unlike the services, which stop at
            // the achievement's total and unlock it there.
            games.edit().putInt("steps_" + id, games.getInt("steps_" + id, 0) + numSteps).apply();
        }

        public static void unlock(GoogleApiClient client, String id) {
            games(client).edit().putBoolean("unlocked_" + id, true).apply();
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            games(client);
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }
    }
}
