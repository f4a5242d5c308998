package com.ixderio.lg.interceptor.internal.config;

import com.ixderio.lg.interceptor.sdk.SettingsManager;

/**
* A boolean setting read on each call. A name that starts with '!'
* stands for the negation of the setting named by the rest.
*/
public class BooleanSetting {
	private final SettingsManager settings;
	private final String name;
	private final boolean defaultValue;
	private final boolean negated;

	BooleanSetting(SettingsManager settings, String name, boolean defaultValue) {
		this.settings = settings;
		this.negated = name.startsWith("!");
		this.name = negated ? name.substring(1) : name;
		this.defaultValue = defaultValue;
	}

	public boolean getValue() {
		boolean value = settings.getBoolean(name, defaultValue);
		return negated ? !value : value;
	}
}
