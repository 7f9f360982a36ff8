/*
 * Unit-tests MainActivity's bridge to the native engine under Robolectric, with JniWrapper's
 * native methods replaced by ShadowJniWrapper. Each test reads the ordered call lines it recorded.
 * Index 0 is always nativeConstruct from setup, so expected sublists start at 1. Screen checks go
 * through root(), whose children in order are the GL surface, the input panel, then views added
 * later, such as the console. GameRenderer is driven by hand, because no real GL thread runs here.
 */
package com.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.engine.GameRenderer;
import com.engine.Media;
import com.engine.Timer;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJniWrapper.class)
public class MainActivityTest {

    /**
     * Kept so tests can pause and resume the same activity instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        ShadowJniWrapper.reset();
        // setup runs create, start and resume, so every test begins with a resumed activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * A test that called exit leaves the activity finishing, and pausing it again is skipped.
     */
    @After
    public void pause() {
        if (!activity.isFinishing()) {
            controller.pause();
        }
    }

    /**
     * The first child of the content frame is the activity's own root layout.
     */
    private ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Depth-first search that includes view itself; subclasses match too, so searching for
     * TextView also returns EditTexts and Buttons.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * get throws if no button has exactly this text, which fails the test.
     */
    private Button button(String text) {
        return find(root(), Button.class).stream().filter(b -> b.getText().toString().equals(text)).findFirst().get();
    }

    /**
     * A surface change with any size is enough to set the engine's rendering and resumed state.
     */
    private void startRendering() {
        new GameRenderer(activity).onSurfaceChanged(null, 800, 480);
    }

    @Test
    public void launchBuildsTheScreenAndConstructsTheEngine() {
        assertTrue(root().getChildAt(0) instanceof GLSurfaceView);
        assertEquals(View.GONE, root().getChildAt(1).getVisibility());
        assertEquals(1, find(root().getChildAt(1), EditText.class).size());
        // nativeConstruct is recorded as version, language, platform and OBB path; the OBB path is
        // built from external storage, the package name and a version number of 1.
        assertEquals("nativeConstruct 1.0 " + Locale.getDefault().getLanguage() + " android "
                + Environment.getExternalStorageDirectory() + "/Android/obb/com.b/main.1.com.b.obb", ShadowJniWrapper.calls().get(0));
    }

    @Test
    public void renderingStartsOnSurfaceChangeAndDrawsFrames() {
        GameRenderer renderer = new GameRenderer(activity);
        renderer.onDrawFrame(null);
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onDrawFrame(null);
        // The draw before any surface records nothing, and the second surface change adds nothing
        // after the first. That leaves exactly resumeRender, resume and draw after
        // nativeConstruct.
        assertEquals(List.of("nativeResumeRender 800.0 480.0", "nativeResume", "nativeDraw"), ShadowJniWrapper.calls().subList(1, 4));
        // A total of 4 shows that neither the early draw nor the repeated surface change made a
        // call.
        assertEquals(4, ShadowJniWrapper.calls().size());
    }

    @Test
    public void pauseSignalsTheGlThreadAndResumeNeedsANewSurface() {
        startRendering();
        controller.pause();
        // Indexes 1 and 2 are startRendering's resumeRender and resume, so the pause calls land at
        // 3 and 4.
        assertEquals(List.of("nativePause", "nativePauseRender"), ShadowJniWrapper.calls().subList(3, 5));
        controller.resume();
        new GameRenderer(activity).onDrawFrame(null);
        // After resume but before a new surface, drawing is skipped.
        assertFalse(ShadowJniWrapper.called("nativeDraw"));
        startRendering();
        // controller.resume recorded nothing, so the new surface's resumeRender is at 5 and
        // nativeResume at 6.
        assertEquals("nativeResume", ShadowJniWrapper.calls().get(6));
    }

