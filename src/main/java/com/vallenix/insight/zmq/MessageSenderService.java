/*
 * Sends messages out of the application over two transports. Request/reply traffic to the control
 * and reliability endpoints goes through sendRequest, which encrypts the message, connects a fresh
 * REQ socket from the shared context, sends, polls for a reply up to a timeout, then decrypts,
 * parses JSON and closes the socket. Reporting messages go to Kafka through a KafkaTemplate built
 * on first use, or into a Mongo collection when only the test profile is active. The text of the
 * latest Kafka failure is kept in kafkaErrorMessage and cleared when an asynchronous send
 * succeeds.
 */
package com.vallenix.insight.zmq;

import com.vallenix.insight.logging.Log;
import com.vallenix.insight.logging.ReportingFrameworkLogger;
import com.vallenix.insight.mongo.MongoService;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.JsonUtils;
import com.vallenix.insight.zmq.processors.CommandResponseType;
import com.vallenix.insight.zmq.processors.CommandType;
import com.vallenix.insight.zmq.processors.MessageType;
import com.vallenix.insight.zmq.security.KeyConfiguredButMessageNotEncodedException;
import com.vallenix.insight.zmq.security.MessageEncodedWithNoKeyException;
import com.vallenix.insight.zmq.security.MessageSecurityService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.concurrent.FailureCallback;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.SuccessCallback;
import org.zeromq.ZMQ;

@Service
public class MessageSenderService {

    @Log
    private Logger log;

    private static final long CONTROL_TIMEOUT = 3000;
    private static final long RELIABLE_DELIVERY_TIMEOUT = 5000;
    private static final long LINGER_MSEC = 2000;
    /**
     * Read outside the lock in the double-checked template creation, hence volatile.
     */
    private volatile boolean producerInitialized = false;
    /**
     * Static fair lock that guards one-time template creation, shared by all instances of the
     * class.
     */
    private static final Lock lock = new ReentrantLock(true);
    private KafkaTemplate<Integer, String> template;

    /**
     * Set by template creation failures, send exceptions and asynchronous failure callbacks, and
     * cleared by asynchronous success; read through getKafkaErrorMessage.
     */
    private volatile String kafkaErrorMessage = null;

    @Autowired private MessageQueueInitService messageQueueInitService;

    @Autowired private MessageProducerService messageProducerService;
    @Autowired private MessageSecurityService messageSecurityService;
    @Autowired private ObjectMapper objectMapper;
    @Autowired private Environment environment;
    @Autowired private MongoService mongoService;

    @Value("${kafka.bootstrap.servers:localhost:9092}")
    private String bootstrapServers;
    @Value("${kafka.batch.size:200}")
    private Integer batchSize;
    @Value("${kafka.linger.ms:1}")
    private Integer linger;
    @Value("${kafka.buffer.memory:33554432}")
    private String bufferMemory;
    @Value("${kafka.max.block.ms:60000}")
    private Integer maxBlock;
    @Value("${kafka.enabled:false}")
    private boolean kafkaEnabled;
    @Value("${kafka.topic:insight}")
    private String kafkaTopic;

    /**
     * A null reply and a non-Integer code both map to INTERNAL_ERROR. An Integer code is used as
     * an ordinal into CommandResponseType, so code 0 gives its first constant.
     */
    public CommandResponseType sendControlMessage(CommandType command) {
        Map<String, Object> cntrlMap = MapUtils.createMap("command", command);
        Map<String, Object> response = sendMessage(cntrlMap, MessageType.CONTROL);
        if (response == null) {
            return CommandResponseType.INTERNAL_ERROR;
        }
        if (response.get("code") instanceof Integer) {
            return extractControlResponse(MapUtils.safeGetInteger(response, "code"));
        }

        return CommandResponseType.INTERNAL_ERROR;
    }

