/*
 * Owns one BluetoothGatt at a time and runs its work one step at a time. Every GATT callback is
 * posted to the main thread through post, which drops events from a link closed since. Reads,
 * writes and RSSI reads become queued closures: enqueue adds one, nextOperation starts it while
 * nothing is busy, and its callback goes through completed, which clears mBusy and starts the
 * next. A connection goes from connect through onConnectionStateChange and discoverServices to
 * onServicesDiscovered, which sets mReady. closeGatt resets all link state and empties the queue,
 * and mUserDisconnected decides whether a drop is reported as a disconnect or as a link loss.
 */
package no.nordicsemi.android.nrfcloudgateway.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.a.a_2;
import no.nordicsemi.android.a.e;
import no.nordicsemi.android.nrfcloudgateway.error.GattError;

/**
 * Keeps the GATT link to one device: connects, discovers the services (then the device is ready),
 * runs reads and writes one at a time, and reports every event to its callbacks on the main
 * thread, logging it into the device's log session. A link that drops without {@link #disconnect()}
 * asked for is a link loss. Connection states are those of {@link BluetoothProfile}.
 */
@SuppressWarnings("deprecation")
public class BleConnectionManager {
    private static final String TAG = "BleConnectionManager";
    /**
     * UUID of the standard Client Characteristic Configuration descriptor, checked in
     * writeToDescriptor.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The ATT status for an attribute that is not there. */
    private static final int ATTRIBUTE_NOT_FOUND = 0x0a;

    private final Context mContext;
    /**
     * All callbacks and queued GATT events run on the main looper through this handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending operations; closeGatt empties it, so nothing carries over to the next link.
     */
    private final Queue<Runnable> mQueue = new LinkedList<>();
    private BleConnectionManagerCallbacks mCallbacks;
    private a_2 mLogSession;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    /**
     * Moves from DISCONNECTED to CONNECTING in connect, to CONNECTED in onConnectionStateChange,
     * to DISCONNECTING in disconnect, and back to DISCONNECTED in closeGatt.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Set by disconnect and close and cleared by connect; decides whether a dropped link is a
     * disconnect or a link loss.
     */
    private boolean mUserDisconnected;
    /**
     * True while a discovery runs, so initIfRequired does not start a second one.
     */
    private boolean mDiscovering;
    private boolean mReady;
    /**
     * True from the start of an operation until its callback or failure, so only one GATT request
     * is ever in flight.
     */
    private boolean mBusy;
    private boolean mLinkLossOccurred;
    /**
     * Keeps the bond receiver registered only once across reconnects; close unregisters it.
     */
    private boolean mBondReceiverRegistered;

    public BleConnectionManager(final Context context) {
        mContext = context;
    }

