/*
 * Records resource samples for each node and for the whole cluster, and passes a cluster summary
 * to a reporting sender. createSamples picks one time to live for a sample date and turns it into
 * an expire date. It then reads the "nodes" collection twice. The first pass upserts one document
 * per node into node_samples, keyed on name and sample date. The second pass sums configured,
 * dedicated and utilized processors, memory and disk into a system sample, and adds node-state and
 * reservation percentages. addIndexes builds the unique name/date index those upserts match on and
 * the TTL indexes that expire samples. Resource values that are missing or not numbers count as
 * zero and are logged rather than thrown.
 */
package com.vallenix.insight.mongo;

import com.vallenix.insight.data.entity.node.NodeState;
import com.vallenix.insight.data.pruner.PrunerConstants;
import com.vallenix.insight.data.pruner.PrunerInterval;
import com.vallenix.insight.mongo.document.DBObjectUtils;
import com.vallenix.insight.mongo.document.InsightMongoNodeUtils;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.DateHelper;
import com.vallenix.insight.util.StringHelper;
import com.vallenix.insight.zmq.MessageSenderService;
import com.mongodb.BasicDBObject;
import com.mongodb.BulkWriteOperation;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton whose only instance state is the three injected collaborators, so separate
 * calls share nothing except the database and the reporting channel.
 */
@Service
public class NodeSampleMongoService {
	private static final Logger log = LoggerFactory.getLogger(NodeSampleMongoService.class);

	@Autowired
	private MongoService mongoService;

	@Autowired
	private SystemSampleMongoService systemSampleMongoService;

	@Autowired
	private MessageSenderService messageSenderService;
	
	/**
	 * These constants are used both as keys in the sample map and as stored field names, and
	 * nodeName plus sampleDate also form the upsert query. Renaming one changes which existing
	 * documents a new sample matches.
	 */
	public static final String NODE_SAMPLES_COLLECTION = "node_samples";
	public static final String NODE_NAME_FIELD = "nodeName";
	public static final String SAMPLE_DATE_FIELD = "sampleDate";
	public static final String EXPIRE_DATE_FIELD = "expireDate";
	public static final String CONFIGURED_PROCS_FIELD = "configuredProcessors";
	public static final String CONFIGURED_MEMORY_FIELD = "configuredMemory";
	public static final String CONFIGURED_DISK_FIELD = "configuredDisk";
	public static final String DEDICATED_PROCS_FIELD = "dedicatedProcessors";
	public static final String DEDICATED_MEMORY_FIELD = "dedicatedMemory";
	public static final String DEDICATED_DISK_FIELD = "dedicatedDisk";
	public static final String UTILIZED_PROCS_FIELD = "utilizedProcessors";
	public static final String UTILIZED_MEMORY_FIELD = "utilizedMemory";
	public static final String UTILIZED_DISK_FIELD = "utilizedDisk";

	/**
	 * These are node access policy values, compared without regard to case in createClusterSample.
	 * A node under either policy adds its undedicated processors to the wasted total.
	 */
	public static final String SINGLETASK = "SINGLETASK";
	public static final String SINGLEJOB = "SINGLEJOB";

