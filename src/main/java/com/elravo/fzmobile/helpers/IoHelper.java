/*
 * Keeps string values in the app's private shared preferences file "default" and stores
 * Serializable objects there as strings. saveObject serialises an object with Java serialization,
 * turns every byte into two letters and writes the result under "object_" plus the name.
 * loadObject reverses these steps, and removeObject deletes the key. Writes and removals are
 * synchronized on the class and use commit(), so the change is saved before they return.
 */
package com.elravo.fzmobile.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IoHelper {

	private static final Logger logger = Logger.getLogger("IOHelper");

	private static String SHARED_PREFERENCES_NAME = "default";

	private static String OBJECT_PREFERENCES_PREFIX = "object_";

	public static String getProperty(Context context, String name,
			String defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, 0);
		return prefs.getString(name, defaultValue);
	}

	public static <T extends Serializable> T loadObject(Context context,
			String objectName) throws IOException, ClassNotFoundException {
		String dataStr = getProperty(context, OBJECT_PREFERENCES_PREFIX
				+ objectName, null);
		// A missing key and an empty string both count as absent; FileNotFoundException is an
		// IOException, so callers that catch IOException also see this case.
		if ((dataStr == null) || (dataStr.equals(""))) {
			throw new FileNotFoundException("Object " + objectName
					+ " not found");
		}

		try {
			// Each byte is stored as two characters 'a'..'p' (high nibble, low nibble)
			byte data[] = new byte[dataStr.length() / 2];
			for (int i = 0; i < dataStr.length(); i += 2) {
				// Example: "pp" decodes as 15 << 4 = 240, which becomes -16 as a byte, plus 15
				// gives -1, the byte 0xFF; "da" gives 0x30.
				data[i / 2] = (byte) ((dataStr.charAt(i) - 'a') << 4);
				data[i / 2] += (byte) ((dataStr.charAt(i + 1) - 'a') + 0);
			}
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			ObjectInputStream objStream = new ObjectInputStream(in);
			// The cast is unchecked, so a stored object of another type only fails where the
			// caller uses the result as T.
			T object = (T) objStream.readObject();
			objStream.close();
			return object;
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Unable to load object", e);
			throw e;
		} catch (ClassNotFoundException e) {
			logger.log(Level.SEVERE, "Unable to load object", e);
			throw e;
		}
	}

	public static void removeObject(Context context, String objectName) {
		removeProperty(context, OBJECT_PREFERENCES_PREFIX + objectName);
	}

	public static synchronized void removeProperty(Context context, String name) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(name);
		editor.commit();
	}

	public static void saveObject(Context context, String objectName,
			Serializable object) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream objStream = new ObjectOutputStream(out);
			objStream.writeObject(object);
			objStream.close();
			byte data[] = out.toByteArray();
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < data.length; ++i) {
				// The & 0xf drops the sign bits that >> copies in for negative bytes, which keeps
				// each nibble in 0..15 and each letter in 'a'..'p'.
				buffer.append((char) ((((data[i] >> 4) & 0xf) + 'a')));
				buffer.append((char) (((data[i] & 0xf) + 'a')));
			}
			setProperty(context, OBJECT_PREFERENCES_PREFIX + objectName,
					buffer.toString());
		} catch (IOException e) {
			// Failures are only logged and nothing is written, so any value stored earlier under
			// the same name stays and loadObject still returns it.
			logger.log(Level.SEVERE, "Unable to save object", e);
		}
	}

	public static synchronized void setProperty(Context context, String name, String value) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, value);
		editor.commit();
	}
}
