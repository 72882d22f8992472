/*
 * Reads the sampleDate of a node sample DBObject. It is returned only when stored as a Date, and
 * null is returned otherwise, including for a null sample.
 */
package com.vallenix.insight.mongo.document;

import com.mongodb.DBObject;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoNodeSampleUtils {
	private static final Logger log = LoggerFactory.getLogger(MongoNodeSampleUtils.class);
	
	private static final String SAMPLE_DATE = "sampleDate";

	public static Date safeGetSampleDate(DBObject nodeSample) {
		if (nodeSample == null ) {
			log.debug("null input param : nodeSample -" + (nodeSample == null));
			return null;
		}
		if (nodeSample.get(SAMPLE_DATE) instanceof Date) {
			return (Date)nodeSample.get(SAMPLE_DATE);
		} else {
			log.debug(SAMPLE_DATE + " is not a Date, is " + nodeSample.get(SAMPLE_DATE));
			return null;
		}
	}
}
