/*
 * Collects game tracking events, packs them into JSON messages and delivers them to a server,
 * keeping unsent messages in RMS record stores between runs. The game calls the static trackEvent,
 * which builds an event from the definitions indexed out of /eventParameters.xml and queues it.
 * tick, called with elapsed milliseconds, moves that queue into pending messages through addEvent
 * and, on a countdown, first fetches the server config and then starts a send cycle. A send cycle
 * asks the server for its last received package id, drops the messages that id covers and sends
 * the head message, priority ones first; onResponse moves the state machine on from each result.
 * When the queues run empty or retryCount reaches three, saveToRms writes the queues to the
 * alternate tracking store and reloads them through loadFromRms.
 */
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The constructor stores itself in the static instance, so trackEvent always feeds the tracker
 * built last; tick and onResponse share the state field and must be driven from outside.
 */
public final class EventTracker
{
    /**
     * Record id in the store read last, one past the last message record loaded; stays 0 when no
     * tracking store exists, else at least 2 because record 1 holds the package ids.
     */
    private int nextRecordId;

    /**
     * 1 when tracking_data1 was read, or when no tracking store exists; -1 when tracking_data2 was
     * read. saveToRms writes the store not read and deletes the one read, so the two names
     * alternate on each save.
     */
    private int activeStore;

    /**
     * Created last in the constructor, after the queues are loaded; the state machine waits in
     * states 2 and 4 while tick polls it, until onResponse sets the next state.
     */
    private MessageSender sender;

    /**
     * Set to null once a config is taken; tick tests serverConfigLoaded before hasConfig, so the
     * null loader is never reached.
     */
    private ConfigLoader configLoader;

    /**
     * Read by trackEvent, which returns without queuing while this is null.
     */
    private static EventTracker instance = null;

    private MIDlet midlet;

    // 0 = idle, 1 = request last package id, 2 = waiting for package id,
    // 3 = send queued message, 4 = waiting for send result
    private int state = 0;

    /**
     * Highest package id reported by the server, or -1 when unknown; pending messages with an id
     * from 0 up to it count as delivered and are dropped.
     */
    private int lastPackageId = -1;

    /**
     * Id handed to the next new message. While it is -1 new messages get -1 too; once a server
     * reply sets it, each new message increments it first, so ids after 41 run 42, 43 and so on.
     */
    private int nextPackageId = -1;

    /**
     * Failures counted by onResponse; it returns to 0 on a successful send and on the third
     * failure.
     */
    private int retryCount = 0;

    /**
     * Each entry is one message whose caption is a comma-joined list of event objects, capped at
     * 5000 characters and 99 events by addEvent.
     */
    private Vector pendingMessages;     // list of unsent MenuEntry
    /**
     * Sent ahead of pendingMessages and saved in a store of their own; nothing in this class adds
     * to this list other than loadFromRms.
     */
    private Vector priorityMessages;     // list of unsent MenuEntry
    /**
     * Filled by trackEvent and drained on idle ticks, both while holding this tracker's lock.
     */
    private EventQueue eventQueue = new EventQueue();
    /**
     * Maps the value of every attribute whose name starts with "id" to its node, so trackEvent
     * looks an event up by its number as a string.
     */
    private Hashtable idIndex;
    /**
     * Key string to a one-element array holding its occurrence count; restored from and written to
     * the batched_tracked_events store.
     */
    private Hashtable batchedEvents;

    /**
     * True until the first load that reaches the batch step has turned each stored key containing
     * "SIZE" into an event, which happens once per tracker.
     */
    private boolean sizeKeysPending;

    /**
     * Milliseconds until the next config fetch or send cycle; starts at 3000 and is reset to
     * retryIntervalMs after each attempt.
     */
    private long timeoutCountdown;

    private String gameId;

    /**
     * 300000 ms, five minutes between attempts.
     */
    private int retryIntervalMs;

    private String deviceId;
    private String macAddress;

    /**
     * Sent as proto_ver in every request.
     */
    private String protoVersion;
    
    /**
     * True from SendData picking a priority message until its result arrives, so onResponse knows
     * which queue's head was sent.
     */
    private boolean priorityInFlight;

    private boolean serverConfigLoaded = false;
    /**
     * Either empty or a complete "mac" member with a trailing comma, so it can be spliced between
     * other members and drops out when no usable address exists.
     */
    private String macJson = "";
    private String udidJson = "";

