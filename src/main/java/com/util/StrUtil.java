package com.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 字符串与日期工具。
 */
public class StrUtil {
	private static final String LONG_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** Unix seconds as text to "yyyy-MM-dd HH:mm:ss"; text that is no number gives "". */
	public static String getLongDateToString(String seconds) {
		try {
			long s = Long.parseLong(seconds.trim());
			return new SimpleDateFormat(LONG_PATTERN, Locale.CHINA).format(new Date(s * 1000L));
		} catch (Exception e) {
			return "";
		}
	}

	/** Re-formats a "yyyy-MM-dd HH:mm:ss" text with pattern; text that is no date stays as it is. */
	public static String formatDate(String date, String pattern) {
		try {
			Date d = new SimpleDateFormat(LONG_PATTERN, Locale.CHINA).parse(date);
			return new SimpleDateFormat(pattern, Locale.CHINA).format(d);
		} catch (Exception e) {
			return date == null ? "" : date;
		}
	}

	public static String getcur_en_time() {
		return new SimpleDateFormat(LONG_PATTERN, Locale.CHINA).format(new Date());
	}

	public static String getcur_short_time() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
	}

	/** Splits text at sep (taken literally); empty text gives no parts. */
	public static String[] getstr(String text, String sep) {
		if (text == null || text.trim().equals("")) {
			return new String[0];
		}
		return text.split(java.util.regex.Pattern.quote(sep));
	}

	/** A random whole number from min to max, both included. */
	public static Integer RandomInt(int min, int max) {
		return min + new Random().nextInt(max - min + 1);
	}

	/** Seconds from a to b ("yyyy-MM-dd HH:mm:ss"); 0 when either is no date. */
	public static long secondsBetweenTwoDate(String a, String b) {
		SimpleDateFormat f = new SimpleDateFormat(LONG_PATTERN, Locale.CHINA);
		try {
			return (f.parse(b).getTime() - f.parse(a).getTime()) / 1000L;
		} catch (ParseException e) {
			return 0;
		}
	}
}
