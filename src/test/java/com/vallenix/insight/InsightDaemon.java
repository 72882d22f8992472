package com.vallenix.insight;

import static org.junit.Assert.fail;

import com.vallenix.insight.app.Application;
import com.vallenix.insight.app.Main;
import com.vallenix.insight.app.ProfileHelper;
import com.vallenix.insight.util.DateHelper;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.zeromq.ZMQ;

/**
 * Runs Insight in the test JVM the way Application.main joins it, against an in-process MongoDB on the configured
 * port, and holds Moab's ends of the sockets: the data channel (PUSH) and the reliability port (REP).
 */
public final class InsightDaemon {

    public static final DB INSIGHT;
    public static final DB MOAB;
    /** The requests Insight sent to Moab's reliability port. */
    public static final List<String> RELIABILITY_REQUESTS = new CopyOnWriteArrayList<>();

    private static final ZMQ.Context ZMQ_CONTEXT = ZMQ.context(1);
    private static final ZMQ.Socket MOAB_DATA = ZMQ_CONTEXT.socket(ZMQ.PUSH);
    private static ConfigurableApplicationContext daemon;

    static {
        // This block runs once per JVM, so every test class shares this in-memory server, these
        // sockets and one daemon. The profile is set first because the daemon reads it when its
        // context is built.
        System.setProperty(ProfileHelper.ACTIVE_PROFILE_PROPERTY, "test");
        System.setProperty("insight.skip.jre.verification", "true");
        // Binding the in-memory server to MongoDB's default port lets the daemon reach it through
        // its own configuration, with no external database.
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", 27017);
        MongoClient client = new MongoClient("localhost", 27017);
        INSIGHT = client.getDB("insight");
        MOAB = client.getDB("moab");
        // The daemon connects to this end. push() starts the daemon before sending, so a peer is
        // connected when messages go out.
        MOAB_DATA.bind("tcp://*:5574");
        // Stands in for Moab's reliability port. A REP socket must alternate receive and send, so
        // every request gets the same OK reply, recorded before it is answered.
        Thread reliability = new Thread() {
            @Override
            public void run() {
                // The socket is created and used only on this thread, as ZeroMQ sockets are not
                // shared between threads.
                ZMQ.Socket socket = ZMQ_CONTEXT.socket(ZMQ.REP);
                socket.bind("tcp://*:5575");
                while (true) {
                    RELIABILITY_REQUESTS.add(socket.recvStr());
                    socket.send("{\"messageType\":\"handledMessageRequestResponse\",\"body\":{\"message\":\"OK\"}}");
                }
            }
        };
        // A daemon thread, so the endless loop does not keep the JVM alive after the tests finish.
        reliability.setDaemon(true);
        reliability.start();
    }

    private InsightDaemon() {
    }

    /** The running daemon, started when none runs. */
    public static synchronized ConfigurableApplicationContext daemon() throws Exception {
        // Started lazily and only once. The methods are synchronized so that concurrent callers
        // cannot start two daemons.
        if (daemon == null) {
            daemon = context(false);
            daemon.getBean(Main.class).start();
        }
        return daemon;
    }

    /**
     * After Main.reload builds a new context, tests register it here so that close() closes the
     * instance that is actually running.
     */
    public static synchronized void replaced(ConfigurableApplicationContext runningDaemon) {
        daemon = runningDaemon;
    }

    /** Closes the running daemon, if any. */
    public static synchronized void close() {
        if (daemon != null) {
            daemon.close();
            daemon = null;
        }
    }

    public static <T> T bean(Class<T> type) throws Exception {
        return daemon().getBean(type);
    }

    /** A context as Application.main builds it; with stop, as the stop and reload clients build it. */
    public static ConfigurableApplicationContext context(boolean stop) {
        return context(stop, "test");
    }

