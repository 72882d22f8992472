/*
 * Records job state changes: the date is read from the message body, the state text is parsed into
 * a JobState, written to the job state journal in Mongo, and sent as a jobStateJournal message to
 * the reporting framework with the same timestamp. Events with no state, no job name or no
 * readable date are logged and dropped without any write. getTimestamp is a protected hook that
 * JobEndStateEventHandler overrides to read the date from the message text.
 */
package com.vallenix.insight.data.event;

import com.vallenix.insight.data.entity.job.JobState;
import com.vallenix.insight.data.event.values.IStateEvent;
import com.vallenix.insight.data.event.values.JobStateEvent;
import com.vallenix.insight.logging.Log;
import com.vallenix.insight.mongo.JobStateJournalMongoService;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.DateHelper;
import com.vallenix.insight.util.StringHelper;
import com.vallenix.insight.zmq.MessageSenderService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobStateEventHandler extends AbstractStateEventHandler {

    @Log
    private Logger log;

    @Autowired
    private JobStateJournalMongoService jobStateJournalMongoService;

    @Autowired
    private MessageSenderService messageSenderService;

    @Override
    public String getAssociatedObjectType() {
        return "job";
    }

    @Override
    public Class<? extends IStateEvent> getEventClass() {
        return JobStateEvent.class;
    }

    @Override
    public void handleStateEvent(String objectName, Date timestamp, IStateEvent event, Map<String, Object> message) {
        Map<String, Object> eventMap = MapUtils.safeGetMap(message, "body");
        // The date is read before the validity checks, so the getTimestamp hook runs even for
        // events that are dropped afterwards.
        Date eventDate = getTimestamp(eventMap);

        if (event.getState() == null) {
            log.error("Ignoring job state event {} since it has no corresponding state change", event);
            return;
        }

        if (objectName == null) {
            log.error("Ignoring job state event {} since the job name is NULL", event);
            return;
        }


        processStateChangeJournal(objectName, event.getState(), eventDate);
    }

    protected Date getTimestamp(Map<String, Object> eventMap) {
        return DateHelper.parseDate(eventMap, "eventDate");
    }

    private void processStateChangeJournal(String jobName, String state, Date timestamp) {
        // A null date stops the entry before anything is persisted or sent, so the journal and the
        // reporting framework never receive an entry without a timestamp.
        if (timestamp == null) {
            log.error("Event '{}' for job '{}' didn't write to journal. Reason: date is incorrect", state, jobName);
            return;
        }
        if (jobName != null) {
            // Matching is case-insensitive against each constant's Moab value, so for example
            // notqueued gives NOT_QUEUED.
            JobState jobState = JobState.parse(state);
            jobStateJournalMongoService.persistJobStateJournalEntry(jobName, timestamp, jobState);
            Map<String, Object> reportingMessage = createReportingJobStateJournalMessage(jobName, jobState);
            messageSenderService.sendToReportingFramework(reportingMessage, "jobStateJournal", timestamp);
        } else {
            log.warn("null input parameter: jobName - " + (jobName == null));
        }
    }

    private Map<String, Object> createReportingJobStateJournalMessage(String jobName, JobState jobState) {
        Map<String, Object> message = new HashMap<>();
        message.put("jobName", jobName);
        // The Moab value is passed through StringHelper.toLower before sending; for NOT_QUEUED
        // that value is NotQueued.
        message.put("state", StringHelper.toLower(jobState.getMoabValue()));

        return message;
    }
}
