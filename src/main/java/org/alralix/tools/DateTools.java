/*
 * Splits a Date into year, month, day, hour and minute in the default time zone, pads numbers to
 * two digits, and gives the current time.
 */
package org.alralix.tools;

import java.util.Calendar;
import java.util.Date;

public class DateTools {

	/**
	 * {年, 月 (1-12), 日, 时 (0-23), 分}
	 */
	public static int[] getDateTime(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar counts months from 0, hence the +1: January gives 1.
		return new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE) };
	}

	/* 补足两位, 如 7 变成 07 */
	public static String pad(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	/* 当前时间 */
	public static Date getCurrtentTimes() {
		return new Date();
	}
}
