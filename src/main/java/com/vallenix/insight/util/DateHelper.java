package com.vallenix.insight.util;

import com.vallenix.insight.mongo.document.MapUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateHelper {

	private static final Logger log = LoggerFactory.getLogger(DateHelper.class);

	public static final long SECONDS_IN_HOUR		= 3600;
	public static final long SECONDS_IN_DAY			= SECONDS_IN_HOUR * 24; //86400
	public static final long SECONDS_IN_WEEK		= SECONDS_IN_DAY * 7; //604800
	/**
	 * A month is a fixed 31 days: 31 * 86400 = 2678400.
	 */
	public static final long SECONDS_IN_MONTH		= SECONDS_IN_DAY * 31; //2678400
	/**
	 * 366 * 2 = 732 days, 732 * 86400 = 63244800 seconds.
	 */
	public static final long SECONDS_IN_TWO_YEARS	= SECONDS_IN_DAY * 366 * 2;

	public static String format(Date date) {
		String output = null;
		if (date != null) {
			// A new SimpleDateFormat on each call, because instances are not thread-safe. Z writes
			// a numeric offset such as -0700.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSZ");
			output = dateFormat.format(date);
		}
		return output;
	}
	
	public static Date parse(String input) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSZ");
		return parse(input, dateFormat);
	}

	/**
	 * A null format falls back to the default pattern. Null or unparseable input returns null, and
	 * a parse failure is logged only at debug level.
	 */
	public static Date parse(String input, DateFormat dateFormat) {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSZ");
		}
		Date output = null;
		if (input != null) {
			try {
				output = dateFormat.parse(input);
			} catch(Exception parseException) {
				log.debug(
					new StringBuilder("Cannot parse ")
						.append(input)
						.append(" into a date using format ")
						.append("yyyy-MM-dd'T'HH:mm:ss'.'SSSZ")
						.toString(),
					parseException);
			}
		}
		return output;
	}
	
	/**
	 * Reads the field as a string and parses it with the default pattern.
	 */
	public static Date parseDate(Map map, String fieldName) {
		String dateString = MapUtils.safeGetString(map, fieldName);
		return parse(dateString);
	}
	
	/** Check if the input date value is between (inclusively) two other dates.<br>
	 * Note: If the date to check is null, the method returns false.
	 * 
	 * @param startDate	If the start date is null, <code>date</code> must be the same as or before the end date.
	 * @param endDate	If the end date is null, <code>date</code> must be the same as or after the start date.
	 */
	public static boolean betweenDatesInclusive(Date date, Date startDate, Date endDate) {
		// If the given date is null, early return.
		if (date == null) {
			return false;
		}
		// If the start date is null.
		if (startDate == null) {
			// If the end date is null as well, any non-null date is accepted.
			if (endDate == null) {
				return true;
			}
			// The given date must be the same as, or before the end date.
			return date.equals(endDate) || date.before(endDate);
		} else if (endDate == null) {
			if (startDate == null) {
				return true;
			}
			// The given date must be the same as, or after, the start date.
			return date.equals(startDate) || date.after(startDate);
		}
		// All three dates are non-null, so compare the given date to the start/end.
		return 
			(date.equals(startDate) || date.after(startDate)) && 
			(date.equals(endDate) || date.before(endDate));
	}
	
	/** Add whole number of seconds to a date.
	 */
	public static Date addSeconds(Date original, long numOfSeconds) {
		if (original == null) {
			return null;
		}
		// Seconds become milliseconds in long arithmetic. Negative values move the date back; 3600
		// adds 3600000 ms.
		return new Date(original.getTime() + (numOfSeconds * 1000));
	}
	
	/** Add whole number of seconds to a date.
	 */
	public static Date addSeconds(Date original, int numOfSeconds) {
		if (original == null) {
			return null;
		}
		// 1000L forces a long multiply. Integer.MAX_VALUE * 1000 would overflow int.
		return new Date(original.getTime() + (numOfSeconds * 1000L));
	}
}
