/*
 * Drives FzView inside MainActivity. Every test registers the UDID service against host and builds
 * the activity. startSdk then either starts FzServer or waits for the service's login to fail,
 * registers FzService's binder by hand, calls startFunzay and attaches an observer that records
 * events in order. Tests then act as the pages or the WebView would, by calling controller methods
 * or the client's callbacks. They check what each web view was last told to load through
 * Robolectric's shadow, and the ordered observer events. Most reads idle the main looper first, so
 * posted work has run before the check.
 */
package com.elravo.fzmobile.fzview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import com.b.MainActivity;
import com.b.ShadowJniWrapper;
import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.service.FzServiceListener;
import com.elravo.fzmobile.service.FzServiceTest;
import com.elravo.fzmobile.webview.JSWebView;
import com.sun.net.httpserver.HttpServer;

import fzserver.FzServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SDK's view through MainActivity. No page runs script here: the test plays the pages' part by
 * calling the controllers' JavaScript interface, and reads what the web views were told to load.
 */
@RunWith(RobolectricTestRunner.class)
public class FzViewTest {

    /**
     * Service registration, bindings, started services and broadcasts are all checked through this
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final URI host = URI.create("http://localhost:8765/");
    /**
     * Observer callbacks in arrival order as short strings, such as "reward gold 5"; shared by all
     * helpers of one test.
     */
    private final List<String> observed = new ArrayList<String>();
    /**
     * Stays null unless a test starts the server, which is why stop checks it.
     */
    private FzServer server;
    private ServiceController<FzService> service;
    private ActivityController<MainActivity> activity;
    private FzView view;

