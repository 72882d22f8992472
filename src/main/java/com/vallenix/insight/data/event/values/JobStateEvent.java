/*
 * Enumerates job events that change a job's state, mapping each numeric code to the state the job
 * enters; several codes share a state, e.g. all four hold events map to HOLD and both release and
 * requeue map to IDLE.
 */
package com.vallenix.insight.data.event.values;

import com.vallenix.insight.data.entity.job.JobState;

public enum JobStateEvent implements IStateEvent {
	MWM_JOB_CANCEL(16777317L, JobState.REMOVED),
	MWM_JOB_USER_HOLD(16777320L, JobState.HOLD),
	MWM_JOB_SYSTEM_HOLD(16777321L, JobState.HOLD),
	MWM_JOB_BATCH_HOLD(16777322L, JobState.HOLD),
	MWM_JOB_DEFER_HOLD(16777323L, JobState.HOLD),
	MWM_JOB_RELEASE(16777326L, JobState.IDLE),
	MWM_JOB_START(16777327L, JobState.STARTING),
	MWM_JOB_REQUEUE(16777330L, JobState.IDLE),
	MWM_JOB_DEFERRED(16777333L, JobState.DEFERRED);

	private final long code;
	private final JobState state;

	private JobStateEvent(final long code, final JobState state) {
		this.code = code;
		this.state = state;
	}

	@Override
	public long getCode() {
		return this.code;
	}

	/**
	 * Null only if a constant carries no state; none here do.
	 */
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
