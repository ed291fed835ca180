/*
 * Null-tolerant non-empty check for collections.
 */
package com.zw.schedule.utils;

import java.util.*;

public class CosUtil {
	public static boolean isNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
