package com.vallenix.insight.data.entity.node;

/**
 * Nodes move from CREATED to DESTROYED. Journal entries for these states are used to estimate a
 * node's first reported date.
 */
public enum NodeLifeCycleState {
	CREATED,
	DESTROYED;


    /**
     * This method parses the given string as NodeLifeCycleState value.
     * If the given string is null or doesn't match any of the enum values then it returns null.
     *
     * @param lifeCycleStateAsString the Node life cycle state as String value to be parsed
     * @return the enum value whose name matches the String ignoring case, or null otherwise
     */
    public static NodeLifeCycleState parse(String lifeCycleStateAsString) {
        if (lifeCycleStateAsString != null) {
            for (NodeLifeCycleState lifeCycleState : values()) {
                // Case-insensitive match on the enum name. Null or unknown input gives null.
                if (lifeCycleStateAsString.equalsIgnoreCase(lifeCycleState.name())) {
                    return lifeCycleState;
                }
            }
        }

        return null;
    }
}