	/**
	 * Builds four indexes on node_samples straight from a DB handle, so it needs no injected
	 * service. If db is null, or getCollection returns null, it logs the problem and creates
	 * nothing.
	 */
	public static void addIndexes(DB db, Long archiveDataTimeToLive) {
		if (db != null) {
			DBCollection dbCollection = db.getCollection(NODE_SAMPLES_COLLECTION);
	
			if (dbCollection != null) {
				log.info("Creating indexes on node_samples collection");
				Map<String, Integer> nameIndex = new HashMap<String, Integer>();
				nameIndex.put(NODE_NAME_FIELD, 1);
				dbCollection.createIndex(new BasicDBObject(nameIndex));
	
				// Date on its own
	
				Map<String, Integer> sampleDateIndex = new HashMap<String, Integer>();
				sampleDateIndex.put(SAMPLE_DATE_FIELD, 1);
	
				Map<String, Object> timestampOptions = new HashMap<String, Object>();
				// A null archiveDataTimeToLive leaves the options empty, so the sampleDate index
				// gets no expiry. A value such as 86400 makes MongoDB drop each document about a
				// day after its sampleDate.
				if (archiveDataTimeToLive != null) {
					timestampOptions.put("expireAfterSeconds", archiveDataTimeToLive);
				}
				dbCollection.createIndex(new BasicDBObject(sampleDateIndex), new BasicDBObject(timestampOptions));
	
				// timestamp and name compound (for upsert uniqueness)
	
				Map<String, Integer> nameSampleDateIndex = new HashMap<String, Integer>();
				nameSampleDateIndex.put(NODE_NAME_FIELD, 1);
				nameSampleDateIndex.put(SAMPLE_DATE_FIELD, 1);
	
				// The unique index on (nodeName, sampleDate) lets the persistSample query find at
				// most one existing document. A plain insert of an already present pair, as
				// bulkInsert does, is rejected by this index.
				Map<String, Object> nameSampleDateOptions = MapUtils.createMap("unique", true);
	
				dbCollection.createIndex(new BasicDBObject(nameSampleDateIndex), new BasicDBObject(nameSampleDateOptions));
	
				Map<String, Integer> expireDateIndex = new HashMap<String, Integer>();
				expireDateIndex.put(EXPIRE_DATE_FIELD, 1);
				// expireAfterSeconds of 0 makes each document expire at the moment stored in its
				// own expireDate field. This gives every sample its own lifetime, separate from
				// the collection-wide sampleDate expiry.
				Map<String, Object> expireDateOptions = MapUtils.createMap("expireAfterSeconds", 0);
				dbCollection.createIndex(new BasicDBObject(expireDateIndex), new BasicDBObject(expireDateOptions));
			} else {
				log.error("Cannot create index for " + NODE_SAMPLES_COLLECTION + " collection because db.getCollection returned null");
			}
		} else {
			log.error("Cannot create indexes for " + NODE_SAMPLES_COLLECTION + " collection because db input parameter is null");
		}
	}

	/**
	 * Builds a flat map keyed by the field constants and stores values as given, without
	 * conversion or validation. Processor counts box to Integer and memory and disk to Long. A
	 * null nodeName or sampleDate passes through here and is rejected later by persistSample(Map).
	 */
	public Map<String, Object> createSample(String nodeName, Date sampleDate, Date expireDate, int configuredProcessors, long configuredMemoryMB, long configuredDiskMB, int dedicatedProcessors, long dedicatedMemoryMB, long dedicatedDiskMB, int utilizedProcessors, long utilizedMemoryMB, long utilizedDiskMB) {

		Map<String, Object> nodeSample = new HashMap<String, Object>();
		nodeSample.put(NODE_NAME_FIELD, nodeName);
		nodeSample.put(SAMPLE_DATE_FIELD, sampleDate);
		nodeSample.put(EXPIRE_DATE_FIELD, expireDate);
		nodeSample.put(CONFIGURED_PROCS_FIELD, configuredProcessors);
		nodeSample.put(CONFIGURED_MEMORY_FIELD, configuredMemoryMB);
		nodeSample.put(CONFIGURED_DISK_FIELD, configuredDiskMB);
		nodeSample.put(DEDICATED_PROCS_FIELD, dedicatedProcessors);
		nodeSample.put(DEDICATED_MEMORY_FIELD, dedicatedMemoryMB);
		nodeSample.put(DEDICATED_DISK_FIELD, dedicatedDiskMB);
		nodeSample.put(UTILIZED_PROCS_FIELD, utilizedProcessors);
		nodeSample.put(UTILIZED_MEMORY_FIELD, utilizedMemoryMB);
		nodeSample.put(UTILIZED_DISK_FIELD, utilizedDiskMB);

		return nodeSample;
	}

