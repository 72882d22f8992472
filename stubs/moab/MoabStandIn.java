// Stand-in for Moab, the workload manager that feeds Insight. Not part of Insight: it plays Moab's side of the protocol
// Insight's code speaks, pushes messages read from files and keeps Moab's own MongoDB database (collections job and node).
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.zeromq.ZMQ;

public class MoabStandIn {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}[+-]\\d{4}");
    private static final Pattern NOW = Pattern.compile("@now([-+]\\d+)?@");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final ZMQ.Context ZMQ_CONTEXT = ZMQ.context(1);
    private static final Map<String, String> OPTIONS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        OPTIONS.put("insight", "localhost:5577");
        OPTIONS.put("data-port", "5574");
        OPTIONS.put("reliability-port", "5575");
        OPTIONS.put("mongo", "localhost:27017");
        OPTIONS.put("database", "moab");
        OPTIONS.put("key", "");
        List<String> arguments = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                OPTIONS.put(args[i].substring(2), args[++i]);
            } else {
                arguments.add(args[i]);
            }
        }
        if (!arguments.isEmpty() && arguments.get(0).equals("request")) {
            System.out.println(request(arguments.get(1)));
            System.exit(0);
        }

        List<String> messages = new ArrayList<>();
        for (String file : arguments) {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    messages.add(withDatesOfNow(line));
                }
            }
        }
        keepMoabDatabase(messages);

        ZMQ.Socket data = ZMQ_CONTEXT.socket(ZMQ.PUSH);
        data.bind("tcp://*:" + OPTIONS.get("data-port"));
        ZMQ.Socket reliability = ZMQ_CONTEXT.socket(ZMQ.REP);
        reliability.bind("tcp://*:" + OPTIONS.get("reliability-port"));
        System.out.println("Moab stand-in: " + messages.size() + " messages, data port " + OPTIONS.get("data-port")
                + ", reliability port " + OPTIONS.get("reliability-port"));

        sendUnhandled(data, messages);
        while (true) {
            String handledMessageRequest = decrypt(reliability.recvStr());
            System.out.println("Reliability request: " + handledMessageRequest);
            reliability.send(encrypt(JSON.writeValueAsString(envelope("handledMessageRequestResponse",
                    map("message", "The handled message ID will be requested")))));
            sendUnhandled(data, messages);
        }
    }

    /** Asks Insight for the last message it handled and pushes the messages after it. */
    private static void sendUnhandled(ZMQ.Socket data, List<String> messages) throws Exception {
        String reply = request(JSON.writeValueAsString(envelope("handledMessage", new HashMap<String, Object>())));
        if (reply == null) {
            System.out.println("Insight does not answer; waiting for its handledMessageRequest");
            return;
        }
        long handled = Long.parseLong(String.valueOf(body(reply).get("messageId")));
        int sent = 0;
        for (String message : messages) {
            if (Long.parseLong(String.valueOf(JSON.readValue(message, Map.class).get("messageId"))) > handled) {
                data.send(encrypt(message));
                sent++;
            }
        }
        System.out.println("Insight handled messages up to " + handled + "; sent " + sent);
    }

    /** Sends one message to Insight's control port; returns the reply, or null after 5 seconds. */
    private static String request(String message) throws Exception {
        ZMQ.Socket socket = ZMQ_CONTEXT.socket(ZMQ.REQ);
        try {
            socket.setReceiveTimeOut(5000);
            socket.connect("tcp://" + OPTIONS.get("insight"));
            socket.send(encrypt(message));
            String reply = socket.recvStr();
            return reply == null ? null : decrypt(reply);
        } finally {
            socket.setLinger(0);
            socket.close();
        }
    }

    /** Upserts by name the body of each job and node message, with its date strings as dates, as Moab does. */
    private static void keepMoabDatabase(List<String> messages) throws Exception {
        String[] mongo = OPTIONS.get("mongo").split(":");
        DB db = new MongoClient(mongo[0], Integer.parseInt(mongo[1])).getDB(OPTIONS.get("database"));
        for (String message : messages) {
            Map<String, Object> parsed = JSON.readValue(message, Map.class);
            Object type = parsed.get("messageType");
            if ("job".equals(type) || "node".equals(type)) {
                Map<String, Object> body = (Map<String, Object>) withDates(parsed.get("body"));
                db.getCollection((String) type).update(new BasicDBObject("name", body.get("name")), new BasicDBObject(body), true, false);
            }
        }
    }

    private static Object withDates(Object value) throws Exception {
        if (value instanceof String && DATE.matcher((String) value).matches()) {
            return new SimpleDateFormat(DATE_FORMAT).parse((String) value);
        } else if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                entry.setValue(withDates(entry.getValue()));
            }
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                list.set(i, withDates(list.get(i)));
            }
        }
        return value;
    }

    /** Replaces @now@, @now-SECONDS@ and @now+SECONDS@ with the date of now, less or plus the seconds. */
    private static String withDatesOfNow(String line) {
        Matcher matcher = NOW.matcher(line);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            long seconds = matcher.group(1) == null ? 0 : Long.parseLong(matcher.group(1));
            matcher.appendReplacement(result, new SimpleDateFormat(DATE_FORMAT).format(new Date(System.currentTimeMillis() + seconds * 1000)));
        }
        return matcher.appendTail(result).toString();
    }

    private static Map<String, Object> envelope(String messageType, Map<String, Object> body) {
        Map<String, Object> envelope = map("messageType", messageType);
        envelope.put("messageId", String.valueOf(System.currentTimeMillis()));
        envelope.put("senderId", "moab");
        envelope.put("body", body);
        return envelope;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private static Map<String, Object> body(String message) throws Exception {
        return (Map<String, Object>) JSON.readValue(message, Map.class).get("body");
    }

    /** With --key (messageQueue.secretKey): AES/CBC, the MD5 of the key as initialization vector, base64 encoded. */
    private static String encrypt(String text) throws Exception {
        return OPTIONS.get("key").isEmpty() ? text
                : Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String decrypt(String text) throws Exception {
        return OPTIONS.get("key").isEmpty() ? text
                : new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        byte[] key = Base64.getDecoder().decode(OPTIONS.get("key"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(MessageDigest.getInstance("MD5").digest(key)));
        return cipher;
    }
}
