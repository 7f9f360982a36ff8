/*
 * Round-trips IoHelper's storage against the Robolectric application context. A property is
 * readable after it is set and reads as null after removal. A saved list loads back equal, and
 * loading an object after removeObject throws FileNotFoundException.
 */
package com.elravo.fzmobile.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IoHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void propertiesAreSetReadAndRemoved() {
        IoHelper.setProperty(context, "key", "value");
        assertEquals("value", IoHelper.getProperty(context, "key", null));
        IoHelper.removeProperty(context, "key");
        assertNull(IoHelper.getProperty(context, "key", null));
    }

    @Test
    public void objectIsSavedAndLoadedBack() throws Exception {
        // The second element holds a character outside ASCII, so equality also shows that
        // non-ASCII text survives the save and load.
        ArrayList<String> saved = new ArrayList<String>(Arrays.asList("a", "b\u00ff"));
        IoHelper.saveObject(context, "list", saved);
        ArrayList<String> loaded = IoHelper.loadObject(context, "list");
        assertEquals(saved, loaded);
    }

    /**
     * The save runs first so the file surely existed; the test passes only if loadObject throws
     * after removeObject.
     */
    @Test(expected = FileNotFoundException.class)
    public void removedObjectIsNotFound() throws Exception {
        IoHelper.saveObject(context, "list", new ArrayList<String>());
        IoHelper.removeObject(context, "list");
        IoHelper.loadObject(context, "list");
    }
}
