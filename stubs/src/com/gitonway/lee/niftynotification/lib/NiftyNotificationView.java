/*
 * Stand-in for NiftyNotification's NiftyNotificationView (the library is not served): shows the
 * message with its icon over the top of the activity's content for a few seconds, then removes it.
 */
package com.gitonway.lee.niftynotification.lib;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NiftyNotificationView {
    public static final long DURATION_MILLIS = 3000;
    private final Activity activity;
    private final String message;
    private int iconRes;

    private NiftyNotificationView(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    public static NiftyNotificationView build(Activity activity, String message, Effects effect, int viewGroupResId) {
        // The effect and viewGroupResId are ignored here, unlike the library, which animates with
        // the effect inside the ViewGroup of that id.
        return new NiftyNotificationView(activity, message);
    }

    public NiftyNotificationView setIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public void show() {
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        final TextView view = new TextView(activity);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.argb(230, 33, 33, 33));
        view.setPadding(24, 24, 24, 24);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setCompoundDrawablePadding(16);
        view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(view);
            }
        }, DURATION_MILLIS);
    }
}
