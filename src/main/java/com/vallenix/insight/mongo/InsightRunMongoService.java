/*
 * Records each Insight run's start date, version and changeset as one document in the insight_run
 * collection and keeps that collection capped at MAX_COLLECTION_SIZE entries. The static
 * addIndexes makes startDate unique, so two runs cannot share a start date and start dates give a
 * strict order. logStart counts the documents and uses getNthYoungestEntry to find the cut-off
 * once the cap is reached. It deletes everything at or older than that cut-off, then inserts the
 * new run. All reads and writes go through the injected MongoService.
 */
package com.vallenix.insight.mongo;

import com.vallenix.insight.mongo.document.DBObjectUtils;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.CollectionHelper;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InsightRunMongoService {
    private static final Logger log = LoggerFactory.getLogger(InsightRunMongoService.class);
    @Autowired
    private MongoService mongoService;
    //FIELDS
    private static final String START_DATE = "startDate";
    private static final String VERSION = "version";
    private static final String CHANGESET = "changeset";
    public static final String INSIGHT_RUN_COLLECTION = "insight_run";
    /**
     * Upper bound that logStart keeps the collection to; trimming happens before the insert so the
     * new entry fits within it.
     */
    public static final int MAX_COLLECTION_SIZE = 1000;

    public static void addIndexes(DB db, Long archiveDataTimeToLive) {
        if (db != null) {
            DBCollection dbCollection = db.getCollection(INSIGHT_RUN_COLLECTION);
            if (dbCollection != null) {
                log.info("Creating indexes on " + INSIGHT_RUN_COLLECTION + " collection");
                Map lastStartDateIndex = new HashMap();
                lastStartDateIndex.put(START_DATE, 1);
                Map LastStartDateOptions = new HashMap();
                LastStartDateOptions.put("unique", true);
                // Ascending unique index on startDate; the database rejects an insert whose start
                // date already exists.
                dbCollection.createIndex(new BasicDBObject(lastStartDateIndex), new BasicDBObject(LastStartDateOptions));
            } else
                log.error("Cannot create index for " + INSIGHT_RUN_COLLECTION + " collection because db.getCollection returned null");
        } else
            log.error("Cannot create indexes for for " + INSIGHT_RUN_COLLECTION + " collection because db input parameter is null");
    }

    // *******************************
    // Log start of running Insight
    // *******************************
    public void logStart(Date startDate, String insightVersion, String insightChangeset) {
        // A null startDate is only logged and nothing is written, since both the trimming and the
        // index are keyed on it.
        if (startDate != null) {
            // Create map of run info we want to persist
            Map<String, Object> currentRun = new HashMap<>();
            currentRun.put(START_DATE, startDate);
            currentRun.put(VERSION, insightVersion);
            currentRun.put(CHANGESET, insightChangeset);
            // Get number in collection to see if we need to trim it
            long count = numberOfEntries();
            // Trim before inserting. With 1000 stored runs, offset 999 is the oldest, so it alone
            // is deleted, leaving 999 plus the new one. With 1200 stored, the 1000th youngest and
            // the 200 older ones are deleted (201 in all), again leaving 999 plus the new one.
            if (count >= MAX_COLLECTION_SIZE) {
                DBObject lastEntryToKeep = getNthYoungestEntry(MAX_COLLECTION_SIZE - 1);
                Date expireDate = DBObjectUtils.safeGetDate(lastEntryToKeep, START_DATE);
                // $lte includes the boundary entry itself in the delete, which is why offset
                // MAX_COLLECTION_SIZE - 1 is fetched rather than MAX_COLLECTION_SIZE.
                mongoService.deleteMongo(INSIGHT_RUN_COLLECTION, MapUtils.createMap(START_DATE, MapUtils.createMap("$lte", expireDate)));
            }
            mongoService.insertMongo(INSIGHT_RUN_COLLECTION, currentRun);
        } else
            log.error("Cannot persist entry in " + INSIGHT_RUN_COLLECTION + " with null startDate");
    }

    /**
     * Sorts by startDate descending and asks for one document at offset ageIndex, so 0 is the most
     * recent run and 999 the thousandth most recent.
     */
    public DBObject getNthYoungestEntry(int ageIndex) {
        return CollectionHelper.getFirst(mongoService.queryMongo(INSIGHT_RUN_COLLECTION, null, null, MapUtils.createMap(START_DATE, -1), 1, ageIndex));
    }

    /**
     * Exact-match lookup; with the unique startDate index at most one document can match.
     */
    public DBObject findByStartDate(Date startDate){
        List<DBObject> results = mongoService.queryMongo(INSIGHT_RUN_COLLECTION, MapUtils.createMap(START_DATE, startDate), null);
        return CollectionHelper.getFirst(results);
    }

    public long numberOfEntries() {
        return mongoService.count(INSIGHT_RUN_COLLECTION);
    }

}
