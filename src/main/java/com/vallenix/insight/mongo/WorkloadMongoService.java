/*
 * Maintains a flattened, query-friendly copy of job records in the workload_view collection.
 * persist turns a nested job map into a single-level document, with lower-cased copies, joined
 * holds, a node list and a state-based sort rank, and upserts it keyed by job_name. addIndexes
 * creates single-field indexes on the listed fields. archiveJobs moves chosen documents into
 * z_workload_view, and dropArchiveTable discards that archive collection.
 */
package com.vallenix.insight.mongo;

import com.vallenix.insight.logging.Log;
import com.vallenix.insight.mongo.document.InsightMongoJobUtils;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.DateHelper;
import com.vallenix.insight.util.StringHelper;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WorkloadMongoService {

	@Autowired
	MongoService mongoService;

	@Log
	private static Logger log = LoggerFactory.getLogger(WorkloadMongoService.class);

	public static final String WORKLOAD = "workload_view";
	public static final String WORKLOAD_ARCHIVED = "z_workload_view";

	public static final String COMPLETION_DATETIME_FIELD = "completion_datetime";

	/**
	 * Each name here receives its own ascending single-field index in addIndexes. It is not a
	 * compound index.
	 */
	public static final List<String> WORKLOAD_INDEXES = Collections.unmodifiableList(
			Arrays.asList("job_id", "job_name", "job_name_lower", "job_custom_name_lower", "job_state",
					"wallclock_seconds", "queue_status", "user_name", "user_name_lower", "job_start_datetime",
					"job_submit_datetime"));

	/**
	 * Add indexes to the workload_view collection.
	 */
	public static void addIndexes(DB db) {
		// db must be non-null, since getCollection is called on it without a check.
		DBCollection dbCollection = db.getCollection(WORKLOAD);
		for (String key : WORKLOAD_INDEXES) {
			Map index = new HashMap();
			index.put(key, 1);
			dbCollection.createIndex(new BasicDBObject(index));
		}
	}

	/**
	 * Persist a document to workload_view
	 */
	public void persist(Map<String, Object> jobMap) {
		persistWorkloadView(jobMap);
	}

	/**
	 * Extract information and flatten the job into a single level document,
	 * then upsert it into workload_view by job name.
	 */
	@SuppressWarnings("unchecked")
	private void persistWorkloadView(Map<String, Object> jobMap) {
		if (jobMap == null) {
			log.error("Cannot persist null job to workload view");
			return;
		}

		Map<String, Object> workloadView = new HashMap<String, Object>();
		Map<String, Object> states = MapUtils.safeGetMap(jobMap, "states");
		Map<String, Object> dates = MapUtils.safeGetMap(jobMap, "dates");

		String jobName = MapUtils.safeGetString(jobMap, "name");
		// The state is upper-cased before use, so a "running" state still matches the upper-case
		// comparisons in getJobSort.
		String jobState = StringHelper.toUpper(MapUtils.safeGetString(states, "state"));
		List<String> holds = MapUtils.safeGetListOfStrings(jobMap, "holds");
		long duration = MapUtils.safeGetLong(jobMap, "duration");
		String jobCustomName = MapUtils.safeGetString(jobMap, "customName");
		String queueStatus = MapUtils.safeGetString(jobMap, "queueStatus");
		int processors = InsightMongoJobUtils.countProcessors(jobMap);
		List<String> nodeNames = InsightMongoJobUtils.safeGetDedicatedNodeNames(jobMap, true);
		// node_names and node_count come from separate calls with true and false, so the count is
		// not derived from the sorted list stored below.
		int nodeCount = InsightMongoJobUtils.safeGetDedicatedNodeNames(jobMap, false).size();

		boolean dedicateAllProcessors = InsightMongoJobUtils.safeGetDedicateAllProcessors(jobMap);

		Collections.sort(nodeNames);
		Date endDate = DateHelper.parseDate(dates, "completedDate");

		Map<String, Object> credentials = MapUtils.safeGetMap(jobMap, "credentials");
		String user = MapUtils.safeGetString(credentials, "user");

		String arrayMasterName = MapUtils.safeGetString(jobMap, "arrayMasterName");

		// A null job name is never treated as an array master, which avoids calling equals on
		// null.
		boolean isArrayMaster = ((jobName != null) ? (jobName.equals(arrayMasterName)) : false);

		Long arrayIndex = null;

		// Only numeric arrayIndex values are kept, and any other type, including a numeric string,
		// leaves array_index null.
		if (jobMap.get("arrayIndex") instanceof Number) {
			arrayIndex = ((Number) jobMap.get("arrayIndex")).longValue();
		}

		workloadView.put("job_start_datetime", DateHelper.parseDate(dates, "startDate"));
		workloadView.put("job_submit_datetime", DateHelper.parseDate(dates, "submitDate"));
		workloadView.put("job_id", jobName);
		workloadView.put("job_name", jobName);
		workloadView.put("job_name_lower", StringHelper.toLower(jobName));
		workloadView.put("job_state", jobState);
		// The holds list is joined with commas and lower-cased, so ["User","System"] becomes
		// "user,system". StringUtils.join returns null for a null list.
		workloadView.put("holds", StringHelper.toLower(StringUtils.join(holds, ",")));
		workloadView.put("wallclock_seconds", duration);
		workloadView.put("job_custom_name", jobCustomName);
		workloadView.put("job_custom_name_lower", StringHelper.toLower(jobCustomName));
		workloadView.put("queue_status", StringHelper.toUpper(queueStatus));
		workloadView.put("processor_count", processors);
		workloadView.put("node_count", nodeCount);
		workloadView.put("node_names", nodeNames);
		workloadView.put("completion_datetime", endDate);
		workloadView.put("job_sort", getJobSort(jobState));
		workloadView.put("user_name", user);
		workloadView.put("user_name_lower", StringHelper.toLower(user));
		workloadView.put("is_array_master", isArrayMaster);
		workloadView.put("array_master_name", arrayMasterName);
		workloadView.put("array_index", arrayIndex);
		workloadView.put("dedicate_all_processors", dedicateAllProcessors);
		
		Map<String, Object> query = new HashMap<String, Object>();

		// Matching on job_name makes a later persist of the same job replace its earlier flattened
		// document.
		query.put("job_name", jobName);

		mongoService.updateMongo(WORKLOAD, query, workloadView, true, false);
	}

	/**
	 * Move the given jobs from the workload view into the archived workload view.
	 */
	public void archiveJobs(List<String> jobNames) {
		Map<String, Object> query = new HashMap<String, Object>();
		Map<String, Object> subquery = new HashMap<String, Object>();

		// A single $in query selects every listed job, and the same query map is reused for the
		// delete, so the documents removed are the ones just read.
		subquery.put("$in", jobNames);
		query.put("job_name", subquery);

		Map<String, Integer> fields = new HashMap<String, Integer>();

		List<DBObject> jobs = mongoService.queryMongo(WORKLOAD, query, fields);

		// Inserting into the archive before deleting from workload_view means a failure between
		// the two steps leaves duplicates rather than losing jobs.
		mongoService.batchInsertMongo(WORKLOAD_ARCHIVED, jobs);
		mongoService.deleteMongo(WORKLOAD, query);
	}

	/**
	 * Get a jobs sort value by its state.
	 */
	private Integer getJobSort(String state) {
		if (state == null) {
			return 15;
		} else if (state.equals("BLOCKED")) {
			return 0;
		} else if (state.equals("DEFERRED")) {
			return 1;
		} else if (state.equals("FAILED")) {
			return 2;
		} else if (state.equals("HOLD")) {
			return 3;
		} else if (state.equals("UNKNOWN")) {
			return 4;
		} else if (state.equals("VACATED")) {
			return 5;
		} else if (state.equals("SUSPENDED")) {
			return 6;
		} else if (state.equals("IDLE")) {
			return 7;
		} else if (state.equals("NONE")) {
			return 8;
		} else if (state.equals("NOTQUEUED")) {
			return 9;
		} else if (state.equals("RUNNING")) {
			return 10;
		} else if (state.equals("STAGING")) {
			return 11;
		} else if (state.equals("STARTING")) {
			return 12;
		} else if (state.equals("REMOVED")) {
			return 13;
		} else if (state.equals("COMPLETED")) {
			return 14;
		}

		return 15;
	}

	/**
	 * Get rid of the archived workload view collection.
	 */
	public void dropArchiveTable() {
		// Removes the whole archive collection, including every job moved there by archiveJobs.
		mongoService.dropCollection(WORKLOAD_ARCHIVED);
	}
}
