/*
 * Starts the pieces the host app provides, then builds and resumes MainActivity and calls
 * startFunzay and showFunzayPanel. It runs the main looper for a fixed three seconds, then prints
 * the activity's content view tree, one view per line. There are no assertions; print's output is
 * the result.
 */
package com.b;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceTest;

import fzserver.FzServer;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start's example: does only the host's part (the SDK's server stand-in, the services'
 * binders, building and resuming MainActivity), makes the two calls by which the engine starts and
 * shows the SDK, and prints what the screen holds. Run by name (see README); not part of the test
 * suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FzServer server = FzServer.start(app);
        FzServiceTest.registerFzUDIDService(app, URI.create(app.getString(R.string.funzay_host)));
        // Any bindService for FzService now returns the binder of an instance built and created
        // here directly, so the activity talks to a real FzService without the framework starting
        // it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FzService.class),
                Robolectric.buildService(FzService.class).create().get().onBind(new Intent()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.startFunzay();
        activity.showFunzayPanel();
        // There is no condition to wait on, so 300 rounds of 10 ms give background work time and
        // run whatever it posts to the main looper.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        print(activity.findViewById(android.R.id.content), "");
        // The server stops only if nothing above threw.
        server.stop();
    }

    /**
     * Recurses depth-first, adding two spaces of indent per level; each line is the view's simple
     * class name, shown or hidden, and any text.
     */
    private static void print(View view, String indent) {
        // EditText and Button are TextViews, so their text is printed too.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            // Each WebView part appears only when that load happened, so a WebView that was told
            // to load nothing prints no extra text.
            text = shadowOf(webView).getLastLoadDataWithBaseURL() != null
                    ? " page for " + shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl : "";
            text += shadowOf(webView).getLastLoadedUrl() != null ? " loaded " + shadowOf(webView).getLastLoadedUrl() : "";
        }
        // Both INVISIBLE and GONE print as hidden.
        String shown = view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
        System.out.println(indent + view.getClass().getSimpleName() + " (" + shown + ")" + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
