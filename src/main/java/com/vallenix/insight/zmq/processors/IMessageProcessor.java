/*
 * Contract for per-type message handlers: each declares its type, whether it runs asynchronously,
 * and how it processes.
 */
package com.vallenix.insight.zmq.processors;

import java.util.Map;

public interface IMessageProcessor {

	String process(Map<String, Object> messageAsMap, String messageJson);

    MessageType getMessageType();

	boolean isAsync();
	
}
