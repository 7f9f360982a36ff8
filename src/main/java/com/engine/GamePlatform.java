/*
 * The platform-specific services the game activity depends on. Of these, GameActivity itself uses
 * the orientation, asset descriptors, data file name, system name, notification icon and the
 * application and author addresses. The rest are declared here for other callers to use.
 */
package com.engine;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

public interface GamePlatform {

	void actionComplete(int achievementID);
	String getAccountName();
	String getAdvertisingId();
	/**
	 * A null return marks the page as unavailable: isApplicationPageAvailable tests for null, and
	 * openAddress ignores it.
	 */
	String getApplicationAddress();
	String getAuthorAddress();
	/**
	 * Passed to nativeConstruct as its obbPath argument.
	 */
	String getDataFileName();
	int getDrawableIcon();
	/**
	 * Passed straight to setRequestedOrientation, so it must be a screen-orientation value that
	 * method accepts.
	 */
	int getOrientation();
	String getSystemName();
	SocialConnector getSocialConnector();
	String getPushNotificationId();
	boolean isBillingAvailable();
	boolean isFunzayPanelAvailable();
	boolean isGameCircleAvailable();
	boolean isGameGardenBonusAvailable();
	boolean isOffersAvailable();
	boolean isPlayCenterAvailable();
	boolean isRefcodesAvailable();
	void loginPlayCenter();
	/**
	 * Callers read the start offset and length as well as the descriptor. They treat an
	 * IOException as missing media, a sound id of 0 or a null Media.
	 */
	AssetFileDescriptor openFileDescriptor(String path) throws IOException;
	void reportEventGA(String eventName);
	void reportEventGA(String eventName, int eventValue);
	void reportFirstPurchase();
	void reportFunzayPayment(String productId, String productTitle, float productPrice, String currency, int quantity);
	void reportGameCircleAchievement(String achievementID, float progress);
	void reportPurchaseAppsFlyer(float revenueInUSD);
	void reportPurchaseGA(String productId, String currency, int quantity);
	void requestBillingInfo(String[] billingIds);
	void sendBillingRequest(String billingId);
	void setFunzayPlayerLevel(int level);
	void setFunzaySupportId(String playerId);
	void showFunzayPanel();
	void showGameGardenBonus(String rewardMessage);
	void showSponsorpayOffers();
	void showTapjoyOffers();
	void startFunzay();
	void unlockPlayCenterAchievement(String achievementID);
	void initBilling();
}