    /**
     * Returns the reply's "body" map. It returns null when nothing arrives within CONTROL_TIMEOUT
     * (3000 ms), when the reply has no body map, or when any step throws. Failures are logged and
     * never propagated.
     */
    public Map<String, Object> sendMessage(Map<String, Object> body, MessageType messageType) {
        String url = messageQueueInitService.getControlUrl();
        log.debug("Sending a control message to {}",url);

        try {
            String message = messageProducerService.produceMessage(body, messageType);
            Map<String, Object> response = sendRequest(url, message, CONTROL_TIMEOUT);

            if (response == null) {
                log.warn("No response received from {}", url);
                return null;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> responseBody = MapUtils.safeGetMap(response, "body");
            if (responseBody != null) {
                return responseBody;
            } else {
                log.warn("The response is not a control response");
            }
        } catch (Throwable t) {
            log.error("Caught an error while attempting to send the control message " + body, t);
        }

        return null;
    }

    private CommandResponseType extractControlResponse(Integer code) {
        if (code != null) {
            return CommandResponseType.values()[code];
        }

        return CommandResponseType.INTERNAL_ERROR;
    }

    public void sendToReportingFramework(Map<String, Object> message, String messageType, Date sentDate) {
        sendToReportingFramework(message, messageType, sentDate, null);
    }

    /**
     * Retries are 0, so the producer does not resend a failed record. The Integer key and String
     * value serializers match KafkaTemplate<Integer, String>.
     */
    private Map<String, Object> senderProps() {
        Map<String, Object> props = new HashMap<>();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        props.put(ProducerConfig.BATCH_SIZE_CONFIG, batchSize);
        props.put(ProducerConfig.LINGER_MS_CONFIG, linger);
        props.put(ProducerConfig.BUFFER_MEMORY_CONFIG, bufferMemory);
        props.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, maxBlock);
        props.put(ProducerConfig.RETRIES_CONFIG, 0);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, IntegerSerializer.class);
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        return props;
    }

    private KafkaTemplate<Integer, String> createTemplate() {
        Map<String, Object> senderProps = senderProps();
        ProducerFactory<Integer, String> pf = new DefaultKafkaProducerFactory<>(senderProps);
        return new KafkaTemplate<>(pf);
    }

    /**
     * Stores the raw text and its parsed map in the "test_reporting_log" Mongo collection instead
     * of sending to Kafka; null or empty text is skipped.
     */
    private void pretendToSendToReportingFramework(String rawMessage) {
        if ((rawMessage == null) || (rawMessage.isEmpty())) {
            return;
        }

        Map<String, Object> parsedMessage = JsonUtils.toMap(rawMessage);

        Map<String, Object> message = MapUtils.createMap("rawMessage", rawMessage);
        message.put("parsedMessage", parsedMessage);

        mongoService.insertMongo("test_reporting_log", message);
    }

    /**
     * A null message is logged and dropped, but a null type or date throws
     * IllegalArgumentException before the try block, so callers see it. When "test" is active
     * without "development" or "production", the message goes to Mongo. Otherwise it goes to Kafka
     * only if kafka.enabled is true; if not, it is produced and then discarded. Exceptions while
     * producing or sending are logged and recorded in kafkaErrorMessage.
     */
    public void sendToReportingFramework(Map<String, Object> message, String messageType, Date sentDate, String moabMessageId) {
        //Null I/P params check
        if (message == null) {
            log.error("Cannot send null message to reporting framework");
            return;
        }

        if (messageType == null || sentDate == null) {
            throw new IllegalArgumentException("Cannot send message to reporting framework due to null input param : messageType - " + (messageType == null) +
                                                                    ", sentDate-" + (sentDate == null) + ". message is " + message);
        }

        try {
            String messageText = messageProducerService.produceReportingFrameworkMessage(message, messageType, sentDate, moabMessageId);

            List<String> activeProfiles = Arrays.asList(environment.getActiveProfiles());
            if (activeProfiles.contains("test") && !activeProfiles.contains("development") && !activeProfiles.contains("production")) {
                pretendToSendToReportingFramework(messageText);
                ReportingFrameworkLogger.log.info("Sent simulated message to reporting framework : " + message);
            }
            else if (kafkaEnabled) {
                // If creation throws, producerInitialized stays false and the next call tries
                // again, while the current message is dropped.
                if (!producerInitialized) {
                    try {
                        lock.lock();
                        if (!producerInitialized) {
                            template = createTemplate();
                            template.setDefaultTopic(kafkaTopic);
                            producerInitialized = true;
                        }

                    } catch (Exception e) {
                        log.error("Error Creating Producer: ", e);
                        kafkaErrorMessage = e.getMessage();
                        return;
                    } finally {
                        lock.unlock();
                    }
                }
                // Sends with key 0 to the default topic, and the outcome arrives through
                // callbacks. flush blocks until buffered records are sent, so each call is pushed
                // out at once whatever the batching settings.
                handleMessageTimeoutError(template.sendDefault(0, messageText));
                template.flush();
                // The guard checks this class's logger, but the line is written to
                // ReportingFrameworkLogger.
                if (log.isInfoEnabled()) {
                    ReportingFrameworkLogger.log.info("Sent message to reporting framework : " + messageText);
                }
            }
        } catch (Exception e) {
            log.error("Caught error sending message to Kafka",e);
            kafkaErrorMessage = e.getMessage();
        }
    }

    /**
     * Success clears the error text, so kafkaErrorMessage reflects only the latest completed send.
     */
    private void handleMessageTimeoutError(ListenableFuture l) {
        FailureCallback failureCallback = new FailureCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                log.error("Failed to send message to the reporting framework: ",throwable);
                kafkaErrorMessage = throwable.getMessage();
            }
        };
        SuccessCallback successCallback = new SuccessCallback() {
            @Override
            public void onSuccess(Object result) {
                kafkaErrorMessage = null;
            }
        };


        l.addCallback(successCallback, failureCallback);
    }

    /**
     * The caller gets nothing back: the method waits up to RELIABLE_DELIVERY_TIMEOUT (5000 ms) and
     * only logs the outcome.
     */
    public void sendReliableDeliveryMessage(Map<String, Object> request) {
        String url = messageQueueInitService.getReliabilityUrl();
        log.debug("Sending reliable delivery message to {}",url);

        try {
            String message = messageProducerService.produceMessage(request, MessageType.HANDLED_MESSAGE_REQUEST);
            Map<String, Object> response = sendRequest(url, message, RELIABLE_DELIVERY_TIMEOUT);

            //If no return from Moab the response will be empty
            if (response == null) {
                log.warn("No response received from Moab");
                return;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> body = MapUtils.safeGetMap(response, "body");
            String responseMessage = MapUtils.safeGetString(body, "message");
            if (responseMessage != null) {
                log.debug("The reliable delivery response is {}",responseMessage);
            } else {
                log.warn("The response is not a reliable delivery response");
            }
        } catch (Throwable t) {
            log.error("Caught an error while attempting to send the reliable delivery message ", t);
        }
    }

    /**
     * Encryption runs before any socket is opened, so a key failure throws without touching the
     * context. A new REQ socket per call keeps the strict send/receive order of REQ from spanning
     * requests, and the finally block closes it on every path, including timeout.
     */
    private Map<String, Object> sendRequest(String url, String message, final long timeout) throws IOException {
        String encrypted = encryptRequest(message);

        ZMQ.Socket socket = null;
        try {
            socket = getSocket(ZMQ.REQ);
            socket.connect(url);

            ZMQ.Poller poller = new ZMQ.Poller(1);
            poller.register(socket, ZMQ.Poller.POLLIN);

            socket.send(encrypted);
            // poll returns after timeout ms at most; if pollin(0) is false, no reply arrived and
            // null is returned.
            poller.poll(timeout);
            if (!poller.pollin(0)) {
                return null;
            }

            // Decoded with the platform default charset.
            String responseString = socket.recvStr(Charset.defaultCharset());
            log.trace("Received raw response: {}",responseString);
            String content = decryptResponse(responseString);
            log.trace("Received response: " + content);
            return JsonUtils.toMap(content);
        } finally {
            if (socket != null) {
                log.trace("Closing socket");
                closeSocket(socket);
                log.trace("Socket is closed");
            }
        }
    }

    /**
     * The checked key exception is wrapped in a RuntimeException, which the callers' Throwable
     * handlers catch and log.
     */
    private String encryptRequest(String content) {
        try {
            return messageSecurityService.encryptMessage(content);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Could not encrypt the request", e);
        }
    }

    private String decryptResponse(String content) {
        try {
            return messageSecurityService.decryptMessage(content);
        } catch (InvalidKeyException | MessageEncodedWithNoKeyException | KeyConfiguredButMessageNotEncodedException e) {
            throw new RuntimeException("Could not decrypt the response", e);
        }
    }

    /**
     * A linger of 2000 ms limits how long unsent outgoing messages keep the closed socket alive.
     */
    private void closeSocket(ZMQ.Socket socket) {
        socket.setLinger(LINGER_MSEC);
        socket.close();
    }

    private ZMQ.Socket getSocket(int socketType) {
        return messageQueueInitService.getContext().createSocket(socketType);
    }

    public String getKafkaErrorMessage() {
        return kafkaErrorMessage;
    }

    public String getBootstrapServers() {
        return bootstrapServers;
    }

    public Integer getBatchSize() {
        return batchSize;
    }

    public Integer getLinger() {
        return linger;
    }

    public String getBufferMemory() {
        return bufferMemory;
    }

    public Integer getMaxBlock() {
        return maxBlock;
    }

    public boolean isKafkaEnabled() {
        return kafkaEnabled;
    }

    public String getKafkaTopic() {
        return kafkaTopic;
    }
}
