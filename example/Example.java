import android.app.Activity;

import com.netease.androidcrashhandler.MyNetworkUtils;
import com.netease.neox.PluginCrashHunter;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import crashserver.CrashServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game's part, run by the README's start command under Robolectric; prints each result. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge(activity);
        crash(activity);
    }

    private void bridge(Activity activity) throws Exception {
        SdkBase sdk = SdkMgr.init(activity);
        sdk.setLoginListener(code -> System.out.println("login: " + code + " uid=" + sdk.getLoginUid()
                + " session=" + sdk.getLoginSession() + " sauth=" + sdk.getPropStr("SAUTH_JSON")));
        sdk.ntInit(code -> System.out.println("init: " + code + " bridge_uuid=" + sdk.getPropStr("bridge_uuid")));
        sdk.login();
    }

    private void crash(Activity activity) throws Exception {
        CrashServer server = new CrashServer();
        System.setProperty(MyNetworkUtils.SERVER_PROPERTY, server.url());
        PluginCrashHunter hunter = new PluginCrashHunter();
        hunter.onCreate(activity, null);
        hunter.postHunterMessage("hello", "a hunter message");
        System.out.println("crash server received: " + server.reports());
        server.stop();
    }
}