	/**
	 * Convenience overload that builds the map with createSample and hands it to the upserting
	 * persistSample.
	 */
	public void persistSample(String nodeName, Date sampleDate, Date expireDate, int configuredProcessors, long configuredMemoryMB, long configuredDiskMB, int dedicatedProcessors, long dedicatedMemoryMB, long dedicatedDiskMB, int utilizedProcessors, long utilizedMemoryMB, long utilizedDiskMB) {
		persistSample(createSample(nodeName, sampleDate, expireDate, configuredProcessors, configuredMemoryMB, configuredDiskMB, dedicatedProcessors, dedicatedMemoryMB, dedicatedDiskMB, utilizedProcessors, utilizedMemoryMB, utilizedDiskMB));
	}
	/**
	 * Matches on nodeName and sampleDate, the same pair as the unique compound index, and passes
	 * the whole sample map as the update document. If nodeName is not a String or sampleDate is
	 * not a Date, the sample is logged and nothing is written.
	 */
	public void persistSample(Map<String, Object> nodeSample) {
		if (nodeSample != null) {
			Object nodeNameObj = nodeSample.get(NODE_NAME_FIELD);
			if (nodeNameObj instanceof String) {
				String nodeName = (String) nodeNameObj;
				Object timestampObj = nodeSample.get(SAMPLE_DATE_FIELD);
				if (timestampObj instanceof Date) {
					Date timestamp = (Date) timestampObj;
					Map<String, Object> query = new HashMap<String, Object>();
					query.put(NODE_NAME_FIELD, nodeName);
					query.put(SAMPLE_DATE_FIELD, timestamp);
					mongoService.updateMongo(NODE_SAMPLES_COLLECTION, query, nodeSample, true, false);
				} else {
					log.error("sampleDate " + timestampObj + " should be an instance of Date");
				}
			} else {
				log.error("nodeName " + nodeNameObj + " should be an instance of String");
			}
		} else {
			log.error("null input param : nodeSample " + (nodeSample == null));
		}
	}

	/**
	 * Inserts each map as a new document in one unordered bulk write, run through mongoService's
	 * connection callback. Unlike persistSample, it does not upsert, so a map whose nodeName and
	 * sampleDate already exist breaks the unique index. Because the write is unordered, the other
	 * inserts are still attempted.
	 */
	public void bulkInsert(final List<Map<String, Object>> nodeSamples) {
		mongoService.runMongoOperation(new MongoOperation<Void>() {

			@Override
			public Void withMongoConnection(DB mongoConnection) {
				DBCollection dbCollection = mongoConnection.getCollection(NODE_SAMPLES_COLLECTION);
				BulkWriteOperation bulkWriteOperation = dbCollection.initializeUnorderedBulkOperation();
				for (Map<String, Object> nodeSample : nodeSamples) {
					bulkWriteOperation.insert(new BasicDBObject(nodeSample));
				}
				bulkWriteOperation.execute();
				return null;
			}


			@Override
			public Void createEmptyReturnValue() {
				return null;
			}

		});
	}

	/**
	 * Reads key from a nested object such as resources.processors and falls back to 0, with a log
	 * line naming jsonPath.key. It falls back when the container is not a DBObject or the value is
	 * not a Number. For example, {configured: 8} gives 8, while {configured: "8"} or a missing
	 * "processors" gives 0. Callers narrow the result with intValue or longValue, so a stored 7.9
	 * becomes 7.
	 */
	private Number safeGetNumberFromDbObject(Object potentialDbObject, String key, String jsonPath) {
		Number returnValue = 0;
		if (potentialDbObject instanceof DBObject) {
			DBObject dbObject = (DBObject) potentialDbObject;
			Object potentialNumber = dbObject.get(key);
			if (potentialNumber instanceof Number) {
				returnValue = (Number) potentialNumber;
			} else {
				log.error(jsonPath + "." + key + " was supposed to be a number. Was " + potentialNumber);
			}
		} else {
			log.error(jsonPath + " was supposed to be a DBObject. Was " + potentialDbObject);
		}
		log.debug("Returning for " + jsonPath + " value " + returnValue);
		return returnValue;
	}

