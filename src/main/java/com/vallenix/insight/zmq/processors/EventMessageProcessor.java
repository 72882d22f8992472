/*
 * Receives event messages and passes the whole parsed message map to the event service. It returns
 * null rather than a reply string. The raw JSON appears only in trace logs, which are built only
 * when trace is enabled.
 */
package com.vallenix.insight.zmq.processors;

import com.vallenix.insight.data.service.EventService;
import com.vallenix.insight.logging.Log;

import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventMessageProcessor extends BaseMessageProcessor {

    @Log
    private Logger log;
    @Autowired
    private EventService eventService;

    @Override
    public MessageType getMessageType() {
        return MessageType.EVENT;
    }

    @Override
    protected String processBody(Map<String, Object> messageAsMap, String messageJson) {
        if (log.isTraceEnabled()) {
            log.trace("Incoming event: " + messageJson);
        }
        eventService.processEvent(messageAsMap);
        if (log.isTraceEnabled()) {
            log.trace("Event processed: " + messageJson);
        }
        return null;
    }
}
