/*
 * Stores each node's lifecycle events in the node_life_cycle_journal collection and reads them
 * back. The static addIndexes is called with a DB to create a nodeName index and a timestamp index
 * that can carry a time to live. The instance methods go through the injected MongoService. Writes
 * key each entry on node name plus timestamp. Reads return the latest entry before a given date,
 * optionally limited to one lifecycle state.
 */
package com.vallenix.insight.mongo;

import com.vallenix.insight.data.entity.node.NodeLifeCycleState;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.CollectionHelper;
import com.vallenix.insight.util.StringHelper;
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
public class NodeLifeCycleJournalMongoService {
	
	/**
	 * Field names shared by the indexes, the writes and the reads below, so stored entries and
	 * queries use the same keys.
	 */
	public static final String NODE_LIFECYCLE_JOURNAL_COLLECTION 	= "node_life_cycle_journal";
	public static final String NODE_NAME_FIELD 						= "nodeName";
	public static final String TIMESTAMP_FIELD 						= "timestamp";
	public static final String LIFECYCLE_STATE_FIELD				= "lifeCycleState";
	public static final String MESSAGE 								= "message";
	private static final Logger log = LoggerFactory.getLogger(NodeLifeCycleJournalMongoService.class);
	
	@Autowired
	private MongoService mongoService;

	/**
	 * Both indexes are ascending; with a null db or a null collection it only logs an error and
	 * creates nothing.
	 */
	static public void addIndexes( DB db, Long timeToLiveInSeconds )
	{
		if( db != null )
		{
			DBCollection dbCollection = db.getCollection(NODE_LIFECYCLE_JOURNAL_COLLECTION);
			if( dbCollection != null )
			{
				log.info("Creating indexes on node_life_cycle_journal collection");
				Map indexMap = new HashMap();
				indexMap.put(NODE_NAME_FIELD, 1);
				dbCollection.createIndex(new BasicDBObject(indexMap));
				indexMap = new HashMap();
				indexMap.put(TIMESTAMP_FIELD, 1);
				Map indexOptions = new HashMap();
				// MongoDB removes an entry once its timestamp is older than this many seconds;
				// with a null value the timestamp index gets empty options and entries do not
				// expire.
				if( timeToLiveInSeconds != null)
				{
					log.info("Setting node_life_cycle_journal time to live to " + timeToLiveInSeconds + " seconds");
					indexOptions.put("expireAfterSeconds", timeToLiveInSeconds);
				}

				dbCollection.createIndex(new BasicDBObject(indexMap), new BasicDBObject(indexOptions));
			}
			else
				log.error("Cannot create index for node_life_cycle_journal collection because db.getCollection returned null");				
		}
		else
			log.error("Cannot create indexes for for node_life_cycle_journal collection because db input parameter is null");
	}
	
	
	/**
	 * Updates Mongo db and inserts a new entry for this activity<br/><br/>
	 * 
	 * Collection: node_life_cycle_journal<br/>
	 * Document store: nodeName, timestamp, lifeCycleState, message<br/><br/>
	 * 
	 * @param nodeName - name of node
	 * @param timestamp - Date generated
	 * @param lifeCycleState - Node lifecycle state.  Converted to lower case
	 * @param message - activity text
	 */
	public void persistNodeLifeCycleJournalEntry(String nodeName, Date timestamp, NodeLifeCycleState lifeCycleState, String message) {
		
		// message is the only value allowed to be null; if any of the other three is null, nothing
		// is written and only a warning is logged.
		if(  nodeName != null && timestamp != null && lifeCycleState != null )
		{
			Map<String, Object> nodeLifeCycleJournalEntry = new HashMap<>();

			nodeLifeCycleJournalEntry.put(NODE_NAME_FIELD, nodeName);
			nodeLifeCycleJournalEntry.put(TIMESTAMP_FIELD, timestamp);
			nodeLifeCycleJournalEntry.put(LIFECYCLE_STATE_FIELD, StringHelper.toLower(lifeCycleState.name()));
			nodeLifeCycleJournalEntry.put(MESSAGE, message);

			// The query matches on nodeName and timestamp together, so this pair identifies the
			// entry the update writes.
			Map<String, Object> query = new HashMap<>();
			query.put(NODE_NAME_FIELD, nodeName);
			query.put(TIMESTAMP_FIELD, timestamp);
			mongoService.updateMongo(NODE_LIFECYCLE_JOURNAL_COLLECTION, query, nodeLifeCycleJournalEntry, true, false);
		}
		else
			log.warn("Null input parameter: nodeName - "+(nodeName==null)+", timestamp - "+(timestamp==null)+", lifeCycleState - "+(lifeCycleState==null));
	}
	
	/**
	 * Returns the latest NodeLifeCycleJournal node prior to the specified date 
	 * 
	 * @param date - Will not return any nodeLifeCycleJournal node later than this date
	 * @param nodeName - node in question
	 * @param lifeCycleState - optional
	 * 
	 * @return the latest event prior to the specified date
	 */
	public DBObject getLifeCycleEventPriorTo(Date date, String nodeName, NodeLifeCycleState lifeCycleState)
	{
		Map<String, Object> query = MapUtils.createMap(NODE_NAME_FIELD, nodeName);
		if( lifeCycleState != null )
		{
			// Lowercased because persistNodeLifeCycleJournalEntry stores the state in lower case;
			// without a state, entries of every state are candidates.
			query.put(LIFECYCLE_STATE_FIELD, StringHelper.toLower(lifeCycleState.toString()));
		}
		// $lt is strict: with entries at 10:00, 11:00 and 12:00 and a date of 12:00, the 12:00
		// entry is excluded.
		query.put(TIMESTAMP_FIELD, MapUtils.createMap("$lt", date));
		// The timestamp -1 sort puts the newest match first, so the first element of the result is
		// the latest entry before date, 11:00 in the example above.
		List<DBObject> result = mongoService.queryMongo(NODE_LIFECYCLE_JOURNAL_COLLECTION, query,
				null, MapUtils.createMap(TIMESTAMP_FIELD, -1), 1, 0);
		return CollectionHelper.getFirst(result);
	}
	
}
