/*
 * Converts dates to and from yyyyMMddHHmmss text in the default time zone, and tests whether a
 * time lies in a window.
 */
package com.valvanor.android.blesdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具：协议与日志使用 "yyyyMMddHHmmss"
 */
public class NjalInfoUtils {

	/**
	 * now 晚于 begin 且早于 end
	 */
	public static boolean belongCalendar(Date now, Date begin, Date end) {
		// Both ends are exclusive: now equal to begin or end gives false.
		return now.after(begin) && now.before(end);
	}

	public static String getStringDate() {
		return getStringDate(new Date());
	}

	public static String getStringDate(Date date) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
	}

	public static Date getDateFromString(String date) {
		try {
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
			// Unparseable text prints a stack trace and yields null.
			return new SimpleDateFormat("yyyyMMddHHmmss").parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
}
