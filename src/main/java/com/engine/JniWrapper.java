/*
 * Static bridge to the native "hal" library. Two flags order the native lifecycle: a resume
 * reaches native code only while rendering is active and not already resumed; render resumes only
 * while neither flag is set; drawing needs rendering; timers need resumed. init() must run before
 * any native method is called.
 */
package com.engine;

import android.app.Activity;

public class JniWrapper {

	/**
	 * Process-wide and unsynchronised, so they are read and written from whichever thread calls
	 * the wrappers.
	 */
	private static boolean resumed = false;
	private static boolean rendering = false;
	
	public static void init() {
		// Loads libhal.so. Any native method called before this fails with UnsatisfiedLinkError.
		System.loadLibrary("hal");
		final String tag = Log.getTag();
		nativeInit(tag);
	}
	
	public static void onDraw() {
		if (rendering) {
			nativeDraw();
		}
	}
	
    public static void onPause() {
    	// Clears resumed and calls native pause every time, even when already paused.
    	resumed = false;
    	nativePause();
    }
    
	public static void onResume() {
    	// E.g. onResume() before onResumeRender() does nothing, so it must be called again once
    	// rendering has started.
    	if (!resumed) {
	    	if (rendering) {
				resumed = true;
				nativeResume();
			}
    	}
    }
	
    public static void onPauseRender() {
    	// Leaves resumed as it is, so onResumeRender stays blocked until onPause clears resumed.
    	rendering = false;
    	nativePauseRender();
    }
    
    public static void onRestart() {
    	nativeRestart();
    }
    
	public static void onResumeRender(float width, float height, float dpi, float fps) {
		// Both flags must be false, e.g. after onPauseRender without onPause, resumed is still
		// true and this call is ignored.
		if (!rendering && !resumed) {
			rendering = true;
			nativeResumeRender(width, height, dpi, fps);
		}
	}

	public static void onTimer(int id) {
		// Timer ticks are dropped while paused.
		if (resumed) {
			nativeTimer(id);
		}
	}
		
	// native methods declaration
	
	public static native void nativeBack();
	public static native boolean nativeBilling(boolean success, String productId, String orderId, String token);
	public static native void nativeBillingDirect(int success, int purchaseState);
	public static native void nativeBillingInfo(boolean success, String[] billingIds, String[] productIds, String[] prices, float[] pricesMicro);
	public static native void nativeConsole(String line);
	public static native void nativeConstruct(Activity activity, String apkPath, String obbPath, long mediaOffset, long mediaLength, 
			String internalPath, String externalPath, String version, String language, String platform);
	public static native void nativeDestroy();
	/**
	 * The private natives are reachable only through the gated wrappers above.
	 */
	private static native void nativeDraw();
	public static native void nativeFbDelAchievement(boolean success, String requestId);
	public static native void nativeFbDelRequest(boolean success, String requestId);
	public static native void nativeFbFriends(boolean success, String[] ids, String[] names, String[] images);
	public static native void nativeFbGetAchievements(boolean success, String[] json);
	public static native void nativeFbGetRequests(boolean success, String[] requestIds, String[] senderIds, String[] requestDatas, String[] createdTimes);
	public static native void nativeFbInfo(boolean success, String id, String firstName, String email);
	public static native void nativeFbInvite(boolean success, String[] friendIds);
	public static native void nativeFbScores(boolean success, String[] playerIds, String[] playerNicks, int[] scores);
	public static native void nativeFbSendRequests(boolean success, String[] friendIds, long requestId);	
	public static native void nativeFbSession(boolean success);
	public static native void nativeFbSetAchievement(boolean success, String requestId);
	public static native void nativeFbSetScore(boolean success);
	public static native void nativeGameCircleAchievement(boolean success, String achievementID);
	public static native void nativeGameCircleSession(boolean success);
	public static native String nativeGetParam(String name);
	public static native void nativeHttpDownload(boolean success, String url, String filePath);
	public static native void nativeHttpDownloadProgress(String url, int downloadedSize, int totalSize);
	public static native void nativeHttpResponse(int requestId, boolean success, String response);
	private static native void nativeInit(String tag);
	public static native void nativeInput(long eventTime, int[] ids, float[] x, float[] y);
	public static native void nativeInputText(boolean success, String text);
	public static native void nativeMediaComplete(int mediaId);
	private static native void nativePause();
	private static native void nativePauseRender();
	public static native void nativePlayCenterAchievement(boolean success, String achievementID);
	public static native void nativePlayCenterSession(boolean success);
	public static native void nativeProfile(boolean success);
	private static native void nativeRestart();
	private static native void nativeResume();
	private static native void nativeResumeRender(float width, float height, float dpi, float fps);
	private static native void nativeTimer(int id);
}
