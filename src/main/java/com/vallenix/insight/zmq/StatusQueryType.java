/*
 * Kinds of status query, currently only HEALTH, each mapped to its text form.
 */
package com.vallenix.insight.zmq;

public enum StatusQueryType {

    HEALTH("health");

    private final String value;

    private StatusQueryType(String type) {
        this.value = type;
    }

    /**
     * Always lower-cased.
     */
    public String getValue() {
        return value.toLowerCase();
    }

    /**
     * Case-insensitive lookup: "Health" gives HEALTH, and unknown or null input gives null.
     */
    public static StatusQueryType parse(String value) {
        for (StatusQueryType statusQueryType : StatusQueryType.values()) {
            if (statusQueryType.getValue().equalsIgnoreCase(value)) {
                return statusQueryType;
            }
        }

        return null;
    }
}
