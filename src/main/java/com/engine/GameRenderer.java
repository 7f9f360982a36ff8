/*
 * Renderer that forwards surface size and display data to native and hands every frame to
 * JniWrapper.onDraw.
 */
package com.engine;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs on the GL thread: a surface change starts rendering and resumes the game, and each frame
 * is drawn by native.
 */
public class GameRenderer implements GLSurfaceView.Renderer {

	private final Activity activity;

	public GameRenderer(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Density and refresh rate are read again on every surface change, so a rotation or
		// display change passes fresh values to native.
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		float fps = activity.getWindowManager().getDefaultDisplay().getRefreshRate();
		JniWrapper.onResumeRender(width, height, metrics.densityDpi, fps);
		// Rendering is set up before the game resumes, and both happen before the next
		// onDrawFrame.
		JniWrapper.onResume();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		JniWrapper.onDraw();
	}
}
