/*
 * Exercises ProtocolManager's agreement dialog under Robolectric. show() calls showProtocol, waits
 * for the loader's post and runs it, and the tests then click views in the dialog and check
 * protocolView, the provider's per-uid agreement record and ShadowDialog's history. A normal show
 * records agreement on "Agree", so the next show for that uid opens no dialog. A forced show uses
 * "Close", records nothing and opens even after agreement.
 */
package com.netease.ntunisdk.base.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.netease.ntunisdk.base.protocol.data.ProtocolProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProtocolManagerTest {
    private Activity activity;
    private ProtocolManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new ProtocolManager(activity);
    }

    /** Shows for uid and runs the loader's UI post; the latest dialog, or null when none opened. */
    private Dialog show(String uid, boolean force) throws InterruptedException {
        // Running earlier posts first means the wait below sees only the loader's post.
        shadowOf(Looper.getMainLooper()).idle();
        manager.showProtocol(uid, force);
        // Waits up to 500 times 10 ms, five seconds, for background loading to post to the main
        // looper, and stops as soon as a task is queued.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The last view whose text holds text: the button comes after the agreement's text. */
    private View find(Dialog dialog, String text) {
        ArrayList<View> views = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches substrings, so the agreement text can match too; an empty
        // match list throws IndexOutOfBoundsException.
        return views.get(views.size() - 1);
    }

    @Test
    public void agreeingRecordsSoTheNextShowFinishesWithoutView() throws Exception {
        Dialog dialog = show("u1", false);
        assertTrue(manager.protocolView.isShowing());
        assertEquals("1", manager.getProtocolData().getVersion());
        find(dialog, "Agree").performClick();
        assertFalse(dialog.isShowing());
        // A second manager on the same activity reads the agreement recorded for "u1": no second
        // dialog opens, while "u2" still has a new version because agreement is kept per uid.
        manager = new ProtocolManager(activity);
        show("u1", false);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(manager.protocolView.isShowing());
        manager.provider.loadProtocol();
        assertTrue(manager.provider.hasNewVersion("u2"));
    }

    @Test
    public void forcedShowIsCompactRecordsNothingAndIgnoresAgreement() throws Exception {
        find(show("u1", true), "Close").performClick();
        assertFalse(manager.protocolView.isShowing());
        assertTrue(manager.provider.hasNewVersion("u1"));
        // recordAgreement marks "u1" as agreed, yet the forced show after it still opens.
        manager.recordAgreement("u1");
        assertFalse(manager.provider.hasNewVersion("u1"));
        show("u1", true);
        assertTrue(manager.protocolView.isShowing());
    }

    @Test
    public void linkTapOpensItsAddress() throws Exception {
        TextView text = (TextView) find(show("u1", false), "user agreement");
        Spanned spanned = (Spanned) text.getText();
        // The first clickable span in the text starts an ACTION_VIEW intent for its address.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/agreement", intent.getDataString());
    }

    @Test
    public void emptyTextFinishesAndClosesAnOpenView() throws Exception {
        show("u1", true);
        // With the provider giving empty text, the forced show closes the view already open and
        // opens no new dialog.
        manager.provider = new ProtocolProvider(activity) {
            @Override
            public String getProtocolText() {
                return "";
            }
        };
        show("u1", true);
        assertFalse(manager.protocolView.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void configurationChangeLaysTheOpenViewOutAgain() throws Exception {
        // Called with nothing shown, it must do nothing.
        manager.onConfigurationChanged();
        Dialog dialog = show("u1", false);
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land");
        manager.onConfigurationChanged();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // After switching to landscape the open dialog is laid out at nine tenths of the display
        // width, e.g. 1000 px gives 900.
        assertEquals(width * 9 / 10, dialog.getWindow().getAttributes().width);
        find(dialog, "Agree").performClick();
        // Once the dialog is closed by agreeing, a configuration change does not bring it back.
        manager.onConfigurationChanged();
        assertFalse(dialog.isShowing());
    }
}
