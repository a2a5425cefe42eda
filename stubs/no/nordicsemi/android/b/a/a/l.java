// Stand-in for the maker's BLE scanner library (not served): a scan result.
package no.nordicsemi.android.b.a.a;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

public class l {
    private final BluetoothDevice mDevice;
    private final k mRecord;
    private final int mRssi;

    l(final ScanResult result) {
        final ScanRecord record = result.getScanRecord();
        mDevice = result.getDevice();
        mRecord = record != null ? new k(record.getDeviceName()) : new k(null);
        mRssi = result.getRssi();
    }

    /** The device seen. */
    public BluetoothDevice a() {
        return mDevice;
    }

    /** Its advertising record, never null. */
    public k b() {
        return mRecord;
    }

    /** The RSSI in dBm. */
    public int c() {
        return mRssi;
    }
}
