/*
 * Mirrors the job state enums for nodes, pairing codes with node states, yet declares no
 * constants.
 */
package com.vallenix.insight.data.event.values;

import com.vallenix.insight.data.entity.node.NodeState;

public enum NodeStateEvent implements IStateEvent {
	/**
	 * The lone semicolon ends an empty constant list, which Java needs before fields can follow.
	 */
	;

	private final long code;
	private final NodeState state;

	private NodeStateEvent(final long code, final NodeState state) {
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
