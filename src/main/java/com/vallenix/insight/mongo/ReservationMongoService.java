/*
 * Prepares reservation documents and stores them in the "reservations" collection, and sets up
 * that collection's indexes. persistReservation turns known date fields from strings into Date
 * objects, runs the map through MongoBaseService's key-character handling, then upserts it by name
 * through the injected MongoService. addIndexes is static and works on a DB handle directly. Bad
 * input is logged and yields null or no action rather than an exception.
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
public class ReservationMongoService {
    private static final Logger log = LoggerFactory.getLogger(ReservationMongoService.class);

    @Autowired
    private MongoService mongoService;

    public static final String RESERVATIONS_COLLECTION = "reservations";

    /**
     * Creates a unique ascending index on name, so at most one reservation per name can exist,
     * plus an ascending index on endDate. A non-null archiveDataTimeToLive becomes
     * expireAfterSeconds, so MongoDB deletes a reservation once its endDate is that many seconds
     * in the past; a null value leaves a plain index.
     */
    public static void addIndexes(DB db, Long archiveDataTimeToLive) {
        if (db != null) {
            DBCollection dbCollection = db.getCollection(RESERVATIONS_COLLECTION);

            if (dbCollection != null) {
                log.info("Creating indexes on " + RESERVATIONS_COLLECTION + " collection");
                Map nameIndex = new HashMap<>();
                nameIndex.put("name", 1);

                Map nameOptions = new HashMap<>();
                nameOptions.put("unique", true);

                dbCollection.createIndex(new BasicDBObject(nameIndex), new BasicDBObject(nameOptions));

                Map endDateIndex = new HashMap<>();
                endDateIndex.put("endDate", 1);

                Map completedDateOptions = new HashMap<>();
                if (archiveDataTimeToLive != null) {
                    completedDateOptions.put("expireAfterSeconds", archiveDataTimeToLive);
                }

                dbCollection.createIndex(new BasicDBObject(endDateIndex), new BasicDBObject(completedDateOptions));
            } else {
                log.error("Cannot create index for " + RESERVATIONS_COLLECTION + " collection because db.getCollection returned null");
            }

        } else {
            log.error("Cannot create indexes for for " + RESERVATIONS_COLLECTION + " collection because db input parameter is null");
        }
    }

    public Map<String, Object> persistReservation(Map<String, Object> reservation) {
        if (reservation != null) {
            // Keeps the maps these helpers return, so what is stored and returned is the converted
            // map.
            reservation = convertReservationDateStringsToDateObjs(reservation);
            reservation = MongoBaseService.handleMongoIllegalKeyCharacters(reservation);

            Object rsvName = reservation.get("name");

            // A missing or non-String name falls to the error branch, and the method returns null
            // instead of the stored map.
            if (rsvName instanceof String) {
                Map<String, Object> query = new HashMap<>();
                query.put("name", reservation.get("name"));
                mongoService.updateMongo(RESERVATIONS_COLLECTION, query, reservation, true, false);
                return reservation;
            } else {
                log.error("illegal input param : rsv name " + rsvName + " is not a String");
            }
        } else {
            log.error("null input param : rsv-" + (reservation == null));
        }
        return null;
    }

    /**
     * Package-private and static so it runs without the injected service; it returns the same map
     * instance it was given, and null stays null.
     */
    static Map convertReservationDateStringsToDateObjs(Map<String, Object> reservation) {
        if (reservation != null) {
            MongoBaseService.replaceStringWithDateObject(reservation, "createdDate");
            MongoBaseService.replaceStringWithDateObject(reservation, "endDate");
            MongoBaseService.replaceStringWithDateObject(reservation, "expireDate");
            MongoBaseService.replaceStringWithDateObject(reservation, "lastChargeDate");
            MongoBaseService.replaceStringWithDateObject(reservation, "lastUpdatedDate");
            MongoBaseService.replaceStringWithDateObject(reservation, "startDate");
        }

        return reservation;
    }
}
