package com.ixderio.lg.interceptor.internal.config;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.sdk.SettingsManager;

/**
* Settings read from the Java system properties on every call.
*/
public class SettingsManagerImpl extends SettingsManager {
	private static final SettingsManagerImpl SINGLETON = new SettingsManagerImpl();

	public static SettingsManagerImpl singleton() {
		return SINGLETON;
	}

	@Override
	public boolean getBoolean(String name, boolean defaultValue) {
		String value = System.getProperty(name);
		return GeneralUtil.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/** The setting, read again on each getValue(). */
	public BooleanSetting getBooleanSetting(String name, boolean defaultValue) {
		return new BooleanSetting(this, name, defaultValue);
	}
}
