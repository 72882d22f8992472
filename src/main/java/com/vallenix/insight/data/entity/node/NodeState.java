package com.vallenix.insight.data.entity.node;

/**
 * This enumeration contains possible node states.
 */
public enum NodeState {
    /**
     * Each constant's Moab value equals its name ignoring case, so name matching in parse accepts
     * the same strings.
     */
    NONE("None"),
    DOWN("Down"),
    IDLE("Idle"),
    BUSY("Busy"),
    RUNNING("Running"),
    DRAINED("Drained"),
    DRAINING("Draining"),
    FLUSH("Flush"),
    RESERVED("Reserved"),
    UNKNOWN("Unknown"),
    UP("Up");

    private String moabValue;

    public String getMoabValue() {
        return moabValue;
    }

    NodeState(String moabValue) {
        this.moabValue = moabValue;
    }

    /**
     * This method parses the given string as NodeState value.
     * If the given string is null or doesn't match any of the enum values then it returns null.
     *
     * @param nodeStateAsString the Node state as String value to be parsed
     * @return the enum value whose name matches the String ignoring case, or null otherwise
     */
    public static NodeState parse(String nodeStateAsString) {
        if (nodeStateAsString != null) {
            // Matches on name() rather than getMoabValue(), ignoring case. For example, "busy"
            // gives BUSY, and unknown input gives null.
            for (NodeState nodeState : values()) {
                if (nodeStateAsString.equalsIgnoreCase(nodeState.name())) {
                    return nodeState;
                }
            }
        }

        return null;
    }
}
