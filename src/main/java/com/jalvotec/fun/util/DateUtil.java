/*
 * Hands out a fresh year-month-day hour:minute:second formatter on each call, in the China locale.
 */
package com.jalvotec.fun.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {

	public static SimpleDateFormat getDateYMDHMSFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	}
}