    /**
     * Order matters: identifiers and JSON fragments first, then the event index, then the stored
     * queues, and the sender last.
     */
    public EventTracker(MIDlet midlet, String configUrl, String gameId)
    {
        this.midlet = midlet;

        pendingMessages = new Vector();
        priorityMessages = new Vector();
        sizeKeysPending = true;
        this.gameId = gameId;
        this.serverConfigLoaded = false;
        configLoader = new ConfigLoader(this.gameId, configUrl);

        protoVersion = "1";

        // device id: first available of the JAD properties and vendor specific system properties
        String value;
        // The first source that yields a value wins: application properties DeviceID and IMEI,
        // then the system properties below in turn, with a fixed default when none is set.
        if ((value = this.midlet.getAppProperty("DeviceID")) != null)
            deviceId = value;
        else if ((value = this.midlet.getAppProperty("IMEI")) != null)
            deviceId = value;
        else if (System.getProperty("MAC") != null)
            deviceId = "GLEmulator";
        else if ((value = System.getProperty("phone.imei")) != null)
            deviceId = value;
        else if ((value = System.getProperty("com.nokia.imei")) != null)
            deviceId = value;
        else if ((value = System.getProperty("com.nokia.mid.imei")) != null)
            deviceId = value;
        else if ((value = System.getProperty("com.sonyericsson.imei")) != null)
            deviceId = value;
        else if ((value = System.getProperty("IMEI")) != null)
            deviceId = value;
        else if ((value = System.getProperty("com.motorola.IMEI")) != null)
            deviceId = value;
        else if ((value = System.getProperty("com.siemens.IMEI")) != null)
            deviceId = value;
        else if ((value = System.getProperty("com.lge.imei")) != null)
            deviceId = value;
        else
            deviceId = "GLOT_JAVA_DEMO_APP";

        // A MAC system property is taken with any value; the application property only when it is
        // not all zeros.
        if ((value = System.getProperty("MAC")) != null)
            macAddress = value;
        else if ((value = this.midlet.getAppProperty("MAC")) != null && value.compareTo("00:00:00:00:00:00") != 0)
            macAddress = value;
        else
            macAddress = null;

        // Empty, all-zero and all-A addresses leave macJson empty, so such requests carry no mac
        // member.
        if (macAddress != null && macAddress.compareTo("00:00:00:00:00:00") != 0 && macAddress.compareTo("") != 0 && macAddress.compareTo("AA:AA:AA:AA:AA:AA") != 0)
            macJson = "\"mac\":\"" + macAddress + "\",";
        // Unlike mac, udid is always present because deviceId always ends up with a value.
        udidJson = "\"udid\":\"" + deviceId + "\",";
        retryIntervalMs = 300000;
        // The first config attempt comes 3 seconds after start, later ones every retryIntervalMs.
        timeoutCountdown = 3000L;
        instance = this;
        state = 0;

        idIndex = new Hashtable();
        batchedEvents = new Hashtable();

        try
        {
            // A missing resource or parse failure lands in the catch below, leaving idIndex empty
            // so that trackEvent ignores every id.
            InputStreamReader reader = new InputStreamReader(this.getClass().getResourceAsStream(
                "/eventParameters.xml"));
            XmlParser parser = new XmlParser();
            parser.parse(reader);
            EventBuilder builder = new EventBuilder();
            parser.rewind();
            EventNode root = builder.build(parser, true);
            // Depth starts at 0 at the root element.
            indexEvents(root, 0);
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }

        // Restores queues and package ids saved by an earlier run; at this point the sender does
        // not exist yet.
        loadFromRms();

        priorityInFlight = false;

        // Create the sender
        sender = new MessageSender();
        // instance was set to this above, so the sender gets this tracker.
        sender.init(instance);
    }

    /**
     * Advances the tracker by the elapsed time; one step of the send cycle runs per call.
     */
    final void tick(int milliseconds)
    {
        // While no server config is loaded, a loader that has fetched the config forces the
        // countdown below zero, so the config is taken on this tick instead of waiting out the
        // interval.
        if (serverConfigLoaded == false && configLoader.hasConfig())
        {
            timeoutCountdown = -1;
        }

        switch (state)
        {
            case 0:
                // Only the idle state moves trackEvent's queue into messages and counts the timer
                // down.
                DelayState_orFetchConfig_orAddEvent(milliseconds);

                break;

            case 1:
                // Reached again after each successful send, so the cycle ends here once both
                // queues are empty.
                if ((pendingMessages.size() <= 0) && (priorityMessages.size() <= 0))
                {
                    // no more message to send. Back to idle state !
                    saveToRms();
                    state = 0;
                    break;
                }

                // Each message after the first is preceded by a fresh package id request, which
                // also drops acknowledged messages.
                RequestLastPkgId();
                state = 2;
                break;

            // onResponse leaves this state; polling alone does not change it.
            case 2:

                // check sending result from server
                sender.poll();

                break;

            case 3:

                // Sends the head of the priority queue if any, else of the pending queue.
                SendData();
                state = 4;

                break;

            case 4:

                // check sending result from server
                sender.poll();

                break;

            default:
                break;
        }
    }

