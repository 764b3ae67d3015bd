/*
 * Tells null, empty and whitespace-only strings from ones with content.
 */
package com.hp.autopassj.common.util;

/**
 * String helpers.
 */
public class StringUtils {

	public static boolean isNullOrWhitespace(String value) {
		return value == null || value.trim().isEmpty();
	}
}