	/**
	 * Any string that NodeState.parse cannot map, including the result of a missing state, is
	 * counted under UNKNOWN instead of being dropped. The map stays keyed only by NodeState
	 * values.
	 */
	private void incrementStateCount(Map<NodeState, Integer> stateCounts, String stateToIncrement) {
		if (stateCounts != null) {
		NodeState nodeState = NodeState.parse(stateToIncrement);
		if (nodeState == null) {
			log.error(stateToIncrement + " cannot be parsed into a valid node state. Using " + NodeState.UNKNOWN);
			nodeState = NodeState.UNKNOWN;
		}
		// The instanceof test also covers a state with no entry yet, because a null lookup is not
		// an Integer. Such a state then starts at 1.
		if (stateCounts.get(nodeState) instanceof Integer) {
			Integer count = stateCounts.get(nodeState);
			stateCounts.put(nodeState, count + 1);
		} else {
			stateCounts.put(nodeState, 1);
		}
		} else {
			log.error("null input param : stateCounts - " + (stateCounts == null));
		}
	}

	/**
	 * Adds up all counts, then turns each state's count into a share of 100, keyed by the state's
	 * lower-cased Moab value. For example, counts of 3 and 1 with every other state at 0 give
	 * 75.0, 25.0 and 0.0 for the rest. If the total is zero, every state reports 0 instead of the
	 * NaN that dividing by zero would give.
	 */
	private Map<String, Double> calculateStatePercentages(Map<NodeState, Integer> stateCounts) {
		Map<String, Double> statePercentages = new HashMap<String, Double>();

		if (stateCounts != null) {
			double nodeCount = 0;
			for (Integer countOfNodesInState : stateCounts.values()) {
				nodeCount += countOfNodesInState;
			}

			for (NodeState state : stateCounts.keySet()) {
				Integer nodesInState = stateCounts.get(state);
				double percentageOfNodesInState = 0;
				if (nodeCount > 0) {
					percentageOfNodesInState = (100.0 * nodesInState) / nodeCount;
				}
				statePercentages.put(StringHelper.toLower(state.getMoabValue()), percentageOfNodesInState);
			}
		}

		return statePercentages;
	}
	
	/**
	 * Seeds every NodeState with 0, so the percentages map lists every state, even one that no
	 * node is in.
	 */
	private Map<NodeState, Integer> createNodeStateCountsMap() {
		// First get the full set of states
		Map<NodeState, Integer> nodeStateCounts = new HashMap<NodeState, Integer>();

		for (NodeState nodeState : NodeState.values()) {
			nodeStateCounts.put(nodeState, 0);
		}
		
		return nodeStateCounts;
	}

	/**
	 * True when the node's "reservations" list has at least one entry.
	 */
	private boolean nodeHasAtLeastOneReservation(DBObject node) {
		List reservationsOnNode = DBObjectUtils.safeGetListOfDBObjects(node, "reservations");
		return reservationsOnNode.size() > 0;
	}

	/**
	 * The time to live is worked out once, so node samples and the cluster sample share the same
	 * expireDate. Node samples are written before the cluster sample.
	 */
	public void createSamples(Date sampleDate) {
		
		long timeToLiveSeconds = calculateSampleTimeToLive(sampleDate);
		Date expireDate = DateHelper.addSeconds(sampleDate, timeToLiveSeconds);
		
		createNodeSamples(sampleDate, expireDate);
		createClusterSample(sampleDate, expireDate);
	}

	/**
	 * If a system sample already exists at this date, its time to live is reused, so repeated runs
	 * for the same date keep matching lifetimes. Otherwise the result starts at the minimum. Each
	 * PrunerInterval with no system sample at or after its start, counted from sampleDate, can
	 * raise it to that interval's time to live. For example, if intervals carry 3600 and 86400
	 * seconds and only the second has no system sample since its start, the result is 86400,
	 * provided that exceeds the minimum.
	 */
	public long calculateSampleTimeToLive(Date sampleDate) {

		long timeToLiveSeconds = PrunerConstants.MIN_TIME_TO_LIVE_SECONDS;
		if (sampleDate != null) {
			Long existingSampleTimeToLive = systemSampleMongoService.getTimeToLiveOfExistingSample(sampleDate);
			if (existingSampleTimeToLive != null) {		
				timeToLiveSeconds = existingSampleTimeToLive;
			} else {
				for (PrunerInterval prunerInterval : PrunerInterval.values()) {
					Date startOfInterval = prunerInterval.calculateStartOfInterval(sampleDate);
					if (startOfInterval != null) {
						// Only system samples are checked here. The time to live is settled before
						// this run writes any sample, so the run cannot affect its own result.
						if (!systemSampleMongoService.areAnySystemSamplesAtOrAfter(startOfInterval)) {
							if (prunerInterval.getTimeToLiveInSeconds() > timeToLiveSeconds) {
								timeToLiveSeconds = prunerInterval.getTimeToLiveInSeconds();
							}
						}
					} else {
						// An interval without a computable start is skipped and cannot raise the
						// time to live.
						log.error("Start of pruner interval " + prunerInterval + " is null. Skipping.");
					}
				}
			}
		} else {
			log.error("null input parameter : sampleDate - " + (sampleDate == null) + ". Returning default timeToLive of " + timeToLiveSeconds);
		}
		return timeToLiveSeconds;
	}

