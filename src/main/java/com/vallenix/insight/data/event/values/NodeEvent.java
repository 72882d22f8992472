/*
 * Enumerates node events that carry no state, each reduced to its numeric code.
 */
package com.vallenix.insight.data.event.values;

/**
 * An event containing a Moab object but no state.
 *
 */
public enum NodeEvent implements IEvent {
	MWM_NODE_EVAC_VMS(16777417L),
	MWM_NODE_CHANGED_STATES(16787826L),
	MWM_NODE_REMOVED(16820812L),
	MWM_NODE_ADDED(16820813L),
	MWM_NODE_UNRETIRED(16820816L);

	private final long code;

	private NodeEvent(final long code) {
		this.code = code;
	}

	@Override
	public long getCode() {
		return this.code;
	}

	/**
	 * Returns the constant name, e.g. MWM_NODE_ADDED, not the code.
	 */
	@Override
	public String toString() {
		return name();
	}
}
