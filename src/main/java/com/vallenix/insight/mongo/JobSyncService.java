/*
 * Brings Insight's job collection in line with Moab's job collection by rebuilding each job as a
 * zmq-style JSON message and feeding it to MessageProcessorService. syncJobs drives the work in
 * two passes. First it walks the Insight jobs that are not in a terminal state and looks each one
 * up in Moab by name: jobs Moab no longer has are force-completed, and where the states differ
 * Moab's copy is resent. Then it resends every Moab job whose name was not matched in the first
 * pass. convertMongoJobToZmqJob reshapes stored documents, ensureMoabJobsHaveRMType settles
 * resource-manager data, and processJob wraps and sends the result.
 */
package com.vallenix.insight.mongo;

import com.vallenix.insight.data.entity.job.JobState;
import com.vallenix.insight.util.CollectionHelper;
import com.vallenix.insight.util.JsonUtils;
import com.vallenix.insight.zmq.MessageProcessorService;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Syncs the non-terminal jobs in the Insight mongo database with the jobs in the Moab mongo
 * database by feeding them back through the message processor.
 */
@Component
public class JobSyncService {


    public static final Logger log = LoggerFactory.getLogger(JobSyncService.class);

    @Autowired
    private MoabMongoService moabMongoService;

    @Autowired
    private MongoService mongoService;

    @Autowired
    private MessageProcessorService messageProcessorService;

    public void syncJobs() {

        DBCursor insightJobs = null;
        DBCursor moabJobs = null;

        // Terminal states are collected as Moab string values because the query below matches
        // those strings against states.state.
        List<String> moabTerminalStates = new ArrayList<>();
        for (JobState jobState : JobState.getTerminalStates()) {
            moabTerminalStates.add(jobState.getMoabValue());
        }

        try {
            insightJobs =
                    mongoService.getIterator("jobs", getNotInMongoQuery(
                            "states.state", moabTerminalStates), new HashMap<String, Object>());
            // Only the names of non-terminal Insight jobs that are also found in Moab go into this
            // list, so the second pass also resends Moab jobs whose Insight copy is terminal or
            // missing.
            List<String> jobsThatAreInBothInsightAndMoab = new ArrayList<>();
            while (insightJobs.hasNext()) {
                Map insightJob = convertMongoJobToZmqJob(insightJobs.next().toMap());
                Map moabJob =
                        convertMongoJobToZmqJob(getMoabMongoJobByName(String.valueOf(insightJob
                                .get("name"))));
                if (moabJob == null) {
                    forceCompleteInsightJobThenProcessIt(insightJob);
                    continue;
                }
                jobsThatAreInBothInsightAndMoab.add(String.valueOf(insightJob.get("name")));
                // The whole states sub-document is compared. If it is equal the job is skipped; if
                // it differs, Moab's version is sent with Insight's resourceManagers list in place
                // of Moab's.
                if (!moabJob.get("states").equals(insightJob.get("states"))) {
                    processJob(ensureMoabJobsHaveRMType(moabJob, CollectionHelper
                            .safeCastToList(insightJob.get("resourceManagers"), BasicDBObject.class)));
                }
            }

            // With an empty name list the $nin filter excludes nothing, so every Moab job is
            // resent.
            moabJobs =
                    moabMongoService.getIterator("job", getNotInMongoQuery(
                            "name", jobsThatAreInBothInsightAndMoab), new HashMap<String, Object>());
            while (moabJobs.hasNext()) {
                Map moabJob = convertMongoJobToZmqJob(moabJobs.next().toMap());
                // Passing null stamps each Moab resource manager with type "[NONE]", since no
                // Insight record exists to copy types from.
                processJob(ensureMoabJobsHaveRMType(moabJob, null));
            }

        } finally {
            // Both cursors are closed in finally so an exception in either loop still releases
            // them; either one is null if its query was never reached.
            if (insightJobs != null) {
                insightJobs.close();
            }

            if (moabJobs != null) {
                moabJobs.close();
            }
        }
    }

    /**
     * Converts a job document from mongo into the job structure sent over zmq.
     * 
     * @param mongoJob
     * @return
     */
    @SuppressWarnings("unchecked")
    private Map convertMongoJobToZmqJob(Map mongoJob) {
        if (mongoJob == null)
            return null;

        // Strips Mongo-side and derived fields before the map becomes a message body; the map is
        // changed in place and also returned.
        mongoJob.remove("_id");
        mongoJob.remove("relationalDatabaseId");
        mongoJob.remove("durationRemaining");

        // Environment variables are stored as a map, but the message carries them as one delimited
        // string.
        mongoJob.put(
                "environmentVariables",
                convertEnvironmentVariableMapToString(CollectionHelper.safeCastToMap(
                        mongoJob.get("environmentVariables"), String.class, String.class)));

        // Default missing memory values to 0.

        if (mongoJob.get("memorySecondsUtilized") == null) {
            mongoJob.put("memorySecondsUtilized", 0);
        }

        if (mongoJob.get("memorySecondsDedicated") == null) {
            mongoJob.put("memorySecondsDedicated", 0);
        }

        return mongoJob;
    }

