/*
 * Serves as both the game's Android activity and the GamePlatform the engine calls back into.
 * Billing calls are forwarded to one BillingManager, created in onCreate and started lazily by
 * initBilling. Analytics reports are turned into named EventTracker events whose parameters are
 * strings. The SDK view is created on demand by startFunzay, and receives activity results, the
 * back key and pause/resume alongside the game. Every other service only logs through unavailable
 * and answers false, an empty string or null.
 */
package com.b;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;

import com.analytics.events.EventTracker;
import com.b.billing.BillingManager;
import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.helpers.IoHelper;
import com.engine.GameActivity;
import com.engine.GamePlatform;
import com.engine.Log;
import com.engine.SocialConnector;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The game's activity, and the platform that the native engine calls for store- and build-specific
 * services. Services this build has no code for answer unavailable and log the call.
 */
public class MainActivity extends GameActivity implements GamePlatform {

	/**
	 * Created in onCreate, but its billing client exists only after initBilling has called
	 * createHelper.
	 */
	private BillingManager billing;
	/**
	 * Set by the first initBilling and never cleared; onActivityResult checks it before forwarding
	 * results to billing.
	 */
	private boolean billingStarted = false;
	/**
	 * Null until startFunzay runs; every other SDK hook checks for null, except showFunzayPanel.
	 */
	private FzView fzView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Built before the engine's setup below runs, so every later platform call that touches
		// billing finds it non-null.
		billing = new BillingManager(this, getString(R.string.billing_public_key));
		// Passes this activity to GameActivity's setup as the GamePlatform it will call.
		onCreate(this, savedInstanceState);
	}

	/**
	 * Logged at info level; the caller then returns whatever neutral value its interface needs.
	 */
	private static void unavailable(String call) {
		Log.Info(call + ": not available on this platform");
	}

	/**
	 * Arguments alternate key, value; each is turned into text with String.valueOf, so a null
	 * becomes "null". An odd count throws ArrayIndexOutOfBoundsException when the last key is
	 * read. A repeated key keeps its last value; params("value", 5) gives {value=5}.
	 */
	private static Map<String, String> params(Object... keysAndValues) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(String.valueOf(keysAndValues[i]), String.valueOf(keysAndValues[i + 1]));
		}
		return params;
	}

	@Override
	public int getOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	/**
	 * The expansion file of this version: Android/obb/{package}/main.{version code}.{package}.obb on
	 * the external storage.
	 */
	@Override
	public String getDataFileName() {
		// Stays 0 when the package lookup fails, so the name becomes main.0.{package}.obb. With
		// version code 12 and package p the path ends in /Android/obb/p/main.12.p.obb.
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.Error("getDataFileName: package not found");
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + getPackageName()
				+ "/main." + versionCode + "." + getPackageName() + ".obb";
	}

	@Override
	public int getDrawableIcon() {
		return R.drawable.icon;
	}

	@Override
	public String getSystemName() {
		return "android";
	}

	@Override
	public String getApplicationAddress() {
		// A market: address for the store app, built from this package's own name.
		return "market://details?id=" + getPackageName();
	}

	@Override
	public String getAuthorAddress() {
		return null;
	}

	@Override
	public AssetFileDescriptor openFileDescriptor(String path) throws IOException {
		// AssetManager.openFd throws IOException when the asset is missing or stored compressed.
		return getAssets().openFd(path);
	}

	@Override
	public SocialConnector getSocialConnector() {
		return null;
	}

	@Override
	public void reportEventGA(String eventName) {
		EventTracker.logEvent(eventName);
	}

	@Override
	public void reportEventGA(String eventName, int eventValue) {
		// The int becomes the string parameter "value", e.g. 3 gives {value=3}.
		EventTracker.logEvent(eventName, params("value", eventValue));
	}

	@Override
	public void reportFirstPurchase() {
		EventTracker.logEvent("first_purchase");
	}

	@Override
	public void reportFunzayPayment(String productId, String productTitle, float productPrice, String currency, int quantity) {
		// The float price is converted with String.valueOf, so 4.99f is sent as "4.99".
		EventTracker.logEvent("funzay_payment", params("product_id", productId, "title", productTitle,
				"price", productPrice, "currency", currency, "quantity", quantity));
	}

	@Override
	public void reportPurchaseAppsFlyer(float revenueInUSD) {
		EventTracker.logEvent("purchase_revenue", params("revenue_usd", revenueInUSD));
	}

	@Override
	public void reportPurchaseGA(String productId, String currency, int quantity) {
		EventTracker.logEvent("purchase", params("product_id", productId, "currency", currency, "quantity", quantity));
	}

	@Override
	public void actionComplete(int achievementID) {
		unavailable("actionComplete " + achievementID);
	}

	@Override
	public String getAdvertisingId() {
		unavailable("getAdvertisingId");
		// An empty string rather than null, like getPushNotificationId.
		return "";
	}

	@Override
	public String getPushNotificationId() {
		unavailable("getPushNotificationId");
		return "";
	}

	@Override
	public boolean isGameCircleAvailable() {
		return false;
	}

	@Override
	public void reportGameCircleAchievement(String achievementID, float progress) {
		unavailable("reportGameCircleAchievement " + achievementID);
	}

	@Override
	public boolean isPlayCenterAvailable() {
		return false;
	}

	@Override
	public void loginPlayCenter() {
		unavailable("loginPlayCenter");
	}

	@Override
	public void unlockPlayCenterAchievement(String achievementID) {
		unavailable("unlockPlayCenterAchievement " + achievementID);
	}

	@Override
	public boolean isOffersAvailable() {
		return false;
	}

	@Override
	public void showSponsorpayOffers() {
		unavailable("showSponsorpayOffers");
	}

	@Override
	public void showTapjoyOffers() {
		unavailable("showTapjoyOffers");
	}

	@Override
	public boolean isGameGardenBonusAvailable() {
		return false;
	}

	@Override
	public void showGameGardenBonus(String rewardMessage) {
		unavailable("showGameGardenBonus");
	}

	@Override
	public boolean isRefcodesAvailable() {
		return false;
	}

	@Override
	public void initBilling() {
		// One billing client for the activity: a second call meets BillingManager's own refusal.
		if (!billingStarted) {
			// Only the first call creates the helper, so its callbacks are never registered twice.
			billing.createHelper();
		}
		billing.initBilling();
		billingStarted = true;
	}

	@Override
	public void requestBillingInfo(String[] billingIds) {
		billing.requestBillingInfo(billingIds);
	}

	@Override
	public void sendBillingRequest(String billingId) {
		billing.purchaseItem(billingId);
	}

	@Override
	public boolean isBillingAvailable() {
		return billing.isBillingAvailable();
	}

	@Override
	public String getAccountName() {
		return billing.getGoogleAccountName();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// GameActivity sees the result first; billing and the SDK view each get the same result
		// afterwards.
		super.onActivityResult(requestCode, resultCode, data);
		// The billing client exists only once the engine has asked for billing.
		if (billingStarted) {
			billing.onActivityResult(requestCode, resultCode, data);
		}
		if (fzView != null) {
			// The SDK view gets every result too, whatever the request code.
			fzView.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Puts one SDK view over the game.
	 */
	@Override
	public void startFunzay() {
		// A second call neither creates nor adds another view.
		if (fzView == null) {
			fzView = new FzView(this);
			// rootLayout is GameActivity's layout, so the view is stacked above the game's own
			// views.
			rootLayout.addView(fzView);
		}
	}

	@Override
	public void showFunzayPanel() {
		// startFunzay must have run first; before that fzView is null and this call throws.
		fzView.showFunzay(Constants.Location.PAGE_EMPTY, null);
	}

	/**
	 * Back goes to the SDK view over the game first; the game's own handling runs only when the
	 * view does not take it.
	 */
	@Override
	public void onBackPressed() {
		// A synthetic ACTION_DOWN back event is built here because the view takes key events, not
		// this callback.
		if (fzView == null || !fzView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean isFunzayPanelAvailable() {
		return true;
	}

	/**
	 * Kept for the SDK's pages, which read it back through their storage calls.
	 */
	@Override
	public void setFunzaySupportId(String playerId) {
		// Stored under "supportExtra", not under a name matching the method.
		IoHelper.setProperty(this, "supportExtra", playerId);
	}

	@Override
	public void setFunzayPlayerLevel(int level) {
		// Stored as text, e.g. level 7 is saved as "7".
		IoHelper.setProperty(this, "playerLevel", Integer.toString(level));
	}

	@Override
	protected void onPause() {
		// Pauses the SDK view before the activity, the reverse of the order in onResume.
		if (fzView != null) {
			fzView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// super.onResume runs before the SDK view resumes.
		if (fzView != null) {
			fzView.onResume();
		}
	}
}
