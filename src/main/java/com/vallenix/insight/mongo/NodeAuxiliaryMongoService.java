/*
 * Keeps one auxiliary record per node name in the nodes_auxiliary collection. MongoService's index
 * initialization calls the static setup with its DB handle and a TTL. The setup builds a unique
 * index on name and an index on lastUpdatedDate that expires documents once that TTL has passed.
 * The instance method upserts a record keyed on name through the injected MongoService.
 */
package com.vallenix.insight.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NodeAuxiliaryMongoService {

    private static final Logger log = LoggerFactory.getLogger(NodeAuxiliaryMongoService.class);

    @Autowired
    private MongoService mongoService;

    public static final String NODE_AUXILIARY_COLLECTION = "nodes_auxiliary";

    public static void addIndexes(DB db, Long archiveDataTimeToLive)
    {
        if (db != null)
        {
            DBCollection dbCollection = db.getCollection(NODE_AUXILIARY_COLLECTION);
            if (dbCollection != null)
            {
                log.info("Creating indexes on " + NODE_AUXILIARY_COLLECTION + " collection");
                Map<String, Object> nameIndex = new HashMap<String, Object>();
                nameIndex.put("name", 1);
                Map<String, Object> nameOptions = new HashMap<String, Object>();
                nameOptions.put("unique", true);
                // The unique option makes a second document with an already-indexed name fail to
                // insert, so each name maps to at most one record.
                dbCollection.createIndex(new BasicDBObject(nameIndex), new BasicDBObject(nameOptions));

                Map<String, Object> endDateIndex = new HashMap<String, Object>();
                endDateIndex.put("lastUpdatedDate", 1);
                Map<String, Object> completedDateOptions = new HashMap<String, Object>();
                // With a null TTL the options object stays empty, so lastUpdatedDate gets a plain
                // ascending index and documents never expire by age.
                if (archiveDataTimeToLive != null) {
                    completedDateOptions.put("expireAfterSeconds", archiveDataTimeToLive);
                }
                dbCollection.createIndex(new BasicDBObject(endDateIndex), new BasicDBObject(completedDateOptions));
            }
            else
            {
                log.error("Cannot create index for " + NODE_AUXILIARY_COLLECTION + " collection because db.getCollection returned null");
            }
        }
        else
        {
            log.error("Cannot create indexes for for " + NODE_AUXILIARY_COLLECTION + " collection because db input parameter is null");
        }
    }

    public void persistNodeAuxiliary(Map<String, Object> nodeAuxiliary) {
        if (nodeAuxiliary == null)
        {
            log.error("null input param : nodeAuxiliary -" + (nodeAuxiliary == null ) );
        }
        else
        {
            Object name = nodeAuxiliary.get("name");
            // A missing name (null) or a non-String one is logged and skipped, so no record
            // without a usable key is written.
            if (name instanceof String)
            {
                Map<String, Object> query = new HashMap<String, Object>();
                query.put("name", nodeAuxiliary.get("name"));
                // Upsert true with multi false inserts the map when no record has that name, and
                // otherwise changes at most one matched record. A map of plain fields, without
                // update operators, replaces that record whole. Database errors are caught inside
                // runMongoOperation and never reach the caller.
                mongoService.updateMongo(NODE_AUXILIARY_COLLECTION, query, nodeAuxiliary, true, false);
            }
            else
            {
                log.error("illegal input param : node auxiliary name " + name + " is not a String");
            }
        }
    }

}
