package com.vallenix.insight.data.entity.job;

/**
 * This enumeration contains possible states of job queue
 */
public enum JobQueueStatus {
    NONE,
    ACTIVE,
    BLOCKED,
    COMPLETED,
    ELIGIBLE;

    /**
     * This method parses the given string as JobQueueStatus value.
     * If the given string is null or doesn't match any of the enum values then it returns null.
     *
     * @param queueStatusAsString the queue status as String value to be parsed
     * @return the enum value whose name matches the String ignoring case, or null otherwise
     */
    public static JobQueueStatus parse(String queueStatusAsString) {
        // Matches enum names ignoring case, so "active" and "ACTIVE" both give ACTIVE. An empty or
        // unknown string gives null.
        if (queueStatusAsString != null) {
            for (JobQueueStatus queueStatus : values()) {
                if (queueStatusAsString.equalsIgnoreCase(queueStatus.name())) {
                    return queueStatus;
                }
            }
        }

        return null;
    }

    /**
     * This method takes jobState and number of hold counts and converts them to jobQueue status
     *
     * @param jobState      the job state enumeration value
     * @param numberOfHolds the number of hold job executions
     * @return job queue status enumeration value
     */
    public static JobQueueStatus estimateQueueStatus(JobState jobState, int numberOfHolds) {
        // A null or unlisted jobState matches no branch and falls through to NONE.
        if (JobState.BLOCKED.equals(jobState)) {
            return BLOCKED;
        } else if (JobState.COMPLETED.equals(jobState)) {
            return COMPLETED;
        } else if (JobState.DEFERRED.equals(jobState)) {
            return BLOCKED;
        } else if (JobState.HOLD.equals(jobState)) {
            return BLOCKED;
        } else if (JobState.IDLE.equals(jobState)) {
            // An IDLE job is ELIGIBLE only when it has no holds. Any positive hold count makes it
            // BLOCKED.
            if (numberOfHolds > 0) {
                return BLOCKED;
            } else {
                return ELIGIBLE;
            }
        } else if (JobState.NONE.equals(jobState)) {
            // NONE and UNKNOWN both map to NONE. REMOVED and VACATED count as COMPLETED, and
            // SUSPENDED counts as ACTIVE.
            return NONE;
        } else if (JobState.NOT_QUEUED.equals(jobState)) {
            return BLOCKED;
        } else if (JobState.REMOVED.equals(jobState)) {
            return COMPLETED;
        } else if (JobState.RUNNING.equals(jobState)) {
            return ACTIVE;
        } else if (JobState.STAGING.equals(jobState)) {
            return ACTIVE;
        } else if (JobState.STARTING.equals(jobState)) {
            return ACTIVE;
        } else if (JobState.SUSPENDED.equals(jobState)) {
            return ACTIVE;
        } else if (JobState.UNKNOWN.equals(jobState)) {
            return NONE;
        } else if (JobState.VACATED.equals(jobState)) {
            return COMPLETED;
        }

        return NONE;
    }
}
