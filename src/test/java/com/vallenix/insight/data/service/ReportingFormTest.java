/*
 * Checks three conversions in isolation, without a running daemon: JobService.preprocessJob
 * deriving queueStatus, and the reporting forms built by JobService.prepMongoReadyJobForReporting
 * and ReservationService.prepMongoReadyReservationForReporting. Each test builds its input map
 * from JSON text with JsonUtils.toMap and reads nested results with MapUtils.safeGetMap. The
 * reporting results hold summed figures as Long values, so the expected numbers are written as
 * longs.
 */
package com.vallenix.insight.data.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.JsonUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules jobs 4 and 6 rest on: queue status estimation and the reporting form of jobs and reservations. */
public class ReportingFormTest {

    /**
     * Builds a job holding only states.state and a holds list, runs preprocessJob, and reads
     * queueStatus back from the same map, since preprocessJob writes its result into the map it is
     * given; with no holds the varargs give an empty list, not null.
     */
    private static String queueStatusOf(String state, String... holds) {
        Map<String, Object> job = JsonUtils.toMap("{\"states\":{\"state\":\"" + state + "\"}}");
        job.put("holds", Arrays.asList(holds));
        JobService.preprocessJob(job);
        return (String) job.get("queueStatus");
    }

    @Test
    public void theQueueStatusIsEstimatedFromTheStateAndTheHoldsUnlessMoabGaveOne() {
        // Idle with no holds is eligible, while one hold makes it blocked; Deferred is blocked
        // even without holds, and a state the rules do not know gives "none".
        assertEquals("eligible", queueStatusOf("Idle"));
        assertEquals("blocked", queueStatusOf("Idle", "user"));
        assertEquals("blocked", queueStatusOf("Deferred"));
        assertEquals("active", queueStatusOf("Running"));
        assertEquals("completed", queueStatusOf("Vacated"));
        assertEquals("none", queueStatusOf("NoSuchState"));
        // Running alone would give active, so this case shows that a queueStatus already present
        // in the job is kept rather than estimated.
        Map<String, Object> job = JsonUtils.toMap("{\"queueStatus\":\"eligible\",\"states\":{\"state\":\"Running\"}}");
        JobService.preprocessJob(job);
        assertEquals("eligible", job.get("queueStatus"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aJobIsReportedWithItsRequirementsSummedRequestedProcessorSecondsAndLowerCasedEnums() {
        Map<String, Object> job = JsonUtils.toMap("{\"name\":\"Moab.1\",\"duration\":100,\"flags\":[\"RESTARTABLE\"],"
                + "\"states\":{\"state\":\"Running\",\"subState\":\"Epilogue\"},\"credentials\":{\"user\":\"alice\",\"jobClass\":\"batch\"},"
                + "\"environmentVariables\":{\"HOME\":\"/home/alice\"},\"variables\":{\"retries\":3},\"requirements\":["
                + "{\"taskCount\":3,\"resourcesPerTask\":{\"processors\":{\"dedicated\":2,\"utilized\":1},\"gpu\":{\"dedicated\":1}},"
                + "\"nodes\":[{\"name\":\"node01\"},{\"name\":\"node02\"}]},"
                + "{\"taskCount\":2,\"resourcesPerTask\":{\"processors\":{\"dedicated\":1},\"memory\":{\"dedicated\":512},\"gpu\":{\"dedicated\":2}},\"nodes\":[{\"name\":\"node01\"}]}]}");

        // Worked sums: processors dedicated 3 tasks × 2 + 2 tasks × 1 = 8; utilized 3 × 1 = 3,
        // since the second requirement has none; memory 2 × 512 = 1024; gpu 3 × 1 + 2 × 2 = 7
        // under genericResources; node01 appears in both requirements, so 2 distinct nodes;
        // processor seconds 8 × duration 100 = 800.
        Map<String, Object> reported = JobService.prepMongoReadyJobForReporting(job);

        Map<String, Object> summary = MapUtils.safeGetMap(reported, "requirementsSummary");
        assertEquals(8L, MapUtils.safeGetMap(summary, "processors").get("dedicated"));
        assertEquals(3L, MapUtils.safeGetMap(summary, "processors").get("utilized"));
        assertEquals(1024L, MapUtils.safeGetMap(summary, "memory").get("dedicated"));
        assertEquals(7L, MapUtils.safeGetMap(MapUtils.safeGetMap(summary, "genericResources"), "gpu").get("dedicated"));
        assertEquals(2, ((List<?>) summary.get("nodes")).size());
        assertEquals(800L, reported.get("processorSecondsRequested"));
        // Flags, state and subState come back lower-cased, jobClass is reported as class, the
        // variable 3 becomes the string "3", and the raw requirements and environment variables
        // are dropped.
        assertEquals(Collections.singletonList("restartable"), reported.get("flags"));
        assertEquals("running", MapUtils.safeGetMap(reported, "states").get("state"));
        assertEquals("epilogue", MapUtils.safeGetMap(reported, "states").get("subState"));
        assertEquals("batch", MapUtils.safeGetMap(reported, "credentials").get("class"));
        assertEquals("3", MapUtils.safeGetMap(reported, "variables").get("retries"));
        assertFalse(reported.containsKey("requirements"));
        assertFalse(reported.containsKey("environmentVariables"));
    }

    @Test
    public void aReservationsProcessorsComeFromProcCountOrTasksTimesProcessorsPerTask() {
        // Instantiated directly, so prepMongoReadyReservationForReporting needs no Spring wiring
        // for these inputs.
        ReservationService reservations = new ReservationService();
        // node01 gives its procCount 4, and node02 has 1 task × 2 processors per task = 2, the
        // value checked on the second node; their sum 6 also equals taskCount 3 × 2, so this case
        // alone cannot tell the two sources apart (the reservation test in DataMessagesTest can: 8
        // rather than 6).
        Map<String, Object> onNodes = reservations.prepMongoReadyReservationForReporting(JsonUtils.toMap(
                "{\"name\":\"rsv.1\",\"type\":\"User\",\"flags\":[\"ISACTIVE\"],\"requirements\":{\"taskCount\":3},"
                + "\"resourcesPerTask\":{\"processors\":2,\"memory\":10},"
                + "\"nodes\":[{\"name\":\"node01\",\"procCount\":4},{\"name\":\"node02\",\"taskCount\":1}]}"));
        Map<String, Object> summary = MapUtils.safeGetMap(onNodes, "requirementsSummary");
        assertEquals(6L, MapUtils.safeGetMap(summary, "processors").get("dedicated"));
        // Memory 30 is taskCount 3 × 10 per task.
        assertEquals(30L, MapUtils.safeGetMap(summary, "memory").get("dedicated"));
        assertEquals(2L, ((Map<?, ?>) ((List<?>) summary.get("nodes")).get(1)).get("processors"));
        assertEquals(Collections.singletonList("isactive"), onNodes.get("flags"));
        // The reservation type User is reported lower-cased under types.type.
        assertEquals("user", MapUtils.safeGetMap(onNodes, "types").get("type"));

        // With no nodes, the dedicated processors can only come from requirements.taskCount 3 ×
        // resourcesPerTask.processors 2 = 6.
        Map<String, Object> withoutNodes = reservations.prepMongoReadyReservationForReporting(JsonUtils.toMap(
                "{\"name\":\"rsv.2\",\"requirements\":{\"taskCount\":3},\"resourcesPerTask\":{\"processors\":2}}"));
        assertEquals(6L, MapUtils.safeGetMap(MapUtils.safeGetMap(withoutNodes, "requirementsSummary"), "processors").get("dedicated"));
    }
}
