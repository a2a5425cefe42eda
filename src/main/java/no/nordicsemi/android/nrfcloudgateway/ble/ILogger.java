package no.nordicsemi.android.nrfcloudgateway.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Writes into a device's log session.
 */
public interface ILogger {

    /**
     * @param level an android.util.Log priority (Log.INFO, Log.WARN...)
     */
    void log(BluetoothDevice device, int level, String message);
}
