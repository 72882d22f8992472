/*
 * Converts between JSON text and String-keyed maps with Jackson, using a new ObjectMapper on each
 * call with a millisecond, zone-offset date pattern. Failures are logged and returned as null
 * rather than thrown, so callers must check the result. parseMessageBodyToMap parses a whole
 * message with toMap and keeps only its body field.
 */
package com.vallenix.insight.util;

import com.vallenix.insight.mongo.document.MapUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {

    private static final Logger log = LoggerFactory.getLogger(JsonUtils.class);

    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(String json) {
        if (json == null) {
            log.error("null input param : json -" + (json == null));
            // Null input gives null output here, unlike parseMessageBodyToMap, which returns an
            // empty map.
            return null;
        }
        try {
            // Instantiate Json mapper
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSZ"));
            // Parse JSON string into a Map data structure and return
            return objectMapper.readValue(json, HashMap.class);
        } catch (Throwable throwable) {
            // Any Throwable, including malformed JSON, is logged together with the input text and
            // turned into null.
            log.error(new StringBuilder().append("JSON cannot be parsed into a Map. JSON is ").append(json).toString(), throwable);
            return null;
        }
    }

    public static String toJson(Map<String,Object> map) {
        return toJson(map, false);
    }

    public static String toJson(Map<String,Object> map, boolean prettyPrint) {
        if (map == null) {
            log.error("null input param : map -" + (map == null));
            return null;
        }
        try {
            // Instantiate Json mapper
            ObjectMapper objectMapper = new ObjectMapper();
            // Setting a date format makes Jackson write Date values, such as an envelope sentDate,
            // as text in this pattern instead of epoch milliseconds.
            objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSZ"));
            // Serialize the Map into a JSON string and return
            if(prettyPrint){
                return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(map);
            } else {
                return objectMapper.writeValueAsString(map);
            }
        } catch (Throwable throwable) {
            log.error(new StringBuilder().append("Map cannot be parsed into a String. Map is ").append(map).toString(), throwable);
            return null;
        }
    }

    /** Parse a JSON string (which represent a message), and return the body
     * as a Map.
     */
    public static Map<String, Object> parseMessageBodyToMap(String zmqMessageJson) {
        if (zmqMessageJson == null) {
            log.error("null input param : zmqMessageJson-"+ (zmqMessageJson == null));
            // A null message yields an immutable empty map, not null.
            return Collections.emptyMap();
        }
        Map<String, Object> zmqMessage = toMap(zmqMessageJson);
        // Only the body field is returned; envelope fields such as messageType are discarded.
        return MapUtils.safeGetMap(zmqMessage, "body");
    }
}
