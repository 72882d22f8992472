package com.vallenix.insight.data.service;

import com.vallenix.insight.mongo.NodeAuxiliaryMongoService;
import com.vallenix.insight.mongo.NodeHistoryMongoService;
import com.vallenix.insight.mongo.NodeMongoService;
import com.vallenix.insight.mongo.ResourceJobTimelineMongoService;
import com.vallenix.insight.mongo.document.DBObjectUtils;
import com.vallenix.insight.mongo.document.MapUtils;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Persists node reports: the current snapshot, a history entry, an auxiliary record of generic
 * resources, and the first state transition of each node life cycle.
 */
@Service
public class NodeService {
	private static final Logger log = LoggerFactory.getLogger(NodeService.class);

	/**
	 * Resource keys listed here are treated as standard. Every other key under "resources" is
	 * reported as a generic resource by createNodeAuxiliary.
	 */
	private static final Set<String> STANDARD_NODE_RESOURCES = new HashSet<>(Arrays.asList("disk", "memory", "swap", "processors"));
	/**
	 * The node named "DEFAULT" is expected to arrive without lastUpdatedDate, so its missing date
	 * is not warned about.
	 */
	private static final String DEFAULT_NODE_NAME = "DEFAULT";

	@Autowired
	private ResourceJobTimelineMongoService resourceJobTimelineMongoService;
	@Autowired
	private NodeMongoService nodeMongoService;
	@Autowired
	private NodeHistoryMongoService nodeHistoryMongoService;
	@Autowired
	private NodeAuxiliaryMongoService nodeAuxiliaryMongoService;

	/**
	 * Handles one node report. A null map is logged and dropped. The order matters: prepare the
	 * snapshot, compare with the stored one, attach insightExtension, then feed the timeline,
	 * node, history and auxiliary stores.
	 */
	public void saveNode(Map<String, Object> messageMap) {
		if (messageMap == null) {
			log.error("Cannot persist node due to null input param : messageMap -" + (messageMap == null));
			return;
		}

		Map<String, Object> nodeSnapshot = MapUtils.safeGetMap(messageMap, "body");
		//with a populated nodeSnapshot, we can start persisting changes

		//Executed first because the mongoReadyNode will be needed to persist the nodeHistory
		nodeSnapshot = nodeMongoService.prepForMongo(nodeSnapshot);

		//First thing we must do is determine if a given node has been reported before
		String nodeName = MapUtils.safeGetString(nodeSnapshot, "name");
		// The stored snapshot decides whether this is a first report, so this lookup must run
		// before persistNode below stores the new one.
		DBObject previousNodeSnapshot = nodeMongoService.find(nodeName);
		Date firstReportedDate;
		if (previousNodeSnapshot != null) {
			//we have seen this  node before

			//Check if the node was destoyed previously
			//If so, we need to regenerate firstReportedDate and treat this update like a first report
			DBObject insightExtension = DBObjectUtils.safeGetDBObject(previousNodeSnapshot, "insightExtension");
			// A destroyDate on the stored extension means the node is reporting again after being
			// destroyed, so its life cycle starts over.
			Date previousDestroyDate = DBObjectUtils.safeGetDate(insightExtension, "destroyDate");
			if (previousDestroyDate != null) { //we have to regenerate firstReportedDate
				// Falls back to the current time when the report has no lastUpdatedDate.
				firstReportedDate = getLastUpdatedDate(nodeSnapshot);

				createInitialNodeStateTransition(nodeSnapshot); //this must be the first transition of node's life cycle
			} else { //this update is normal. We have seen the node before and did not destroy it
				// This can be null when the stored extension lacks the field. The null is then
				// carried into the new extension and the history entry.
				firstReportedDate = DBObjectUtils.safeGetDate(insightExtension, "firstReportedDate");
			}
		} else {
			//at this time, we have not seen this node
			firstReportedDate = getLastUpdatedDate(nodeSnapshot);

			createInitialNodeStateTransition(nodeSnapshot); //this must be the first transition of node's life cycle
		}
		// The extension built here always has a null destroyDate, so a reporting node is never
		// marked destroyed.
		nodeSnapshot.put("insightExtension", createInsightExtension(firstReportedDate, null));

		// The timeline sees the snapshot with insightExtension already set, and before the node is
		// stored.
		resourceJobTimelineMongoService.processNode(nodeSnapshot);

		//persist mongoReadyNode in nodeCollection, updating (or inserting) if needed
		nodeMongoService.persistNode(nodeSnapshot);

		// History is written with the same firstReportedDate that was just put into the snapshot.
		nodeHistoryMongoService.persist(nodeName, firstReportedDate, nodeSnapshot);

		Map<String, Object> nodeAuxiliary = createNodeAuxiliary(nodeSnapshot);
		nodeAuxiliaryMongoService.persistNodeAuxiliary(nodeAuxiliary);
	}