	/**
	 * Queries "nodes" with an empty filter, so unlike createClusterSample this pass also includes
	 * GLOBAL and DEFAULT. Each non-null node gets one upserted sample. The name goes through
	 * String.valueOf, so a node with no name is stored under the text "null" and still passes the
	 * String check in persistSample.
	 */
	public void createNodeSamples(Date sampleDate, Date expireDate) {
		if (sampleDate != null) {
			List<DBObject> nodes = mongoService.queryMongo("nodes", new HashMap<String, Object>(), new HashMap<String, Object>(), new HashMap<String, Object>());
			if (nodes != null) {
				for (DBObject node : nodes) {
					if (node != null) {
						Object resourcesObject = node.get("resources");

						// Zero defaults stay in place when resources is not a DBObject, so the
						// node still records an all-zero sample rather than being skipped.
						Integer configuredProcessors = 0; 
						Long configuredMemory = 0L;
						Long configuredDisk = 0L;
						Integer dedicatedProcessors = 0; 
						Long dedicatedMemory = 0L;
						Long dedicatedDisk = 0L;
						Integer utilizedProcessors = 0; 
						Long utilizedMemory = 0L;
						Long utilizedDisk = 0L;

						if (resourcesObject instanceof DBObject) {
							DBObject resources = (DBObject) resourcesObject;

							// Each of resources.processors, resources.memory and resources.disk is
							// expected to hold configured, dedicated and utilized keys. Each
							// lookup falls back to 0 on its own, so one bad value does not zero
							// the others.
							configuredProcessors = safeGetNumberFromDbObject(resources.get("processors"), "configured", "resources.processors").intValue();
							configuredMemory = safeGetNumberFromDbObject(resources.get("memory"), "configured", "resources.memory").longValue();
							configuredDisk = safeGetNumberFromDbObject(resources.get("disk"), "configured", "resources.disk").longValue();

							dedicatedProcessors = safeGetNumberFromDbObject(resources.get("processors"), "dedicated", "resources.processors").intValue();
							dedicatedMemory = safeGetNumberFromDbObject(resources.get("memory"), "dedicated", "resources.memory").longValue();
							dedicatedDisk = safeGetNumberFromDbObject(resources.get("disk"), "dedicated", "resources.disk").longValue();

							utilizedProcessors = safeGetNumberFromDbObject(resources.get("processors"), "utilized", "resources.processors").intValue();
							utilizedMemory = safeGetNumberFromDbObject(resources.get("memory"), "utilized", "resources.memory").longValue();
							utilizedDisk = safeGetNumberFromDbObject(resources.get("disk"), "utilized", "resources.disk").longValue();

						} else {
							log.error("node resources property should have been a DBObject. Was " + resourcesObject);
						}

						persistSample(String.valueOf(node.get("name")), sampleDate, expireDate, configuredProcessors, configuredMemory, configuredDisk, dedicatedProcessors, dedicatedMemory, dedicatedDisk, utilizedProcessors, utilizedMemory, utilizedDisk);
					}
				}
			}
		} else {
			log.error("null input param : sampleDate " + (sampleDate == null));
		}
	}

