/*
 * Android service that runs at most one login at a time on its own thread and exposes the outcome
 * through an AIDL binder. Both onCreate and every onStartCommand call login, which starts a
 * LoginTask only when neither loggedIn nor loggingIn is set. The task updates both flags under the
 * service's lock and then reports to every registered listener. Through the binder, clients read
 * the host and the login state, register listeners, and set or read a paused flag.
 */
package com.elravo.fzmobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.b.R;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestParam;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.http.HttpResultType;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * Logs the device in to the SDK's server ({host}login with its fzudid) on a background thread when
 * it starts, keeps the session cookies in HttpManager's cookie store, and tells its listeners:
 * onInit once logged in, onError(2) when the server refuses the login, onError(1) for any other
 * failure. A start after a failure tries again.
 */
public class FzService extends Service {

    /**
     * Codes passed to onError; 0 stands for success inside this class and is never sent as an
     * error.
     */
    public static final int ERROR_NETWORK = 1;
    public static final int ERROR_AUTH = 2;

    private final Logger logger = Logger.getLogger("FzService");
    /**
     * Copy-on-write, so addListener on a binder thread can run while notifyListeners iterates on
     * the login thread without a concurrent modification error.
     */
    private final List<FzServiceListener> listeners = new CopyOnWriteArrayList<FzServiceListener>();
    private final FzServiceInterface.Stub binder = new FzServiceBinder();

    /**
     * Read from the resource in onCreate before the first login; volatile because LoginTask and
     * binder calls read it from other threads.
     */
    volatile String host;
    /**
     * Both flags are written only inside the service's monitor, in login and at the end of
     * LoginTask, so two quick starts can't launch two tasks; volatile lets binder threads read
     * loggedIn without locking.
     */
    private volatile boolean loggedIn = false;
    private volatile boolean loggingIn = false;
    private volatile boolean paused = false;

    @Override
    public void onCreate() {
        super.onCreate();
        host = getString(R.string.funzay_host);
        login();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        login();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and so another login.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Example: a start while a login runs finds loggingIn true and does nothing; a start after a
     * failed login finds both flags false and starts a new task; a start after success does
     * nothing.
     */
    private synchronized void login() {
        if (!loggedIn && !loggingIn) {
            loggingIn = true;
            new Thread(new LoginTask()).start();
        }
    }

    /**
     * An error of 0 calls onInit and any other value calls onError. A dead remote listener throws
     * RemoteException, which is logged and skipped so the others are still told; that listener
     * stays in the list.
     */
    private void notifyListeners(int error) {
        for (FzServiceListener listener : listeners) {
            try {
                if (error == 0) {
                    listener.onInit();
                } else {
                    listener.onError(error);
                }
            } catch (RemoteException e) {
                logger.log(Level.WARNING, "FzService listener is gone", e);
            }
        }
    }

    class LoginTask implements Runnable {
        @Override
        public void run() {
            // Starts as the network error, so any exception, including a malformed host URI, ends
            // as ERROR_NETWORK.
            int error = ERROR_NETWORK;
            try {
                URI uri = new URI(host);
                FzUDID_manager.sync(FzService.this, uri);
                // Runs between sync and getFzUDID, on this worker thread rather than the main one.
                FzUDID_manager.waitForData();
                String fzudid = FzUDID_manager.getFzUDID();

                HttpManager http = HttpManager.getInstance();
                // The cookie store is created once and kept in the HttpManager singleton, so later
                // logins reuse it rather than replacing it.
                if (http.getCookieStore() == null) {
                    http.setCookieStore(new BasicCookieStore());
                }
                // resolve("login") depends on the host's trailing slash: a host path ending in
                // /api/ gives /api/login, one ending in /api gives /login. A null fzudid is sent
                // as an empty string.
                HttpResponseData response = http.executeHttpGet(uri.resolve("login").toString(),
                        Collections.singletonList(new HttpRequestParam("fzudid", fzudid == null ? "" : fzudid)));
                if (response.result == HttpResultType.OK) {
                    FzUDID_manager.setNewFzUDID(FzService.this, response.response, uri);
                    error = 0;
                } else if (response.returnCode == 401 || response.returnCode == 403) {
                    error = ERROR_AUTH;
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "FzService login failed", e);
            }
            // The flags change under the same lock that login takes, and before listeners are
            // told, so a start arriving during the notification sees the finished state and can
            // retry after a failure.
            synchronized (FzService.this) {
                loggedIn = error == 0;
                loggingIn = false;
            }
            notifyListeners(error);
        }
    }

    class FzServiceBinder extends FzServiceInterface.Stub {
        @Override
        public String getHost() {
            return host;
        }

        @Override
        public void addListener(FzServiceListener listener) throws RemoteException {
            listeners.add(listener);
            // A listener added after a successful login gets onInit at once; one added during a
            // login waits for notifyListeners; one added after a failure hears nothing until
            // another login ends.
            if (loggedIn) {
                listener.onInit();
            }
        }

        @Override
        public void onPause() {
            paused = true;
        }

        @Override
        public void onResume() {
            paused = false;
        }

        @Override
        public boolean isPaused() {
            return paused;
        }

        @Override
        public boolean isLoggedIn() {
            return loggedIn;
        }
    }
}
