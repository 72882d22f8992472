package com.vallenix.insight.data.service;

import com.vallenix.insight.mongo.ReservationMongoService;
import com.vallenix.insight.mongo.ResourceJobTimelineMongoService;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.StringHelper;
import com.vallenix.insight.zmq.MessageSenderService;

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
 * Persists reservation reports and sends a reporting-ready copy to the reporting framework.
 */
@Service
public class ReservationService {
	private static final Logger log = LoggerFactory.getLogger(ReservationService.class);

	@Autowired
	private ReservationMongoService reservationMongoService;
	@Autowired
	private ResourceJobTimelineMongoService resourceJobTimelineMongoService;
	@Autowired
	private MessageSenderService messageSenderService;

	/**
	 * The timeline processes the raw reservation before it is stored. The reporting copy is built
	 * from the map persistReservation returns. If that map is null, the reporting copy is null
	 * too.
	 */
	public void saveReservation(Map<String, Object> messageMap, String rawJson) {
		Map<String, Object> reservation = MapUtils.safeGetMap(messageMap, "body");
		//reservation snapshot is now available, we can output and persist
		
		//just like the jobs, we must process a reservation BEFORE persistence
		resourceJobTimelineMongoService.processReservation(reservation);

		//persist in reservation Collection, updating if needed
		Map<String, Object> mongoReadyReservation = reservationMongoService.persistReservation(reservation);

		//modify the mongoReadyReservation to be ready for reporting
		Map<String, Object> reportingReadyReservation = prepMongoReadyReservationForReporting(mongoReadyReservation);

		// Read from the persisted map because the reporting copy nests this date under "dates".
		Date lastUpdatedDate = MapUtils.safeGetDate(mongoReadyReservation, "lastUpdatedDate");

		//we finished building a mongoReady reservation and made it reporting-ready
		//send it to the messageQueue so our reporting framework has access to it
		messageSenderService.sendToReportingFramework(reportingReadyReservation, "reservation", lastUpdatedDate);
	}

	/**
	 * Create a list of all nodes this reservation has locked
	 *
	 * @param mongoReadyReservation
	 * @return a list of nodes which are targeted by this reservation
	 */
	private List<Map<String, Object>> extractNodesForReporting(Map<String, Object> mongoReadyReservation) {
		// Returns one entry per input node, holding name and processors. The list is empty for a
		// null reservation or one without nodes.
		List<Map<String, Object>> reportingNodes = new ArrayList<>();
		String rsvName = MapUtils.safeGetString(mongoReadyReservation, "name");

		//we should deal with a reservation that was not null
		if (mongoReadyReservation != null) {
			//The elaborate structure received from moab, contains not quite what we need
			// for each node: name, number of tasks and utilization as fraction
			List<Map> inputNodes = MapUtils.safeGetListOfMaps(mongoReadyReservation, "nodes");

			//input node look like this
			//{"name":"node01","taskCount":16,"util":1.0000,"procCount":8}
			//in the event procCount is not present, we need to
			//get the number of taskCount on this node, and multiply it by reservation's processors's resourcePerTask
			for (Map inputNode : inputNodes) {
				String nodeName = MapUtils.safeGetString(inputNode, "name");
				Map<String, Object> reportingNode = MapUtils.createMap("name", nodeName);

				// Any value at or below zero falls back to taskCount times
				// resourcesPerTask.processors.
				long processorsOnNode = MapUtils.safeGetLong(inputNode, "procCount");
				if (processorsOnNode <= 0) {
					//A missing procCount field means we do not know how many processors are reserved there.
					//defaulting to zero is not what we want

					//We will get the number of tasks on this node, and multiply it by the processor per node
					//which was requested.
					//This may still be incorrect, as a reservation may receive less procs on a node
					//than the number specified when creating a reservation

					log.error("node " + nodeName + "'s in reservation " + rsvName + "'s nodes list is missing procCount field");

					long tasksOnNode = MapUtils.safeGetLong(inputNode, "taskCount");

					Map inputResourcesPerTask = MapUtils.safeGetMap(mongoReadyReservation,
							"resourcesPerTask");
					long procsPerTask = MapUtils.safeGetLong(inputResourcesPerTask, "processors");

					// Example: taskCount 16 with 2 processors per task gives 32.
					processorsOnNode = procsPerTask * tasksOnNode;

					if (processorsOnNode <= 0) { //There is not much a person can do at this stage
						//moab must have returned no tasks on this node

						log.error("Cannot determine how many processors on node " + nodeName + " are " + "reserved by reservation " + rsvName);
						// This also turns a negative product into 0.
						processorsOnNode = 0; //we have no data, leave the default values
					}
				}
				reportingNode.put("processors", processorsOnNode);

				//add this node to our list of nodes we will report this reservation has been scheduled to
				reportingNodes.add(reportingNode);
			}
		}

		return reportingNodes;
	}

