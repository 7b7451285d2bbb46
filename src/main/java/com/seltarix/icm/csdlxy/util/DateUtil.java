/*
 * Formats the current time with any pattern, and turns a trade time string into a weekday name, a
 * month-day or an hour-minute text; all three go through one parse-then-format helper.
 */
package com.seltarix.icm.csdlxy.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具：交易时间为 yyyyMMddHHmmss
 */
public class DateUtil {

	public static String getCurruntDate(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	/**
	 * The weekday name follows the locale of the context's resource configuration, which can
	 * differ from the default locale the other formats use.
	 */
	public static String date2Week(Context context, String date) {
		return format(date, "EEEE", context.getResources().getConfiguration().locale);
	}

	public static String date2MonthDay(String date) {
		return format(date, "MM-dd", Locale.getDefault());
	}

	public static String date2Time(String date) {
		return format(date, "HH:mm", Locale.getDefault());
	}

	private static String format(String date, String pattern, Locale locale) {
		try {
			// The input must follow yyyyMMddHHmmss; a value whose last six digits are 093000 gives
			// "09:30" from date2Time, and text that does not parse gives an empty string.
			Date d = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(date);
			return new SimpleDateFormat(pattern, locale).format(d);
		} catch (ParseException e) {
			return "";
		}
	}
}
