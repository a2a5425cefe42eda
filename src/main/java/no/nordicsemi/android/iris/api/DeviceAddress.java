package no.nordicsemi.android.iris.api;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * A Bluetooth LE device address and its type, as the cloud keeps it.
 */
public class DeviceAddress {

    @SerializedName("address")
    private String address = null;

    @SerializedName("type")
    private String type = null;

    public DeviceAddress address(String address) {
        this.address = address;
        return this;
    }

    public DeviceAddress type(String type) {
        this.type = type;
        return this;
    }

    /**
     * The address, for example "AA:BB:CC:DD:EE:FF". The SDK's callers read it under this name.
     */
    public String a() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceAddress other = (DeviceAddress) o;
        return Objects.equals(this.address, other.address) && Objects.equals(this.type, other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, type);
    }
}
