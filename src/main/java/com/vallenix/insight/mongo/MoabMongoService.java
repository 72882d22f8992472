package com.vallenix.insight.mongo;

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

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * Creates and provides access to the moab mongo database.
 */
@Service
public class MoabMongoService {

    protected DB db;

    private String errorMessage = "";
    private boolean errorMessageUpdated = false;
    /**
     * Stays true unless an operation fails. isConnected uses it to tell a real empty result from a
     * failure that returned an empty value.
     */
    private boolean returnedTrueEmptySet = true;


    protected static final Logger log = LoggerFactory.getLogger(MoabMongoService.class);

    @Value("${moab.mongo.host}")
    private String host;

    @Value("${moab.mongo.port}")
    private Integer port;

    @Value("${moab.mongo.databaseName}")
    private String databaseName;

    @Value("${moab.mongo.username}")
    private String username;

    @Value("${moab.mongo.password}")
    private String password;

    @Autowired
    MongoBaseService mongoBaseService;

    @Autowired
    MessageSource messageSource;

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


    /**
     * db stays null if the connection fails here. runMongoOperation retries on each later call.
     */
    @PostConstruct
    public void init() {
        // setup mongo database connection
        db = mongoBaseService.getMoabDatabase(host, port, username, password, databaseName);
    }

    /**
     * Reconnects lazily when db is null. Any failure returns the operation's empty value and
     * records the state in the error fields. Callers see an empty result, not an exception.
     */
    public <T> T runMongoOperation(MongoOperation<T> mongoOperation) {
        if (db == null) {
            // if db wasn't set during init, try again
            db = mongoBaseService.getMoabDatabase(host, port, username, password, databaseName);
            if (db == null) {
                String message = mongoBaseService.getMoabErrorMessage();
                if (message != null && !message.isEmpty()) {
                    this.errorMessage = message;
                    errorMessageUpdated = true;
                }
                returnedTrueEmptySet = false;
                return mongoOperation.createEmptyReturnValue();
            }
        }

        try {
            return mongoOperation.withMongoConnection(db);
        } catch (Throwable t) {
            log.error("Error connecting to moab mongo", t);
            String message = t.getMessage();
            // A failure with no message leaves errorMessage unchanged and errorMessageUpdated
            // false. isConnected then falls back to a generic message.
            if (message != null) {
                // Auth failures drop db so the next call reconnects from scratch. Other errors
                // keep the existing connection.
                if (message.contains("auth fail") || message.contains("not authorized")) {
                    db = null;
                }
                errorMessage = mongoBaseService.cleanErrorMessage(message);
                errorMessageUpdated = true;
            }

            returnedTrueEmptySet = false;
            return mongoOperation.createEmptyReturnValue();
        }
    }


    /**
     * Reports connected only when at least one fresh node is found. The flags are reset first so
     * that only this query's outcome decides which message is set.
     */
    public Boolean isConnected() {
        // resets our variables used to track error messages
        errorMessageUpdated = false;
        returnedTrueEmptySet = true;

        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("name", 1);
        List<DBObject> freshNodes = queryMongo("node", mongoBaseService.getQueryForFreshNodes(), fields);

        if (freshNodes.size() != 0) {
            // Null on success, so getErrorMessage returns null while connected.
            errorMessage = null;
            return true;
        }
        else if (returnedTrueEmptySet) {
            // our query returned 0 records, which means mongo is reporting an empty node collection
            String defaultMessage = "The node collection is empty or has not been updated for some time.";
            errorMessage =
                    messageSource.getMessage(
                            "health.stale.threshold.seconds.message",
                            new Object[] {"node", mongoBaseService.getStaleThresholdSeconds()},
                            defaultMessage, null);
        }
        else if (!errorMessageUpdated) {
            // the operation failed without setting an error message, so set the errorMessage to
            // something generic
            String defaultMessage = "Please see insight logs.";
            errorMessage =
                    messageSource.getMessage("health.mongo.failure.no.message", new Object[] {}, defaultMessage, null);
        }

        return false;

    }

    /**
     * Queries mongo using the specified parameters.
     *
     * @param collection Name of the mongo collection to query.
     * @param query Keys of map are strings equal to the name of the field to query. Values of the
     *        map are the values to match on for that field.
     * @param fields Map representing which mongo fields to include in each returned document. Keys
     *        of the map are strings equal to the name of the field. Values of the map are either 1
     *        for include and 0 for exclude.
     * @return List of DBObject which are documents that matched the query.
     */
    public List<DBObject> queryMongo(final String collection, final Map query, final Map fields) {
        return queryMongo(collection, query, fields, null);
    }

    /**
     * Queries mongo using the specified parameters.
     *
     * @param collection Name of the mongo collection to query.
     * @param query Keys of map are strings equal to the name of the field to query. Values of the
     *        map are the values to match on for that field.
     * @param fields Map representing which mongo fields to include in each returned document. Keys
     *        of the map are strings equal to the name of the field. Values of the map are either 1
     *        for include and 0 for exclude.
     * @param sort Map representing how query results will be sorted. Each key of the map is a field
     *        of each document and values are either 1 for ascending or -1 for descending.
     * @return List of DBObject which are documents that matched the query.
     */
    public List<DBObject> queryMongo(final String collection, final Map query, final Map fields,
            final Map sort) {
        return runMongoOperation(new MongoOperation<List<DBObject>>() {

            @Override
            public List<DBObject> withMongoConnection(DB db) {
                List<DBObject> results = new ArrayList<DBObject>();
                DBCollection dbCollection = db.getCollection(collection);
                DBCursor cursor =
                        dbCollection.find(new BasicDBObject(query), new BasicDBObject(fields));
                // Without a sort map, results come in the collection's natural order.
                if (sort != null) {
                    cursor.sort(new BasicDBObject(sort));
                }
                while (cursor.hasNext()) {
                    DBObject obj = cursor.next();
                    results.add(obj);
                }
                return results;
            }

            @Override
            public List<DBObject> createEmptyReturnValue() {
                return Collections.emptyList();
            }
        });
    }

    /**
     * Reads db directly rather than through runMongoOperation. This path does no reconnect and
     * updates no error fields. The caller owns the cursor and must close it.
     */
    public DBCursor getIterator(final String collection, final Map query, final Map fields) {
        return MongoBaseService.getDbCursor(db, collection, query, fields);
    }

}
