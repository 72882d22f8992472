/*
 * Exercises the archiver and the database upgrade against the shared daemon's in-memory MongoDB.
 * Each test seeds raw documents, calls a service bean directly, then reads the results back with
 * waitFor. secondsToExpire, expireDate minus sampleDate, is how every test measures how long a
 * sample is kept.
 */
package com.vallenix.insight.daemon;

import static com.vallenix.insight.InsightDaemon.INSIGHT;
import static com.vallenix.insight.InsightDaemon.MOAB;
import static com.vallenix.insight.InsightDaemon.bean;
import static com.vallenix.insight.InsightDaemon.date;
import static com.vallenix.insight.InsightDaemon.message;
import static com.vallenix.insight.InsightDaemon.push;
import static com.vallenix.insight.InsightDaemon.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallenix.insight.data.service.dbinit.DbUpgradeService;
import com.vallenix.insight.zmq.DataMessagesTest;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

/** Jobs 12 and 13: the archiver's samples and the database upgrade run at every start. */
public class SamplingTest {

    /**
     * Counts two years as 366-day years: 2 × 366 × 86,400 = 63,244,800 seconds.
     */
    private static final long TWO_YEARS = 2 * 366 * 24 * 3600L;

    /**
     * Divides the millisecond difference by 1000. For example, a sample that expires one hour
     * after its sampleDate gives 3600.
     */
    private static long secondsToExpire(DBObject sample) {
        return (((Date) sample.get("expireDate")).getTime() - ((Date) sample.get("sampleDate")).getTime()) / 1000;
    }

    @Test
    public void theArchiverSamplesMoabsJobsAndInsightsNodesWithExpireDates() throws Exception {
        Date started = new Date(System.currentTimeMillis() - 600000);
        Date updated = new Date(System.currentTimeMillis() - 30000);
        // A running Moab job that started ten minutes ago and was last updated 30 seconds ago. The
        // archiver is expected to write a sample at each of these two dates.
        MOAB.getCollection("job").insert(new BasicDBObject("name", "Moab.180").append("states", new BasicDBObject("state", "Running"))
                .append("dates", new BasicDBObject("startDate", started).append("lastUpdatedDate", updated))
                .append("processorSecondsDedicated", 600.0).append("processorSecondsUtilized", 500.0));
        // The node reaches Insight only through the data channel. Waiting until it appears in
        // nodes ensures the archiver can see it.
        push(message("node", 180, DataMessagesTest.node("node180", "Busy", date(-5))));
        waitFor(INSIGHT, "nodes", "name", "node180");

        bean(Archiver.class).doArchiveProcess();

        // The sample at the job's start date is kept the full two years. The sample at the last
        // update, checked next, only needs to last at least an hour.
        assertEquals(TWO_YEARS, secondsToExpire(waitFor(INSIGHT, "job_samples", "jobName", "Moab.180", "sampleDate", started)));
        DBObject jobSample = waitFor(INSIGHT, "job_samples", "jobName", "Moab.180", "sampleDate", updated);
        assertEquals(600.0, jobSample.get("totalDedicatedProcessorSeconds"));
        assertTrue(secondsToExpire(jobSample) >= 3600);
        DBObject nodeSample = waitFor(INSIGHT, "node_samples", "nodeName", "node180");
        assertEquals(2, nodeSample.get("dedicatedProcessors"));
        // The system sample is looked up by the node sample's date, so both come from the same
        // archiver pass and must share one expiry.
        DBObject systemSample = waitFor(INSIGHT, "system_samples", "sampleDate", nodeSample.get("sampleDate"));
        assertEquals(nodeSample.get("expireDate"), systemSample.get("expireDate"));
        assertTrue(secondsToExpire(systemSample) >= 3600);
    }

    @Test
    public void theUpgradeFillsTheFieldsOldEntriesLack() throws Exception {
        // These legacy entries lack the derived fields. The upgrade must fill them: the user hold
        // gives BLOCKED, the requirement's nodes give node_names, and the lowercase fields copy
        // the originals, so Carol becomes carol.
        INSIGHT.getCollection("workload_view").insert(new BasicDBObject("job_name", "legacy.190").append("job_state", "IDLE")
                .append("holds", "userhold").append("user_name", "Carol"));
        INSIGHT.getCollection("jobs").insert(new BasicDBObject("name", "legacy.190").append("states", new BasicDBObject("state", "Idle"))
                .append("holds", Arrays.asList("userhold")).append("requirements",
                        Arrays.asList(new BasicDBObject("nodes", Arrays.asList(new BasicDBObject("name", "node190"))))));
        Date sampled = new Date(System.currentTimeMillis() - 60000);
        // Samples with no expireDate. The upgrade must give them one after their sampleDate, the
        // same for the node and system samples taken at that date.
        INSIGHT.getCollection("system_samples").insert(new BasicDBObject("sampleDate", sampled));
        INSIGHT.getCollection("node_samples").insert(new BasicDBObject("nodeName", "node190").append("sampleDate", sampled));

        bean(DbUpgradeService.class).ensureDatabaseIsUpgradedToCurrentVersion();

        DBObject workload = waitFor(INSIGHT, "workload_view", "job_name", "legacy.190");
        assertEquals("BLOCKED", workload.get("queue_status"));
        assertEquals(Collections.singletonList("node190"), workload.get("node_names"));
        assertEquals("legacy.190", workload.get("job_name_lower"));
        assertEquals("carol", workload.get("user_name_lower"));
        assertEquals("BLOCKED", waitFor(INSIGHT, "jobs", "name", "legacy.190").get("queueStatus"));
        Date expires = (Date) waitFor(INSIGHT, "system_samples", "sampleDate", sampled).get("expireDate");
        assertTrue(expires.after(sampled));
        assertEquals(expires, waitFor(INSIGHT, "node_samples", "nodeName", "node190").get("expireDate"));
    }

    @Test
    public void theFirstAndLastSamplesOfACompletedJobAreKeptTwoYearsAndOneInTheSameHourAnHour() throws Exception {
        // Truncates the current time to the start of its hour, so samples at minutes 0, 10 and 20
        // all fall within one hour.
        Calendar hour = Calendar.getInstance();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        INSIGHT.getCollection("jobs").insert(new BasicDBObject("name", "legacy.191")
                .append("dates", new BasicDBObject("completedDate", new Date())));
        // Inserts three samples for a completed job, at 0, 10 and 20 minutes past the hour.
        for (int minutes = 0; minutes <= 20; minutes += 10) {
            INSIGHT.getCollection("job_samples").insert(new BasicDBObject("jobName", "legacy.191")
                    .append("sampleDate", new Date(hour.getTimeInMillis() + minutes * 60000L)));
        }

        bean(DbUpgradeService.class).ensureJobSamplesHaveExpireDates();

        // The first sample (minute 0) and the last (minute 20, 1,200,000 ms) keep two years. The
        // middle one at minute 10 (600,000 ms) keeps 3600 seconds.
        assertEquals(TWO_YEARS, secondsToExpire(waitFor(INSIGHT, "job_samples", "jobName", "legacy.191", "sampleDate", hour.getTime())));
        assertEquals(3600, secondsToExpire(waitFor(INSIGHT, "job_samples", "jobName", "legacy.191",
                "sampleDate", new Date(hour.getTimeInMillis() + 600000))));
        assertEquals(TWO_YEARS, secondsToExpire(waitFor(INSIGHT, "job_samples", "jobName", "legacy.191",
                "sampleDate", new Date(hour.getTimeInMillis() + 1200000))));
    }
}
