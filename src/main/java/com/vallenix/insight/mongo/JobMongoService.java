/*
 * Stores scheduler jobs in the jobs collection, one document per job name, and reads them back by
 * name. prepJobForMongo is a static step that rewrites a raw job map in place: it turns an
 * environment-variable string into a map and converts known date strings into Date objects. It
 * then passes the map through MongoBaseService's illegal-key handling and fills in a lower-case
 * queueStatus when none is set. persistJob writes the prepared map, keyed on name. addIndexes
 * creates the unique name index that keeps that key to one document, and a completed-date index
 * that can expire finished jobs.
 */
package com.vallenix.insight.mongo;

import com.vallenix.insight.data.entity.job.JobQueueStatus;
import com.vallenix.insight.data.entity.job.JobState;
import com.vallenix.insight.util.CollectionHelper;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobMongoService {
    public static final String JOBS_COLLECTION = "jobs";
    public static final String RELATIONAL_DATABASE_ID_FIELD = "relationalDatabaseId";

    /**
     * Entry separator for an environment-variable string, passed to parseStringToMap together with
     * "=" as the key/value separator.
     */
    public static final String TOKEN_DELIMITER_REGEX = "\u001e";
    private static final Logger log = LoggerFactory.getLogger(JobMongoService.class);

    @Autowired
    private MongoService mongoService;

    public static final String NAME_FIELD = "name";
    public static final String DATES_FIELD = "dates";
    public static final String COMPLETED_DATE_FIELD = "completedDate";

    /**
     * The job's name becomes the whole query, so the write targets the document with that name. A
     * job whose name is missing or not a String is only logged and not written.
     */
    public void persistJob(Map<String, Object> job) {
        if (job != null) {
            Object jobName = job.get(NAME_FIELD);
            if (jobName instanceof String) {
                Map<String, Object> query = new HashMap<>();
                query.put(NAME_FIELD, job.get(NAME_FIELD));
                mongoService.updateMongo(JOBS_COLLECTION, query, job, true, false);
            } else
                log.error("illegal input param : job name " + jobName + " is not a String");
        } else
            log.error("null input param : job-" + (job == null));
    }

    public static void addIndexes(DB db, Long timeToLiveInSeconds) {
        if (db != null) {
            // Get collection
            DBCollection dbCollection = db.getCollection(JOBS_COLLECTION);
            if (dbCollection != null) {
                log.info("Creating indexes on " + JOBS_COLLECTION + " collection");
                Map nameIndex = new HashMap();
                nameIndex.put(NAME_FIELD, 1);
                Map nameOptions = new HashMap();
                nameOptions.put("unique", true);
                // The unique name index backs the name-keyed writes and lookups and prevents two
                // documents for one job name.
                dbCollection.createIndex(new BasicDBObject(nameIndex), new BasicDBObject(nameOptions));
                Map completedDateIndex = new HashMap();
                completedDateIndex.put(DATES_FIELD + "." + COMPLETED_DATE_FIELD, 1);
                Map completedDateOptions = new HashMap();
                // With a TTL, the database deletes a job once dates.completedDate is older than
                // this many seconds, and jobs lacking that date are not expired. Without a TTL
                // this is a plain index.
                if (timeToLiveInSeconds != null) {
                    log.info("Setting completed job time to live to " + timeToLiveInSeconds + " seconds");
                    completedDateOptions.put("expireAfterSeconds", timeToLiveInSeconds);
                }
                dbCollection.createIndex(new BasicDBObject(completedDateIndex), new BasicDBObject(completedDateOptions));
                Map userIndex = new HashMap();
                userIndex.put("credentials.user", 1);
                // Non-unique indexes on the owning user and on the queueStatus value that
                // prepJobForMongo fills in.
                dbCollection.createIndex(new BasicDBObject(userIndex));
                Map queueStatusIndex = new HashMap();
                queueStatusIndex.put("queueStatus", 1);
                dbCollection.createIndex(new BasicDBObject(queueStatusIndex));
            } else
                log.error("Cannot create index for jobs collection because db.getCollection returned null");
        } else
            log.error("Cannot create indexes for for jobs collection because db input parameter is null");
    }

    /**
     * Mutates the given map, then continues with the map returned by
     * handleMongoIllegalKeyCharacters, so callers should use the return value. A null job is
     * returned as null.
     */
    public static Map<String, Object> prepJobForMongo(Map<String, Object> job) {
        if (job != null) {
            Object envVars = job.get("environmentVariables");
            if (envVars instanceof String) {
                job.put("environmentVariables", MongoBaseService.parseStringToMap((String) envVars, TOKEN_DELIMITER_REGEX, "="));
            }
            // Date conversion looks fields up by their original keys, so it runs before the
            // key-character rewrite.
            convertJobDateStringsToDateObjs(job);
            job = MongoBaseService.handleMongoIllegalKeyCharacters(job);

            //JobQueueStatus
            if (job.get("queueStatus") == null) {
                //default to the JobState.NONE.
                JobState state = JobState.NONE;

                //if we do have a jobState, use it.
                Object statesObject = job.get("states");
                // Only a Map-valued states entry is read; String.valueOf turns a missing state
                // into the text "null" before parsing.
                if (statesObject instanceof Map) {
                    Object stateAsString = ((Map) statesObject).get("state");
                    state = JobState.parse(String.valueOf(stateAsString));
                }

                //the number of holds on this job is taken into account when estimating the queueStatus.
                int holdCount = 0;
                Object holdsObject = job.get("holds");
                // A holds value that is not a List counts as zero holds.
                if (holdsObject instanceof List) {
                    holdCount = ((List) holdsObject).size();
                }

                // Example: states {state: RUNNING} with two holds calls estimateQueueStatus with
                // the parsed state and 2. The resulting enum name is stored lower-cased, and a
                // null estimate falls back to "none".
                JobQueueStatus estimatedQueueStatus = JobQueueStatus.estimateQueueStatus(state, holdCount);
                job.put("queueStatus", estimatedQueueStatus != null ? estimatedQueueStatus.name().toLowerCase() : JobQueueStatus.NONE.name().toLowerCase());
            }
        }
        return job;
    }
    /**
     * Converts date strings in place at fixed paths: every value under dates, holdDate,
     * createdDate and expireDate of each message, createdDate of each block, and
     * states.stateLastUpdatedDate. Entries of the wrong type are skipped, job must not be null,
     * and the same map is returned.
     */
    static Map convertJobDateStringsToDateObjs(Map<String, Object> job) {
        Object datesObj = job.get("dates");
        if (datesObj instanceof Map) {
            Map dates = (Map) job.get("dates");
            Set<Map.Entry<String, Object>> entrySet = dates.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                MongoBaseService.replaceStringWithDateObject(dates, entry.getKey());
            }
        }
        MongoBaseService.replaceStringWithDateObject(job, "holdDate");
        Object messagesObj = job.get("messages");
        if (messagesObj instanceof List) {
            for (Object messageObj : (List) messagesObj) {
                if (messageObj instanceof Map) {
                    Map<String, Object> message = (Map<String, Object>) messageObj;
                    MongoBaseService.replaceStringWithDateObject(message, "createdDate");
                    MongoBaseService.replaceStringWithDateObject(message, "expireDate");
                }
            }
        }
        Object blocks = job.get("blocks");
        if (blocks instanceof List) {
            for (Object blockObj : (List) blocks) {
                if (blockObj instanceof Map) {
                    Map<String, Object> block = (Map<String, Object>) blockObj;
                    MongoBaseService.replaceStringWithDateObject(block, "createdDate");
                }
            }
        }
        Object statesObj = job.get("states");
        if (statesObj instanceof Map) {
            MongoBaseService.replaceStringWithDateObject((Map) statesObj, "stateLastUpdatedDate");
        }
        return job;
    }

    /**
     * Returns the first matching document converted to a plain Map, or null when getFirst yields
     * null.
     */
    public Map findJobByName(String jobName) {
        Map<String, Object> queryObj = new HashMap<>();
        queryObj.put(NAME_FIELD, jobName);
        DBObject dbObject = CollectionHelper.getFirst(mongoService.queryMongo(JOBS_COLLECTION, queryObj, new HashMap()));
        return dbObject != null ? dbObject.toMap() : null;

    }

    /**
     * Same name lookup as findJobByName but returns the raw DBObject.
     */
    public DBObject find(String jobName) {
        Map<String, Object> queryObj = new HashMap<>();
        queryObj.put(NAME_FIELD, jobName);
        return CollectionHelper.getFirst(mongoService.queryMongo(JOBS_COLLECTION, queryObj, new HashMap()));
    }
}
