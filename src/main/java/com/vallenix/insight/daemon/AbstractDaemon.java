package com.vallenix.insight.daemon;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;

/**
 * Really simple template class for any process that needs to gather multithreaded results
 * Extend this class and make a method for your task
 */
public abstract class AbstractDaemon {
    /**
     * This method waits for the result of the given task and cancels the task afterwards
     *
     * @param task the task resulting in int value
     * @return the value returned by task, or 0 if the task failed
     */
    protected Integer acquireResult(Future<Integer> task, String taskName) {
        // A failed or interrupted task is logged and counted as 0, so callers cannot tell a
        // failure from a task that produced nothing.
        try {
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            getLogger().error("Failed to finish the task: {}", taskName, e);
            return 0;
        } finally {
            // Runs on every path, so a task still running after an interrupt is asked to stop.
            // Cancelling a task that already finished has no effect.
            task.cancel(true);
        }
    }

    /**
     * Subclasses supply their own injected logger, so failures are logged under the subclass's
     * name.
     */
    protected abstract Logger getLogger();
}
