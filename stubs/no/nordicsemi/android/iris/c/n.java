/*
 * Stands in for the gateway SDK's desired connection (the SDK is not served for this project): one
 * device the cloud wants the gateway connected to, as the cloud's messages carry it.
 */
package no.nordicsemi.android.iris.c;

import com.google.gson.annotations.SerializedName;

import no.nordicsemi.android.iris.api.DeviceAddress;

public class n {
    @SerializedName("id")
    private final String mId;
    @SerializedName("address")
    private final DeviceAddress mAddress;

    public n(final String id, final DeviceAddress address) {
        mId = id;
        mAddress = address;
    }

    /** The device's address. */
    public DeviceAddress a() {
        return mAddress;
    }

    /** The device's id in the cloud. */
    public String c() {
        return mId;
    }
}