	/**
	 * Leaves out the GLOBAL and DEFAULT entries with $nin on name, then sums resources over the
	 * remaining nodes. It counts states and reservations, persists the system sample and sends the
	 * summary message. If the query returns null, an all-zero sample and message are still
	 * persisted and sent.
	 */
	public void createClusterSample(Date sampleDate, Date expireDate) {

		if (sampleDate != null) {

			Map<String, Object> systemSample = new HashMap<String, Object>();
			systemSample.put("sampleDate", sampleDate);

			Integer systemConfiguredProcessors = 0; 
			Long systemConfiguredMemory = 0L;
			Long systemConfiguredDisk = 0L;

			Integer systemDedicatedProcessors = 0;
			Long systemDedicatedMemory = 0L;
			Long systemDedicatedDisk = 0L;

			Integer systemUtilizedProcessors = 0;
			Long systemUtilizedMemory = 0L;
			Long systemUtilizedDisk = 0L;

			Integer systemNodeAccessPolicyWastedProcessors = 0;

			Map<NodeState, Integer> nodeStateCounts = createNodeStateCountsMap();

			Integer nodesWithReservationCount = 0;

			List<String> nodesToIgnore = new ArrayList<String>();
			nodesToIgnore.add("GLOBAL");
			nodesToIgnore.add("DEFAULT");

			List<DBObject> nodes = mongoService.queryMongo("nodes", MapUtils.createMap("name", MapUtils.createMap("$nin", nodesToIgnore)), new HashMap<String, Object>(), new HashMap<String, Object>());
			if (nodes != null) {
				for (DBObject node : nodes) {
					if (node != null) {
						// State and reservation are counted for every non-null node, even one
						// without a resources object. Resource totals and wasted processors, by
						// contrast, include only nodes whose resources is a DBObject.
						incrementStateCount(nodeStateCounts, InsightMongoNodeUtils.safeGetState(node));

						if (nodeHasAtLeastOneReservation(node)) {
							nodesWithReservationCount++;
						}
						
						Object resourcesObject = node.get("resources");

						Integer configuredProcessors = 0;
						Long configuredMemory = 0L;
						Long configuredDisk = 0L;

						Integer dedicatedProcessors = 0;
						Long dedicatedMemory = 0L;
						Long dedicatedDisk = 0L;

						Integer utilizedProcessors = 0;
						Long utilizedMemory = 0L;
						Long utilizedDisk = 0L;

						String nodeAccessPolicy = DBObjectUtils.safeGetString(node, "effectiveNodeAccessPolicy");

						if (resourcesObject instanceof DBObject) {
							DBObject resources = (DBObject) resourcesObject;

							configuredProcessors = safeGetNumberFromDbObject(resources.get("processors"), "configured", "resources.processors").intValue();
							configuredMemory = safeGetNumberFromDbObject(resources.get("memory"), "configured", "resources.memory").longValue();
							configuredDisk = safeGetNumberFromDbObject(resources.get("disk"), "configured", "resources.disk").longValue();

							dedicatedProcessors = safeGetNumberFromDbObject(resources.get("processors"), "dedicated", "resources.processors").intValue();
							dedicatedMemory = safeGetNumberFromDbObject(resources.get("memory"), "dedicated", "resources.memory").longValue();
							dedicatedDisk = safeGetNumberFromDbObject(resources.get("disk"), "dedicated", "resources.disk").longValue();

							utilizedProcessors = safeGetNumberFromDbObject(resources.get("processors"), "utilized", "resources.processors").intValue();
							utilizedMemory = safeGetNumberFromDbObject(resources.get("memory"), "utilized", "resources.memory").longValue();
							utilizedDisk = safeGetNumberFromDbObject(resources.get("disk"), "utilized", "resources.disk").longValue();

							// For example, a SINGLEJOB node with 16 configured and 4 dedicated
							// processors adds 12 to the wasted total. Nodes under other policies
							// add nothing.
							if (SINGLEJOB.equalsIgnoreCase(nodeAccessPolicy) || SINGLETASK.equalsIgnoreCase(nodeAccessPolicy)) {
								systemNodeAccessPolicyWastedProcessors += (configuredProcessors - dedicatedProcessors);
							}

							// Increment system level counters
							systemConfiguredProcessors += configuredProcessors;
							systemConfiguredMemory += configuredMemory;
							systemConfiguredDisk += configuredDisk;

							systemDedicatedProcessors += dedicatedProcessors;
							systemDedicatedMemory += dedicatedMemory;
							systemDedicatedDisk += dedicatedDisk;

							systemUtilizedProcessors += utilizedProcessors;
							systemUtilizedMemory += utilizedMemory;
							systemUtilizedDisk += utilizedDisk;

						} else {
							log.error("node resources property should have been a DBObject. Was " + resourcesObject);
						}
					}
				}
			}

			// The system sample is persisted with the same sampleDate and expireDate as the node
			// samples before the reporting message is built.
			systemSampleMongoService.persistSample(sampleDate, expireDate, systemConfiguredProcessors, systemConfiguredMemory, systemConfiguredDisk, systemDedicatedProcessors, systemDedicatedMemory, systemDedicatedDisk, systemUtilizedProcessors, systemUtilizedMemory, systemUtilizedDisk);
			
			Map<String, Double> nodeStatePercentages = calculateStatePercentages(nodeStateCounts);
			
			double percentageOfNodesWithReservation = 0.0;
			// The reservation percentage divides by the full list size. For example, 5 of 20 nodes
			// with reservations give 25.0. An empty or null list gives 0.0 instead of dividing by
			// zero.
			if ((nodes != null) && (nodes.size() > 0)) {
				percentageOfNodesWithReservation = (nodesWithReservationCount * 100.0) / nodes.size();
			}
			
			// The message builder takes disk, memory, processors in that order, unlike
			// persistSample. The Integer processor totals widen to its long parameters.
			Map<String, Object> message = createClusterSampleReportingMessage(nodeStatePercentages, percentageOfNodesWithReservation, systemConfiguredDisk, systemConfiguredMemory, systemConfiguredProcessors, systemDedicatedDisk, systemDedicatedMemory, systemDedicatedProcessors, systemNodeAccessPolicyWastedProcessors, systemUtilizedDisk, systemUtilizedMemory, systemUtilizedProcessors);

			// The summary is sent with the type "clusterSample" and the sample date.
			messageSenderService.sendToReportingFramework(message, "clusterSample", sampleDate);
		} else {
			log.error("null input param : sampleDate " + (sampleDate == null));
		}
	}
	
