/*
 * Builds and caches two Mongo clients, one per database kind, and hands out DB handles from them,
 * keeping the latest connection error for each kind in readable form. A get…Database call
 * configures its client only while the matching reconfigure flag is set, closing any earlier
 * client first, and onDestroy closes both at shutdown. Static helpers build a freshness query,
 * parse delimited key=value strings, rewrite key characters in nested maps and lists, turn string
 * fields into dates and open cursors. cleanErrorMessage maps driver messages to message-source
 * text.
 */
package com.vallenix.insight.mongo;

import com.vallenix.insight.util.DateHelper;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service
public class MongoBaseService {
    /**
     * Both flags start true so the first get…Database call builds a client; each flips to false
     * only after a successful configure, so a failed attempt is retried on the next call.
     */
    private boolean moabNeedsReconfigure = true;
    private boolean insightNeedsReconfigure = true;
    private MongoClient mongoClient;
    private MongoClient moabMongoClient;
    /**
     * Cleaned text of the latest insight connection failure, cleared at the start of each insight
     * configure attempt; moabErrorMessage plays the same role for the moab client.
     */
    @Getter private String errorMessage;
    @Getter private String moabErrorMessage;
    /**
     * Age limit used by getQueryForFreshNodes; 300 seconds unless configured.
     */
    @Getter @Value("${health.stale.threshold.seconds:300}")
    private Integer staleThresholdSeconds;

    /**
     * Entries of the form host:port; a non-empty list replaces the single host and port passed to
     * configureMongoClient.
     */
    @Value("${mongo.replicaSet}")
    private List<String> replicaSet;

    @Value("${mongo.ssl:false}")
    private Boolean enableSsl;

    @Autowired
    private MessageSource messageSource;

    /**
     * Chooses which error message field a connection failure is written to.
     */
    private enum DATABASE_TYPE {
        INSIGHT,
        MOAB,
    }

    /**
     * Configure the passed host, port, username, password, and database. If username AND password are empty, authentication will not be attempted.
     * @param host - MongoDB host
     * @param port - MongoDB port
     * @param username - MongoDB username
     * @param password - MongoDB password
     * @param databaseName - Mongo DB name to authenticate against
     * @param type - insight or moab
     */
    private MongoClient configureMongoClient(String host, int port, String username, String password, String databaseName, DATABASE_TYPE type) {

        // Null inputs give null without touching either error message field; empty strings are
        // allowed, and unauthenticated access is chosen only when both username and password are
        // empty.
        if (host == null || username == null || password == null || databaseName == null) {
            log.error("null input param : host-" + (host == null) + ", username-" + (username == null) + ", password-" + (password == null) + ", databaseName-" + (databaseName == null));
            return null;
        } else {

            ServerAddress serverAddress = new ServerAddress(host, port);

            MongoClientOptions.Builder builder = new MongoClientOptions.Builder();
            builder.connectionsPerHost(40);
            if (enableSsl) {
                builder.sslEnabled(enableSsl);
            }

            // Only wait for 1.5 seconds while the Java driver figures out the topology
            builder.serverSelectionTimeout(1500);
            builder.socketKeepAlive(true);
            MongoClientOptions options = builder.build();


            MongoClient mongoClient = null;

            DB db = null;
            try {
                // If only one of the two is empty, a credential is still built with the empty
                // value.
                if (username.isEmpty() && password.isEmpty()) {
                    // unauthenticated access
                    if (replicaSet.size() > 0) {
                        log.info("Using mongo replica set '" + replicaSet + "'.");
                        mongoClient = new MongoClient(getReplicaSet(), options);
                    } else {
                        mongoClient = new MongoClient(serverAddress, options);
                    }
                } else {
                    // authenticated access
                    MongoCredential mongoCredential = MongoCredential.createCredential(username, databaseName, password.toCharArray());
                    if (replicaSet.size() > 0) {
                        log.info("Using mongo replica set '" + replicaSet + "'.");
                        mongoClient = new MongoClient(getReplicaSet(), Arrays.asList(mongoCredential), options);
                    } else {
                        mongoClient = new MongoClient(serverAddress, Arrays.asList(mongoCredential), options);
                    }
                }
                // getReplicaSet throws IllegalArgumentException or NumberFormatException on a bad
                // entry, which the catch below also handles, so a malformed replica set yields
                // null like any other connection failure.
                db = mongoClient.getDB(databaseName);
            } catch (Throwable t) {
                log.error("Error connecting to mongo", t);

                String message = t.getMessage();

                // Only a non-null driver message is stored; otherwise the field keeps the null its
                // caller set before configuring.
                if (message != null) {
                    if (type == DATABASE_TYPE.MOAB) {
                        moabErrorMessage = cleanErrorMessage(message);
                    } else if (type == DATABASE_TYPE.INSIGHT) {
                        errorMessage = cleanErrorMessage(message);
                    }
                }

                return null;
            }

            // assert mongo is running
            try {
                // Listing collections needs a server reply, so this probes reachability; a failure
                // here only records the cleaned message, and the client is still returned.
                db.getCollectionNames();
            } catch (Throwable t) {
                log.error("Error connecting to mongo", t);

                String message = t.getMessage();

                if (message != null) {
                    if (type == DATABASE_TYPE.MOAB) {
                        moabErrorMessage = cleanErrorMessage(message);
                    } else if (type == DATABASE_TYPE.INSIGHT) {
                        errorMessage = cleanErrorMessage(message);
                    }
                }
            }
            return mongoClient;
        }
    }

