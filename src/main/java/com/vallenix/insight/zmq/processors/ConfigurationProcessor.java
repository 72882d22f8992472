/*
 * Answers configuration requests. The message's "body" map goes to the configuration service, and
 * the resulting map is serialized into a CONFIGURATION_RESPONSE message. That message string is
 * returned as the reply. It runs synchronously through the base class's process.
 */
package com.vallenix.insight.zmq.processors;

import com.vallenix.insight.data.service.ConfigurationService;
import com.vallenix.insight.logging.Log;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.zmq.MessageProducerService;

import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationProcessor extends BaseMessageProcessor {

	@Log
	private Logger log;
	@Autowired
	private MessageProducerService messageProducerService;
	@Autowired
	private ConfigurationService configurationService;

	@Override
	public MessageType getMessageType() {
		return MessageType.CONFIGURATION_REQUEST;
	}

	@Override
	protected String processBody(Map<String, Object> messageAsMap, String messageJson) {
		// The level check keeps the concatenated string from being built when trace logging is
		// off.
		if (log.isTraceEnabled()) {
			log.trace("Incoming request: " + messageJson);
		}
		// The request parameters sit under the envelope's "body" key.
		Map<String, Object> configurationRequest = MapUtils.safeGetMap(messageAsMap, "body");
		Map<String, Object> response = configurationService.getCurrentConfiguration(configurationRequest);
		if (log.isTraceEnabled()) {
			log.trace("Response prepared: " + response);
		}
		return messageProducerService.produceMessage(response, MessageType.CONFIGURATION_RESPONSE);
	}

}
