/*
 * Saves reservation messages through the reservation service, which receives both the parsed map
 * and the original JSON text. It returns null instead of a reply string, with guarded trace logs
 * before and after.
 */
package com.vallenix.insight.zmq.processors;

import com.vallenix.insight.data.service.ReservationService;
import com.vallenix.insight.logging.Log;

import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReservationMessageProcessor extends BaseMessageProcessor {

    @Log
    private Logger log;
    @Autowired
    private ReservationService reservationService;

    @Override
    public MessageType getMessageType() {
        return MessageType.RESERVATION;
    }

    @Override
    protected String processBody(Map<String, Object> messageAsMap, String messageJson) {
        if (log.isTraceEnabled()) {
            log.trace("Incoming message: " + messageJson);
        }
        reservationService.saveReservation(messageAsMap, messageJson);
        if (log.isTraceEnabled()) {
            log.trace("Message processed: " + messageJson);
        }
        return null;
    }

}