    /**
     * Parses each configured entry into an address, e.g. "db1:27017" splits into host db1 and port
     * 27017; an entry without exactly one colon sets errorMessage and throws, and a non-numeric
     * port throws from parseInt.
     */
    private List<ServerAddress> getReplicaSet() {
        List<ServerAddress> result = new ArrayList<>();

        for (String rs : replicaSet) {
            String[] address = rs.split(":");

            if (address.length != 2) {
                String message = "Replica set address '" + rs + "' is invalid. Please use syntax '<host>:<port>'.";
                log.error(message);
                errorMessage = cleanErrorMessage(message);
                throw new IllegalArgumentException(message);
            }
            result.add(new ServerAddress(address[0], Integer.parseInt(address[1])));
        }

        return result;
    }

    /**
     * Once configured, later calls reuse the cached client and ignore host, port and credentials,
     * using only databaseName to pick the DB; returns null while configuration fails.
     */
    public DB getInsightDatabase(String host, int port, String username, String password, String databaseName) {

        if (insightNeedsReconfigure) {
            // Cleared so a failure from an earlier attempt is not reported after a new one.
            errorMessage = null;

            // close out prior mongo database connection if it exists
            closeMongoClient(mongoClient);
            MongoClient client = configureMongoClient(host, port, username, password, databaseName, DATABASE_TYPE.INSIGHT);
            if (client == null) {
                return null;
            } else {
                insightNeedsReconfigure = false;
                mongoClient = client;
            }
        }
        return mongoClient.getDB(databaseName);
    }

    /**
     * Same lazy configure-and-reuse scheme as getInsightDatabase, using the moab client, flag and
     * error field.
     */
    public DB getMoabDatabase(String host, int port, String username, String password, String databaseName) {

        if (moabNeedsReconfigure) {
            moabErrorMessage = null;

            // close out prior mongo database connection if it exists
            closeMongoClient(moabMongoClient);
            MongoClient client = configureMongoClient(host, port, username, password, databaseName, DATABASE_TYPE.MOAB);
            if (client == null) {
                return null;
            } else {
                moabNeedsReconfigure = false;
                moabMongoClient = client;
            }
        }
        return moabMongoClient.getDB(databaseName);
    }

    /**
     * Runs when the Spring container destroys the bean, closing whichever clients were created.
     */
    @PreDestroy
    public void onDestroy() {
        closeMongoClient(mongoClient);
        closeMongoClient(moabMongoClient);
    }

