/*
 * Commands a control message can carry, with a case-insensitive lookup by constant name.
 */
package com.vallenix.insight.zmq.processors;

public enum CommandType {

	NONE, PING, STOP, RELOAD, SYNC;

	/**
	 * Returns null for null or unmatched input: "Ping" gives PING, "restart" gives null.
	 */
	public static CommandType parse(String commandTypeAsString) {
		if (commandTypeAsString != null) {
			for (CommandType commandType : CommandType.values()) {
				if (commandTypeAsString.equalsIgnoreCase(commandType.name())) {
					return commandType;
				}
			}
		}
		return null;
	}

}
