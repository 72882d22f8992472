package com.vallenix.insight.mongo;

import com.vallenix.insight.mongo.document.MapUtils;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * Holds one shared handle to the insight database. Most operations run through runMongoOperation,
 * which turns failures into empty results and records the cause for isConnected.
 */
@Service
public class MongoService {

    // Error message stored when db connection is lost or cannot be established. Message is cleaned up and returned to the client for display
    private String errorMessage = "";

    // TRUE if errorMessage is updated when the false value is returned to the caller. The error message will indicate the cause.
    private boolean errorMessageUpdated = false;

    // TRUE if the false value is returned to the caller due to stale data in Mongo.
    private boolean returnedTrueEmptySet = true;

    private static final Logger log = LoggerFactory.getLogger(MongoService.class);

    protected DB db;

    @Value("${mongo.host}")
    private String host;
    @Value("${mongo.port}")
    private Integer port;
    @Value("${mongo.databaseName}")
    private String databaseName;
    @Value("${mongo.username}")
    private String username;
    @Value("${mongo.password}")
    private String password;

    @Value("${archiver.reportingQueue.expireAfterSeconds:60}")
    private Long reportingQueueTimeToLiveInSeconds; // how long reporting queue entries stay until removed by MongoDB

    @Value("${archiver.jobs.expireAfterSeconds:63244800}")
    private Long jobTimeToLiveInSeconds; // how long job info stays in the job collection until removed by MongoDB

    @Value("${archiver.jobStateJournal.expireAfterSeconds:63244800}")
    private Long jobStateJournalTimeToLiveInSeconds; // how long job journal info stays in the job state journal collection until removed by MongoDB

    @Value("${archiver.reservations.expireAfterSeconds:63244800}")
    private Long reservationTimeToLiveInSeconds; // how long reservation stays in the reservations collection until removed by MongoDB

    @Value("${archiver.nodes.expireAfterSeconds:63244800}")
    private Long nodeTimeToLiveInSeconds; // how long node stays in the node collection until removed by MongoDB

    @Value("${archiver.jobSamples.expireAfterSeconds:63244800}")
    private Long jobSampleTimeToLiveInSeconds; // how long job data stays in the job samples collection until removed by MongoDB

    @Value("${archiver.nodeHistory.expireAfterSeconds:63244800}")
    private Long nodeHistoryTimeToLiveInSeconds;

    @Value("${archiver.nodeLifeCycleJournal.expireAfterSeconds:63244800}")
    private Long nodeLifeCycleJournalTimeToLiveInSeconds; // how long node life cycle journal info stays in the node_lifecycle_journal collection until removed by MongoDB

    @Value("${archiver.nodeSamples.expireAfterSeconds:63244800}")
    private Long nodeSampleTimeToLiveInSeconds; // how long node sample stays in the node_samples_collection until removed by MongoDB

    @Value("${archiver.nodesAuxiliary.expireAfterSeconds:63244800}")
    private Long nodeAuxiliaryTimeToLiveInSeconds;

    @Value("${archiver.resourceJobTimeline.expireAfterSeconds:63244800}")
    private Long resourceJobTimelineTimeToLiveInSeconds;

    @Value("${archiver.workloadView.expireAfterSeconds:63244800}")
    private Long workloadViewTimeToLiveInSeconds; // how long workload view data stays in the workload_view collection until removed by MongoDB

    @Value("${archiver.systemSamples.expireAfterSeconds:63244800}")
    private Long systemSampleTimeToLiveInSeconds; // how long system sample stays in the system_samples collection until removed by MongoDB

    @Autowired
    MongoBaseService mongoBaseService;

    @Autowired
    MessageSource messageSource;

