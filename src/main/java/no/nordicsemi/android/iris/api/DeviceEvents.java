/*
 * Models one page of device events read from JSON, with a token for paging forward, one for paging
 * backward, and a count. The events list starts null and is created on demand only by
 * addEventsItem, so callers must treat a null list as empty. Tokens are held as plain strings and
 * never interpreted here.
 */
package no.nordicsemi.android.iris.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DeviceEvents {

    @SerializedName("nextForwardToken")
    private String nextForwardToken = null;

    /**
     * Null until set directly or until addEventsItem creates it; Gson fills it from the events
     * array.
     */
    @SerializedName("events")
    private List<DeviceEvent> events = null;

    @SerializedName("nextBackwardToken")
    private String nextBackwardToken = null;

    /**
     * Stored on its own; nothing here keeps it in step with the size of the events list.
     */
    @SerializedName("eventCount")
    private Long eventCount = null;

    public DeviceEvents nextForwardToken(String nextForwardToken) {
        this.nextForwardToken = nextForwardToken;
        return this;
    }

    public String getNextForwardToken() {
        return nextForwardToken;
    }

    public void setNextForwardToken(String nextForwardToken) {
        this.nextForwardToken = nextForwardToken;
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show through here
     * and addEventsItem appends into it; an immutable list would make addEventsItem throw
     * UnsupportedOperationException.
     */
    public DeviceEvents events(List<DeviceEvent> events) {
        this.events = events;
        return this;
    }

    /**
     * Creates an ArrayList on first use so appending works on a null list; duplicates and null
     * items are added as given.
     */
    public DeviceEvents addEventsItem(DeviceEvent eventsItem) {
        if (this.events == null) {
            this.events = new ArrayList<>();
        }
        this.events.add(eventsItem);
        return this;
    }

    /**
     * Returns the live list, not a copy, and returns null when no events were ever set or added.
     */
    public List<DeviceEvent> getEvents() {
        return events;
    }

    public void setEvents(List<DeviceEvent> events) {
        this.events = events;
    }

    public DeviceEvents nextBackwardToken(String nextBackwardToken) {
        this.nextBackwardToken = nextBackwardToken;
        return this;
    }

    public String getNextBackwardToken() {
        return nextBackwardToken;
    }

    public void setNextBackwardToken(String nextBackwardToken) {
        this.nextBackwardToken = nextBackwardToken;
    }

    public DeviceEvents eventCount(Long eventCount) {
        this.eventCount = eventCount;
        return this;
    }

    public Long getEventCount() {
        return eventCount;
    }

    public void setEventCount(Long eventCount) {
        this.eventCount = eventCount;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceEvents deviceEvents = (DeviceEvents) o;
        // Lists compare element by element in order, relying on each element's equals.
        return Objects.equals(this.nextForwardToken, deviceEvents.nextForwardToken) &&
                Objects.equals(this.events, deviceEvents.events) &&
                Objects.equals(this.nextBackwardToken, deviceEvents.nextBackwardToken) &&
                Objects.equals(this.eventCount, deviceEvents.eventCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nextForwardToken, events, nextBackwardToken, eventCount);
    }


    @Override
    public String toString() {
        return "class DeviceEvents {\n" +
                "    nextForwardToken: " + toIndentedString(nextForwardToken) + "\n" +
                "    events: " + toIndentedString(events) + "\n" +
                "    nextBackwardToken: " + toIndentedString(nextBackwardToken) + "\n" +
                "    eventCount: " + toIndentedString(eventCount) + "\n" +
                "}";
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        // Pushes every inner line of a nested value four spaces right so it nests under its field
        // name.
        return o.toString().replace("\n", "\n    ");
    }

}
