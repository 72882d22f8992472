/*
 * Handles HANDLED_MESSAGE traffic by asking the reliable-delivery service to handle a message and
 * returning that service's result string as the reply. The incoming map and JSON are not passed to
 * the service; the JSON appears only in trace logging.
 */
package com.vallenix.insight.zmq.processors;

import com.vallenix.insight.data.service.ReliableDeliveryService;
import com.vallenix.insight.logging.Log;

import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReliableDeliveryMessageProcessor extends BaseMessageProcessor {

    @Log
    private Logger log;
    @Autowired
    private ReliableDeliveryService reliableDeliveryService;

    @Override
    public MessageType getMessageType() {
        return MessageType.HANDLED_MESSAGE;
    }

    @Override
    protected String processBody(Map<String, Object> messageAsMap, String messageJson) {
        if (log.isTraceEnabled()) {
            log.trace("Incoming message: " + messageJson);
        }

        String result = reliableDeliveryService.handleMessage();

        if (log.isTraceEnabled()) {
            log.trace("Message processed: " + messageJson);
        }
        return result;
    }
}
