/*
 * Robolectric shadow for JniWrapper's native methods, active in tests that list it in @Config.
 * Each native call becomes one text line in a shared static list: the method name, then chosen
 * arguments separated by single spaces. Tests read that list with calls() or called(). The static
 * list and JniWrapper's resumed and rendering flags outlive a test, so reset clears them, both as
 * Robolectric's resetter and when called from @Before.
 */
package com.b;

import com.engine.JniWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Records the native engine's calls, one line each, and resets JniWrapper's flags after a test.
 */
@Implements(JniWrapper.class)
public class ShadowJniWrapper {

    /**
     * Guarded by the class lock through the synchronized methods, because HTTP results are
     * recorded from threads other than the test's.
     */
    static final List<String> calls = new ArrayList<String>();

    /**
     * null parts print as null; Object arrays such as String[] print in Arrays.toString form.
     * Primitive arrays aren't Object[], so callers convert those themselves.
     */
    static synchronized void record(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            // The first part gets no leading space, so a line with one part is just the method
            // name.
            line.append(line.length() == 0 ? "" : " ").append(part instanceof Object[] ? Arrays.toString((Object[]) part) : part);
        }
        calls.add(line.toString());
    }

    /**
     * Returns a copy, so callers can iterate while other threads keep recording.
     */
    static synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    /**
     * A prefix match, so called("nativeDraw") matches any line starting with that text.
     */
    public static synchronized boolean called(String prefix) {
        return calls.stream().anyMatch(call -> call.startsWith(prefix));
    }

    /**
     * Robolectric calls this after each test; tests also call it before building an activity, to
     * drop calls left by earlier work.
     */
    @Resetter
    public static synchronized void reset() {
        calls.clear();
        // The flags are set through reflection, by name, on JniWrapper's static fields.
        ReflectionHelpers.setStaticField(JniWrapper.class, "resumed", false);
        ReflectionHelpers.setStaticField(JniWrapper.class, "rendering", false);
    }

    @Implementation
    protected static void nativeConstruct(android.app.Activity activity, String apkPath, String obbPath, long mediaOffset,
            long mediaLength, String internalPath, String externalPath, String version, String language, String platform) {
        // Only version, language, platform and OBB path are kept, in that order; the other paths
        // and the media offsets are dropped.
        record("nativeConstruct", version, language, platform, obbPath);
    }

    @Implementation
    protected static void nativePause() { record("nativePause"); }

    @Implementation
    protected static void nativeResume() { record("nativeResume"); }

    @Implementation
    protected static void nativePauseRender() { record("nativePauseRender"); }

    @Implementation
    protected static void nativeResumeRender(float width, float height, float dpi, float fps) {
        // dpi and fps are not recorded.
        record("nativeResumeRender", width, height);
    }

    @Implementation
    protected static void nativeDraw() { record("nativeDraw"); }

    @Implementation
    protected static void nativeInput(long eventTime, int[] ids, float[] x, float[] y) {
        // Only the first three ids and the first pointer's coordinates are kept; copyOf pads with
        // zeros when fewer than three ids are passed.
        record("nativeInput", Arrays.toString(Arrays.copyOf(ids, 3)), x[0], y[0]);
    }

    @Implementation
    protected static void nativeBack() { record("nativeBack"); }

    @Implementation
    protected static void nativeConsole(String line) { record("nativeConsole", line); }

    @Implementation
    protected static void nativeInputText(boolean success, String text) { record("nativeInputText", success, text); }

    @Implementation
    protected static void nativeHttpResponse(int requestId, boolean success, String response) {
        record("nativeHttpResponse", requestId, success, response);
    }

    @Implementation
    protected static void nativeHttpDownload(boolean success, String url, String filePath) {
        // The file path is left out; only success and url are recorded.
        record("nativeHttpDownload", success, url);
    }

    @Implementation
    protected static void nativeHttpDownloadProgress(String url, int downloadedSize, int totalSize) {
        // The url is left out, so a line reads as, for example, nativeHttpDownloadProgress 5 5.
        record("nativeHttpDownloadProgress", downloadedSize, totalSize);
    }

    @Implementation
    protected static void nativeTimer(int id) { record("nativeTimer", id); }

    @Implementation
    protected static void nativeMediaComplete(int mediaId) { record("nativeMediaComplete", mediaId); }

    @Implementation
    protected static void nativeRestart() { record("nativeRestart"); }

    @Implementation
    protected static boolean nativeBilling(boolean success, String productId, String orderId, String token) {
        record("nativeBilling", success, productId, orderId, token);
        // Always reports the purchase as handled.
        return true;
    }

    @Implementation
    protected static void nativeBillingInfo(boolean success, String[] billingIds, String[] productIds, String[] prices, float[] pricesMicro) {
        // The float array is converted here; the three String arrays are converted by record.
        record("nativeBillingInfo", success, billingIds, productIds, prices, Arrays.toString(pricesMicro));
    }
}
