/*
 * Boots the Spring application in the mode named by the first argument and defines the shared
 * beans: a property configurer that layers Groovy config files, a JSON mapper, a conversion
 * service, worker pools and a scheduler. main validates the logback file and sets the profile
 * system property before the context is built, then hands control to Main for the chosen mode.
 * After that it keeps taking commands from ApplicationState, swapping in a new context on RELOAD,
 * until STOP arrives. It then exits with the code held by ApplicationState, or with 255 if
 * anything is thrown.
 */
package com.vallenix.insight.app;

import com.vallenix.insight.app.conversion.ListToStringConverter;
import com.vallenix.insight.logging.LoggerPostProcessor;
import com.vallenix.insight.util.ApplicationState;
import com.vallenix.insight.util.ExceptionHandler;
import com.vallenix.insight.util.LogbackFileProvider;
import com.vallenix.insight.util.NullExceptionHandler;
import com.vallenix.insight.util.SimpleExceptionHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import groovy.lang.GroovyShell;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.groovy.control.CompilationFailedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Main launcher of Insight app.
 */
@Configuration
@EnableAutoConfiguration
@EnableAsync
@EnableScheduling
@ComponentScan("com.vallenix")
public class Application {

    /**
     * Pattern used by the JSON mapper for dates: milliseconds after a literal dot, then a numeric
     * zone offset such as +0000.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
    private static final String CONFIG_DEFAULTS_FILE = "config-defaults.groovy";
    /**
     * Read after the bundled defaults, so its keys override them. Files in the directory below are
     * read later still and override both.
     */
    private static final String EXTERNAL_APP_CONFIG_FILE = "/opt/insight/etc/config.groovy";
    private static final String EXTERNAL_APP_CONFIG_DIR = "/opt/insight/etc/config.d";
    /**
     * Exit code for any Throwable that escapes main, including failed logback validation and
     * unsupported commands.
     */
    private static final int UNKNOWN_PROBLEM_CODE = 255;
    private static final Logger LOGGER = LoggerFactory.getLogger(Application.class);
    private static final int SQL_CACHE_LIMIT = 1024;

    /**
     * Replaced on each reload, so code that looks beans up through this field gets the newest
     * context.
     */
    private static ApplicationContext currentApplicationContext;

    /**
     * Static because the returned configurer is a bean factory post-processor, which must exist
     * before the configuration class itself is instantiated.
     */
    @Bean
    public static GroovyPropertyConfigurer groovyPropertyConfigurer(
            ProfileHelper profileHelper,
            ConversionService conversionService) {
        // Resources are listed from lowest to highest priority: loadProperties puts each file's
        // keys into one Properties object, so a later file overwrites an earlier one.
        GroovyPropertyConfigurer propertyConfigurer = new GroovyPropertyConfigurer(conversionService);

        List<Resource> resources = new ArrayList<>();
        // General priority of resource fetching is: first is processed = min priority, last is processed = max priority.
        resources.add(new ClassPathResource(CONFIG_DEFAULTS_FILE));
        resources.add(new FileSystemResource(EXTERNAL_APP_CONFIG_FILE));

        File configurationDir = new File(EXTERNAL_APP_CONFIG_DIR);
        if (configurationDir.exists() && configurationDir.isDirectory()) {
            File[] configFileList = configurationDir.listFiles(new GroovyFilesFilter());
            // listFiles returns null on an I/O error; an empty array keeps the loop below safe.
            if (configFileList == null) {
                configFileList = new File[0];
            }
            // File sorts by pathname string, so later names win: "10-a.groovy" sorts before
            // "2-b.groovy" and its values are overridden by it.
            Arrays.sort(configFileList);
            for (File configFile : configFileList) {
                resources.add(new FileSystemResource(configFile));
            }
        }

        propertyConfigurer.setLocations(resources.toArray(new Resource[0]));
        propertyConfigurer.setProfileHelper(profileHelper);

        return propertyConfigurer;
    }

