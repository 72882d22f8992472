/*
 * Fans incoming data messages out to worker threads. The constructor connects one PAIR socket per
 * worker, and process() decrypts and parses each message, drops node messages while a sync runs,
 * picks a worker by hashing the message's primary object and sends the plain text to that worker's
 * socket. Messages with the same hash key always go to the same worker, while those without a key
 * go to a random one.
 */
package com.vallenix.insight.zmq.listener;

import com.vallenix.insight.data.entity.MoabObject;
import com.vallenix.insight.logging.ErrorLogger;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.JsonUtils;
import com.vallenix.insight.zmq.MessageQueueInitService;
import com.vallenix.insight.zmq.processors.MessageType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.zeromq.ZMQ;

public class MoabDataRoutingListener extends ListenerThread {

    /**
     * Per-instance count of routed messages, used only for the periodic status log.
     */
    private Long counter = 0L;
    private final List<ZMQ.Socket> dataProcessingSockets = new ArrayList<>();
    private final Random random = new Random();
    /**
     * Field initializers run after the super constructor, so service is already set when
     * getWorkerCount() is called.
     */
    private final int workerCount = service.getWorkerCount();

    public MoabDataRoutingListener(ApplicationContext ctx, int socketType,
            String serverAddress, String description, Boolean daemon) {
        super(ctx, socketType, serverAddress, description, daemon);

        for (int i = 0; i < workerCount; i++) {
            try {
                ZMQ.Socket socket = service.getContext().createSocket(ZMQ.PAIR);
                // Allows up to 30000 queued outgoing messages on each worker socket.
                socket.setSndHWM(30000);
                // Worker i is reached at ZMQ_WORKER_LISTENER_ADDR followed by i, so the list index
                // matches the worker number.
                socket.connect(MessageQueueInitService.ZMQ_WORKER_LISTENER_ADDR + i);
                dataProcessingSockets.add(socket);
            } catch (Throwable throwable) {
                log.error("Error initializing message bus sockets", throwable);
            }
        }
    }

    /**
     * Returns an index from 0 to workerCount - 1. A null map always gives 0, a null random is
     * replaced, and a null messageType is derived from the map.
     */
    static int selectWorkerThread(MessageType messageType, Map<String, Object>
            messageMap, int workerCount, Random random) {
        Logger log = LoggerFactory.getLogger(MoabDataRoutingListener.class);
        if (messageMap == null) {
            log.error("Cannot select a worker thread for a null message. Routing to worker thread 0");
            return 0;
        }

        if (random == null) {
            random = new Random();
        }

        if (messageType == null) {
            messageType = MessageType.getMessageType(messageMap);
        }

        // object of first priority of this messageType
        MoabObject primaryObject = messageType != null ?
                messageType.getPrimaryObject(messageMap) : null;
        String valueToHash = null;

        if (primaryObject != null) {

            // Job, reservation and job event messages are hashed by object type only,
            // so all messages of such a type go to the same worker thread.

            if (MessageType.JOB.equals(messageType) ||
                    MessageType.RESERVATION.equals(messageType) ||
                    (MessageType.EVENT.equals(messageType) && "job".equals(primaryObject.getType()))) {
                valueToHash = primaryObject.getType();

            } else {
                // Other types are keyed on type plus name, so objects of the same type with
                // different names can spread across workers while messages for one object stay on
                // one worker.
                valueToHash = primaryObject.getType() + "." + primaryObject.getName();
            }
        }

        // Taking Math.abs of the remainder keeps the index non-negative: with workerCount 4 and a
        // hash of -7, -7 % 4 is -3 and the index is 3.
        return valueToHash != null ? Math.abs(valueToHash.hashCode() % workerCount) :
                random.nextInt(workerCount);
    }

    @Override
    protected void process(String rawContent) throws InterruptedException, IOException {
        String plainText = decrypt(rawContent);

        Map<String, Object> messageMap = JsonUtils.toMap(plainText);

        // A null map, such as from invalid JSON, ends processing with an error log, and nothing is
        // routed.
        if (messageMap == null) {
            ErrorLogger.log.error("Error parsing ZMQ message into Map. Possibly invalid JSON. Message text: " + plainText);
            return;
        }
        MessageType messageType = MessageType.parse(MapUtils.safeGetString(messageMap, "messageType"));
        // During a sync, node messages are dropped here rather than held; other types are still
        // routed.
        if (syncCommandTask.getSyncing()
                && MessageType.NODE.equals(messageType)) {
            return;
        }

        int workerThreadIndex = selectWorkerThread(messageType, messageMap, workerCount, random);

        dataProcessingSockets.get(workerThreadIndex).send(plainText);
        counter++;
        // Every 50000th routed message logs the routed count next to the processing listeners'
        // journaled count.
        if (counter % 50000 == 0) {
            log.debug("ZMQ status: Messages from Moab: " + counter
                    + " Messages in Mongo:" + MoabDataProcessingListener.getCounter());
        }
    }

    @PreDestroy
    public void onDestroy() {
        for (ZMQ.Socket worker : dataProcessingSockets) {
            service.safeCloseSocket(worker);
        }
    }
}
