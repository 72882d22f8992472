package com.vallenix.insight.mongo;

import com.vallenix.insight.logging.Log;
import com.vallenix.insight.mongo.document.InsightMongoJobUtils;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.CollectionHelper;
import com.vallenix.insight.util.DateHelper;
import com.vallenix.insight.util.StringHelper;
import com.mongodb.DBObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Resource Job Timeline has 5 mongo tables:
 *
 * resource_job_timeline_procs_per_job:
 *   A list of jobs names, their start and end times, and the number of processors the job requests.
 *
 * resource_job_timeline_jobs_per_node:
 *   An entry for each job for each node. Fields include the name of the job, the time the job starts and ends, the name of the node, the
 *   number of processors per the job on the node and the number of nodes the job includes.
 *
 * resource_job_timeline_node_state_transitions
 *   An entry for every state change a node makes. Fields include the name of the node, the new state, and the time the state change was
 *   observed.
 *
 * resource_job_timeline_reservations_per_node:
 *   An entry for each reservation for each node. Fields include the name of the reservation, node that the reservation is for, and the
 *   number of processors the reservation contains.
 *
 * resource_job_timeline_node_list_with_job_count
 *   A placeholder entry for each node plus an entry for each job on each node.
 */
@Service
public class ResourceJobTimelineMongoService {

    @Autowired
    MongoService mongoService;

    @Log
    private Logger log;

    /**
     * Each live job table has a "z_" archive twin filled by archiveJobs. Node state transitions
     * and reservations per node have none and are not archived here.
     */
    public static final String PROCS_PER_JOB = "resource_job_timeline_procs_per_job";

    public static final String PROCS_PER_JOB_ARCHIVED = "z_resource_job_timeline_procs_per_job";

    public static final String PROCS_PER_JOB_END_DATETIME_FIELD = "end_datetime";

    /**
     * These index lists name keys that the persist methods below write.
     */
    public static final List<String> PROCS_PER_JOB_INDEXES = Collections.unmodifiableList(Arrays.asList("job_id", "job_name", "start_datetime",
            "processors"));

    public static final String JOBS_PER_NODE = "resource_job_timeline_jobs_per_node";

    public static final String JOBS_PER_NODE_ARCHIVED = "z_resource_job_timeline_jobs_per_node";

    public static final String JOBS_PER_NODE_END_DATETIME_FIELD = "end_datetime";

    public static final List<String> JOBS_PER_NODE_INDEXES = Collections.unmodifiableList(Arrays.asList("job_id", "job_name", "node_id",
            "node_name", "processors_on_node", "node_count", "start_datetime"));

    public static final String NODE_STATE_TRANSITIONS = "resource_job_timeline_node_state_transitions";

    public static final String NODE_STATE_TRANSITIONS_TIMESTAMP_FIELD = "timestamp_datetime";

    public static final List<String> NODE_STATE_TRANSITION_INDEXES = Collections.unmodifiableList(Arrays.asList("node_id"));

    public static final String RESERVATIONS_PER_NODE = "resource_job_timeline_reservations_per_node";

    public static final String RESERVATIONS_PER_NODE_END_DATETIME_FIELD = "end_datetime";

    public static final List<String> RESERVATIONS_PER_NODE_INDEXES = Collections.unmodifiableList(Arrays.asList("reservation_id",
            "reservation_name", "node_id", "node_name", "processors_on_node", "start_datetime"));

    public static final String NODE_LIST_WITH_JOB_COUNT = "resource_job_timeline_node_list_with_job_count";

    public static final String NODE_LIST_WITH_JOB_COUNT_ARCHIVED = "z_resource_job_timeline_node_list_with_job_count";

    public static final String NODE_LIST_WITH_JOB_COUNT_END_DATETIME_FIELD = "end_datetime";

    public static final List<String> NODE_LIST_WITH_JOB_COUNT_INDEXES = Collections.unmodifiableList(Arrays.asList("job_id", "job_name", "node_id",
                "node_name", "configured_processors", "state", "start_datetime"));

    /**
     * Job rows take state and processors from the node's placeholder row, which processNode
     * writes. A job processed before its node stores nulls, and these stay until a later
     * processNode call sets the values on every row for that node.
     */
    public void processJob(Map<String, Object> job) {
        persistProcsPerJob(job);
        persistJobsPerNode(job);
        persistNodeListWithJobCountFromJob(job);
    }

