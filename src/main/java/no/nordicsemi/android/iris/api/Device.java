package no.nordicsemi.android.iris.api;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Objects;

import no.nordicsemi.android.iris.c.f;

/**
 * Mutable holder for one device record. Every field starts as null, meaning "not set", and no
 * setter checks its argument, so null is accepted everywhere.
 */
public class Device {

    /**
     Device address
     */
    @SerializedName("address")
    private DeviceAddress address = null;

    /**
     Timestamp when device was added to Cloud
     */
    @SerializedName("addedAt")
    private Date addedAt = null;

    /**
     Flag signaling cloud to have an active connection to this device
     */
    @SerializedName("connected")
    private Boolean connected = null;

    /**
     How many times cloud has connected to this device.
     */
    @SerializedName("connectedCount")
    private Long connectedCount = null;

    /**
     A flag signaling that cloud is trying to disconnect the device.
     */
    @SerializedName("disconnectInProgress")
    private Boolean disconnectInProgress = null;

    /**
     A flag signaling that cloud is trying to connect to this device.
     */
    @SerializedName("connectInProgress")
    private Boolean connectInProgress = null;

    /**
     Timestamp when cloud last connected to this device.
     */
    @SerializedName("lastConnect")
    private Date lastConnect = null;

    /**
     Options to use when initiating a connection.
     */
    @SerializedName("connectOptions")
    private f connectOptions = null;

    /**
     * Returns this so calls can be chained, for example new Device().address(a).connected(true).
     * The set form below stores the same way but returns nothing.
     */
    public Device address(DeviceAddress address) {
        this.address = address;
        return this;
    }

    public DeviceAddress getAddress() {
        return address;
    }

    public void setAddress(DeviceAddress address) {
        this.address = address;
    }

    /**
     * The Date is kept by reference, not copied. Changing it later through the caller's handle
     * also changes this object's equals and hashCode result.
     */
    public Device addedAt(Date addedAt) {
        this.addedAt = addedAt;
        return this;
    }

    /**
     * Timestamp when device was added to Cloud
     * @return addedAt
     **/
    public Date getAddedAt() {
        return addedAt;
    }

    public void setAddedAt(Date addedAt) {
        this.addedAt = addedAt;
    }

    /**
     * Boolean has three states here. Null is distinct from false, and unboxing a null result to
     * boolean throws NullPointerException.
     */
    public Device connected(Boolean connected) {
        this.connected = connected;
        return this;
    }

    /**
     * Flag signaling cloud to have an active connection to this device
     * @return connected
     **/
    public Boolean getConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public Device connectedCount(Long connectedCount) {
        this.connectedCount = connectedCount;
        return this;
    }

    /**
     * How many times cloud has connected to this device.
     * @return connectedCount
     **/
    public Long getConnectedCount() {
        return connectedCount;
    }

    public void setConnectedCount(Long connectedCount) {
        this.connectedCount = connectedCount;
    }

    public Device disconnectInProgress(Boolean disconnectInProgress) {
        this.disconnectInProgress = disconnectInProgress;
        return this;
    }

    /**
     * A flag signaling that cloud is trying to disconnect the device.
     * @return disconnectInProgress
     **/
    public Boolean getDisconnectInProgress() {
        return disconnectInProgress;
    }

    public void setDisconnectInProgress(Boolean disconnectInProgress) {
        this.disconnectInProgress = disconnectInProgress;
    }

    public Device connectInProgress(Boolean connectInProgress) {
        this.connectInProgress = connectInProgress;
        return this;
    }

    /**
     * A flag signaling that cloud is trying to connect to this device.
     * @return connectInProgress
     **/
    public Boolean getConnectInProgress() {
        return connectInProgress;
    }

    public void setConnectInProgress(Boolean connectInProgress) {
        this.connectInProgress = connectInProgress;
    }

    public Device lastConnect(Date lastConnect) {
        this.lastConnect = lastConnect;
        return this;
    }

    /**
     * Timestamp when cloud last connected to this device.
     * @return lastConnect
     **/
    public Date getLastConnect() {
        return lastConnect;
    }

    public void setLastConnect(Date lastConnect) {
        this.lastConnect = lastConnect;
    }

    public Device connectOptions(f connectOptions) {
        this.connectOptions = connectOptions;
        return this;
    }

    /**
     * Options to use when initiating a connection.
     * @return connectOptions
     **/
    public f getConnectOptions() {
        return connectOptions;
    }

    public void setConnectOptions(f connectOptions) {
        this.connectOptions = connectOptions;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because this compares getClass() instead of using instanceof, a subclass instance is
        // never equal to a plain Device.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Device device = (Device) o;
        // Every field takes part, including the status flags, the counter and the timestamps. Two
        // snapshots of the same device taken at different times are therefore usually not equal.
        return Objects.equals(this.address, device.address) &&
                Objects.equals(this.addedAt, device.addedAt) &&
                Objects.equals(this.connected, device.connected) &&
                Objects.equals(this.connectedCount, device.connectedCount) &&
                Objects.equals(this.disconnectInProgress, device.disconnectInProgress) &&
                Objects.equals(this.connectInProgress, device.connectInProgress) &&
                Objects.equals(this.lastConnect, device.lastConnect) &&
                Objects.equals(this.connectOptions, device.connectOptions);
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals, so the two stay consistent. Changing any field
        // after the object is stored in a HashSet, or used as a HashMap key, makes it unfindable
        // there.
        return Objects.hash(address, addedAt, connected, connectedCount, disconnectInProgress, connectInProgress, lastConnect, connectOptions);
    }


    @Override
    public String toString() {
        return "class Device {\n" +
                "    address: " + toIndentedString(address) + "\n" +
                "    addedAt: " + toIndentedString(addedAt) + "\n" +
                "    connected: " + toIndentedString(connected) + "\n" +
                "    connectedCount: " + toIndentedString(connectedCount) + "\n" +
                "    disconnectInProgress: " + toIndentedString(disconnectInProgress) + "\n" +
                "    connectInProgress: " + toIndentedString(connectInProgress) + "\n" +
                "    lastConnect: " + toIndentedString(lastConnect) + "\n" +
                "    connectOptions: " + toIndentedString(connectOptions) + "\n" +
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
        // Indents every line after the first by four spaces, so nested blocks line up. For
        // example, "A {\n    b: 1\n}" becomes "A {\n        b: 1\n    }".
        return o.toString().replace("\n", "\n    ");
    }

}
