/*
 * Calls MoabDataRoutingListener.selectWorkerThread with 4 workers to check routing. Every job
 * message and job event goes to one shared worker, whatever the job's name. A node's messages and
 * the events about that node share a worker chosen from its name.
 */
package com.vallenix.insight.zmq.listener;

import static com.vallenix.insight.InsightDaemon.message;
import static org.junit.Assert.assertEquals;

import com.vallenix.insight.util.JsonUtils;
import com.vallenix.insight.zmq.processors.MessageType;

import java.util.Map;
import java.util.Random;

import org.junit.Test;

/** The routing the data messages rest on: the messages of one object go to one worker, in order. */
public class WorkerSelectionTest {

    private static int worker(String type, String body) {
        Map<String, Object> message = JsonUtils.toMap(message(type, 1, body));
        return MoabDataRoutingListener.selectWorkerThread(MessageType.parse(type), message, 4, new Random());
    }

    @Test
    public void jobsAndJobEventsShareAWorkerAndANodesMessagesAndEventsShareOne() {
        assertEquals(worker("job", "{\"name\":\"Moab.1\"}"), worker("job", "{\"name\":\"Moab.2\"}"));
        assertEquals(worker("job", "{\"name\":\"Moab.1\"}"), worker("event", "{\"primaryObject\":{\"id\":\"Moab.3\",\"type\":\"job\"}}"));
        assertEquals(worker("node", "{\"name\":\"node01\"}"), worker("event", "{\"primaryObject\":{\"id\":\"node01\",\"type\":\"node\"}}"));
        // Worked rule: a node's worker is |hashCode of "node." + name| mod 4.
        assertEquals(Math.abs("node.node01".hashCode()) % 4, worker("node", "{\"name\":\"node01\"}"));
        // A null message goes to worker 0.
        assertEquals(0, MoabDataRoutingListener.selectWorkerThread(MessageType.NODE, null, 4, new Random()));
    }
}