    /**
     * Null clients are skipped and close failures are only logged at debug level, so shutdown and
     * reconfiguration carry on.
     */
    private void closeMongoClient(MongoClient client) {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Throwable t) {
            log.debug("Error closing mongo client", t);
        }
    }

    /**
     * return the query needed to find nodes against Mongo whose lastUpdatedDate falls within health.stale.threshold.seconds.
     * @return Map to be used in a Mongo find.
     */
    public Map<String, Object> getQueryForFreshNodes() {
        // Cutoff is now minus the threshold, e.g. 300 seconds gives a date 300000 ms in the past;
        // the map built below has the shape {lastUpdatedDate: {$gte: cutoff}}.
        Date date = new Date(System.currentTimeMillis() - (1000 * staleThresholdSeconds));
        Map<String, Date> dateMap = new HashMap<>();
        dateMap.put("$gte", date);
        Map<String, Object> query = new HashMap<>();
        query.put("lastUpdatedDate", dateMap);
        return query;
    }

    private static final Logger log = LoggerFactory.getLogger(MongoBaseService.class);

    public static final String DEFAULT_ENVIRONMENT_VARIABLE_TOKEN_DELIMITER = "\u001E"; //Defaults to ASCII RECORD SEPARATOR character.
    public static final String DEFAULT_ENVIRONMENT_VARIABLE_KEY_VALUE_DELIMITER = "=";


    /**
     * Splits input on a regex, then each non-empty token at its first key-value delimiter; e.g.
     * tokens "a=1", "b" and "c=x=y" give {a:"1", b:"", c:"x=y"}. Null delimiters fall back to the
     * defaults, null input gives an empty map, and a repeated key keeps its last value.
     */
    public static Map<String, Object> parseStringToMap(String input, String tokenDelimiterRegex, String keyValueDelimiter) {
        if (tokenDelimiterRegex == null) { tokenDelimiterRegex = DEFAULT_ENVIRONMENT_VARIABLE_TOKEN_DELIMITER; }
        if (keyValueDelimiter == null) { keyValueDelimiter = DEFAULT_ENVIRONMENT_VARIABLE_KEY_VALUE_DELIMITER; }

        Map<String, Object> output = new HashMap<>();
        if (input != null) {
            // The token delimiter is treated as a regex, so characters such as "|" or "." must be
            // escaped by the caller.
            String[] tokens = input.split(tokenDelimiterRegex);
            for (String token : tokens) {
                if (token != null && token.length() > 0) {
                    int keyValueDelimIndex = token.indexOf(keyValueDelimiter);
                    if (keyValueDelimIndex >= 0) {
                        String key = token.substring(0, keyValueDelimIndex);
                        String value = token.substring(keyValueDelimIndex + 1);
                        output.put(key, value);
                    } else {
                        output.put(token, "");
                    }
                }
            }
        }
        return output;
    }

    /**
     * Returns a new map whose keys, at every nesting level through maps and lists, have '.' and
     * '$' replaced; other values are copied as is, so string values keep their dots. Null input
     * gives null.
     */
    public static Map handleMongoIllegalKeyCharacters(Map<String, Object> jsonObj) {
        if (jsonObj != null) {
            Map<String, Object> result = new HashMap<>();

            for (String key : jsonObj.keySet()) {
                Object value = jsonObj.get(key);
                String convertedKey = convertMongoIllegalKeyCharacters(key);

                if (value instanceof List) {
                    result.put(convertedKey, handleMongoIllegalKeyCharactersInList((List)value));
                } else if (value instanceof Map) {
                    result.put(convertedKey, handleMongoIllegalKeyCharacters((Map)value));
                } else {
                    result.put(convertedKey, value);
                }
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Replaces each '.' and '$' one for one, e.g. "a.b$c" becomes a, U+26A0, b, U+2612, c; all
     * other characters pass through unchanged.
     */
    private static String convertMongoIllegalKeyCharacters(String input) {
        if (input != null) {
            StringBuilder output = new StringBuilder();
            char[] characters = input.toCharArray();
            for (int i = 0; i < characters.length; i++) {
                char ch = characters[i];
                if ('.' == ch) {
                    output.append('\u26A0');   //warning Symbol
                } else if ('$' == ch) {
                    output.append('\u2612');   //ballot box with x symbol
                } else {
                    output.append(ch);
                }
            }
            return output.toString();
        } else {
            return null;
        }
    }

    /**
     * Counterpart for lists: elements keep their order, with nested lists and maps rewritten
     * recursively.
     */
    private static List handleMongoIllegalKeyCharactersInList(List<Object> jsonList) {
        if (jsonList != null) {
            List<Object> result = new ArrayList<>();

            for (Object obj : jsonList ) {
                if (obj instanceof List) {
                    result.add(handleMongoIllegalKeyCharactersInList((List)obj));
                } else if (obj instanceof Map) {
                    result.add(handleMongoIllegalKeyCharacters((Map)obj));
                } else {
                    result.add(obj);
                }
            }
            return result;
        } else {
            return null;
        }
    }


    /**
     * Replaces the entry in place only when it is a String that parseDate accepts; a missing key,
     * a non-string value or an unparsable string leaves the map unchanged, the last with a
     * warning.
     */
    public static void replaceStringWithDateObject(Map<String, Object> map, String key) {
        if (map != null && key != null) {
            Object value = map.get(key);
            if (value instanceof String) {
                Date valueAsDate = parseDate((String) value);
                if (valueAsDate != null) {
                    map.put(key, valueAsDate);
                } else {
                    log.warn("Cannot parse the value of field " + key + " into a date");
                }
            }
        }
    }

    public static Date parseDate(String dateAsString) {
        return DateHelper.parse(dateAsString);
    }

    /**
     * Wraps the query and projection maps in BasicDBObjects and runs find; a null db or
     * collection, or any exception while querying, gives null instead of a cursor.
     */
    public static DBCursor getDbCursor(DB db, String collection, Map query, Map fields) {
        if (db == null || collection == null) {
            log.error("null input param : db-" + (db == null) + ", collection-" + (collection == null));
            return null;
        } else {

            try {
                DBCollection dbCollection = db.getCollection(collection);
                return dbCollection.find(new BasicDBObject(query), new BasicDBObject(fields));

            } catch (Throwable t) {
                log.error("exception querying mongo", t);
            }
        }
        return null;
    }

    /**
     * Recognises authentication failures and server-selection timeouts by substring and swaps in
     * message-source text, falling back to the given default; any other message is returned
     * unchanged.
     */
    public String cleanErrorMessage(String message) {
        if (message == null) {
            return null;
        } else if (message.contains("auth fail") || message.contains("not authorized")) {
            String defaultMessage = "Username or password failed to authenticate to mongo.";
            return messageSource.getMessage("health.mongo.failed.authentication.message", new Object[]{}, defaultMessage, null);
        } else if (message.contains("Timed out after")) {
            String defaultMessage = "The MongoDB server appears to be down.";
            return messageSource.getMessage("health.mongo.no.connection", new Object[]{}, defaultMessage, null);
        } else {
            return message;
        }
    }
}
