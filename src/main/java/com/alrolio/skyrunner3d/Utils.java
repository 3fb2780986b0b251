package com.alrolio.skyrunner3d;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class Utils {

	private static SimpleDateFormat formatter = new SimpleDateFormat("mm:ss.SSS");
	private static Date date = new Date(0);

	static {
		// durations must not be shifted by the local time zone offset
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Minutes wrap at 60: 83456 gives "01:23.456", 3600000 gives "00:00.000".
	 */
	public static String milliseconds2String(final int milliseconds) {
		date.setTime(milliseconds);
		return formatter.format(date);
	}
}
