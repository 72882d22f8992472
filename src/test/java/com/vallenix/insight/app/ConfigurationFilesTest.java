/*
 * Checks how GroovyPropertyConfigurer merges several Groovy sources into one Properties object.
 * The test writes two files into a temporary folder and wires a configurer with beans from the
 * shared daemon. It hands the configurer an ordered list of locations and then checks the
 * flattened string values.
 */
package com.vallenix.insight.app;

import static com.vallenix.insight.InsightDaemon.bean;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/** Job 16: the defaults, the site configuration and config.d, each overriding the earlier, with the profile's block. */
public class ConfigurationFilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the content as UTF-8 into a new file in the rule's folder, which JUnit removes after
     * the test.
     */
    private File file(String name, String content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void laterFilesOverrideEarlierOnesAndTheActiveProfilesBlockApplies() throws Exception {
        // The daemon runs under the test profile, so only the test block's mongo.port of 27018
        // should apply; the production value 1 must be ignored.
        File site = file("config.groovy", "mongo.host = \"db.example\"\nmoab.host = \"moab.example\"\n"
                + "kafka.bootstrap.servers = [\"k1:9092\", \"k2:9092\"]\n"
                + "environments {\n  test { mongo.port = 27018 }\n  production { mongo.port = 1 }\n}\n");
        File dropIn = file("moab.groovy", "moab.host = \"moab.d.example\"\n");
        GroovyPropertyConfigurer configurer = new GroovyPropertyConfigurer(bean(ConversionService.class));
        configurer.setProfileHelper(bean(ProfileHelper.class));
        // Each later location overrides keys from earlier ones, so moab.host ends with the
        // drop-in's value. The last location points at a file that is never created, yet loading
        // must still finish without throwing.
        configurer.setLocations(new Resource[] {new ClassPathResource("config-defaults.groovy"), new FileSystemResource(site),
                new FileSystemResource(dropIn), new FileSystemResource(new File(folder.getRoot(), "missing.groovy"))});

        Properties properties = new Properties();
        configurer.loadProperties(properties);

        // insight.port is set in neither written file, so 5577 must come from the classpath
        // defaults.
        assertEquals("5577", properties.get("insight.port"));
        assertEquals("db.example", properties.get("mongo.host"));
        assertEquals("27018", properties.get("mongo.port"));
        assertEquals("moab.d.example", properties.get("moab.host"));
        // The Groovy list is flattened into a compact string with no space after the comma.
        assertEquals("[\"k1:9092\",\"k2:9092\"]", properties.get("kafka.bootstrap.servers"));
    }
}
