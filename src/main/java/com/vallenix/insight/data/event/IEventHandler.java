/*
 * Contract for event handlers: each reports the object type and event class it serves, and
 * processes one event with its message.
 */
package com.vallenix.insight.data.event;

import com.vallenix.insight.data.event.values.IEvent;

import java.util.Date;
import java.util.Map;

/**
 * Handler for all events
 */
public interface IEventHandler {

    void handleEvent(String objectName, Date timestamp, IEvent event, Map<String, Object> message);

    String getAssociatedObjectType();

    Class<? extends IEvent> getEventClass();

}
