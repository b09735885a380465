/*
 * Robolectric tests of SdkGoogle with helper sign-in and games classes: GoogleApiClient keeps a
 * per-activity device state in SharedPreferences, and SignInScreen.choose picks an account and
 * returns the result intent. start builds the channel from a JSON config, records each listener's
 * callback as a text event and runs ntInit. Work goes to the main looper and a worker looper, so
 * idle runs them all; screens started for a result are read from the activity and answered through
 * sdkOnActivityResult with the request code that started them.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.SignInScreen;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkGoogleTest {
    private static final String GOOGLE = "{main: 'com.netease.ntunisdk.SdkGoogle'}";
    private Activity activity;
    private SdkBase sdk;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = start(GOOGLE);
    }

    private SdkBase start(String config) throws Exception {
        SdkBase s = SdkMgr.init(activity, new JSONObject(config));
        s.setLoginListener(c -> events.add("login " + c));
        s.setLogoutListener(c -> events.add("logout " + c));
        s.setUpdateRankListener(ok -> events.add("rank " + ok));
        s.setUpdateAchievementListener(ok -> events.add("achievement " + ok));
        s.setOrderListener(o -> events.add("order " + o.getOrderStatus()));
        s.setQuestListener(q -> events.add("quest " + q));
        s.ntInit(c -> events.add("init " + c));
        return s;
    }

    /** Runs the main looper and the channel's worker until both are idle. */
    private void idle() {
        // Three passes over all loopers, since work on one looper can post to another and a single
        // pass could leave it queued.
        for (int i = 0; i < 3; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                shadowOf(l).idle();
            }
        }
    }

    private IntentForResult screen() {
        // Each call takes the next screen started for a result and removes it, giving null when
        // none remain.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The user picks Ann on the sign-in screen, which hands its result back as the game would. */
    private Intent chooseAnn(Intent signInIntent) {
        // Called with an empty intent, as in the rank tests, it signs Ann in without any screen.
        return SignInScreen.choose(activity, signInIntent, "1001", "Ann", "ann@example.com");
    }

    @Test
    public void initLoginThroughScreenSilentLoginAndLogout() throws Exception {
        assertEquals("[init 0]", events.toString());
        assertTrue(sdk.hasFeature("FEATURE_HAS_RANK") && sdk.hasFeature("FEATURE_HAS_ACHIEVEMENT"));
        assertNull(ShadowToast.getLatestToast());

        sdk.login();
        idle();
        IntentForResult screen = screen();
        // Login's sign-in screen uses request code 9001, and its result is handed back with that
        // code.
        assertEquals(9001, screen.requestCode);
        sdk.sdkOnActivityResult(9001, Activity.RESULT_OK, chooseAnn(screen.intent));
        assertEquals("[init 0, login 0]", events.toString());
        // Both the uid and USER_ID take the account id; name and email come from the chosen
        // account.
        assertEquals("1001 1001 Ann ann@example.com", sdk.getLoginUid() + " " + sdk.getPropStr("USER_ID") + " "
                + sdk.getPropStr("USR_NAME") + " " + sdk.getPropStr("UEMAIL"));
        assertFalse(sdk.getLoginSession().isEmpty());

        // the next start signs in silently: the device remembers the account
        events.clear();
        // A new instance on the same activity finds the device's account, so login completes
        // without a screen.
        sdk = start(GOOGLE);
        sdk.login();
        idle();
        assertNull(screen());
        assertEquals("[init 0, login 0]", events.toString());

        sdk.logout();
        assertEquals("", sdk.getLoginUid());
        sdk.login();
        idle();
        // Cancelling the sign-in after logout reports login 10 and leaves the user name empty.
        sdk.sdkOnActivityResult(screen().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("[init 0, login 0, logout 0, login 10]", events.toString());
        assertEquals("", sdk.getPropStr("USR_NAME"));
    }

    @Test
    public void loginFailsBeforeInitAndWithoutServices() throws Exception {
        SdkBase uninitialised = SdkMgr.init(activity, new JSONObject(GOOGLE));
        uninitialised.setLoginListener(c -> events.add("login " + c));
        uninitialised.login();
        GoogleApiClient.setServicesAvailable(activity, false);
        start(GOOGLE).login();
        idle();
        // Traced: login before ntInit gives 6; then, with services off, init 0 and login 10, and
        // no screen opens.
        assertEquals("[init 0, login 6, init 0, login 10]", events.toString());
        assertNull(screen());
    }

    @Test
    public void rankAndAchievementWhenSignedIn() throws Exception {
        chooseAnn(new Intent());
        sdk.updateRank("board", 12.9);
        idle();
        sdk.updateAchievement("first", 2);
        sdk.updateAchievement("boss", 0);
        idle();
        assertEquals("[init 0, rank true, achievement true, achievement true]", events.toString());
        SharedPreferences device = GoogleApiClient.device(activity);
        // The score 12.9 is stored as 12, 2 adds steps, and a count of 0 unlocks the achievement
        // instead of adding steps.
        assertEquals(12, device.getLong("board_board", 0));
        assertEquals(2, device.getInt("steps_first", 0));
        assertTrue(device.getBoolean("unlocked_boss", false));
    }

    @Test
    public void displayLeaderboardReopensOnceOnAnEarlyReconnectRequest() throws Exception {
        chooseAnn(new Intent());
        sdk.displayLeaderboard("board");
        idle();
        assertEquals(9002, screen().requestCode);

        // A reconnect-required result soon after opening reopens the board once; the next screen()
        // being null shows only one reopen.
        sdk.sdkOnActivityResult(9002, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        idle();
        assertEquals("board", screen().intent.getStringExtra("leaderboard_id"));
        assertNull(screen());

        // After a 1250 ms sleep the same result opens nothing.
        Thread.sleep(1250);
        sdk.sdkOnActivityResult(9002, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        idle();
        assertNull(screen());
    }

    @Test
    public void bridgeAchievementWaitsForTheSignInScreen() throws Exception {
        events.clear();
        // Bridge is the main channel and Google only a login channel, so an achievement before
        // sign-in first opens sign-in screen 9006.
        sdk = start("{main: 'com.netease.ntunisdk.SdkBridge', login: ['com.netease.ntunisdk.SdkGoogle']}");
        sdk.updateAchievement("first", 1);
        idle();
        IntentForResult screen = screen();
        assertEquals(9006, screen.requestCode);
        // google is not SdkMgr's channel: no server auth code is asked for
        assertFalse(screen.intent.hasExtra("server_client_id"));
        // The achievement callback waits until the sign-in result comes back, then reports true.
        assertEquals("[init 0]", events.toString());
        sdk.sdkOnActivityResult(9006, Activity.RESULT_OK, chooseAnn(screen.intent));
        assertEquals("[init 0, achievement true]", events.toString());

        sdk.displayAchievement();
        idle();
        // Once signed in, displayAchievement opens the achievements screen, found by its action.
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", screen().intent.getAction());
    }

    @Test
    public void rankQueuedBehindTheBoardsSignInRunsAfterIt() {
        sdk.displayLeaderboard("board");
        idle();
        IntentForResult screen = screen();
        // Without sign-in the board first opens sign-in screen 9004, and a rank sent meanwhile
        // opens nothing.
        assertEquals(9004, screen.requestCode);
        sdk.updateRank("board", 7);
        idle();
        assertNull(screen());
        sdk.sdkOnActivityResult(9004, Activity.RESULT_OK, chooseAnn(screen.intent));
        idle();
        // After the sign-in result the board opens with 9002 and the queued rank is reported with
        // score 7.
        assertEquals(9002, screen().requestCode);
        assertEquals("[init 0, rank true]", events.toString());
        assertEquals(7, GoogleApiClient.device(activity).getLong("board_board", 0));
    }

    @Test
    public void rankWithoutServicesFailsOnTheCancelledScreen() {
        GoogleApiClient.setServicesAvailable(activity, false);
        sdk.updateRank("board", 1);
        idle();
        IntentForResult screen = screen();
        // Without services, rank opens screen 9003; cancelling it reports rank false.
        assertEquals(9003, screen.requestCode);
        sdk.sdkOnActivityResult(9003, Activity.RESULT_CANCELED, null);
        assertEquals("[init 0, rank false]", events.toString());
    }

    @Test
    public void initToastsWhenTheAppIdIsNoLong() throws Exception {
        // Every string lookup returns "x", so the app id read at init is not a number.
        Context ctx = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                Resources res = activity.getResources();
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return "x";
                    }
                };
            }
        };
        SdkMgr.init(ctx, new JSONObject(GOOGLE)).ntInit(c -> events.add("init " + c));
        // Init still reports 0 with the bad id, and a toast shows the error.
        assertEquals("[init 0, init 0]", events.toString());
        assertEquals("ERROR: google_app_id must be a long integer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkOrderWithoutPayChannelAndQuests() {
        sdk.checkOrder(new OrderInfo("gem"));
        sdk.displayQuests(new int[] {1});
        // checkOrder without a pay channel reports order status 3, and displayQuests reports an
        // empty quest result.
        assertEquals("[init 0, order 3, quest ]", events.toString());
    }
}
