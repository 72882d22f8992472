package com.vallenix.insight.data.pruner;

/**
 * Constants used for pruner configuration logic.
 *
 */
public class PrunerConstants {
	/**
	 * The minimum time to live for state data objects. (1hr)
	 */
	public static final long MIN_TIME_TO_LIVE_SECONDS = 60 * 60;

	/**
	 * The maximum time to live for state data objects. (2 x 366 days)
	 */
	public static final long MAX_TIME_TO_LIVE_SECONDS = 60 * 60 * 24 * 366 * 2;
}
