/*
 * Enumerates job end events, each pairing a numeric event code with a job state that getState
 * turns into its Moab value; both constants carry COMPLETED, so success and failure report the
 * same state.
 */
package com.vallenix.insight.data.event.values;

import com.vallenix.insight.data.entity.job.JobState;

public enum JobEndStateEvent implements IStateEvent {
	MWM_JOB_END_SUCCESSFUL(16777318L, JobState.COMPLETED),
	MWM_JOB_END_FAILED(553648231L, JobState.COMPLETED);

	private final long code;
	private final JobState state;

	private JobEndStateEvent(final long code, final JobState state) {
		this.code = code;
		this.state = state;
	}

	@Override
	public long getCode() {
		return this.code;
	}

	@Override
	public String getState() {
		if (this.state == null) {
			return null;
		}
		return this.state.getMoabValue();
	}

	@Override
	public String toString() {
		return name();
	}
}
