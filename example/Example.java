import android.app.Activity;

import com.netease.androidcrashhandler.MyNetworkUtils;
import com.netease.neox.CCPlayer;
import com.netease.neox.PluginCCLive;
import com.netease.neox.PluginCrashHunter;
import com.netease.neox.engine.ShadowCCPlayer;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import crashserver.CrashServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The game's part, run by the README's start command under Robolectric; prints each result. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge(activity);
        live(activity);
        crash(activity);
    }

    private void bridge(Activity activity) throws Exception {
        SdkBase sdk = SdkMgr.init(activity);
        sdk.setLoginListener(code -> System.out.println("login: " + code + " uid=" + sdk.getLoginUid()
                + " session=" + sdk.getLoginSession() + " sauth=" + sdk.getPropStr("SAUTH_JSON")));
        sdk.ntInit(code -> System.out.println("init: " + code + " bridge_uuid=" + sdk.getPropStr("bridge_uuid")));
        sdk.login();
    }

    /** The engine's part: the live plug-in plays a stream for 1 s; prints what the engine got. */
    private void live(Activity activity) {
        PluginCCLive plugin = new PluginCCLive();
        plugin.onCreate(activity, null);
        CCPlayer player = plugin.createCCPlayer();
        player.setHandle(7);
        player.login("game", "viewer@example.com", "");
        player.playLive("rtmp://127.0.0.1/live/1?size=1280x720&vbrs=high,standard");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        player.updateExternal();
        System.out.println("live: texture=" + player.getTextureName() + " size=" + player.getWidth() + "x"
                + player.getHeight() + " position=" + player.getCurrentPosition());
        ShadowCCPlayer.CALLS.forEach(call -> System.out.println("engine got: " + call));
        plugin.destroyCCPlayer(player);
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
