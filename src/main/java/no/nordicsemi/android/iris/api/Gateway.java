package no.nordicsemi.android.iris.api;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Objects;

/**
 * Mutable gateway record. Every field starts as null, and setters store values without checks.
 */
public class Gateway {

    /**
     The id specified when the gateway was configured.
     */
    @SerializedName("id")
    private String id = null;

    /**
     The name specified when the gateway was configured.
     */
    @SerializedName("name")
    private String name = null;

    /**
     Timestamp when cloud last heard from the gateway.
     */
    @SerializedName("lastSeen")
    private Date lastSeen = null;

    /**
     Flag signaling if cloud has an active connection to this gateway.
     */
    @SerializedName("connected")
    private Boolean connected = null;

    /**
     Topics used by gateway to send and receive messages.
     */
    @SerializedName("topics")
    private GatewayTopics topics = null;

    /**
     Generic information for the gateway
     */
    @SerializedName("genericInfo")
    private GatewayGenericInfo genericInfo = null;

    public Gateway id(String id) {
        this.id = id;
        return this;
    }

    /**
     * The id specified when the gateway was configured.
     * @return id
     **/
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Gateway name(String name) {
        this.name = name;
        return this;
    }

    /**
     * The name specified when the gateway was configured.
     * @return name
     **/
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The Date is kept by reference. Mutating it afterwards alters this object's equality and
     * hash.
     */
    public Gateway lastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
        return this;
    }

    /**
     * Timestamp when cloud last heard from the gateway.
     * @return lastSeen
     **/
    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * Null means unknown and is distinct from false. Unboxing it throws NullPointerException.
     */
    public Gateway connected(Boolean connected) {
        this.connected = connected;
        return this;
    }

    /**
     * Flag signaling if cloud has an active connection to this gateway.
     * @return connected
     **/
    public Boolean getConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public Gateway topics(GatewayTopics topics) {
        this.topics = topics;
        return this;
    }

    /**
     * Topics used by gateway to send and receive messages.
     * @return topics
     **/
    public GatewayTopics getTopics() {
        return topics;
    }

    public void setTopics(GatewayTopics topics) {
        this.topics = topics;
    }

    public Gateway genericInfo(GatewayGenericInfo genericInfo) {
        this.genericInfo = genericInfo;
        return this;
    }

    /**
     * Generic information for the gateway
     * @return genericInfo
     **/
    public GatewayGenericInfo getGenericInfo() {
        return genericInfo;
    }

    public void setGenericInfo(GatewayGenericInfo genericInfo) {
        this.genericInfo = genericInfo;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Gateway gateway = (Gateway) o;
        // All six fields take part, including lastSeen and connected. Two reads of the same
        // gateway id are therefore unequal once either changes; compare getId to match the same
        // gateway.
        return Objects.equals(this.id, gateway.id) &&
                Objects.equals(this.name, gateway.name) &&
                Objects.equals(this.lastSeen, gateway.lastSeen) &&
                Objects.equals(this.connected, gateway.connected) &&
                Objects.equals(this.topics, gateway.topics) &&
                Objects.equals(this.genericInfo, gateway.genericInfo);
    }

    @Override
    public int hashCode() {
        // Same fields as equals. Changing a field while the object sits in a hash-based collection
        // makes it unfindable there.
        return Objects.hash(id, name, lastSeen, connected, topics, genericInfo);
    }


    @Override
    public String toString() {
        return "class Gateway {\n" +
                "    id: " + toIndentedString(id) + "\n" +
                "    name: " + toIndentedString(name) + "\n" +
                "    lastSeen: " + toIndentedString(lastSeen) + "\n" +
                "    connected: " + toIndentedString(connected) + "\n" +
                "    topics: " + toIndentedString(topics) + "\n" +
                "    genericInfo: " + toIndentedString(genericInfo) + "\n" +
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
        // Each line of a nested value after the first gets four more spaces, so the topics and
        // genericInfo blocks indent under their field names.
        return o.toString().replace("\n", "\n    ");
    }

}
