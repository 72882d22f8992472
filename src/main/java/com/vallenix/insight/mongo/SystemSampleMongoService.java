/*
 * Records periodic cluster capacity samples in a MongoDB collection and reads them back.
 * addIndexes prepares the collection, creating a sampleDate index and an expireDate TTL index;
 * createSample turns raw processor, memory and disk figures into a flat map with derived
 * percentages; and persistSample writes that map keyed by its sampleDate. The query methods locate
 * samples by sampleDate, either exactly through find or by a range in
 * areAnySystemSamplesAtOrAfter. sampleDate is the key that every write and lookup shares.
 */
package com.vallenix.insight.mongo;

import com.vallenix.insight.mongo.document.DBObjectUtils;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.CollectionHelper;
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
public class SystemSampleMongoService {

	private static final Logger log = LoggerFactory.getLogger(SystemSampleMongoService.class);

	@Autowired
	private MongoService mongoService;

	public static final String SYSTEM_SAMPLES_COLLECTION = "system_samples";

	public static final String SAMPLE_DATE_FIELD = "sampleDate";
	public static final String EXPIRE_DATE_FIELD = "expireDate";
	public static final String CONFIGURED_PROCS_FIELD = "configuredProcessors";
	public static final String CONFIGURED_MEMORY_FIELD = "configuredMemory";
	public static final String CONFIGURED_DISK_FIELD = "configuredDisk";
	public static final String DEDICATED_PROCS_FIELD = "dedicatedProcessors";
	public static final String DEDICATED_MEMORY_FIELD = "dedicatedMemory";
	public static final String DEDICATED_DISK_FIELD = "dedicatedDisk";
	public static final String UTILIZED_PROCS_FIELD = "utilizedProcessors";
	public static final String UTILIZED_MEMORY_FIELD = "utilizedMemory";
	public static final String UTILIZED_DISK_FIELD = "utilizedDisk";
	public static final String PROC_DEDICATION_PERCENT = "processorDedicationPercent";
	public static final String MEMORY_DEDICATION_PERCENT = "memoryDedicationPercent";
	public static final String DISK_DEDICATION_PERCENT = "diskDedicationPercent";
	public static final String PROC_UTILIZATION_PERCENT = "processorUtilizationPercent";
	public static final String MEMORY_UTILIZATION_PERCENT = "memoryUtilizationPercent";
	public static final String DISK_UTILIZATION_PERCENT = "diskUtilizationPercent";

	/**
	 * A null archiveDataTimeToLive leaves the sampleDate index a plain ascending index. A non-null
	 * value makes it a TTL index, so MongoDB deletes each sample that many seconds after its
	 * sampleDate.
	 */
	public static void addIndexes(DB db, Long archiveDataTimeToLive) {

		if (db != null) {
			DBCollection dbCollection = db.getCollection(SYSTEM_SAMPLES_COLLECTION);
			if (dbCollection != null) {
				log.info("Creating indexes on " + SYSTEM_SAMPLES_COLLECTION + " collection");

				Map<String, Integer> sampleDateIndex = new HashMap<String, Integer>();

				sampleDateIndex.put(SAMPLE_DATE_FIELD, 1);

				Map<String, Object> timestampOptions = new HashMap<String, Object>();
				if (archiveDataTimeToLive != null) {
					timestampOptions.put("expireAfterSeconds", archiveDataTimeToLive);

					// when a TTL is set, the sampleDate index is also made unique
					timestampOptions.put("unique", true);
				}
				dbCollection.createIndex(new BasicDBObject(sampleDateIndex), new BasicDBObject(timestampOptions));

				// Ensure we clean up any expired system samples
				Map<String, Integer> expireDateIndex = new HashMap<String, Integer>();
				expireDateIndex.put(EXPIRE_DATE_FIELD, 1);
				// An expireAfterSeconds of 0 on expireDate makes MongoDB delete each document as
				// soon as the time stored in its expireDate field has passed, independent of the
				// sampleDate TTL above.
				Map<String, Object> expireDateOptions = MapUtils.createMap("expireAfterSeconds",
						Integer.valueOf(0));

				dbCollection.createIndex(new BasicDBObject(expireDateIndex), new BasicDBObject(expireDateOptions));
			}
			else
			{
				log.error("Cannot create index for " + SYSTEM_SAMPLES_COLLECTION + " collection because db.getCollection returned null");
			}
		}
		else
		{
			log.error("Cannot create indexes for " + SYSTEM_SAMPLES_COLLECTION + " collection because db input parameter is null");
		}
	}

