/*
 * EGL config chooser built from fixed minimum sizes: the constructor packs them into an EGL
 * attribute list once, and chooseConfig asks EGL for a single match each time the surface needs a
 * config.
 */
package com.engine;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the first OpenGL ES 2 config with at least the given channel, depth and stencil sizes.
 */
public class ColorConfigChooser implements GLSurfaceView.EGLConfigChooser {

	/**
	 * Renderable-type bit for OpenGL ES 2, which EGL10 has no constant for.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private final int[] attributes;

	public ColorConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
		// Key and value pairs that must end with EGL_NONE; EGL treats each size as a minimum, so
		// larger channels can still match.
		attributes = new int[] { EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue,
				EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		// Only one slot is asked for, so EGL's first ranked match wins; a failed call or zero
		// matches throws rather than handing null back to GLSurfaceView.
		if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) {
			throw new IllegalArgumentException("No EGL config matches");
		}
		return configs[0];
	}
}
