/*
 * Hosts a native game engine: onCreate(GamePlatform, Bundle) loads the native library, builds a
 * FrameLayout holding the GL surface and input panel, sets up audio and HTTP helpers, and passes
 * this activity with paths and media offsets to nativeConstruct. The public methods after onSignal
 * form a service surface handed to native code through that activity reference. Lifecycle events
 * go to JniWrapper first; onPause blocks until a runnable has run on the GL thread before pausing
 * the surface. UI changes from other threads go through runOnUiThread or the handler made in
 * onCreate.
 */
package com.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.engine.twitter.Twitter;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class GameActivity extends Activity {
    
    GLSurfaceView glView;
    protected ViewGroup rootLayout;
    Console console;
    private InputPanel inputPanel;
    private TextView copyrightView;
    private GamePlatform platform;
    private Handler handler;
    private SoundPool soundPool;
    private Vibrator vibrator;
    private Twitter twitter;
    
    /**
     * onPause queues this on the GL thread and then waits on its monitor, so the pause only
     * proceeds after it is notified.
     */
    final Runnable pauseRunnable = new PauseSignalRunnable(this);
    
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    	// Long-pressing Back opens the console only after createConsole() has made one.
    	if (console != null && keyCode == KeyEvent.KEYCODE_BACK) {
			console.show();
	    	return true;
    	}
    	return super.onKeyLongPress(keyCode, event);
    }
    
    @Override
    public void onBackPressed() {
    	// Back closes the console first, then the input panel, and reaches native code only when
    	// neither was showing.
    	if (console != null && console.isVisible()) {
			console.hide();
    	} else {
	    	if (!inputPanel.hideIfShowing()) {
	    		JniWrapper.nativeBack();
	    	}
    	}
    }
    
    /**
     * An overload, not the framework callback: a subclass must call it from its own onCreate with
     * its platform, and it calls super.onCreate itself.
     */
    public void onCreate(GamePlatform gamePlatform, Bundle savedInstanceState) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
        	StrictMode.enableDefaults();
        }
        super.onCreate(savedInstanceState);
        Log.Info("GameActivity.onCreate");
        
        platform = gamePlatform;
        handler = new Handler();
        
        // Loads the native library, so it must come before any native call, including
        // nativeConstruct below.
        JniWrapper.init();
        
        setRequestedOrientation(platform.getOrientation());
		rootLayout = new FrameLayout(this);
        setContentView(rootLayout);
        glView = new CustomGLSurface(this);
        rootLayout.addView(glView);
        
        inputPanel = new InputPanel(this, rootLayout);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // At most four sounds play at once on the music stream, which the volume keys also
        // control.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        
        // Stays "unknown" when the package lookup fails.
        String versionName = "unknown";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {			
		}
		
		// Both stay 0 when media.mp4 cannot be opened, and native code receives those zeros.
		long mediaOffset = 0;
		long mediaLength = 0;
		try {
			AssetFileDescriptor fd = platform.openFileDescriptor("media.mp4");
			mediaOffset = fd.getStartOffset();
			mediaLength = fd.getLength();
			fd.close();
		} catch (IOException e) {
            Log.Error("Media archive open file descriptor failed");
		}
		
		HttpClientAsync.init();
		HttpFileAsync.init();
		twitter = new Twitter(this);

        JniWrapper.nativeConstruct(this, getPackageCodePath(), platform.getDataFileName(), mediaOffset, mediaLength, 
        		getFilesDir().getAbsolutePath(), getCacheDir().getAbsolutePath(), versionName, 
        		Locale.getDefault().getLanguage(), platform.getSystemName());
    }
    
    @Override
	public void onDestroy() {
		Log.Info("GameActivity.onDestroy");
		// Native teardown runs before the framework's. When finishing, the process exits, so the
		// next launch starts with fresh native and static state.
		JniWrapper.nativeDestroy();
		super.onDestroy();
		
		if (isFinishing()) {
			System.exit(0);
		}
	}

	@Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	twitter.onNewIntent(intent);
    }
    
	@Override
	protected void onPause() {
		Log.Info("GameActivity.onPause");
		
    	// Native pause and media stop happen before the framework pause and before the GL thread
    	// is synchronised.
    	JniWrapper.onPause();
        Media.stopCurrent();
        super.onPause();
        
		// The monitor is held from queueing until wait() releases it, so a runnable that locks it
		// to notify cannot do so before the wait starts.
		synchronized (pauseRunnable) {
        	glView.queueEvent(pauseRunnable);
        	try {
        		pauseRunnable.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    	// The GL surface is paused only after the queued runnable has finished on the GL thread.
    	glView.onPause();
    }

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onResume() {
		Log.Info("GameActivity.onResume");
		
		super.onResume();
    	glView.onResume();
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		// Low-profile mode dims the system bars. The flag exists only from Honeycomb on.
    		glView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    	}
	}
	
    public void onSignal(int signal) {
    	// Turns a native signal number into a Java exception, e.g. 11 gives "sigaction(11)".
    	throw new RuntimeException(String.format("sigaction(%d)", signal));
    }
	
	public void addConsole(String message) {
		if (console != null) {
			// Views may only be changed on the UI thread. Messages are dropped while no console
			// exists.
			runOnUiThread(new ConsoleLogRunnable(this, message));
		}
	}
	
	public void cancelAllNotifications() {		
		Notifications.cancel(this);
	}
	
	public void composeEmail(String email, String subject) {
		String uri = "mailto:" + email;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// On API 21 and later, NEW_DOCUMENT opens the target as a separate task in recents.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		startActivity(intent);
	}
	
	public void copyToClipboard(String text) {
		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		if (clipboard != null) {
			clipboard.setText(text);
		}
	}
	
	public void createConsole() {
		if (console == null) {
			console = new Console(this, rootLayout);
		}
	}
	
	public HttpParam createHttpParam(String name, String value) {
		return new HttpParam(name, value);
	}
	
	public void createNotification(String title, String message, long at, int id) {
		Notifications.set(this, platform.getDrawableIcon(), title, message, at);
	}
	
	public Timer createTimer() {
		return new Timer(this);
	}

	public String createUUID() {
		return UUID.randomUUID().toString();
	}
	
	public void doRestart() {
		// Posted through the handler created on the UI thread in onCreate, so the restart runs
		// there.
		postOnUiThread(new RestartRunnable(this));
	}
	
	public void downloadHttpFile(String url, String filePath) {
		HttpFileAsync.download(url, filePath);
	}
	
	public long elapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	public void exit() {
		finish();
	}	
	
	public void flurryEvent(String e, Map<String, String> params) {
		com.analytics.events.EventTracker.logEvent(e, params);
	}
	
	public void flurryEvent(String e) {
		com.analytics.events.EventTracker.logEvent(e);
	}

	public Twitter getTwitter() {
		return twitter;
	}
	
	public boolean hasMultitouchFeature() {
		PackageManager packageManager = getPackageManager();
		return packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}
	
	public boolean isApplicationPageAvailable() {
		return platform.getApplicationAddress() != null;
	}
	
	public boolean isAuthorPageAvailable() {
		return platform.getAuthorAddress() != null;
	}
	
	public Media loadMusic(String path) {
		Media m;
		try {
	        // Returns null when the file cannot be opened. Music gets no view, unlike loadVideo,
	        // which passes rootLayout.
	        m = Media.load(this, platform.openFileDescriptor(path), handler, null);
		} catch (IOException e) {
			m = null;
		}
		return m;
	}
	
	public int loadSound(String path) {
		int id;
        try {
			AssetFileDescriptor fd = platform.openFileDescriptor(path);
			// Priority 1. The descriptor's offset and length let the sound sit inside a larger
			// file. On an IOException the caller receives 0 instead of a pool id.
			id = soundPool.load(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength(), 1);
			fd.close();
		} catch (IOException e) {
			id = 0;
		}
		return id;
	}
	
	public Media loadVideo(String path) {
		Media m;
		try {
	        m = Media.load(this, platform.openFileDescriptor(path), handler, rootLayout);
		} catch (IOException e) {
			m = null;
		}
		return m;
	}
	
	public void openAddress(String address) {
		if (address != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			startActivity(intent);
		}
	}
	
	public void openApplication(String applicationId) {
		PackageManager pm = getPackageManager();
		boolean installed;
		// An installed app with a launcher activity is launched directly. Otherwise its store page
		// opens through a market URI.
		try {
			pm.getPackageInfo(applicationId, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		// getLaunchIntentForPackage gives null for an app with no launcher activity, which then
		// falls back to the store page.
		Intent intent = installed ? pm.getLaunchIntentForPackage(applicationId) : null;
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			startActivity(intent);
		} else {
			String address = "market://details?id=" + applicationId;
			openAddress(address);
		}
	}
	
	public void openFacebookPage(String name, String pageId) {
		String uri;
        try {
        	PackageManager packageManager = getPackageManager();
			// Succeeds only when the Facebook app is installed. Any exception falls back to the
			// web page by name.
			packageManager.getPackageInfo("com.facebook.katana", 0);
			uri = "fb://profile/" + pageId;
		} catch (Exception e) { 
			uri = "https://www.facebook.com/" + name;
		}
		openAddress(uri);
	}
	
	public void playSound(int id) {
		// Full left and right volume, priority 0, no loop, normal rate.
		soundPool.play(id, 1, 1, 0, 0, 1);
	}
	
	public void postOnUiThread(Runnable runnable) {
		handler.post(runnable);
	}
	
	public void requestRender() {
		glView.requestRender();
	}
	
	public int sendHttpRequest(String url, String json) {
		return HttpClientAsync.sendRequest(url, json);
	}
	
	public int sendHttpRequest(String url, HttpParam[] params) {
		return HttpClientAsync.sendRequest(url, params);
	}
	
	public void setSteadyRender(boolean enabled) {
		// In WHEN_DIRTY mode, frames are drawn only after requestRender().
		glView.setRenderMode(enabled ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	
	public void showApplicationPage() {
		openAddress(platform.getApplicationAddress());
	}
	
	public void showAuthorPage() {
		openAddress(platform.getAuthorAddress());
	}
	
	public void showCopyright(boolean visible, String message) {		
		if (copyrightView != null) {
			rootLayout.removeView(copyrightView);
			copyrightView = null;
		}		
		if (visible) {
			copyrightView = new TextView(this);
			copyrightView.setText(message);
			copyrightView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
			copyrightView.setTextColor(Color.WHITE);
			copyrightView.setTypeface(null, Typeface.BOLD);
			copyrightView.setShadowLayer(3, 0, 0, Color.BLACK);
			copyrightView.setPadding(5, 5, 5, 5);
			// Wraps its text and sits in the top-right corner over the GL surface.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
			rootLayout.addView(copyrightView, layoutParams);
		}
	}
	
	public void showInputPanel(String text) {		
		inputPanel.setText(text);
		inputPanel.show();
	}
	
	public void unloadSound(int id) {
		soundPool.unload(id);
	}
	
	public void vibrate() {
		if (vibrator != null) {
	        // Vibrates for 400 ms when the device has a vibrator service.
	        vibrator.vibrate(400);
		}
	}
}
