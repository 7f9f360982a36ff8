/*
 * Connects the view to the service: on connect it stores the interface, resumes layout work,
 * registers the listener and restores the push token; on disconnect it drops the reference so
 * callers see null.
 */
package com.elravo.fzmobile.fzview;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.elravo.fzmobile.service.FzServiceInterface;

class FzViewServiceConnection implements ServiceConnection {
    final FzView view;

    FzViewServiceConnection(FzView view) {
        this.view = view;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        view.fzService = FzServiceInterface.Stub.asInterface(binder);
        view.runAfterLayout();
        view.registerServiceListener();
        view.restorePushToken();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // clear up old connection
        view.fzService = null;
    }
}
