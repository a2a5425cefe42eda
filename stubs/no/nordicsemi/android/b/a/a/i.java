// Stand-in for the maker's BLE scanner library (not served): the scan callback.
package no.nordicsemi.android.b.a.a;

import java.util.List;

public abstract class i {
    /** An immediate result; callbackType as in android.bluetooth.le.ScanSettings. */
    public void onScanResult(final int callbackType, final l result) {
    }

    /** The results collected over the report delay of the scan settings. */
    public void onBatchScanResults(final List<l> results) {
    }

    /** The scan could not start; errorCode as in android.bluetooth.le.ScanCallback. */
    public void onScanFailed(final int errorCode) {
    }
}
