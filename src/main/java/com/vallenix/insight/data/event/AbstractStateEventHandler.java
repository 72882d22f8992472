/*
 * Adapts the generic handleEvent entry point to state events: anything that is not an IStateEvent
 * is rejected with IllegalArgumentException, and the rest is cast and passed unchanged to
 * handleStateEvent.
 */
package com.vallenix.insight.data.event;

import com.vallenix.insight.data.event.values.IEvent;
import com.vallenix.insight.data.event.values.IStateEvent;

import java.util.Date;
import java.util.Map;

/**
 * Abstract state event handler
 */
public abstract class AbstractStateEventHandler implements IStateEventHandler {

    @Override
    public void handleEvent(String objectName, Date timestamp, IEvent event, Map<String, Object> message) {
        if (!(event instanceof IStateEvent)) {
            throw new IllegalArgumentException("The event given is not a state event: " + event);
        }

        handleStateEvent(objectName, timestamp, (IStateEvent) event, message);
    }
}
