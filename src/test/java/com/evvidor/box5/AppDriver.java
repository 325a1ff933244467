package com.evvidor.box5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ald.skb.ui.StartActivity;
import app.stub.StubServer;

/** Plays the host's part: starts the app as the launcher does and builds each activity it starts. */
public class AppDriver {
    public final List<Activity> activities = new ArrayList<>();

    public AppDriver start(Intent extra) {
        StubServer.start();
        // FileProvider keeps the roots of the first run's folders; each run has folders of its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Intent launch = extra != null ? extra : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activities.add(Robolectric.buildActivity(StartActivity.class, launch).setup().get());
        follow();
        return this;
    }

    /** Builds every activity started since the last call, as the system would. */
    public Activity follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(cls, next).setup().get());
            } catch (Exception e) {
                System.out.println("not started: " + next);
            }
        }
        return top();
    }

    public Activity top() {
        return activities.get(activities.size() - 1);
    }

    /** Lets background threads answer and runs the main looper for ms of its clock. */
    public AppDriver idle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            try {
                Thread.sleep(15);
            } catch (InterruptedException ignored) {
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        follow();
        return this;
    }

    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Texts of the shown views, with the URL each WebView was asked to load. */
    public static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof WebView) out.add("WebView: " + shadowOf((WebView) v).getLastLoadedUrl());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first shown view of that class whose text is the given one (any text when null). */
    public static <T extends View> T find(View v, Class<T> cls, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (cls.isInstance(v) && (text == null || v instanceof TextView && text.equals(((TextView) v).getText().toString()))) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (found != null) return found;
            }
        return null;
    }

    public List<String> screenTexts() {
        List<String> out = new ArrayList<>();
        collect(top().getWindow().getDecorView(), out);
        if (dialog() != null) collect(dialog().getWindow().getDecorView(), out);
        return out;
    }
}
