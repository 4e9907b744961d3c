/*
 * Tests EventTracker's message queues against an in-memory record store that a proxy MicroEmulator
 * supplies before each test. Messages are either written straight into RMS in the tracker's own
 * layouts or made through trackEvent and tick. The tests then check upload, the server's
 * acknowledgement, failures, a full store and 409 conflicts. Uploads go to a stub server run as a
 * separate Java process on a free local port. Private fields such as the queues and state are read
 * and set by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class EventTrackerTest {

    /**
     * A do-nothing MIDlet, passed only because the tracker's constructor takes one.
     */
    private final MIDlet midlet = new MIDlet() {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    };

    /** The bytes a record may take; a record past it finds the store full. */
    private int space = Integer.MAX_VALUE;

    /** Each test gets empty RMS, held in memory. */
    @Before
    public void emptyRms() {
        // Reports the test's space field as the free size, so a test can make any save find the
        // store full.
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return space;
            }
        };
        // Each call to the proxy returns the in-memory manager for getRecordStoreManager and null
        // for every other method; a new manager per test means each test starts with no stores.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, (proxy, method, args) ->
                        method.getName().equals("getRecordStoreManager") ? rms : null));
    }

    @Test
    public void uploadSendsStoredMessagesToTheServerAndEmptiesTheQueue() throws Exception {
        // Both messages are stored with id -1, and the server later sees them as pkg_id 0 and 1,
        // in queue order.
        storeMessages("tracking_data1", new int[] { -1, -1 }, "{\"e\":\"first\"}", "{\"e\":\"second\"}");
        int port = freePort();
        Process server = startServer(port);
        try {
            EventTracker tracker = new EventTracker(midlet, "http://localhost:" + port + "/config", "test");
            String held = upload(tracker, port);
            assertEquals("[]", describe(queue(tracker, "pendingMessages")));
            assertTrue(held, held.contains("\"pkg_id\":\"0\"") && held.contains("\"events\":[{\"e\":\"first\"}]"));
            assertTrue(held, held.contains("\"pkg_id\":\"1\"") && held.contains("\"events\":[{\"e\":\"second\"}]"));
        } finally {
            server.destroy();
        }
    }

    /** The game's level start and level clear, played while the server is down, are sent on the next start. */
    @Test
    public void aPlayedLevelsEventsAreKeptInRmsAndSentOnTheNextStart() throws Exception {
        GameLoopTest.startDevice();
        // The in-memory RMS is installed again after the device has started.
        emptyRms();
        // No server listens on this port yet, so the events played below stay queued.
        int port = freePort();
        String config = "http://localhost:" + port + "/config";
        GameMIDlet.tracker = new EventTracker(midlet, config, "test");
        Game.start();
        // Ten frames advance the clock, the tracker and the game in the order the canvas uses.
        for (int frame = 0; frame < 10; frame++) {
            GameCanvas.tick(GameCanvas.FRAME_MS);
            GameMIDlet.tracker.tick(GameCanvas.FRAME_MS);
            Game.update();
        }
        Game.onLevelEnd();
        GameMIDlet.tracker.tick(GameCanvas.FRAME_MS);
        // Writes the queues to RMS, from which the next tracker, made once the server is up, reads
        // and sends them.
        GameMIDlet.tracker.flushOnExit();
        GameMIDlet.tracker = null;
        Process server = startServer(port);
        try {
            String held = upload(new EventTracker(midlet, config, "test"), port);
            // The level start must be event 1 with filled token, ts and event_nr 0, and fields 101
            // and 102 set to 0 and 3; the level clear follows as event_nr 1.
            assertTrue(held, held.matches("(?s).*\"event_id\":\"1\",\"token\":\"\\d+\\.\\d+\",\"ts\":\"\\d+\","
                    + "\"event_nr\":\"0\",\"101\":\"0\",\"102\":\"3\"}.*"));
            assertTrue(held, held.contains("\"event_nr\":\"1\",\"201\":\"0\",\"202\":\"0\",\"203\":\"0\",\"204\":\"400\"}"));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void packagesTheServerHoldsAreDropped() throws Exception {
        storeMessages("tracking_data1", new int[] { 3, 4, 5 }, "{\"e\":3}", "{\"e\":4}", "{\"e\":5}");
        EventTracker tracker = new EventTracker(midlet, "http://localhost:1/config", "test");
        set(tracker, "state", 2);
        // With packages 3, 4 and 5 queued, "OK|4" drops 3 and 4 and leaves only 5.
        tracker.onResponse("OK|4", true);
        assertEquals("[5 {\"e\":5}]", describe(queue(tracker, "pendingMessages")));
    }

    @Test
    public void threeFailuresSaveTheQueuesToRms() throws Exception {
        EventTracker tracker = new EventTracker(midlet, "http://localhost:1/config", "test");
        EventTracker.trackEvent(1, new int[] { 4, 2 });
        tracker.tick(0);
        for (int failure = 1; failure <= 3; failure++) {
            // No store exists before each of the three failures, so the queues are written only
            // once the third failure is handled.
            assertNull(RecordStore.listRecordStores());
            set(tracker, "state", 2);
            tracker.onResponse("", false);
        }
        EventTracker reloaded = new EventTracker(midlet, "http://localhost:1/config", "test");
        assertTrue(describe(queue(reloaded, "pendingMessages")).endsWith("\"101\":\"4\",\"102\":\"2\"}]"));
    }

    /** A save that finds the store full keeps the messages, and the next save stores them. */
    @Test
    public void aSaveIntoAFullStoreKeepsTheMessages() throws Exception {
        storeMessages("tracking_data1", new int[] { 3 }, "{\"e\":3}");
        EventTracker tracker = new EventTracker(midlet, "http://localhost:1/config", "test");
        EventTracker.trackEvent(1, new int[] { 4, 2 });
        tracker.tick(0);
        // Eight bytes are too few for the queued message, so this save fails; the same queue must
        // then survive and be stored by the second save.
        space = 8;
        tracker.flushOnExit();
        space = Integer.MAX_VALUE;
        String held = describe(queue(tracker, "pendingMessages"));
        tracker.flushOnExit();
        // The tracked event joins message 3, giving one entry whose caption holds both events and
        // whose event count is 2.
        assertTrue(held, held.matches("\\[3 \\{\"e\":3\\},\\{.*\"101\":\"4\",\"102\":\"2\"\\} x2]"));
        assertEquals(held, describe(queue(new EventTracker(midlet, "http://localhost:1/config", "test"), "pendingMessages")));
    }

    /** A send refused three times with 409 drops the message sent: the priority head, then a normal message. */
    @Test
    public void conflictDropsTheMessageThatFailed() throws Exception {
        storeMessages("tracking_data1", new int[] { 5 }, "{\"e\":5}");
        storeMessages("prio_tracking_data", new int[] { 8 }, "{\"e\":8}");
        EventTracker tracker = new EventTracker(midlet, "http://localhost:1/config", "test");
        // Each round forces state 3, ticks once and answers 409. After three rounds the priority
        // message 8 is gone while 5 remains, and after six rounds 5 is gone too.
        for (int failure = 1; failure <= 6; failure++) {
            set(tracker, "state", 3);
            tracker.tick(0);
            tracker.onResponse("409", false);
            if (failure == 3) {
                assertEquals("[]", describe(queue(tracker, "priorityMessages")));
                assertEquals("[5 {\"e\":5}]", describe(queue(tracker, "pendingMessages")));
            }
        }
        assertEquals("[]", describe(queue(tracker, "pendingMessages")));
    }

    /**
     * Writes messages in EventTracker's RMS layouts: for a tracking_data store a record of both
     * package ids, then one record per message; for the priority store one record of a count and
     * the messages. A message is id, selected flag, event count, caption length and caption.
     */
    private static void storeMessages(String name, int[] ids, String... captions) throws Exception {
        boolean priority = name.startsWith("prio");
        RecordStore store = RecordStore.openRecordStore(name, true);
        // The priority store's header is a 4-byte message count; a tracking_data header holds two
        // package ids, both -1 here.
        byte[] record = new byte[priority ? 4 : 8];
        if (priority) {
            EventNode.writeInt(ids.length, record, 0);
        } else {
            EventNode.writeInt(-1, record, 0);
            EventNode.writeInt(-1, record, 4);
        }
        for (int i = 0; i < ids.length; i++) {
            // Byte 4, the selected flag, stays 0, so no message starts in flight; the length is
            // the char count, which matches the byte count for these ASCII captions.
            byte[] message = new byte[13];
            EventNode.writeInt(ids[i], message, 0);
            EventNode.writeInt(1, message, 5);
            EventNode.writeInt(captions[i].length(), message, 9);
            message = EventNode.concat(message, captions[i].getBytes());
            // Priority messages go into the one record. Otherwise the record held so far, header
            // first, is written and the message is kept, and the last one is written after the
            // loop.
            if (priority) {
                record = EventNode.concat(record, message);
            } else {
                store.addRecord(record, 0, record.length);
                record = message;
            }
        }
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    private static int freePort() throws Exception {
        // Binding port 0 makes the system pick a free port; the socket is closed so the server can
        // take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the stand-in on the port and returns once it listens. */
    private static Process startServer(int port) throws Exception {
        // Runs the stub's source file with the JDK's own java launcher and the port as its
        // argument, with errors merged into its output.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/TrackingServer.java", "" + port).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // The first output line is taken as the sign that the server listens.
        out.readLine();
        // Drains the rest of the output so the server never blocks on a full pipe.
        new Thread(() -> out.lines().forEach(line -> { })).start();
        return server;
    }

    /** Ticks the tracker until it has sent its pending messages, and returns what the server holds. */
    private static String upload(EventTracker tracker, int port) throws Exception {
        // Up to 500 ticks, each 1000 ms of tracker time; the 20 ms of real sleep give the HTTP
        // exchange time to finish.
        for (int i = 0; i < 500 && !queue(tracker, "pendingMessages").isEmpty(); i++) {
            tracker.tick(1000);
            Thread.sleep(20);
        }
        try (InputStream in = new URL("http://localhost:" + port + "/track").openStream()) {
            // The \A delimiter makes the whole response a single token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Lists a queue's messages as "id caption" plus " *" for one in flight and the event count if over one. */
    private static String describe(Vector queue) {
        StringBuilder text = new StringBuilder("[");
        for (Object o : queue) {
            // Queue entries are MenuEntry objects: index is the package id, caption the message
            // text, selected marks a message in flight, and eventCount the number of events in it.
            MenuEntry entry = (MenuEntry) o;
            text.append(text.length() > 1 ? ", " : "").append(entry.index).append(' ').append(entry.caption)
                    .append(entry.selected ? " *" : "").append(entry.eventCount > 1 ? " x" + entry.eventCount : "");
        }
        return text.append(']').toString();
    }

    private static Vector queue(EventTracker tracker, String name) throws Exception {
        return (Vector) get(tracker, name);
    }

    private static Object get(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared by the owner's own class, which EventTracker
        // is here.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Object owner, String name, int value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(owner, value);
    }
}
