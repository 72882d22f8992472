/*
 * Brings the MongoDB collections up to the current schema in a fixed sequence. First it fills in
 * missing queue_status and node_names on workload_view and queueStatus on jobs. Next it adds
 * lowercase copies of the name fields on workload_view. Last it drops archive collections and
 * gives system, node and job samples an expireDate. The workload and job steps stream a cursor,
 * patch each document in memory and write it back, while the sample steps re-query the earliest
 * unflagged sample after each update until none remain. Failures in the cursor-based steps are
 * logged and swallowed, so later steps still run.
 */
package com.vallenix.insight.data.service.dbinit;

import com.vallenix.insight.data.entity.job.JobQueueStatus;
import com.vallenix.insight.data.entity.job.JobState;
import com.vallenix.insight.data.pruner.PrunerConstants;
import com.vallenix.insight.data.pruner.PrunerInterval;
import com.vallenix.insight.mongo.JobMongoService;
import com.vallenix.insight.mongo.JobSampleMongoService;
import com.vallenix.insight.mongo.MongoService;
import com.vallenix.insight.mongo.ResourceJobTimelineMongoService;
import com.vallenix.insight.mongo.SystemSampleMongoService;
import com.vallenix.insight.mongo.WorkloadMongoService;
import com.vallenix.insight.mongo.document.DBObjectUtils;
import com.vallenix.insight.mongo.document.InsightMongoJobUtils;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.CollectionHelper;
import com.vallenix.insight.util.DateHelper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DbUpgradeService {
    private static final Logger log = LoggerFactory.getLogger(DbUpgradeService.class);
    /**
     * Used as the batchSize of the no-argument entry point and as the interval at which each step
     * logs progress, so a line appears after the 100th, 200th and later documents updated.
     */
    private static final int DEFAULT_BATCH_SIZE = 100;

    @Autowired private MongoService mongoService;
    @Autowired private JobMongoService jobMongoService;
    @Autowired private JobSampleMongoService jobSampleMongoService;
    @Autowired private ResourceJobTimelineMongoService resourceJobTimelineMongoService;
    @Autowired private WorkloadMongoService workloadMongoService;
    @Autowired private SystemSampleMongoService systemSampleMongoService;

    /**
     * Bound from the insight.skip.database.migration property and false when that property is not
     * set; when true, the whole upgrade sequence is bypassed.
     */
    @Value("${insight.skip.database.migration:false}")
    private Boolean skipDatabaseUpgrade;

    public void ensureDatabaseIsUpgradedToCurrentVersion() {
        ensureDatabaseIsUpgradedToCurrentVersion(DEFAULT_BATCH_SIZE);
    }

    /**
     * The three stages run in version order, and each selects only documents that still lack what
     * it adds. The last stage runs whatever the 9.0.2 stage returned, and the completion message
     * is logged even when a cursor-based stage caught and logged an error.
     */
    public void ensureDatabaseIsUpgradedToCurrentVersion(int batchSize) {
        if (skipDatabaseUpgrade) {
            return;
        }

        ensureDbIsAtLeast9_0_1(batchSize);
        ensureDbIsAtLeast9_0_2(batchSize);
        ensureDbIsAtLeastNewman(batchSize);
        log.info("Database has been upgraded to current version");
    }

    /**
     * The workload_view entries are handled before the jobs collection, and each pass catches its
     * own failures, so a failure in the first still lets the second run.
     */
    public void ensureDbIsAtLeast9_0_1(int batchSize) {
        ensureWorkloadViewIsUpgradedTo9_0_1();
        ensureMongoJobsAreUpgradedTo9_0_1();
        log.info("Database has been upgraded to at least 9.0.1");
    }

    /**
     * Returns true only when at least one workload_view entry matched and the cursor was walked
     * without an exception. It returns false both when there was nothing to do and when a failure
     * was caught.
     */
    public boolean ensureDbIsAtLeast9_0_2(int batchSize) {
        boolean upgraded = ensureWorkloadViewIsUpgradedTo9_0_2();
        log.info("Database has been upgraded to at least 9.0.2");
        return upgraded;
    }

    /**
     * Archive collections are dropped before any sample is flagged, and system and node samples
     * are flagged before job samples.
     */
    public void ensureDbIsAtLeastNewman(int batchSize) {
        // drop the archive collections
        resourceJobTimelineMongoService.dropArchiveTables();
        workloadMongoService.dropArchiveTable();
        // give every sample an expire date
        ensureNodeAndSystemSamplesHaveExpireDates();
        ensureJobSamplesHaveExpireDates();
    }

    // upgrades tha changes to the structure of the workload_view table from 9.0 to 9.0.1
    public void ensureWorkloadViewIsUpgradedTo9_0_1() {
        // The cursor is declared outside the try so the finally block can close it whether
        // iteration ends normally or through an exception.
        DBCursor dbCursor = null;
        try {
            // A null value in a MongoDB filter matches documents where queue_status is missing as
            // well as ones where it is explicitly null, so this selects the entries that predate
            // the field.
            Map<String, String> queryFor_9_0_0_entries = new HashMap<>();
            queryFor_9_0_0_entries.put("queue_status", null);
            dbCursor = mongoService.getIterator("workload_view", queryFor_9_0_0_entries, new HashMap<>());
            // Taken once before iteration and used only in progress messages; entries skipped
            // below still count toward this total.
            int totalCountToUpgrade = dbCursor.size();
            int successfullyUpgraded = 0;
            while (dbCursor.hasNext()) {
                DBObject workloadViewEntry = dbCursor.next();
                if (workloadViewEntry != null) {
                    boolean changed = false;
                    // Entries without a String job_name are left untouched, because job_name is
                    // the key used to write the entry back.
                    if (workloadViewEntry.get("job_name") instanceof String) {
                        String jobName = (String) workloadViewEntry.get("job_name");
                        // handle missing queue_status attribute
                        if (workloadViewEntry.get("queue_status") == null) {
                            JobState state = JobState.parse(String.valueOf(workloadViewEntry.get(
                                "job_state")));
                            int holdCount = 0;
                            // Here holds is stored as a comma-separated String, and a blank or
                            // non-String value counts as no holds. For example, "h1,h2" splits
                            // into two tokens, giving holdCount 2.
                            if (workloadViewEntry.get("holds") instanceof String &&
                                workloadViewEntry.get("holds").toString().trim().length() > 0) {
                                String[] tokens = ((String) workloadViewEntry.get("holds")).split(",");
                                holdCount = (tokens != null) ? tokens.length : 0;
                            }
                            // queue_status is missing, so estimate it from the state and hold count
                            JobQueueStatus queueStatus = JobQueueStatus.estimateQueueStatus(state, holdCount);
                            workloadViewEntry.put("queue_status", queueStatus.name());
                            changed = true;
                        }
                        // handle missing node_names attribute
                        if (workloadViewEntry.get("node_names") == null) {
                            Map<String, Object> mongoJob = jobMongoService.findJobByName(jobName);
                            List<String> nodeNames = new ArrayList<>();
                            if (mongoJob != null) {
                                nodeNames = InsightMongoJobUtils.safeGetDedicatedNodeNames(mongoJob);
                            }
                            workloadViewEntry.put("node_names", nodeNames);
                            changed = true;
                        }
                        // persist changes
                        if (changed) {
                            Map<String, String> query = new HashMap<>();
                            query.put("job_name", jobName);
                            mongoService.updateMongo("workload_view", query, workloadViewEntry.toMap(), false, false);
                            successfullyUpgraded++;
                            // Logs at every multiple of DEFAULT_BATCH_SIZE and once more when the
                            // count reaches the number selected. For example, with 250 selected
                            // entries the messages appear at 100, 200 and 250.
                            if (successfullyUpgraded % DEFAULT_BATCH_SIZE == 0 ||
                                successfullyUpgraded == totalCountToUpgrade) {
                                log.info("Successfully upgraded " + successfullyUpgraded +
                                    " of " + totalCountToUpgrade + " workload_view entries in MongoDB");
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            // A failure stops the pass at the current entry. Entries already written keep their
            // new fields and are not reselected on a later run, because their queue_status is then
            // set.
            log.error("Cannot upgrade workload_view collection in MongoDB to latest version", exception);
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }
    }

    /**
     * Builds a filter matching documents where field has a value but fieldLower is missing or
     * null. For user_name and user_name_lower the result is {$and: [{user_name_lower: null},
     * {user_name: {$ne: null}}]}.
     */
    private Map<String, List> createWorkloadUpgradeTo9_0_2Query(String field, String fieldLower) {
        Map<String, Map> regularCaseIsNotNullQuery = new HashMap<>();
        Map<String, Map> notNullQuery = new HashMap<>();
        notNullQuery.put("$ne", null);
        regularCaseIsNotNullQuery.put(field, notNullQuery);

        Map<String, String> lowerCaseIsNullQuery = new HashMap<>();
        lowerCaseIsNullQuery.put(fieldLower, null);

        List<Map> queryList = new ArrayList<>();
        queryList.add(lowerCaseIsNullQuery);
        queryList.add(regularCaseIsNotNullQuery);

        Map<String, List> query = new HashMap<>();
        query.put("$and", queryList);

        return query;
    }

    // upgrades tha changes to the structure of the workload_view table from 9.0.1 to 9.0.2
    public boolean ensureWorkloadViewIsUpgradedTo9_0_2() {
        DBCursor dbCursor = null;
        try {
            // An entry is selected when any one of the three name fields has a value without its
            // lowercase copy; the $or combines the three per-field filters.
            List<Map> queryList = new ArrayList<>();

            queryList.add(createWorkloadUpgradeTo9_0_2Query("job_name", "job_name_lower"));
            queryList.add(createWorkloadUpgradeTo9_0_2Query("job_custom_name", "job_custom_name_lower"));
            queryList.add(createWorkloadUpgradeTo9_0_2Query("user_name", "user_name_lower"));

            Map<String, List> queryFor_9_0_1_entries = new HashMap<>();
            queryFor_9_0_1_entries.put("$or", queryList);

            dbCursor = mongoService.getIterator("workload_view", queryFor_9_0_1_entries, new HashMap<>());
            // Counted before iteration, both for the progress messages and for the early return
            // below.
            int totalCountToUpgrade = dbCursor.size();
            int successfullyUpgraded = 0;

            // no records to upgrade so leave early
            if (dbCursor.size() == 0) {
                // Returning here still runs the finally block, so the cursor is closed, and the
                // caller gets false.
                return false;
            }

            while (dbCursor.hasNext()) {
                DBObject workloadViewEntry = dbCursor.next();
                if (workloadViewEntry != null) {
                    boolean changed = false;
                    if (workloadViewEntry.get("job_name") instanceof String) {
                        String jobName = (String) workloadViewEntry.get("job_name");
                        // job_name_lower
                        if (workloadViewEntry.get("job_name_lower") == null) {
                            if (workloadViewEntry.get("job_name") != null) {
                                // For example, job_name "NightlyBuild" stores job_name_lower
                                // "nightlybuild"; toLowerCase() uses the default locale.
                                workloadViewEntry.put("job_name_lower", workloadViewEntry.get("job_name").toString().toLowerCase());
                            } else {
                                workloadViewEntry.put("job_name_lower", null);
                            }
                            changed = true;
                        }
                        // job_custom_name_lower
                        if (workloadViewEntry.get("job_custom_name_lower") == null) {
                            // Every missing lowercase copy is filled, not only the one that caused
                            // selection. When job_custom_name is absent, the companion is written
                            // as an explicit null and still counts as a change. The selection
                            // filter will not pick the entry again for this field, because it
                            // requires job_custom_name to have a value.
                            if (workloadViewEntry.get("job_custom_name") != null) {
                                workloadViewEntry.put("job_custom_name_lower", workloadViewEntry.get("job_custom_name").toString().toLowerCase());
                            } else {
                                workloadViewEntry.put("job_custom_name_lower", null);
                            }
                            changed = true;
                        }
                        // user_name_lower
                        if (workloadViewEntry.get("user_name_lower") == null) {
                            if (workloadViewEntry.get("user_name") != null) {
                                workloadViewEntry.put("user_name_lower", workloadViewEntry.get("user_name").toString().toLowerCase());
                            } else {
                                workloadViewEntry.put("user_name_lower", null);
                            }
                            changed = true;
                        }
                        // persist changes
                        if (changed) {
                            Map<String, String> query = new HashMap<>();
                            query.put("job_name", jobName);
                            // The write-back matches on job_name, the same key as the 9.0.1 pass.
                            mongoService.updateMongo("workload_view", query, workloadViewEntry.toMap(), false, false);
                            successfullyUpgraded++;
                            if (successfullyUpgraded % DEFAULT_BATCH_SIZE == 0
                                    || successfullyUpgraded == totalCountToUpgrade) {
                                log.info("Successfully upgraded " + successfullyUpgraded
                                        + " of " + totalCountToUpgrade + " workload_view entries in MongoDB");
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            log.error("Cannot upgrade workload_view collection in MongoDB to latest version", exception);
            // A failure part-way leaves earlier entries upgraded and reports false, the same
            // result as when nothing matched.
            return false;
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }
        // Reached only after the whole cursor was walked, and true even if every matched entry was
        // skipped for lacking a String job_name.
        return true;
    }

    // reads states.state from the raw job document
    private JobState getState(DBObject mongoJob) {
        // Returns null unless both the job and its states value are BasicDBObject instances. A
        // missing state value reaches JobState.parse as the string "null", because String.valueOf
        // is applied to a null Object.
        JobState jobState = null;
        if (mongoJob instanceof BasicDBObject) {
            Object statesObject = mongoJob.get("states");
            if (statesObject instanceof BasicDBObject) {
                Object stateObject = ((BasicDBObject) statesObject).get("state");
                jobState = JobState.parse(String.valueOf(stateObject));
            } else {
                log.debug("states.state cannot be determined because state is not a BasicDBObject.");
            }
        } else {
            log.debug("mongoJob is not a BasicDBObject");
        }
        return jobState;
    }

    // reads the holds list from the raw job document
    private List<String> getHolds(DBObject mongoJob) {
        // Each element of a holds list is converted with String.valueOf, while a missing or
        // non-list holds value gives an empty list and so a hold count of 0. This differs from
        // workload_view, where holds is a comma-separated String.
        List<String> holds = new ArrayList<>();
        if (mongoJob instanceof BasicDBObject) {
            Object holdsObject = mongoJob.get("holds");
            if (holdsObject instanceof List) {
                for (Object hold : (List) holdsObject) {
                    holds.add(String.valueOf(hold));
                }
            }
        }
        return holds;
    }

    public void ensureMongoJobsAreUpgradedTo9_0_1() {
        DBCursor dbCursor = null;

        try {
            // The jobs collection uses camelCase queueStatus rather than queue_status, and the
            // null filter selects documents where it is missing or null.
            Map<String, String> queryForNullQueueStatus = new HashMap<>();
            queryForNullQueueStatus.put("queueStatus", null);
            dbCursor = mongoService.getIterator("jobs", queryForNullQueueStatus, new HashMap<>());

            int totalCountToUpgrade = dbCursor.size();
            int successfullyUpgraded = 0;

            while (dbCursor.hasNext()) {
                DBObject jobEntry = dbCursor.next();
                // Documents without a String name are skipped, since name is the write-back key.
                if (jobEntry != null && jobEntry.get("name") instanceof String) {
                    String jobName = (String) jobEntry.get("name");
                    if (jobEntry.get("queueStatus") == null) {
                        // Produces the same estimate as for workload_view, but the state comes
                        // from the nested states.state and the hold count from the holds list.
                        JobState state = getState(jobEntry);
                        List<String> holds = getHolds(jobEntry);
                        // queueStatus is missing, so estimate it from the state and hold count
                        JobQueueStatus queueStatus = JobQueueStatus.estimateQueueStatus(state, holds.size());
                        jobEntry.put("queueStatus", queueStatus.name());

                        Map<String, String> queryForJobName = new HashMap<>();
                        queryForJobName.put("name", jobName);
                        // Writes the full patched job document back, matched on name.
                        mongoService.updateMongo("jobs", queryForJobName, jobEntry.toMap(), false, false);

                        successfullyUpgraded++;
                        if (successfullyUpgraded % DEFAULT_BATCH_SIZE == 0 ||
                            successfullyUpgraded == totalCountToUpgrade) {
                            log.info("Successfully estimated queueStatus for " + successfullyUpgraded + " of "
                                + totalCountToUpgrade + " jobs in MongoDB");
                        }
                    }
                }
            }
        } catch (Exception exception) {
            // The remaining jobs still have no queueStatus, so a later run selects them again.
            log.error("Cannot ensure all entries in jobs collection have non-null value for queueStatus", exception);
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }
    }

    /**
     * Returns the earliest system sample by ascending sampleDate that still has no expireDate; the
     * caller loops until this yields null.
     */
    private DBObject getFirstSystemSampleWithNoExpireDate() {
        List<DBObject> results = mongoService.queryMongo("system_samples",
            MapUtils.createMap("expireDate", null), null, MapUtils.createMap("sampleDate", 1), 1, 0);
        return CollectionHelper.getFirst(results);
    }

    /**
     * Finds the earliest system sample that already has an expireDate and whose sampleDate lies
     * between timeWindowStart and timeWindowEnd, with both ends inclusive. A null bound is left
     * out of the $and, which leaves that side open.
     */
    private DBObject getFirstSystemSampleWithExpireDateBetween(Date timeWindowStart, Date timeWindowEnd) {
        List<Map<String,Object>> conditions = new ArrayList<>();
        conditions.add(MapUtils.createMap("expireDate", MapUtils.createMap("$ne", null)));

        if (timeWindowStart != null) {
            conditions.add(MapUtils.createMap("sampleDate", MapUtils.createMap("$gte", timeWindowStart)));
        }

        if (timeWindowEnd != null) {
            conditions.add(MapUtils.createMap("sampleDate", MapUtils.createMap("$lte", timeWindowEnd)));
        }

        Map<String,Object> filter = MapUtils.createMap("$and", conditions);
        List<DBObject> results = mongoService.queryMongo("system_samples", filter, null,
            MapUtils.createMap("sampleDate", 1), 1, 0);
        return CollectionHelper.getFirst(results);
    }

    /**
     * Uses $set, so only expireDate changes on the system samples matched by this sampleDate.
     */
    private void updateExpireDateOnSystemSample(Date sampleDate, Date newExpireDate) {
        mongoService.updateMongo("system_samples",
            MapUtils.createMap("sampleDate", sampleDate),
            MapUtils.createMap("$set", MapUtils.createMap("expireDate", newExpireDate)),
            false, true);
    }

    /**
     * Node samples receive the expireDate of the system sample with the same sampleDate and are
     * never selected on their own. Node samples whose sampleDate matches no system sample are
     * therefore not flagged by this pass.
     */
    private void updateExpireDateOnNodeSamples(Date sampleDate, Date newExpireDate) {
        mongoService.updateMongo("node_samples",
            MapUtils.createMap("sampleDate", sampleDate),
            MapUtils.createMap("$set", MapUtils.createMap("expireDate", newExpireDate)),
            false, true);
    }

    /**
     * Each iteration flags the earliest unflagged system sample and then queries again, so the
     * loop ends once every selected sample has an expireDate. Because samples are processed oldest
     * first, earlier samples already carry their expireDate when a later one checks its intervals.
     * A sample with no sampleDate is updated through a null sampleDate filter, which also matches
     * it and so removes it from the selection.
     */
    public void ensureNodeAndSystemSamplesHaveExpireDates() {
        long totalSystemSamplesToUpgrade = mongoService.count("system_samples",
            MapUtils.createMap("expireDate", null));
        DBObject systemSample = getFirstSystemSampleWithNoExpireDate();
        long successfullyUpgraded = 0;
        while (systemSample != null) {
            // compute data grain based on pruner
            Date sampleDate = DBObjectUtils.safeGetDate(systemSample, "sampleDate");
            long highestTimeToLiveSoFar = PrunerConstants.MIN_TIME_TO_LIVE_SECONDS; // minimum value (assuming data will expire in one full hour)
            Date expireDate;
            if (sampleDate != null) {
                // compute expire date (if none exists)
                for (PrunerInterval prunerInterval : PrunerInterval.values()) {
                    Date startOfInterval = prunerInterval.calculateStartOfInterval(sampleDate);
                    DBObject otherSample = getFirstSystemSampleWithExpireDateBetween(startOfInterval, sampleDate);
                    if (otherSample == null) {
                        // no sample with an expire date exists within interval, use this interval's time to live
                        if (prunerInterval.getTimeToLiveInSeconds() > highestTimeToLiveSoFar) {
                            highestTimeToLiveSoFar = prunerInterval.getTimeToLiveInSeconds();
                        }
                    }
                }
                expireDate = DateHelper.addSeconds(sampleDate, highestTimeToLiveSoFar);
            } else {
                // default to sixty minute expire date
                expireDate = DateHelper.addSeconds(new Date(), PrunerConstants.MIN_TIME_TO_LIVE_SECONDS);
            }

            // flag sample
            updateExpireDateOnSystemSample(sampleDate, expireDate);
            updateExpireDateOnNodeSamples(sampleDate, expireDate);
            successfullyUpgraded++;
            // Progress is logged only at multiples of DEFAULT_BATCH_SIZE, with no closing line for
            // a remainder.
            if (successfullyUpgraded % DEFAULT_BATCH_SIZE == 0) {
                log.info(
                    "Successfully upgraded " + successfullyUpgraded + " of " + totalSystemSamplesToUpgrade +
                        " system samples in MongoDB"
                );
            }
            // Re-querying instead of holding a cursor lets the next selection and its interval
            // check see the expireDates just written.
            systemSample = getFirstSystemSampleWithNoExpireDate();
        }
    }

    /**
     * Selects the earliest job sample of any job with no expireDate, so samples of all jobs are
     * interleaved by sampleDate.
     */
    private DBObject getFirstJobSampleWithNoExpireDate() {
        List<DBObject> results = mongoService.queryMongo("job_samples",
            MapUtils.createMap("expireDate", null), null, MapUtils.createMap("sampleDate", 1), 1, 0);
        return CollectionHelper.getFirst(results);
    }

    /**
     * Finds the nearest earlier sample of the same job by filtering on sampleDate strictly below
     * and sorting descending, so the first result is the closest one.
     */
    public DBObject getFirstJobSampleBefore(String jobName, Date sampleDate) {
        Map<String,Object> query = MapUtils.createMap(
            "jobName", jobName,
            "sampleDate", MapUtils.createMap("$lt", sampleDate)
        );
        List<DBObject> results = mongoService.queryMongo("job_samples", query, null,
            MapUtils.createMap("sampleDate", -1), 1, 0);
        return CollectionHelper.getFirst(results);
    }

    /**
     * Finds the nearest later sample of the same job, strictly after sampleDate, sorted ascending.
     */
    public DBObject getFirstJobSampleAfter(String jobName, Date sampleDate) {
        Map<String,Object> query = MapUtils.createMap(
            "jobName", jobName,
            "sampleDate", MapUtils.createMap("$gt", sampleDate)
        );
        List<DBObject> results = mongoService.queryMongo("job_samples", query, null,
            MapUtils.createMap("sampleDate", 1), 1, 0);
        return CollectionHelper.getFirst(results);
    }

    /**
     * A job counts as finished when it is absent from the jobs collection or when its
     * dates.completedDate holds a date.
     */
    private boolean isJobCompletedOrRemoved(String jobName) {
        DBObject job = jobMongoService.find(jobName);
        if (job == null) {
            // job doesn't exist in job collection, must have been removed
            return true;
        }
        DBObject dates = DBObjectUtils.safeGetDBObject(job, "dates");
        Date completedDate = DBObjectUtils.safeGetDate(dates, "completedDate");
        return (completedDate != null);
    }

    /**
     * The time to live depends on the sample's place in its job's series. The first sample, and
     * the last sample of a finished job, get MAX_TIME_TO_LIVE_SECONDS. Other samples get the
     * largest TTL among intervals whose window holds no earlier sample of the job, with
     * MIN_TIME_TO_LIVE_SECONDS as the floor. Unlike system samples, the neighbour check uses any
     * earlier sample of the job, whether flagged or not.
     */
    public void ensureJobSamplesHaveExpireDates() {
        long totalSamplesToUpgrade = mongoService.count("job_samples", MapUtils.createMap("expireDate", null));
        DBObject jobSample = getFirstJobSampleWithNoExpireDate();
        long successfullyUpgraded = 0;
        while (jobSample != null) {
            // compute data grain based on pruner
            Date sampleDate = DBObjectUtils.safeGetDate(jobSample, "sampleDate");
            String jobName = DBObjectUtils.safeGetString(jobSample, "jobName");
            Date expireDate;
            if (sampleDate != null) {
                // get previous sample date for job
                DBObject previousSampleForJob = getFirstJobSampleBefore(jobName, sampleDate);
                // previousSampleForJob may be null here; its date is used only in the branches
                // where a previous sample was found.
                Date previousSampleDateForJob = DBObjectUtils.safeGetDate(previousSampleForJob, "sampleDate");
                // compute expire date (if none exists)
                if (previousSampleForJob == null) {
                    // first sample of the job, keep it for two years
                    expireDate = DateHelper.addSeconds(sampleDate, PrunerConstants.MAX_TIME_TO_LIVE_SECONDS);
                } else {
                    // previous sample exists for job, check if next sample exists...
                    DBObject nextSampleForJob = getFirstJobSampleAfter(jobName, sampleDate);
                    // A sample with no later sample keeps the long lifetime only if the job has
                    // finished. Otherwise the job may still add samples, so it is scored like a
                    // middle sample.
                    if (nextSampleForJob == null) {
                        // next sample doesn't exist for job, check if job is in complete/removed state
                        if (isJobCompletedOrRemoved(jobName)) {
                            // final sample of a completed/removed job, keep it for two years
                            expireDate = DateHelper.addSeconds(sampleDate, PrunerConstants.MAX_TIME_TO_LIVE_SECONDS);
                        } else {
                            // no next sample but job is not completed
                            long highestTimeToLiveSoFar = PrunerConstants.MIN_TIME_TO_LIVE_SECONDS;
                            for (PrunerInterval prunerInterval : PrunerInterval.values()) {
                                Date startOfInterval = prunerInterval.calculateStartOfInterval(sampleDate);
                                // For example, if the previous sample is ten minutes earlier, an
                                // interval whose window already contains that time contributes
                                // nothing. An interval that starts after it, making this sample
                                // the job's first inside it, offers its TTL.
                                if (!DateHelper.betweenDatesInclusive(previousSampleDateForJob, startOfInterval, sampleDate)) {
                                    // previous sample does not exist within interval, use this interval's time to live
                                    if (prunerInterval.getTimeToLiveInSeconds() > highestTimeToLiveSoFar) {
                                        highestTimeToLiveSoFar = prunerInterval.getTimeToLiveInSeconds();
                                    }
                                }
                            }
                            expireDate = DateHelper.addSeconds(sampleDate, highestTimeToLiveSoFar);
                        }
                    } else {
                        // middle sample of some job -- eligible for pruning
                        long highestTimeToLiveSoFar = PrunerConstants.MIN_TIME_TO_LIVE_SECONDS;
                        for (PrunerInterval prunerInterval : PrunerInterval.values()) {
                            Date startOfInterval = prunerInterval.calculateStartOfInterval(sampleDate);
                            if (!DateHelper.betweenDatesInclusive(previousSampleDateForJob, startOfInterval, sampleDate)) {
                                // previous sample does not exist within interval, use this interval's time to live
                                if (prunerInterval.getTimeToLiveInSeconds() > highestTimeToLiveSoFar) {
                                    highestTimeToLiveSoFar = prunerInterval.getTimeToLiveInSeconds();
                                }
                            }
                        }
                        expireDate = DateHelper.addSeconds(sampleDate, highestTimeToLiveSoFar);
                    }
                }
            } else {
                // default to sixty minute expire date
                expireDate = DateHelper.addSeconds(new Date(), PrunerConstants.MIN_TIME_TO_LIVE_SECONDS);
            }

            // flag sample
            jobSampleMongoService.updateExpireDateOnJobSample(jobName, sampleDate, expireDate);
            // The update is keyed on jobName and sampleDate. The loop relies on it leaving the
            // sample with an expireDate; otherwise the same sample would be selected again.
            successfullyUpgraded++;
            if (successfullyUpgraded % DEFAULT_BATCH_SIZE == 0) {
                log.info(
                    "Successfully upgraded " + successfullyUpgraded + " of " + totalSamplesToUpgrade +
                        " job samples in MongoDB"
                );
            }
            // Re-queried each time so that samples flagged in this pass drop out of the selection.
            jobSample = getFirstJobSampleWithNoExpireDate();
        }
    }

    /**
     * Replaces the injected MongoService; only this service has a setter, so the other services
     * keep their injected instances.
     */
    protected void setMongoService(MongoService mongoService) {
        this.mongoService = mongoService;
    }

    /**
     * Overrides the property-bound flag, and the primitive argument is autoboxed into the Boolean
     * field.
     */
    protected void setSkipDatabaseUpgrade(boolean skipDatabaseUpgrade) {
        this.skipDatabaseUpgrade = skipDatabaseUpgrade;
    }
}
