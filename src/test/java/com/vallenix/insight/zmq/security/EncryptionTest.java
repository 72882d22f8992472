/*
 * Tests MessageSecurityService in two ways. First, the running daemon's bean is given a key
 * through reflection, to check encrypted and plaintext traffic on the data and control channels.
 * Second, a fresh instance is used for checkValidKey and decryptMessage's refusals. crypt from
 * InsightDaemon encrypts or decrypts a string with a key.
 */
package com.vallenix.insight.zmq.security;

import static com.vallenix.insight.InsightDaemon.INSIGHT;
import static com.vallenix.insight.InsightDaemon.bean;
import static com.vallenix.insight.InsightDaemon.crypt;
import static com.vallenix.insight.InsightDaemon.date;
import static com.vallenix.insight.InsightDaemon.message;
import static com.vallenix.insight.InsightDaemon.push;
import static com.vallenix.insight.InsightDaemon.request;
import static com.vallenix.insight.InsightDaemon.set;
import static com.vallenix.insight.InsightDaemon.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.util.JsonUtils;
import com.vallenix.insight.zmq.DataMessagesTest;
import com.mongodb.BasicDBObject;

import javax.crypto.Cipher;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/** Job 14: message encryption with messageQueue.secretKey. */
public class EncryptionTest {

    /**
     * The base64 key both tests use; checkValidKey accepts it.
     */
    private static final String KEY = "YWJjZGVmZ2hpamtsbW5vcA==";

    @Test
    public void withAKeyEncryptedMessagesAreAcceptedOnBothChannelsRepliesEncryptedAndPlaintextRefused() throws Exception {
        // The shared daemon bean is changed in place, so the finally block restores the setting
        // for the tests that follow.
        MessageSecurityService security = bean(MessageSecurityService.class);
        set(security, "secretKey", KEY);
        try {
            // Of the two node messages, only the encrypted node201 is stored; the plaintext
            // node200 is dropped.
            push(message("node", 200, DataMessagesTest.node("node200", "Idle", date(-1))),
                    crypt(Cipher.ENCRYPT_MODE, KEY, message("node", 201, DataMessagesTest.node("node201", "Idle", date(-1)))));
            waitFor(INSIGHT, "nodes", "name", "node201");
            assertNull(INSIGHT.getCollection("nodes").findOne(new BasicDBObject("name", "node200")));

            // The reply to an encrypted PING is itself encrypted and decrypts to code 0.
            String reply = request(crypt(Cipher.ENCRYPT_MODE, KEY, message("control", 0, "{\"command\":\"PING\"}")));
            assertEquals(0, MapUtils.safeGetMap(JsonUtils.toMap(crypt(Cipher.DECRYPT_MODE, KEY, reply)), "body").get("code"));
            // A plaintext request is refused with code 2, and the refusal still comes back
            // encrypted.
            String refusal = request(message("control", 0, "{\"command\":\"PING\"}"));
            assertEquals(2, MapUtils.safeGetMap(JsonUtils.toMap(crypt(Cipher.DECRYPT_MODE, KEY, refusal)), "body").get("code"));
        } finally {
            set(security, "secretKey", "");
        }
    }

    @Test
    public void theKeyIsCheckedAtStartAndMessagesMustMatchWhetherAKeyIsSet() throws Exception {
        // A fresh instance is not built by Spring, so its log field gets no @Log injection and is
        // set by hand.
        MessageSecurityService security = new MessageSecurityService();
        set(security, "log", LoggerFactory.getLogger(MessageSecurityService.class));
        // Refusal cases: a string that is not base64, a key equal to the example key, and a key
        // that decodes to 8 bytes.
        assertRefused(security, "not a base64 key!", "not a base64 encoded string");
        assertRefused(security, "MDEyMzQ1Njc4OTAxMjM0NQ==", "must be different than the example");
        assertRefused(security, "MDEyMzQ1Njc=", "must be exactly 16 bytes, but is 8 bytes");

        set(security, "secretKey", KEY);
        security.checkValidKey();
        // An encrypted "{}" round-trips through decryptMessage.
        assertEquals("{}", security.decryptMessage(crypt(Cipher.ENCRYPT_MODE, KEY, "{}")));
        try {
            // With a key set, plaintext raises KeyConfiguredButMessageNotEncodedException.
            security.decryptMessage("{\"messageType\":\"control\"}");
            fail("plaintext accepted while a key is set");
        } catch (KeyConfiguredButMessageNotEncodedException expected) {
            // refused
        }
        set(security, "secretKey", "");
        try {
            // With the key cleared, an encrypted message raises MessageEncodedWithNoKeyException.
            security.decryptMessage(crypt(Cipher.ENCRYPT_MODE, KEY, "{}"));
            fail("an encrypted message accepted with no key");
        } catch (MessageEncodedWithNoKeyException expected) {
            // refused
        }
    }

    /**
     * Any RuntimeException counts as a refusal if its message contains the reason; that message
     * also becomes the assertion text.
     */
    private void assertRefused(MessageSecurityService security, String key, String reason) throws Exception {
        set(security, "secretKey", key);
        try {
            security.checkValidKey();
            fail("key accepted: " + key);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }
}
