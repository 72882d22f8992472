/*
 * Persists node messages by passing the full parsed map to the node service, then returns null
 * instead of a reply string. The raw JSON serves only the guarded trace logs around the save.
 */
package com.vallenix.insight.zmq.processors;

import com.vallenix.insight.data.service.NodeService;
import com.vallenix.insight.logging.Log;

import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NodeMessageProcessor extends BaseMessageProcessor  {

    @Log
    private Logger log;
    @Autowired
    private NodeService nodeService;

    @Override
    public MessageType getMessageType() {
        return MessageType.NODE;
    }

    @Override
    protected String processBody(Map<String, Object> messageAsMap, String messageJson) {
        if (log.isTraceEnabled()) {
            log.trace("Incoming message: " + messageJson);
        }
        nodeService.saveNode(messageAsMap);
        if (log.isTraceEnabled()) {
            log.trace("Message processed: " + messageJson);
        }
        return null;
    }

}
