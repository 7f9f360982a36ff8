package com.facebook;

/**
 * Stand-in for the Facebook SDK's token cache that keeps nothing (sign-in service, not rebuilt).
 */
public class NonCachingTokenCachingStrategy {
}
