/*
 * Persists each inbound job message and, for completed jobs, forwards a trimmed copy to reporting.
 * saveJob fills a missing queue status on the message body, hands the job to the resource-job
 * timeline and the workload store, converts it with JobMongoService.prepJobForMongo and persists
 * that, records a start sample when a start date is present, and then reports it when it has a
 * completed date and its message id is not "-1". prepMongoReadyJobForReporting works on a shallow
 * copy of the Mongo-ready map and writes only into new maps and lists, so the document just
 * persisted is not changed by it. Both helpers are static, so they can be called without the
 * service.
 */
package com.vallenix.insight.data.service;

import com.vallenix.insight.data.entity.job.JobQueueStatus;
import com.vallenix.insight.data.entity.job.JobState;
import com.vallenix.insight.mongo.JobMongoService;
import com.vallenix.insight.mongo.JobSampleMongoService;
import com.vallenix.insight.mongo.ResourceJobTimelineMongoService;
import com.vallenix.insight.mongo.WorkloadMongoService;
import com.vallenix.insight.mongo.document.InsightMongoJobUtils;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.StringHelper;
import com.vallenix.insight.zmq.MessageSenderService;

import java.util.ArrayList;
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
 *
 * Job Service manages inbound Job documents for persistence. All jobs get sent to the Resource Job
 * timeline, the workloads and mongo, but only completed jobs are sent to the reporting framework.
 */
@Service
public class JobService {

  private final static Logger log = LoggerFactory.getLogger(JobService.class);

  @Autowired
  private ResourceJobTimelineMongoService resourceJobTimelineMongoService;

  @Autowired
  private WorkloadMongoService workloadMongoService;

  @Autowired
  private JobMongoService jobMongoService;

  @Autowired
  private MessageSenderService messageSenderService;

  @Autowired
  private JobSampleMongoService jobSampleMongoService;

  /**
   * Ensures the queue status is set when the job has none, estimating it from the job state and
   * the number of holds.
   *
   * @param job
   *          job
   */
  public static void preprocessJob(Map<String, Object> job) {
    // Runs only when the job has no queueStatus, so an existing value is never overwritten. The
    // estimate uses the job state and the number of holds. If estimateQueueStatus returns null,
    // the lowercased NONE constant name is stored instead, so after this method a non-null job
    // always carries a queueStatus.
    if (job != null && MapUtils.safeGetString(job, "queueStatus") == null) {
      int holdCount = (MapUtils.safeGetListOfStrings(job, "holds")).size();
      Map<String, Object> states = MapUtils.safeGetMap(job, "states");
      // The state is read from the nested "states" map and parsed into a JobState before the
      // estimate is made.
      JobState state = JobState.parse(MapUtils.safeGetString(states, "state"));
      JobQueueStatus estimatedQueueStatus = JobQueueStatus.estimateQueueStatus(state, holdCount);
      if (estimatedQueueStatus != null) {
        job.put("queueStatus", StringHelper.toLower(estimatedQueueStatus.name()));
      } else {
        job.put("queueStatus", StringHelper.toLower(JobQueueStatus.NONE.name()));
      }
    }
  }

