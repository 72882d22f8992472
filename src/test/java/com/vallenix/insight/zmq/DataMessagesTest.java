/*
 * End-to-end tests that push Moab data messages (job, node, reservation, event and malformed ones)
 * into the running daemon and wait for the documents each produces across Insight's collections.
 * The builders job, node and event make the message bodies, and the first two are reused by the
 * other daemon tests. test_reporting_log holds the reporting messages Insight emits, read through
 * their parsedMessage field. Absence checks are made only after waiting for a later message, so
 * that the earlier one has been handled.
 */
package com.vallenix.insight.zmq;

import static com.vallenix.insight.InsightDaemon.INSIGHT;
import static com.vallenix.insight.InsightDaemon.bean;
import static com.vallenix.insight.InsightDaemon.date;
import static com.vallenix.insight.InsightDaemon.message;
import static com.vallenix.insight.InsightDaemon.push;
import static com.vallenix.insight.InsightDaemon.waitFor;
import static com.vallenix.insight.InsightDaemon.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallenix.insight.data.event.SchedulerEventHandler;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.List;

import org.junit.Test;

/** Jobs 4 to 7: the messages Moab pushes on the data channel. */
public class DataMessagesTest {

    /**
     * The dates argument is spliced raw into the dates object, so callers pass comma-separated
     * "key":"value" pairs. Every job has no holds, duration 600, and one requirement of 4 tasks ×
     * 1 dedicated processor placed on node101.
     */
    public static String job(String name, String state, String dates) {
        return "{\"name\":\"" + name + "\",\"states\":{\"state\":\"" + state + "\"},\"holds\":[],\"duration\":600,"
                + "\"credentials\":{\"user\":\"alice\"},\"dates\":{" + dates + "},\"requirements\":[{\"taskCount\":4,"
                + "\"resourcesPerTask\":{\"processors\":{\"dedicated\":1}},\"nodes\":[{\"name\":\"node101\",\"taskCount\":4}]}]}";
    }

    /**
     * Gives every node 8 configured processors, memory, disk and one gpu resource, and an empty
     * job list.
     */
    public static String node(String name, String state, String lastUpdatedDate) {
        return "{\"name\":\"" + name + "\",\"lastUpdatedDate\":\"" + lastUpdatedDate + "\",\"states\":{\"state\":\"" + state + "\"},"
                + "\"resources\":{\"processors\":{\"configured\":8,\"dedicated\":2,\"utilized\":1},\"memory\":{\"configured\":1024},"
                + "\"disk\":{\"configured\":2048},\"gpu\":{\"configured\":2,\"dedicated\":1}},\"jobs\":[]}";
    }

    /**
     * The primaryObject id and type decide which worker gets the event, as WorkerSelectionTest
     * shows.
     */
    static String event(long code, String eventDate, String message, String primaryId, String primaryType) {
        return "{\"code\":" + code + ",\"eventDate\":\"" + eventDate + "\",\"message\":\"" + message + "\","
                + "\"primaryObject\":{\"id\":\"" + primaryId + "\",\"type\":\"" + primaryType + "\"}}";
    }

