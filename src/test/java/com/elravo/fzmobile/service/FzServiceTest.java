/*
 * Runs FzService and FzUDID_manager under Robolectric against an FzServer started for each test.
 * FzUDID_service's binder is registered so that binding to that component resolves to it. Listener
 * callbacks are appended as strings to a thread-safe list. waitForEvents pumps the main looper
 * until the expected count arrives, since callbacks can arrive on other threads or be posted to
 * the looper. The tests cover login and keeping the stored id across a restart, error events for a
 * refused and an unreachable server with retries on startCommand, when sync asks the sharing
 * service, waking a waiter when the sharing permission is missing, and pause state.
 */
package com.elravo.fzmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.fzudid.FzUDID_service;

import fzserver.FzServer;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FzServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final URI host = URI.create("http://localhost:8765/");
    /**
     * hostKey is the preferences key FzUDID_manager uses for this host, so storedId reads the same
     * entry the code under test writes.
     */
    private final String hostKey = FzUDID_manager.getKeyForHost(FzUDID_manager.hostForURI(host));
    /**
     * Copy-on-write because callbacks may be appended from another thread while the test thread
     * reads the size.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private FzServer server;

    /** The host's part: FzUDID_service's binder is registered for binding. */
    public static void registerFzUDIDService(Application app, URI host) {
        // The intent carries the host, so the service instance built here is tied to the same host
        // the tests use.
        Intent intent = new Intent("com.elravo.fzmobile.GETFZUDID").putExtra("fzudid_host", FzUDID_manager.hostForURI(host));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FzUDID_service.class),
                Robolectric.buildService(FzUDID_service.class, intent).create().get().onBind(intent));
    }

    @Before
    public void startServer() throws Exception {
        registerFzUDIDService(app, host);
        server = FzServer.start(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private final FzServiceListener.Stub listener = new FzServiceListener.Stub() {
        public void onError(int code) { events.add("error " + code); }
        public void onInit() { events.add("init"); }
        public void onPushTokenUpdated() { events.add("token"); }
    };

    private FzServiceInterface start(ServiceController<FzService> controller) throws Exception {
        // create() runs onCreate, and the IBinder from onBind is wrapped as the AIDL interface so
        // calls go through the stub as a client's would.
        FzServiceInterface service = FzServiceInterface.Stub.asInterface(controller.create().get().onBind(new Intent()));
        service.addListener(listener);
        return service;
    }

    private void waitForEvents(int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, each running posted main-looper work; the
        // exact-count assert then also fails on extra events.
        for (int i = 0; i < 500 && events.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(count, events.size());
    }

    private String storedId() {
        return app.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0).getString(hostKey, null);
    }

    @Test
    public void freshInstallGetsAnIdAndTheNextStartKeepsIt() throws Exception {
        FzServiceInterface service = start(Robolectric.buildService(FzService.class));
        waitForEvents(1);
        assertEquals("init", events.get(0));
        assertTrue(service.isLoggedIn());
        assertEquals("http://localhost:8765/", service.getHost());
        String id = storedId();
        assertNotNull(id);
        assertEquals(id, FzUDID_manager.getFzUDID());
        // A listener added once logged in gets init again right away, which is why a second entry
        // is present without waiting.
        service.addListener(listener);
        assertEquals("init", events.get(1));

        // A second service instance finds the id already stored; its init makes three events, and
        // the stored id must not change.
        FzServiceInterface second = start(Robolectric.buildService(FzService.class));
        waitForEvents(3);
        assertTrue(second.isLoggedIn());
        assertEquals(id, storedId());
    }

    @Test
    public void refusedOrUnreachableLoginFailsAndAStartRetries() throws Exception {
        // A refused login is expected as error 2; after stop(), an unreachable server is expected
        // as error 1.
        server.refuse("");
        ServiceController<FzService> controller = Robolectric.buildService(FzService.class);
        FzServiceInterface service = start(controller);
        waitForEvents(1);
        assertEquals("error 2", events.get(0));

        server.stop();
        // Each startCommand on the same controller makes another login attempt, which is what
        // produces the next event.
        controller.startCommand(0, 1);
        waitForEvents(2);
        assertEquals("error 1", events.get(1));
        assertFalse(service.isLoggedIn());

        // With a server running again, the third attempt succeeds and isLoggedIn turns true.
        server = FzServer.start(app);
        controller.startCommand(0, 2);
        waitForEvents(3);
        assertEquals("init", events.get(2));
        assertTrue(service.isLoggedIn());
    }

    @Test
    public void syncAsksFzUDIDServiceOnlyWithoutAStoredId() throws Exception {
        // No id is stored yet, so sync binds the sharing service instead of initializing; its
        // answer is applied only when the main looper runs.
        FzUDID_manager.sync(app, host);
        assertFalse(FzUDID_manager.isInitialized());
        // Stored after sync looked locally: only the service's answer can bring it.
        app.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0).edit().putString(hostKey, "shared-id").commit();
        ShadowLooper.idleMainLooper();
        assertEquals("shared-id", FzUDID_manager.getFzUDID());

        app.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0).edit().putString(hostKey, "local-id").commit();
        // Comparing bound connections before and after shows the second sync used the local id
        // without binding again.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        FzUDID_manager.sync(app, host);
        assertEquals("local-id", FzUDID_manager.getFzUDID());
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void withoutTheSharingPermissionAWaitingThreadWakes() throws Exception {
        FzUDID_manager.sync(app, host);
        Thread waiting = new Thread(FzUDID_manager::waitForData);
        waiting.setDaemon(true);
        waiting.start();
        // Spinning until the thread is WAITING ensures the permission-less sync happens after
        // waitForData has started blocking.
        while (waiting.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Clearing declared permissions and reinstalling the package info makes the next sync find
        // sharing unavailable, which must release the waiter.
        info.permissions = null;
        shadowOf(app.getPackageManager()).installPackage(info);
        FzUDID_manager.sync(app, host);
        waiting.join(5000);
        // The flag is reset so later tests start with sharing on.
        FzUDID_manager.sharingEnabled = true;
        assertFalse(waiting.isAlive());
    }

    @Test
    public void pauseAndResumeAreKept() throws Exception {
        FzServiceInterface service = start(Robolectric.buildService(FzService.class));
        assertFalse(service.isPaused());
        service.onPause();
        assertTrue(service.isPaused());
        service.onResume();
        assertFalse(service.isPaused());
        // The login started by start must still yield exactly one event, unaffected by the pause
        // and resume calls.
        waitForEvents(1);
    }
}