    public static ConfigurableApplicationContext context(boolean stop, String profile) {
        // The profile is read while the context starts. The finally block restores "test" even
        // when startup throws, so later contexts never inherit another profile.
        System.setProperty(ProfileHelper.ACTIVE_PROFILE_PROPERTY, profile);
        if (stop) {
            ProfileHelper.setStopProfile();
        }
        try {
            SpringApplication springApplication = new SpringApplication(Application.class);
            springApplication.setShowBanner(false);
            springApplication.setWebEnvironment(false);
            return springApplication.run();
        } finally {
            System.setProperty(ProfileHelper.ACTIVE_PROFILE_PROPERTY, "test");
        }
    }

    /** Pushes messages on Moab's data channel. */
    public static void push(String... messages) throws Exception {
        // Starts the daemon first so the data channel has a receiver.
        daemon();
        for (String message : messages) {
            MOAB_DATA.send(message);
        }
    }

    /** Sends a request to Insight's control port and returns the reply, or null after 5 seconds. */
    public static String request(String message) throws Exception {
        daemon();
        ZMQ.Socket socket = ZMQ_CONTEXT.socket(ZMQ.REQ);
        try {
            // Without a timeout, recvStr would block forever when nothing answers. With one, it
            // returns null after 5000 ms.
            socket.setReceiveTimeOut(5000);
            socket.connect("tcp://localhost:5577");
            socket.send(message);
            return socket.recvStr();
        } finally {
            // Linger 0 lets close drop an unsent request at once instead of waiting for an absent
            // peer.
            socket.setLinger(0);
            socket.close();
        }
    }

    /**
     * messageId is sent as a JSON string. body is inserted as is and must itself be valid JSON.
     */
    public static String message(String type, long messageId, String body) {
        return "{\"messageId\":\"" + messageId + "\",\"messageType\":\"" + type + "\",\"senderId\":\"moab\",\"body\":" + body + "}";
    }

    /** A date as Moab writes it, the given seconds from now. */
    public static String date(long secondsFromNow) {
        // Negative values give past dates; for example, date(-5) is five seconds ago.
        return DateHelper.format(new Date(System.currentTimeMillis() + secondsFromNow * 1000));
    }

    /** Waits up to 15 seconds for a document matching the query (given as key, value pairs). */
    public static DBObject waitFor(DB db, String collection, Object... query) throws InterruptedException {
        BasicDBObject filter = new BasicDBObject();
        // The query alternates String keys and values. A non-String key throws ClassCastException,
        // and an odd length throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < query.length; i += 2) {
            filter.put((String) query[i], query[i + 1]);
        }
        // 150 tries at 100 ms each make the 15 seconds.
        for (int tries = 0; tries < 150; tries++) {
            DBObject found = db.getCollection(collection).findOne(filter);
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        fail("Nothing in " + collection + " matches " + filter);
        // Never reached, because fail throws; the return only satisfies the compiler.
        return null;
    }

    /** Waits up to 15 seconds for the condition. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int tries = 0; tries < 150; tries++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Timed out waiting until " + what);
    }

    /** Sets a field of a bean, as its configuration would. */
    public static void set(Object target, String fieldName, Object value) throws Exception {
        // getDeclaredField sees only the class's own fields, so the search walks up the
        // superclasses. The most derived declaration wins.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    /** Moab's side of the message encryption: AES/CBC with the MD5 of the key as initialization vector, base64 encoded. */
    public static String crypt(int mode, String base64Key, String text) throws Exception {
        byte[] key = Base64.decodeBase64(base64Key);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is derived from the key, so the same key and text always give the same
        // ciphertext. MD5 yields 16 bytes, the AES block size. The decoded key must be 16, 24 or
        // 32 bytes.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(MessageDigest.getInstance("MD5").digest(key)));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.encodeBase64String(cipher.doFinal(text.getBytes("UTF-8")));
        }
        // Any mode other than ENCRYPT_MODE is treated as decryption of base64 text.
        return new String(cipher.doFinal(Base64.decodeBase64(text)), "UTF-8");
    }
}
