/*
 * Carries out the three run modes. start checks the JRE, prepares MongoDB indexes and the database
 * version, and records the start. It then brings up the message bus only if no running instance
 * answers a PING. stop and sendReloadCommandToMainInstance send one control message to the running
 * instance and pass 0 to readyToQuit when it answers OK, 1 otherwise. reload shuts down this
 * instance's messaging and scheduler, builds a fresh Spring context and starts that context's
 * Main.
 */
package com.vallenix.insight.app;

import com.vallenix.insight.data.service.RunService;
import com.vallenix.insight.data.service.dbinit.DbUpgradeService;
import com.vallenix.insight.logging.Log;
import com.vallenix.insight.mongo.InsightRunMongoService;
import com.vallenix.insight.mongo.MongoService;
import com.vallenix.insight.util.ApplicationState;
import com.vallenix.insight.zmq.MessageQueueInitService;
import com.vallenix.insight.zmq.MessageSenderService;
import com.vallenix.insight.zmq.processors.CommandResponseType;
import com.vallenix.insight.zmq.processors.CommandType;

import java.util.Date;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class Main {
    @Log
    private Logger log;

    @Autowired
    private MessageQueueInitService messageQueueInitService;
    @Autowired
    private MessageSenderService messageSenderService;
    @Autowired
    private ApplicationState applicationState;
    @Autowired
    private ThreadPoolTaskScheduler scheduler;
    @Autowired
    private RunService runService;
    @Autowired
    private ProfileHelper profileHelper;
    @Autowired
    private MongoService mongoService;
    @Autowired
    private DbUpgradeService dbUpgradeService;
    @Autowired
    private InsightRunMongoService insightRunMongoService;

    /**
     * Defaults apply when the property is absent from every loaded config file.
     */
    @Value("${insight.build.version:'0.0.0'}")
    private String insightBuildVersion;
    @Value("${insight.build.changeset:'uninitialized'}")
    private String insightBuildChangeset;
    /**
     * When true, start goes on under any JVM.
     */
    @Value("${insight.skip.jre.verification:false}")
    private Boolean skipJreVerification;

    public void start() throws Exception {
        checkJavaRuntimeEnvironment();

        if (log.isDebugEnabled()) {
            log.debug("Using the {} profile", profileHelper.getCurrent());
        }

        // Indexes and the database upgrade, and the start record below, happen before the PING
        // check, so they also run when another instance is already up.
        mongoService.initializeMongoIndexes();
        dbUpgradeService.ensureDatabaseIsUpgradedToCurrentVersion();

        log.info("Insight is at version " + insightBuildVersion + ", changeset " + insightBuildChangeset);
        insightRunMongoService.logStart(new Date(), insightBuildVersion, insightBuildChangeset);

        // Only a running instance answering OK blocks startup; in that case start logs an error
        // and returns normally, without throwing.
        if (!isAlreadyStarted()) {
            messageQueueInitService.initializeMessageBus();
        } else {
            log.error("Could not start application, another instance is already running");
        }
    }

    /**
     * The VM name must begin with "Java HotSpot" and the runtime version with 1.7.0 or 1.8.0. For
     * example, "1.8.0_45-b14" passes and "11.0.2+9" fails. A failure is printed to stderr and
     * thrown, which main turns into exit code 255.
     */
    private void checkJavaRuntimeEnvironment() throws Exception {
        if (!skipJreVerification) {
            log.debug("Verifying JRE");
            String javaName = System.getProperty("java.vm.name");
            String javaVersion = System.getProperty("java.runtime.version");

            String seeDocsMessage = "see the Requirements section of the Insight Installation Guide.";

            if (!javaName.startsWith("Java HotSpot")) {
                String unsupportedJvmMessage = "Unsupported Java Virtual Machine (" + javaName + "): " + seeDocsMessage;

                System.err.println(unsupportedJvmMessage);

                throw new Exception(unsupportedJvmMessage);
            }

            if (!(javaVersion.startsWith("1.7.0") || javaVersion.startsWith("1.8.0"))) {
                String unsupportedVersionMessage = "Unsupported Java Virtual Machine version (" + javaVersion + "): " + seeDocsMessage;

                System.err.println(unsupportedVersionMessage);

                throw new Exception(unsupportedVersionMessage);
            }
        } else {
            log.debug("Skipping JRE verification");
        }
    }

    public void stop() {
        if (log.isDebugEnabled()) {
            log.debug("Stopping application");
        }
        if (isAlreadyStarted()) {
            CommandResponseType responseType = messageSenderService.sendControlMessage(CommandType.STOP);
            if (responseType == CommandResponseType.OK) {
                log.info("Successfully stopped insight");
                // The exit code is recorded before the state is flushed, so a flush failure does
                // not change it.
                applicationState.readyToQuit(0);
                updateConfigAtFinish();
                return;
            } else {
                log.error("Could not stop insight, an error occurred");
            }
        } else {
            log.error("Could not stop application, there is no running instance");
        }
        applicationState.readyToQuit(1);

    }

    public void sendReloadCommandToMainInstance() {
        if (log.isDebugEnabled()) {
            log.debug("Reloading application");
        }
        if (isAlreadyStarted()) {
            // Success here only means the running instance accepted RELOAD; this process then
            // finishes like a stop.
            CommandResponseType responseType = messageSenderService.sendControlMessage(CommandType.RELOAD);
            if (responseType == CommandResponseType.OK) {
                log.info("Insight is reloaded successfully");
                applicationState.readyToQuit(0);
                updateConfigAtFinish();
                return;
            } else {
                log.error("Could not stop insight, an error occurred");
            }
        } else {
            log.error("Could not stop application, there is no running instance");
        }
        applicationState.readyToQuit(1);
    }

    /**
     * Failures are logged and swallowed so that a successful stop or reload still completes.
     */
    private void updateConfigAtFinish() {
        try {
            runService.flushLastHandledMessageId();
        } catch (Exception e) {
            log.error("Failed to persist the Insight state before exiting. Reason: {}", e.getMessage());
            log.debug("Failed to update Insight config before exiting", e);
        }
    }

    /**
     * Any response other than OK counts as no running instance.
     */
    private boolean isAlreadyStarted() {
        return messageSenderService.sendControlMessage(CommandType.PING) == CommandResponseType.OK;
    }

    public ApplicationContext reload() throws Exception {
        // Cleared first; the new context's ApplicationListenerBean sets the flag again when that
        // context refreshes.
        applicationState.setInitialized(false);
        // Message queues and the scheduler of the old context are shut down before the new context
        // starts its own.
        messageQueueInitService.closeAll();
        scheduler.shutdown();
        log.info("The application is being reloaded");
        SpringApplication springApplication = new SpringApplication(Application.class);
        springApplication.setShowBanner(false);
        springApplication.setWebEnvironment(false);
        // Empty arguments: the mode logic in Application.main is not repeated, and the new Main is
        // started directly below.
        final ApplicationContext applicationContext = springApplication.run(new String[]{});
        final Main main = applicationContext.getBean(Main.class);
        main.start();
        return applicationContext;
    }
}
