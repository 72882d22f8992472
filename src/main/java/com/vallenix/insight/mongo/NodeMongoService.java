/*
 * Keeps one document per node name in the nodes collection. Incoming node maps are run through
 * prepForMongo, which handles date fields, adds a jobCount and deals with illegal key characters.
 * persistNode then writes the prepared node with a query on its name, and find reads a node back
 * by name. The static addIndexes sets up a unique name index and a lastUpdatedDate index that can
 * carry a time to live.
 */
package com.vallenix.insight.mongo;

import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.CollectionHelper;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NodeMongoService {

	private static final Logger log = LoggerFactory.getLogger(NodeMongoService.class);
	
	@Autowired
	private MongoService mongoService;

	public static final String NODES_COLLECTION 	= "nodes";			// the nodes collection name in mongodb
	
	public static final String INSIGHT_EXTENSION 	= "insightExtension";
	public static final String FIRST_REPORTED_DATE 	= "firstReportedDate";
	public static final String LAST_UPDATED_DATE 	= "lastUpdatedDate";
	public static final String DESTROY_DATE 		= "destroyDate";
	
	static public void addIndexes( DB db, Long archiveDataTimeToLive )
	{		
		if( db != null )
		{
			DBCollection dbCollection = db.getCollection(NODES_COLLECTION);
			if( dbCollection != null )
			{
				log.info("Creating indexes on nodes collection");
				Map indexMap = new HashMap();
				indexMap.put("name", 1);
				Map indexOptions = new HashMap();
				// The unique option makes MongoDB reject a second document with the same name,
				// which fits the name-only query persistNode uses.
				indexOptions.put("unique", true);
				dbCollection.createIndex(new BasicDBObject(indexMap), new BasicDBObject(indexOptions));
				
				// last updated index - and create time to live if specified on it
				indexMap = new HashMap();
				indexMap.put(NodeMongoService.LAST_UPDATED_DATE, 1);
				indexOptions = new HashMap();
				// With a TTL, MongoDB deletes a node once lastUpdatedDate is older than this many
				// seconds, and it only expires documents whose indexed field holds a date.
				if( archiveDataTimeToLive != null)
					indexOptions.put("expireAfterSeconds", archiveDataTimeToLive);
				dbCollection.createIndex(new BasicDBObject(indexMap), new BasicDBObject(indexOptions));
			}
			else
				log.error("Cannot create index for nodes collection because db.getCollection returned null");				
		}
		else
			log.error("Cannot create indexes for for nodes collection because db input parameter is null");
	}	
	
	/**
	 * Get the node ready to send to Mongo. This involves converting date strings to date objects, setting the 
	 * job count and handling illegal key characters
	 * 
	 * @param node
	 */
	public Map<String, Object> prepForMongo( Map<String,Object> node)
	{
		// Each step's return value is reassigned, so the map returned by
		// handleMongoIllegalKeyCharacters, not the argument, is the result.
		node = convertNodeDateStringsToDateObjs(node);
		node = addJobCount(node);
		node = MongoBaseService.handleMongoIllegalKeyCharacters(node);
		return node;
	}

	/**
	 * Update/insert flavor of persist
	 * @param node
	 */
	public Map<String,Object> persistNode( Map<String,Object> node )
	{
		if( node != null)
		{
			Object name = node.get("name");
			// A missing or non-String name skips the write and only logs; the map is returned
			// unchanged either way.
			if(name instanceof String)
			{
				Map<String,Object> query = new HashMap<String, Object>();
				query.put("name", node.get("name"));
				mongoService.updateMongo(NODES_COLLECTION, query, node, true, false);
			}
			else
				log.error("illegal input param : node name " + name + " is not a String");
		}
		else
			log.error("null input param : node -" + (node == null));
		return node;
	}
	
	/**
	 * Update/insert flavor of persist
	 * @param node
	 */
	public void persistNode( DBObject node )
	{
		// Same name check as the Map version, but nothing is returned, so a skipped write shows
		// only in the log.
		if( node != null)
		{
			Object name = node.get("name");
			if(name instanceof String)
			{
				Map<String,Object> query = new HashMap<String, Object>();
				query.put("name", node.get("name"));
				mongoService.updateMongo(NODES_COLLECTION, query, node, true, false);
			}
			else
				log.error("illegal input param : node name " + name + " is not a String");
		}
		else
			log.error("null input param : node -" + (node == null));
	}
	
	/**
	 * Finds a node by name using the nodes collection
	 * 
	 * @param nodeName - name of the node
	 */
	public DBObject find( String nodeName )
	{
		// Because of the unique name index, at most one document can match, so taking the first
		// loses nothing.
		return CollectionHelper.getFirst(mongoService.queryMongo(NODES_COLLECTION,
				MapUtils.createMap("name", nodeName), null) );		
	}
	
	/**
	 * adds the jobCount data field to the node
	 * @param node
	 */
	public Map addJobCount(Map<String, Object> node)
	{
		if( node != null)
		{
			Object jobs = node.get("jobs");
			// A jobs list of three entries gives jobCount 3; a missing or non-List jobs value
			// gives 0, and a null node is returned as null.
			if( jobs != null && jobs instanceof List )
			{
				node.put("jobCount", ((List)jobs).size());
			}
			else
				node.put("jobCount", 0);
		}
		
		return node;
	}
	
	public Map convertNodeDateStringsToDateObjs( Map<String, Object> node)
	{
		if( node != null )
		{
			// lastUpdatedDate needs a date value for the TTL index on it to expire nodes.
			MongoBaseService.replaceStringWithDateObject(node, "lastUpdatedDate");
			
			// Only Map entries of a messages list are processed; other element types and a
			// non-List messages value are skipped.
			Object messagesObj = node.get("messages");
			if(messagesObj instanceof List)
			{
				for (Object messageObj : (List<Object>)messagesObj)
				{
					if( messageObj instanceof Map )
					{
						Map<String,Object> message = (Map<String, Object>) messageObj;
						MongoBaseService.replaceStringWithDateObject(message, "createdDate");
						MongoBaseService.replaceStringWithDateObject(message, "expireDate");
					}
				}
			}
			
			// states and operatingSystem are nested maps, so their date fields are handled on the
			// inner map; absent or non-Map values are ignored.
			Object statesObj = node.get("states");
			if(statesObj instanceof Map)
			{
				MongoBaseService.replaceStringWithDateObject((Map<String,Object>)statesObj, "stateLastUpdatedDate");
				MongoBaseService.replaceStringWithDateObject((Map<String,Object>)statesObj, "subStateLastUpdatedDate");
			}
			
			Object osObj = node.get("operatingSystem");
			if (osObj instanceof Map)
			{
				MongoBaseService.replaceStringWithDateObject((Map<String,Object>)osObj, "imageLastUpdatedDate");
				
			}
			
			MongoBaseService.replaceStringWithDateObject(node, "timeToLive");
		}
		return node;
	}
}
