/*
 * Enumerates reservation events, each holding a numeric code, a short name such as START and a
 * journaling flag.
 */
package com.vallenix.insight.data.event.values;

/**
 * An event containing a Moab object but no state.
 *
 */
public enum ReservationEvent implements IEvent {
	MWM_RSV_CREATE(16777516L, "CREATE", true),
	MWM_RSV_START(16777517L, "START", true),
	MWM_RSV_END(16777518L, "END", true);

	private final long code;
	private final String eventName;
	private final boolean needToJournal;

	private ReservationEvent(final long code, final String eventName, final boolean needToJournal) {
		this.code = code;
		this.eventName = eventName;
		this.needToJournal = needToJournal;
	}

	@Override
	public long getCode() {
		return this.code;
	}

	/**
	 * Returns the constant name, e.g. MWM_RSV_START, not the short name START.
	 */
	@Override
	public String toString() {
		return name();
	}
}
