/*
 * Stores each data message handed to a worker. It waits while a sync runs, parses the JSON, passes
 * the map and raw text to the message processor, then journals the message ID. A static counter
 * shared by all instances counts the IDs journaled.
 */
package com.vallenix.insight.zmq.listener;

import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.JsonUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.context.ApplicationContext;

public class MoabDataProcessingListener extends ListenerThread {

    /**
     * Shared across all processing listeners and read by the routing listener for its status log.
     */
    private static final AtomicLong counter = new AtomicLong(0);

    public MoabDataProcessingListener(ApplicationContext ctx, int socketType,
            String serverAddress, String description, Boolean daemon) {
        super(ctx, socketType, serverAddress, description, daemon);
    }

    @Override
    protected void process(String rawContent) throws InterruptedException, IOException {
        // Holds off data processing while a sync is in progress, checking once a second; an
        // interrupt during the wait is rethrown to run(), which then stops the listener.
        while (syncCommandTask.getSyncing()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.warn("Abnormal shutdown happened during sync due to the error", e);
                throw e;
            }
        }

        try {
            Map<String, Object> messageMap = JsonUtils.toMap(rawContent);
            // messageId may arrive as a string or as a number: a string such as "42" is parsed
            // with Long.parseLong, and otherwise the numeric field is read directly.
            String messageIdAsString = MapUtils.safeGetString(messageMap, "messageId");
            long messageId;

            if (messageIdAsString != null) {
                messageId = Long.parseLong(messageIdAsString);
            } else {
                messageId = MapUtils.safeGetLong(messageMap, "messageId");
            }

            messageProcessorService.processDataMessage(messageMap, rawContent);
            // The ID is journaled only after processDataMessage returns; a failure earlier is
            // logged and the message is not recorded.
            updateMessageId(messageId);
        } catch (Throwable throwable) {
            log.error("Error processing message: " + rawContent,
                    throwable);
        }
    }

    public static Long getCounter() {
        return counter.get();
    }

    /**
     * A database failure is logged and not rethrown, so the message stays processed but its ID is
     * not stored and the counter is not incremented.
     */
    protected void updateMessageId(long messageId) {
        try {
            runService.updateMessageId(messageId);
            counter.getAndIncrement();
        } catch (Exception e) {
            log.error("Could not journal the processed message ID due to database problem (reliable message delivery functionality)");
            log.error("Message id was not persisted due to the DB problems", e);
        }
    }
}
