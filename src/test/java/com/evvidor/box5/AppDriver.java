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
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ald.skb.ui.StartActivity;
import app.stub.StubServer;
import cn.evtavik.frame.TyBaseFragment;

/** Plays the host's part: starts the app as the launcher does and builds each activity it starts. */
public class AppDriver {
    /**
     * Every activity built, in start order. Nothing is ever removed, so the last one counts as the
     * top even after it finishes.
     */
    public final List<Activity> activities = new ArrayList<>();

    public AppDriver start(Intent extra) {
        StubServer.start();
        // FileProvider keeps the roots of the first run's folders; each run has folders of its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Intent launch = extra != null ? extra : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume, as the launcher would.
        activities.add(Robolectric.buildActivity(StartActivity.class, launch).setup().get());
        follow();
        return this;
    }

    /** Builds every activity started since the last call, as the system would. */
    public Activity follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                // An intent with no component (an implicit one) throws here. It is only printed
                // and does not stop the loop.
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
        // Each step sleeps 15 ms of real time, then moves the looper clock on by 100 ms. ms rounds
        // up to whole steps, so 250 gives three.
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
        // A latest dialog that has been dismissed counts as none, even if an older dialog is still
        // shown.
        return d != null && d.isShowing() ? d : null;
    }

    /** Texts of the shown views, with the URL each WebView was asked to load. */
    public static void collect(View v, List<String> out) {
        // GONE and INVISIBLE views are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof WebView) out.add("WebView: " + shadowOf((WebView) v).getLastLoadedUrl());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first shown view of that class whose text is the given one (any text when null). */
    public static <T extends View> T find(View v, Class<T> cls, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // When text is given, only a TextView with exactly that text matches. The search is depth
        // first, so the first match in child order wins.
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

    /** Runs the main looper while background threads answer, until done holds (at most 20 s of its clock); builds no activity. */
    public static void until(BooleanSupplier done) {
        // At most 200 steps of 100 ms each. It returns quietly if done never holds, so callers
        // must assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(15);
            } catch (InterruptedException ignored) {
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The text of the latest toast (the app's WarningToast shows its text in the view tagged "text"), or null. */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // If the toast has no view tagged "text", the plain toast text is used.
        View text = t == null || t.getView() == null ? null : t.getView().findViewWithTag("text");
        return text != null ? ((TextView) text).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** The shown WebView of an activity, a tab (TyBaseFragment) or a view. */
    public static WebView web(Object where) {
        // A tab stands for its H5 view.
        if (where instanceof TyBaseFragment) where = ((TyBaseFragment) where).getH5View();
        return find(where instanceof Activity ? ((Activity) where).getWindow().getDecorView() : (View) where, WebView.class, null);
    }

    /** The page bridge (androidLdApi) of an activity, a tab or a view. */
    public static Object api(Object where) {
        return shadowOf(web(where)).getJavascriptInterface("androidLdApi");
    }

    /** The last URL or javascript: the page was given. */
    public static String js(Object where) {
        return shadowOf(web(where)).getLastLoadedUrl();
    }

    /**
     * Calls the page bridge (androidLdApi) of an activity, a tab or a view, or the bridge object itself, as the
     * page's script does: on the WebView's bridge thread; then runs what it posted to the main looper.
     */
    public static Object call(Object where, String name, Object... args) throws Exception {
        // Anything that is not an activity, tab or view is taken as the bridge object itself.
        final Object api = where instanceof Activity || where instanceof TyBaseFragment || where instanceof View ? api(where) : where;
        // Takes the first public method with that name and argument count. Overloads with the same
        // count are not told apart.
        for (final Method m : api.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                final Object[] out = new Object[1];
                Thread bridge = new Thread(() -> {
                    try {
                        out[0] = m.invoke(api, args);
                    } catch (Exception e) {
                        // A failure inside the method arrives wrapped by Method.invoke and is
                        // rethrown in that wrapper.
                        out[0] = e;
                    }
                });
                bridge.start();
                // The join comes first, so idle() runs everything the call posted.
                bridge.join();
                shadowOf(Looper.getMainLooper()).idle();
                if (out[0] instanceof Exception) throw (Exception) out[0];
                return out[0];
            }
        // An unknown name fails loudly instead of returning null.
        throw new NoSuchMethodException(name);
    }
}
