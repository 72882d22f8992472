/*
 * Builds outgoing JSON messages by wrapping a body map in an envelope map and serializing it
 * through JsonUtils.toJson. Status and reporting envelopes carry only sentDate, messageType, body
 * and a code or optional id. Control responses and produceMessage use createEnvelope, which also
 * adds a time-based messageId and a fixed senderId. A serialization failure reaches callers as a
 * null string.
 */
package com.vallenix.insight.zmq;

import com.vallenix.insight.logging.Log;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.JsonUtils;
import com.vallenix.insight.zmq.processors.CommandResponseType;
import com.vallenix.insight.zmq.processors.MessageType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MessageProducerService {

    @Log
    private Logger log;
    @Autowired
    private ObjectMapper jsonMapper;

    public String produceStatusQueryMessage(StatusQueryResponseCode code, String message) {
        Map<String, Object> body = new HashMap<>();
        body.put("message", message);
        return produceStatusQueryMessage(code, body);
    }

    public String produceStatusQueryMessage(StatusQueryResponseCode code, Map<String, Object> body) {
        Map<String, Object> envelope = new HashMap<>();
        // sentDate is a Date object, written as text in the JsonUtils date pattern.
        envelope.put("sentDate", new Date());
        envelope.put("messageType", "status");
        envelope.put("responseCode", code.getValue());
        envelope.put("body", body);
        return generateJson(envelope);
    }

    public String produceReportingFrameworkMessage(Map<String, Object> body, String messageType, Date sentDate) {
        return produceReportingFrameworkMessage(body, messageType, sentDate, null);
    }

    public String produceReportingFrameworkMessage(Map<String, Object> body, String messageType, Date sentDate, String moabMessageId) {
        Map<String, Object> envelope = new HashMap<>();
        envelope.put("sentDate", sentDate);
        envelope.put("messageType", messageType);
        // When no id is given, the moabMessageId key is left out entirely rather than written as
        // null.
        if (moabMessageId != null) {
            envelope.put("moabMessageId", moabMessageId);
        }
        envelope.put("body", body);
        return generateJson(envelope);
    }
    
    public String produceControlResponse(CommandResponseType response, String message) {
        // The wire code is the enum ordinal, so reordering CommandResponseType constants changes
        // the codes clients receive; for example, the first constant is sent as 0.
        return produceControlResponse(response.ordinal(), message);
    }
    
    private String produceControlResponse(int responseCode, String message) {
        Map<String,Object> messageEnvelope = createEnvelope(MessageType.RESPONSE);
        Map<String,Object> ctrlDTO = MapUtils.createMap("code", responseCode);
        ctrlDTO.put("message", message);
        messageEnvelope.put("body", ctrlDTO);
        return generateJson(messageEnvelope);
    }
    
    /** Generate a JSON message from a body Map and the type of Insight message.
     */
    public String produceMessage(Map<String,Object> body, MessageType messageType) {
        Map<String,Object> message = createEnvelope(messageType);
        message.put("body", body);
        return generateJson(message);
    }
    
    private Map<String,Object> createEnvelope(MessageType messageType) {
        Date now = new Date();
        // messageId is the creation time in epoch milliseconds as a string, e.g. 1500 ms after the
        // epoch gives "1500"; envelopes made in the same millisecond share an id.
        Map<String,Object> envelope = MapUtils.createMap("messageId", String.valueOf(now.getTime()));
        envelope.put("senderId", "insight@localhost");
        envelope.put("sentDate", now);
        // A null messageType is stored as a null entry instead of failing.
        envelope.put("messageType", (messageType != null) ? messageType.getValue() : null);
        return envelope;
    }
    
    private String generateJson(Map<String, Object> messageMap) {
        // Output is always compact, never pretty-printed, and a map that cannot be serialized
        // gives null.
        return JsonUtils.toJson(messageMap);
    }
}
