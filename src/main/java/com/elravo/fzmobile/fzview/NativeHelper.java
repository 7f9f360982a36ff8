/*
 * Keeps a single static reference to one FzView. Lets the game load a text resource from its own
 * package and run it as a script in that view's event controller.
 */
package com.elravo.fzmobile.fzview;

import android.content.res.Resources;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * Lets the game run scripts from its own resources in the event view of the FzView that it made
 * shareable.
 */
public final class NativeHelper {
    private static final Logger logger = Logger.getLogger("NativeHelper");
    /**
     * Written from setShareableView and read from any thread; each reader copies it to a local
     * variable once.
     */
    private static volatile FzView shareableView;

    private NativeHelper() {
    }

    static void setShareableView(FzView view) {
        shareableView = view;
    }

    /**
     * True while the shareable view shows an event.
     */
    static boolean isReady() {
        // A local copy, so a concurrent setShareableView cannot change the view between the null
        // check and its use.
        FzView view = shareableView;
        return view != null && view.getWebViewEvent().getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the text of the resource named name of type type and runs it in the shareable view's
     * event view.
     */
    public static void runScriptResource(String name, String type) {
        FzView view = shareableView;
        if (view == null) {
            logger.log(Level.WARNING, "runScriptResource: no shareable view");
            return;
        }
        Resources resources = view.getResources();
        // getIdentifier returns 0 for an unknown name. openRawResource(0) then throws
        // Resources.NotFoundException, which the catch below logs.
        int id = resources.getIdentifier(name, type, view.getContext().getPackageName());
        // try-with-resources closes the stream even when the read fails.
        try (InputStream in = resources.openRawResource(id)) {
            // The whole resource is read as UTF-8 text before it is passed to dispatchScript.
            view.getControllerEvent().dispatchScript(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException | Resources.NotFoundException e) {
            logger.log(Level.SEVERE, "runScriptResource: can't read " + type + "/" + name, e);
        }
    }
}
