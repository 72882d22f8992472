/*
 * Persists job messages by passing the full parsed map to the job service, then returns null
 * instead of a reply string. The raw JSON serves only the guarded trace logs written before and
 * after the save.
 */
package com.vallenix.insight.zmq.processors;

import com.vallenix.insight.data.service.JobService;
import com.vallenix.insight.logging.Log;

import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobMessageProcessor extends BaseMessageProcessor {

    @Log
    private Logger log;
    @Autowired
    private JobService jobService;

    @Override
    public MessageType getMessageType() {
        return MessageType.JOB;
    }

    @Override
    protected String processBody(Map<String, Object> messageAsMap, String rawJson) {
        if (log.isTraceEnabled()) {
            log.trace("Incoming message: " + rawJson);
        }
        jobService.saveJob(messageAsMap);
        if (log.isTraceEnabled()) {
            log.trace("Message processed: " + rawJson);
        }
        return null;
    }
}
