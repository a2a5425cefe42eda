package no.nordicsemi.android.nrfcloudgateway.multiconnect;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.a.a_2;

/**
 * Gives the log session of a managed device.
 */
public interface IDeviceLogger {

    /** @return the device's log session, or null when it has none */
    a_2 getLogSession(BluetoothDevice device);
}
