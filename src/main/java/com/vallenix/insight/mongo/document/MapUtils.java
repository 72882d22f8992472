/*
 * Typed readers for Map-based documents that return a fallback instead of failing when the map or
 * key is null or the value has another type, logging each miss at debug level. Boolean, date and
 * String readers fall back to null and numeric readers to 0. Map and List readers fall back to new
 * empty containers, so calls can be chained and iterated. The list readers filter elements by
 * type, and two createMap overloads build small HashMaps.
 */
package com.vallenix.insight.mongo.document;

import com.vallenix.insight.util.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All of these util methods should be protected against the fact that a field
 * may be null, or not of the expected type.
 */
public class MapUtils {
	private static final Logger log = LoggerFactory.getLogger(MapUtils.class);

	/**
	 * Returns a boxed Boolean so callers can tell true, false and absent or mistyped (null) apart.
	 */
	public static Boolean safeGetBoolean(Map<String,Object> map, String booleanFieldName) {
		if (map == null || booleanFieldName == null) {
			log.debug("null input param : map-" + (map == null) + ", booleanFieldName-" + (booleanFieldName == null));
			return null;
		}
		if (map.get(booleanFieldName) instanceof Boolean) {
			return (Boolean) map.get(booleanFieldName);
		} else {
			log.debug(booleanFieldName + " is not a Boolean, is " + map.get(booleanFieldName));
			return null;
		}
	}
	
	/**
	 * Attempts to read a date field from a map
	 * 
	 * @param map
	 *            the map holding the field, stored as a string or a java.util.Date
	 * @param dateFieldName
	 *            the name of the date field
	 * @return java.util.Date or null
	 */
	public static Date safeGetDate(Map<String,Object> map, String dateFieldName) {
		if (map == null || dateFieldName == null) {
			log.debug("null input param : map-" + (map == null) + ", dateFieldName-" + (dateFieldName == null));
			return null;
		}

		// A non-Date value is handed to DateHelper.parseDate together with the map and key, so
		// that helper reads the field again itself.
		if (map.get(dateFieldName) instanceof Date) {
			return (Date) map.get(dateFieldName);
		} else {
			// otherwise try to parse it as a string
			return DateHelper.parseDate(map, dateFieldName);
		}
	}

	/**
	 * Any Number is narrowed with intValue: 7.8 gives 7, and a long beyond int range keeps only
	 * its low 32 bits, so 3000000000 becomes -1294967296.
	 */
	public static int safeGetInteger(Map<String,Object> map, String fieldName) {
		if (map == null || fieldName == null) {
			log.debug("null input param : map-" + (map == null) + ", fieldName-" + (fieldName == null));
			return 0;
		}
		if (map.get(fieldName) instanceof Number) {
			return ((Number) map.get(fieldName)).intValue();
		} else {
			log.debug(fieldName + " is not an integer, is " + map.get(fieldName));
			return 0;
		}
	}

	public static long safeGetLong(Map<String,Object> map, String fieldName) {
		if (map == null || fieldName == null) {
			log.debug("null input param : map-" + (map == null) + ", fieldName-" + (fieldName == null));
			return 0;
		}
		if (map.get(fieldName) instanceof Number) {
			return ((Number) map.get(fieldName)).longValue();
		} else {
			log.debug(fieldName + " is not a long, is " + map.get(fieldName));
			return 0;
		}
	}
	
	public static String safeGetString(Map<String,Object> map, String fieldName) {
		if (map == null || fieldName == null) {
			log.debug("null input param : map-" + (map == null) + ", fieldName-" + (fieldName == null));
			return null;
		}
		if (map.get(fieldName) instanceof String) {
			return (String) map.get(fieldName);
		} else {
			log.debug(fieldName + " is not a String, is " + map.get(fieldName));
			return null;
		}
	}
	
	
	/**
	 * A found Map is the document's own object, so writes to it reach the outer map. Each fallback
	 * is a separate new HashMap, so writes to it are lost.
	 */
	public static Map safeGetMap(Map<String,Object> map, String fieldName) {
		if (map == null || fieldName == null) {
			log.debug("null input param : map-" + (map == null) + ", fieldName-" + (fieldName == null));
			return new HashMap();
		}
		if (map.get(fieldName) instanceof Map) {
			return (Map) map.get(fieldName);
		} else {
			log.debug(fieldName + " is not a Map, is " + map.get(fieldName));
			return new HashMap();
		}
	}

	public static List safeGetList(Map<String,Object> map, String fieldName) {
		if (map == null || fieldName == null) {
			log.debug("null input param : map-" + (map == null) + ", fieldName-" + (fieldName == null));
			return new ArrayList();
		}
		if (map.get(fieldName) instanceof List) {
			return (List) map.get(fieldName);
		} else {
			log.debug(fieldName + " is not a Map, is " + map.get(fieldName));
			return new ArrayList();
		}
	}
	
	/**
	 * Keeps String elements in order and warns once per other element, e.g. ["a", 5, "b"] gives
	 * ["a", "b"].
	 */
	public static List<String> safeGetListOfStrings(Map<String,Object> map, String fieldName) {
		List inputList = safeGetList(map, fieldName);
		List<String> outputList = new ArrayList<String>();
		for (Object object : inputList) {
			if (object instanceof String) {
				outputList.add((String)object);
			} else {
				log.warn(object + " from field "+fieldName+" is not a String");
			}
		}
		return outputList;
	}
	
	public static List<Map> safeGetListOfMaps(Map<String,Object> map, String fieldName) {
		List inputList = safeGetList(map, fieldName);
		List<Map> outputList = new ArrayList<Map>();
		for (Object object : inputList) {
			if (object instanceof Map) {
				outputList.add((Map)object);
			} else {
				log.warn(object + " from field "+fieldName+" is not a Map");
			}
		}
		return outputList;
	}

	public static Map<String, Object> createMap(String key, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}
	
	/**
	 * Keys are put in order, so if key2 equals key the map ends with one entry holding value2.
	 */
	public static Map<String, Object> createMap(String key, Object value, String key2, Object value2) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		map.put(key2, value2);
		return map;
	}
}
