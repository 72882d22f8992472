package com.vallenix.insight.data.pruner;

import com.vallenix.insight.util.DateHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * The pruner intervals: the first sample of an interval is kept for that interval's time to live.
 */
public enum PrunerInterval {
	HOUR(DateHelper.SECONDS_IN_DAY),
	DAY(DateHelper.SECONDS_IN_WEEK),
	WEEK(DateHelper.SECONDS_IN_MONTH),
	MONTH(PrunerConstants.MAX_TIME_TO_LIVE_SECONDS);

	private final long timeToLiveInSeconds;

	private PrunerInterval(final long timeToLiveInSeconds) {
		this.timeToLiveInSeconds = timeToLiveInSeconds;
	}

	public long getTimeToLiveInSeconds() {
		return this.timeToLiveInSeconds;
	}

	/**
	 * @return the start of the interval holding the date, or null for a null date.
	 */
	public Date calculateStartOfInterval(Date date) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		if (this != HOUR) {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
		}
		if (this == WEEK) {
			calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		} else if (this == MONTH) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		}
		return calendar.getTime();
	}
}
