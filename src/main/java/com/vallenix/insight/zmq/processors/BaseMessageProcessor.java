/*
 * Base class for message processors: process simply hands the message to the subclass's
 * processBody. Processing is synchronous unless a subclass overrides isAsync.
 */
package com.vallenix.insight.zmq.processors;

import java.util.Map;

public abstract class BaseMessageProcessor implements IMessageProcessor {

    @Override
    public String process(Map<String, Object> messageAsMap, String messageJson) {
        return processBody(messageAsMap, messageJson);
    }

    protected abstract String processBody(Map<String, Object> messageAsMap, String messageJson);

    @Override
	public boolean isAsync() {
		return false;
	}

}