    /**
     * Drains the event queue, saves early when too many messages pile up, and on timeout either
     * takes the server config or starts a send cycle.
     */
    private void DelayState_orFetchConfig_orAddEvent(int milliseconds)
    {
        // With 50 ms ticks and the initial 3000, the countdown drops below zero on the 61st tick
        // (3000 - 61 * 50 = -50); 60 ticks only reach 0.
        timeoutCountdown -= milliseconds;

        if (eventQueue.events.size() > 0)
        {
            // trackEvent adds under the same lock, so no event is added between the size check and
            // the removal.
            synchronized (this)
            {
                while (eventQueue.events.size() > 0)
                {
                    Object event;
                    if (!eventQueue.events.isEmpty())
                    {
                        event = eventQueue.events.elementAt(0);
                        eventQueue.events.removeElementAt(0);
                    }
                    else
                    {
                        event = null;
                    }
                    // Each event string still carries its placeholders; addEvent fills them in.
                    addEvent(event.toString());
                }
            }
        }

        // More than 100 messages triggers a save, whose reload keeps at most 49 messages in memory
        // and leaves the rest in the store.
        if (pendingMessages.size() > 100)
        {
            saveToRms();
        }

        if (timeoutCountdown < 0)
        {
            if (!serverConfigLoaded)
            {
                // A result of "0" means no config yet; the next try waits a full retryIntervalMs
                // unless the loader reports one first.
                String config = configLoader.getConfig();
                if (config.compareTo("0") != 0)
                {
                    serverConfigLoaded = true;
                    configLoader = null;
                    sender.setServerConfig(config);
                    logMessage("Server config loaded: " + config);
                    // The countdown stays negative, so the next idle tick starts a send cycle
                    // straight away.
                    return;
                }
                timeoutCountdown = retryIntervalMs;
                return;
            }

            // Priority messages skip the package id request and go to state 3; otherwise the cycle
            // begins with state 1.
            if ((priorityMessages.size() > 0) || (pendingMessages.size() > 0))
            {
                state = 1;
                if (priorityMessages.size() > 0)
                {
                    state = 3;
                }
            }
            // Reset even when nothing was queued, so the next check is a full interval away.
            timeoutCountdown = retryIntervalMs;
        }
    }

    /**
     * Builds, for example, {"udid":"<id>","ggid":"<game>","mac":"<mac>","proto_ver":"1"}; the true
     * argument marks this request, where SendData passes false.
     */
    private void RequestLastPkgId()
    {
        logMessage("REQUEST LAST SENT PACKAGE ID !");
        String request = "{" + udidJson + "\"ggid\":\"" + gameId + "\"," + macJson + "\"proto_ver\":\""
            + protoVersion + "\"}";
        sender.send(true, request);
    }

    /**
     * Sends the head of the priority queue, else of the pending queue, and sets its selected flag
     * so addEvent appends nothing more to it.
     */
    private void SendData()
    {
        // Seconds since the epoch.
        long ts = System.currentTimeMillis() / 1000L;
        String events;
        String header;

        if (priorityMessages.size() > 0)
        {
            priorityInFlight = true;
            MenuEntry entry = (MenuEntry)priorityMessages.firstElement();
            events = entry.caption;
            entry.selected = true;
            // The caption is comma-joined event objects, so wrapping it gives
            // {"pkg_id":"7",...,"events":[{...},{...}]}.
            header = "{\"pkg_id\":\"" + entry.index + "\",\"ggid\":\"" + gameId + "\"," + udidJson
                + "\"ts\":\"" + ts + "\"," + macJson + "\"proto_ver\":\"" + protoVersion + "\",\"events\":[";
            logMessage("SEND PRIORITY MESSAGE !");
        }
        else
        {
            MenuEntry entry = (MenuEntry)pendingMessages.firstElement();
            events = entry.caption;
            entry.selected = true;
            header = "{\"pkg_id\":\"" + entry.index + "\",\"ggid\":\"" + gameId + "\"," + udidJson
                + "\"ts\":\"" + ts + "\"," + macJson + "\"proto_ver\":\"" + protoVersion + "\",\"events\":[";
            logMessage("SEND NORMAL MESSAGE !");
        }

        sender.send(false, header + events + "]}");
    }

    /**
     * Depth-first walk; a later node with the same id value replaces the earlier entry.
     */
    private void indexEvents(EventNode node, int depth)
    {
        String[] names = node.names();

        for (int i = 0; i < names.length; i++)
        {
            final String name = names[i];
            if (name != null & name.indexOf("id") == 0)
            {
                idIndex.put(node.value(name), node);
            }
        }
        
        for (int i = 0; i < node.children.size(); i++)
        {
            indexEvents((EventNode)node.children.elementAt(i), depth + 1);
        }
    }

    /**
     * The game's entry: queues the event of /eventParameters.xml with the given id, its parameters
     * taking the values in document order, as {"event_id":"<id>","token":..,"ts":..,"event_nr":..,
     * "<parameter id>":"<value>",..}. Does nothing without a tracker or for an id the file lacks.
     */
    static void trackEvent(int id, int[] values)
    {
        final EventTracker tracker = instance;
        final EventNode event = tracker == null ? null : (EventNode)tracker.idIndex.get("" + id);
        if (event == null)
            return;
        // The three placeholders are filled in by addEvent when the event leaves the queue.
        String text = "{\"event_id\":\"" + id + "\",\"token\":\"INSERT_TOKEN_HERE\",\"ts\":\"INSERT_TS_HERE\","
            + "\"event_nr\":\"INSERT_EVENT_NR\"";
        // Stops at the shorter of children and values: extra values are dropped and children
        // beyond the values are left out.
        for (int i = 0; i < event.children.size() && i < values.length; i++)
            text += ",\"" + ((EventNode)event.children.elementAt(i)).value("id") + "\":\"" + values[i] + "\"";
        synchronized (tracker)
        {
            tracker.eventQueue.events.addElement(new TrackingEvent(text + "}"));
        }
    }

