package com.vallenix.insight.mongo;

import com.vallenix.insight.data.entity.job.JobState;
import com.vallenix.insight.data.pruner.PrunerConstants;
import com.vallenix.insight.data.pruner.PrunerInterval;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.mongo.document.MoabMongoJobUtils;
import com.vallenix.insight.mongo.document.MongoJobSampleUtils;
import com.vallenix.insight.util.CollectionHelper;
import com.vallenix.insight.util.DateHelper;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobSampleMongoService {
    private static final Logger log = LoggerFactory.getLogger(JobSampleMongoService.class);

    @Autowired
    private MongoService mongoService;
    @Autowired
    private MoabMongoService moabMongoService;

    public static final String JOB_SAMPLES_COLLECTION = "job_samples";
    public static final String JOB_NAME_FIELD = "jobName";
    public static final String SAMPLE_DATE_FIELD = "sampleDate";
    public static final String EXPIRE_DATE_FIELD = "expireDate";
    public static final String TOTAL_DEDICATED_PROC_SECS_FIELD = "totalDedicatedProcessorSeconds";
    public static final String TOTAL_UTILIZED_PROC_SECS_FIELD = "totalUtilizedProcessorSeconds";

    /**
     * Compared with the job's state string by exact enum name, so case matters.
     */
    private static final List<String> JOB_STATES_TO_SAMPLE = Arrays.asList(JobState.RUNNING.name(), JobState.STARTING.name());

    /**
     * Add indexes to the job_samples mongo collection.
     * @param db DB object
     * @param archiveDataTimeToLive time to live in seconds
     */
    public static void addIndexes(DB db, Long archiveDataTimeToLive) {
        if (db != null) {
            // Get collection
            DBCollection dbCollection = db.getCollection(JOB_SAMPLES_COLLECTION);
            if (dbCollection != null) {
                log.info("Creating indexes on " + JOB_SAMPLES_COLLECTION + " collection");

                // Create non-unique job name index
                Map<String, Integer> nameIndex = new HashMap<>();
                nameIndex.put(JOB_NAME_FIELD, 1);
                dbCollection.createIndex(new BasicDBObject(nameIndex));

                // Create sample date index
                Map<String, Integer> sampleDateIndex = new HashMap<>();
                sampleDateIndex.put(SAMPLE_DATE_FIELD, 1);
                Map<String, Object> timestampOptions = new HashMap<>();
                if (archiveDataTimeToLive != null){
                    timestampOptions.put("expireAfterSeconds", archiveDataTimeToLive);
                }
                dbCollection.createIndex(new BasicDBObject(sampleDateIndex), new BasicDBObject(timestampOptions));

                //Create a unique compound job name / sample date index.
                Map<String, Integer> jobNameSampleDateIndex = new HashMap<>();
                jobNameSampleDateIndex.put(JOB_NAME_FIELD, 1);
                jobNameSampleDateIndex.put(SAMPLE_DATE_FIELD, 1);
                Map<String, Object> nameSampleDateOptions = MapUtils.createMap("unique", true);
                dbCollection.createIndex(new BasicDBObject(jobNameSampleDateIndex), new BasicDBObject(nameSampleDateOptions));

                //Create expiration date index
                Map<String, Integer> expireDateIndex = new HashMap<>();
                expireDateIndex.put(EXPIRE_DATE_FIELD, 1);
                //providing a value of 0 to expireAfterSeconds makes TTL based on 'expireDate' field of each item in the job_sample collection
                Map<String, Object> expireDateOptions = MapUtils.createMap("expireAfterSeconds", 0);
                dbCollection.createIndex(new BasicDBObject(expireDateIndex), new BasicDBObject(expireDateOptions));
            } else {
                log.error("Cannot create index for job_samples collection because db.getCollection returned null");
            }
        }
        else {
            log.error("Cannot create indexes for " + JOB_SAMPLES_COLLECTION + " collection because db input parameter is null");
        }
    }

    /**
     * Create a new Job Sample
     * @param jobName job name
     * @param sampleDate sample date
     * @param expireDate expire date
     * @param totalDedProcSecs total dedicated processor seconds at given sample date
     * @param totalUtilizedProcSecs total utilized processor seconds at given sample date
     * @return Job Sample Map that can be persisted in Mongo
     */
    public Map<String, Object> createSample(String jobName, Date sampleDate, Date expireDate, Double totalDedProcSecs, Double totalUtilizedProcSecs) {
        Map<String, Object> mongoJobSample = new HashMap<>();

        mongoJobSample.put(JOB_NAME_FIELD, jobName);
        mongoJobSample.put(SAMPLE_DATE_FIELD, sampleDate);
        mongoJobSample.put(EXPIRE_DATE_FIELD, expireDate);
        mongoJobSample.put(TOTAL_DEDICATED_PROC_SECS_FIELD, totalDedProcSecs);
        mongoJobSample.put(TOTAL_UTILIZED_PROC_SECS_FIELD, totalUtilizedProcSecs);

        return mongoJobSample;
    }

    /**
     * Persist a new sample in the insight Mongo database.
     * @param jobName job name
     * @param sampleDate sample date
     * @param expireDate expire date
     * @param totalDedProcSecs total dedicated processor seconds at given sample date
     * @param totalUtilizedProcSecs total utilized processor seconds at given sample date
     */
    public void persistSample(String jobName, Date sampleDate, Date expireDate, Double totalDedProcSecs, Double totalUtilizedProcSecs) {
        Map<String, Object> mongoJobSample = createSample(jobName, sampleDate, expireDate, totalDedProcSecs, totalUtilizedProcSecs);
        persistSample(mongoJobSample);
    }

    /**
     * Writes against the jobName and sampleDate pair. A non-String name or non-Date sample date is
     * logged and the sample is dropped.
     */
    private void persistSample(Map<String, Object> jobSample) {
        if (jobSample != null) {
            Object jobNameObj = jobSample.get(JOB_NAME_FIELD);
            if (!(jobNameObj instanceof String)) {
                log.error("jobName " + jobNameObj + " should be an instance of String");
                return;
            }
            String jobName = (String) jobNameObj;
            Object timestampObj = jobSample.get(SAMPLE_DATE_FIELD);
            if (!(timestampObj instanceof Date)) {
                log.error("sampleDate " + timestampObj + " should be an instance of Date");
                return;
            }
            Date timestamp = (Date) timestampObj;
            Map<String, Object> query = new HashMap<>();
            query.put(JOB_NAME_FIELD, jobName);
            query.put(SAMPLE_DATE_FIELD, timestamp);
            mongoService.updateMongo(JOB_SAMPLES_COLLECTION, query, jobSample, true, false);
        }
        else
            log.error("null input param : jobSample " + (jobSample == null));
    }

    /**
     * Get the latest sample for a given job.
     * @param jobName job name
     * @return the latest sample persisted for the given job
     */
    public DBObject getLatestSampleForJob(String jobName){
        Map<String, Object> query = new HashMap<>();
        query.put(JOB_NAME_FIELD, jobName);
        Map<String, Object> sort = new HashMap<>();
        sort.put(SAMPLE_DATE_FIELD, -1);
        Map<String, Object> fields = new HashMap<>();
        List<DBObject> latestSamples = mongoService.queryMongo(JOB_SAMPLES_COLLECTION, query, fields, sort, 1, 0);
        if (latestSamples.size() >= 1) {
            return latestSamples.get(0);
        } else {
            return null;
        }
    }

    /**
     * True when there is no previous sample, or when the current timestamp is strictly later. An
     * equal timestamp, or a null current timestamp after a previous sample, gives false.
     */
    private boolean shouldPersistJobSample (Date previousMoabSampleTimestamp, Date currentMoabSampleTimestamp) {
        boolean persistSample = false;
        if (previousMoabSampleTimestamp == null){
            persistSample = true;
        }  else if (currentMoabSampleTimestamp != null && currentMoabSampleTimestamp.after(previousMoabSampleTimestamp)) {
            persistSample = true;
        }
        return persistSample;
    }

    /**
     * Check to see if a job start sample is needed. Add if needed.
     * @param moabMongoJob job from the raw Moab data
     */
    private void ensureJobStartSample(DBObject moabMongoJob) {
        if (moabMongoJob == null) {
            log.error("null input param : moabMongoJob-" + (moabMongoJob == null));
            return;
        }
        String jobName = MoabMongoJobUtils.safeGetName(moabMongoJob);
        Date startDate = MoabMongoJobUtils.safeGetJobDate("startDate", moabMongoJob);

        if (startDate != null){
            persistJobStartSample(jobName, startDate);
        }
    }

    /**
     * Persist a start sample for a job
     * @param jobName job name
     * @param startDate start date for job
     */
    public void persistJobStartSample(String jobName, Date startDate) {
        // Start samples carry zero processor seconds and live MAX_TIME_TO_LIVE_SECONDS past the
        // start date.
        Date expireDate = DateHelper.addSeconds(startDate, PrunerConstants.MAX_TIME_TO_LIVE_SECONDS);
        persistSample(jobName, startDate, expireDate, 0.0, 0.0);
    }

    /**
     * Interpolate the end sample for a job if one is needed
     * @param moabMongoJob job from the raw Moab data
     */
    private void interpolateJobEndSample(DBObject moabMongoJob) {
        String jobName = MoabMongoJobUtils.safeGetName(moabMongoJob);

        Date moabReportedEndDate = MoabMongoJobUtils.safeGetJobDate("completedDate", moabMongoJob);
        // If Moab does not have an end time for this job, then the job is running so we should not
        // interpolate the end date here.
        if (moabReportedEndDate != null) {

            DBObject latestJobSample = getLatestSampleForJob(jobName);

            Date lastSampleDate = MongoJobSampleUtils.safeGetSampleDate(latestJobSample);
            double lastTotalDedProcSecs = MongoJobSampleUtils.safeGetTotalDedicatedProcSecs(latestJobSample);
            int totalDedProcs = MoabMongoJobUtils.safeGetTotalDedicatedProcs(moabMongoJob);
            double totalDedProcSecs = MoabMongoJobUtils.safeGetTotalDedicatedProcSecs(moabMongoJob);
            double totalUtilProcSecs = MoabMongoJobUtils.safeGetTotalUtilizedProcSecs(moabMongoJob);

            if (lastSampleDate != null && totalDedProcs > 0) {
                // Elapsed seconds since the last sample, derived from the growth of dedicated processor seconds
                Number secondsSinceLast = (totalDedProcSecs - lastTotalDedProcSecs) / totalDedProcs;
                // Example: last sample 12:00:00 at 3600 dedicated processor seconds, now 4800 on 4
                // processors. That gives (4800-3600)/4 = 300 s, so the end is 12:05:00. Fractions
                // of a second are truncated. With no growth the end lands on the last sample date
                // and overwrites that sample. A drop puts it earlier.
                Date calculatedJobEndDate = new Date(lastSampleDate.getTime() + secondsSinceLast.longValue() * 1000);
                Date expireDate = DateHelper.addSeconds(calculatedJobEndDate, PrunerConstants.MAX_TIME_TO_LIVE_SECONDS);
                persistSample(jobName, calculatedJobEndDate, expireDate, totalDedProcSecs, totalUtilProcSecs);
            }
        }
    }

    /**
     * Create samples for a given minute aligned timestamp
     * @param minuteAlignedSampleDate sample timestamp, aligned to the minute
     * @param previousSample previous sample timestamp
     * @return number of samples inserted
     */
    public int createSamples(Date minuteAlignedSampleDate, Date previousSample) {
        final long createSamplesStartTime = new Date().getTime();
        log.info("Creating job samples for " + minuteAlignedSampleDate);
        int samplesInserted = 0;
        // Reads every document in the job collection; null entries are skipped.
        List<DBObject> moabMongoJobs = moabMongoService.queryMongo("job", new HashMap(), new HashMap());
        for (DBObject mongoJob : moabMongoJobs) {
            if (mongoJob == null) {
                continue;
            }
            // Protects against null pointer exceptions
            final String jobName = MoabMongoJobUtils.safeGetName(mongoJob);
            final String state = MoabMongoJobUtils.safeGetState(mongoJob);
            final Double totalUtilizedProcessorSeconds = MoabMongoJobUtils.safeGetTotalUtilizedProcSecs(mongoJob);
            final Double totalDedicatedProcessorSeconds = MoabMongoJobUtils.safeGetTotalDedicatedProcSecs(mongoJob);
            final Date lastUpdatedDate = MoabMongoJobUtils.safeGetJobDate("lastUpdatedDate", mongoJob);

            // Runs before the latest-sample lookup, so a start sample written here becomes the
            // previous sample for the periodic check.
            ensureJobStartSample(mongoJob);
            interpolateJobEndSample(mongoJob);

            if (JOB_STATES_TO_SAMPLE.contains(state)) {
                DBObject previousJobSample = getLatestSampleForJob(jobName);
                Date previousSampleDate = MongoJobSampleUtils.safeGetSampleDate(previousJobSample);

                if(lastUpdatedDate != null && shouldPersistJobSample(previousSampleDate, lastUpdatedDate)){
                    long timeToLiveSeconds = calculateSampleTimeToLive(jobName, previousSampleDate, lastUpdatedDate);
                    // Time to live is in seconds, so it is scaled to milliseconds.
                    Date expireDate = new Date(lastUpdatedDate.getTime() + timeToLiveSeconds * 1000);
                    persistSample(jobName, lastUpdatedDate, expireDate, totalDedicatedProcessorSeconds, totalUtilizedProcessorSeconds);
                    samplesInserted++;
                }
            } else {
                log.debug("Ignoring sample for job since job state is not in " + JOB_STATES_TO_SAMPLE);
            }
        }
        log.debug("Inserted " + samplesInserted + " job samples for timestamp " + minuteAlignedSampleDate);
        log.info("Finished creating  job samples for " + minuteAlignedSampleDate + " in " + ((new Date().getTime() - createSamplesStartTime) / 1000.0) + " seconds");
        return samplesInserted;
    }

    /**
     * Find job sample for given job name and timestamp
     * @param jobName job name
     * @param sampleDate sample date
     * @return job sample for given job name and timestamp, or null if no job sample exists
     */
    public DBObject find(String jobName, Date sampleDate) {
        Map<String, Object> query = MapUtils.createMap(JOB_NAME_FIELD, jobName, SAMPLE_DATE_FIELD, sampleDate);
        List<DBObject> existingSamples = mongoService.queryMongo(JOB_SAMPLES_COLLECTION, query, null);
        return CollectionHelper.getFirst(existingSamples);
    }

    /**
     * Never below MIN_TIME_TO_LIVE_SECONDS, which is also returned for a null job name or sample
     * date. A job's first sample gets MAX_TIME_TO_LIVE_SECONDS. Otherwise the result is the
     * largest interval time to live whose betweenDatesInclusive check is false. Intervals with a
     * null start are skipped.
     */
    public long calculateSampleTimeToLive(String jobName, Date previousSampleDate, Date sampleDate) {
        long timeToLiveSeconds = PrunerConstants.MIN_TIME_TO_LIVE_SECONDS;
        if (jobName == null || sampleDate == null) {
            log.error("null input parameter : jobName - " + (jobName == null) + ", sampleDate - " + (sampleDate == null) + ". Returning default timeToLive of " + timeToLiveSeconds);
            return timeToLiveSeconds;
        }
        if (previousSampleDate == null) {
            return PrunerConstants.MAX_TIME_TO_LIVE_SECONDS;
        }
        for (PrunerInterval prunerInterval : PrunerInterval.values()) {
            Date startOfInterval = prunerInterval.calculateStartOfInterval(sampleDate);
            if (startOfInterval != null) {
                if (!DateHelper.betweenDatesInclusive(previousSampleDate, startOfInterval, sampleDate)
                    && prunerInterval.getTimeToLiveInSeconds() > timeToLiveSeconds) {
                    timeToLiveSeconds = prunerInterval.getTimeToLiveInSeconds();
                }
            } else {
                log.error("Start of pruner interval " + prunerInterval + " is null. Skipping.");
            }
        }
        return timeToLiveSeconds;
    }

    /**
     * Update the expire date of an existing job sample.
     * @param jobName job name
     * @param sampleDate sample date
     * @param newExpireDate new expire date
     */
    public void updateExpireDateOnJobSample(String jobName, Date sampleDate, Date newExpireDate) {
        // $set changes only expireDate and leaves the other fields of the matched sample as they
        // are.
        Map<String, Object> query = MapUtils.createMap(SAMPLE_DATE_FIELD, sampleDate, JOB_NAME_FIELD, jobName);
        mongoService.updateMongo(JOB_SAMPLES_COLLECTION, query, MapUtils.createMap("$set", MapUtils.createMap(EXPIRE_DATE_FIELD, newExpireDate)), false, true);
    }

}
