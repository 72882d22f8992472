/*
 * End-to-end tests of the control port against the daemon set up by InsightDaemon. There, INSIGHT
 * and MOAB are the Insight and Moab MongoDB databases, push sends on the data channel, and request
 * sends one message to the control port and returns the reply text. waitFor returns the document
 * of a collection matching the given field and value pairs once one exists, and waitUntil repeats
 * a check until it holds. Data is first pushed or written into Moab's collections, then a control,
 * status, configurationRequest or handledMessage request is sent and its reply or its effect on
 * Insight's collections is checked.
 */
package com.vallenix.insight.zmq;

import static com.vallenix.insight.InsightDaemon.INSIGHT;
import static com.vallenix.insight.InsightDaemon.MOAB;
import static com.vallenix.insight.InsightDaemon.bean;
import static com.vallenix.insight.InsightDaemon.date;
import static com.vallenix.insight.InsightDaemon.message;
import static com.vallenix.insight.InsightDaemon.push;
import static com.vallenix.insight.InsightDaemon.request;
import static com.vallenix.insight.InsightDaemon.waitFor;
import static com.vallenix.insight.InsightDaemon.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallenix.insight.data.service.RunService;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.JsonUtils;
import com.mongodb.BasicDBObject;

import java.util.Date;
import java.util.Map;

import org.junit.Test;

/** Jobs 8 to 11: the requests Insight answers on its control port. */
public class ControlPortTest {

    /**
     * Extracts the body map of a reply, where the codes and parameters are kept.
     */
    private static Map<String, Object> body(String reply) {
        return MapUtils.safeGetMap(JsonUtils.toMap(reply), "body");
    }

    @Test
    public void controlCommandsAreAnsweredAndSyncRefeedsMoabsJobsAndCompletesTheOnesMoabNoLongerHas() throws Exception {
        // Insight first learns both jobs as Running through the data channel.
        push(message("job", 150, DataMessagesTest.job("Moab.150", "Running", "\"startDate\":\"" + date(-300) + "\"")),
                message("job", 151, DataMessagesTest.job("Moab.151", "Running", "\"startDate\":\"" + date(-300) + "\"")));
        waitFor(INSIGHT, "jobs", "name", "Moab.151");
        // Moab's own job collection then disagrees with Insight: Moab.150 is Idle, Moab.152 was
        // never pushed, and Moab.151 is absent.
        MOAB.getCollection("job").insert(new BasicDBObject("name", "Moab.150")
                .append("states", new BasicDBObject("state", "Idle")).append("dates", new BasicDBObject("submitDate", new Date())));
        MOAB.getCollection("job").insert(new BasicDBObject("name", "Moab.152")
                .append("states", new BasicDBObject("state", "Idle")).append("dates", new BasicDBObject("submitDate", new Date())));

        // UNKNOWN is answered with code 0 just like PING; SYNC's effect on the jobs is checked
        // after the loop.
        for (String command : new String[] {"PING", "UNKNOWN", "SYNC"}) {
            Map<String, Object> response = JsonUtils.toMap(request(message("control", 0, "{\"command\":\"" + command + "\"}")));
            assertEquals("response", response.get("messageType"));
            assertEquals(0, MapUtils.safeGetMap(response, "body").get("code"));
        }

        // After SYNC, Insight follows Moab's database: Moab.150 takes Moab's Idle state, Moab.151,
        // which Moab no longer has, becomes Completed, and Moab.152 appears with eligible, as
        // derived from Idle with no holds.
        waitFor(INSIGHT, "jobs", "name", "Moab.150", "states.state", "Idle");
        waitFor(INSIGHT, "jobs", "name", "Moab.151", "states.state", "Completed");
        waitFor(INSIGHT, "jobs", "name", "Moab.152", "queueStatus", "eligible");
    }

    @Test
    public void theHealthQueryReportsTheConnectionsAndAnUnknownQueryIsABadRequest() throws Exception {
        // The node is put in both Insight's nodes and Moab's node collection before the health
        // query.
        push(message("node", 160, DataMessagesTest.node("node160", "Idle", date(-5))));
        waitFor(INSIGHT, "nodes", "name", "node160");
        MOAB.getCollection("node").insert(new BasicDBObject("name", "node160").append("lastUpdatedDate", new Date()));

        Map<String, Object> health = JsonUtils.toMap(request(message("status", 0, "{\"query\":\"health\"}")));
        assertEquals(200, health.get("responseCode"));
        Map<String, Object> insight = MapUtils.safeGetMap(MapUtils.safeGetMap(health, "body"), "insight");
        assertEquals(true, insight.get("connected"));
        assertEquals(true, MapUtils.safeGetMap(insight, "insightMongoConnection").get("connected"));
        assertEquals(true, MapUtils.safeGetMap(insight, "moabMongoConnection").get("connected"));

        // An unknown status query fails through responseCode 400, not through a code in the body.
        assertEquals(400, JsonUtils.toMap(request(message("status", 0, "{\"query\":\"uptime\"}"))).get("responseCode"));
    }

    @Test
    public void theConfigurationRequestReturnsTheParametersMatchingItsFilter() throws Exception {
        Map<String, Object> all = body(request(message("configurationRequest", 0, "{}")));
        assertEquals(0, all.get("code"));
        // Parameter values are reported as strings, so the port is "5577".
        assertEquals("5577", MapUtils.safeGetMap(all, "parameters").get("insight.port"));

        // The JSON escape yields the regex mongo\..*; moab.mongo.databaseName is left out, so the
        // pattern has to match the parameter name from its start, not just somewhere inside it.
        Map<String, Object> filtered = body(request(message("configurationRequest", 0, "{\"filter\":\"mongo\\\\..*\"}")));
        Map<String, Object> parameters = MapUtils.safeGetMap(filtered, "parameters");
        assertEquals("insight", parameters.get("mongo.databaseName"));
        assertFalse(parameters.containsKey("moab.mongo.databaseName"));

        // A lone "(" is not a valid regex, which gives code 2 and an empty parameters map rather
        // than an error reply.
        Map<String, Object> badRegex = body(request(message("configurationRequest", 0, "{\"filter\":\"(\"}")));
        assertEquals(2, badRegex.get("code"));
        assertTrue(MapUtils.safeGetMap(badRegex, "parameters").isEmpty());
    }

    @Test
    public void theLastHandledMessageIdIsFlushedAndReported() throws Exception {
        push(message("node", 1000, DataMessagesTest.node("node170", "Idle", date(-5))));
        waitFor(INSIGHT, "nodes", "name", "node170");
        final RunService runService = bean(RunService.class);
        // flushLastHandledMessageId is called on each try because message 1000 may still be in
        // processing when node170 becomes visible; the check passes once last_handled_message
        // holds 1000 as a long.
        waitUntil("message 1000 is flushed", () -> {
            runService.flushLastHandledMessageId();
            return INSIGHT.getCollection("last_handled_message")
                    .findOne(new BasicDBObject("name", "last_handled_id").append("value", 1000L)) != null;
        });
        Map<String, Object> response = JsonUtils.toMap(request(message("handledMessage", 0, "{}")));
        assertEquals("handledMessageResponse", response.get("messageType"));
        // The handled ID is reported as the string "1000".
        assertEquals("1000", MapUtils.safeGetMap(response, "body").get("messageId"));
    }
}
