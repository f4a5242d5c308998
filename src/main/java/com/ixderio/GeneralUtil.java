package com.ixderio;

import java.util.Map;
import java.util.Objects;

/**
* General helpers.
*/
public class GeneralUtil {
	/** True for null or only white space. */
	public static boolean isBlank(String s) {
		return s == null || s.isBlank();
	}

	/** True for null or empty. */
	public static boolean isBlank(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/** Null-safe equals. */
	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
