/*
 * Static state tracks the current playback and hands out ids. load stops any current playback,
 * prepares a new MediaPlayer synchronously from an asset slice, makes it current and starts it. A
 * player gets a display only once its SurfaceView exists, through surfaceCreated. On completion
 * the player and surface are released and native is told on the handler's thread.
 */
package com.engine;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * One music or video playback. Only one plays at a time: the last loaded is the current one, and
 * completion is reported to native under its id.
 */
public class Media implements MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

	/**
	 * Ids start at 1 and grow by one per successful load only, since the constructor runs after
	 * prepare succeeds; they are never reused.
	 */
	private static int nextId = 1;
	private static Media current;

	public final int id;
	private final MediaPlayer player;
	private final Handler handler;
	private final ViewGroup parent;
	private SurfaceView surface;

	private Media(Activity activity, MediaPlayer player, Handler handler, ViewGroup parent) {
		this.id = nextId++;
		this.player = player;
		this.handler = handler;
		this.parent = parent;
		if (parent != null) {
			surface = new SurfaceView(activity);
			surface.getHolder().addCallback(this);
			parent.addView(surface);
		}
	}

	/**
	 * Starts playing the descriptor's slice, with a video surface in parent when one is given.
	 * Returns null when it can't be opened.
	 */
	public static Media load(Activity activity, AssetFileDescriptor fd, Handler handler, ViewGroup parent) {
		// Even a load that then fails has already stopped the previous playback.
		stopCurrent();
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			// The player keeps its own reference to the data, so the descriptor can be closed
			// before prepare.
			fd.close();
			player.prepare();
		} catch (IOException | RuntimeException e) {
			Log.Error("Media.load failed: " + e);
			player.release();
			return null;
		}
		current = new Media(activity, player, handler, parent);
		player.setOnCompletionListener(current);
		player.start();
		return current;
	}

	public static void stopCurrent() {
		if (current != null) {
			current.release();
		}
	}

	private void release() {
		// Clears the static slot only if it still points here, so an older playback finishing
		// can't clear a newer one.
		if (current == this) {
			current = null;
		}
		player.release();
		if (surface != null) {
			parent.removeView(surface);
			surface = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		release();
		// Native is called through the handler, so it runs on that handler's thread whatever
		// thread delivered completion; id is final and still valid after release.
		handler.post(new Runnable() {
			@Override
			public void run() {
				JniWrapper.nativeMediaComplete(id);
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The display is set only here, so video appears once the surface is created; loads with a
		// null parent make no surface and play sound only.
		player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
