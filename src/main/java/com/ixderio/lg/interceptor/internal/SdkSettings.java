package com.ixderio.lg.interceptor.internal;

import com.ixderio.lg.interceptor.sdk.SettingsManager;

/**
* The SDK's own settings, read on every call.
*/
public class SdkSettings {
	/** Whether debug traces are collected. */
	public static boolean isDebugOn() {
		return SettingsManager.getSettings().getBoolean("com.ixderio.lg.interceptor.debug", false);
	}

	/** Whether correlation must no longer be written onto messages. */
	public static boolean mustStopSendingCorrelation() {
		return SettingsManager.getSettings().getBoolean("com.ixderio.lg.interceptor.stopSendingCorrelation", false);
	}
}
