/*
 * Enumerates scheduler events, each with a numeric code, a short name and a journaling flag.
 * SchedulerEventHandler casts incoming events to this type and acts only on CYCLE_START and
 * CYCLE_END, logging the rest at trace level.
 */
package com.vallenix.insight.data.event.values;

/**
 * An event containing a Moab object but no state.
 *
 */
public enum SchedulerEvent implements IEvent {
	MWM_SCHED_COMMAND(16777616L, "COMMAND", true),
	MWM_SCHED_CYCLE_START(16777618L, "CYCLE START", true),
	MWM_SCHED_CYCLE_END(16777619L, "CYCLE END", true),
	MWM_SCHED_PAUSE(16777620L, "PAUSE", true),
	MWM_SCHED_RECYCLE(16777621L, "RECYCLE", true),
	MWM_SCHED_RESUME(16777622L, "RESUME", true),
	MWM_SCHED_START(16777623L, "START", true),
	MWM_SCHED_STOP(16777624L, "STOP", true);

	private final long code;
	private final String eventName;
	private final boolean needToJournal;

	private SchedulerEvent(final long code, final String eventName, final boolean needToJournal) {
		this.code = code;
		this.eventName = eventName;
		this.needToJournal = needToJournal;
	}

	@Override
	public long getCode() {
		return this.code;
	}

	/**
	 * @return the eventName
	 */
	public String getEventName() {
		return this.eventName;
	}

	/**
	 * @return the needToJournal
	 */
	public boolean needToJournal() {
		return this.needToJournal;
	}

	/**
	 * Returns the constant name, so MWM_SCHED_CYCLE_START prints as is rather than as CYCLE START;
	 * getEventName gives the short form.
	 */
	@Override
	public String toString() {
		return name();
	}
}
