package com.vallenix.insight.data.event.values;

/**
 * An event which carries a Moab scheduling state.
 *
 */
public interface IStateEvent extends IEvent {

	/**
	 * @return the state, may be null (if the event doesn't carry a state).
	 */
	public String getState();

}
