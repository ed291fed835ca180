/*
 * Formats LocalDateTime values as the hour keys, month numbers and log text shared across the
 * jobs.
 */
package com.zw.schedule.utils;

import java.time.*;
import java.time.format.*;

import org.apache.logging.log4j.*;

public class Date8Utils {
	private static Logger log = LogManager.getLogger(Date8Utils.class);

	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getValToHour(LocalDateTime time) {
		// For example, 2019-10-30 09:20 becomes "2019103009", the prefix of the hourly Redis keys.
		return time.format(DateTimeFormatter.ofPattern("yyyyMMddHH"));
	}

	public static int getMonth(LocalDateTime time) {
		// For example, October 2019 becomes the int 201910.
		return Integer.parseInt(time.format(DateTimeFormatter.ofPattern("yyyyMM")));
	}

	public static void printData(LocalDateTime time) {
		log.info(time.format(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)));
	}
}
