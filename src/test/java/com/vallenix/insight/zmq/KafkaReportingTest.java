package com.vallenix.insight.zmq;

import static com.vallenix.insight.InsightDaemon.date;
import static com.vallenix.insight.InsightDaemon.message;
import static org.junit.Assert.assertTrue;

import com.vallenix.insight.InsightDaemon;
import com.vallenix.insight.app.ProfileHelper;
import com.vallenix.insight.data.service.JobService;
import com.vallenix.insight.util.JsonUtils;

import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.Assume;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/** Job 15: with kafka.enabled, outside the test profile, reporting messages arrive on the Kafka topic. */
public class KafkaReportingTest {

    @Test(timeout = 120000)
    public void aCompletedJobArrivesOnTheTopic() throws Exception {
        try {
            // Only checks that something accepts a connection on the port; a failure makes Assume
            // mark the test skipped rather than failed.
            new Socket("127.0.0.1", 9092).close();
        } catch (Exception e) {
            Assume.assumeTrue("no Kafka broker answers on 127.0.0.1:9092 (stubs/kafka/run)", false);
        }
        // A topic and consumer group unique to each run keep records of earlier runs out.
        String topic = "insight-test-" + System.currentTimeMillis();
        System.setProperty("kafka.enabled", "true");
        System.setProperty("kafka.bootstrap.servers", "127.0.0.1:9092");
        System.setProperty("kafka.topic", topic);
        ConfigurableApplicationContext reporting = InsightDaemon.context(false, ProfileHelper.DEFAULT_PROFILE);
        Properties consumerProperties = new Properties();
        consumerProperties.put("bootstrap.servers", "127.0.0.1:9092");
        consumerProperties.put("group.id", topic);
        // earliest makes the consumer read records written before it subscribed, because the job
        // is saved first.
        consumerProperties.put("auto.offset.reset", "earliest");
        consumerProperties.put("key.deserializer", "org.apache.kafka.common.serialization.IntegerDeserializer");
        consumerProperties.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        KafkaConsumer<Integer, String> consumer = new KafkaConsumer<>(consumerProperties);
        try {
            String dates = "\"startDate\":\"" + date(-600) + "\",\"completedDate\":\"" + date(-60) + "\",\"lastUpdatedDate\":\"" + date(-60) + "\"";
            // saveJob is given the whole message envelope (ID 210), not only the job body.
            reporting.getBean(JobService.class).saveJob(JsonUtils.toMap(message("job", 210, DataMessagesTest.job("Moab.210", "Completed", dates))));

            consumer.subscribe(Arrays.asList(topic));
            boolean arrived = false;
            // The loop has no other exit than the record arriving, so a message that never arrives
            // ends the test through the 120000 ms timeout.
            while (!arrived) {
                for (ConsumerRecord<Integer, String> record : consumer.poll(1000)) {
                    arrived |= record.value().contains("\"messageType\":\"job\"") && record.value().contains("\"name\":\"Moab.210\"");
                }
            }
            assertTrue(arrived);
        } finally {
            consumer.close();
            reporting.close();
            // The properties are cleared so later contexts in the same JVM start with Kafka
            // reporting off.
            System.clearProperty("kafka.enabled");
            System.clearProperty("kafka.bootstrap.servers");
            System.clearProperty("kafka.topic");
        }
    }
}