	/**
	 * Sums processors over the reporting nodes. If the sum is 0, either because there are no nodes
	 * or because every node has 0, it uses procsPerTask times taskCount, e.g. 4 × 10 = 40.
	 * Otherwise it logs an error and returns 0.
	 */
	private long calculateDedicatedProcs(String rsvName, List<Map<String, Object>> rsvReportingNodes, long procsPerTask, long taskCount) {
		long dedicatedProcs = 0;
		
		//some reservations may have a list of nodes
		if (rsvReportingNodes != null) {
			for (Map<String, Object> rsvReportingNode : rsvReportingNodes) {
				//sum the number of processors on each of these nodes: that's the
				//number of processors dedicated by this reservation
				dedicatedProcs += MapUtils.safeGetLong(rsvReportingNode, "processors");
			}
		}

		//in case the reservation does not have a list of nodes, maybe it has a resourcePerTask field
		//use it to calculate dedicatedProcs
		if (dedicatedProcs == 0) {
			// taskCount is not checked. A taskCount of 0 yields 0 here without any error log.
			if (procsPerTask > 0) {
				//dedicated processors is the number of processors per task times the number of tasks
				//use this value to update our reporting requirements
				dedicatedProcs = procsPerTask * taskCount;
			} else {
				log.error("Cannot calculate dedicated processors for reservation " + rsvName);
				dedicatedProcs = 0; //we have no data, leave the default values
			}
		}

		return dedicatedProcs;
	}

