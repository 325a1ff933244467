/*
 * Checks a first start: the app opens on MainActivity with the privacy dialog, and clicking its
 * agree button leads, after idling, to the WebView loading sp5Home/index.htm from base_url.
 */
package com.evvidor.box5;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ald.skb.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void firstStartAsksPrivacyThenShowsHome() {
        TycApplication.appStarted = false; // a new process: an earlier test's app is gone
        // A second of idle lets the start reach the privacy dialog.
        AppDriver app = new AppDriver().start(null).idle(1000);
        assertTrue(app.top() instanceof MainActivity);
        Dialog privacy = AppDriver.dialog();
        assertTrue(app.screenTexts().contains(app.top().getString(R.string.privacy_agree)));
        AppDriver.find(privacy.getWindow().getDecorView(), Button.class, app.top().getString(R.string.privacy_agree)).performClick();
        // The longer idle gives the home page time to load after agreeing.
        app.idle(5000);
        assertTrue(app.screenTexts().contains("WebView: " + app.top().getString(R.string.base_url) + "sp5Home/index.htm"));
    }
}
