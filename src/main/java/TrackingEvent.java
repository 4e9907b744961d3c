/**
 * One tracking event; its text is a JSON object that EventTracker adds to a message, and may hold
 * the placeholders INSERT_TOKEN_HERE, INSERT_TS_HERE and INSERT_EVENT_NR that it fills in.
 */
final class TrackingEvent {

    /**
     * Held unchanged; toString() returns it with any placeholders still in it.
     */
    private final String text;

    TrackingEvent(String text) {
        this.text = text;
    }

    /** Returns the event text. */
    public String toString() {
        return text;
    }
}