	/**
	 * Builds a two-part message. "percentages" holds statePercentages and
	 * reservationPercentages.reserved, and "resources" holds the ten cluster totals under
	 * MB-suffixed or processor keys. As used here, MapUtils.createMap takes keys and values in
	 * alternating pairs.
	 */
	private Map<String, Object> createClusterSampleReportingMessage(Map<String, Double> nodeStatePercentages, double reservationPercentage, long configuredDiskMB, long configuredMemoryMB, long configuredProcessors, long dedicatedDiskMB, long dedicatedMemoryMB, long dedicatedProcessors, long nodeAccessPolicyWastedProcessors, long utilizedDiskMB, long utilizedMemoryMB, long utilizedProcessors) {
		Map<String, Object> message = new HashMap<String, Object>();

		Map<String, Object> reservationPercentages = MapUtils.createMap("reserved", reservationPercentage);
		Map<String, Object> percentages = MapUtils.createMap("statePercentages", nodeStatePercentages, "reservationPercentages", reservationPercentages);

		message.put("percentages", percentages);

		Map<String, Object> resources = new HashMap<String, Object>();
		resources.put("configuredDiskMB", configuredDiskMB);
		resources.put("configuredMemoryMB", configuredMemoryMB);
		resources.put("configuredProcessors", configuredProcessors);
		resources.put("dedicatedDiskMB", dedicatedDiskMB);
		resources.put("dedicatedMemoryMB", dedicatedMemoryMB);
		resources.put("dedicatedProcessors", dedicatedProcessors);
		resources.put("nodeAccessPolicyWastedProcessors", nodeAccessPolicyWastedProcessors);
		resources.put("utilizedDiskMB", utilizedDiskMB);
		resources.put("utilizedMemoryMB", utilizedMemoryMB);
		resources.put("utilizedProcessors", utilizedProcessors);

		message.put("resources", resources);
		
		return message;
	}

}
