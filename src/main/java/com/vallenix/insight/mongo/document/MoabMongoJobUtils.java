/*
 * Reads job fields from a job DBObject: dates from a nested "dates" map, processor-second totals,
 * a normalized state, the name and a dedicated processor count summed over requirements. Nested
 * levels are entered only when they are Maps or Lists. Any null or mistyped level leaves the
 * default of null, 0 or 0.0. The state reader maps the stored value through JobState, so callers
 * get an enum constant name rather than the raw text.
 */
package com.vallenix.insight.mongo.document;

import com.vallenix.insight.data.entity.job.JobState;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoabMongoJobUtils {
	private static final Logger log = LoggerFactory.getLogger(MoabMongoJobUtils.class);
	private static final String DATES = "dates";
	private static final String PROCESSOR_SECONDS_UTILIZED = "processorSecondsUtilized";
	private static final String PROCESSOR_SECONDS_DEDICATED = "processorSecondsDedicated";
	private static final String STATES = "states";
	private static final String STATE = "state";
	private static final String NAME = "name";
	private static final String REQUIREMENTS = "requirements";
	private static final String TASK_COUNT = "taskCount";
	private static final String RESOURCES_PER_TASK = "resourcesPerTask";
	private static final String PROCESSORS = "processors";
	private static final String DEDICATED = "dedicated";
	
	/**
	 * Takes the key to look up inside the dates map; as in the other job readers, a String date is
	 * not parsed and gives null.
	 */
	public static Date safeGetJobDate(String dateFieldName, DBObject moabMongoJob) {
		if (moabMongoJob == null || dateFieldName == null) {
			log.debug("null input param : moabMongoJob -" + (moabMongoJob == null) + ", dateFieldName - "+(dateFieldName == null));
			return null;
		}
		
		Date returnDate = null;
		
		Object datesObj = moabMongoJob.get(DATES);
		if (datesObj instanceof Map) {
			Map dates = (Map) moabMongoJob.get(DATES);
			if (dates.get(dateFieldName) instanceof Date) {
				returnDate = (Date) dates.get(dateFieldName);
			} else {
				log.debug(dateFieldName + " is not a Date, is " + dates.get(dateFieldName));	
			}
		} else {
			log.debug("Cannot parse dates from moab mongo job " + DATES + " map "+datesObj);
		}
		return returnDate;
	}

	public static double safeGetTotalUtilizedProcSecs(DBObject moabMongoJob) {
		return safeGetDoubleField(PROCESSOR_SECONDS_UTILIZED, moabMongoJob);
	}
	
	public static double safeGetTotalDedicatedProcSecs(DBObject moabMongoJob) {
		return safeGetDoubleField(PROCESSOR_SECONDS_DEDICATED, moabMongoJob);
	}
	
	/**
	 * Shared by both processor-second readers. Any Number is widened to double, so an absent field
	 * and a stored 0 both give 0.0.
	 */
	private static double safeGetDoubleField(String fieldName, DBObject moabMongoJob) {
		if (moabMongoJob == null || fieldName == null) {
			log.debug("null input param : moabMongoJob -" + (moabMongoJob == null) + ", fieldName - "+(fieldName == null));
			return 0.0;
		}
		
		double fieldValue = 0;
		if (moabMongoJob.get(fieldName) instanceof Number) {
			fieldValue = ((Number)moabMongoJob.get(fieldName)).doubleValue();
		} else {
			log.debug(fieldName + " is not a Number , is" + moabMongoJob.get(fieldName));
		}
		
		return fieldValue;
	}

	
	public static String safeGetState(DBObject moabMongoJob) {
		return safeGetState(STATE, moabMongoJob);
	}
	
	/**
	 * The value under the key may be of any type, since it is turned into text with String.valueOf
	 * before JobState.parse. When parse returns null the result stays null; otherwise it is the
	 * constant's name.
	 */
	private static String safeGetState(String stateFieldName, DBObject moabMongoJob) {
		if (moabMongoJob == null || stateFieldName == null) {
			log.debug("null input param : moabMongoJob -" + (moabMongoJob == null) + ", fieldName - "+(stateFieldName == null));
			return null;
		}
		String stateValue = null;
		Object statesObj = moabMongoJob.get(STATES);
		if (statesObj instanceof Map) {
			Map states = (Map) moabMongoJob.get(STATES);
			if (states.get(stateFieldName) != null) {
				JobState jobState = JobState.parse(String.valueOf(states.get(stateFieldName)));
				if (jobState != null) {
					stateValue = jobState.name();
				}				
			}
		} else {
			log.debug("Cannot parse job state from moab mongo job " + STATES + " map "+statesObj);
		}
		return stateValue;
	}
	
	public static String safeGetName(DBObject moabMongoJob) {
		if (moabMongoJob != null ) {
			Object nameObj = moabMongoJob.get(NAME);
			if (nameObj instanceof String) {
				return (String)nameObj;
			} else {
				log.debug(NAME+" field is not a String, is " + nameObj);
			}
		}
		
		return null;
	}
	
	/**
	 * Sums taskCount times resourcesPerTask.processors.dedicated over requirement maps. taskCount
	 * defaults to 0 when absent, so such a requirement adds nothing, while a requirement with
	 * taskCount 3 and dedicated 4 adds 12. Fractional numbers are truncated by intValue before
	 * multiplying.
	 */
	public static int safeGetTotalDedicatedProcs(DBObject moabMongoJob) {
		if (moabMongoJob == null ) {
			log.debug("null input param : moabMongoJob -" + (moabMongoJob == null));
			return 0;
		}
		
		int totalDedicatedProcessors = 0;
		Object requirementsObj = moabMongoJob.get(REQUIREMENTS);
		if (requirementsObj instanceof List) {
			for (Object requirementObj : (List)requirementsObj) {
				if (requirementObj instanceof Map) {
					Map requirement = (Map)requirementObj;
					Integer taskCount = 0;
					Object taskCountObj = requirement.get(TASK_COUNT);
					if (taskCountObj instanceof Number) {
						taskCount = ((Number)taskCountObj).intValue();
					}
					Object resourcesPerTaskObj = requirement.get(RESOURCES_PER_TASK);
					if (resourcesPerTaskObj instanceof Map) {
						Map resourcesPerTask = (Map)resourcesPerTaskObj;
						Object processorsObj = resourcesPerTask.get(PROCESSORS);
						if (processorsObj instanceof Map) {
							Map processors = (Map)processorsObj;
							Object dedicatedObj = processors.get(DEDICATED);
							if (dedicatedObj instanceof Number) {
								int dedicatedProcessors = ((Number)dedicatedObj).intValue();
								totalDedicatedProcessors += (dedicatedProcessors * taskCount);
							}
						}
					}
				}
			}
		}
		
		return totalDedicatedProcessors;
	}
}
