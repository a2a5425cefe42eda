/*
 * Stands in for the gateway SDK's connect options of a device (the SDK is not served for this
 * project): the connection parameters and security the cloud asks for when connecting.
 */
package no.nordicsemi.android.iris.c;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import no.nordicsemi.android.iris.api.DeviceConnConnParams;
import no.nordicsemi.android.iris.api.DeviceConnSecurity;

public class f {
    @SerializedName("connParams")
    private DeviceConnConnParams mConnParams;
    @SerializedName("security")
    private DeviceConnSecurity mSecurity;

    @Override
    public boolean equals(final Object o) {
        return o instanceof f && Objects.equals(mConnParams, ((f) o).mConnParams) && Objects.equals(mSecurity, ((f) o).mSecurity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mConnParams, mSecurity);
    }
}