	/**
	 * Stores the eleven inputs under the field constants and adds six percentages, each relative
	 * to the matching configured amount. No database access is involved.
	 */
	public static Map<String, Object> createSample(Date sampleDate, Date expireDate, int configuredProcessors, 
			long configuredMemoryMB, long configuredDiskMB, int dedicatedProcessors, long dedicatedMemoryMB, 
			long dedicatedDiskMB, int utilizedProcessors, long utilizedMemoryMB, long utilizedDiskMB) {

		Map<String, Object> systemSample = new HashMap<String, Object>();

		systemSample.put(SAMPLE_DATE_FIELD, sampleDate);
		systemSample.put(EXPIRE_DATE_FIELD, expireDate);
		systemSample.put(CONFIGURED_PROCS_FIELD, configuredProcessors);
		systemSample.put(CONFIGURED_MEMORY_FIELD, configuredMemoryMB);
		systemSample.put(CONFIGURED_DISK_FIELD, configuredDiskMB);
		systemSample.put(DEDICATED_PROCS_FIELD, dedicatedProcessors);
		systemSample.put(DEDICATED_MEMORY_FIELD, dedicatedMemoryMB);
		systemSample.put(DEDICATED_DISK_FIELD, dedicatedDiskMB);
		systemSample.put(UTILIZED_PROCS_FIELD, utilizedProcessors);
		systemSample.put(UTILIZED_MEMORY_FIELD, utilizedMemoryMB);
		systemSample.put(UTILIZED_DISK_FIELD, utilizedDiskMB);

		// Multiplying by 100.0 first promotes the arithmetic to double, so 6 dedicated of 8
		// configured processors gives 75.0 rather than integer-truncated 0. A configured value of
		// 0 or less yields 0.0 instead of dividing by zero. Results are not capped, so usage above
		// the configured amount exceeds 100.
		double procDedPercent = (configuredProcessors > 0) ? 100.0 * dedicatedProcessors 
				/ configuredProcessors : 0.0;
		double procUtilPercent = (configuredProcessors > 0) ? 100.0 * utilizedProcessors 
				/ configuredProcessors : 0.0;

		double memDedPercent = (configuredMemoryMB > 0) ? 100.0 * dedicatedMemoryMB 
				/ configuredMemoryMB : 0.0;
		double memUtilPercent = (configuredMemoryMB > 0) ? 100.0 * utilizedMemoryMB 
				/ configuredMemoryMB : 0.0;

		double diskDedPercent = (configuredDiskMB > 0) ? 100.0 * dedicatedDiskMB 
				/ configuredDiskMB : 0.0;
		double diskUtilPercent = (configuredDiskMB > 0) ? 100.0 * utilizedDiskMB 
				/ configuredDiskMB : 0.0;

		systemSample.put(PROC_DEDICATION_PERCENT, procDedPercent);
		systemSample.put(PROC_UTILIZATION_PERCENT, procUtilPercent);
		systemSample.put(MEMORY_DEDICATION_PERCENT, memDedPercent);
		systemSample.put(MEMORY_UTILIZATION_PERCENT, memUtilPercent);
		systemSample.put(DISK_DEDICATION_PERCENT, diskDedPercent);
		systemSample.put(DISK_UTILIZATION_PERCENT, diskUtilPercent);

		return systemSample;
	}

