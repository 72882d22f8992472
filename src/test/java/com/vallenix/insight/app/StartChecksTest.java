/*
 * Checks two start-up guards. The logback configuration named by -Dlogging.config is tested by
 * launching Application in separate JVM processes. The JVM check in Main is tested on the shared
 * daemon's bean by toggling its skip flag.
 */
package com.vallenix.insight.app;

import static com.vallenix.insight.InsightDaemon.bean;
import static com.vallenix.insight.InsightDaemon.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 17 and 18: the checks of the logback.groovy given with -Dlogging.config and of the JRE. */
public class StartChecksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Starts Application in a child JVM on the test's own classpath. Standard error is merged into
     * standard output and both go to the given file, so the output can be searched afterwards.
     */
    private Process application(File logback, File output) throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Dlogging.config=" + logback.getAbsolutePath(), "-cp", System.getProperty("java.class.path"), Application.class.getName())
                .redirectErrorStream(true).redirectOutput(output).start();
    }

    private String read(File file) throws Exception {
        // Returns an empty string while the file does not exist, so the polling loop can run
        // before logback creates the log.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test(timeout = 120000)
    public void aValidLogbackGroovyIsAppliedAndOneWithASyntaxErrorStopsTheStartWith255() throws Exception {
        File broken = folder.newFile("broken.groovy");
        // The unclosed block makes the script fail to compile.
        Files.write(broken.toPath(), "appender(\"FILE\", FileAppender) {\n".getBytes(StandardCharsets.UTF_8));
        File brokenOutput = folder.newFile("broken.out");
        Process refused = application(broken, brokenOutput);
        assertTrue(refused.waitFor(60, TimeUnit.SECONDS));
        assertEquals(255, refused.exitValue());
        // The refused process must exit with 255 before it writes the "Starting Application" line.
        assertFalse(read(brokenOutput).contains("Starting Application"));

        File log = new File(folder.getRoot(), "insight.log");
        File valid = folder.newFile("logback.groovy");
        Files.write(valid.toPath(), ("import ch.qos.logback.classic.encoder.PatternLayoutEncoder\n"
                + "import ch.qos.logback.core.FileAppender\n"
                + "import static ch.qos.logback.classic.Level.INFO\n"
                + "appender(\"FILE\", FileAppender) {\n  file = \"" + log.getAbsolutePath() + "\"\n"
                + "  encoder(PatternLayoutEncoder) { pattern = \"CONFIGURED %msg%n\" }\n}\nroot(INFO, [\"FILE\"])\n")
                .getBytes(StandardCharsets.UTF_8));
        Process started = application(valid, folder.newFile("valid.out"));
        try {
            // The pattern prefixes every message with CONFIGURED, so finding that prefix in the
            // configured file proves the given logback.groovy took effect. The loop only stops
            // early through the test timeout.
            while (!read(log).contains("CONFIGURED Starting Application")) {
                Thread.sleep(200);
            }
        } finally {
            // Kills the child and waits for it even when the loop ends by timeout, so no child JVM
            // outlives the test.
            started.destroyForcibly().waitFor();
        }
    }

    @Test
    public void aJvmOtherThanHotSpot7Or8IsRefusedUnlessTheCheckIsSkipped() throws Exception {
        // Clearing skipJreVerification turns the check on, and start must then throw the
        // unsupported-JVM message. The finally block restores the flag because this bean belongs
        // to the daemon that other tests share.
        Main main = bean(Main.class);
        set(main, "skipJreVerification", false);
        try {
            main.start();
            fail("started on " + System.getProperty("java.vm.name") + " " + System.getProperty("java.runtime.version"));
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unsupported Java Virtual Machine"));
        } finally {
            set(main, "skipJreVerification", true);
        }
    }
}
