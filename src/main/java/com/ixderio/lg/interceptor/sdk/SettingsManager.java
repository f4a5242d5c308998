package com.ixderio.lg.interceptor.sdk;

import com.ixderio.lg.interceptor.internal.config.SettingsManagerImpl;

/**
* Reads the interceptor settings.
*/
public abstract class SettingsManager {
	/** The settings in use. */
	public static SettingsManager getSettings() {
		return SettingsManagerImpl.singleton();
	}

	/** The named setting, or defaultValue when it is not set. */
	public abstract boolean getBoolean(String name, boolean defaultValue);
}
