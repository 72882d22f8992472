/*
 * Enumerates job events that carry no state, each holding only its numeric code.
 */
package com.vallenix.insight.data.event.values;

/**
 * An event containing a Moab object but no state.
 *
 */
public enum JobEvent implements IEvent {
	MWM_JOB_MODIFY(16777324L),
	MWM_JOB_REJECT(16777325L),
	MWM_JOB_SUBMIT(16777328L),
	MWM_JOB_CREATED(16777329L),
	MWM_JOB_CANCEL_CLEANUP_STARTED(16777331L),
	MWM_JOB_CLEANUP_STARTED(16777332L),
	MWM_JOB_RENAME(16777334L);

	private final long code;

	private JobEvent(final long code) {
		this.code = code;
	}

	@Override
	public long getCode() {
		return this.code;
	}

	/**
	 * Reports the constant name, so logs show e.g. MWM_JOB_SUBMIT rather than a code.
	 */
	@Override
	public String toString() {
		return name();
	}
}
