package com.vallenix.insight.data.entity.job;

import java.util.HashSet;
import java.util.Set;

/**
 * This enumeration contains possible job states
 */
public enum JobState {
    /**
     * The second argument marks terminal states. Only REMOVED, VACATED and COMPLETED are terminal.
     */
    NONE("None", false),
    BLOCKED("Blocked", false),
    DEFERRED("Deferred", false),
    HOLD("Hold", false),
    REMOVED("Removed", true),
    UNKNOWN("Unknown", false),
    VACATED("Vacated", true),
    COMPLETED("Completed", true),
    IDLE("Idle", false),
    NOT_QUEUED("NotQueued", false),
    RUNNING("Running", false),
    STAGING("Staging", false),
    STARTING("Starting", false),
    SUSPENDED("Suspended", false);

    private String moabValue;
    private boolean terminal;

    public String getMoabValue() {
        return moabValue;
    }

    public boolean isTerminal() {
        return terminal;
    }

    JobState(String moabValue, boolean terminal) {
        this.moabValue = moabValue;
        this.terminal = terminal;
    }

    /**
     * Builds a new set on each call, so callers may change it without affecting other callers.
     */
    public static Set<JobState> getTerminalStates() {
        HashSet<JobState> terminalStates = new HashSet<>();

        for (JobState jobState : JobState.values()) {
            if (jobState.isTerminal()) {
                terminalStates.add(jobState);
            }
        }

        return terminalStates;
    }

    /**
     * This method parses the given string as JobState value.
     * If the given string is null or doesn't match any of the enum values then it returns null.
     *
     * @param stateAsString the job state as String value to be parsed
     * @return the enum value whose Moab value matches the String ignoring case, or null otherwise
     */
    public static JobState parse(String stateAsString) {
        if (stateAsString != null) {
            for (JobState jobState : values()) {
                // Compares against the Moab value, not the enum name, so "notqueued" parses but
                // "NOT_QUEUED" gives null.
                if (stateAsString.equalsIgnoreCase(jobState.getMoabValue())) {
                    return jobState;
                }
            }
        }
        return null;
    }

    /**
     * This method returns list of cancelled states
     *
     * @return the set of cancelled states
     */
    public static Set<JobState> getCancelledStates() {
        // The terminal states except COMPLETED. A new set is returned on each call.
        Set<JobState> cancelledJobStates = new HashSet<>();

        cancelledJobStates.add(REMOVED);
        cancelledJobStates.add(VACATED);
        return cancelledJobStates;
    }
}