    /**
     * Stamps the placeholders, then appends the event to the first pending message with room, or
     * opens a new message; both paths return true.
     */
    private boolean addEvent(String event)
    {
        final long millis = System.currentTimeMillis();
        final String addEventTs = "" + millis / 1000L;
        // The token is seconds and the millisecond remainder, with no padding: 1234567 ms gives
        // "1234.567" and 1234005 gives "1234.5".
        String msg = replaceAll(event, "INSERT_TOKEN_HERE", addEventTs + "." + millis % 1000L);
        msg = replaceAll(msg, "INSERT_TS_HERE", addEventTs);
        final int msgLength = msg.length();
        final Enumeration messages = pendingMessages.elements();
        MenuEntry entry = new MenuEntry();
        boolean hasRoom = false;
        while (messages.hasMoreElements())
        {
            entry = (MenuEntry)messages.nextElement();

            // First fit: a caption of 4900 characters has room only for an event shorter than 100
            // characters; messages with 99 events or already being sent are skipped.
            if (((5000 - entry.captionLength) > msgLength) && (entry.eventCount < 99) && (!entry.selected))
            {
                hasRoom = true;
                break;
            }
        }

        if (hasRoom)
        {
            // eventCount counts the events in a message, and the new event is numbered by its
            // zero-based position: appending to an entry of eventCount 3 gives it number "2"... after
            // the increment, 4 - 1 = "3".
            entry.eventCount++;
            
            String eventNumber = "" + (entry.eventCount - 1);

            // replaceAll already replaces every occurrence, so this loop body runs once for each
            // event string holding the placeholder.
            while (msg.indexOf("INSERT_EVENT_NR") != -1)
            {
                msg = replaceAll(msg, "INSERT_EVENT_NR", eventNumber);
            }

            // captionLength is kept equal to the caption length, which is what the 5000 character limit
            // and the priority store format rely on.
            entry.caption = entry.caption + "," + msg;

            entry.captionLength = entry.caption.length();

            logMessage("APPEND NEW EVENT TO OLD MESSAGE:+\t " + entry);

            return true;
        }
        else
        {
            // visible stays false for messages built in memory; saveToRms writes them after the
            // copied store records, while loaded messages are visible and written first.
            final MenuEntry newEntry = new MenuEntry();
            newEntry.selected = false;
            newEntry.visible = false;
            newEntry.eventCount = 1;

            // Messages made before any id is known keep -1 and are numbered when the next package
            // id reply arrives.
            if (nextPackageId != -1)
            {
                nextPackageId++;
            }

            newEntry.index = nextPackageId;

            while (msg.indexOf("INSERT_EVENT_NR") != -1)
            {
                msg = replaceAll(msg, "INSERT_EVENT_NR", "0");
            }

            // A new message always starts with event number "0".
            newEntry.caption = newEntry.caption + msg;

            newEntry.captionLength = newEntry.caption.length();

            pendingMessages.addElement(newEntry);

            logMessage("CREATE NEW MESSAGE:+\t " + newEntry);

            return true;
        }
    }

    /**
     * Prints to standard output only.
     */
    private static void logMessage(String message)
    {
        System.out.println(message);
    }

