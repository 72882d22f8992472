/*
 * Single no-op event with code zero; without a toString override, Enum's default still yields
 * NO_OP.
 */
package com.vallenix.insight.data.event.values;

public enum StubEvent implements IEvent {
	NO_OP(0L);

	private final long code;

	private StubEvent(final long code) {
		this.code = code;
	}

	@Override
	public long getCode() {
		return this.code;
	}
}
