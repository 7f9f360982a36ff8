/*
 * Binder service that returns this app's stored device id for a host to any caller that binds to
 * it. Each bind builds a binder for the host named in the bind intent. Only transaction code 1 is
 * handled here.
 */
package com.elravo.fzmobile.fzudid;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Shares the device id that this application stored for a host with FzUDID_manager, in this or
 * another application. Transaction 1 writes back the int it reads, then the id stored for the
 * host of the bind intent's "fzudid_host" extra (null when none).
 */
public class FzUDID_service extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own binder. A missing extra gives a null host, which is passed to
        // getKeyForHost as is.
        return new FzUDIDBinder(intent.getStringExtra("fzudid_host"));
    }

    class FzUDIDBinder extends Binder {
        /**
         * Fixed at bind time; every transaction on this binder looks up the same host.
         */
        private final String host;

        FzUDIDBinder(String host) {
            this.host = host;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any other code goes to Binder's default handling, which answers its own protocol
            // codes and returns false for the rest.
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            // The int is read before the string is written, so the reply has the same int first in
            // its layout.
            reply.writeInt(data.readInt());
            // Mode 0 is MODE_PRIVATE; the id is read from FzUDID_manager's preferences file under
            // the key it derives for the host.
            reply.writeString(getSharedPreferences(FzUDID_manager.PREFS_NAME, 0)
                    .getString(FzUDID_manager.getKeyForHost(host), null));
            return true;
        }
    }
}
