/*
 * Pulls job fields out of a job document held as a plain Map: three dates from a nested "dates"
 * map, the name, dedicated node names and processor counts from a "requirements" list. Each reader
 * checks types at every level and falls back to null, false, zero or an empty list instead of
 * throwing. countProcessors leans on MapUtils, whose empty-map and zero defaults let it walk the
 * nesting without null checks. The other methods test each level with instanceof themselves.
 */
package com.vallenix.insight.mongo.document;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsightMongoJobUtils {
	private static final Logger log = LoggerFactory.getLogger(InsightMongoJobUtils.class);
	/**
	 * Keys of the nested map stored under DATES; the job date readers look them up there, not at
	 * the top level.
	 */
	private static final String START_DATE = "startDate";
	private static final String COMPLETED_DATE = "completedDate";
	private static final String LAST_UPDATED_DATE = "lastUpdatedDate";
	private static final String DATES = "dates";
	private static final String NAME = "name";
	
	/**
	 * Only a real Date inside the dates map counts; a date held as a String is logged and gives
	 * null, with no parsing.
	 */
	public static Date safeGetJobCompletedDate(Map moabMongoJob) {
		if (moabMongoJob == null ) {
			log.debug("null input param : moabMongoJob -" + (moabMongoJob == null));
			return null;
		}
		
		Date returnDate = null;
		
		Object datesObj = moabMongoJob.get(DATES);
		if (datesObj instanceof Map) {
			Map dates = (Map) moabMongoJob.get(DATES);
			if (dates.get(COMPLETED_DATE) instanceof Date) {
				returnDate = (Date) dates.get(COMPLETED_DATE);
			} else {
				log.debug(COMPLETED_DATE + " is not a Date, is " + dates.get(COMPLETED_DATE));	
			}
		} else {
			log.debug("Cannot parse dates from moab mongo job " + DATES + " map "+datesObj);
		}
		return returnDate;
	}
	
	public static Date safeGetJobStartDate(Map moabMongoJob) {
		if (moabMongoJob == null ) {
			log.debug("null input param : moabMongoJob -" + (moabMongoJob == null));
			return null;
		}
		
		Date returnDate = null;
		
		Object datesObj = moabMongoJob.get(DATES);
		if (datesObj instanceof Map) {
			Map dates = (Map) moabMongoJob.get(DATES);
			if (dates.get(START_DATE) instanceof Date) {
				returnDate = (Date) dates.get(START_DATE);
			} else {
				log.debug(START_DATE + " is not a Date, is " + dates.get(START_DATE));	
			}
		} else {
			log.debug("Cannot parse dates from moab mongo job " + DATES + " map "+datesObj);
		}
		
		return returnDate;
	}
	
	public static Date safeGetLastUpdatedDate(Map moabMongoJob) {
		if (moabMongoJob == null ) {
			log.debug("null input param : moabMongoJob -" + (moabMongoJob == null));
			return null;
		}
		
		Date returnDate = null;
		
		Object datesObj = moabMongoJob.get(DATES);
		if (datesObj instanceof Map) {
			Map dates = (Map) moabMongoJob.get(DATES);
			if (dates.get(LAST_UPDATED_DATE) instanceof Date) {
				returnDate = (Date) dates.get(LAST_UPDATED_DATE);
			} else {
				log.debug(LAST_UPDATED_DATE + " is not a Date, is " + dates.get(LAST_UPDATED_DATE));	
			}
		} else {
			log.debug("Cannot parse dates from moab mongo job " + DATES + " map "+datesObj);
		}
		return returnDate;
	}

	/**
	 * Returns null both for a null job and for a name that is missing or not a String.
	 */
	public static String safeGetName(Map moabMongoJob) {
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
	
	public static List<String> safeGetDedicatedNodeNames(Map<String, Object> mongoJob) {
		return safeGetDedicatedNodeNames(mongoJob, false);
	}
	
	/**
	 * Walks requirements, then each requirement's nodes, collecting String names in the order met.
	 * Entries that are not Maps or lack a String name are skipped without logging. With
	 * removeDuplicates false, a node listed under two requirements appears twice. With true, only
	 * its first occurrence is kept, checked by a linear contains on the growing list.
	 */
	public static List<String> safeGetDedicatedNodeNames(Map<String, Object> mongoJob, boolean removeDuplicates) {
		List<String> nodeNames = new ArrayList<String>();
		
		if (mongoJob != null) {
			Object requirementsObject = mongoJob.get("requirements");
			if (requirementsObject instanceof List) {
				List requirements = (List) requirementsObject;
				for (Object requirementObject : requirements) {
					if (requirementObject instanceof Map) {
						Object nodesObject = ((Map) requirementObject).get("nodes");
						if (nodesObject instanceof List) {
							for (Object nodeObject : (List) nodesObject) {
								if (nodeObject instanceof Map) {
									Object nodeName = ((Map) nodeObject).get("name");
									if (nodeName instanceof String) {
										if (!removeDuplicates || !nodeNames.contains(nodeName)) {
											nodeNames.add((String)nodeName);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return nodeNames;
	}
	
	/**
	 * True as soon as any requirement map holds Boolean true under dedicateAllProcessors; values
	 * that are absent, false or not Boolean leave the result false.
	 */
	public static boolean safeGetDedicateAllProcessors(Map<String, Object> mongoJob) {
		boolean dedicateAllProcessors = false;
		
		if (mongoJob != null) {
			Object requirementsObject = mongoJob.get("requirements");
			if (requirementsObject instanceof List) {
				List requirements = (List) requirementsObject;
				for (Object requirementObject : requirements) {
					if (requirementObject instanceof Map) {
						Object dedicateAllProcessorsObject = ((Map) requirementObject).get("dedicateAllProcessors");
						if (dedicateAllProcessorsObject instanceof Boolean) {
							if ((Boolean)dedicateAllProcessorsObject) {
								dedicateAllProcessors = true;
							}
						}
					}
				}
			}
		}
		return dedicateAllProcessors;
	}

	/**
	 * Computes two totals across requirements: the sum of taskCount times
	 * resourcesPerTask.processors.dedicated, and the sum of totalDedicatedProcessors. For
	 * requirements {taskCount 4, dedicated 2} and {taskCount 1, dedicated 3}, processors is 8 + 3
	 * = 11. If either also carries totalDedicatedProcessors 16, the result is 16 instead.
	 */
	public static int countProcessors(Map<String, Object> job) {
		int processors = 0;
		int totalDedicatedProcs = 0;
		if (job != null) {
			List<Map> requirements = MapUtils.safeGetListOfMaps(job, "requirements");
			for (Map requirement : requirements) {
				// safeGetMap yields an empty map when a level is missing, so the dedicated lookup
				// then reads 0 and this requirement adds nothing to processors.
				Map<String, Object> resourcesPerTask = MapUtils.safeGetMap(requirement, "resourcesPerTask");
				Map<String, Object> processorsPerTask = MapUtils.safeGetMap(resourcesPerTask, "processors");
				int dedicatedProcsPerTask = MapUtils.safeGetInteger(processorsPerTask, "dedicated");
				int taskCount = MapUtils.safeGetInteger(requirement, "taskCount");
				processors += (taskCount * dedicatedProcsPerTask);				
				totalDedicatedProcs += MapUtils.safeGetInteger(requirement, "totalDedicatedProcessors");
			}
		}
		// prefer totalDedicatedProcs when it is set
		return (totalDedicatedProcs == 0) ? processors : totalDedicatedProcs;
	}
}
