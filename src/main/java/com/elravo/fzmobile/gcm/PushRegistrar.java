/*
 * Stores the server-registration flag as a string property through IoHelper, under one fixed key;
 * the class has only static members.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;

import com.elravo.fzmobile.helpers.IoHelper;

/**
 * Keeps whether the server has the device's push token.
 */
public final class PushRegistrar {

    static final String REGISTERED_ON_SERVER = "push_registered_on_server";

    private PushRegistrar() {
    }

    public static void setRegisteredOnServer(Context context, boolean registered) {
        // Stored as "true" or "false", the text Boolean.toString gives.
        IoHelper.setProperty(context, REGISTERED_ON_SERVER, Boolean.toString(registered));
    }
}
