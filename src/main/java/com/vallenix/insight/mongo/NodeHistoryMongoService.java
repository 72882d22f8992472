package com.vallenix.insight.mongo;

import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.CollectionHelper;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NodeHistoryMongoService {

	private static final Logger log = LoggerFactory.getLogger(NodeHistoryMongoService.class);
	
	@Autowired
	private MongoService mongoService;

	public static final String NODE_HISTORY_COLLECTION = "node_history";				// the node history collection name in mongodb
		
	static public void addIndexes( DB db, Long archiveDataTimeToLive )
	{		
		if( db != null )
		{
			// getCollection only hands back a collection reference; the null check is a guard, and
			// the collection itself appears on the server with its first index or write.
			DBCollection dbCollection = db.getCollection(NODE_HISTORY_COLLECTION);
			if( dbCollection != null )
			{
				log.info("Creating indexes on node_history collection");
				// This name index is not unique because history keeps several documents per node,
				// told apart by insightExtension.firstReportedDate.
				Map indexMap = new HashMap();
				indexMap.put("name", 1);
				Map indexOptions = new HashMap();
				dbCollection.createIndex(new BasicDBObject(indexMap), new BasicDBObject(indexOptions));
				
				// firstReportedDate index 
				indexMap = MapUtils.createMap("insightExtension.firstReportedDate", new Integer(1));
				indexOptions = new HashMap();
				dbCollection.createIndex(new BasicDBObject(indexMap), new BasicDBObject(indexOptions));
				
				// last updated index - and create time to live if specified on it
				indexMap = MapUtils.createMap("lastUpdatedDate", new Integer(1));
				indexOptions = new HashMap();
				// With expireAfterSeconds, MongoDB deletes a document once lastUpdatedDate plus
				// this many seconds has passed, e.g. 2592000 drops it 30 days after its last
				// update. A lastUpdatedDate that is not a date never expires, and null sets no
				// TTL.
				if( archiveDataTimeToLive != null)
					indexOptions.put("expireAfterSeconds", archiveDataTimeToLive);
				dbCollection.createIndex(new BasicDBObject(indexMap), new BasicDBObject(indexOptions));
				
			}
			else
				log.error("Cannot create index for node_history collection because db.getCollection returned null");				
		}
		else
			log.error("Cannot create indexes for for node_history collection because db input parameter is null");
	}
	
	/**
	 * Update/insert flavor of persist
	 * @param nodeName - name of the node
	 * @param firstReportedDate - date the node was first reported
	 * @param nodeHistory - the node history object to persist
	 */
	public void persist( String nodeName, Date firstReportedDate, DBObject nodeHistory )
	{
		if( nodeName != null && nodeHistory != null)
		{
			// we should never be here with an _id field but we just want to be sure 
			nodeHistory.removeField("_id");	
			
			// Removing _id above changes the caller's object. It keeps the write from carrying an
			// _id into the matched document, whose _id cannot change.
			Map<String,Object> query = createNameFirstReportedDateQuery(nodeName, firstReportedDate);
			// Name plus firstReportedDate picks the history document, so a second persist with the
			// same pair targets the same document. A null date matches documents lacking that
			// field.
			mongoService.updateMongo(NODE_HISTORY_COLLECTION, query, nodeHistory, true, false);
		}
		else
			log.error("null input param : node -" + (nodeHistory == null) + ", firstReportedDate - " + (firstReportedDate == null));
		
	}
	
	/**
	 * Update/insert flavor of persist
	 * 
	 * @param nodeName
	 * @param firstReportedDate
	 * @param nodeHistory
	 */
	public void persist( String nodeName, Date firstReportedDate, Map<String,Object> nodeHistory )
	{
		if( nodeName != null && nodeHistory != null)
		{			
			// Unlike the DBObject overload, the map is passed on as given, including any _id it
			// holds.
			Map<String,Object> query = createNameFirstReportedDateQuery(nodeName, firstReportedDate);
			mongoService.updateMongo(NODE_HISTORY_COLLECTION, query, nodeHistory, true, false);
		}
		else
			log.error("null input param : node -" + (nodeHistory == null) + ", firstReportedDate - " + (firstReportedDate == null));
		
	}

	/**
	 * Creates a query for name and firstReportedDate
	 * @param nodeName
	 * @param firstReportedDate
	 */
	private Map<String,Object> createNameFirstReportedDateQuery( String nodeName, Date firstReportedDate )
	{
		return MapUtils.createMap("name", nodeName, "insightExtension.firstReportedDate", firstReportedDate);
	}
	
	private Map<String,Object> createNameDestroyDateQuery( String nodeName, Date destroyDate )
	{
		return MapUtils.createMap("name", nodeName, "insightExtension.destroyDate", destroyDate);
	}
	
	public DBObject findByDestroyDate(String nodeName, Date destroyDate)
	{
		// A null destroyDate matches documents whose insightExtension.destroyDate is null or
		// missing.
		Map<String, Object> query = createNameDestroyDateQuery(nodeName, destroyDate);
		return CollectionHelper.getFirst(mongoService.queryMongo(NODE_HISTORY_COLLECTION, query, null));
	}

}
