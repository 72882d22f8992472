/*
 * Checks the node-history rules in NodeService and NodeEventHandler, and how events pick the
 * object they concern. Messages are built with the InsightDaemon helpers, turned into maps with
 * JsonUtils and passed straight to the beans. The resulting documents are then read back from the
 * shared database.
 */
package com.vallenix.insight.data.service;

import static com.vallenix.insight.InsightDaemon.INSIGHT;
import static com.vallenix.insight.InsightDaemon.bean;
import static com.vallenix.insight.InsightDaemon.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.vallenix.insight.data.entity.MoabObject;
import com.vallenix.insight.data.event.NodeEventHandler;
import com.vallenix.insight.util.DateHelper;
import com.vallenix.insight.util.JsonUtils;
import com.vallenix.insight.zmq.DataMessagesTest;
import com.vallenix.insight.zmq.processors.MessageType;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;

import org.junit.Test;

/** The rules jobs 5 and 7 rest on: node history and life dates, and which object an event concerns. */
public class NodeAndEventRulesTest {

    /**
     * Returns the named node's insightExtension subdocument. A NullPointerException follows if no
     * node has that name.
     */
    private static DBObject insightExtension(String nodeName) {
        return (DBObject) INSIGHT.getCollection("nodes").findOne(new BasicDBObject("name", nodeName)).get("insightExtension");
    }

    @Test
    public void aNodeKeepsItsFirstReportedDateUntilDestroyedAndStartsANewHistoryWhenReportedAgain() throws Exception {
        // Truncates to whole seconds so that dates sent through DateHelper.format are expected to
        // come back equal. The four dates lie 400, 300, 200 and 100 seconds ago, in that order.
        long now = System.currentTimeMillis() / 1000 * 1000;
        Date first = new Date(now - 400000);
        Date later = new Date(now - 300000);
        Date destroyed = new Date(now - 200000);
        Date reborn = new Date(now - 100000);
        NodeService nodes = bean(NodeService.class);

        nodes.saveNode(JsonUtils.toMap(message("node", 0, DataMessagesTest.node("node230", "Idle", DateHelper.format(first)))));
        nodes.saveNode(JsonUtils.toMap(message("node", 0, DataMessagesTest.node("node230", "Busy", DateHelper.format(later)))));
        // A second report of the same node keeps the first report's date and adds no history
        // entry.
        assertEquals(first, insightExtension("node230").get("firstReportedDate"));
        assertEquals(1, INSIGHT.getCollection("node_history").count(new BasicDBObject("name", "node230")));

        // Removing the node stamps destroyDate on the node and on its history entry. That entry is
        // found by the firstReportedDate its life began with.
        bean(NodeEventHandler.class).processNodeRemovedEvent("node230", destroyed, "removed");
        assertEquals(destroyed, insightExtension("node230").get("destroyDate"));
        DBObject history = INSIGHT.getCollection("node_history").findOne(new BasicDBObject("name", "node230")
                .append("insightExtension.firstReportedDate", first));
        assertEquals(destroyed, ((DBObject) history.get("insightExtension")).get("destroyDate"));

        // A report after removal starts a new life. firstReportedDate takes the new date,
        // destroyDate is cleared, and a second history entry and a second state transition are
        // written.
        nodes.saveNode(JsonUtils.toMap(message("node", 0, DataMessagesTest.node("node230", "Idle", DateHelper.format(reborn)))));
        assertEquals(reborn, insightExtension("node230").get("firstReportedDate"));
        assertNull(insightExtension("node230").get("destroyDate"));
        assertEquals(2, INSIGHT.getCollection("node_history").count(new BasicDBObject("name", "node230")));
        assertEquals(2, INSIGHT.getCollection("resource_job_timeline_node_state_transitions").count(new BasicDBObject("node_name", "node230")));
    }

    @Test
    public void anEventConcernsThePrimaryObjectOrTheAssociatedObjectOfTheHandlersType() throws Exception {
        // The primary object is a node, but an associated object is a job. The job journal must
        // record Moab.231 as Starting and nothing under the node's name.
        bean(EventService.class).processEvent(JsonUtils.toMap(message("event", 0, "{\"code\":16777327,\"eventDate\":\""
                + DateHelper.format(new Date()) + "\",\"primaryObject\":{\"id\":\"node231\",\"type\":\"node\"},"
                + "\"associatedObjects\":[{\"id\":\"Moab.231\",\"type\":\"job\"}]}")));
        assertNotNull(INSIGHT.getCollection("job_state_journal").findOne(new BasicDBObject("jobName", "Moab.231").append("state", "Starting")));
        assertNull(INSIGHT.getCollection("job_state_journal").findOne(new BasicDBObject("jobName", "node231")));

        // For this second code, no journal entry is expected even though the job is the primary
        // object.
        bean(EventService.class).processEvent(JsonUtils.toMap(message("event", 0, "{\"code\":16777318,\"eventDate\":\""
                + DateHelper.format(new Date()) + "\",\"primaryObject\":{\"id\":\"Moab.233\",\"type\":\"job\"}}")));
        assertNull(INSIGHT.getCollection("job_state_journal").findOne(new BasicDBObject("jobName", "Moab.233")));

        // With no primary object in the body, getPrimaryObject must return the associated object,
        // taking its id as the name and keeping its type.
        MoabObject object = MessageType.EVENT.getPrimaryObject(JsonUtils.toMap(message("event", 0,
                "{\"code\":16777327,\"associatedObjects\":[{\"id\":\"Moab.232\",\"type\":\"job\"}]}")));
        assertEquals("Moab.232", object.getName());
        assertEquals("job", object.getType());
    }
}
