/*
 * Reads the sample date and the dedicated processor-second total from a job sample DBObject,
 * giving null or 0.0 when the sample is null or the field has another type.
 */
package com.vallenix.insight.mongo.document;

import com.mongodb.DBObject;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoJobSampleUtils {
	private static final Logger log = LoggerFactory.getLogger(MongoJobSampleUtils.class);
	
	private static final String SAMPLE_DATE = "sampleDate";
	private static final String TOTAL_DEDICATED_PROCESSOR_SECONDS = "totalDedicatedProcessorSeconds";

	public static Date safeGetSampleDate(DBObject jobSample) {
		if (jobSample == null ) {
			log.debug("null input param : jobSample -" + (jobSample == null));
			return null;
		}
		// Only a stored Date is accepted; unlike DBObjectUtils.safeGetDate, a date held as text is
		// not parsed.
		if (jobSample.get(SAMPLE_DATE) instanceof Date) {
			return (Date)jobSample.get(SAMPLE_DATE);
		} else {
			log.debug(SAMPLE_DATE + " is not a Date, is " + jobSample.get(SAMPLE_DATE));
			return null;
		}
	}
	
	public static double safeGetTotalDedicatedProcSecs(DBObject jobSample) {
		if (jobSample == null ) {
			log.debug("null input param : jobSample -" + (jobSample == null));
			return 0.0;
		}
		// Any Number type is accepted and widened to double.
		if (jobSample.get(TOTAL_DEDICATED_PROCESSOR_SECONDS) instanceof Number) {
			return ((Number)jobSample.get(TOTAL_DEDICATED_PROCESSOR_SECONDS)).doubleValue();
		} else {
			log.debug(TOTAL_DEDICATED_PROCESSOR_SECONDS + " is not a number, is " + jobSample.get(TOTAL_DEDICATED_PROCESSOR_SECONDS));
			return 0.0;
		}
	}

}