    public void processReservation(Map<String, Object> reservation) {
        persistReservationPerNode(reservation);
    }

    public void processNode(Map<String, Object> node) {
        persistNodeListWithJobCountFromNode(node);
    }

    /**
     * Persists the number of processors the job is requesting. Replaces any entry that already has the same job name.
     *
     * Input:
     *      A map representing a job. This map will contain the following fields:
     *          name
     *          dates.startDate
     *          dates.completedDate
     *          requirements.processors
     *
     * Output:
     *      Creates an entry in the resource_job_timeline_procs_per_job table with the following fields:
     *          job_name
     *          job_id
     *          start_datetime
     *          end_datetime
     *          processors
     *
     */
    private void persistProcsPerJob(Map<String, Object> job) {
        // job_id is always a copy of job_name. The row is matched on job_name, so a job sent again
        // updates its existing row instead of adding one.
        Map<String, Object> procsPerJob = new HashMap<>();

        int processors = InsightMongoJobUtils.countProcessors(job);

        String jobName = MapUtils.safeGetString(job, "name");

        Map<String, Object> dates = MapUtils.safeGetMap(job, "dates");
        Date startDate = DateHelper.parseDate(dates, "startDate");
        Date endDate = DateHelper.parseDate(dates, "completedDate");

        procsPerJob.put("processors", processors);
        procsPerJob.put("job_name", jobName);
        procsPerJob.put("job_id", jobName);
        procsPerJob.put("start_datetime", startDate);
        procsPerJob.put("end_datetime", endDate);

        Map<String, Object> query = new HashMap<>();
        query.put("job_name", jobName);

        // The whole map goes in as the update document with no $set, unlike the node list writes.
        mongoService.updateMongo(PROCS_PER_JOB, query, procsPerJob, true, false);
    }

    /** 
     * Persists node state transition information. Will not overwrite or dedupe existing states with the same values.
     *
     * Input:
     *      nodeName - identifies the node by name
     *      state - new state that will be persisted for this node
     *      timestamp - Date object that represents when the state change was observed. 
     *      
     * Output
     *      An entry in the resource_job_timeline_node_state_transitions collection
     *
     */
    public void persistNodeStateTransition(String nodeName, String state, java.util.Date timestamp) {
        // Any null argument logs which ones were null and writes nothing.
        if (nodeName != null && state != null && timestamp != null) {
            Map<String, Object> stateChange = new HashMap<>();

            stateChange.put("node_id", nodeName);
            stateChange.put("node_name", nodeName);
            // Upper-cased so one state spelt in different cases is stored the same way, for
            // example "idle" becomes "IDLE".
            stateChange.put("state", state.toUpperCase());
            stateChange.put(NODE_STATE_TRANSITIONS_TIMESTAMP_FIELD, timestamp);

            // Plain insert: each observed change adds a row, even one repeating the node's last
            // state.
            mongoService.insertMongo(NODE_STATE_TRANSITIONS, stateChange);
        } else {
            log.error("Cannot persist node state transition due to null input param : nodeName-" + (nodeName == null)
                    + ", state-" + (state == null) + ", timestamp-" + (timestamp == null));
        }
    }