    public void setGattCallbacks(final BleConnectionManagerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void setLogger(final a_2 session) {
        mLogSession = session;
    }

    /** @return the log session, or null */
    public a_2 getLogger() {
        return mLogSession;
    }

    /**
     * Writes into the log session (and Logcat). The android.util.Log priority is kept as the
     * logging library's level: VERBOSE, DEBUG, INFO as such, WARN as WARNING, above as ERROR.
     */
    public void log(final int level, final String message) {
        Log.println(level, TAG, message);
        e.a(mLogSession, level == Log.VERBOSE ? e.VERBOSE : level == Log.DEBUG ? e.DEBUG : level == Log.INFO ? e.INFO
                : level == Log.WARN ? e.WARNING : e.ERROR, message);
    }

    /** Connects, unless connected or connecting already. */
    public void connect(final BluetoothDevice device) {
        // A manager still disconnecting is not skipped: its old link is closed and a new
        // connection starts.
        if (mConnectionState == BluetoothProfile.STATE_CONNECTED || mConnectionState == BluetoothProfile.STATE_CONNECTING)
            return;
        // Closing first drops the old gatt, so post discards any late callbacks from it.
        closeGatt();
        mDevice = device;
        mUserDisconnected = false;
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        if (!mBondReceiverRegistered) {
            mContext.registerReceiver(mBondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            mBondReceiverRegistered = true;
        }
        log(Log.VERBOSE, "Connecting to " + device.getAddress() + "...");
        // Posted, so the callback runs on the main thread like every other event.
        mHandler.post(() -> mCallbacks.onDeviceConnecting(device));
        // autoConnect is false, so this is a direct connection attempt.
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    /** A connected device is reported disconnected once the link is closed; any other at once. */
    public void disconnect() {
        // Set before the branches, so the coming state change is reported as a disconnect, not a
        // link loss.
        mUserDisconnected = true;
        final BluetoothDevice device = mDevice;
        // Only a connected link gets a real disconnect, reported later by onConnectionStateChange;
        // a connecting or idle link is closed and reported here, and a link already disconnecting
        // is left to its callback.
        if (mGatt != null && mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
            log(Log.VERBOSE, "Disconnecting...");
            mHandler.post(() -> mCallbacks.onDeviceDisconnecting(device));
            mGatt.disconnect();
        } else if (mConnectionState != BluetoothProfile.STATE_DISCONNECTING) {
            closeGatt();
            log(Log.INFO, "Disconnected");
            mHandler.post(() -> mCallbacks.onDeviceDisconnected(device));
        }
    }

    /** Closes the link without reporting it. */
    public void close() {
        mUserDisconnected = true;
        // Nothing is reported afterwards, because post drops events whose gatt is no longer the
        // current one.
        closeGatt();
        if (mBondReceiverRegistered) {
            mContext.unregisterReceiver(mBondStateReceiver);
            mBondReceiverRegistered = false;
        }
    }

    public boolean isConnected() {
        return mConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /** @return true once the services are discovered, until the link closes */
    public boolean isReady() {
        return mReady;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public List<BluetoothGattService> getServices() {
        return mGatt != null ? mGatt.getServices() : Collections.emptyList();
    }

    public BluetoothGattService getService(final UUID serviceUuid) {
        return mGatt != null ? mGatt.getService(serviceUuid) : null;
    }

    public void setLinkLossOccurred(final boolean linkLossOccurred) {
        mLinkLossOccurred = linkLossOccurred;
    }

    public boolean hasLinkLossOccurred() {
        return mLinkLossOccurred;
    }

    /** Discovers the services if the open link has none discovered (e.g. it failed before bonding). */
    public void initIfRequired() {
        // Runs only on an open, connected link that is neither discovering nor ready, so repeated
        // calls start at most one discovery.
        if (mGatt != null && isConnected() && !mDiscovering && !mReady)
            discoverServices();
    }

    public void readCharacteristic(final BluetoothDevice device, final UUID serviceUuid, final UUID characteristicUuid) {
        final BluetoothGattCharacteristic characteristic = find(device, serviceUuid, characteristicUuid, null);
        // A missing attribute is reported by find, and nothing is queued.
        if (characteristic != null)
            enqueue("read " + characteristicUuid, () -> mGatt.readCharacteristic(characteristic));
    }

    public void writeToCharacteristic(final BluetoothDevice device, final UUID serviceUuid, final UUID characteristicUuid, final byte[] value) {
        final BluetoothGattCharacteristic characteristic = find(device, serviceUuid, characteristicUuid, null);
        if (characteristic != null)
            enqueue("write " + toHex(value) + " to " + characteristicUuid, () -> characteristic.setValue(value) && mGatt.writeCharacteristic(characteristic));
    }

    public void readDescriptor(final BluetoothDevice device, final UUID serviceUuid, final UUID characteristicUuid, final UUID descriptorUuid) {
        final BluetoothGattCharacteristic characteristic = find(device, serviceUuid, characteristicUuid, descriptorUuid);
        if (characteristic != null)
            enqueue("read " + descriptorUuid, () -> mGatt.readDescriptor(characteristic.getDescriptor(descriptorUuid)));
    }

    /** Writing the Client Characteristic Configuration also turns notifications on (non-zero) or off here. */
    public void writeToDescriptor(final BluetoothDevice device, final UUID serviceUuid, final UUID characteristicUuid, final UUID descriptorUuid, final byte[] value) {
        final BluetoothGattCharacteristic characteristic = find(device, serviceUuid, characteristicUuid, descriptorUuid);
        if (characteristic != null)
            enqueue("write " + toHex(value) + " to " + descriptorUuid, () -> {
                // Example: a value starting 0x01 turns notifications on; one starting 0x00, an
                // empty value or null turns them off.
                if (CCCD.equals(descriptorUuid))
                    mGatt.setCharacteristicNotification(characteristic, value != null && value.length > 0 && value[0] != 0);
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
                return descriptor.setValue(value) && mGatt.writeDescriptor(descriptor);
            });
    }

    public void readRemoteRssi() {
        // When not connected, nothing is queued and nothing is reported.
        if (isConnected())
            enqueue("read RSSI", () -> mGatt.readRemoteRssi());
    }

    /** @return the characteristic (having the descriptor, if one is named), or null, reported as an error */
    private BluetoothGattCharacteristic find(final BluetoothDevice device, final UUID serviceUuid, final UUID characteristicUuid, final UUID descriptorUuid) {
        final BluetoothGattService service = getService(serviceUuid);
        // A missing service and a missing characteristic both lead to the not-found path below.
        final BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(characteristicUuid) : null;
        if (characteristic != null && (descriptorUuid == null || characteristic.getDescriptor(descriptorUuid) != null))
            return characteristic;
        // The message names the descriptor when one was asked for, else the characteristic.
        final String message = (descriptorUuid != null ? descriptorUuid : characteristicUuid) + " not found";
        log(Log.WARN, message);
        // Reported with status 0x0a, posted like the other callbacks.
        mHandler.post(() -> mCallbacks.onError(device, message, ATTRIBUTE_NOT_FOUND));
        return null;
    }

    /** Operations run one at a time: the next starts once the previous one's callback came. */
    private void enqueue(final String name, final BooleanSupplier operation) {
        // The closure reports a failure and frees the queue when the link is gone or the platform
        // refuses to start the request; after a successful start mBusy stays true until the GATT
        // callback reaches completed.
        mQueue.add(() -> {
            log(Log.VERBOSE, "Requested: " + name);
            if (mGatt == null || !isConnected() || !operation.getAsBoolean()) {
                final BluetoothDevice device = mDevice;
                log(Log.ERROR, "Failed to " + name);
                mHandler.post(() -> mCallbacks.onError(device, "Failed to " + name, BluetoothGatt.GATT_FAILURE));
                // Without this, a refused request would leave the queue stuck for good.
                mBusy = false;
            }
        });
        nextOperation();
    }

    private void nextOperation() {
        // A refused request clears mBusy at once, so the loop goes on to the next one; a started
        // request leaves mBusy true and the loop exits.
        while (!mBusy && !mQueue.isEmpty()) {
            mBusy = true;
            mQueue.poll().run();
        }
    }

    private void discoverServices() {
        log(Log.VERBOSE, "Discovering services...");
        // False means discovery did not start, and no callback will follow.
        mDiscovering = mGatt.discoverServices();
        if (!mDiscovering) {
            log(Log.ERROR, "Service discovery failed to start");
            mCallbacks.onError(mDevice, "Service discovery failed to start", BluetoothGatt.GATT_FAILURE);
            // Called directly, not posted, because this runs on the main thread from
            // onConnectionStateChange or from a caller of initIfRequired.
            mCallbacks.onDeviceNotReady(mDevice);
        }
    }

    private void closeGatt() {
        // Closing releases the platform's client; the field is then cleared, so post drops this
        // gatt's late events.
        if (mGatt != null)
            mGatt.close();
        mGatt = null;
        mQueue.clear();
        // Reset so the next link starts with an idle, empty queue and is not ready.
        mBusy = mDiscovering = mReady = false;
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    private void onConnectionStateChange(final int status, final int newState) {
        final BluetoothDevice device = mDevice;
        // Only a successful change to connected counts: the state is set, reported, and discovery
        // started.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            mConnectionState = BluetoothProfile.STATE_CONNECTED;
            log(Log.INFO, "Connected to " + device.getAddress());
            mCallbacks.onDeviceConnected(device);
            discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // Read before closeGatt resets the state, to tell a failed connection attempt from a
            // lost link.
            final boolean wasConnecting = mConnectionState == BluetoothProfile.STATE_CONNECTING;
            closeGatt();
            // After disconnect or close, the drop is reported only as a disconnect.
            if (mUserDisconnected) {
                log(Log.INFO, "Disconnected");
                mCallbacks.onDeviceDisconnected(device);
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                log(Log.WARN, "Error " + status + " (" + GattError.parse(status) + ")");
                // Only a failed attempt gets an extra error; a failed attempt and a lost link both
                // then end as a link loss.
                if (wasConnecting)
                    mCallbacks.onError(device, "Connection failed", status);
            }
            log(Log.WARN, "Connection lost");
            mCallbacks.onLinklossOccur(device);
        }
    }

    private void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        mDiscovering = false;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            log(Log.ERROR, "Service discovery failed: " + GattError.parse(status));
            mCallbacks.onError(mDevice, "Service discovery failed", status);
            mCallbacks.onDeviceNotReady(mDevice);
            return;
        }
        log(Log.INFO, "Services discovered: " + gatt.getServices().size());
        // Both onServicesDiscovered overloads are called, the second with false; mReady is set
        // only after them, so isReady is still false inside them.
        mCallbacks.onServicesDiscovered(mDevice, gatt);
        mCallbacks.onServicesDiscovered(mDevice, false);
        mReady = true;
        log(Log.INFO, "Device ready");
        mCallbacks.onDeviceReady(mDevice);
    }

    /** Ends the running operation with its result, or its failure as an error, and starts the next. */
    private void completed(final BluetoothGatt gatt, final int level, final String what, final int status, final Runnable onSuccess) {
        // Posted with the gatt, so a result from a closed link neither reports nor touches the
        // queue.
        post(gatt, () -> {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log(level, what);
                onSuccess.run();
            } else {
                log(Log.ERROR, what + " failed: " + GattError.parse(status));
                mCallbacks.onError(mDevice, what + " failed", status);
            }
            // Cleared on success and on failure alike, so one failed request does not block the
            // rest.
            mBusy = false;
            nextOperation();
        });
    }

    /** Events come to the main thread; those of a link closed since are dropped. */
    private void post(final BluetoothGatt gatt, final Runnable event) {
        mHandler.post(() -> {
            // An identity check: only the gatt currently held passes, and a closed or replaced one
            // gives null or a different object.
            if (gatt == mGatt)
                event.run();
        });
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            post(gatt, () -> BleConnectionManager.this.onConnectionStateChange(status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            post(gatt, () -> BleConnectionManager.this.onServicesDiscovered(gatt, status));
        }

        // From API 33 the value comes apart; the older callbacks, called next, read it from the attribute.
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value, final int status) {
            // Copying the value in lets the older callback, which super then calls, read it from
            // the characteristic.
            characteristic.setValue(value);
            super.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            characteristic.setValue(value);
            super.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status, final byte[] value) {
            descriptor.setValue(value);
            super.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // The hex is built on the callback's thread, before posting, from the value at that
            // moment.
            completed(gatt, Log.INFO, "Read " + toHex(characteristic.getValue()) + " from " + characteristic.getUuid(), status,
                    () -> mCallbacks.onCharacteristicRead(mDevice, characteristic));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            completed(gatt, Log.INFO, "Wrote " + toHex(characteristic.getValue()) + " to " + characteristic.getUuid(), status,
                    () -> mCallbacks.onCharacteristicWrite(mDevice, characteristic));
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The next notification may overwrite the attribute before this one is reported: keep its value.
            final byte[] value = characteristic.getValue();
            final String message = "Notified " + toHex(value) + " from " + characteristic.getUuid();
            // The kept value is put back before logging and reporting, so the callback sees this
            // notification's bytes.
            post(gatt, () -> {
                characteristic.setValue(value);
                log(Log.INFO, message);
                mCallbacks.onCharacteristicValueChanged(mDevice, characteristic);
            });
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            completed(gatt, Log.INFO, "Read " + toHex(descriptor.getValue()) + " from " + descriptor.getUuid(), status,
                    () -> mCallbacks.onDescriptorRead(mDevice, descriptor));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            completed(gatt, Log.INFO, "Wrote " + toHex(descriptor.getValue()) + " to " + descriptor.getUuid(), status,
                    () -> mCallbacks.onDescriptorWrite(mDevice, descriptor));
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            // RSSI is logged at debug rather than info.
            completed(gatt, Log.DEBUG, "RSSI: " + rssi + " dBm", status, () -> mCallbacks.onReadRemoteRssi(mDevice, rssi));
        }
    };

    private final BroadcastReceiver mBondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            // Events for other devices, or a bond falling to none, are ignored.
            if (device == null || !device.equals(mDevice) || state == BluetoothDevice.BOND_NONE)
                return;
            log(Log.INFO, state == BluetoothDevice.BOND_BONDED ? "Bonded" : "Bonding...");
            // Any state other than bonded, that is bonding, is reported as bonding required.
            if (state == BluetoothDevice.BOND_BONDED)
                mCallbacks.onBonded(device);
            else
                mCallbacks.onBondingRequired(device);
        }
    };

    /**
     * Example: {0x0A, -1} gives "0x0AFF", an empty array gives "0x", and null gives "null".
     */
    private static String toHex(final byte[] value) {
        if (value == null)
            return "null";
        final StringBuilder builder = new StringBuilder("0x");
        for (final byte b : value)
            builder.append(String.format("%02X", b));
        return builder.toString();
    }
}
