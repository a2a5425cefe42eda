// Stand-in for the maker's BLE scanner library (not served): the scanner, handing on to the
// framework's android.bluetooth.le.BluetoothLeScanner.
package no.nordicsemi.android.b.a.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class a {
    private static a sInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<i, Wrapper> mWrappers = new HashMap<>();

    private a() {
    }

    /** The scanner. */
    public static synchronized a a() {
        if (sInstance == null)
            sInstance = new a();
        return sInstance;
    }

    /**
     * Starts a scan reporting to the callback. With a report delay and software batching, results
     * are collected (the latest per device) and handed on as a batch every report delay.
     *
     * @param filters null to report every device
     */
    public void a(final List<ScanFilter> filters, final m settings, final i callback) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        // When a scan is already running with this callback, this stub reports
        // SCAN_FAILED_ALREADY_STARTED through onScanFailed, whereas the Scanner Compat library
        // throws IllegalArgumentException for a callback already in use.
        if (scanner == null || mWrappers.containsKey(callback)) {
            callback.onScanFailed(scanner == null ? ScanCallback.SCAN_FAILED_INTERNAL_ERROR : ScanCallback.SCAN_FAILED_ALREADY_STARTED);
            return;
        }
        // What is not left to the controller is done here: batching, and matching the filters.
        final Wrapper wrapper = new Wrapper(settings.mHardwareFiltering ? null : filters, settings, callback);
        mWrappers.put(callback, wrapper);
        final ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(settings.mScanMode);
        if (settings.mHardwareBatching)
            builder.setReportDelay(settings.mReportDelay);
        scanner.startScan(settings.mHardwareFiltering ? filters : null, builder.build(), wrapper);
        if (wrapper.mSoftwareBatching)
            mHandler.postDelayed(wrapper.mFlush, settings.mReportDelay);
    }

    /** Stops the scan started with this callback; results not yet handed on are dropped. */
    public void a(final i callback) {
        final Wrapper wrapper = mWrappers.remove(callback);
        if (wrapper == null)
            return;
        mHandler.removeCallbacks(wrapper.mFlush);
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null)
            scanner.stopScan(wrapper);
    }

    private final class Wrapper extends ScanCallback {
        private final List<ScanFilter> mFilters;
        private final i mCallback;
        private final boolean mSoftwareBatching;
        private final Map<String, l> mPending = new LinkedHashMap<>();
        private final Runnable mFlush;

        Wrapper(final List<ScanFilter> filters, final m settings, final i callback) {
            mFilters = filters;
            mCallback = callback;
            mSoftwareBatching = settings.mReportDelay > 0 && !settings.mHardwareBatching;
            mFlush = new Runnable() {
                @Override
                public void run() {
                    if (!mPending.isEmpty()) {
                        final List<l> batch = new ArrayList<>(mPending.values());
                        mPending.clear();
                        mCallback.onBatchScanResults(batch);
                    }
                    if (mWrappers.get(mCallback) == Wrapper.this)
                        mHandler.postDelayed(this, settings.mReportDelay);
                }
            };
        }

        private boolean matches(final ScanResult result) {
            if (mFilters == null || mFilters.isEmpty())
                return true;
            for (final ScanFilter filter : mFilters) {
                if (filter.matches(result))
                    return true;
            }
            return false;
        }

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            if (!matches(result))
                return;
            if (mSoftwareBatching)
                mPending.put(result.getDevice().getAddress(), new l(result));
            else
                mCallback.onScanResult(callbackType, new l(result));
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            final List<l> batch = new ArrayList<>();
            for (final ScanResult result : results) {
                if (matches(result))
                    batch.add(new l(result));
            }
            mCallback.onBatchScanResults(batch);
        }

        @Override
        public void onScanFailed(final int errorCode) {
            mWrappers.remove(mCallback);
            mHandler.removeCallbacks(mFlush);
            mCallback.onScanFailed(errorCode);
        }
    }
}
