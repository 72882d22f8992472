/*
 * Logs a millisecond delay at debug level, expressed in seconds.
 */
package com.vallenix.insight.zmq.queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MonitorTask {

	private static final Logger LOGGER = LoggerFactory.getLogger(MonitorTask.class);
	
	public void logInsightBehindness(Long milliseconds) {
		// The 1000D divisor forces floating division, so 1500 logs as BEHIND:1.5.
		LOGGER.debug("BEHIND:" + milliseconds/1000D);
	}
}
