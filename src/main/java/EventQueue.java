import java.util.Vector;

/**
 * The game's tracking events (TrackingEvent) waiting for EventTracker to put them into messages.
 */
final class EventQueue {

    /** The waiting events, oldest first. */
    final Vector events = new Vector();
}
