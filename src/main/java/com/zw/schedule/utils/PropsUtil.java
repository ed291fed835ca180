/*
 * Reads one key from a classpath properties file.
 */
package com.zw.schedule.utils;

import java.io.*;
import java.util.*;

public class PropsUtil {
	/**
	 * The file is reloaded on every call. A missing key returns null, and a missing file gives
	 * load(null), which throws NullPointerException.
	 */
	public static String getValue(String key, String fileName) {
		Properties props = new Properties();
		try (InputStream in = PropsUtil.class.getClassLoader().getResourceAsStream(fileName)) {
			props.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return props.getProperty(key);
	}
}
