/*
 * Holds process-wide state shared as a single Spring bean: the build version, an initialized flag,
 * an exit code and a one-slot command queue. One thread blocks in waitNextCommand until another
 * thread queues a command. readyToQuit records the exit code, empties the queue and queues STOP,
 * which wakes the waiting thread.
 */
package com.vallenix.insight.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
public class ApplicationState {

    private final Log log = LogFactory.getLog(ApplicationState.class);

    public static enum ApplicationCommand{
        STOP, RELOAD
    }

    private final AtomicInteger exitCode = new AtomicInteger(0);

    @Value("${insight.build.version:'0.0.0'}")
    private String insightVersion;
    private boolean initialized;
    private ExecutorService executor;

    /**
     * Capacity one means at most one command can be pending; take in waitNextCommand blocks until
     * the slot is filled.
     */
    private BlockingQueue<ApplicationCommand> applicationCommandQueue = new ArrayBlockingQueue<>(1);

    public String getInsightVersion() {
        return insightVersion;
    }

    public void setInsightVersion(String insightVersion) {
        this.insightVersion = insightVersion;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void readyToQuit(int code){
        exitCode.set(code);
        // Clearing first lets STOP replace any pending command, so addCommandToQueue does not
        // reject it for a non-empty queue.
        applicationCommandQueue.clear();
        try {
            addCommandToQueue(ApplicationCommand.STOP);
        } catch (RuntimeException e) {
            log.warn(e.getMessage());
        }
    }

    public void addCommandToQueue(ApplicationCommand applicationCommand){
        // A second command while one is pending is rejected with an exception instead of blocking
        // in put.
        if (applicationCommandQueue.size() > 0){
            throw new RuntimeException("Queue of application's commands isn't empty");
        }
        try {
            applicationCommandQueue.put(applicationCommand);
        } catch (InterruptedException e) {
            // On interruption the command is dropped and only an error is logged.
            log.error("Adding command to queue failed");
        }
    }

    public ApplicationCommand waitNextCommand() throws InterruptedException {
        return applicationCommandQueue.take();
    }

    public AtomicInteger getExitCode() {
       return exitCode;
    }
}