	/**
	 * Builds a new map and leaves the input unchanged. A null input is logged and returns null.
	 * Each braced block keeps its own locals.
	 */
	public Map<String, Object> prepMongoReadyReservationForReporting(Map<String, Object> mongoReadyReservation) {
		if (mongoReadyReservation == null) {
			log.error("null input parameter: mongoReadyReservation - " + (mongoReadyReservation == null));
			return null;
		}

		String rsvName = MapUtils.safeGetString(mongoReadyReservation, "name");
		Map<String, Object> reportingReservation = new HashMap<>();

		{
			Map inputAccountingCredentials = MapUtils.safeGetMap(mongoReadyReservation,
					"accountingCredentials");

			// Only these five credential fields are copied.
			Map<String, Object> reportingAccountingCredentials = MapUtils.createMap("account",
					MapUtils.safeGetString(inputAccountingCredentials, "account"));
			reportingAccountingCredentials.put("class",MapUtils.safeGetString(inputAccountingCredentials, "class"));
			reportingAccountingCredentials.put("group", MapUtils.safeGetString(inputAccountingCredentials, "group"));
			reportingAccountingCredentials.put("qos", MapUtils.safeGetString(inputAccountingCredentials, "qos"));
			reportingAccountingCredentials.put("user", MapUtils.safeGetString(inputAccountingCredentials, "user"));

			reportingReservation.put("accountingCredentials", reportingAccountingCredentials);
		}

		{
			// Each ACL rule is rebuilt field by field. Fields not listed here are dropped.
			List<Map> inputAclRules = MapUtils.safeGetListOfMaps(mongoReadyReservation, "aclRules");
			List<Map<String, Object>> reportingAclRules = new ArrayList<>();

			for (Map inputAclRule : inputAclRules) {
				Map<String, Object> reportingAclRule = MapUtils.createMap("affinity", MapUtils.safeGetString(inputAclRule, "affinity"));
				reportingAclRule.put("comparator", MapUtils.safeGetString(inputAclRule, "comparator"));
				reportingAclRule.put("credentialLock",MapUtils.safeGetBoolean(inputAclRule,"credentialLock"));
				reportingAclRule.put("hardPolicyOnly",MapUtils.safeGetBoolean(inputAclRule,"hardPolicyOnly"));
					
				Map<String, Object> reportingAclRuleObject = MapUtils.createMap("name", MapUtils.safeGetString(inputAclRule, "name"), "type",
						MapUtils.safeGetString(inputAclRule, "type"));
				reportingAclRule.put("object", reportingAclRuleObject);
				
				reportingAclRule.put("requireAll", MapUtils.safeGetBoolean(inputAclRule, "requireAll"));
				reportingAclRule.put("xorWithAcl", MapUtils.safeGetBoolean(inputAclRule, "xorWithAcl"));

				reportingAclRules.add(reportingAclRule);
			}

			reportingReservation.put("aclRules", reportingAclRules);
		}

		reportingReservation.put("commandLineArguments", MapUtils.safeGetString(mongoReadyReservation, "commandLineArguments"));

		{
			Map reportingDates = MapUtils.createMap("createdDate", MapUtils.safeGetDate(mongoReadyReservation, "createdDate"));
			reportingDates.put("endDate",MapUtils.safeGetDate(mongoReadyReservation,"endDate")); 
			// The input key is lastChargeDate, while the reporting key is lastChargedDate.
			reportingDates.put("lastChargedDate",MapUtils.safeGetDate(mongoReadyReservation,"lastChargeDate"));
			reportingDates.put("lastUpdatedDate", MapUtils.safeGetDate(mongoReadyReservation, "lastUpdatedDate"));
			reportingDates.put("startDate", MapUtils.safeGetDate(mongoReadyReservation, "startDate"));
			
			reportingReservation.put("dates", reportingDates);
		}

		{
			List<String> inputFlags = MapUtils.safeGetListOfStrings(mongoReadyReservation, "flags");
			// Flags are reported in lower case.
			reportingReservation.put("flags", StringHelper.toLower(inputFlags));
		}

		reportingReservation.put("name", rsvName);

		{
			Map inputOwner = MapUtils.safeGetMap(mongoReadyReservation, "owner");

			Map<String, Object> reportingOwner = MapUtils.createMap("name", MapUtils.safeGetString(inputOwner, "name"), "type",
					MapUtils.safeGetString(inputOwner, "type"));
			reportingReservation.put("owner", reportingOwner);
		}

		reportingReservation.put("partition", MapUtils.safeGetString(mongoReadyReservation, "partition"));
		reportingReservation.put("profile", MapUtils.safeGetString(mongoReadyReservation, "profile"));

		{//requirements section
			Map inputRequirement = MapUtils.safeGetMap(mongoReadyReservation, "requirements");

			List<String> reportingArchitectures = new ArrayList<>();
			List<String> reportingFeatures = new ArrayList<>();
			List<String> reportingImages = new ArrayList<>();
			List<Map<String, Object>> reportingNodes = extractNodesForReporting(mongoReadyReservation);
			Map inputResourcesPerTask = MapUtils.safeGetMap(mongoReadyReservation, "resourcesPerTask");

			//iif moab did not return these fields, the dedicated blocks will be left at zero
			int taskCount = MapUtils.safeGetInteger(inputRequirement, "taskCount");
			long dedicatedDisk = MapUtils.safeGetLong(inputResourcesPerTask, "disk") * taskCount;
			long dedicatedMemory = MapUtils.safeGetLong(inputResourcesPerTask, "memory") * taskCount;
			long procsPerTask = MapUtils.safeGetLong(inputResourcesPerTask, "processors");
			// Per-node processor counts take precedence over the per-task value times taskCount.
			long dedicatedProcs = calculateDedicatedProcs(rsvName, reportingNodes, procsPerTask, taskCount);
			long dedicatedSwap = MapUtils.safeGetLong(inputResourcesPerTask, "swap") * taskCount;

			//we add these values to the corresponding lists
			
			String inputArchitecture = MapUtils.safeGetString(inputRequirement, "architecture");
			// A single architecture or image is wrapped in a list. A missing one gives an empty
			// list.
			if (inputArchitecture != null) {
				reportingArchitectures.add(inputArchitecture);
			}
			List inputFeatures = MapUtils.safeGetList(inputRequirement, "features");
			// Feature elements are copied without checking their type.
			reportingFeatures.addAll(inputFeatures);
			String inputImage = MapUtils.safeGetString(inputRequirement, "image");
			if (inputImage != null) {
				reportingImages.add(inputImage);
			}

			Map<String, Object> requirementsSummary = new HashMap<>();
			requirementsSummary.put("architectures", reportingArchitectures);
			requirementsSummary.put("features", reportingFeatures);
			requirementsSummary.put("images", reportingImages);
			requirementsSummary.put("nodes", reportingNodes);

			requirementsSummary.put("disk",MapUtils.createMap("dedicated",dedicatedDisk));
			requirementsSummary.put("memory",MapUtils.createMap("dedicated",dedicatedMemory));
			requirementsSummary.put("processors",MapUtils.createMap("dedicated",dedicatedProcs));
			requirementsSummary.put("swap",MapUtils.createMap("dedicated",dedicatedSwap));

			reportingReservation.put("requirementsSummary", requirementsSummary);
		}//end requirements

		reportingReservation.put("reservationGroup", MapUtils.safeGetString(mongoReadyReservation, "reservationGroup"));
		reportingReservation.put("standingReservation", MapUtils.safeGetString(mongoReadyReservation, "standingReservation"));

		{//types section
			Map<String, Object> reportingTypes = MapUtils.createMap("type",
					StringHelper.toLower(MapUtils.safeGetString(mongoReadyReservation, "type")));

			reportingTypes.put("subType", StringHelper.toLower(MapUtils.safeGetString(mongoReadyReservation, "subType"))); //null allowed
			reportingReservation.put("types", reportingTypes);
		}//end types

		{//variables section
			Map<String, Object> reportingVariables = new HashMap<>();
			Map inputVariables = MapUtils.safeGetMap(mongoReadyReservation, "variables");
			//we want to keep "trigger":null, for example
			//convert all the value objects in the input variables to string
			for (Object varName : inputVariables.keySet()) {
				if (varName instanceof String) {
					//convert the value object to a string
					String varValue = inputVariables.get(varName) != null ? inputVariables.get(varName).toString() : null;

					reportingVariables.put((String) varName, varValue);
				}
			}
			reportingReservation.put("variables", reportingVariables);
		}

		return reportingReservation;
	}
}
