/*
 * Routes incoming JSON messages to the processor registered for their messageType. Spring injects
 * every IMessageProcessor bean, and init indexes them by type after injection, so routing works
 * only after construction finishes. Data messages go through processDataMessage, which logs and
 * swallows all failures. Control messages go through processControlMessage, which turns failures
 * into coded JSON responses built by MessageProducerService. processMessage does the shared lookup
 * and, when a response is required, substitutes a generic success for async processors and rejects
 * a null result from sync ones.
 */
package com.vallenix.insight.zmq;

import com.vallenix.insight.logging.Log;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.JsonUtils;
import com.vallenix.insight.zmq.processors.CommandResponseType;
import com.vallenix.insight.zmq.processors.IMessageProcessor;
import com.vallenix.insight.zmq.processors.MessageType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MessageProcessorService {

    @Log
    private Logger log;

    private Map<MessageType, IMessageProcessor> processorMap = new HashMap<>();

    @Autowired
    private IMessageProcessor[] messageProcessors;

    /** A list of message types that Insight may ignore until it is officially supported and used by Insight */
    private static final Set<String> MESSAGE_TYPES_TO_IGNORE = new HashSet<>(Arrays.asList(
        "user", "group", "account", "class", "qos"
    ));

    @Autowired
    private MessageProducerService messageProducerService;

    @Value("${worker.delayAtCollision:1000}")
    private int delayAtCollision;
    
    @PostConstruct
    public void init() {
        for (IMessageProcessor processor : messageProcessors) {
            // If two processors report the same type, the one later in the array replaces the
            // earlier.
            processorMap.put(processor.getMessageType(), processor);
        }
    }

    /** Process a data message such as Moab's job start/end message.  This method logs a message if there is any problem, but does not
     * throw exceptions. */
    public void processDataMessage(Map<String, Object> messageMap, String messageJson) {
        try {
            String messageTypeString = MapUtils.safeGetString(messageMap, "messageType");
            MessageType messageType = MessageType.parse(messageTypeString);
            // Only a null result from parse leads to the ignore-list check below.
            if (messageType != null) {
                IMessageProcessor processor = getMessageProcessor(messageType);
                if (processor != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Message type supported, processing with " + processor);
                    }
                    processor.process(messageMap, messageJson);
                } else {
                    // A parsed type with no registered processor is an error, unlike an unparsable
                    // type that is in the ignore set.
                    throw new IllegalArgumentException("No message processor exists for messages of type " + messageType);
                }
            } else if (MESSAGE_TYPES_TO_IGNORE.contains(messageTypeString)) {
                // For example, messageType user is logged at debug level and dropped without
                // error.
                log.debug("Ignoring message of type " + messageTypeString + " because this message type is not currently used by Insight");
            } else {
                throw new IllegalArgumentException("Cannot parse '" + messageTypeString + "' into a valid message type");
            }
        } catch (Throwable throwable) {
            // Catching Throwable keeps a bad message from reaching the caller; the raw JSON is
            // logged so the failure can be traced.
            log.error("Caught exception processing message " + messageJson, throwable);
        }
    }
    
    /**
     * An IllegalArgumentException from processMessage, such as for an unsupported type, becomes
     * BAD_REQUEST with the exception text. Any other Exception becomes INTERNAL_ERROR with a
     * generic text. Errors that are not Exceptions still propagate.
     */
    public String processControlMessage(String messageJson) {
        try {
            return processMessage(true, messageJson);
            
        } catch (IllegalArgumentException e) { 
            // format exception
            return messageProducerService.produceControlResponse(CommandResponseType.BAD_REQUEST, "Invalid request: " + e.getMessage());
            
        } catch (Exception e) { 
            // Internal exception
            log.error("Caught exception while processing message", e);
            return messageProducerService.produceControlResponse(CommandResponseType.INTERNAL_ERROR, "Internal server error");
        }
    }
    
    public String processMessage(boolean enforceResponse, String messageJson) {        
    	// Identify the type of message and corresponding processor
    	// The incoming 'messageJson' string must contain a few fields we expect before we proceed.
    	Map<String, Object> messageMap = JsonUtils.toMap(messageJson);
        MessageType messageType = MessageType.parse(MapUtils.safeGetString(messageMap, "messageType"));
        IMessageProcessor processor = getMessageProcessor(messageType);
        if (processor != null) {
    			if (log.isDebugEnabled()) {
    				log.debug("Message type supported, processing with " + processor);
    			}
        		String response = processor.process(messageMap, messageJson);                                      
        		// With enforceResponse false, the processor's own return value, possibly null, is
        		// passed back unchanged.
        		if (enforceResponse) {
	            	if (processor.isAsync()) {
	                // An async processor's own return value is discarded and replaced with an OK
	                // control response.
	                response = messageProducerService.produceControlResponse(CommandResponseType.OK, "Success");
	            	}
	            	else {
	                // check response is null
	                if (response == null) {
	                    // A sync processor must produce a reply; null becomes a RuntimeException,
	                    // which processControlMessage reports as INTERNAL_ERROR.
	                    throw new RuntimeException("The " + processor + " message processor returned a null response");
	                }
	            } 
	          }
        	return response;
        } else {
        	log.info("Message type not supported");
        	// Thrown as IllegalArgumentException so that processControlMessage answers BAD_REQUEST
        	// instead of INTERNAL_ERROR.
        	throw new IllegalArgumentException("message type not supported");
        }
    }
    
    /** Get the processor designed to process the given message type.
     */
    private IMessageProcessor getMessageProcessor(MessageType messageType) {
        // Returns null when no processor is registered for the type.
        return processorMap.get(messageType);
    }
}
