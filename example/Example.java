import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.SignInScreen;
import com.google.android.gms.common.api.GoogleApiClient;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

/** The game's part, run by the README's start command under Robolectric; prints each result. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge(activity);
        google(activity);
    }

    private void bridge(Activity activity) throws Exception {
        SdkBase sdk = SdkMgr.init(activity);
        sdk.setLoginListener(code -> System.out.println("login: " + code + " uid=" + sdk.getLoginUid()
                + " session=" + sdk.getLoginSession() + " sauth=" + sdk.getPropStr("SAUTH_JSON")));
        sdk.ntInit(code -> System.out.println("init: " + code + " bridge_uuid=" + sdk.getPropStr("bridge_uuid")));
        sdk.login();
    }

    /** google as the main channel: login through the sign-in screen, a score and an achievement. */
    private void google(Activity activity) throws Exception {
        SdkBase sdk = SdkMgr.init(activity, new JSONObject("{main: 'com.netease.ntunisdk.SdkGoogle'}"));
        sdk.setLoginListener(code -> System.out.println("google login: " + code + " uid=" + sdk.getLoginUid()
                + " name=" + sdk.getPropStr("USR_NAME") + " email=" + sdk.getPropStr("UEMAIL") + " session=" + sdk.getLoginSession()));
        sdk.setUpdateRankListener(ok -> System.out.println("google updateRank: " + ok));
        sdk.setUpdateAchievementListener(ok -> System.out.println("google updateAchievement: " + ok));
        sdk.ntInit(code -> System.out.println("google init: " + code));
        Runnable idle = () -> {
            for (int i = 0; i < 3; i++) ShadowLooper.getAllLoopers().forEach(l -> shadowOf(l).idle());
        };
        sdk.login();
        idle.run();
        // the user picks an account on the sign-in screen, whose result the game hands back
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("google sign-in screen: " + screen.intent.getAction());
        sdk.sdkOnActivityResult(screen.requestCode, Activity.RESULT_OK,
                SignInScreen.choose(activity, screen.intent, "1001", "Ann", "ann@example.com"));
        sdk.updateRank("high_score", 4200);
        sdk.updateAchievement("first_win", 0);
        idle.run();
        System.out.println("google board high_score: " + GoogleApiClient.device(activity).getLong("board_high_score", 0));
    }
}