    /**
     * Creates or updates an entry for each node on a job.
     *
     * Input:
     *      A map representing a job. This map will contain the following fields:
     *          name
     *          requirements.nodes.name
     *          dates.startDate
     *          dates.completedDate
     *
     * Output:
     *      Upserts an entry matched on job_name and node_name in the resource_job_timeline_node_list_with_job_count table. The state
     *      and configured_processors are copied from the node's placeholder entry, or set to null if none exists. Fields:
     *          node_id
     *          node_name
     *          job_id
     *          job_name
     *          configured_processors
     *          state
     *          start_datetime
     *          end_datetime
     *          placeholder (false)
     */
    @SuppressWarnings("unchecked")
    private void persistNodeListWithJobCountFromJob(Map<String, Object> job) {

        String jobName = MapUtils.safeGetString(job, "name");
        List<Map> requirements = MapUtils.safeGetListOfMaps(job, "requirements");
        Map<String, Object> dates = MapUtils.safeGetMap(job, "dates");
        Date startDate = DateHelper.parseDate(dates, "startDate");
        Date completedDate = DateHelper.parseDate(dates, "completedDate");

        // One row per job and node. Only the first placeholder is used if several exist. A missing
        // one stores null state and processors until the node is processed again.
        for (Map<String, Object> requirement : requirements) {
            List<Map> nodes = MapUtils.safeGetListOfMaps(requirement, "nodes");

            for (Map<String, Object> node : nodes) {
                String nodeName = MapUtils.safeGetString(node, "name");

                // One placeholder lookup per node, so a job on n nodes makes n queries and n
                // updates.
                List<DBObject> placeholders = queryNodeListWithJobCountForPlaceholder(nodeName);

                Map<String, Object> nodeListWithJobCount = new HashMap<>();

                if (placeholders.size() == 0) {
                    log.warn("Missing place holder node for " + nodeName);
                    nodeListWithJobCount.put("state", null);
                    nodeListWithJobCount.put("configured_processors", null);
                } else {
                    DBObject placeholderNode = placeholders.get(0);
                    nodeListWithJobCount.put("state", placeholderNode.get("state"));
                    nodeListWithJobCount.put("configured_processors", placeholderNode.get("configured_processors"));
                }

                nodeListWithJobCount.put("node_name", nodeName);
                nodeListWithJobCount.put("node_id", nodeName);
                nodeListWithJobCount.put("job_name", jobName);
                nodeListWithJobCount.put("job_id", jobName);
                nodeListWithJobCount.put("start_datetime", startDate);
                nodeListWithJobCount.put("end_datetime", completedDate);
                // Marked false so the placeholder lookup never picks up job rows.
                nodeListWithJobCount.put("placeholder", false);

                Map<String, Object> modification_statement = new HashMap<>();
                // $set keeps any field on an existing row that this map does not list.
                modification_statement.put("$set", nodeListWithJobCount);

                Map<String, Object> match_query = new HashMap<>();
                match_query.put("job_name", jobName);
                match_query.put("node_name", nodeName);

                mongoService.updateMongo(NODE_LIST_WITH_JOB_COUNT, match_query, modification_statement, true, false);
            }
        }
    }

    /**
     * Persists the state and configured processors of a node.
     *
     * Input:
     *      A map representing a node. This map will contain the following fields:
     *          name
     *          states.state
     *          resources.processors.configured
     *
     * Output:
     *      If the node has no placeholder entry in the resource_job_timeline_node_list_with_job_count table, inserts one with the
     *      following fields:
     *          node_id
     *          node_name
     *          job_id (null)
     *          job_name (null)
     *          configured_processors
     *          state
     *          start_datetime
     *          end_datetime (null)
     *          placeholder (true)
     *      Otherwise sets the non-null state and configured_processors on every entry for the node.
     */
    @SuppressWarnings("unchecked")
    private void persistNodeListWithJobCountFromNode(Map<String, Object> node) {

        String nodeName = MapUtils.safeGetString(node, "name");

        if (nodeName == null) {
            log.error("Node name is null. Cannot persist node to " + NODE_LIST_WITH_JOB_COUNT);
            return;
        }

        Map<String, Object> states = MapUtils.safeGetMap(node, "states");
        // Upper-cased to match the state form written by persistNodeStateTransition.
        String state = StringHelper.toUpper(MapUtils.safeGetString(states, "state"));
        Map<String, Object> resources = MapUtils.safeGetMap(node, "resources");
        Map<String, Object> processorResource = MapUtils.safeGetMap(resources, "processors");
        Long configuredProcessors = MapUtils.safeGetLong(processorResource, "configured");

        List<DBObject> placeholders = queryNodeListWithJobCountForPlaceholder(nodeName);

        DBObject placeholder = CollectionHelper.getFirst(placeholders);

        if (placeholder == null) {
            // no placeholder node. create one
            Map<String, Object> nodeListWithJobCount = new HashMap<>();
            nodeListWithJobCount.put("node_name", nodeName);
            nodeListWithJobCount.put("node_id", nodeName);
            nodeListWithJobCount.put("job_name", null);
            nodeListWithJobCount.put("job_id", null);
            nodeListWithJobCount.put("state", state);
            nodeListWithJobCount.put("configured_processors", configuredProcessors);
            // Epoch zero, earlier than any real job start on the node.
            nodeListWithJobCount.put("start_datetime", new Date(0));
            nodeListWithJobCount.put("end_datetime", null);
            nodeListWithJobCount.put("placeholder", true);
            mongoService.insertMongo(NODE_LIST_WITH_JOB_COUNT, nodeListWithJobCount);
        } else {
            // node exists, so update it
            Map<String, Object> query = new HashMap<>();
            // Matched on node_name alone, so the placeholder and every job row for the node get
            // the new values. This is how job rows written before the node was known lose their
            // nulls.
            query.put("node_name", nodeName);

            Map<String, Object> modifications = new HashMap<>();

            // Null values are left out so an incomplete node report never clears a stored state or
            // processor count. With neither value present, no update is sent.
            if (state != null) {
                modifications.put("state", state);
            }

            if (configuredProcessors != null) {
                modifications.put("configured_processors", configuredProcessors);
            }

            if (modifications.size() > 0) {
                Map<String, Object> modification_statement = new HashMap<>();
                modification_statement.put("$set", modifications);

                mongoService.updateMongo(NODE_LIST_WITH_JOB_COUNT, query, modification_statement, false, true);
            }
        }
    }

