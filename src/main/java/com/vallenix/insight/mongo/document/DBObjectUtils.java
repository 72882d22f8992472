/*
 * Reads single fields from a MongoDB DBObject and returns them as a specific Java type. A null
 * object, null field name, absent field or value of another type gives a default instead of an
 * exception. Scalar and object readers return null or zero, and list readers return a fresh empty
 * ArrayList. Each mismatch is written to the debug log. The list-of-DBObjects and date readers
 * build on the simpler readers, so their fallbacks follow from those.
 */
package com.vallenix.insight.mongo.document;

import com.vallenix.insight.util.DateHelper;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBObjectUtils {
	private static final Logger log = LoggerFactory.getLogger(DBObjectUtils.class);

	/**
	 * Returns the stored String itself; a missing field and a non-String value both give null, so
	 * callers cannot tell them apart.
	 */
	public static String safeGetString(DBObject dbObject, String fieldName) {
		if (dbObject == null || fieldName == null) {
			log.debug("null input param : dbObject -" + (dbObject == null) + ", fieldName-" + (fieldName == null));
			return null;
		}
		if (dbObject.get(fieldName) instanceof String) {
			return (String) dbObject.get(fieldName);
		} else {
			log.debug(fieldName + " is not a String, is " + dbObject.get(fieldName));
			return null;
		}
	}

	/**
	 * Any Number is accepted and narrowed with longValue, so a stored 3.9 comes back as 3;
	 * anything else gives 0.
	 */
	public static long safeGetLong(DBObject dbObject, String fieldName) {
		if (dbObject == null || fieldName == null) {
			log.debug("null input param : map-" + (dbObject == null) + ", fieldName-" + (fieldName == null));
			return 0;
		}
		if (dbObject.get(fieldName) instanceof Number) {
			return ((Number) dbObject.get(fieldName)).longValue();
		} else {
			log.debug(fieldName + " is not a long, is " + dbObject.get(fieldName));
			return 0;
		}
	}

	/**
	 * @param dbObject
	 * @param fieldName
	 * @return will only return a dbObject if it is stored as a dbObject.
	 */
	public static DBObject safeGetDBObject(DBObject dbObject, String fieldName) {
		if (dbObject == null || fieldName == null) {
			log.debug("null input param : dbObject-" + (dbObject == null) + ", fieldName-" + (fieldName == null));
			return null;
		}
		if (dbObject.get(fieldName) instanceof DBObject) {
			return (DBObject) dbObject.get(fieldName);
		} else {
			log.debug(fieldName + " is not a DBObject, is " + dbObject.get(fieldName));
			return null;
		}
	}

	/**
	 * On success the document's own List is returned, so changes to it change the DBObject. On
	 * failure each call gets a new empty list that callers can iterate without a null check.
	 */
	public static List safeGetList(DBObject dbObject, String fieldName) {
		if (dbObject == null || fieldName == null) {
			log.debug("null input param : dbObject -" + (dbObject == null) + ", fieldName-" + (fieldName == null));
			return new ArrayList();
		}
		if (dbObject.get(fieldName) instanceof List) {
			return (List) dbObject.get(fieldName);
		} else {
			log.debug(fieldName + " is not a DBObject, is " + dbObject.get(fieldName));
			return new ArrayList();
		}
	}

	/**
	 * Keeps the elements that are DBObjects in their original order and drops the rest with a
	 * warning, e.g. [{a:1}, "x", {b:2}] gives two entries.
	 */
	public static List<DBObject> safeGetListOfDBObjects(DBObject dbObject, String fieldName) {
		List inputList = safeGetList(dbObject, fieldName);
		List<DBObject> outputList = new ArrayList<DBObject>();
		for (Object object : inputList) {
			if (object instanceof DBObject) {
				outputList.add((DBObject) object);
			} else {
				log.warn(object + " from field " + fieldName + " is not a DBObject");
			}
		}
		return outputList;
	}

	/**
	 * Attempts to read a date field from a DBObject
	 * 
	 * @param dbObject
	 *            the object holding the field, stored as a string or a java.util.Date
	 * @param dateFieldName
	 *            the name of the date field
	 * @return java.util.Date or null
	 */
	public static Date safeGetDate(DBObject dbObject, String dateFieldName) {
		if (dbObject == null || dateFieldName == null) {
			log.debug("null input param : dbObject-" + (dbObject == null) + ", dateFieldName-" + (dateFieldName == null));
			return null;
		}

		// Only a value already stored as a Date is returned as is. The string fallback below gets
		// null from safeGetString when the field is absent or holds another type.
		if (dbObject.get(dateFieldName) instanceof Date) {
			return (Date) dbObject.get(dateFieldName);
		} else {
			// otherwise try to parse it as a string
			String dateAsString = DBObjectUtils.safeGetString(dbObject, dateFieldName);
			return DateHelper.parse(dateAsString);
		}
	}
}