    @Before
    public void launch() {
        // Done for every test, including those that never start FzServer.
        FzServiceTest.registerFzUDIDService(app, host);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** The host's part: FzService's binder is registered; then the engine starts the SDK. */
    private void startSdk(boolean serverUp) throws Exception {
        if (serverUp) {
            // Started before the service is created, so the login that create begins can reach it.
            server = FzServer.start(app);
        }
        // Created but never bound through Robolectric; its binder is taken from onBind and
        // registered below.
        service = Robolectric.buildService(FzService.class).create();
        IBinder binder = service.get().onBind(new Intent());
        if (!serverUp) {
            // the login that create starts fails before the player can ask for the SDK
            List<Integer> errors = new CopyOnWriteArrayList<Integer>();
            // The listener goes through the AIDL proxy; a CopyOnWriteArrayList is used because the
            // error may arrive on another thread than the polling test.
            FzServiceInterface.Stub.asInterface(binder).addListener(new FzServiceListener.Stub() {
                public void onError(int code) { errors.add(code); }
                public void onInit() { }
                public void onPushTokenUpdated() { }
            });
            // At least one error code must arrive within waitFor's limit, or the test fails here.
            waitFor(() -> !errors.isEmpty());
        }
        // From here on, any bind to FzService gets this same binder, so the view uses the service
        // instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FzService.class), binder);
        activity.get().startFunzay();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        // The view is taken as the last child of the activity's root layout, right after
        // startFunzay.
        view = (FzView) root.getChildAt(root.getChildCount() - 1);
        // Attached after startFunzay, so only events from this point are recorded.
        view.addObserver(new FzObserver() {
            public void onEventsCountChange(int events) { observed.add("events " + events); }
            public void onUserData(String userData) { observed.add("user " + userData); }
            public void onUserReward(String offerId, int reward) { observed.add("reward " + offerId + " " + reward); }
            public void onShow() { observed.add("show"); }
            public void onHide() { observed.add("hide"); }
            public void onOfferHide() { observed.add("offer hide"); }
            public void onOfferShow() { observed.add("offer show"); }
        });
        if (serverUp) {
            // With the server up, the hidden view being told to load a URL marks the SDK as
            // started. Offline, a single idle runs whatever startFunzay posted.
            waitFor(() -> url(view.webViewHidden) != null);
        } else {
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Checks before each idle, so a condition that already holds returns at once; otherwise up to
     * 500 rounds of 10 ms, then the final assert fails if it still doesn't hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * loadUrl also carries javascript: URLs, so a script run in a view is seen here as its last
     * URL.
     */
    private static String url(JSWebView webView) {
        ShadowLooper.idleMainLooper();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Data of the last loadDataWithBaseURL, or null if there was none.
     */
    private static String html(JSWebView webView) {
        ShadowLooper.idleMainLooper();
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private void show() {
        activity.get().showFunzayPanel();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Plays the main page reporting itself ready, with the controller's class name as the sender.
     */
    private void mainReady() {
        view.controllerMain.onJsMessage(MainFzViewController.class.getName(), "main_view_ready");
        ShadowLooper.idleMainLooper();
    }

    /** Plays a page load's events as a device's WebView sends them, 200 ms and more of them. */
    private static void pageLoads(JSWebView webView, String url) {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // 300 ms of looper time lets any delayed handling of the finished page run before the
        // caller checks.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private static boolean visible(View webView) {
        return webView.getVisibility() == View.VISIBLE;
    }

    @Test
    public void showWaitsForLoginShowsErrorsAndRetriesWithARestartedService() throws Exception {
        // Offline, show can only wait: the location is PAGE_EMPTY, the loading view is up, and the
        // observer has heard show.
        startSdk(false);
        show();
        assertSame(Constants.Location.PAGE_EMPTY, view.currentLocation);
        assertTrue(view.controllerLoading.isShowing());
        assertEquals(List.of("show"), observed);

        // A new start command makes the service try again; without a server this fails, and the
        // main view gets the error page as data.
        service.startCommand(0, 1);
        waitFor(() -> html(view.webViewMain) != null);
        assertTrue(html(view.webViewMain).contains("The page is inaccessible."));
        assertTrue(html(view.webViewMain).contains("retry") && html(view.webViewMain).contains("back to game"));

        server = FzServer.start(app);
        // retry starts FzService again; startCommand(0, 2) then delivers that start to the test's
        // instance, which now finds the server.
        view.controllerMain.retry();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(started -> FzService.class.getName().equals(started.getComponent().getClassName())));
        service.startCommand(0, 2);
        waitFor(() -> view.currentLocation == null);
        String page = html(view.webViewMain);
        // The main view holds a loader page that fetches mainUri with XMLHttpRequest; mainUri is
        // host with a density query.
        assertTrue(page.contains("request.open('GET', '" + view.controllerMain.mainUri + "', true)"));
        assertTrue(view.controllerMain.mainUri.toString().startsWith("http://localhost:8765/?density="));

        mainReady();
        assertTrue(visible(view.webViewMain));
        // The ready message swaps the views: main becomes visible and the loading view closes.
        assertFalse(view.controllerLoading.isShowing());
    }

    @Test
    public void loadingPageComesFromItsSettingsAndClosingItCancels() throws Exception {
        startSdk(true);
        // The settings map key "" to template key "page" and title key "name", so {{title}} in the
        // stored template becomes the value stored under "name", giving <h1>Clans</h1>.
        view.controllerMain.persistentStorageSet("loadingSettings", "{\"\": {\"tpl\": \"page\", \"title\": \"name\"}}");
        view.controllerMain.persistentStorageSet("page", "<h1>{{title}}</h1>");
        view.controllerMain.persistentStorageSet("name", "Clans");
        show();
        assertEquals("<h1>Clans</h1>", html(view.webViewLoading));
        assertTrue(view.controllerLoading.isShowing());

        view.controllerLoading.onPageStarted(view.webViewLoading, "close://", null);
        ShadowLooper.idleMainLooper();
        assertFalse(view.controllerLoading.isShowing());
        assertEquals(List.of("show", "hide"), observed);
        mainReady();
        // A main page that becomes ready after the cancel stays hidden.
        assertFalse(visible(view.webViewMain));
    }

    @Test
    public void closeHidesMainAndBackGoesBackInItsHistory() throws Exception {
        startSdk(true);
        show();
        mainReady();
        activity.get().onBackPressed();
        // Back while the main page is shown runs HistoryBack in the page instead of leaving.
        assertEquals("javascript:HistoryBack()", url(view.webViewMain));

        view.controllerMain.closeFunzay();
        ShadowLooper.idleMainLooper();
        assertFalse(visible(view.webViewMain));
        assertEquals(List.of("show", "hide"), observed);
    }

    @Test
    public void loadingViewShowsOnlyWhenShownAndStaysClosed() throws Exception {
        startSdk(true);
        // A page finishing in the loading view before any show does not display it.
        pageLoads(view.webViewLoading, "about:blank");
        assertFalse(view.controllerLoading.isShowing());
        show();
        assertTrue(view.controllerLoading.isShowing());
        assertEquals(List.of("show"), observed);

        pageLoads(view.webViewLoading, "close://");
        assertFalse(view.controllerLoading.isShowing());
        assertEquals(List.of("show", "hide"), observed);
    }

    @Test
    public void theLoadingPagesCloseLinkLoadsInTheViewAndCloses() throws Exception {
        startSdk(true);
        show();
        assertTrue(shadowOf(view.webViewLoading).getWebViewClient().shouldOverrideUrlLoading(view.webViewLoading, "close://"));
        assertEquals("close://", url(view.webViewLoading));
        pageLoads(view.webViewLoading, "close://");
        assertFalse(view.controllerLoading.isShowing());
        assertEquals(List.of("show", "hide"), observed);
    }

    @Test
    public void showCancelledBeforeLoginStaysCancelled() throws Exception {
        startSdk(false);
        show();
        // Cancelled while still offline.
        pageLoads(view.webViewLoading, "close://");
        server = FzServer.start(app);
        service.startCommand(0, 1);
        waitFor(() -> url(view.webViewHidden) != null);
        mainReady();
        assertFalse(view.controllerLoading.isShowing());
        assertFalse(visible(view.webViewMain));
        // Once the login succeeds and main is ready, nothing reappears, and the observer saw only
        // the one show and hide.
        assertEquals(List.of("show", "hide"), observed);

        show();
        assertTrue(view.controllerLoading.isShowing());
        // A later show opens the loading view again, and the main view already holds the loader
        // page.
        assertTrue(html(view.webViewMain).contains("XMLHttpRequest"));
    }

    /**
     * Only this test installs ShadowJniWrapper, to see whether back reached the engine.
     */
    @Test
    @Config(shadows = ShadowJniWrapper.class)
    public void backClosesTheLoadingViewAndEventsBeforeTheGameGetsIt() throws Exception {
        startSdk(true);
        show();
        // The first back closes the loading view rather than reaching the game.
        activity.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(view.controllerLoading.isShowing());
        assertEquals(List.of("show", "hide"), observed);

        view.controllerMain.command("{\"method\": \"loadEvent\", \"params\": [\"/events/1\", \"cb\"]}");
        view.controllerEvent.showEvent();
        ShadowLooper.idleMainLooper();
        activity.get().onBackPressed();
        // With an event shown, back runs closeEvent in the event page, and the engine still hasn't
        // heard back.
        assertEquals("javascript:;closeEvent();", url(view.webViewEvent));
        assertFalse(ShadowJniWrapper.called("nativeBack"));

        view.controllerEvent.closeEvent();
        ShadowLooper.idleMainLooper();
        activity.get().onBackPressed();
        // After the event closes, nothing else takes back, so it reaches nativeBack.
        assertTrue(ShadowJniWrapper.called("nativeBack"));
    }

    @Test
    public void pageErrorShowsTheErrorPageAndRetryReloads() throws Exception {
        startSdk(true);
        show();
        // A 401 for mainUri replaces the page with the error page, loaded with the asset base URL.
        view.webViewMain.onAjaxError("Unauthorized", view.controllerMain.mainUri.toString(), 401);
        assertTrue(html(view.webViewMain).contains("The page is inaccessible."));
        assertEquals("file:///android_asset/", shadowOf(view.webViewMain).getLastLoadDataWithBaseURL().baseUrl);

        view.controllerMain.retry();
        assertTrue(html(view.webViewMain).contains("XMLHttpRequest"));
        assertEquals("http://localhost:8765", shadowOf(view.webViewMain).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void errorPageFinishingCompletesACancelFromTheLoadingView() throws Exception {
        startSdk(false);
        show();
        service.startCommand(0, 1);
        waitFor(() -> html(view.webViewMain) != null);
        pageLoads(view.webViewLoading, "close://");
        assertTrue(visible(view.webViewMain));
        // After a cancel from the loading view, main stays visible until the error page's own load
        // finishes, then hides.
        pageLoads(view.webViewMain, "file:///android_asset/");
        assertFalse(visible(view.webViewMain));
    }

    @Test
    public void pageCommandsAnswerTheirCallbacks() throws Exception {
        startSdk(true);
        MainFzViewController main = view.controllerMain;
        activity.get().setFunzaySupportId("player'7");
        main.persistentStorageSet("key", "value");
        // A command is JSON with method and params; the last param names the callback, answered as
        // javascript:;name(...) in the main view.
        main.command("{\"method\": \"persistentStorageGet\", \"params\": [\"key\", \"got\"]}");
        assertEquals("javascript:;got('value');", url(view.webViewMain));
        main.command("{\"method\": \"supportExtraGet\", \"params\": [\"got\"]}");
        // A single quote in the answer is escaped with a backslash inside the quoted string.
        assertEquals("javascript:;got('player\\'7');", url(view.webViewMain));
        main.command("{\"method\": \"canOpenURL\", \"params\": [[\"com.b\", \"com.none\", \"none\"], \"can\"]}");
        // Only the installed package, the game's own, answers true; unknown packages and a bare
        // word answer false.
        assertEquals("javascript:;can({\"com.b\":true,\"com.none\":false,\"none\":false});", url(view.webViewMain));
        main.command("{\"method\": \"executeJSInInvisibleWebView\", \"params\": [\"hidden();\"]}");
        // These methods run the given script as-is in the named view, with no callback wrapper.
        assertEquals("javascript:hidden();", url(view.webViewHidden));
        main.command("{\"method\": \"executeJSInMainWebView\", \"params\": [\"main();\"]}");
        assertEquals("javascript:main();", url(view.webViewMain));
        main.command("not a command");
        // Text that isn't a command is ignored, leaving the main view's last URL unchanged.
        assertEquals("javascript:main();", url(view.webViewMain));

        main.setResource("gold", 5);
        main.getUserData("{\"id\":1}");
        main.onEventsCountChange(3);
        // Rewards, user data and event counts reach the observer in call order.
        assertEquals(List.of("reward gold 5", "user {\"id\":1}", "events 3"), observed);
    }

    @Test
    public void hiddenPageRunsQueuedScriptsAndPauseResume() throws Exception {
        IoHelper.setProperty(app, "push_token", "token");
        startSdk(true);
        HiddenFzViewController hidden = view.controllerHidden;
        assertEquals("http://localhost:8765/scripts", url(view.webViewHidden));
        // Starting the SDK consumes the stored push token, leaving the property unset.
        assertNull(IoHelper.getProperty(app, "push_token", null));
        hidden.runScript("queued();");
        ShadowLooper.idleMainLooper();
        // Scripts are held until the hidden page reports fzclient_ready, so the last URL is still
        // the scripts page.
        assertEquals("http://localhost:8765/scripts", url(view.webViewHidden));
        hidden.onJsMessage(HiddenFzViewController.class.getName(), "fzclient_ready");
        // The ready message flushes the queued script.
        assertEquals("javascript:queued();", url(view.webViewHidden));

        activity.pause();
        assertEquals("javascript:onSDKPause();", url(view.webViewHidden));
        // Pausing the activity tells the hidden page and pauses the service.
        assertTrue(view.fzService.isPaused());
        activity.resume();
        assertEquals("javascript:onSDKResume();", url(view.webViewHidden));

        hidden.onJsMessage(HiddenFzViewController.class.getName(), "rpc_token_update_sucess");
        // The token-update messages record the result as the text "true" or "false".
        assertEquals("true", IoHelper.getProperty(app, "push_registered_on_server", null));
        hidden.onJsMessage(HiddenFzViewController.class.getName(), "rpc_token_update_error");
        assertEquals("false", IoHelper.getProperty(app, "push_registered_on_server", null));

        hidden.retryDelayMs = 10;
        // about:blank is loaded first, so the expected reload shows up as a change of URL.
        view.webViewHidden.loadUrl("about:blank");
        view.webViewHidden.onAjaxError("", "http://localhost:8765/scripts", 500);
        waitFor(() -> "http://localhost:8765/scripts".equals(url(view.webViewHidden)));
        // A failed scripts load is retried after retryDelayMs, and the delay grows from 10 to 15
        // for the next attempt.
        assertEquals(15, hidden.retryDelayMs);
    }

    @Test
    public void eventsWaitForHoldsAndRunOneAtATime() throws Exception {
        startSdk(false);
        EventViewController events = view.controllerEvent;
        events.runScriptWithCallback("first();", "cb");
        // Before endHold, a scripted call doesn't run and gets cb(122) in the hidden view instead.
        assertEquals("javascript:;cb(122);", url(view.webViewHidden));

        events.endHold();
        view.controllerMain.command("{\"method\": \"loadEvent\", \"params\": [\"/events/1\", \"cb\"]}");
        assertEquals("http://localhost:8765/events/1", url(view.webViewEvent));
        // loadEvent loads the event path under host into the event view and answers cb(200) in the
        // hidden view.
        assertEquals("javascript:;cb(200);", url(view.webViewHidden));
        events.showEvent();
        ShadowLooper.idleMainLooper();
        assertTrue(visible(view.webViewEvent));

        events.runScriptWithCallback("second();", "cb");
        // While an event is shown, the first scripted call runs in the event view.
        assertEquals("javascript:second();", url(view.webViewEvent));
        events.runScriptWithCallback("third();", "cb");
        // A second scripted call during the same event gets cb(122) instead of running.
        assertEquals("javascript:;cb(122);", url(view.webViewHidden));
        events.dispatchScript("fourth();");
        events.closeEvent();
        ShadowLooper.idleMainLooper();
        assertFalse(visible(view.webViewEvent));
        // By the time closeEvent has run, the dispatched script has been loaded into the event
        // view, and the view is hidden.
        assertEquals("javascript:fourth();", url(view.webViewEvent));
    }

    @Test
    public void pushesAndNotificationPagesAreShown() throws Exception {
        startSdk(true);
        view.controllerHidden.onJsMessage(HiddenFzViewController.class.getName(), "fzclient_ready");
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.b")
                .putExtra("sender", "funzay").putExtra("fzmessage", "New clan war").putExtra("title", "War")
                .putExtra("package_name", "com.b").putExtra("url", "http://localhost/");
        app.sendBroadcast(push);
        String script = url(view.webViewHidden);
        // The push's title is wrapped in a red span before the message, and the script also asks
        // FzClient to run the package named in the push.
        assertTrue(script.startsWith("javascript:;Notification.notifyCustom('<span style=\"color:red\">War</span> New clan war<script>"));
        assertTrue(script.contains("FzClient.runApp(\"com.b\");"));

        view.controllerMain.showNotification("/notifications/1");
        view.controllerMain.showNotification("/notifications/2");
        // Only the first of two notifications loads; the second waits.
        assertEquals("http://localhost:8765/notifications/1", url(view.webViewNotification));
        view.controllerNotification.hideNotificationById(1);
        // Hiding notification 1 loads the queued one.
        assertEquals("http://localhost:8765/notifications/2", url(view.webViewNotification));
    }

    /**
     * Waits for the share, checks it is a chooser titled "Share to " with its trailing space, and
     * returns the intent inside it.
     */
    private Intent shared() throws InterruptedException {
        waitFor(() -> shadowOf(activity.get()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share to ", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharedTextAndImagesReachTheChooser() throws Exception {
        startSdk(false);
        view.controllerMain.shareData("Join my clan");
        Intent text = shared();
        assertEquals("text/plain", text.getType());
        assertEquals("Join my clan", text.getStringExtra(Intent.EXTRA_TEXT));

        view.controllerMain.shareData("Look", "clan.jpg", null);
        // A plain file name isn't treated as an image, so only text is shared.
        assertEquals("text/plain", shared().getType());

        view.controllerMain.shareData("Look", "data:image/png;base64,iVBORw0KGgo=", "shared();");
        Intent data = shared();
        assertEquals("image/*", data.getType());
        assertTrue(data.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith("SharedImage.png"));
        assertEquals("javascript:shared();", url(view.webViewHidden));

        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers any path with the same 4 bytes.
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[] { 1, 2, 3, 4 });
            }
        });
        images.start();
        try {
            view.controllerMain.shareData("Look", "http://127.0.0.1:" + images.getAddress().getPort() + "/clan.jpg", null);
            Intent http = shared();
            Uri image = http.<Uri>getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content://com.b.sharedimage/SharedImage.jpg", image.toString());
            assertTrue((http.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            try (InputStream in = app.getContentResolver().openInputStream(image)) {
                // The downloaded image is served under the sharedimage authority with read
                // permission granted, and reading it back gives the server's bytes.
                assertArrayEquals(new byte[] { 1, 2, 3, 4 }, in.readAllBytes());
            }
        } finally {
            images.stop(0);
        }
    }

    @Test
    public void fbconnectAnswersNullWithoutSignIn() throws Exception {
        startSdk(false);
        view.controllerMain.command("{\"method\": \"fbconnect\", \"params\": [[\"email\"], \"connected\"]}");
        // Without a Facebook sign-in, fbconnect answers its callback with null.
        assertEquals("javascript:;connected(null);", url(view.webViewMain));
    }

    @Test
    public void eachViewReleasesItsReceiverAndBindsAgainWhenAttachedAgain() throws Exception {
        startSdk(false);
        ViewGroup root = (ViewGroup) view.getParent();
        // Counted before a second FzView exists, so re-attaching can be compared against it.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        FzView second = new FzView(activity.get());
        root.addView(second);
        root.removeView(second);
        root.removeView(view);
        // With both views detached, no NotificationReceiver remains registered.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof NotificationReceiver));
        root.addView(view);
        // Re-attaching binds again but leaves the count where it was before the second view.
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        root.removeView(view);

        view.layout(10, 20, 110, 220);
        assertEquals(0, view.getChildAt(0).getLeft());
        // A layout of 10, 20, 110, 220 places the child at the view's own origin, with height 220
        // − 20 = 200.
        assertEquals(200, view.getChildAt(0).getHeight());
    }

    @Test
    public void rotatableWrapsViewsAndShareableRegistersTheView() throws Exception {
        startSdk(false);
        view.setRotatable(true);
        ShadowLooper.idleMainLooper();
        // Rotatable mode puts each web view inside a RotatedWrapper, found by the web view's id.
        assertTrue(view.findViewById(view.webViewMain.getId()) instanceof RotatedWrapper);
        assertTrue(view.findViewById(view.webViewLoading.getId()) instanceof RotatedWrapper);
        view.controllerMain.executeJs("rotated();");
        // Scripts still reach the wrapped main view.
        assertEquals("javascript:rotated();", url(view.webViewMain));

        view.setShareable(true);
        view.webViewEvent.setVisibility(View.VISIBLE);
        // Shareable with a visible event view makes NativeHelper ready; turning sharing off makes
        // it not ready.
        assertTrue(NativeHelper.isReady());
        view.setShareable(false);
        assertFalse(NativeHelper.isReady());
    }
}