    public MongoService(){
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getUsername() {
        return username;
    }

    public Long getReportingQueueTimeToLiveInSeconds() {
        return reportingQueueTimeToLiveInSeconds;
    }

    public Long getJobTimeToLiveInSeconds() {
        return jobTimeToLiveInSeconds;
    }

    public Long getNodeSampleTimeToLiveInSeconds() {
        return nodeSampleTimeToLiveInSeconds;
    }

    /**
     * <p>
     * Execute a filtered query on the given Mongo collection.
     * </p>
     *
     * @param collection  The name of the Mongo Collection
     * @return  A List of DBObject containing any matches to the query, or an empty List if there is no DB output or an error
     */

    public List<DBObject>queryMongo(String collection, Map query, Map fields) {
        // Delegates with no sort, limit or skip.
        return queryMongo(collection, query, fields, null);
    }

    /**
     * Connects once at startup. If this yields null, runMongoOperation retries on later calls.
     */
    @PostConstruct
    public void init()
    {
        db = mongoBaseService.getInsightDatabase(host, port, username, password, databaseName);
    }

    /**
     * <p>
     * Execute a database operation on the Mongo connection.  If the database is not accessible a message will be logged.
     * </p>
     *
     * @param <T> The type of object returned by the operation
     * @param mongoOperation  works on a Mongo Connection and returns T
     * @return  The value of mongoOperation if successful, or the operation's empty return value if there is a database problem.
     */
    public <T> T runMongoOperation(MongoOperation<T> mongoOperation)
    {
        // If the insight db is not initialized, try to connect again
        if (db == null)
        {
            // The connection is retried on every call while db is null, so a database that comes
            // up after startup is picked up without a restart.
            db = mongoBaseService.getInsightDatabase(host, port, username, password, databaseName);
            if (db == null)
            {
                String message = mongoBaseService.getErrorMessage();
                // An absent or empty message from the base service leaves the previous
                // errorMessage and errorMessageUpdated untouched.
                if ((message != null) && !message.isEmpty())
                {
                    errorMessage = message;
                    errorMessageUpdated =  true;
                }
                // Marks the empty value as a failure rather than an empty query result;
                // isConnected relies on this.
                returnedTrueEmptySet = false;
                return mongoOperation.createEmptyReturnValue();
            }
        }
        try
        {

            // Every failure, including Errors, is caught below and turned into the operation's
            // empty value, so callers cannot tell a failure from a genuinely empty result.
            return mongoOperation.withMongoConnection(db);
        }
        catch(Throwable throwable)
        {
            log.error("Error connecting to insight mongo", throwable);
            String message = throwable.getMessage();
            if (message != null)
            {
                // Only authentication failures drop the handle and force a reconnect on the next
                // call. Other failures keep using the same db.
                if (message.contains("auth fail") || message.contains("not authorized"))
                {
                    // reinitialize the database so the next time a MongoService method is called we retry the connection
                    db = null;
                }
                // clean the message up to make it look nicer in the UI
                errorMessage = mongoBaseService.cleanErrorMessage(message);
                errorMessageUpdated = true;
            }
            returnedTrueEmptySet = false;
            return mongoOperation.createEmptyReturnValue();
        }
    }


    /**
     * Health check driven by the flags runMongoOperation sets. The reset must come before the
     * query: any failed operation sets returnedTrueEmptySet to false, so an empty result with the
     * flag still true means the query really ran and found no fresh nodes.
     */
    public Boolean isConnected()
    {
        // reset the state for evaluating the health of the monitoring process in the nodes collection
        errorMessageUpdated = false;
        returnedTrueEmptySet = true;

        // fresh entries in the nodes collection are used as a sign of life
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("name", 1);
        List<DBObject> freshNodes = queryMongo("nodes",
                mongoBaseService.getQueryForFreshNodes(),fields);

        if (freshNodes.size() != 0)
        {
            // A null message signals health, so getErrorMessage returns null, not an empty string,
            // after a successful check.
            errorMessage = null;
            return true;
        }
        else
        {
            // The query succeeded but matched nothing, so the nodes collection is empty or stale.
            // The message source falls back to defaultMessage when the key is absent.
            if (returnedTrueEmptySet)
            {
                String defaultMessage = "The nodes collection is empty or has not been updated for some time.";
                errorMessage = messageSource.getMessage("health.stale.threshold.seconds.message",
                        new Object[]{"nodes", mongoBaseService.getStaleThresholdSeconds()},
                        defaultMessage, null);
                return false;
            }
            else if (! errorMessageUpdated)
            {
                // The query failed without a usable message, so a generic pointer to the logs
                // replaces whatever errorMessage held before. Otherwise the message stored by the
                // failure is kept.
                String defaultMessage = "Please see insight logs.";
                errorMessage = messageSource.getMessage("health.mongo.failure.no.message",
                        new Object[]{}, defaultMessage, null);
                return false;
            }
            else
                return false;
        }
    }

    /**
     * Creates every index and TTL in one operation. A failure at any step is absorbed by
     * runMongoOperation and the remaining collections are skipped. Creating an index identical to
     * an existing one has no effect, so rerunning is harmless.
     */
    public void initializeMongoIndexes()
    {
        runMongoOperation(new MongoOperation<Void>()
        {
            public Void withMongoConnection(DB db)
            {

                // Create indexes on the collection used for filling in procs/job data.
                DBCollection dbCollection = db.getCollection("resource_job_timeline_procs_per_job");
                // Each key gets its own single-field ascending index, not a compound one. If a key
                // equals the TTL field, setTimeToLive below finds that plain index, drops it and
                // recreates it with expireAfterSeconds.
                for (String key : ResourceJobTimelineMongoService.PROCS_PER_JOB_INDEXES) {
                    Map<String, Object> index = new HashMap<>();
                    index.put(key, 1);
                    dbCollection.createIndex(new BasicDBObject(index));
                }
                // setTimeToLive uses the service's db field, which is the handle runMongoOperation
                // passed in here.
                setTimeToLive("resource_job_timeline_procs_per_job", "end_datetime", resourceJobTimelineTimeToLiveInSeconds);
                // Create indexes on the collection used for filling in node data.
                dbCollection = db.getCollection("resource_job_timeline_jobs_per_node");
                for (String key : ResourceJobTimelineMongoService.JOBS_PER_NODE_INDEXES) {
                    Map<String, Object> index = new HashMap<>();
                    index.put(key, 1);
                    dbCollection.createIndex(new BasicDBObject(index));
                }
                setTimeToLive("resource_job_timeline_jobs_per_node", "end_datetime", resourceJobTimelineTimeToLiveInSeconds);
                // Create indexes on the collection used for fill in node state transitions data.
                dbCollection = db.getCollection("resource_job_timeline_node_state_transitions");
                for (String key : ResourceJobTimelineMongoService.NODE_STATE_TRANSITION_INDEXES) {
                    Map<String, Object> index = new HashMap<>();
                    index.put(key, 1);
                    dbCollection.createIndex(new BasicDBObject(index));
                }
                setTimeToLive("resource_job_timeline_node_state_transitions", "timestamp_datetime", resourceJobTimelineTimeToLiveInSeconds);

                // Create indexes on the collection used to query for reservations
                dbCollection = db.getCollection("resource_job_timeline_reservations_per_node");
                for (String key : ResourceJobTimelineMongoService.RESERVATIONS_PER_NODE_INDEXES) {
                    Map<String, Object> index = new HashMap<>();
                    index.put(key, 1);
                    dbCollection.createIndex(new BasicDBObject(index));
                }
                setTimeToLive("resource_job_timeline_reservations_per_node", "end_datetime", resourceJobTimelineTimeToLiveInSeconds);

                // Create indexes on the collection used to query for node list with job count fields
                dbCollection = db.getCollection("resource_job_timeline_node_list_with_job_count");
                for (String key : ResourceJobTimelineMongoService.NODE_LIST_WITH_JOB_COUNT_INDEXES) {
                    Map<String, Object> index = new HashMap<>();
                    index.put(key, 1);
                    dbCollection.createIndex(new BasicDBObject(index));
                }
                setTimeToLive("resource_job_timeline_node_list_with_job_count", "end_datetime", resourceJobTimelineTimeToLiveInSeconds);

                NodeHistoryMongoService.addIndexes(db, nodeHistoryTimeToLiveInSeconds);

                // A null TTL is passed for this collection, unlike the others.
                InsightRunMongoService.addIndexes(db, null);

                JobMongoService.addIndexes(db, jobTimeToLiveInSeconds);

                JobSampleMongoService.addIndexes(db, jobSampleTimeToLiveInSeconds);

                JobStateJournalMongoService.addIndexes(db, jobStateJournalTimeToLiveInSeconds);

                NodeAuxiliaryMongoService.addIndexes(db, nodeAuxiliaryTimeToLiveInSeconds);

                NodeLifeCycleJournalMongoService.addIndexes(db, nodeLifeCycleJournalTimeToLiveInSeconds);

                NodeMongoService.addIndexes(db, nodeTimeToLiveInSeconds);

                NodeSampleMongoService.addIndexes(db, nodeSampleTimeToLiveInSeconds);

                ReservationMongoService.addIndexes(db, reservationTimeToLiveInSeconds);

                SystemSampleMongoService.addIndexes(db, systemSampleTimeToLiveInSeconds);

                WorkloadMongoService.addIndexes(db);
                // The workload TTL goes through setTimeToLive, so a changed
                // workloadViewTimeToLiveInSeconds is applied to an existing index.
                setTimeToLive("workload_view", "completion_datetime", workloadViewTimeToLiveInSeconds);

                return null;
            }

            @Override
            public Void createEmptyReturnValue()
            {
                return null;
            }
        });
    }

    /**
     * <p>
     * Find an existing ascending index including only the given field or null if the index does not exist.
     * </p>
     *
     * @param  collection  The name of the collection where the index is defined.
     * @param  field  The field which is part of the index
     * @return  The index as a DBObject or null if not found
     */
    public DBObject findIndexForFieldAscending(String collection, String field)
    {
        // Uses db directly, outside runMongoOperation, so db must already be connected. Only the
        // key count and field name are checked: a single-field descending index on the field also
        // matches, and the first match in getIndexInfo order is returned.
        if ((collection == null) || (field == null))
        {
            log.error("Cannot find index due to null input param : collection-" + (collection == null) + ", field-" + (field == null));
            return  null;
        }

        DBCollection dbCollection = db.getCollection(collection);
        if (dbCollection != null)
        {
            List<DBObject> currentIndexes = dbCollection.getIndexInfo();
            for (DBObject index : currentIndexes)
            {
                Object keyObject = index.get("key");
                // Index keys come back as BasicDBObject, which is a Map; any other shape is
                // skipped.
                if (keyObject instanceof Map)
                {
                    Map indexKey = (Map)keyObject;
                    Set indexFields = indexKey.keySet();
                    if (indexFields.size() == 1)
                    {
                        if (indexFields.contains(field))
                        {
                            return index;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * <p>
     * Check to see if there is an existing index on the collection with the given name and field.
     * If it exists set the expireAfterSeconds value for the TTL, otherwise create the index with the TTL.
     * </p>
     *
     * @param  collectionName  The name of the collection
     * @param  field  The name of the field in the index
     * @param  newTtl  The TTL to set for the index
     */
    public void setTimeToLive(String collectionName, String field, Long newTtl)
    {
        // Null arguments are logged and ignored. Like findIndexForFieldAscending, this runs
        // outside runMongoOperation, so driver errors reach the caller and db must already be set.
        if ((collectionName == null) || (field == null) || (newTtl == null) )
        {
            log.error("Cannot set time to live due to null input param : collectionName-" + (collectionName == null)
                    + ", field-" + (field == null)
                    + ", newTtl-" + (newTtl == null) );
            return;
        }
        DBCollection collection = getCollection(collectionName);
        DBObject oldIndex = findIndexForFieldAscending(collectionName, field);
        if (oldIndex != null)
        {
            String indexName = MapUtils.safeGetString(oldIndex.toMap(), "name");
            Object oldTtlObj = oldIndex.get("expireAfterSeconds");
            // A missing or non-numeric expireAfterSeconds means the existing index has no TTL.
            if (oldTtlObj instanceof Number)
            {
                if (oldTtlObj.equals(newTtl))
                {
                    // duplicating the old index does not have any side effects so just skip it
                    return;
                }
                else
                {
                    // to change the value of the TTL without dropping the index, must use collMod command on the database.
                    Map<String, Object> keyPattern = MapUtils.createMap(field, 1);
                    Map<String, Object> index = MapUtils.createMap("keyPattern", keyPattern);
                    index.put("expireAfterSeconds", newTtl);
                    Map<String, Object> command = MapUtils.createMap("collMod", collectionName);
                    command.put("index", index);
                    // Changes the TTL in place. For example, with "workload_view" and a TTL of
                    // 63244800 (732 days) the command is {collMod: "workload_view", index:
                    // {keyPattern: {completion_datetime: 1}, expireAfterSeconds: 63244800}}.
                    // keyPattern always assumes ascending, matching the index this method creates.
                    db.command(new BasicDBObject(command));
                    return;
                }
            }
            else
            {
                // A plain index with the same key cannot coexist with a TTL version of it, so it
                // is dropped before the TTL index is created below.
                collection.dropIndex(indexName);
            }
        }
        // Reached when no index exists on the field or the plain one was just dropped.
        collection.createIndex(new BasicDBObject(MapUtils.createMap(field, 1)),
                new BasicDBObject(MapUtils.createMap("expireAfterSeconds", newTtl)));
    }

    public List<DBObject>queryMongo(String collection, Map query, Map fields, Map sort) {
        return queryMongo(collection, query, fields, sort, 0, 0);
    }

    public List<DBObject> queryMongo(final String collection, final Map query, final Map fields, final Map sort, final int limit, final int skip) {

        // A null collection throws here, before runMongoOperation, so it reaches the caller
        // instead of becoming an empty list.
        if (collection == null)
            throw new IllegalArgumentException("null input param : collection-" + (collection==null));

        return runMongoOperation(new MongoOperation<List<DBObject>>() {

            public List<DBObject> withMongoConnection(DB db) {
                List <DBObject> results = new ArrayList <DBObject>();

                // Associate the collection name with a Mongo object
                DBCollection dbCollection = db.getCollection(collection);


                // Query Mongo, build the query parameter
                DBObject queryDBObject = (query != null) ? new BasicDBObject(query) : new BasicDBObject(new HashMap <String, Object>());
                // Set the fields to be returned, build the parameter
                DBObject fieldsDBObject = (fields != null) ? new BasicDBObject(fields) : new BasicDBObject(new HashMap <String, Object>());

                // Run the query
                DBCursor cursor = dbCollection.find(queryDBObject, fieldsDBObject);

                // Process response if there is any
                if (sort != null)
                    cursor.sort(new BasicDBObject(sort));
                // Zero for skip or limit means it is not applied; the four-argument overload
                // passes 0 for both.
                if (skip != 0)
                    cursor.skip(skip);
                if (limit != 0)
                    cursor.limit(limit);
                // The whole result set is read into memory, so an unlimited query loads every
                // match.
                while (cursor.hasNext())
                    results.add(cursor.next());
                return results;
            }

            @Override
            public List<DBObject> createEmptyReturnValue() {
                return Collections.emptyList();
            }
        });


    }

    /**
     * <p>
     * Execute a given aggregation pipeline on the given Mongo collection.
     * </p>
     *
     * @param queryPipeline The aggregation pipeline to be executed. See MongoDB documentation for details on how pipelines can be constructed.
     * @return A List of DBObject containing the results of the query. Returns an empty list if there are no results.
     */
    public List<DBObject> aggregate(final String collection, final List<DBObject> queryPipeline)
    {
        if (collection == null)
            throw new IllegalArgumentException("null input param : collection-" + (collection==null));

        // A null or empty pipeline returns an empty list without touching the database.
        if ((queryPipeline == null) || (queryPipeline.size() == 0))
            return Collections.emptyList();

        // This first operation only resolves the collection handle. It returns null only when no
        // connection could be made or getCollection threw.
        final DBCollection dbCollection = runMongoOperation(new MongoOperation<DBCollection>()
        {
            public DBCollection withMongoConnection(DB db)
            {
                return db.getCollection(collection);
            }

            public DBCollection createEmptyReturnValue()
            {
                return null;
            }
        });
        if (dbCollection == null)
        {
            log.error("Cannot find MongoDB collection " + collection);
            return Collections.emptyList();
        }
        else
        {
            // The second operation uses the captured dbCollection and ignores its db parameter. A
            // null output, null results and null entries are all dropped, so a failed run and an
            // empty one both give an empty list.
            return runMongoOperation(new MongoOperation<List<DBObject>>()
            {
                public List<DBObject> withMongoConnection(DB db)
                {
                    List<DBObject> results = new ArrayList<DBObject>();
                    AggregationOutput aggregationOutput = dbCollection.aggregate(queryPipeline);
                    if ((aggregationOutput != null) && (aggregationOutput.results() != null))
                    {
                        for (DBObject dbObject : aggregationOutput.results())
                        {
                            if (dbObject != null)
                            {
                                results.add(dbObject);
                            }
                        }
                    }
                    return results;
                }

                public List<DBObject> createEmptyReturnValue()
                {
                    return Collections.emptyList();
                }
            });
        }
    }

    public DBCursor getIterator(String collection, Map query, Map fields)
    {
        // Bypasses runMongoOperation: no reconnect attempt and no update of the error state.
        return MongoBaseService.getDbCursor(db, collection, query, fields);
    }

    /**
     * <p>
     * Execute an insert operation on the given Mongo Collection.
     * </p>
     *
     * @param collection  The Mongo collection in which the object will be inserted
     * @param object This Map will be transformed into a BasicDBObject and inserted in Mongo
     */

    public void insertMongo(final String collection, final Map object) {
        // A failed insert is only logged and recorded in the error state; the caller gets no
        // signal.
        runMongoOperation(new MongoOperation<Void>() {

            @Override
            public Void withMongoConnection(DB db) {
                // Associate the collection name with a Mongo object
                DBCollection dbCollection = db.getCollection(collection);
                dbCollection.insert(new BasicDBObject(object));
                return null;
            }

            @Override
            public Void createEmptyReturnValue() {
                return null;
            }
        });
    }

    /**
     * <p>
     * Execute a batch insert operation on the given Mongo Collection.
     * </p>
     *
     * @param collection  The Mongo collection in which the object will be inserted
     * @param objects This List of non-null DBObjects will be inserted in Mongo
     */

    public void batchInsertMongo(final String collection, final List<DBObject> objects) {
        runMongoOperation(new MongoOperation<Void>() {
            @Override
            public Void withMongoConnection(DB db) {
                // Associate the collection name with a Mongo object
                DBCollection dbCollection = db.getCollection(collection);
                // The list must hold no null entries.
                dbCollection.insert(objects);
                return null;
            }

            @Override
            public Void createEmptyReturnValue() {
                return null;
            }
        });
    }

    /**
     * Execute a query based delete operation on the given Mongo Collection.
     *
     * @param collection  The Mongo collection on which the delete will be executed
     * @param query The query parameter for the delete operation
     */
    public void deleteMongo(final String collection, final Map query) {
        runMongoOperation(new MongoOperation<Void>() {
            @Override
            public Void withMongoConnection(DB db) {
                DBCollection dbCollection = db.getCollection(collection);
                // An empty query map matches, and removes, every document in the collection.
                dbCollection.remove(new BasicDBObject(query));
                return null;
            }

            @Override
            public Void createEmptyReturnValue() {
                return null;
            }
        });
    }

    /**
     * <p>
     * Execute a query based update operation on the given Mongo Collection.
     * This version of updateMongo converts the modifications parameter to a BasicDBObject for Mongo.
     * </p>
     *
     * @param collection  The Mongo collection on which the update will be executed
     * @param query The query parameter for the operation.
     * @param modifications The modifications to be executed on the matching DBObjects.
     * @param upsert If true, creates a new DBObject when no match is found.
     * @param multi If true, updates multiple DBObjects which match the query parameter.
     */
    public void updateMongo(final String collection, final Map query, final Map modifications, final Boolean upsert, final Boolean multi) {
        runMongoOperation(new MongoOperation<Void>() {
            @Override
            public Void withMongoConnection(DB db) {
                DBCollection dbCollection = db.getCollection(collection);
                // upsert and multi are unboxed for the driver call, so a null one throws, and
                // runMongoOperation absorbs it with nothing updated.
                dbCollection.update(new BasicDBObject(query), new BasicDBObject(modifications), upsert, multi);
                return null;
            }

            @Override
            public Void createEmptyReturnValue() {
                return null;
            }
        });
    }


    /**
     * Execute a query based update operation on the given Mongo Collection. This
     * version of updateMongo is to be used when the modifications parameter is
     * already a DBObject, if it is not than updateMongo(collection, query,
     * modifications, upsert, multi) should be used.
     *
     * @param collection
     *            The Mongo collection on which the update will be executed
     * @param query
     *            The query parameter for the operation.
     * @param modifications
     *            The modifications to be executed on the matching DBObjects.
     * @param upsert
     *            If true, creates a new DBObject when no match is found.
     * @param multi
     *            If true, updates multiple DBObjects which match the query
     *            parameter.
     *
     */
    public void updateMongo(final String collection, final Map query, final DBObject modifications, final Boolean upsert, final Boolean multi) {
        runMongoOperation(new MongoOperation<Void>() {
            @Override
            public Void withMongoConnection(DB db) {
                DBCollection dbCollection = db.getCollection(collection);
                // upsert and multi must be non-null here for the same reason.
                dbCollection.update(new BasicDBObject(query), modifications, upsert, multi);
                return null;
            }

            @Override
            public Void createEmptyReturnValue() {
                return null;
            }
        });
    }

    /**
     * No reconnect attempt; db must already be set.
     */
    DBCollection getCollection(String collection) {
        return db.getCollection(collection);
    }

    public void dropCollection(final String collection) {
        runMongoOperation(new MongoOperation<Void>() {
            @Override
            public Void withMongoConnection(DB db) {
                DBCollection dbCollection = db.getCollection(collection);
                dbCollection.drop();
                return null;
            }

            @Override
            public Void createEmptyReturnValue() {
                return null;
            }
        });
    }

    public Set<String> getCollectionNames() {
        return runMongoOperation(new MongoOperation<Set<String>>() {
            @Override
            public Set<String> withMongoConnection(DB db) {
                return db.getCollectionNames();
            }

            @Override
            public Set<String> createEmptyReturnValue() {
                return Collections.emptySet();
            }
        });
    }

    /**
     * A failed count returns 0, the same as an empty collection.
     */
    public long count(final String collection) {
        return runMongoOperation(new MongoOperation<Long>() {
            @Override
            public Long withMongoConnection(DB db) {
                DBCollection dbCollection = db.getCollection(collection);
                return new Long(dbCollection.count());
            }

            @Override
            public Long createEmptyReturnValue() {
                return new Long(0);
            }
        }).longValue();
    }

    public long count(final String collection, final Map query) {
        // Unlike queryMongo and aggregate, a null collection is logged and counted as 0 instead of
        // throwing.
        if (collection == null) {
            log.error("null input parameter: collection - " + (collection == null));
            return 0;
        }

        return runMongoOperation(new MongoOperation<Long>() {
            @Override
            public Long withMongoConnection(DB db) {
                DBCollection dbCollection = db.getCollection(collection);
                if (dbCollection == null) {
                    log.error("No collection exists in MongoDB with name " + collection);
                    return 0L;
                }
                if (query != null) {
                    DBObject queryObject = new BasicDBObject(query);
                    return (dbCollection.count(queryObject));
                } else {
                    return (new Long(dbCollection.count()));
                }
            }

            @Override
            public Long createEmptyReturnValue() {
                return new Long(0);
            }
        }).longValue();
    }
}
