package com.vallenix.insight.data.event;

import com.vallenix.insight.data.event.values.IStateEvent;

import java.util.Date;
import java.util.Map;

/**
 * This interface is an enhanced version of IEventHandler for state events
 */
public interface IStateEventHandler extends IEventHandler {

    void handleStateEvent(String objectName, Date timestamp, IStateEvent event, Map<String, Object> message);

    /**
     * Narrows the return type so state handlers can only declare IStateEvent classes.
     */
    @Override
    Class<? extends IStateEvent> getEventClass();
}
