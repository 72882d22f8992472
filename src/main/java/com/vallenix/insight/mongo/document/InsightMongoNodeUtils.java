/*
 * Reads the String at states.state of a node DBObject, giving null if the states object or the
 * String is absent.
 */
package com.vallenix.insight.mongo.document;

import com.mongodb.DBObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsightMongoNodeUtils {
	private static final Logger log = LoggerFactory.getLogger(InsightMongoNodeUtils.class);

	public static String safeGetState(DBObject node) {
		DBObject states = DBObjectUtils.safeGetDBObject(node,"states");
		return DBObjectUtils.safeGetString(states, "state");
	}

}