    private String convertEnvironmentVariableMapToString(Map<String, String> envVar) {
        if (envVar == null)
            return null;

        String envVariables = "";
        Iterator<Map.Entry<String, String>> it = envVar.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            // Each entry is removed from the source map as it is read, so the caller's map ends up
            // empty.
            it.remove();
            // The delimiter goes only between entries: {A=1, B=2} gives "A = 1", then the
            // delimiter, then "B = 2", in map iteration order. An empty map gives "".
            if (it.hasNext()) {
                envVariables += pair.getKey() + " = " + pair.getValue() + MongoBaseService.DEFAULT_ENVIRONMENT_VARIABLE_TOKEN_DELIMITER;
            } else {
                envVariables += pair.getKey() + " = " + pair.getValue();
            }

        }
        return envVariables;
    }

    private Map ensureMoabJobsHaveRMType(Map moabJob, List insightRMs) {
        if (insightRMs == null) {
            for (DBObject resourceManager : CollectionHelper.safeCastToList(
                    moabJob.get("resourceManagers"), BasicDBObject.class)) {
                resourceManager.put("type", "[NONE]");
            }
        } else {
            // Insight's list replaces Moab's entirely, so the Insight resource-manager types are
            // kept in the resent job.
            moabJob.remove("resourceManagers");
            moabJob.put("resourceManagers", insightRMs);
        }
        return moabJob;
    }

    public void forceCompleteInsightJobThenProcessIt(Map insightJob) {
        if (insightJob == null)
            return;

        @SuppressWarnings("unchecked")
        Map<String, Object> states =
                CollectionHelper.safeCastToMap(insightJob.get("states"), String.class, Object.class);
        // Forces the state to Completed and stamps the update time in epoch milliseconds; an alert
        // message saying why is then appended before the job is processed.
        states.put("state", "Completed");
        states.put("stateExpected", "Completed");
        states.put("stateLastUpdatedDate", new Date().getTime());
        insightJob.put("states", states);

        @SuppressWarnings("unchecked")
        List<Map> messages = CollectionHelper.safeCastToList(insightJob.get("messages"), Map.class);
        Map<String, Object> messageAlert = new HashMap<String, Object>();
        messageAlert.put("count", 1);
        messageAlert
                .put("message",
                        "Assuming job completed because when the administrator ran the Insight sync script the job was no longer in the Moab database.");
        messageAlert.put("createdDate", new Date());
        messageAlert.put("expireDate", new Date());
        messages.add(messageAlert);
        insightJob.put("messages", messages);

        processJob(insightJob);
    }

    public void processJob(Map job) {
        if (job == null)
            return;

        String jsonMessage = convertZMQJobToMessageString(job);
        if (jsonMessage != null) {
            // When no JSON string comes back the job is only logged by name, so one failed job
            // does not stop the sync.
            messageProcessorService.processMessage(false, jsonMessage);
        } else {
            log.error("Error syncing job " + job.get("name"));
        }
    }

    /**
     * Builds an envelope with a fixed messageId of "-1" and a sender id naming the sync script,
     * and puts the job map in as the body.
     */
    public String convertZMQJobToMessageString(Map job) {
        Map message = new HashMap();
        message.put("messageId", "-1");
        message.put("messageType", "job");
        message.put("senderId", "insightJobSyncScript");
        message.put("sentDate", new Date());
        message.put("ttl", 3000);
        message.put("body", job);
        return JsonUtils.toJson(message);
    }


    private Map getMoabMongoJobByName(String name) {
        Map<String, Object> moabJobQuery = new HashMap<String, Object>();
        moabJobQuery.put("name", name);
        List<DBObject> moabJobs =
                moabMongoService.queryMongo("job", moabJobQuery,
                        new HashMap());
        // When several Moab jobs share a name, only the first match is used.
        DBObject job = CollectionHelper.getFirst(moabJobs);
        if (job != null)
            return job.toMap();
        return null;
    }

    /**
     * Builds {field: {$nin: list}}, which matches documents whose field value is not in the list.
     */
    private Map getNotInMongoQuery(String field, List listFieldIsNotIn) {
        Map<String, Object> query = new HashMap<String, Object>();

        Map<String, Object> notInListMap = new HashMap<String, Object>();
        notInListMap.put("$nin", listFieldIsNotIn);
        query.put(field, notInListMap);
        return query;
    }

}
