/*
 * Wraps one Analytics tracker for a single screen. The constructor sends a screen-view hit at
 * once. start and stop report the activity's visible lifetime and should be called in matching
 * pairs. sendEvent sends one fixed share event under the same screen name.
 */
package vn.galvalix.youdo.utils;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import vn.galvalix.youdo.MyApplication;

public class GAUtils {
    private Tracker tracker;
    private Activity activity;
    private String name;

    public GAUtils(Activity activity, String name) {
        this.activity = activity;
        this.name = name;
        onCreate();
    }

    private void onCreate() {
        // The cast requires the activity's application to be MyApplication; any other Application
        // class throws ClassCastException here.
        tracker = ((MyApplication) activity.getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
        tracker.setScreenName(name);
        // The screen name is set before sending so the view hit is recorded under it.
        tracker.send(new HitBuilders.AppViewBuilder().build());
        Log.e("", name + " create ok");
    }

    public void sendEvent() {
        // Category, action and label are fixed, so every call records the same event.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Share")
                .setAction("click")
                .setLabel("submit")
                .build());
        Log.e("", name + " share ok");
    }

    public void start() {
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
        Log.e("", name + " start ok");
    }

    public void stop() {
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
        Log.e("", name + " stop ok");
    }
}
