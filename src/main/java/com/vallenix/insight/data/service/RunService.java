/*
 * Tracks the highest handled message ID in a static in-memory counter and keeps a copy in one
 * Mongo document named last_handled_id. Message handlers raise the counter through
 * updateMessageId. A scheduled flush writes it to Mongo only when it is ahead of the stored value.
 * getLastHandledId reads only the persisted copy, so it can lag the counter until the next flush.
 */
package com.vallenix.insight.data.service;

import com.vallenix.insight.mongo.MongoService;
import com.vallenix.insight.mongo.document.MapUtils;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class RunService {
	private static final Logger log = LoggerFactory.getLogger(RunService.class);
	private static final long LAST_MESSAGE_ID_INITIAL_VALUE = Long.MIN_VALUE;
	/**
	 * Static, so every instance shares one counter; Long.MIN_VALUE marks that no ID has been
	 * recorded since startup.
	 */
	private static final AtomicLong lastMessageId = new AtomicLong(LAST_MESSAGE_ID_INITIAL_VALUE);
	public static final String LAST_HANDLED_MESSAGE_COLLECTION = "last_handled_message";

	@Autowired
	private MongoService mongoService;

	/**
	 * Only moves the counter forward: with 42 held, 40 is ignored and 45 replaces it; synchronized
	 * keeps the compare and the set from interleaving between threads.
	 */
	public synchronized void updateMessageId(long messageId) {
		if (messageId > lastMessageId.get()) {
			lastMessageId.set(messageId);
		}
	}

	public long getLastHandledId() {
		Map<String, Object> query = new HashMap<>();
		query.put("name", "last_handled_id");

		List<DBObject> response = mongoService.queryMongo(LAST_HANDLED_MESSAGE_COLLECTION,query, new HashMap());

		//NULL the first time
		if (response != null && response.size() != 0) {
			Map<String, Object> insightRun = response.get(0).toMap();
			// A null value yields 0, the same result as when no document exists at all.
			if (insightRun.get("value") == null) {
				return 0;
			}
			return MapUtils.safeGetLong(insightRun, "value");
		} else {
			return 0;
		}
	}

	/**
	 * Unlike updateMessageId, this may lower the counter, and it writes to Mongo at once instead
	 * of waiting for the flush.
	 */
	public void setLastHandledId(long value) {
		if (lastMessageId.get() != value) {
			lastMessageId.set(value);
		}

		persistLastHandledId(value);
	}

	public void persistLastHandledId(long value) {
		Map<String, Object> document = new HashMap<>();
		document.put("name", "last_handled_id");
		document.put("value", value);

		Map<String, Object> query = new HashMap<>();
		query.put("name", "last_handled_id");

		mongoService.updateMongo(LAST_HANDLED_MESSAGE_COLLECTION, query, document, true, false);
	}

	@Scheduled(cron = "${reliableDelivery.flushLastHandledMessageIdSchedule}")
	public void flushLastHandledMessageId() {
		long mongoLastHandledId = getLastHandledId();
		// Skips when nothing was handled since startup, or when Mongo already holds an equal or
		// higher ID; e.g. a counter of 42 over a stored 40 writes 42, while 40 over 40 writes
		// nothing.
		if (lastMessageId.get() == LAST_MESSAGE_ID_INITIAL_VALUE) {
			return;
		} else if (lastMessageId.get() <= mongoLastHandledId) {
			return;
		}

		log.debug("Flush last handled message id " + mongoLastHandledId);
		persistLastHandledId(lastMessageId.get());
	}
}
