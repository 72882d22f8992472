/*
 * Serves the reliable-delivery handshake. handleMessage reads the last handled message ID that
 * RunService has stored and wraps it with a fixed message text. It then passes that to the message
 * producer as a handled-message response, while getHandledMessageRequest builds the matching
 * request map.
 */
package com.vallenix.insight.data.service;

import com.vallenix.insight.logging.Log;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.zmq.MessageProducerService;
import com.vallenix.insight.zmq.processors.MessageType;

import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReliableDeliveryService {
	private static final String RESPONSE_MESSAGE = "The latest handled message ID";
	private static final String REQUEST_MESSAGE = "Send the latest handled message ID request";

	@Log
	private Logger log;

	@Autowired
	private MessageProducerService messageProducerService;
	@Autowired
	private RunService runService;

	public String handleMessage() {
		// The ID comes from the stored Mongo document, not the in-memory counter, so it reads 0
		// until a value has been persisted.
		String messageId = String.valueOf(runService.getLastHandledId());
		log.debug("Last message ID is requested: {}", messageId);
		return createHandledMessageResponse(messageId);
	}

	public Map<String, Object> getHandledMessageRequest() {
		return MapUtils.createMap("message", REQUEST_MESSAGE);
	}

	private String createHandledMessageResponse(String messageId) {
		Map<String, Object> response = MapUtils.createMap("messageId", messageId, "message", RESPONSE_MESSAGE);
		return messageProducerService.produceMessage(response, MessageType.HANDLED_MESSAGE_RESPONSE);
	}

}