	/**
	 * Records the node's current state as the first transition, dated lastUpdatedDate or now.
	 * Nothing is recorded when the name or states.state is missing.
	 */
	private void createInitialNodeStateTransition(Map<String, Object> nodeSnapshot) {
		if (nodeSnapshot == null) {
			return;
		}

		String nodeName = MapUtils.safeGetString(nodeSnapshot, "name");
		Map<String, Object> states = MapUtils.safeGetMap(nodeSnapshot, "states");
		Date lastUpdatedDate = getLastUpdatedDate(nodeSnapshot);
		String state = MapUtils.safeGetString(states, "state");

		if (nodeName != null && state != null) {
			resourceJobTimelineMongoService.persistNodeStateTransition(nodeName, state, lastUpdatedDate);
		}
	}

	/**
	 * Either date may be null. The result becomes the node's insightExtension.
	 */
	public static Map<String, Object> createInsightExtension(Date firstReportedDate, Date destroyDate) {
		return MapUtils.createMap("firstReportedDate", firstReportedDate, "destroyDate", destroyDate);
	}

	/**
	 * Never returns null. A missing lastUpdatedDate is logged as an error and replaced with the
	 * current time.
	 */
	private Date getLastUpdatedDate(Map<String, Object> nodeSnapshot) {
		Date lastUpdatedDate = MapUtils.safeGetDate(nodeSnapshot, "lastUpdatedDate");

		if (lastUpdatedDate != null) {
			return lastUpdatedDate;
		} else {
			log.error("Moab did not return  lastUpdatedDate for node " + MapUtils.safeGetString(nodeSnapshot, "name") + ". Assuming current time");
			return new Date();
		}
	}
	/**
	 * Builds a record with name, lastUpdatedDate and genericResources. A null node gives null. A
	 * missing or non-map "resources" gives an empty genericResources list.
	 */
	public static Map<String, Object> createNodeAuxiliary(Map<String, Object> node) {
		if (node == null) {
			return null;
		}

		String nodeName = MapUtils.safeGetString(node, "name");
		Map<String, Object> nodeAuxiliary = new HashMap<>();
		nodeAuxiliary.put("name", nodeName);

		Object lastUpdatedDateObj = node.get("lastUpdatedDate");
		// Only a real Date is kept. Any other value, such as a string, is replaced by the current
		// time.
		if (lastUpdatedDateObj instanceof Date) {
			nodeAuxiliary.put("lastUpdatedDate", lastUpdatedDateObj);
		} else {
			//"DEFAULT" is expected to come without a lastUpdatedDate, so no warning for it
			if (!DEFAULT_NODE_NAME.equals(nodeName)) {
				log.warn("lastUpdatedDate of " + node.get("name") + " is not a java.util.Date object. " + "Is " + lastUpdatedDateObj);
			}
			nodeAuxiliary.put("lastUpdatedDate", new Date());
		}

		List<Map<String, Object>> genericResourcesAuxiliary = new ArrayList<>();
		Object resourcesObj = node.get("resources");
		if (resourcesObj instanceof Map) {
			Map resources = (Map)resourcesObj;

			// Non-string keys and non-map values are skipped silently.
			for (Object resourceObj : resources.keySet()) {
				if (resourceObj instanceof String) {
					String resource = (String)resourceObj;
					if (!STANDARD_NODE_RESOURCES.contains(resource)) {
						Object genericResourceNodeObject = resources.get(resource);
						if (genericResourceNodeObject instanceof Map) {
							Map genericResourceNode = (Map)genericResourceNodeObject;

							Map<String, Object> genericResourceAuxiliary = new HashMap<>();
							genericResourceAuxiliary.put("name", resource);
							// putAll runs after name is set, so a "name" entry inside the resource
							// map overwrites the resource key.
							genericResourceAuxiliary.putAll(genericResourceNode);

							genericResourcesAuxiliary.add(genericResourceAuxiliary);
						}
					}
				}
			}
		}
		// Always present, and empty when the node has no generic resources.
		nodeAuxiliary.put("genericResources", genericResourcesAuxiliary);

		return nodeAuxiliary;
	}
}