    @Test
    public void jobMessagesLandInJobsWorkloadTimelineAndSamplesAndCompletedJobsAreReported() throws Exception {
        String completed = "\"startDate\":\"" + date(-600) + "\",\"completedDate\":\"" + date(-60) + "\",\"lastUpdatedDate\":\"" + date(-60) + "\"";
        // Four job messages: Moab.101 is running, Moab.103 completed but with message ID -1,
        // Moab.104 completed with a normal ID, and Moab.105 completed in a hand-built envelope
        // that has no messageId at all.
        push(message("job", 101, job("Moab.101", "Running", "\"startDate\":\"" + date(-300) + "\"")),
                message("job", -1, job("Moab.103", "Completed", completed)),
                message("job", 104, job("Moab.104", "Completed", completed)),
                "{\"messageType\":\"job\",\"senderId\":\"moab\",\"body\":" + job("Moab.105", "Completed", completed) + "}");

        // The running job gets queueStatus active, and its startDate string is stored as a Date.
        DBObject job = waitFor(INSIGHT, "jobs", "name", "Moab.101");
        assertEquals("active", job.get("queueStatus"));
        assertTrue(((DBObject) job.get("dates")).get("startDate") instanceof Date);
        // The workload view keeps the status upper-cased, and procs per job is 4 tasks × 1
        // processor = 4.
        assertEquals("ACTIVE", waitFor(INSIGHT, "workload_view", "job_name", "Moab.101").get("queue_status"));
        assertEquals(4, waitFor(INSIGHT, "resource_job_timeline_procs_per_job", "job_name", "Moab.101").get("processors"));
        waitFor(INSIGHT, "resource_job_timeline_jobs_per_node", "job_name", "Moab.101", "node_name", "node101");
        // A job sample appears for the running job with a dedicated processor-seconds total of
        // 0.0.
        waitFor(INSIGHT, "job_samples", "jobName", "Moab.101", "totalDedicatedProcessorSeconds", 0.0);

        // The moabMessageId of the reported job comes back as the string "104".
        DBObject reported = waitFor(INSIGHT, "test_reporting_log", "parsedMessage.body.name", "Moab.104");
        assertEquals("job", ((DBObject) reported.get("parsedMessage")).get("messageType"));
        assertEquals("104", ((DBObject) reported.get("parsedMessage")).get("moabMessageId"));
        // Moab.105 is reported even though its envelope lacked a messageId.
        waitFor(INSIGHT, "test_reporting_log", "parsedMessage.body.name", "Moab.105");
        // Waiting until Moab.103 is stored first makes the following absence check meaningful: the
        // job with message ID -1 is saved but not reported.
        waitFor(INSIGHT, "jobs", "name", "Moab.103");
        assertNull(INSIGHT.getCollection("test_reporting_log").findOne(new BasicDBObject("parsedMessage.body.name", "Moab.103")));
    }

    @Test
    public void nodeMessagesLandInNodesHistoryAuxiliaryAndTheFirstStateTransition() throws Exception {
        push(message("node", 110, node("node110", "Idle", date(-10))));

        // jobCount 0 follows from the node's empty jobs list.
        assertEquals(0, waitFor(INSIGHT, "nodes", "name", "node110").get("jobCount"));
        waitFor(INSIGHT, "node_history", "name", "node110");
        // Of processors, memory, disk and gpu, only gpu is kept as a generic resource.
        List<?> genericResources = (List<?>) waitFor(INSIGHT, "nodes_auxiliary", "name", "node110").get("genericResources");
        assertEquals(1, genericResources.size());
        assertEquals("gpu", ((DBObject) genericResources.get(0)).get("name"));
        // The node's first state is recorded as a transition, upper-cased to IDLE.
        waitFor(INSIGHT, "resource_job_timeline_node_state_transitions", "node_name", "node110", "state", "IDLE");
    }

    @Test
    public void reservationMessagesLandInReservationsAndTheTimelineAndAreReported() throws Exception {
        push(message("reservation", 120, "{\"name\":\"rsv.120\",\"type\":\"User\",\"startDate\":\"" + date(-60) + "\",\"endDate\":\""
                + date(3600) + "\",\"lastUpdatedDate\":\"" + date(-10) + "\",\"requirements\":{\"taskCount\":3},\"resourcesPerTask\":"
                + "{\"processors\":2},\"nodes\":[{\"name\":\"node120\",\"procCount\":4},{\"name\":\"node121\",\"taskCount\":2}]}"));

        // The endDate string is stored as a Date.
        assertTrue(waitFor(INSIGHT, "reservations", "name", "rsv.120").get("endDate") instanceof Date);
        // node120 has 4 processors from its procCount.
        assertEquals(4, waitFor(INSIGHT, "resource_job_timeline_reservations_per_node", "reservation_name", "rsv.120",
                "node_name", "node120").get("processors_on_node"));
        DBObject body = (DBObject) ((DBObject) waitFor(INSIGHT, "test_reporting_log", "parsedMessage.body.name", "rsv.120")
                .get("parsedMessage")).get("body");
        // Worked number: node120 procCount 4 + node121 2 tasks × 2 processors = 8, not
        // requirements taskCount 3 × 2 = 6, so when nodes are given their figures are summed.
        assertEquals(8, ((DBObject) ((DBObject) body.get("requirementsSummary")).get("processors")).get("dedicated"));
        assertEquals("user", ((DBObject) body.get("types")).get("type"));
    }

