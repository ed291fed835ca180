/*
 * Parses and formats legacy java.util.Date values with explicit patterns in the default time zone.
 */
package com.zw.schedule.utils;

import java.text.*;
import java.util.*;

public class DateUtil {
	/**
	 * Returns epoch milliseconds and throws ParseException when the text does not fit the format.
	 */
	public static long getStringToLong(String time, String format) throws ParseException {
		return new SimpleDateFormat(format).parse(time).getTime();
	}

	public static String getDateToString(Date date, String format) {
		// A null format falls back to yyyy-MM-dd HH:mm:ss. A new SimpleDateFormat per call means
		// no formatter instance is shared between threads.
		return new SimpleDateFormat(format == null ? Date8Utils.DATE_TIME_FORMAT : format).format(date);
	}
}
