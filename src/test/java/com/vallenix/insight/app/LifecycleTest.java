/*
 * Drives the daemon through start, a second start, reload and stop. The first context started is
 * the main instance. Contexts built with the stop flag act as clients that reach it over the
 * control port. Each step checks both the client's exit code and the command the main instance
 * receives.
 */
package com.vallenix.insight.app;

import static com.vallenix.insight.InsightDaemon.INSIGHT;
import static com.vallenix.insight.InsightDaemon.RELIABILITY_REQUESTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vallenix.insight.InsightDaemon;
import com.vallenix.insight.util.ApplicationState;
import com.vallenix.insight.zmq.MessageSenderService;
import com.vallenix.insight.zmq.processors.CommandResponseType;
import com.vallenix.insight.zmq.processors.CommandType;
import com.mongodb.DBObject;

import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/** Jobs 1 to 3: start, reload and stop the daemon, with the clients Application.main builds for them. */
public class LifecycleTest {

    @Test(timeout = 120000)
    public void startReloadAndStop() throws Exception {
        // Closing first makes daemon() build a fresh context, so the start-up effects checked
        // below happen in this test. Clearing the recorded requests lets the first one be read at
        // index zero.
        InsightDaemon.close();
        RELIABILITY_REQUESTS.clear();
        long runs = INSIGHT.getCollection("insight_run").count();

        ConfigurableApplicationContext started = InsightDaemon.daemon();
        // Each start writes one insight_run document, so the count rises by exactly one.
        assertEquals(runs + 1, INSIGHT.getCollection("insight_run").count());
        assertNotNull(INSIGHT.getCollection("insight_run").findOne().get("version"));
        assertTrue(hasUniqueIndex("jobs", "name"));
        assertTrue(RELIABILITY_REQUESTS.get(0).contains("\"messageType\":\"handledMessageRequest\""));

        // a second start finds the running instance and leaves the bus to it
        ConfigurableApplicationContext second = InsightDaemon.context(false);
        second.getBean(Main.class).start();
        second.close();
        ConfigurableApplicationContext client = InsightDaemon.context(true);
        assertEquals(CommandResponseType.OK, client.getBean(MessageSenderService.class).sendControlMessage(CommandType.PING));

        // Exit code 0 means the client delivered the reload. The main instance then sees RELOAD
        // and must be reloaded explicitly. The new context is registered with replaced, so later
        // helper calls and close act on it.
        client.getBean(Main.class).sendReloadCommandToMainInstance();
        assertEquals(0, client.getBean(ApplicationState.class).getExitCode().get());
        assertEquals(ApplicationState.ApplicationCommand.RELOAD, started.getBean(ApplicationState.class).waitNextCommand());
        ConfigurableApplicationContext reloaded = (ConfigurableApplicationContext) started.getBean(Main.class).reload();
        InsightDaemon.replaced(reloaded);
        assertEquals(CommandResponseType.OK, client.getBean(MessageSenderService.class).sendControlMessage(CommandType.PING));
        client.close();

        ConfigurableApplicationContext stopClient = InsightDaemon.context(true);
        stopClient.getBean(Main.class).stop();
        assertEquals(0, stopClient.getBean(ApplicationState.class).getExitCode().get());
        ApplicationState reloadedState = reloaded.getBean(ApplicationState.class);
        // The stop must reach the reloaded context, showing that the control port kept serving
        // after the reload.
        assertEquals(ApplicationState.ApplicationCommand.STOP, reloadedState.waitNextCommand());
        assertEquals(0, reloadedState.getExitCode().get());
        stopClient.close();

        ConfigurableApplicationContext nothingRuns = InsightDaemon.context(true);
        nothingRuns.getBean(Main.class).stop();
        // When no instance is running, a stop client ends with exit code 1.
        assertEquals(1, nothingRuns.getBean(ApplicationState.class).getExitCode().get());
        nothingRuns.close();
        started.close();
        InsightDaemon.close();
    }

    /**
     * Finds the index whose key is exactly the given field and reports whether it is unique.
     * Returns false when there is no such index.
     */
    private boolean hasUniqueIndex(String collection, String field) {
        for (DBObject index : INSIGHT.getCollection(collection).getIndexInfo()) {
            if (((DBObject) index.get("key")).keySet().equals(java.util.Collections.singleton(field))) {
                return Boolean.TRUE.equals(index.get("unique"));
            }
        }
        return false;
    }
}
