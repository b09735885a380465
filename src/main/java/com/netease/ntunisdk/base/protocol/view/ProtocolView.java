package com.netease.ntunisdk.base.protocol.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.netease.ntunisdk.base.protocol.ProtocolManager;

/**
 * The agreement in a dialog built in code. The full view asks the user to agree (agreeing records
 * the agreement for the uid and closes); the compact view shows the text with a button that closes.
 * Text and link spans may be set from any thread; the dialog is only touched on the UI thread.
 */
public class ProtocolView {
    private final Activity activity;
    private final ProtocolManager manager;
    /**
     * volatile: set from any thread, read on the UI thread in show.
     */
    private volatile String uid;
    private volatile SpannableString text;
    private Dialog dialog;

    public ProtocolView(Activity activity, ProtocolManager manager) {
        this.activity = activity;
        this.manager = manager;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setProtocolText(Spanned spanned) {
        // Copied into a SpannableString so setUrlSpans can swap its spans in place. Call this
        // before setUrlSpans.
        text = new SpannableString(spanned);
    }

    /** Each link in the text becomes a tap that opens its address. */
    public void setUrlSpans(URLSpan[] spans) {
        // spans must be those of the Spanned last given to setProtocolText, so that the copy in
        // text holds them.
        for (URLSpan span : spans) {
            final String url = span.getURL();
            int start = text.getSpanStart(span), end = text.getSpanEnd(span);
            // The URLSpan is removed so a tap runs only the ClickableSpan below, which opens the
            // address from this Activity.
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show(final boolean compact) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        // Without LinkMovementMethod the clickable spans don't react to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(textView);
        Button button = new Button(activity);
        button.setText(string(compact ? "unisdk_protocol_close" : "unisdk_protocol_agree"));
        // The uid is read once here, so agreeing records the uid that was shown, even if setUid
        // changes it while the view is open.
        final String shownUid = uid;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the full view records the agreement; the compact view just closes.
                if (!compact)
                    manager.recordAgreement(shownUid);
                dismiss();
            }
        });
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the scroll view the space left over, so the button stays on
        // screen below long text.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(button);
        // Each show builds a new dialog; isShowing and dismiss refer to the latest one.
        dialog = new Dialog(activity);
        // Back and outside taps don't close it, so the full view closes only by agreeing or by
        // dismiss.
        dialog.setCancelable(false);
        dialog.setContentView(root);
        dialog.show();
        layout();
    }

    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }

    /** Lays the open view out again for the new screen size. */
    public void onConfigurationChanged() {
        if (isShowing())
            layout();
    }

    private void layout() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Integer arithmetic: on a 1080x2340 screen the window is 972x1872.
        dialog.getWindow().setLayout(dm.widthPixels * 9 / 10, dm.heightPixels * 4 / 5);
    }

    private String string(String name) {
        // The string is looked up by name in the app's package. A missing name gives id 0, and
        // getString throws Resources.NotFoundException.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }
}
