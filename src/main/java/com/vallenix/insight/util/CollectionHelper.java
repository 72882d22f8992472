package com.vallenix.insight.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that treat a null collection as empty.
 */
public final class CollectionHelper {
	
	/** Extract the input list if it is not null. Otherwise an empty list
	 * is returned.
	 */
	public static <T> List<T> extractList(List<T> list) {
		// A non-null list is returned as the same instance. For null, an immutable empty list is
		// returned, so callers must not add to it.
		List<T> resultList = list;
		if (resultList == null) {
			resultList = Collections.emptyList();
		}
		return resultList;
	}
	
	/** Cast an object to a specific List&lt;T&gt; if it is of the right type.
	 */
	public static <T> List<T> safeCastToList(Object potentialList, Class<T> listItemClass) {
        // Only return the List if it is not null AND its items have the correct type.
        if (potentialList instanceof List &&
        	listItemClass != null &&
        	((List<?>) potentialList).size() > 0) {
            // Only the first element is checked, and it must match the class name exactly. A list
            // of Integer asked for as Number yields an empty list. Object accepts any non-null
            // first item. An empty list or a null first item yields a new, mutable ArrayList.
            Object firstItem = ((List<?>) potentialList).get(0);
            if (firstItem != null && 
            	(listItemClass.getName().equals("java.lang.Object") ||
            	 firstItem.getClass().getName().equals(listItemClass.getName()))) {
                return (List<T>) potentialList;
            }
        }
        // Return an empty list if the input parameters could not be verified.
        return new ArrayList<T>();
    }
	
	/** Cast an object to a particular Map&lt;T, U&gt; if it is of the right type.<br>
	 * NOTE: The function checks only the type of the first element of the Map for
	 * key and value. If other element do not have the correct type, casting to a
	 * Map&lt;T, U&gt; may still fail.
	 */
	public static <K, V> Map<K, V> safeCastToMap(Object potentialMap, Class<K> keyClass, Class<V> valueClass) {
        // Only return the Map if it is not null AND its items have the correct type.
        if (potentialMap instanceof Map &&
        	keyClass != null &&
        	valueClass != null &&
        	((Map<?, ?>) potentialMap).size() > 0) {
        	// Only check the first element of the input map for type.
        	@SuppressWarnings("unchecked")
			Map.Entry<Object, Object> e = ((Map<Object, Object>) potentialMap).entrySet().iterator().next();
            // The checked entry is the first in the map's iteration order. A null key or value in
            // that entry rejects the whole map.
            if (e != null &&
            	e.getKey() != null &&
            	e.getValue() != null &&
            	(keyClass.getName().equals("java.lang.Object") ||
            	 e.getKey().getClass().getName().equals(keyClass.getName())) &&
            	 (valueClass.getName().equals("java.lang.Object") ||
            	 e.getValue().getClass().getName().equals(valueClass.getName()))) {
                return (Map<K, V>) potentialMap;
            }
        }
        // Return an empty Map if the input parameters could not be verified.
        return new HashMap<K, V>();
    }
	
	/** Extract the input Map if it is not null. Otherwise an empty map
	 * is returned.
	 */
	public static <K, V> Map<K, V> extractMap(Map<K, V> map) {
		// For null, an immutable empty map is returned, so callers must not put into it.
		Map<K, V> resultMap = map;
		if (resultMap == null) {
			resultMap = Collections.emptyMap();
		}
		return resultMap;
	}
	
	/**
	 * Null values are skipped, so an existing entry for the key is kept rather than overwritten.
	 */
	public static void applyIf(String key, Object value, Map<String, Object> params) {
		if (value != null) {
			params.put(key, value);
		}
	}
	
	/**
	 * Returns null both for a null or empty list and for a list whose first element is null.
	 */
	public static <T> T getFirst(List<T> aList) {
		if (aList == null || aList.isEmpty()) {
			return null;
		} else {
			return aList.get(0);
		}
	}

    public static <T> boolean isEmpty(Collection<T> list) {
        return list == null || list.size() == 0;
    }
}
