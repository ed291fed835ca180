/*
 * True when the string is non-null and has a non-whitespace character.
 */
package com.zw.schedule.utils;

public class StrUtil {
	public static boolean isNotBlank(String str) {
		return str != null && !str.trim().isEmpty();
	}
}
