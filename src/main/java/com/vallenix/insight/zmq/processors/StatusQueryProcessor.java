/*
 * Answers status queries with a health report. processBody reads "query" from the message body and
 * maps it to a status query type. An unrecognized query gets a BAD_REQUEST status message. HEALTH
 * produces an OK message with connection details for both MongoDB services and the Kafka sender,
 * plus the build version and changeset. Any other recognized type, or any Throwable while building
 * the report, falls through to an INTERNAL_ERROR response.
 */
package com.vallenix.insight.zmq.processors;

import com.vallenix.insight.mongo.MoabMongoService;
import com.vallenix.insight.mongo.MongoService;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.zmq.MessageProducerService;
import com.vallenix.insight.zmq.MessageSenderService;
import com.vallenix.insight.zmq.StatusQueryResponseCode;
import com.vallenix.insight.zmq.StatusQueryType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class StatusQueryProcessor extends BaseMessageProcessor {

    /**
     * Version and changeset come from Spring properties; when a property is absent, the text after
     * the colon, "-1", is used.
     */
    @Value("${insight.build.version:-1}")
    private String version;

	@Value("${insight.build.changeset:-1}")
    private String changeset;

    private final static Logger log = LoggerFactory.getLogger(StatusQueryProcessor.class);

    @Autowired
    private MessageProducerService messageProducerService;

    @Autowired
    private MongoService mongoService;

    @Autowired
	private MoabMongoService moabMongoService;

    @Autowired
    private MessageSenderService messageSenderService;

	@Override
	public String processBody(Map<String, Object> messageAsMap, String messageJson) {
		Map<String, Object> messageBody = MapUtils.safeGetMap(messageAsMap, "body");
        String query = MapUtils.safeGetString(messageBody, "query");
        StatusQueryType statusQueryType = StatusQueryType.parse(query);
        
        // When parse returns null, for example for query "foo", the reply is BAD_REQUEST with text
        // "Unsupported status query type given: 'foo'"; a missing query prints as 'null'.
        if (statusQueryType == null) {
            String warning = String.format("Unsupported status query type given: '%s'", query);
            log.error(warning);
            return messageProducerService.produceStatusQueryMessage(StatusQueryResponseCode.BAD_REQUEST, warning);
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Received " + statusQueryType + " status query");
		}

		// Only HEALTH returns from inside the try; the default branch and any caught Throwable
		// both continue to the INTERNAL_ERROR reply below.
		try {
	        switch (statusQueryType) {
	            case HEALTH: {
	                // The response map starts with the echoed query, e.g. {"query":"health"}, and
	                // healthAction adds the report to it.
	                return healthAction(MapUtils.createMap("query", query));
	            }
				default: {
		            log.error(statusQueryType + " is not a support status query type");
	            }
	        }
		} catch (Throwable th) {
			log.error("Caught exception processing message " + messageJson, th);
		}

		String error = String.format("Status query was valid but failed to process query.");
		return messageProducerService.produceStatusQueryMessage(StatusQueryResponseCode.INTERNAL_ERROR, error);
	}

    @Override
    public MessageType getMessageType() {
        return MessageType.STATUS;
    }

    /**
     * Builds the report into the given map and returns the serialized OK status message. The
     * overall connected flag is the AND of three checks. With both Mongo services connected but
     * Kafka enabled and holding an error message, it gives connected=false.
     */
    private String healthAction(Map<String, Object> statusQueryResponse) {

        Map<String, Object> insight = new HashMap<>();

        boolean insightConnected = mongoService.isConnected();
        
        boolean moabConnected = moabMongoService.isConnected();
        // Kafka counts as healthy unless it is enabled and has recorded an error message, so a
        // disabled Kafka never lowers the overall flag.
        boolean kafkaConnected = true;
        if (messageSenderService.isKafkaEnabled() && messageSenderService.getKafkaErrorMessage() != null) {
        	kafkaConnected = false;
		}

        insight.put("connected", insightConnected && moabConnected && kafkaConnected);
        insight.put("version",version);
		insight.put("changeset",changeset);
		
		// Each Mongo section reports connection settings, that service's own connected flag and
		// its last error message, so a client can tell which store failed.
		Map<String, Object> insightMongoConnection = new HashMap<>();
        insightMongoConnection.put("databaseName", mongoService.getDatabaseName());
        insightMongoConnection.put("host", mongoService.getHost());
        insightMongoConnection.put("port", mongoService.getPort());
        insightMongoConnection.put("username", mongoService.getUsername());
        insightMongoConnection.put("connected", insightConnected);
		insightMongoConnection.put("message", mongoService.getErrorMessage());
		insight.put("insightMongoConnection", insightMongoConnection);
		
        Map<String, Object> moabMongoConnection = new HashMap<>();
        moabMongoConnection.put("databaseName", moabMongoService.getDatabaseName());
        moabMongoConnection.put("host", moabMongoService.getHost());
        moabMongoConnection.put("port", moabMongoService.getPort());
        moabMongoConnection.put("username", moabMongoService.getUsername());
        moabMongoConnection.put("connected", moabConnected);
		moabMongoConnection.put("message", moabMongoService.getErrorMessage());
		insight.put("moabMongoConnection", moabMongoConnection);

        // Kafka settings are reported even when Kafka is disabled; "enabled" tells the client
        // whether they apply.
        Map<String, Object> insightKafkaConnection = new HashMap<>();
        insightKafkaConnection.put("enabled", messageSenderService.isKafkaEnabled());
		insightKafkaConnection.put("message", messageSenderService.getKafkaErrorMessage());
		insightKafkaConnection.put("batchSize", messageSenderService.getBatchSize());
		insightKafkaConnection.put("bootstrapServers", messageSenderService.getBootstrapServers());
		insightKafkaConnection.put("lingerMs", messageSenderService.getLinger());
		insightKafkaConnection.put("bufferMemory", messageSenderService.getBufferMemory());
		insightKafkaConnection.put("maxBlockMs", messageSenderService.getMaxBlock());
		insightKafkaConnection.put("topic", messageSenderService.getKafkaTopic());
		insight.put("insightKafkaConnection", insightKafkaConnection);

		// The report is nested under "insight", next to the echoed "query".
		statusQueryResponse.put("insight", insight);

        return messageProducerService.produceStatusQueryMessage(StatusQueryResponseCode.OK, statusQueryResponse);
    }

}