  /**
   * Inbound to the JobService. The JobService manages the messaging, and routing for processing.
   * Routing goes to the Job timeline and the mongo datastore.
   *
   * @param messageMap
   *          messageMap
   */
  public void saveJob(Map<String, Object> messageMap) {

    // A null message is rejected before anything is written to any store.
    if (messageMap == null) {
      throw new IllegalArgumentException("null input param : messageMap -" + (messageMap == null));
    }

    Map<String, Object> job = MapUtils.safeGetMap(messageMap, "body");
    // The queue status is filled in before the timeline, workload and Mongo steps, so all of them
    // see the same value.
    preprocessJob(job);

    // Passing to Timeline, and workloads
    resourceJobTimelineMongoService.processJob(job);

    // Runs for every job whatever its state. The completed-date check applies only to reporting.
    workloadMongoService.persist(job);

    // Read here but used only in the reporting condition and as the id passed to the reporting
    // framework.
    String moabMessageId = MapUtils.safeGetString(messageMap, "messageId");

    Map<String, Object> jobMap = MapUtils.safeGetMap(messageMap, "body");

    // The converted map is both persisted and used as the source for the reporting copy, so
    // reporting sees the Mongo field layout.
    Map mongoReadyJob = JobMongoService.prepJobForMongo(jobMap);
    jobMongoService.persistJob(mongoReadyJob);

    // Process job start samples on reception of startDate value
    Date startDate = InsightMongoJobUtils.safeGetJobStartDate(jobMap);

    // A start sample is written only for messages whose job carries a start date.
    if (startDate != null) {
      String jobName = InsightMongoJobUtils.safeGetName(jobMap);
      jobSampleMongoService.persistJobStartSample(jobName, startDate);
    }

    // Only completed jobs are sent to reporting
    Date completedDate = InsightMongoJobUtils.safeGetJobCompletedDate(jobMap);

    // Both conditions must hold. A missing messageId still passes, because "-1".equals(null) is
    // false.
    if (completedDate != null && !"-1".equals(moabMessageId)) {
      Map reportingReadyJob = prepMongoReadyJobForReporting(mongoReadyJob);
      // The last-updated date is taken from the reporting copy, whose rebuilt "dates" map keeps
      // lastUpdatedDate.
      messageSenderService.sendToReportingFramework(reportingReadyJob, "job",
          InsightMongoJobUtils.safeGetLastUpdatedDate(reportingReadyJob), moabMessageId);
    }
  }

