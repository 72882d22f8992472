/*
 * Records job state changes in a Mongo collection and sets up that collection's indexes.
 * addIndexes is static and works on a DB handle passed in. It creates a jobName index and a
 * timestamp index, and the timestamp index can also expire old entries.
 * persistJobStateJournalEntry builds one document per jobName and timestamp pair and hands it to
 * MongoService.updateMongo. The field-name constants are used in both places, so the index keys
 * and the stored keys stay the same.
 */
package com.vallenix.insight.mongo;

import com.vallenix.insight.data.entity.job.JobState;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobStateJournalMongoService {

    public static final String JOB_STATE_JOURNAL_COLLECTION = "job_state_journal";
    public static final String JOB_NAME_FIELD = "jobName";
    public static final String TIMESTAMP_FIELD = "timestamp";
    public static final String STATE_FIELD = "state";

    private static final Logger log = LoggerFactory.getLogger(JobStateJournalMongoService.class);

    /**
     * When db or its collection is null, this only logs an error and returns, leaving the
     * collection without indexes instead of throwing.
     */
    public static void addIndexes(DB db, Long timeToLiveInSeconds) {
        if (db != null) {
            DBCollection dbCollection = db.getCollection(JOB_STATE_JOURNAL_COLLECTION);
            if (dbCollection != null) {
                log.info("Creating indexes on " + JOB_STATE_JOURNAL_COLLECTION + " collection");

                Map<String, Object> jobNameIndex = new HashMap<String, Object>();
                jobNameIndex.put(JOB_NAME_FIELD, 1);
                dbCollection.createIndex(new BasicDBObject(jobNameIndex));

                Map<String, Object> timestampIndex = new HashMap<String, Object>();
                timestampIndex.put(TIMESTAMP_FIELD, 1);
                // With a non-null timeToLiveInSeconds the timestamp index becomes a Mongo TTL
                // index, so 86400 removes each entry about a day after its timestamp; with null
                // the options are empty and no entry expires through this index.
                Map<String, Object> timestampOptions = new HashMap<String, Object>();
                if (timeToLiveInSeconds != null) {
                    log.info("Setting " + JOB_STATE_JOURNAL_COLLECTION + " time to live to " + timeToLiveInSeconds + " seconds");
                    timestampOptions.put("expireAfterSeconds", timeToLiveInSeconds);
                }
                dbCollection.createIndex(new BasicDBObject(timestampIndex), new BasicDBObject(timestampOptions));
            } else {
                log.error("Cannot create index for " + JOB_STATE_JOURNAL_COLLECTION + " collection because db.getCollection returned null");
            }
        } else {
            log.error("Cannot create indexes for for " + JOB_STATE_JOURNAL_COLLECTION + " collection because db input parameter is null");
        }
    }

    @Autowired
    private MongoService mongoService;

    /**
     * Persist an entry into the job state journal mongo collection
     */
    public void persistJobStateJournalEntry(String jobName, Date timestamp, JobState jobState) {
        // If any argument is null the entry is dropped with only a warning, because all three
        // values are needed for the document and its match query.
        if (jobName == null || timestamp == null || jobState == null) {
            log.warn("Null input parameter: jobName - " + (jobName == null) + ", "
                    + "timestamp - " + (timestamp == null) + ", "
                    + "jobState - " + (jobState == null));
            return;
        }
        Map<String, Object> jobStateJournal = new HashMap<String, Object>();
        jobStateJournal.put(JOB_NAME_FIELD, jobName);
        jobStateJournal.put(TIMESTAMP_FIELD, timestamp);
        // Stores the state's Moab value string, not the enum itself.
        jobStateJournal.put(STATE_FIELD, jobState.getMoabValue());

        // Matches on jobName plus timestamp, so two calls with the same pair target the same
        // document whatever the state is.
        Map<String, Object> query = new HashMap<String, Object>();
        query.put(JOB_NAME_FIELD, jobName);
        query.put(TIMESTAMP_FIELD, timestamp);

        mongoService.updateMongo(JOB_STATE_JOURNAL_COLLECTION, query, jobStateJournal, true, false);
    }

}