    /**
     * Handles the result of the request sent in state 2 or 4; in any other state the result is
     * ignored.
     */
    final void onResponse(String response, boolean success)
    {
        switch (state)
        {
            case 2:

                if (success)
                {
                	// The id follows the first '|', so "x|42" gives 42; a reply without '|' leaves
                	// both ids and the queue as they were.
                	int index = response.indexOf('|');
                    if (index != -1)
                    {
                        try
                        {
                            // On a parse failure lastPackageId keeps its previous value and the
                            // steps below use that.
                            lastPackageId = Integer.parseInt(response.substring(index + 1));
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        // nextPackageId never falls behind the server's id, so new messages get
                        // higher ids than acknowledged ones.
                        if (nextPackageId < lastPackageId)
                        {
                            nextPackageId = lastPackageId;
                        }

                        final int packageId = lastPackageId;
                        logMessage("DELETE MESSAGE OLDER THAN " + packageId);

                        if (pendingMessages.size() != 0)
                        {
                            Enumeration messages = pendingMessages.elements();
                            while (messages.hasMoreElements())
                            {
                                MenuEntry entry = (MenuEntry)messages.nextElement();
                                // With packageId 5, messages 3 and 5 are removed and 6 stays; a -1
                                // message takes the next id. The enumeration restarts after each
                                // removal because removal shifts later elements; renumbered
                                // messages then have ids above packageId and are kept.
                                if ((entry.index <= packageId) && (entry.index > -1))
                                {
                                    pendingMessages.removeElement(entry);
                                    messages = pendingMessages.elements();
                                }
                                else if (entry.index == -1)
                                {
                                    nextPackageId++;
                                    entry.index = nextPackageId;
                                }
                            }
                        }
                    }

                    // State 3 sends next, though SendData still takes a priority message first if
                    // one is queued.
                    if (pendingMessages.size() != 0)
                    {
                        state = 3;
                        logMessage("STILL REMAINING MESSAGE TO BE SENT. SEND MORE MESSAGE AGAIN");
                    }
                    else
                    {
                        logMessage("NO MORE MESSAGE. TRY TO GET MORE MESSAGE FROM RMS !");
                        saveToRms();

                        state = 0;
                    }
                }
                else
                {
                    // The first two failures retry on the next tick with no wait; the third saves,
                    // goes idle and waits retryIntervalMs.
                    retryCount++;
                    
                    if (retryCount < 3)
                    {
                        state = 1;
                    }
                    else
                    {
                        logMessage("REQUEST PACKAGE ID FAILD. SAVE MESSAGES TO RMS !");
                        retryCount = 0;

                        saveToRms();

                        state = 0;
                    }
                }

                break;

            // Success and failure both lead back to state 1, which requests a fresh package id
            // before anything else is sent.
            case 4:

                if (success)
                {
                    // sending success. remove the sent priority entry
                    if (priorityInFlight)
                    {
                        // Only priority messages are removed on success; a sent pending message
                        // stays until a package id reply covers its id.
                        MenuEntry sentEntry = (MenuEntry)priorityMessages.firstElement();
                        priorityMessages.removeElement(sentEntry);
                        priorityInFlight = false;
                    }
                    
                    
                    retryCount = 0;
                    state = 1;
                }
                else
                {
                    retryCount++;
                    // Kept before the flag is cleared, for the 409 branch below.
                    final boolean priorityFailed = priorityInFlight;
                    
                    if (priorityInFlight)
                        priorityInFlight = false;
                                     
                    
                    if (retryCount < 3)
                    {
                        state = 1;
                    }
                    else
                    {
                        logMessage("SEND MESSAGE FAILD. SAVE MESSAGES TO RMS !");
                        retryCount = 0;
                        // Any response that is not a bare integer gives 0 and falls to the default
                        // case.
                        final int statusCode = parseStatusCode(response);
                        
                        
                        // message sending has failed 3 times in a row. checking statusCode
                        // from server response for possible error resolution
                        switch (statusCode)
                        {
                        	// 409 drops the message that failed: the head of the priority queue
                        	// when a priority send was in flight, else the head of the pending queue.
                        	case 409:
                        		// discard the failed message
                        		if (priorityFailed) {
                                    MenuEntry menuEntry = (MenuEntry)priorityMessages.firstElement();
                                    priorityMessages.removeElement(menuEntry);                       		
                        			priorityInFlight = false;
                        		}
                        		else {
                        			MenuEntry menuEntry = (MenuEntry)pendingMessages.firstElement();
                    				pendingMessages.removeElement(menuEntry);	
                        		}
                        		break;

                        	// This code and the ones below only log; the message stays queued and
                        	// is saved.
                        	case 410:
                        		logMessage("\n [GLOT]  410 Invalid request format. Check GLXPlayer for urlencoded/json format selection \n");
                        		break;
                        	
                        	case 411:
                        		logMessage("\n [GLOT]  411 \u2013 Save failed \u2013 Game is not registered for tracking  \n");
                        		break;
                        	
                        	case 415:
                        		logMessage("\n [GLOT]  415 \u2013 Save failed \u2013 Game is not registered for tracking  \n");
                        		break;
                        		
                        	case 416:
                        		logMessage("\n [GLOT]  416 \u2013 Save failed \u2013 Mac address is invalid \n");
                        		break;

                        	default:
                        		break;
                        }                        


                        // Goes idle after saving; the next cycle starts once the countdown runs
                        // out.
                        saveToRms();
                        state = 0;
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Empties both queues and rebuilds them from the stores, restores the package ids and batched
     * counts, and returns the number of bytes read from the tracking and priority stores.
     */
    private int loadFromRms()
    {
        int size = 0;

        nextRecordId = 0;

        pendingMessages.removeAllElements();
        priorityMessages.removeAllElements();

        MenuEntry pkgInfo;
        RecordStore store = null;

        // tracking_data2 is tried first; when both names exist it is the one read.
        store = openStore("tracking_data2", false);

        if (store == null)
        {
            activeStore = 1;
            store = openStore("tracking_data1", false);
        }
        else
        {
            activeStore = -1;
        }

        // With no tracking store both ids go back to -1, so new messages get -1 until the server
        // replies.
        if (store == null)
        {
            activeStore = 1;

            lastPackageId = -1;

            nextPackageId = -1;

            return 0;
        }

        try
        {
            // The buffer grows to the record size; getRecord fills it from offset 0.
            byte[] record = new byte[1];

            if (store.getRecordSize(1) > record.length)
            {
                record = new byte[store.getRecordSize(1)];
            }

            store.getRecord(1, record, 0);

            // Record 1 holds lastPackageId then nextPackageId, four bytes each, as saveToRms
            // writes them.
            lastPackageId = EventNode.readInt(record, 0);
            nextPackageId = EventNode.readInt(record, 4);

            size += record.length;
            // nextRecordId is one past the last record loaded; saveToRms copies old records from
            // that position on.
            nextRecordId = 2;

            int recordId = 2;

            // Reads records 2 to 50, so at most 49 messages are loaded; nextRecordId then points
            // to the first record left in the store.
            while ((recordId <= store.getNumRecords()) & (recordId <= 50))
            {
                pkgInfo = new MenuEntry();
                pkgInfo.visible = true;

                byte[] pkgInfoRecord = new byte[1];
                if (store.getRecordSize(recordId) > pkgInfoRecord.length)
                {
                    pkgInfoRecord = new byte[store.getRecordSize(recordId)];
                }

                // Message record layout: id (4 bytes), selected flag (1 byte), event count (4),
                // caption length (4), then the caption bytes from offset 13.
                store.getRecord(recordId, pkgInfoRecord, 0);

                pkgInfo.index = EventNode.readInt(pkgInfoRecord, 0);
                pkgInfo.selected = pkgInfoRecord[4] == 1;
                pkgInfo.eventCount = EventNode.readInt(pkgInfoRecord, 5);
                pkgInfo.captionLength = EventNode.readInt(pkgInfoRecord, 9);
                // The caption is everything from offset 13 to the end of the record; the stored
                // length is kept in captionLength but not used for slicing.
                pkgInfo.caption = new String(pkgInfoRecord, 13, pkgInfoRecord.length - 13);

                pendingMessages.addElement(pkgInfo);

                size += pkgInfoRecord.length;

                nextRecordId = recordId + 1;
                recordId++;
            }
        }
        catch (Exception ex)
        {
        }

        closeStore(store);
        store = null;

        store = openStore("prio_tracking_data", false);
        if (store != null)
        {
            // Read priority queue from RMS

            try
            {
                int pos = 0;
                // The priority store is one record: an item count, then per item id (4), flag (1),
                // event count (4), caption length (4) and a caption that is that many bytes long.
                byte record[] = store.getRecord(1);
                System.out.println(new String(record));
                int itemCount = EventNode.readInt(record, 0);
                pos += 4;

                for (int i = 0; i < itemCount; i++)
                {
                    pkgInfo = new MenuEntry();
                    pkgInfo.visible = true;
                    pkgInfo.index = EventNode.readInt(record, pos);
                    pos += 4;
                    pkgInfo.selected = record[pos] == 1;
                    pos++;
                    pkgInfo.eventCount = EventNode.readInt(record, pos);
                    pos += 4;
                    pkgInfo.captionLength = EventNode.readInt(record, pos);
                    pos += 4;
                    // Unlike the tracking records, the caption length here is needed to find where
                    // the next item starts.
                    pkgInfo.caption = EventNode.readString(record, pos, pkgInfo.captionLength);
                    pos += pkgInfo.captionLength;

                    priorityMessages.addElement(pkgInfo);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            closeStore(store);
            store = null;
        }


        batchedEvents.clear();
        try
        {
            store = openStore("batched_tracked_events", false);
            if (store != null)
            {
                byte record[] = store.getRecord(1);
                int pos = 0;

                // Layout: a key count, then for each key its length (4), its bytes and its
                // occurrence count (4).
                int count = EventNode.readInt(record, 0);

                pos += 4;
                for (int i = 0; i < count; i++)
                {
                    // read length of string first

                    int len = EventNode.readInt(record, pos);
                    pos += 4;

                    String key = EventNode.readString(record, pos, len);
                    pos += len;

                    int occurance = EventNode.readInt(record, pos);
                    pos += 4;

                    batchedEvents.put(key, new int[] { occurance });
                }

                closeStore(store);
                store = null;
            }

            if (sizeKeysPending)
            {
                final Enumeration batchKeys = batchedEvents.keys();
                while (batchKeys.hasMoreElements())
                {
                    final String key = (String)batchKeys.nextElement();
                    // Each key containing "SIZE" becomes an event with "_SIZE_" replaced by its
                    // count: key "A_SIZE_B" with count 3 gives "A3B".
                    int sizeIndex = key.indexOf("SIZE");

                    if (sizeIndex != -1)
                    {
                        int[] count = (int[])batchedEvents.get(key);
                        addEvent(replaceAll(key, "_SIZE_", Integer.toString(count[0])));
                    }

                }

                // clear the batched events
                sizeKeysPending = false;
                // All batched counts are cleared here, including keys without "SIZE".
                batchedEvents.clear();

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return size;
    }


    /**
     * Returns null when the store is missing and createNew is false, or when opening fails for
     * another reason, whose message is printed.
     */
    private static RecordStore openStore(String rmsName, boolean createNew)
    {
        RecordStore result = null;

        try
        {
            result = RecordStore.openRecordStore(rmsName, createNew);
        }
        catch (RecordStoreNotFoundException ex)
        {
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }

        return result;
    }

    /**
     * Closes the specified record store.
     * @param store The record store
     */
    private static void closeStore(RecordStore store)
    {
        try
        {
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            logMessage(ex.getMessage());
        }
    }

    /**
     * Writes the pending queue into the tracking store not read last, copies the unread records of
     * the old store, deletes the old store, then writes the priority and batched stores and
     * reloads.
     */
    private void saveToRms()
    {
        RecordStore newStore = null;
        RecordStore oldStore = null;
        if (activeStore == 1)
        {
            oldStore = openStore("tracking_data1", false);
            newStore = openStore("tracking_data2", true);
        }
        else
        {
            oldStore = openStore("tracking_data2", false);
            newStore = openStore("tracking_data1", true);
        }

        int endRecord = 0;
        // Without a new store nothing is written and the queues in memory stay as they are.
        if (newStore == null)
        {
            if (oldStore != null)
                closeStore(oldStore);
            return;
        }

        int startRecord = 0;

        try
        {
            if (oldStore != null)
            {
                endRecord = oldStore.getNumRecords();
                // Copying starts where loadFromRms stopped reading, so records already loaded into
                // memory are not written twice.
                startRecord = nextRecordId;
            }

            byte[] lastIdBytes = new byte[4];
            EventNode.writeInt(lastPackageId, lastIdBytes, 0);
            byte[] nextIdBytes = new byte[4];
            EventNode.writeInt(nextPackageId, nextIdBytes, 0);
            byte[] record = EventNode.concat(lastIdBytes, nextIdBytes);

            // Record 1 in the new store is always the id pair.
            newStore.addRecord(record, 0, record.length);

            int i;
            // write already stored pending messages to store
            for (i = 0; (i < pendingMessages.size()) && ((MenuEntry)pendingMessages.elementAt(i)).visible; i++)
            {
                // Get package information
                MenuEntry msg = (MenuEntry)pendingMessages.elementAt(i);

                byte[] idBytes = new byte[4];
                EventNode.writeInt(msg.index, idBytes, 0);
                byte[] flagBytes = new byte[1];
                flagBytes[0] = msg.selected ? (byte)1 : (byte)0;
                byte[] pkgInfo = EventNode.concat(idBytes, flagBytes);
                byte[] countBytes = new byte[4];
                EventNode.writeInt(msg.eventCount, countBytes, 0);
                pkgInfo = EventNode.concat(pkgInfo, countBytes);
                byte[] lengthBytes = new byte[4];
                EventNode.writeInt(msg.captionLength, lengthBytes, 0);
                // Same 13-byte header and caption layout that loadFromRms reads.
                record = EventNode.concat(EventNode.concat(pkgInfo, lengthBytes), msg.caption.getBytes());

                // Save it
                newStore.addRecord(record, 0, record.length);
            }

            if (oldStore != null)
            {
                // copy the remaining records of the old store

                try
                {
                    // Old store records from nextRecordId up to the last one are copied over
                    // unchanged; these are the ones loadFromRms did not load.
                    for (; startRecord <= endRecord; startRecord++)
                    {
                        // The buffer is only ever grown, and getRecord returns the length actually
                        // filled, so shorter records copy just their own bytes.
                        if (oldStore.getRecordSize(startRecord) > record.length)
                        {
                            record = new byte[oldStore.getRecordSize(startRecord)];
                        }

                        int recordLength = oldStore.getRecord(startRecord, record, 0);
                        newStore.addRecord(record, 0, recordLength);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                closeStore(oldStore);
                oldStore = null;


            }

            // write remaining pending messages (if any)
            
            for (; i < pendingMessages.size(); i++)
            {
                // Get package information
                MenuEntry msg = (MenuEntry)pendingMessages.elementAt(i);

                byte[] idBytes = new byte[4];
                EventNode.writeInt(msg.index, idBytes, 0);
                byte[] flagBytes = new byte[1];
                flagBytes[0] = msg.selected ? (byte)1 : (byte)0;
                byte[] pkgInfo = EventNode.concat(idBytes, flagBytes);
                byte[] countBytes = new byte[4];
                EventNode.writeInt(msg.eventCount, countBytes, 0);
                pkgInfo = EventNode.concat(pkgInfo, countBytes);
                byte[] lengthBytes = new byte[4];
                EventNode.writeInt(msg.captionLength, lengthBytes, 0);
                pkgInfo = EventNode.concat(EventNode.concat(pkgInfo, lengthBytes), msg.caption.getBytes());

                // Save it
                newStore.addRecord(pkgInfo, 0, pkgInfo.length);
            }

            closeStore(newStore);
            newStore = null;

            // Finally, delete the old one
            String storeName;
            // The store read last is deleted; activeStore becomes -1 until the reload below sets it
            // from the store it finds.
            if (activeStore == 1)
            {
                storeName = "tracking_data1";
            }
            else
            {
                storeName = "tracking_data2";
            }

            try
            {
                // The old store was already closed above, as deleteRecordStore requires.
                RecordStore.deleteRecordStore(storeName);
            }
            catch (Exception ex)
            {
                logMessage(ex.getMessage());
            }

            activeStore = -1;

            // Write priority queue to RMS

            RecordStore priorityStore = openStore("prio_tracking_data", true);

            final int numItems = priorityMessages.size();
            byte[] priorityRecord = new byte[4];
            EventNode.writeInt(numItems, priorityRecord, 0);

            if (priorityStore.getNumRecords() == 0)
            {
                priorityStore.addRecord(priorityRecord, 0, priorityRecord.length);
            }

            // Each item is appended as id (4), flag (1), event count (4), caption length (4) and
            // caption bytes.
            for (int j = 0; j < numItems; j++)
            {
                // Get package information
                MenuEntry msg = (MenuEntry)priorityMessages.elementAt(j);
                byte[] idBytes = new byte[4];
                EventNode.writeInt(msg.index, idBytes, 0);
                priorityRecord = EventNode.concat(priorityRecord, idBytes);

                byte[] flagBytes = new byte[1];
                flagBytes[0] = msg.selected ? (byte)1 : (byte)0;
                priorityRecord = EventNode.concat(priorityRecord, flagBytes);

                byte[] countBytes = new byte[4];
                EventNode.writeInt(msg.eventCount, countBytes, 0);
                priorityRecord = EventNode.concat(priorityRecord, countBytes);

                byte[] lengthBytes = new byte[4];
                EventNode.writeInt(msg.captionLength, lengthBytes, 0);
                priorityRecord = EventNode.concat(priorityRecord, lengthBytes);

                priorityRecord = EventNode.concat(priorityRecord, msg.caption.getBytes());
            }

            // The whole priority queue replaces record 1 at once.
            priorityStore.setRecord(1, priorityRecord, 0, priorityRecord.length);

            closeStore(priorityStore);

        }
        catch (Exception e)
        {
            // A write that fails before the new store is complete (a full store, say) keeps the
            // queues as they are: both stores are closed and the half-written one is deleted, so
            // that the next load reads the old one.
            if (oldStore != null)
                closeStore(oldStore);
            if (newStore != null)
            {
                closeStore(newStore);
                try
                {
                    RecordStore.deleteRecordStore(activeStore == 1 ? "tracking_data2" : "tracking_data1");
                }
                catch (Exception ex)
                {
                }
                return;
            }
        }

        // write batched events to RMS

        try
        {
            // Record 1 is created with one byte when missing, then replaced by the whole table.
            RecordStore batchStore = openStore("batched_tracked_events", true);
            if (batchStore.getNumRecords() == 0)
                batchStore.addRecord(new byte[1], 0, 1);


            Enumeration batchKeys = batchedEvents.keys();
            final int batchSize = batchedEvents.size();
            byte buffer[] = new byte[4];
            // The buffer starts with the key count, then each key as length, bytes and count.
            EventNode.writeInt(batchSize, buffer, 0);

            while (batchKeys.hasMoreElements())
            {
                final String key = (String)batchKeys.nextElement();
                final int[] count = (int[])batchedEvents.get(key);

                final byte[] strLength = new byte[4];
                EventNode.writeInt(key.length(), strLength, 0);
                buffer = EventNode.concat(buffer, strLength);

                final byte[] keyBytes = key.getBytes();
                buffer = EventNode.concat(buffer, keyBytes);

                final byte[] countBytes = new byte[4];
                EventNode.writeInt(count[0], countBytes, 0);
                buffer = EventNode.concat(buffer, countBytes);
            }

            batchStore.setRecord(1, buffer, 0, buffer.length);

            closeStore(batchStore);
            batchStore = null;

        }
        catch (Exception e)
        {
        }



        // Reloading resets nextRecordId and activeStore and puts the queues in the form loadFromRms
        // expects.
        loadFromRms();
    }

    /**
     * Should be called upon exiting the app; the remaining messages are stored in RMS.
     */
    public final void flushOnExit()
    {
        logMessage("EXIT THE GAME. SAVE REMAINING MESSAGES TO RMS !");
        saveToRms();
    }

    /**
     * Replaces every occurrence of substring in text with substitution.
     * @param text Original text
     * @param substring Text to replace
     * @param substitution Replacement text
     * @return Modified string
     */
    private static String replaceAll(String text, String substring, String substitution)
    {
        final StringBuffer buffer = new StringBuffer();

        int index = text.indexOf(substring);
        int start = 0;
        final int substringLength = substring.length();

        while (index != -1)
        {
            buffer.append(text.substring(start, index)).append(substitution);

            start = index + substringLength;
            index = text.indexOf(substring, start);
        }

        buffer.append(text.substring(start, text.length()));

        return buffer.toString();
    }

    /**
     * The whole response must be an integer: "409" gives 409, while "409 Conflict" gives 0.
     */
    private static int parseStatusCode(String response)
    {
        try {
        	return Integer.parseInt(response);
        }
        catch (Exception e) {
        	return 0;
        }
    }
}
