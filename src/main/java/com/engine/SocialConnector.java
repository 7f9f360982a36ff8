package com.engine;

/**
 * A platform's social network connection, handed to native by GamePlatform.getSocialConnector.
 */
public interface SocialConnector {
}