    /**
     * Creates an entry for each node on a job.
     *
     * Input:
     *      A map representing a job. This map will contain the following fields:
     *          name
     *          duration
     *          requirements.nodes.name
     *          requirements.nodes.taskCount
     *          dates.startDate
     *          dates.completedDate
     *
     * Output:
     *      Creates an entry in the resource_job_timeline_jobs_per_node table with the following fields:
     *          job_name
     *          job_id
     *          node_name
     *          node_id
     *          processors_on_node
     *          start_datetime
     *          end_datetime
     *          node_count
     *          wallclock_limit_seconds
     */
    @SuppressWarnings("unchecked")
    private void persistJobsPerNode(Map<String, Object> job) {

        String jobName = MapUtils.safeGetString(job, "name");
        Map<String, Object> dates = MapUtils.safeGetMap(job, "dates");

        long duration = MapUtils.safeGetLong(job, "duration");

        List<Map> requirements = MapUtils.safeGetListOfMaps(job, "requirements");

        for (Map<String, Object> requirement : requirements) {
            List<Map> nodes = MapUtils.safeGetListOfMaps(requirement, "nodes");

            for (Map<String, Object> node : nodes) {

                String nodeName = MapUtils.safeGetString(node, "name");
                int taskCount = MapUtils.safeGetInteger(node, "taskCount");

                Map<String, Object> jobOnNode = new HashMap<>();
                jobOnNode.put("job_name", jobName);
                jobOnNode.put("job_id", jobName);
                jobOnNode.put("node_name", nodeName);
                jobOnNode.put("node_id", nodeName);
                jobOnNode.put("processors_on_node", taskCount);
                jobOnNode.put("start_datetime", DateHelper.parseDate(dates, "startDate"));
                jobOnNode.put("end_datetime", DateHelper.parseDate(dates, "completedDate"));
                // node_count counts only this requirement's nodes: a requirement naming 3 nodes
                // gives each of its rows node_count 3, whatever other requirements hold.
                jobOnNode.put("node_count", nodes.size());
                jobOnNode.put("wallclock_limit_seconds", duration);

                Map<String, Object> query = new HashMap<>();
                query.put("job_name", jobName);
                query.put("node_name", nodeName);

                // Matched on job_name and node_name, so a node listed under two requirements ends
                // with one row, written by the later requirement.
                mongoService.updateMongo(JOBS_PER_NODE, query, jobOnNode, true, false);
            }
        }
    }