    @Test
    public void touchSendsPointerStates() {
        View gl = root().getChildAt(0);
        gl.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_DOWN, 5, 6, 0));
        gl.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 7, 8, 0));
        gl.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 7, 8, 0));
        // The first entry of the recorded id array is 1 for down, 3 for move and 2 for up, each
        // with that event's coordinates.
        assertEquals(List.of("nativeInput [1, 0, 0] 5.0 6.0", "nativeInput [3, 0, 0] 7.0 8.0", "nativeInput [2, 0, 0] 7.0 8.0"),
                ShadowJniWrapper.calls().subList(1, 4));
    }

    @Test
    public void backHidesConsoleThenInputPanelThenGoesToNative() {
        activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Without a console, a long back press adds no view: still just the GL surface and the
        // input panel.
        assertEquals(2, root().getChildCount());
        activity.createConsole();
        activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Once a console exists, a long back press shows it as the third child.
        View console = root().getChildAt(2);
        assertEquals(View.VISIBLE, console.getVisibility());
        activity.showInputPanel("typed");
        activity.onBackPressed();
        assertEquals(View.GONE, console.getVisibility());
        // The first back only hides the console; the engine hears nothing yet.
        assertEquals(1, ShadowJniWrapper.calls().size());
        activity.onBackPressed();
        // The second back closes the input panel and reports the typed text with success false.
        assertEquals(View.GONE, root().getChildAt(1).getVisibility());
        activity.onBackPressed();
        // Only the third back, with nothing left to close, reaches the engine as nativeBack.
        assertEquals(List.of("nativeInputText false typed", "nativeBack"), ShadowJniWrapper.calls().subList(1, 3));
    }

    @Test
    public void consoleLogsExecutesClearsScrollsAndHides() {
        activity.createConsole();
        activity.createConsole();
        // A second createConsole adds no second console.
        assertEquals(3, root().getChildCount());
        activity.addConsole("first\n");
        activity.addConsole("second\n");
        // Console text appears only after the main looper runs.
        ShadowLooper.idleMainLooper();
        // The exact-class filter skips the console's EditText and Buttons, which are TextView
        // subclasses.
        TextView log = find(root().getChildAt(2), TextView.class).stream().filter(v -> v.getClass() == TextView.class).findFirst().get();
        // Newer lines go on top, so "second" comes before "first".
        assertEquals("second\nfirst\n", log.getText().toString());

        EditText input = find(root().getChildAt(2), EditText.class).get(0);
        input.setText("god mode");
        button("Exec").performClick();
        assertEquals("nativeConsole god mode", ShadowJniWrapper.calls().get(1));
        // Exec sends the input line to nativeConsole and then empties the field.
        assertEquals("", input.getText().toString());

        // P+ and P- are only required to run without throwing.
        button("P+").performClick();
        button("P-").performClick();
        button("Clear").performClick();
        assertEquals("", log.getText().toString());
        // The console is made visible first, so the next assertion shows the effect of Hide.
        root().getChildAt(2).setVisibility(View.VISIBLE);
        button("Hide").performClick();
        assertEquals(View.GONE, root().getChildAt(2).getVisibility());
    }

    @Test
    public void inputPanelDoneSendsText() {
        activity.showInputPanel("name");
        EditText field = find(root().getChildAt(1), EditText.class).get(0);
        assertEquals(View.VISIBLE, root().getChildAt(1).getVisibility());
        field.setText("player");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, root().getChildAt(1).getVisibility());
        // The Done action closes the panel and reports the text with success true.
        assertEquals("nativeInputText true player", ShadowJniWrapper.calls().get(1));
        activity.onBackPressed();
        // With the panel already closed, back goes straight to the engine.
        assertEquals("nativeBack", ShadowJniWrapper.calls().get(2));
    }

    @Test
    public void timerTicksOnlyWhileResumed() {
        Timer timer = activity.createTimer();
        // Timer 7 with a 100 ms period starts before the engine is resumed.
        timer.start(7, 100);
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        startRendering();
        // Of the first 150 ms, nothing ticks, because rendering hasn't started. During 150 to 350
        // ms the ticks at 200 and 300 fire. After the pause at 350 none fire, giving the count of
        // 2.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        controller.pause();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        timer.stop();
        assertEquals(2, ShadowJniWrapper.calls().stream().filter(c -> c.equals("nativeTimer 7")).count());
    }

    @Test
    public void soundsLoadPlayAndUnload() {
        // An asset that can't be loaded gives id 0.
        assertEquals(0, activity.loadSound("missing.ogg"));
        int id = activity.loadSound("sound.ogg");
        activity.playSound(id);
        // Playing and unloading are only required not to throw.
        activity.unloadSound(id);
    }

    @Test
    public void mediaPlaysCompletesAndStopsOnPause() {
        // Every media source gets a 100 ms duration and no preparation delay, so 200 ms of looper
        // time passes its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        assertNull(activity.loadMusic("missing.ogg"));
        Media music = activity.loadMusic("music.ogg");
        assertNotNull(music);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Completion is reported with the Media's own id.
        assertTrue(ShadowJniWrapper.called("nativeMediaComplete " + music.id));

        int children = root().getChildCount();
        Media video = activity.loadVideo("music.ogg");
        assertEquals(children + 1, root().getChildCount());
        controller.pause();
        // Pausing removes the video's view again.
        assertEquals(children, root().getChildCount());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // A video stopped by the pause never reports completion, even after its duration has
        // passed.
        assertFalse(ShadowJniWrapper.called("nativeMediaComplete " + video.id));
    }

    @Test
    public void notificationShowsAtItsTimeAndIsCancelled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        long at = System.currentTimeMillis() + 60000;
        activity.createNotification("Title", "Come back", at, 1);
        activity.createNotification("Later", "Still here", at + 60000, 2);
        // Of two pending alarms, the earlier notification's time comes first.
        assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // Firing the alarm posts a notification carrying the title given to createNotification.
        assertEquals("Title", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));

        activity.cancelAllNotifications();
        // cancelAllNotifications clears both the pending alarm and the posted notification.
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pagesApplicationsAndAddressesOpen() {
        assertTrue(activity.isApplicationPageAvailable());
        activity.showApplicationPage();
        assertEquals(Uri.parse("market://details?id=com.b"), nextStarted().getData());
        assertFalse(activity.isAuthorPageAvailable());
        activity.showAuthorPage();
        // The author page is unavailable, and asking for it starts nothing.
        assertNull(nextStarted());
        activity.openApplication("com.b");
        // Opening the game's own package launches MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.openApplication("com.other");
        // A package that isn't installed opens its market page instead.
        assertEquals(Uri.parse("market://details?id=com.other"), nextStarted().getData());
        activity.openFacebookPage("game", "42");
        assertEquals(Uri.parse("https://www.facebook.com/game"), nextStarted().getData());
        activity.composeEmail("help@example.com", "Hi");
        Intent mail = nextStarted();
        assertEquals(Uri.parse("mailto:help@example.com"), mail.getData());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void deviceCalls() {
        activity.copyToClipboard("code");
        assertEquals("code", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        activity.vibrate();
        // vibrate uses a fixed 400 ms.
        assertEquals(400, ((ShadowVibrator) shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE))).getMilliseconds());
        assertNotEquals(activity.createUUID(), activity.createUUID());
        // The Robolectric clock doesn't advance between the two reads, so the values match
        // exactly.
        assertEquals(SystemClock.elapsedRealtime(), activity.elapsedRealtime());
        assertFalse(activity.hasMultitouchFeature());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        assertTrue(activity.hasMultitouchFeature());

        int children = root().getChildCount();
        activity.showCopyright(true, "(c) Game");
        activity.showCopyright(true, "(c) Game 2");
        assertEquals("(c) Game 2", ((TextView) root().getChildAt(children)).getText().toString());
        activity.showCopyright(false, null);
        // Hiding removes the view, restoring the child count.
        assertEquals(children, root().getChildCount());

        GLSurfaceView gl = (GLSurfaceView) root().getChildAt(0);
        activity.setSteadyRender(false);
        // Steady render off maps to render-when-dirty; on maps to continuous rendering.
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, gl.getRenderMode());
        activity.setSteadyRender(true);
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, gl.getRenderMode());
        activity.requestRender();

        activity.doRestart();
        // The restart reaches the engine only after the main looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowJniWrapper.called("nativeRestart"));
        controller.pause();
        // exit finishes the activity, so the @After pause is skipped.
        activity.exit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void analyticsAndTwitterGetTheirCalls() {
        activity.flurryEvent("level_up");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("level", "3");
        activity.flurryEvent("level_up", params);
        activity.reportEventGA("tutorial", 2);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://twitter?oauth_verifier=v")));
        List<String> messages = new ArrayList<String>();
        ShadowLog.getLogsForTag("GameEngine").forEach(item -> messages.add(item.msg));
        // Events and the Twitter intent are checked through lines logged under the GameEngine tag;
        // parameter maps print in Map.toString form, and reportEventGA's number appears under the
        // key value.
        assertTrue(messages.contains("EventTracker.logEvent level_up"));
        assertTrue(messages.contains("EventTracker.logEvent level_up {level=3}"));
        assertTrue(messages.contains("EventTracker.logEvent tutorial {value=2}"));
        assertTrue(messages.contains("Twitter.onNewIntent data: game://twitter?oauth_verifier=v"));
    }
}
