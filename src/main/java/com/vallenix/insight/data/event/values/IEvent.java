package com.vallenix.insight.data.event.values;

/**
 * A Moab event.
 *
 */
public interface IEvent {
	/**
	 * @return the event name.
	 */
	@Override
	public String toString();

	/**
	 * @return the event code.
	 */
	public long getCode();
}
