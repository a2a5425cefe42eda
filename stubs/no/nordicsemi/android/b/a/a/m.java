// Stand-in for the maker's BLE scanner library (not served): the scan settings and their builder.
package no.nordicsemi.android.b.a.a;

import android.bluetooth.le.ScanSettings;

public class m {
    final int mScanMode;
    final long mReportDelay;
    final boolean mHardwareBatching;
    final boolean mHardwareFiltering;

    private m(final a builder) {
        mScanMode = builder.mScanMode;
        mReportDelay = builder.mReportDelay;
        mHardwareBatching = builder.mHardwareBatching;
        mHardwareFiltering = builder.mHardwareFiltering;
    }

    public static class a {
        private int mScanMode = ScanSettings.SCAN_MODE_LOW_POWER;
        private long mReportDelay;
        private boolean mHardwareBatching = true;
        private boolean mHardwareFiltering = true;

        public a a(final int scanMode) {
            mScanMode = scanMode;
            return this;
        }

        /** Report delay in ms: 0 reports each result at once, more in batches that often. */
        public a a(final long reportDelayMillis) {
            mReportDelay = reportDelayMillis;
            return this;
        }

        /** Whether batching is left to the controller; if not, the scanner batches itself. */
        public a b(final boolean useHardwareBatching) {
            mHardwareBatching = useHardwareBatching;
            return this;
        }

        /** Whether filters are handed to the controller; if not, the scanner matches them itself. */
        public a a(final boolean useHardwareFiltering) {
            mHardwareFiltering = useHardwareFiltering;
            return this;
        }

        public m a() {
            return new m(this);
        }
    }
}