    @Bean
    public static LoggerPostProcessor loggerPostProcessor() {
        return new LoggerPostProcessor();
    }

    @Bean
    public ObjectMapper createJsonMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setDateFormat(new SimpleDateFormat(DATE_FORMAT));
        return objectMapper;
    }

    @Bean
    public ConversionService conversionService(ObjectMapper jsonMapper) {
        DefaultConversionService service = new DefaultConversionService();
        // Lets the property configurer turn Groovy lists into JSON strings instead of calling
        // toString on them.
        service.addConverter(List.class, String.class, new ListToStringConverter(jsonMapper));
        return service;
    }

    @Bean(name = "zmqWorker")
    public ThreadPoolTaskExecutor zmqWorkerExecutor(@Value("${worker.count}") int workerCount) {
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        taskExecutor.setCorePoolSize(workerCount);
        taskExecutor.setMaxPoolSize(workerCount);
        taskExecutor.setThreadNamePrefix("ZmqWorker-");
        return taskExecutor;
    }

    @Bean(name = "parserExecutor")
    public ThreadPoolTaskExecutor parserExecutor(@Value("${parser.count}") int parserCount) {
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        taskExecutor.setCorePoolSize(parserCount);
        taskExecutor.setMaxPoolSize(parserCount);
        taskExecutor.setThreadNamePrefix("MessageParser-");
        return taskExecutor;
    }

    /**
     * Exactly one ExceptionHandler bean exists per run: this one outside the production profile,
     * the null one inside it.
     */
    @Bean
    @Profile("!production")
    public ExceptionHandler createExceptionHandler() {
        return new SimpleExceptionHandler();
    }

    @Bean
    @Profile("production")
    public ExceptionHandler nullExceptionHandler() {
        return new NullExceptionHandler();
    }

    /**
     * Not created under the stop profile, which stop and reload modes add. Only a START run
     * therefore marks the application initialized when its context refreshes.
     */
    @Bean
    @Profile("!stop")
    public ApplicationListenerBean createApplicationListenerBean() {
        return new ApplicationListenerBean();
    }

    @Bean
    public ThreadPoolTaskScheduler scheduler() {
        ThreadPoolTaskScheduler executor = new ThreadPoolTaskScheduler();
        // Two scheduler threads. Main.reload shuts this scheduler down before building a new
        // context.
        executor.setPoolSize(2);
        executor.setThreadNamePrefix("Scheduled-");
        return executor;
    }

    /**
     * Main method which is used to boot spring boot application.
     *
     * @param args application arguments. Only one argument is supported now and
     *             matches one of mode of application run.
     *
     */
    public static void main(String[] args) {
        try {
            // Runs before Spring starts, so a logback file with syntax errors ends the process
            // with exit code 255.
            validateLogbackFile();
            ApplicationMode applicationMode = getMode(args);

            // Has to happen before run: Spring reads spring.profiles.active from system properties
            // while it builds the context.
            setProfile(applicationMode);

            SpringApplication springApplication = new SpringApplication(Application.class);
            springApplication.setShowBanner(false);
            springApplication.setWebEnvironment(false);

            currentApplicationContext = springApplication.run(args);

            Main main = currentApplicationContext.getBean(Main.class);
            // In START mode this brings up the message bus; in STOP and RELOAD modes it only sends
            // a control message to the running instance.
            launchApp(main, applicationMode);

            // wait for stop signal in case application is successfully launched
            waitFinishing();

            ApplicationState applicationState = currentApplicationContext.getBean(ApplicationState.class);
            // Takes the code stored in the current context's ApplicationState, which may be a
            // context built by a reload.
            int exitCode = applicationState.getExitCode().get();
            System.exit(exitCode);
        } catch (Throwable t) {
            LOGGER.error("There was a problem while starting the application", t);
            System.exit(UNKNOWN_PROBLEM_CODE);
        }
    }

    /**
     * ApplicationState is looked up again on every pass because a RELOAD replaces
     * currentApplicationContext, and the old context's bean would no longer be the live one.
     */
    private static void waitFinishing() throws InterruptedException, Exception {
        ApplicationState.ApplicationCommand command = null;
        while (command != ApplicationState.ApplicationCommand.STOP) {
            ApplicationState applicationState = currentApplicationContext.getBean(ApplicationState.class);
            command = applicationState.waitNextCommand();
            executeCommand(command);
        }
    }

    /**
     * STOP does nothing here; the loop in waitFinishing ends because the command equals STOP. Any
     * other command throws, which main turns into exit code 255.
     */
    private static void executeCommand(ApplicationState.ApplicationCommand applicationCommand) throws Exception {
        switch (applicationCommand) {
            case RELOAD:
                // Reloading is a combination of "stop" and "start" commands, executed inside one JVM.
                Main main = currentApplicationContext.getBean(Main.class);
                // Main.reload returns the new context, so later lookups reach the new beans.
                currentApplicationContext = main.reload();
                break;
            case STOP:
                break;
            default:
                throw new RuntimeException("Design error: unsupported command is given: " + applicationCommand);
        }
    }

    /**
     * Maps each mode onto one Main entry point.
     */
    private static void launchApp(Main main, ApplicationMode applicationMode) throws Exception {
        switch (applicationMode) {
            case START: main.start(); break;
            case STOP: main.stop(); break;
            case RELOAD: main.sendReloadCommandToMainInstance(); break;
            default: break;
        }
    }

    /**
     * RELOAD also gets the stop profile, because in that mode this process only signals the
     * running instance and must not act as a full instance itself.
     */
    private static void setProfile(ApplicationMode applicationMode) {
        // add stop profile to default profile in case we want to stop application.
        if (applicationMode == ApplicationMode.STOP || applicationMode == ApplicationMode.RELOAD) {
            ProfileHelper.setStopProfile();
        } else {
            ProfileHelper.setDefaultProfile();
        }
    }

    /**
     * The file is only parsed and never run. A missing logging.config option, reported here as
     * IllegalStateException, and an unreadable file are just logged and startup goes on. A syntax
     * error is rethrown.
     */
    private static void validateLogbackFile() {
        String pathToLogback = null;
        try {
            LogbackFileProvider fileProvider = new LogbackFileProvider();
            pathToLogback = fileProvider.getPathToLogbackFile();
            File file = new File(pathToLogback);
            GroovyShell groovyShell = new GroovyShell();
            groovyShell.parse(file);
        } catch (IllegalStateException e) {
            LOGGER.debug("Unable to validate logback.groovy. No -Dlogging.config JVM option was given.");
        } catch (IOException e) {
            LOGGER.info("Unable to validate logback configuration file. Provided file ({}) is not accessible.",
                    pathToLogback);
        } catch (CompilationFailedException e) {
            LOGGER.error(
                    "logback file (found at {}) has syntax errors and could not be applied." +
                            " Default logging options will be used instead.",
                    pathToLogback);
            LOGGER.error("Error details: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the first argument counts, compared exactly and case-sensitively: "stop" gives STOP,
     * while "Stop", "" or no arguments give START.
     */
    private static ApplicationMode getMode(String[] args) {
        String command = args.length > 0 ? args[0] : "";
        ApplicationMode applicationMode;

        if (command.equals("stop")) {
            applicationMode = ApplicationMode.STOP;
        } else if (command.equals("reload")) {
            applicationMode = ApplicationMode.RELOAD;
        } else {
            // default mode - run it
            applicationMode = ApplicationMode.START;
        }
        return applicationMode;
    }

    public enum ApplicationMode {
        START, STOP, RELOAD;
    }

    /**
     * Suffix check is case-sensitive, so "extra.GROOVY" in config.d is ignored.
     */
    private static class GroovyFilesFilter implements FilenameFilter {
        private static final String GROOVY_EXT = ".groovy";

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(GROOVY_EXT);
        }
    }
}
