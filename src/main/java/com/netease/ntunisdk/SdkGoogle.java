/*
 * Connects a game to Google Sign-In and Google Play Games through one GoogleApiClient, and serves
 * login, logout, leaderboard and achievement calls for the SDK manager. Every leaderboard or
 * achievement request becomes a task passed to checkStatus. The task runs at once when the Games
 * API is connected. Otherwise it waits in mCallbackList until onConnected drains it through
 * doGameTask, or, when silent sign-in fails, it opens the sign-in activity. Update requests reach
 * checkStatus through a background worker thread, while display requests run on the calling
 * thread. sdkOnActivityResult receives the result of every activity started here, keyed by request
 * code, and from it reopens displays or runs queued update tasks.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SdkGoogle extends SdkBase implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "SdkGoogle";

    private static final String CHANNEL_ID = "google";

    private static final String SDK_VERSION = "1.5";

    /**
     * Request codes for started activities. RC_SIGN_IN is the login flow, and RC_LEADERBOARD and
     * RC_ACHIEVEMENT are the Games UIs. The _UPDATE and _DISPLAY codes become mRc for a sign-in or
     * resolution started for a task, and the _UPDATE codes also serve as worker message codes.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_LEADERBOARD = 9002;
    private static final int RC_LEADERBOARD_UPDATE = 9003;
    private static final int RC_LEADERBOARD_DISPLAY = 9004;
    private static final int RC_ACHIEVEMENT = 9005;
    private static final int RC_ACHIEVEMENT_UPDATE = 9006;
    private static final int RC_ACHIEVEMENT_DISPLAY = 9007;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Request code for the next sign-in or resolution activity started for a game task.
     * checkStatus overwrites it on every call, so the latest task decides which result case
     * handles the return.
     */
    private int mRc = 0;
    /**
     * Read by onConnectionFailed and the display retry paths. Public entry points set it true and
     * internal retries set it false, so a failure is retried at most once.
     */
    private boolean mShouldRetry = true;
    /**
     * One-shot flag: the next checkStatus skips both connected shortcuts and disconnects before
     * connecting, then clears it.
     */
    private boolean mForceReconnect = false;

    /**
     * Time in milliseconds of the last public display call; a reconnect-required result within
     * 1200 ms of it causes one forced reopen.
     */
    private long preExeTime = 0;
    /**
     * Last leaderboard id passed to displayLeaderboard, reused when an activity result reopens the
     * leaderboard.
     */
    private String mCachedId;

    /**
     * Set when a sign-in activity is launched and cleared by any activity result, so checkAccount
     * starts only one sign-in at a time.
     */
    private boolean mInIntent = false;
    /**
     * Update tasks waiting for a sign-in activity to return, keyed by their cachedCode and emptied
     * by executeAndClearTaskList.
     */
    private SparseArray<LinkedList<GameTaskConnectCallbackInterface>> mIntentTaskMap = new SparseArray<LinkedList<GameTaskConnectCallbackInterface>>();

    /**
     * Set by login and cleared by doGameSilentLogin, so only the first connection outcome after a
     * login request completes it.
     */
    private AtomicBoolean mHasLoginReq = new AtomicBoolean(false);
    /**
     * Tasks waiting for the client to connect. checkStatus adds to it, on the worker thread for
     * updates, and doGameTask drains it, so both sides lock on the list.
     */
    private List<GameTaskConnectCallback> mCallbackList = new LinkedList<GameTaskConnectCallback>();

    private Handler mWorker;

    /**
     * Starts a dedicated looper thread. Update calls are posted to it, so their checkStatus calls
     * run one at a time in posting order.
     */
    public SdkGoogle(Context ctx) {
        super(ctx);
        UniSdkUtils.i(TAG, "SdkGoogle constructed");
        HandlerThread workerThread = new HandlerThread("SdkGoogle");
        workerThread.start();
        mWorker = new WorkerHandler(workerThread.getLooper(), this);
    }

    /**
     * Looks up a string resource by its name at runtime, so configuration keys such as
     * google_web_app_client_id come from whatever resources the app is packaged with.
     */
    private String getString(String key) {
        int res_id = myCtx.getResources().getIdentifier(key, "string", myCtx.getPackageName());
        return myCtx.getString(res_id);
    }

    @Override
    public void onConnected(Bundle bundle) {
        UniSdkUtils.d(TAG, "onConnected");
        UniSdkUtils.d(TAG, "connectionHint=" + bundle);
        if (mHasLoginReq.get()) {
            doGameSilentLogin(true);
        }

        doGameTask();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logs; no queued task or pending login is touched here.
        UniSdkUtils.w(TAG, "onConnectionSuspended, i=" + i);
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            UniSdkUtils.d(TAG, "onConnectionSuspended");
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A pending login fails outright. Without one, a resolvable failure opens Google's
        // resolution activity under mRc, whose result lands in the matching case of
        // sdkOnActivityResult. Tasks in mCallbackList stay queued until a later connect succeeds.
        UniSdkUtils.e(TAG, "onConnectionFailed: " + connectionResult);

        if (mHasLoginReq.get()) {
            doGameSilentLogin(false);
        } else if (connectionResult.hasResolution()) {
            if (mShouldRetry) {
                try {
                    // myCtx is cast to Activity here and in every startActivityForResult call, so
                    // the SDK must be constructed with an Activity.
                    connectionResult.startResolutionForResult((Activity) myCtx, mRc);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.i(TAG, "sdkOnActivityResult");
        UniSdkUtils.d(TAG, "requestCode=" + requestCode);
        UniSdkUtils.d(TAG, "resultCode=" + resultCode);

        mInIntent = false;

        switch (requestCode) {
        case RC_SIGN_IN:
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
            break;
        case RC_LEADERBOARD:
            // reconnect and reopen only when the UI failed right after being opened
            if (GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED == resultCode) {
                // Example: the leaderboard opens at t=0 ms and returns reconnect-required at t=800
                // ms. Since 800 < 1200, it reopens once over a fresh connection; at t=1500 ms
                // nothing happens.
                if (1200 > System.currentTimeMillis() - preExeTime) {
                    mForceReconnect = true;
                    displayLeaderboard(mCachedId, false);
                }
            }
            break;
        // Result of a sign-in or resolution started while mRc was RC_LEADERBOARD_DISPLAY. Any
        // result other than 0 (Activity.RESULT_CANCELED) reopens the cached leaderboard without a
        // further retry.
        case RC_LEADERBOARD_DISPLAY:
            if (0 != resultCode) {
                displayLeaderboard(mCachedId, false);
            }
            break;
        case RC_LEADERBOARD_UPDATE:
            executeAndClearTaskList(RC_LEADERBOARD_UPDATE, resultCode);
            break;
        case RC_ACHIEVEMENT:
            // Same 1200 ms reconnect rule as the leaderboard case, measured from the last public
            // displayAchievement call.
            if (GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED == resultCode) {
                if (1200 > System.currentTimeMillis() - preExeTime) {
                    mForceReconnect = true;
                    displayAchievement(false);
                }
            }
            break;
        case RC_ACHIEVEMENT_DISPLAY:
            // Any result other than cancelled reopens the achievement UI once, with retries off.
            if (0 != resultCode) {
                displayAchievement(false);
            }
            break;
        case RC_ACHIEVEMENT_UPDATE:
            executeAndClearTaskList(RC_ACHIEVEMENT_UPDATE, resultCode);
            break;
        default:
            break;
        }
        // The sign-in activity runs under one request code, so the update tasks queued under the
        // other codes while it was open run now as well.
        for (int code : new int[] {RC_LEADERBOARD_UPDATE, RC_ACHIEVEMENT_UPDATE}) {
            List<GameTaskConnectCallbackInterface> queued = mIntentTaskMap.get(code);
            // Skipping requestCode stops a list from running twice, since its own case already ran
            // it. Example: a sign-in opened under RC_LEADERBOARD_UPDATE returns there and its case
            // runs the rank tasks. The loop then runs the queued achievement tasks with the same
            // resultCode.
            if (code != requestCode && queued != null && !queued.isEmpty()) {
                executeAndClearTaskList(code, resultCode);
            }
        }
    }

    /**
     * Runs and clears the update tasks queued for one request code after sign-in returns; each
     * task checks the Games API itself and reports nothing if it is still unconnected. With no
     * queued task, a cancelled result (0) reports a failed update for that code, and any other
     * result reports nothing.
     */
    private void executeAndClearTaskList(int reqCode, int resultCode) {
        List<GameTaskConnectCallbackInterface> taskList = mIntentTaskMap.get(reqCode);
        if (taskList == null || taskList.isEmpty()) {
            if (resultCode == 0) {
                switch (reqCode) {
                case RC_LEADERBOARD_UPDATE:
                    updateRankFinished(false);
                    break;
                case RC_ACHIEVEMENT_UPDATE:
                    updateAchievementFinished(false);
                    break;
                default:
                    break;
                }
            }
        } else {
            for (GameTaskConnectCallbackInterface task : taskList) {
                task.onDone();
            }
            taskList.clear();
        }
    }

    @Override
    public void init(OnFinishInitListener finishInitListener) {
        UniSdkUtils.i(TAG, "init");

        /**
         * 所有sdk必须实现，主要用于区分sdk类型：单机、注册登录、非注册登录
         */
        //注册登录FEATURE_HAS_LOGOUT=true，非注册登录 FEATURE_HAS_LOGOUT=false
        setFeature("FEATURE_HAS_LOGOUT", true);
        setFeature("FEATURE_HAS_GOOGLEGAMESERVICE", true);//游戏服务
        setFeature("FEATURE_HAS_RANK", true); //排行榜
        setFeature("FEATURE_HAS_ACHIEVEMENT", true); //成就

        String google_web_app_client_id_string = getString("google_web_app_client_id");
        UniSdkUtils.d(TAG, "google_web_app_client_id=" + google_web_app_client_id_string);
        // The ID token and server auth code are requested only when the SDK manager's channel
        // equals this one, "google".
        boolean canRequestServerAuthCode = SdkMgr.getInst().getChannel().equals(getChannel());
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestProfile()
                .requestEmail()
                .requestScopes(Games.SCOPE_GAMES, new Scope(Scopes.PROFILE));
        // A client id that is empty or "0" counts as not configured, so neither token is
        // requested.
        if (!TextUtils.isEmpty(google_web_app_client_id_string) && !"0".equals(google_web_app_client_id_string)
                && canRequestServerAuthCode) {
            builder.requestIdToken(google_web_app_client_id_string)
                    .requestServerAuthCode(google_web_app_client_id_string);
        }

        GoogleSignInOptions gso = builder.build();

        GoogleApiClient.Builder optionBuilder = new GoogleApiClient.Builder(myCtx);
        optionBuilder.addConnectionCallbacks(this);
        optionBuilder.addOnConnectionFailedListener(this);
        optionBuilder.addApi(Games.API);
        optionBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        mGoogleApiClient = optionBuilder.build();

        // Only validates google_sc_app_id. A non-numeric value such as "abc" fails parsing and
        // leaves 0, as does "0" itself, and either one shows an error toast. The parsed value is
        // not used further, and init still reports success.
        long google_app_id = 0;
        String google_app_id_string = getString("google_sc_app_id");
        UniSdkUtils.i(TAG, "google_sc_app_id=" + google_app_id_string);
        try {
            google_app_id = Long.parseLong(google_app_id_string);
        } catch (Exception ignored) {
        }
        if (0 == google_app_id) {
            String res = "google_app_id must be a long integer, please do modify Unipack settings";
            UniSdkUtils.e(TAG, res);
            Toast.makeText(myCtx, "ERROR: google_app_id must be a long integer", Toast.LENGTH_LONG).show();
        }

        finishInitListener.finishInit(0);
    }

    //GoogleSignIn--登录
    @Override
    public void login() {
        UniSdkUtils.i(TAG, "login");

        if (mGoogleApiClient != null) {
            mHasLoginReq.set(true);
            if (!mGoogleApiClient.isConnected()) {
                if (!mGoogleApiClient.isConnecting()) {
                    try {
                        mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                    } catch (Exception e) {
                        e.printStackTrace();
                        doGameSilentLogin(false);
                    }
                }
            } else {
                doGameSilentLogin(true);
            }
        } else {
            loginDone(6);
        }
    }

    /**
     * Clears the pending-login flag before anything else, so later connects do not repeat the
     * login. With a connection it tries silent sign-in and falls back to the interactive sign-in
     * activity under RC_SIGN_IN. Without one it clears the user properties and reports code 10.
     */
    private void doGameSilentLogin(boolean connectSuc) {
        UniSdkUtils.d(TAG, "doGameSilentLogin: " + connectSuc);

        mHasLoginReq.set(false);
        if (connectSuc) {
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull GoogleSignInResult result) {
                    UniSdkUtils.d(TAG, "onResult: " + result);
                    UniSdkUtils.d(TAG, "isSuccess:" + result.isSuccess());
                    UniSdkUtils.d(TAG, "Status:" + result.getStatus());
                    UniSdkUtils.d(TAG, "SignInAccount:" + result.getSignInAccount());

                    GoogleSignInAccount account = result.getSignInAccount();

                    if (result.isSuccess() && account != null) {
                        handleSignInResult(result);
                    } else {
                        doIntentLogin();
                    }
                }
            });
        } else {
            resetCommonProp();
            loginDone(10);
        }
    }

    private void doIntentLogin() {
        doIntentLogin(RC_SIGN_IN);
    }

    /**
     * rc decides which case of sdkOnActivityResult handles the return; the flag stays set until
     * any activity result arrives.
     */
    private void doIntentLogin(int rc) {
        mInIntent = true;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        ((Activity) myCtx).startActivityForResult(signInIntent, rc);
    }

    /**
     * Shared by silent sign-in and the RC_SIGN_IN activity result. On success, the account id
     * fills both UIN and USER_ID and the server auth code becomes SESSION. Any failure resets the
     * user properties and reports code 10.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        UniSdkUtils.d(TAG, "onResult: " + result);
        UniSdkUtils.d(TAG, "isSuccess:" + result.isSuccess());
        UniSdkUtils.d(TAG, "Status:" + result.getStatus());
        UniSdkUtils.d(TAG, "SignInAccount:" + result.getSignInAccount());

        GoogleSignInAccount account = result.getSignInAccount();
        if (result.isSuccess() && null != account) {
            SdkMgr.getInst().setPropStr("UIN", account.getId());
            SdkMgr.getInst().setPropStr("SESSION", account.getServerAuthCode());
            SdkMgr.getInst().setPropStr("USER_ID", account.getId());
            SdkMgr.getInst().setPropStr("USR_NAME", account.getDisplayName());
            SdkMgr.getInst().setPropStr("UEMAIL", account.getEmail());

            setLoginStat(1);

            loginDone(0);
        } else {
            resetCommonProp();
            loginDone(10);
        }
    }

    @Override
    public String getLoginSession() {
        // Returns the marker "not_login" rather than an empty string when no user is logged in.
        String ret = "not_login";
        if (hasLogin()) {
            ret = getPropStr("SESSION");
        }
        return ret;
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
        UniSdkUtils.i(TAG, "checkOrder");

        if (sdkInstMap == null || sdkInstMap.size() < 1) {
            UniSdkUtils.e(TAG, "sdkInstMap为空或size()小于1");
            orderInfo.setOrderStatus(3);
            orderInfo.setOrderErrReason("sdkInstMap为空或size()小于1");
            checkOrderDone(orderInfo);
            return;
        }

        Iterator<String> it = sdkInstMap.keySet().iterator();
        String key = it.next();
        SdkBase sdkInst = sdkInstMap.get(key);

        sdkInst.checkOrder(orderInfo);
    }

    @Override
    public String getLoginUid() {
        String ret = "";

        if (hasLogin()) {
            ret = getPropStr("UIN");
        }

        return ret;
    }

    @Override
    public void logout() {
        UniSdkUtils.i(TAG, "logout");

        if (mGoogleApiClient != null) {
            Games.signOut(mGoogleApiClient);
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            resetCommonProp();
            logoutDone(0);
        }
    }

    @Override
    public void share(ShareInfo shareInfo) {

    }

    @Override
    public void openManager() {

    }

    @Override
    public String getChannel() {
        return CHANNEL_ID;
    }

    //以下为游戏服务接口, FEATURE_HAS_GOOGLEGAMESERVICE = true

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override public String getUniSDKVersion() {
        // Appends a fixed suffix to the SDK version, giving "1.5(7)".
        return getSDKVersion() + "(7)";
    }

    @Override
    public void exit() {
        super.exit();
    }

    @Override
    public void updateRank(String id, double score) {
        updateRank(id, score, true);
    }

    /**
     * Builds a task tagged RC_LEADERBOARD_UPDATE and posts it to the worker, which passes the
     * message code to checkStatus as the request code. The tag lets checkAccount hold the task in
     * mIntentTaskMap while sign-in is shown.
     */
    private void updateRank(final String id, final double score, boolean retry) {
        UniSdkUtils.i(TAG, "updateRank");
        UniSdkUtils.d(TAG, "id=" + id);
        UniSdkUtils.d(TAG, "score=" + score);

        mShouldRetry = retry;
        GameTaskConnectCallback rankRunnable = new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                // When the Games API is not connected, the task ends without any result callback.
                if (mGoogleApiClient.hasConnectedApi(Games.API)) {
                    try {
                        // The score is truncated to a long, so 1234.9 submits 1234.
                        Games.Leaderboards.submitScore(mGoogleApiClient, id, (long) score);
                        updateRankFinished(true);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        UniSdkUtils.e(TAG, "error happened");
                        updateRankFinished(false);
                    }
                }
            }
        };
        rankRunnable.cachedId = id;
        rankRunnable.cachedScore = score;
        rankRunnable.cachedCode = RC_LEADERBOARD_UPDATE;
        Message.obtain(mWorker, RC_LEADERBOARD_UPDATE, rankRunnable).sendToTarget();

    }

    //显示排行榜
    @Override
    public void displayLeaderboard(String leaderboardId) {
        // Stamped before displaying, so the reconnect window in sdkOnActivityResult is measured
        // from this user request; internal reopens do not restamp it.
        preExeTime = System.currentTimeMillis();
        displayLeaderboard(leaderboardId, true);
    }

    private void displayLeaderboard(final String leaderboardId, boolean retry) {
        UniSdkUtils.i(TAG, "displayLeaderboard, leaderboardId:" + leaderboardId);

        mCachedId = leaderboardId;

        mShouldRetry = retry;
        // The task's cachedCode stays 0, so checkAccount never queues it. Passing
        // RC_LEADERBOARD_DISPLAY as the request code makes a sign-in result reopen the leaderboard
        // instead.
        checkStatus(new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                if (mGoogleApiClient.hasConnectedApi(Games.API)) {
                    try {
                        Intent rankIntent = Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboardId);
                        ((Activity) myCtx).startActivityForResult(rankIntent, RC_LEADERBOARD);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        UniSdkUtils.w(TAG, "sth error happened");
                        // Retries once: the retry call passes false, so a second failure stops
                        // here.
                        if (mShouldRetry) {
                            mForceReconnect = true;
                            displayLeaderboard(leaderboardId, false);
                        }
                    }
                }
            }
        }, RC_LEADERBOARD_DISPLAY);
    }


    //更新成就
    @Override
    public void updateAchievement(String achievenmentId, int step) {
        updateAchievement(achievenmentId, step, true);
    }

    /**
     * Takes the same route as updateRank: posted to the worker and tagged RC_ACHIEVEMENT_UPDATE
     * for queuing during sign-in.
     */
    private void updateAchievement(final String achievenmentId, final int step, boolean retry) {
        UniSdkUtils.i(TAG, "updateAchievement");
        UniSdkUtils.d(TAG, "achievenmentId=" + achievenmentId);
        UniSdkUtils.d(TAG, "step=" + step);

        mShouldRetry = retry;
        GameTaskConnectCallback task = new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                boolean connected = mGoogleApiClient.hasConnectedApi(Games.API);
                try {
                    // Success is reported only when connected; an unconnected client returns
                    // without any callback.
                    if (connected) {
                        // A positive step increments the achievement by that amount, so step 3
                        // adds three steps. Zero or a negative step unlocks it outright.
                        if (step > 0) {
                            Games.Achievements.increment(mGoogleApiClient, achievenmentId, step);
                        } else {
                            Games.Achievements.unlock(mGoogleApiClient, achievenmentId);
                        }
                        updateAchievementFinished(true);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    UniSdkUtils.e(TAG, "error happened");
                    updateAchievementFinished(false);
                }
            }
        };
        task.cachedId = achievenmentId;
        task.cachedStep = step;
        task.cachedCode = RC_ACHIEVEMENT_UPDATE;
        Message.obtain(mWorker, RC_ACHIEVEMENT_UPDATE, task).sendToTarget();
    }

    @Override
    public void displayAchievement() {
        // Stamped for the same 1200 ms reconnect window as displayLeaderboard.
        preExeTime = System.currentTimeMillis();
        displayAchievement(true);
    }

    private void displayAchievement(boolean retry) {
        UniSdkUtils.i(TAG, "displayAchievement");

        // The achievement UI needs no id, so nothing is cached for reopening.
        // RC_ACHIEVEMENT_DISPLAY as the request code routes a sign-in result back to reopen it.
        mShouldRetry = retry;
        checkStatus(new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                if (mGoogleApiClient.hasConnectedApi(Games.API)) {
                    try {
                        Intent msgIntent = Games.Achievements.getAchievementsIntent(mGoogleApiClient);
                        ((Activity) myCtx).startActivityForResult(msgIntent, RC_ACHIEVEMENT);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        UniSdkUtils.w(TAG, "sth error happened");
                        if (mShouldRetry) {
                            mForceReconnect = true;
                            displayAchievement(false);
                        }
                    }
                }
            }
        }, RC_ACHIEVEMENT_DISPLAY);
    }

    //event -- 不支持 deprecated
    @Override
    public void updateEvent(String eventId, int incrementAmount) {
        // Only logs; no result callback is sent.
        UniSdkUtils.i(TAG, "updateEvent");
        UniSdkUtils.d(TAG, "eventId=" + eventId);
        UniSdkUtils.d(TAG, "incrementAmount=" + incrementAmount);
        UniSdkUtils.e(TAG, "updateEvent not support any more");
    }

    //quest -- 不支持 deprecated
    @Override
    public void displayQuests(int[] questSelectors) {
        UniSdkUtils.i(TAG, "displayQuests");
        UniSdkUtils.i(TAG, "questSelectors=" + Arrays.toString(questSelectors));
        UniSdkUtils.e(TAG, "displayQuests not support any more");

        // Replies with an empty result so the caller is not left waiting.
        onQuestCompleted("");
    }

    //-------------private-----------
    abstract class GameTaskConnectCallback implements GameTaskConnectCallbackInterface {
        String cachedId;
        double cachedScore;
        int cachedStep;
        int cachedCode;
    }

    interface GameTaskConnectCallbackInterface {
        void onDone();
    }

    /**
     * Confirms a signed-in account through silent sign-in before running tasks. The tasks run only
     * if that succeeds and the Games API is connected. Otherwise update tasks are parked, and a
     * sign-in activity starts unless one is already open. An exception while starting silent
     * sign-in is logged, and the tasks do not run.
     */
    private void checkAccount(final GameTaskConnectCallback... callback) {
        try {
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull GoogleSignInResult result) {
                    UniSdkUtils.d(TAG, "checkAccount-onResult: " + result);
                    UniSdkUtils.d(TAG, "checkAccount-isSuccess:" + result.isSuccess());
                    UniSdkUtils.d(TAG, "checkAccount-Status:" + result.getStatus());
                    UniSdkUtils.d(TAG, "checkAccount-SignInAccount:" + result.getSignInAccount());
                    // doGameTask may pass an empty array, in which case the sign-in result is only
                    // logged.
                    if (callback == null || callback.length <= 0) {
                        return;
                    }
                    GoogleSignInAccount account = result.getSignInAccount();
                    if (result.isSuccess() && account != null && mGoogleApiClient.hasConnectedApi(Games.API)) {
                        for (GameTaskConnectCallback c : callback) {
                            c.onDone();
                        }
                    } else {
                        // keep the update tasks until the sign-in activity returns; a display task
                        // has no cachedCode and is asked for again by its result case
                        for (GameTaskConnectCallback c : callback) {
                            if (c.cachedCode == 0) {
                                continue;
                            }
                            if (mIntentTaskMap.get(c.cachedCode) == null) {
                                mIntentTaskMap.put(c.cachedCode, new LinkedList<GameTaskConnectCallbackInterface>());
                            }
                            mIntentTaskMap.get(c.cachedCode).add(c);
                        }
                        if (!mInIntent) {
                            // The sign-in activity uses mRc, the last request code recorded by
                            // checkStatus, so its result is routed to that code's case in
                            // sdkOnActivityResult, which also runs the tasks queued under the others.
                            doIntentLogin(mRc);
                        }
                    }
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Sends a task down one of three paths. It runs now when Games is connected, goes to an
     * account check when only the client is connected, or is queued behind a connect. A forced
     * reconnect skips the first two and drops the current connection first. The flag is cleared at
     * the end whichever path was taken.
     */
    private void checkStatus(GameTaskConnectCallback callback, int requestCode) {
        UniSdkUtils.d(TAG, "checkStatus");

        mRc = requestCode;

        if (mGoogleApiClient == null) {
            UniSdkUtils.e(TAG, "null mGoogleApiClient");
            return;
        }

        if (mGoogleApiClient.hasConnectedApi(Games.API) && !mForceReconnect) {
            UniSdkUtils.i(TAG, "hasConnected Games.API in checkStatus");
            callback.onDone();
        } else if (mGoogleApiClient.isConnected() && !mForceReconnect) {
            //checkStatus之前必须connect成功
            UniSdkUtils.i(TAG, "to checkAccount in checkStatus");
            checkAccount(callback);
        } else {
            UniSdkUtils.d(TAG, "to connect in checkStatus");
            synchronized (mCallbackList) {
                mCallbackList.add(callback);
            }
            // If a connect is already under way, the queued task waits for its onConnected instead
            // of starting another.
            if (!mGoogleApiClient.isConnecting()) {
                if (mForceReconnect) {
                    mGoogleApiClient.disconnect();
                }
                mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            }
        }
        mForceReconnect = false;
    }

    private void doGameTask() {
        // The list is copied and cleared under its lock, so a task that the worker thread adds
        // meanwhile is not lost.
        GameTaskConnectCallback[] tasks;
        synchronized (mCallbackList) {
            tasks = mCallbackList.toArray(new GameTaskConnectCallback[0]);
            mCallbackList.clear();
        }
        checkAccount(tasks);
    }

    /**
     * Holds the SDK through a weak reference so the worker looper does not keep it alive; a
     * message that arrives after collection is dropped.
     */
    private static final class WorkerHandler extends Handler {
        private WeakReference<SdkGoogle> mRef;

        WorkerHandler(Looper looper, SdkGoogle inst) {
            super(looper);
            mRef = new WeakReference<SdkGoogle>(inst);
        }

        @Override
        public void handleMessage(Message msg) {
            SdkGoogle inst = mRef.get();
            if (inst != null) {
                // msg.what is the update's request code, which checkStatus stores as mRc.
                inst.checkStatus((GameTaskConnectCallback) msg.obj, msg.what);
            }
        }
    }

}
