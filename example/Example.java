import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.protocol.ProtocolManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The game's part, run by the README's start command under Robolectric; prints each result. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge(activity);
        protocol(activity);
    }

    private void bridge(Activity activity) throws Exception {
        SdkBase sdk = SdkMgr.init(activity);
        sdk.setLoginListener(code -> System.out.println("login: " + code + " uid=" + sdk.getLoginUid()
                + " session=" + sdk.getLoginSession() + " sauth=" + sdk.getPropStr("SAUTH_JSON")));
        sdk.ntInit(code -> System.out.println("init: " + code + " bridge_uuid=" + sdk.getPropStr("bridge_uuid")));
        sdk.login();
    }

    private void protocol(Activity activity) throws Exception {
        ProtocolManager protocol = new ProtocolManager(activity);
        // showProtocol loads on a worker thread and posts to the UI thread: wait for that post and run it.
        Callable<Dialog> ui = () -> {
            for (int i = 0; i < 500 && Shadows.shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            return ShadowDialog.getLatestDialog();
        };
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        protocol.showProtocol("player-1", false);
        Dialog dialog = ui.call();
        ArrayList<View> agree = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(agree, "Agree", View.FIND_VIEWS_WITH_TEXT);
        System.out.println("protocol: shown=" + dialog.isShowing() + " version=" + protocol.getProtocolData().getVersion()
                + " text=" + protocol.getProtocolData().getText());
        agree.get(agree.size() - 1).performClick();
        System.out.println("protocol: agreed, shown=" + dialog.isShowing());
        int dialogs = ShadowDialog.getShownDialogs().size();
        protocol.showProtocol("player-1", false);
        ui.call();
        System.out.println("protocol: shown again, finished without a view="
                + (ShadowDialog.getShownDialogs().size() == dialogs && !dialog.isShowing()));
    }
}