    @Test
    public void eventsJournalJobStatesAndNodeLifeCyclesAndTrackSchedulerIterations() throws Exception {
        // The completion date is written into the event text and is later expected as the journal
        // timestamp.
        String ended = date(-30);
        push(message("node", 130, node("node130", "Idle", date(-120))),
                message("event", 131, event(16777327L, date(-100), "Job Moab.130 started", "Moab.130", "job")),
                message("event", 132, event(16777318L, date(-5), "Job Moab.130 completed at " + ended, "Moab.130", "job")),
                message("event", 133, event(16787826L, date(-90), "Node 'node130' changed states from 'Idle' to 'Busy'.", "node130", "node")),
                message("event", 134, event(16820813L, date(-80), "Node node130 added", "node130", "node")),
                message("event", 135, event(16820812L, date(-20), "Node node130 removed", "node130", "node")),
                message("event", 136, event(999L, date(-5), "unknown", "Moab.131", "job")),
                message("event", 137, event(16777317L, date(-5), "Job Moab.132 cancelled", "Moab.132", "job")));

        waitFor(INSIGHT, "job_state_journal", "jobName", "Moab.130", "state", "Starting");
        // The Completed entry takes its timestamp from the date in the message text (ended), not
        // from the eventDate date(-5).
        assertEquals(ended, com.vallenix.insight.util.DateHelper.format((Date) waitFor(INSIGHT, "job_state_journal",
                "jobName", "Moab.130", "state", "Completed").get("timestamp")));
        waitFor(INSIGHT, "test_reporting_log", "parsedMessage.messageType", "jobStateJournal", "parsedMessage.body.jobName", "Moab.130");
        // A state-change event on the node records a BUSY transition.
        waitFor(INSIGHT, "resource_job_timeline_node_state_transitions", "node_name", "node130", "state", "BUSY");
        waitFor(INSIGHT, "node_life_cycle_journal", "nodeName", "node130", "lifeCycleState", "created");
        waitFor(INSIGHT, "node_life_cycle_journal", "nodeName", "node130", "lifeCycleState", "destroyed");
        // Removing the node marks the node document with a non-null insightExtension.destroyDate.
        waitFor(INSIGHT, "nodes", "name", "node130", "insightExtension.destroyDate", new BasicDBObject("$ne", null));
        // The cancel event is journaled with state Removed.
        waitFor(INSIGHT, "job_state_journal", "jobName", "Moab.132", "state", "Removed");
        // Job events share one worker, so once Moab.132 from the later message is journaled, the
        // unknown event for Moab.131 has been handled and left no entry.
        assertNull(INSIGHT.getCollection("job_state_journal").findOne(new BasicDBObject("jobName", "Moab.131")));

        final SchedulerEventHandler scheduler = bean(SchedulerEventHandler.class);
        push(message("event", 138, event(16777618L, date(-2), "Scheduler iteration 130 started", "moab", "scheduler")));
        // A start event puts iteration 130 into getStartDates, and the matching end event removes
        // it again.
        waitUntil("iteration 130 started", () -> scheduler.getStartDates().containsKey(130));
        push(message("event", 139, event(16777619L, date(-1), "Scheduler iteration 130 ended", "moab", "scheduler")));
        waitUntil("iteration 130 ended", () -> !scheduler.getStartDates().containsKey(130));
    }

    @Test
    public void aMessageThatIsNotJsonOrOfNoKnownTypeIsDroppedAndTheNextOneProcessed() throws Exception {
        // Processing continues past a non-JSON line and a message of unknown type: node141 from
        // the third message is stored, while node140 never is.
        push("this is not JSON", message("bogus", 140, "{\"name\":\"node140\"}"), message("node", 141, node("node141", "Idle", date(-1))));

        waitFor(INSIGHT, "nodes", "name", "node141");
        assertNull(INSIGHT.getCollection("nodes").findOne(new BasicDBObject("name", "node140")));
    }
}