  /**
   * Prepares a MongoDB-style Job document for reporting as follows:
   * <ul>
   * <li>Remove all fields which shouldn't be reported.</li>
   * <li>Sum and summarize values from the multi-valued 'requirements' array.</li>
   * <li>Set processorSecondsRequested = processorsDedicated * duration.</li>
   * <li>Lowercase all enums.</li>
   * </ul>
   *
   * @param mongoReadyJob
   *          a MongoDB-style Job document
   * @return the transformed Job document
   */
  public static Map prepMongoReadyJobForReporting(Map mongoReadyJob) {

    // A null input is logged and yields null rather than an exception.
    if (mongoReadyJob == null) {
      log.error("null input parameter: mongoReadyJob - " + (mongoReadyJob == null));
      return null;
    }

    // Shallow copy: top-level removals and puts below never reach the caller's map, and nested
    // maps are replaced with new ones rather than edited.
    Map<String, Object> reportingJob = new HashMap<>(mongoReadyJob);

    // 1. Remove all fields which don't need to be sent.
    reportingJob.remove("attributes");
    reportingJob.remove("blocks");
    reportingJob.remove("bypassCount");
    reportingJob.remove("cancelCount");
    reportingJob.remove("submitCommandFile");
    reportingJob.remove("cpuTime");
    // Credentials are rebuilt with five keys only. The input key "jobClass" is reported as
    // "class", and a key missing from the input is stored with whatever safeGetString returns for
    // it.
    Map<String, Object> inputCredentials = MapUtils.safeGetMap(mongoReadyJob, "credentials");
    Map<String, Object> reportingCredentials = new HashMap<>();
    reportingCredentials.put("account", MapUtils.safeGetString(inputCredentials, "account"));
    reportingCredentials.put("group", MapUtils.safeGetString(inputCredentials, "group"));
    reportingCredentials.put("class", MapUtils.safeGetString(inputCredentials, "jobClass"));
    reportingCredentials.put("qos", MapUtils.safeGetString(inputCredentials, "qos"));
    reportingCredentials.put("user", MapUtils.safeGetString(inputCredentials, "user"));
    reportingJob.put("credentials", reportingCredentials);
    // Only these five dates are kept. Every other date field in the input "dates" map is dropped.
    Map<String, Object> inputDates = MapUtils.safeGetMap(mongoReadyJob, "dates");
    Map<String, Object> reportingDates = new HashMap<>();
    reportingDates.put("completedDate", MapUtils.safeGetDate(inputDates, "completedDate"));
    reportingDates.put("lastChargedDate", MapUtils.safeGetDate(inputDates, "lastChargedDate"));
    reportingDates.put("lastUpdatedDate", MapUtils.safeGetDate(inputDates, "lastUpdatedDate"));
    reportingDates.put("startDate", MapUtils.safeGetDate(inputDates, "startDate"));
    reportingDates.put("submitDate", MapUtils.safeGetDate(inputDates, "submitDate"));
    reportingJob.put("dates", reportingDates);
    reportingJob.remove("deferCount");
    reportingJob.remove("dependencies");
    reportingJob.remove("description");
    // Read as a primitive long here and multiplied later by the summed dedicated processors to get
    // processorSecondsRequested.
    long duration = MapUtils.safeGetLong(mongoReadyJob, "duration");
    reportingJob.remove("durationActive");
    reportingJob.remove("durationQueued");
    reportingJob.remove("durationSuspended");
    reportingJob.remove("durationMinimum");
    reportingJob.remove("emailNotifyAddresses");
    reportingJob.remove("emailNotifyTypes");
    reportingJob.remove("environmentRequested");
    reportingJob.remove("environmentVariables");
    reportingJob.remove("epilogScript");
    // Flags and holds are replaced by lowercased lists, in line with the lowercase-enums rule.
    List<String> inputFlags = MapUtils.safeGetListOfStrings(mongoReadyJob, "flags");
    List<String> outputFlags = StringHelper.toLower(inputFlags);
    reportingJob.put("flags", outputFlags);
    List<String> inputHolds = MapUtils.safeGetListOfStrings(mongoReadyJob, "holds");
    List<String> outputHolds = StringHelper.toLower(inputHolds);
    reportingJob.put("holds", outputHolds);
    reportingJob.remove("holdDate");
    reportingJob.remove("holdReason");
    reportingJob.remove("initialWorkingDirectory");
    reportingJob.remove("isActive");
    reportingJob.remove("jobGroup");
    reportingJob.remove("masterNode");
    reportingJob.remove("messages");
    reportingJob.remove("migrateCount");
    reportingJob.remove("minimumPreemptTime");
    reportingJob.remove("mwmName");
    reportingJob.remove("nodesExcluded");
    reportingJob.remove("nodesRequested");
    reportingJob.remove("nodesRequestedPolicy");
    reportingJob.remove("preemptCount");
    reportingJob.remove("prologScript");
    reportingJob.remove("rank");
    reportingJob.remove("rejectPolicies");
    reportingJob.remove("processorSecondsLimit");
    // Read from the original map, because the "requirements" entry is removed from the copy after
    // it is summarized.
    List<Map> inputRequirements = MapUtils.safeGetListOfMaps(mongoReadyJob, "requirements");
    // 2. Sum and summarize a few values from the multi-valued 'requirements' array.
    Set<String> reportingNodeNames = new HashSet<>();
    // Architectures, features and images are plain lists, so repeats across requirements are kept.
    // Node names go into a set and are deduplicated.
    List<String> reportingArchitectures = new ArrayList<>();
    List<String> reportingFeatures = new ArrayList<>();
    List<String> reportingImages = new ArrayList<>();
    Map<String, Object> reportingGenericResources = new HashMap<>();
    // These totals sum over all requirements. Each per-task value is multiplied by that
    // requirement's taskCount.
    long dedicatedDisk = 0;
    long utilizedDisk = 0;
    long dedicatedMemory = 0;
    long utilizedMemory = 0;
    long dedicatedProcs = 0;
    long utilizedProcs = 0;
    long dedicatedSwap = 0;
    long utilizedSwap = 0;
    for (Map inputRequirement : inputRequirements) {

      // Scales each per-task resource. For example, memory dedicated 2048 with taskCount 4 adds
      // 8192, and a second requirement with 1024 and taskCount 2 brings dedicatedMemory to 10240.
      int taskCount = MapUtils.safeGetInteger(inputRequirement, "taskCount");

      String inputArchitecture = MapUtils.safeGetString(inputRequirement, "architecture");
      if (inputArchitecture != null) {
        reportingArchitectures.add(inputArchitecture);
      }

      // Features are appended as they come, without filtering or lowercasing.
      List inputFeatures = MapUtils.safeGetList(inputRequirement, "features");
      reportingFeatures.addAll(inputFeatures);

      String inputImage = MapUtils.safeGetString(inputRequirement, "image");
      if (inputImage != null) {
        reportingImages.add(inputImage);
      }

      List<Map> inputNodes = MapUtils.safeGetListOfMaps(inputRequirement, "nodes");
      for (Map inputNode : inputNodes) {
        String nodeName = MapUtils.safeGetString(inputNode, "name");
        // The set removes a node named in more than one requirement, so it is reported once.
        reportingNodeNames.add(nodeName);
      }

      Map<String, Object> inputResourcesPerTask = MapUtils.safeGetMap(inputRequirement, "resourcesPerTask");
      // Each resource name goes either to one of the four fixed totals or, for any other name, to
      // the generic-resources map.
      for (String resourceName : inputResourcesPerTask.keySet()) {

        Map<String, Object> resourceValue = MapUtils.safeGetMap(inputResourcesPerTask, resourceName);

        if ("disk".equals(resourceName)) {
          dedicatedDisk += (MapUtils.safeGetLong(resourceValue, "dedicated") * taskCount);
          utilizedDisk += (MapUtils.safeGetLong(resourceValue, "utilized") * taskCount);
        } else if ("memory".equals(resourceName)) {
          dedicatedMemory += (MapUtils.safeGetLong(resourceValue, "dedicated") * taskCount);
          utilizedMemory += (MapUtils.safeGetLong(resourceValue, "utilized") * taskCount);
        } else if ("processors".equals(resourceName)) {
          dedicatedProcs += (MapUtils.safeGetLong(resourceValue, "dedicated") * taskCount);
          utilizedProcs += (MapUtils.safeGetLong(resourceValue, "utilized") * taskCount);
        } else if ("swap".equals(resourceName)) {
          dedicatedSwap += (MapUtils.safeGetLong(resourceValue, "dedicated") * taskCount);
          utilizedSwap += (MapUtils.safeGetLong(resourceValue, "utilized") * taskCount);
        } else {
          // Adds this requirement's contribution to the running sum already stored under the same
          // name, then replaces the entry with a new map. For example, a "gpu" total of 4 plus
          // dedicated 2 with taskCount 1 becomes 6.
          Map<String, Object> summedGres = MapUtils.safeGetMap(reportingGenericResources, resourceName);
          long dedicatedGres = MapUtils.safeGetLong(summedGres, "dedicated") + MapUtils.safeGetLong(resourceValue, "dedicated") * taskCount;
          long utilizedGres = MapUtils.safeGetLong(summedGres, "utilized") + MapUtils.safeGetLong(resourceValue, "utilized") * taskCount;
          Map<String, Object> genericResource = MapUtils.createMap("dedicated", dedicatedGres, "utilized", utilizedGres);
          reportingGenericResources.put(resourceName, genericResource);
        }

      }

    } // End of requirements list for-loop
    // The summary replaces the per-requirement detail with aggregated lists and totals.
    Map<String, Object> requirementsSummary = new HashMap<>();
    requirementsSummary.put("architectures", reportingArchitectures);
    requirementsSummary.put("features", reportingFeatures);
    requirementsSummary.put("images", reportingImages);
    requirementsSummary.put("genericResources", reportingGenericResources);
    List<Map<String, Object>> reportingNodes = new ArrayList<>();
    // Node order follows HashSet iteration, so it is not the order in which the nodes appeared in
    // the input.
    for (String nodeName : reportingNodeNames) {
      reportingNodes.add(MapUtils.createMap("name", nodeName));
    }
    requirementsSummary.put("nodes", reportingNodes);
    // Disk, memory, processors and swap are always present in the summary, with zero totals when
    // no requirement names them.
    requirementsSummary.put("disk", MapUtils.createMap("dedicated", dedicatedDisk, "utilized", utilizedDisk));
    requirementsSummary.put("memory", MapUtils.createMap("dedicated", dedicatedMemory, "utilized", utilizedMemory));
    requirementsSummary.put("processors", MapUtils.createMap("dedicated", dedicatedProcs, "utilized", utilizedProcs));
    requirementsSummary.put("swap", MapUtils.createMap("dedicated", dedicatedSwap, "utilized", utilizedSwap));
    // After the summary is attached, the raw requirements list is removed and
    // processorSecondsRequested is set. For example, 8 dedicated processors and a duration of 3600
    // give 28800.
    reportingJob.put("requirementsSummary", requirementsSummary);
    // 3. Remove the requirements list.
    reportingJob.remove("requirements");
    // 4. Set processorSecondsRequested = processorsDedicated * duration.
    reportingJob.put("processorSecondsRequested", dedicatedProcs * duration);
    reportingJob.remove("reservationRequested");
    reportingJob.remove("resourceFailPolicy");
    reportingJob.remove("resourceManagerExtension");
    // Each resource manager is reduced to four fields: isDestination, isSource, name and type.
    List<Map> inputResourceManagers = MapUtils.safeGetListOfMaps(mongoReadyJob, "resourceManagers");
    List<Map<String, Object>> reportingResourceManagers = new ArrayList<>();
    for (Map inputResourceManager : inputResourceManagers) {
      Map<String, Object> reportingResourceManager = new HashMap<>();
      reportingResourceManager.put("isDestination", MapUtils.safeGetBoolean(inputResourceManager, "isDestination"));
      reportingResourceManager.put("isSource", MapUtils.safeGetBoolean(inputResourceManager, "isSource"));
      reportingResourceManager.put("name", MapUtils.safeGetString(inputResourceManager, "name"));
      reportingResourceManager.put("type", MapUtils.safeGetString(inputResourceManager, "type"));
      reportingResourceManagers.add(reportingResourceManager);
    }
    reportingJob.put("resourceManagers", reportingResourceManagers);
    reportingJob.remove("rmStandardErrorFilePath");
    reportingJob.remove("rmStandardOutputFilePath");
    reportingJob.remove("shellName");
    reportingJob.remove("standardErrorFilePath");
    reportingJob.remove("standardOutputFilePath");
    reportingJob.remove("startCount");
    // Read from the copy, which still holds the original states map at this point. The state and
    // subState values are lowercased into a new map.
    Map<String, Object> inputStates = MapUtils.safeGetMap(reportingJob, "states");
    String state = MapUtils.safeGetString(inputStates, "state");
    String subState = MapUtils.safeGetString(inputStates, "subState");
    Map<String, Object> reportingStates = new HashMap<>();
    reportingStates.put("state", StringHelper.toLower(state));
    reportingStates.put("subState", StringHelper.toLower(subState));
    reportingJob.put("states", reportingStates);
    reportingJob.remove("submitHost");
    reportingJob.remove("systemJobAction");
    reportingJob.remove("systemJobType");
    reportingJob.remove("targetedJobAction");
    reportingJob.remove("targetedJobName");
    reportingJob.remove("triggers");
    // Every variable value is converted to a string, and a null value becomes an empty string, so
    // the reported variables map holds only strings.
    Map<String, Object> inputVariables = MapUtils.safeGetMap(mongoReadyJob, "variables");
    Map<String, Object> reportingVariables = new HashMap<>();
    for (String variableName : inputVariables.keySet()) {
      Object variableValue = inputVariables.get(variableName);
      reportingVariables.put(variableName, (variableValue != null) ? variableValue.toString() : "");
    }
    reportingJob.put("variables", reportingVariables);
    reportingJob.remove("virtualContainers");
    reportingJob.remove("vmUsagePolicy");
    reportingJob.remove("virtualMachines");
    // Anything not removed or rebuilt above passes through unchanged from the Mongo-ready
    // document.
    return reportingJob;
  }
}