	public void persistSample(Date sampleDate, Date expireDate, int configuredProcessors, long configuredMemoryMB, 
			long configuredDiskMB, int dedicatedProcessors, long dedicatedMemoryMB, long dedicatedDiskMB, 
			int utilizedProcessors, long utilizedMemoryMB, long utilizedDiskMB) {
		
		// sampleDate is the lookup key for the write below, so without it there is no document to
		// match and the sample is dropped.
		if (sampleDate == null) {
			log.error("sampleDate is null. Cannot persist system sample.");
			return;
		}

		Map<String, Object> systemSample = createSample(sampleDate, expireDate, configuredProcessors, 
				configuredMemoryMB, configuredDiskMB, dedicatedProcessors, dedicatedMemoryMB, dedicatedDiskMB, 
				utilizedProcessors, utilizedMemoryMB, utilizedDiskMB);

		// The query matches on sampleDate alone, so persisting twice with the same date targets
		// the same stored sample rather than identifying samples by any other field.
		Map<String, Object> query = new HashMap<String, Object>();

		query.put(SAMPLE_DATE_FIELD, sampleDate);

		mongoService.updateMongo(SYSTEM_SAMPLES_COLLECTION, query, systemSample, true, false);
	}

	/**
	 * Returns false on a null date, after logging, and otherwise reports whether at least one
	 * sample has sampleDate greater than or equal to the given date.
	 */
	public boolean areAnySystemSamplesAtOrAfter(Date sampleDate) {
		
		boolean anySystemSamples = false;

		if (sampleDate == null) {

			StringBuffer logBuffer = new StringBuffer();

			logBuffer.append("null input parameter: sampleDate - ");
			logBuffer.append(sampleDate == null);
			logBuffer.append(". Returning default value of ");
			logBuffer.append(anySystemSamples);

			log.error(logBuffer.toString());

		} else {

			Map<String, Object> query = MapUtils.createMap(SAMPLE_DATE_FIELD, MapUtils.createMap("$gte", sampleDate));

			Map<String, Object> sort = MapUtils.createMap(SAMPLE_DATE_FIELD, 1);

			List<DBObject> results = mongoService.queryMongo(SYSTEM_SAMPLES_COLLECTION, query, null, sort, 1, 0);

			// Only existence matters, so the answer is just whether the first result of the
			// ascending-sorted query is non-null.
			anySystemSamples = (CollectionHelper.getFirst(results) != null);
		}

		return anySystemSamples;
	}

	/**
	 * Returns the stored sample's lifetime in whole seconds, or null when the date is null, no
	 * sample matches, the sample has no expireDate, or expireDate is not after sampleDate.
	 */
	public Long getTimeToLiveOfExistingSample(Date sampleDate) {
		
		Long timeToLive = null;

		if (sampleDate == null) {

			StringBuffer logBuffer = new StringBuffer();

			logBuffer.append("null input parameter : sampleDate - ");
			logBuffer.append(sampleDate == null);

			log.error(logBuffer.toString());
		} else {

			DBObject existingSample = find(sampleDate);

			if (existingSample != null) {
				Date expireDate = DBObjectUtils.safeGetDate(existingSample, EXPIRE_DATE_FIELD);

				if ((sampleDate != null) && (expireDate != null) && (expireDate.after(sampleDate))) {
					// Integer division truncates milliseconds: an expireDate of 10:05:00.900 for a
					// sampleDate of 10:00:00 gives 300900 / 1000 = 300.
					timeToLive = (expireDate.getTime() - sampleDate.getTime()) / 1000;
				}
			}
		}

		return timeToLive;
	}

	/**
	 * Exact-match lookup on sampleDate. getTimeToLiveOfExistingSample relies on it, and the first
	 * element of the results is what it returns.
	 */
	public DBObject find(Date sampleDate) {
		
		Map<String, Object> query = MapUtils.createMap(SAMPLE_DATE_FIELD, sampleDate);

		List<DBObject> existingSamples = mongoService.queryMongo(SYSTEM_SAMPLES_COLLECTION, query, null);

		return CollectionHelper.getFirst(existingSamples);
	}
}
