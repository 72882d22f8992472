/*
 * Runs on the cron schedule from archiver.schedule and, once the application reports itself
 * initialized, requests job and node sampling stamped with the current time, optionally trimmed to
 * the whole minute. Both results are gathered through acquireResult, which blocks on each Future
 * and turns an interruption or failure into a count of zero, so one failed task does not stop the
 * run. The completion time of each run is kept in a field and passed to the next run's sampling
 * calls together with the new timestamp.
 */
package com.vallenix.insight.daemon;

import com.vallenix.insight.data.service.SamplerService;
import com.vallenix.insight.logging.Log;
import com.vallenix.insight.util.ApplicationState;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.support.CronSequenceGenerator;
import org.springframework.stereotype.Component;

/**
 * This daemon is responsible for archiving of snapshot data like job and node states.
 * It is necessary to routinely call the archiverDaemon to gather data.
 */
@Component
@Scope("singleton")
public class Archiver extends AbstractDaemon {
    private static final String JOB = "job sampling";
    private static final String NODE = "node sampling";
    private static final String RESERVATION = "reservation sampling";

    @Log
    private Logger logger;

    @Autowired
    private ApplicationState applicationState;

    @Autowired
    private SamplerService samplerService;

    @Value("${archiver.schedule}")
    private String cronSchedule;

    @Value("${archiver.dateAlignment}")
    private Boolean alignDates;

    private Date lastExecutionStartDate;
    /**
     * Completion time of the previous run; init seeds it with the epoch so the first run passes a
     * defined date to the sampler rather than null.
     */
    private Date lastExecutionCompleteDate;

    @PostConstruct
    public void init() {
        lastExecutionCompleteDate = new Date(0);

        logger.debug("Archiver cron schedule: {}. First invocation will happen at {}", cronSchedule, getNextInvocation(cronSchedule));
    }

    @Scheduled(cron = "${archiver.schedule}")
    public void doArchiveProcess() {
        // The guard returns before any field is touched, so a skipped invocation leaves
        // lastExecutionCompleteDate unchanged and the next real run still receives the previous
        // completion time.
        if (!applicationState.isInitialized()) {
            logger.debug("Skipping archiver invocation: Insight has not been fullyinitialized yet and the database might be not ready.");
            return;
        }

        // Created per run because SimpleDateFormat is not thread-safe; a local instance is never
        // shared between invocations.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        lastExecutionStartDate = new Date();
        logger.info("Archiver task started at " + dateFormatter.format(lastExecutionStartDate));

        logger.debug("Started sampling process");

        Date alignedNow = getAlignedDate(new Date());

        // Both sampling calls are made before either result is awaited, and both receive the same
        // aligned timestamp and the same previous completion date.
        Future<Integer> jobsResult = samplerService.sampleJobs(alignedNow, lastExecutionCompleteDate);
        Future<Integer> nodeResult = samplerService.sampleNodes(alignedNow, lastExecutionCompleteDate);

        // Each acquireResult call blocks until its task ends and cancels it afterwards; a failed
        // task contributes 0, so the logged total counts only tasks that finished.
        int jobCount = acquireResult(jobsResult, JOB);
        int nodeCount = acquireResult(nodeResult, NODE);

        logger.debug("Finished sampling");
        logger.info("Sampled entities: " + (jobCount + nodeCount));

        // Set after both results are in, even when one of them failed, so the date passed to the
        // next run moves forward regardless of failures.
        lastExecutionCompleteDate = new Date();
        logger.info("Archiver task finished at " + dateFormatter.format(lastExecutionCompleteDate));
        logger.debug("Next invocation is scheduled to happen at {}", getNextInvocation(cronSchedule));
    }

    /**
     * This method truncates the seconds and milliseconds of the date when date alignment is enabled
     *
     * @param date the date to be aligned
     * @return the aligned date if need is or the inputted date if not
     */
    private Date getAlignedDate(Date date) {
        // Example with alignment on: 10:15:42.317 becomes 10:15:00.000; with alignment off the
        // same instant is returned unchanged.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (alignDates) {
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }
        return cal.getTime();
    }

    /**
     * Computes the next fire time after now for the same cron expression that drives the schedule;
     * the result is used only in log messages.
     */
    private Date getNextInvocation(String cron) {
        CronSequenceGenerator generator = new CronSequenceGenerator(cron);
        return generator.next(new Date());
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }
}
