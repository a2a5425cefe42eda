package no.nordicsemi.android.iris.api;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Connection parameter values kept as plain nullable fields. Nothing here checks ranges, or that
 * minConnInterval is not above maxConnInterval; values are stored exactly as given.
 */
public class DeviceConnConnParams {

    /**
     Minimum number of milliseconds between each consecutive connection event/request.
     */
    @SerializedName("minConnInterval")
    private Float minConnInterval = null;

    /**
     Maximum number of milliseconds between each consecutive connection event/request.
     */
    @SerializedName("maxConnInterval")
    private Float maxConnInterval = null;

    /**
     How many consecutive connection events/requests the device can ignore before being required to respond.
     */
    @SerializedName("slaveLatency")
    private Integer slaveLatency = null;

    /**
     Number of milliseconds to wait between two consecutive connection events/requests before deciding that the
     device has disconnected.
     */
    @SerializedName("connectionSupervisionTimeout")
    private Integer connectionSupervisionTimeout = null;

    /**
     * Float allows a fractional number of milliseconds, for example 7.5. Null means unset and is
     * not the same as 0.
     */
    public DeviceConnConnParams minConnInterval(Float minConnInterval) {
        this.minConnInterval = minConnInterval;
        return this;
    }

    /**
     * Minimum number of milliseconds between each consecutive connection event/request.
     * @return minConnInterval
     **/
    public Float getMinConnInterval() {
        return minConnInterval;
    }

    public void setMinConnInterval(Float minConnInterval) {
        this.minConnInterval = minConnInterval;
    }

    public DeviceConnConnParams maxConnInterval(Float maxConnInterval) {
        this.maxConnInterval = maxConnInterval;
        return this;
    }

    /**
     * Maximum number of milliseconds between each consecutive connection event/request.
     * @return maxConnInterval
     **/
    public Float getMaxConnInterval() {
        return maxConnInterval;
    }

    public void setMaxConnInterval(Float maxConnInterval) {
        this.maxConnInterval = maxConnInterval;
    }

    /**
     * Integer, so null (unset) is distinct from 0. No upper or lower limit is applied here.
     */
    public DeviceConnConnParams slaveLatency(Integer slaveLatency) {
        this.slaveLatency = slaveLatency;
        return this;
    }

    /**
     * How many consecutive connection events/requests the device can ignore before being required to respond.
     * @return slaveLatency
     **/
    public Integer getSlaveLatency() {
        return slaveLatency;
    }

    public void setSlaveLatency(Integer slaveLatency) {
        this.slaveLatency = slaveLatency;
    }

    /**
     * Stored as given. Nothing here relates the timeout to the interval or latency values.
     */
    public DeviceConnConnParams connectionSupervisionTimeout(Integer connectionSupervisionTimeout) {
        this.connectionSupervisionTimeout = connectionSupervisionTimeout;
        return this;
    }

    /**
     * Number of milliseconds to wait between two consecutive connection events/requests before deciding that the device has disconnected.
     * @return connectionSupervisionTimeout
     **/
    public Integer getConnectionSupervisionTimeout() {
        return connectionSupervisionTimeout;
    }

    public void setConnectionSupervisionTimeout(Integer connectionSupervisionTimeout) {
        this.connectionSupervisionTimeout = connectionSupervisionTimeout;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceConnConnParams deviceConnConnParams = (DeviceConnConnParams) o;
        // Floats are compared with Float.equals, with no tolerance. NaN equals NaN, while 0.0f and
        // -0.0f are not equal.
        return Objects.equals(this.minConnInterval, deviceConnConnParams.minConnInterval) &&
                Objects.equals(this.maxConnInterval, deviceConnConnParams.maxConnInterval) &&
                Objects.equals(this.slaveLatency, deviceConnConnParams.slaveLatency) &&
                Objects.equals(this.connectionSupervisionTimeout, deviceConnConnParams.connectionSupervisionTimeout);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal objects always hash alike.
        return Objects.hash(minConnInterval, maxConnInterval, slaveLatency, connectionSupervisionTimeout);
    }


    @Override
    public String toString() {
        return "class DeviceConnConnParams {\n" +
                "    minConnInterval: " + toIndentedString(minConnInterval) + "\n" +
                "    maxConnInterval: " + toIndentedString(maxConnInterval) + "\n" +
                "    slaveLatency: " + toIndentedString(slaveLatency) + "\n" +
                "    connectionSupervisionTimeout: " + toIndentedString(connectionSupervisionTimeout) + "\n" +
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
        // Indents the nested text's later lines by four spaces. A null field prints as the text
        // null.
        return o.toString().replace("\n", "\n    ");
    }

}
