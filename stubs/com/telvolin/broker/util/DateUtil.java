/*
 * Stand-in for the broker framework's date helper (the framework can't be had here).
 */
package com.telvolin.broker.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtil {
	private DateUtil() {
	}

	/** The same instant one calendar month earlier. */
	public static long beforeMonth(long time) {
		return addMonth(time, -1);
	}

	/** The same instant one calendar month later. */
	public static long afterMonth(long time) {
		return addMonth(time, 1);
	}

	private static long addMonth(long time, int months) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.MONTH, months);
		return calendar.getTimeInMillis();
	}

	public static String getFormatDate(SimpleDateFormat format, long time) {
		return format.format(new Date(time));
	}
}
