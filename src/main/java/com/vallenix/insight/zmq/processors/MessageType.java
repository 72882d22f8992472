/*
 * Lists the message kinds exchanged on the queue, each paired with the string used in a message's
 * "messageType" field. Lookup runs from a raw message map through getMessageType and parse,
 * matching that field case-insensitively against the stored value rather than the constant name.
 * EVENT, JOB, NODE and RESERVATION override getPrimaryObject to pull the object a message concerns
 * out of its "body". The other constants inherit a version that returns null.
 */
package com.vallenix.insight.zmq.processors;

import com.vallenix.insight.data.entity.MoabObject;
import com.vallenix.insight.mongo.document.MapUtils;

import java.util.List;
import java.util.Map;

public enum MessageType {

	CONFIGURATION_REQUEST("configurationRequest"),

	CONFIGURATION_RESPONSE("configurationResponse"),

	CONTROL("control"),

    /**
     * Prefers a non-empty "primaryObject" map, built from its "id" and "type". Otherwise it falls
     * back to the first entry of "associatedObjects", and returns null when both are empty.
     */
    EVENT("event") {
        @Override
        public MoabObject getPrimaryObject(Map<String, Object> message) {
            Map<String, Object> body = MapUtils.safeGetMap(message, "body");
            Map<String, Object> primaryObj = MapUtils.safeGetMap(body, "primaryObject");
            if (primaryObj.size() > 0) {
                return createMoabObject(primaryObj);
            }
            List<Map> associatedObjs = MapUtils.safeGetListOfMaps(body, "associatedObjects");
            if (associatedObjs.size() > 0) {
                return createMoabObject(associatedObjs.get(0));
            }
            return null;
        }
    },

	HANDLED_MESSAGE("handledMessage"),

	HANDLED_MESSAGE_REQUEST("handledMessageRequest"),

	HANDLES_MESSAGE_REQUEST_RESPONSE("handledMessageRequestResponse"),

	HANDLED_MESSAGE_RESPONSE("handledMessageResponse"),

	/**
	 * Uses the body's "name" as the object name with the fixed type "job"; a missing name gives
	 * null.
	 */
	JOB("job") {
        @Override
        public MoabObject getPrimaryObject(Map<String, Object> message) {
            Map<String, Object> body = MapUtils.safeGetMap(message, "body");
            return createMoabObject(MapUtils.safeGetString(body, "name"), "job");
        }
	},

	/**
	 * Same pattern as JOB, with the fixed type "node".
	 */
	NODE("node") {
        @Override
        public MoabObject getPrimaryObject(Map<String, Object> message) {
            Map<String, Object> body = MapUtils.safeGetMap(message, "body");
            return createMoabObject(MapUtils.safeGetString(body, "name"), "node");
        }
    },

	/**
	 * Same pattern as JOB, with the fixed type "reservation".
	 */
	RESERVATION("reservation") {
        @Override
        public MoabObject getPrimaryObject(Map<String, Object> message) {
            Map<String, Object> body = MapUtils.safeGetMap(message, "body");
            return createMoabObject(MapUtils.safeGetString(body, "name"), "reservation");
        }
    },

	RESPONSE("response"),

    STATUS("status"),
    ;

	private String value;

	MessageType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public MoabObject getPrimaryObject(Map<String, Object> message) {
	    return null;
    }

	/**
	 * Returns null if either part is missing, so callers of getPrimaryObject must handle null.
	 */
	private static MoabObject createMoabObject(String name, String type) {
        if (name == null || type == null) {
            return null;
        }
        return new MoabObject(name, type);
    }

    private static MoabObject createMoabObject(Map<String, Object> primaryObjectMap) {
	    return createMoabObject(MapUtils.safeGetString(primaryObjectMap, "id"), MapUtils.safeGetString(primaryObjectMap, "type"));
    }
	
	/**
	 * Compares against value, not name: "job" and "JOB" both give JOB, but "CONFIGURATION_REQUEST"
	 * gives null because its value is "configurationRequest". Null or unknown input gives null.
	 */
	public static MessageType parse(String messageTypeAsString) {
		if (messageTypeAsString != null) {
			for (MessageType messageType : values()) {
				if (messageTypeAsString.equalsIgnoreCase(messageType.value)) {
					return messageType;
				}
			}
		}
		return null;
	}

    /**
     * Reads the envelope's "messageType" field and parses it; for example {"messageType":"node"}
     * yields NODE.
     */
    public static MessageType getMessageType(Map<String, Object> messageMap) {
        return parse(MapUtils.safeGetString(messageMap, "messageType"));
    }
}