    /**  
     * Creates an entry for each node on a reservation.
     *
     * Input:
     *      A map representing a reservation. This map will contain the following fields:
     *          name
     *          nodes.name
     *          nodes.procCount
     *          startDate
     *          endDate
     *
     * Output:
     *      Creates an entry in the resource_job_timeline_reservations_per_node table with the following fields:
     *          reservation_name
     *          reservation_id
     *          node_name
     *          node_id
     *          processors_on_node
     *          start_datetime
     *          end_datetime
     */
    @SuppressWarnings("unchecked")
    private void persistReservationPerNode(Map<String, Object> reservation) {

        List<Map> nodes = MapUtils.safeGetListOfMaps(reservation, "nodes");
        String reservationName = MapUtils.safeGetString(reservation, "name");
        for (Map<String, Object> node : nodes) {
            String nodeName = MapUtils.safeGetString(node, "name");

            Map<String, Object> reservationPerNode = new HashMap<>();
            reservationPerNode.put("reservation_name", reservationName);
            reservationPerNode.put("reservation_id", reservationName);
            // Unlike jobs, reservation dates are read from the top level, not from a "dates" map.
            reservationPerNode.put("start_datetime", DateHelper.parseDate(reservation, "startDate"));
            reservationPerNode.put("end_datetime", DateHelper.parseDate(reservation, "endDate"));
            reservationPerNode.put("node_name", nodeName);
            reservationPerNode.put("node_id", nodeName);
            reservationPerNode.put("processors_on_node", MapUtils.safeGetInteger(node, "procCount"));

            Map<String, Object> query = new HashMap<>();
            query.put("reservation_name", reservationName);
            query.put("node_name", nodeName);

            // Keyed on reservation_name and node_name, so a resent reservation updates its rows
            // per node.
            mongoService.updateMongo(RESERVATIONS_PER_NODE, query, reservationPerNode, true, false);
        }
    }

    /**
     * Copies entries with the given job names to the same tables prepended with "z_" and deletes records with the given job
     * names from their original tables.
     *
     * Input:
     *      jobNames - a list containing String names of the jobs that need to be archived
     *
     * Output:
     *      Copies all entries with the given job names to their respective "z_" prepended table and deletes all records with the given job
     *      names from their original table.
     */
    public void archiveJobs(List jobNames) {
        // procs_per_job
        Map<String, Object> query = new HashMap<>();

        // The same job_name $in query serves all three tables, since each stores the job name
        // under job_name. Placeholder rows have a null job_name and stay unless the list holds
        // null.
        Map<String, Object> subquery = new HashMap<>();
        subquery.put("$in", jobNames);
        query.put("job_name", subquery);

        // An empty field map returns whole documents, so archived rows keep every field.
        Map<String, Integer> fields = new HashMap<>();

        List<DBObject> jobs = mongoService.queryMongo(PROCS_PER_JOB, query, fields);
        // The copy runs before the delete so rows are in the archive table before they leave the
        // live one.
        mongoService.batchInsertMongo(PROCS_PER_JOB_ARCHIVED, jobs);

        mongoService.deleteMongo(PROCS_PER_JOB, query);

        // jobs_per_node
        jobs = mongoService.queryMongo(JOBS_PER_NODE, query, fields);
        mongoService.batchInsertMongo(JOBS_PER_NODE_ARCHIVED, jobs);

        mongoService.deleteMongo(JOBS_PER_NODE, query);

        // node_list_with_job_count
        jobs = mongoService.queryMongo(NODE_LIST_WITH_JOB_COUNT, query, fields);
        mongoService.batchInsertMongo(NODE_LIST_WITH_JOB_COUNT_ARCHIVED, jobs);

        mongoService.deleteMongo(NODE_LIST_WITH_JOB_COUNT, query);
    }

    /**
     * Returns only placeholder rows for the node; job rows carry placeholder false.
     */
    private List<DBObject> queryNodeListWithJobCountForPlaceholder(String nodeName) {
        Map<String, Object> placeholder_query = new HashMap<>();
        Map<String, Integer> fields = new HashMap<>();
        placeholder_query.put("node_name", nodeName);
        placeholder_query.put("placeholder", true);
        return mongoService.queryMongo(NODE_LIST_WITH_JOB_COUNT, placeholder_query, fields);
    }

    /**
     * Drops all Job Timeline Archive tables.
     */
    public void dropArchiveTables() {
        // Drops only the three "z_" tables; the live tables are left untouched.
        mongoService.dropCollection(JOBS_PER_NODE_ARCHIVED);
        mongoService.dropCollection(NODE_LIST_WITH_JOB_COUNT_ARCHIVED);
        mongoService.dropCollection(PROCS_PER_JOB_ARCHIVED);
    }
}
