/*
 * Keeps a device-to-manager map and a device list in first-connect order, and the two change
 * together. LocalBinder.connect adds to both; onDeviceDisconnected and onServiceStopped remove
 * from both. Clients bind for the LocalBinder from getBinder. Subclasses supply that binder and
 * the manager type, and hook in through onServiceCreated, onBluetoothEnabled, onBluetoothDisabled,
 * onRebind, onUnbind and onServiceStopped. A receiver registered in onCreate and unregistered in
 * onDestroy turns adapter state changes into the Bluetooth hooks. If the adapter is already on,
 * onCreate fires onBluetoothEnabled once itself. Manager events arrive through this class's
 * callback methods and leave as local broadcasts tagged with the device.
 */
package no.nordicsemi.android.nrfcloudgateway.multiconnect;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.a.a_2;
import no.nordicsemi.android.nrfcloudgateway.ble.BleConnectionManager;
import no.nordicsemi.android.nrfcloudgateway.ble.BleConnectionManagerCallbacks;

/**
 * A service keeping links to several Bluetooth LE devices, one {@link BleConnectionManager} (made
 * by {@link #initializeManager()}) per device, and broadcasting locally what they report:
 * "BROADCAST_CONNECTION_STATE" with "EXTRA_DEVICE" and "EXTRA_CONNECTION_STATE" (the STATE_
 * values here), "BROADCAST_SERVICES_DISCOVERED", "DEVICE_READY", "BROADCAST_BOND_STATE" with
 * "EXTRA_BOND_STATE", "BROADCAST_BATTERY_LEVEL" with "EXTRA_DATA", and "BROADCAST_ERROR" with
 * "EXTRA_ERROR_MESSAGE" and "EXTRA_ERROR_CODE". A device disconnected on request stops being
 * managed; one whose link was lost stays managed. The subclass handles the GATT data callbacks,
 * RSSI, services and readiness failures itself.
 */
public abstract class BleMulticonnectProfileService extends Service implements BleConnectionManagerCallbacks {
    /**
     * Link loss is -1, kept apart from disconnected (0), because after a link loss the device
     * stays managed and keeps its manager.
     */
    public static final int STATE_LINK_LOSS = -1;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_DISCONNECTING = 4;

    /**
     * Bound to the main looper, so showToast works when called from any thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * BluetoothDevice equality is by address, so a different object for the same device still
     * finds the existing manager.
     */
    private final HashMap<BluetoothDevice, BleConnectionManager> mBleManagers = new HashMap<>();
    /**
     * Holds the map's keys in first-connect order, which the HashMap does not keep.
     */
    private final List<BluetoothDevice> mManagedDevices = new ArrayList<>();
    /** True while a client is bound. */
    protected boolean mBinded;

    /**
     * Non-static, so its methods reach this service's collections. getBinder returns an instance
     * of it or of a subclass.
     */
    public class LocalBinder extends Binder {
        /**
         * Connects the device through its manager, made if it has none, which logs into the given
         * session (kept while the manager is connecting or connected).
         */
        public void connect(final BluetoothDevice device, final a_2 logSession) {
            BleConnectionManager manager = mBleManagers.get(device);
            // A manager is made only on a device's first connect. Repeated calls reuse it and add
            // no duplicate to the list.
            if (manager == null) {
                manager = initializeManager();
                manager.setGattCallbacks(BleMulticonnectProfileService.this);
                mBleManagers.put(device, manager);
                mManagedDevices.add(device);
            }
            // A new session replaces the logger only if there is none or the link is fully
            // disconnected. A connect on a live or connecting link keeps logging into the old
            // session, and a null session never clears it.
            if (logSession != null && (manager.getLogger() == null || manager.getConnectionState() == BluetoothGatt.STATE_DISCONNECTED))
                manager.setLogger(logSession);
            manager.connect(device);
        }

        public List<BluetoothDevice> getManagedDevices() {
            return BleMulticonnectProfileService.this.getManagedDevices();
        }

        public boolean isConnected(final BluetoothDevice device) {
            return BleMulticonnectProfileService.this.isConnected(device);
        }

        /** Writes into the device's log session; level is an android.util.Log priority. */
        public void log(final BluetoothDevice device, final int level, final String message) {
            // Messages for a device with no manager are dropped.
            final BleConnectionManager manager = mBleManagers.get(device);
            if (manager != null)
                manager.log(level, message);
        }
    }

    /**
     * Returned on every onBind, so it may be one shared instance.
     */
    protected abstract LocalBinder getBinder();

    /**
     * Called once per newly managed device. Sharing one manager between devices would let a single
     * disconnect close it for all of them.
     */
    protected abstract BleConnectionManager initializeManager();

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before the adapter check below, so a state change after the check still
        // reaches the hooks.
        registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Runs before onBluetoothEnabled, so subclass setup is in place when that hook first
        // fires.
        onServiceCreated();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Without a Bluetooth service or adapter, or with the adapter off, only the receiver can
        // call onBluetoothEnabled later.
        final BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (adapter != null && adapter.isEnabled())
            onBluetoothEnabled();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        mBinded = true;
        return getBinder();
    }

    @Override
    public void onRebind(final Intent intent) {
        mBinded = true;
        onRebind();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        mBinded = false;
        onUnbind();
        // Later clients get onRebind.
        return true;
    }

    @Override
    public void onDestroy() {
        // Links are closed before the receiver is unregistered, and both steps happen before
        // super.onDestroy.
        onServiceStopped();
        unregisterReceiver(mBluetoothStateReceiver);
        super.onDestroy();
    }

    /** Called from onCreate, before onBluetoothEnabled. */
    protected void onServiceCreated() {
    }

    /** Called from onDestroy: closes every link, without reporting, and forgets the devices. */
    protected void onServiceStopped() {
        for (final BleConnectionManager manager : mBleManagers.values())
            manager.close();
        // Both collections are cleared together, so neither keeps a device the other has dropped.
        mBleManagers.clear();
        mManagedDevices.clear();
    }

    /** A client bound again after all had unbound. */
    protected void onRebind() {}

    /** The last client unbound. */
    protected void onUnbind() {}

    protected void onBluetoothEnabled() {}

    protected void onBluetoothDisabled() {}

    protected void showToast(final int messageResId) {
        // Toasts need a looper thread, so both overloads post to the main handler instead of
        // showing the toast directly.
        mHandler.post(() -> Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show());
    }

    protected void showToast(final String message) {
        mHandler.post(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    /** The main thread's handler, where the managers report. */
    protected Handler getHandler() {
        return mHandler;
    }

    /** @return the device's manager, or null if it is not managed */
    protected BleConnectionManager getBleManager(final BluetoothDevice device) {
        return mBleManagers.get(device);
    }

    /** @return the managed devices, in the order they were first connected */
    protected List<BluetoothDevice> getManagedDevices() {
        // A read-only live view rather than a snapshot: it reflects later connects and
        // disconnects.
        return Collections.unmodifiableList(mManagedDevices);
    }

    protected List<BluetoothDevice> getConnectedDevices() {
        // Unlike getManagedDevices, this builds a new list: a snapshot of the devices connected at
        // the time of the call.
        final List<BluetoothDevice> devices = new ArrayList<>();
        for (final BluetoothDevice device : mManagedDevices) {
            if (isConnected(device))
                devices.add(device);
        }
        return devices;
    }

    protected boolean isConnected(final BluetoothDevice device) {
        final BleConnectionManager manager = mBleManagers.get(device);
        // An unmanaged device counts as not connected.
        return manager != null && manager.isConnected();
    }

    private void broadcast(final Intent intent, final BluetoothDevice device) {
        // Every broadcast carries the device, so receivers can tell the links apart.
        // LocalBroadcastManager keeps the broadcasts inside this app.
        intent.putExtra("EXTRA_DEVICE", device);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastConnectionState(final BluetoothDevice device, final int state) {
        // For example, onDeviceConnecting sends BROADCAST_CONNECTION_STATE with
        // EXTRA_CONNECTION_STATE set to 2 (STATE_CONNECTING).
        broadcast(new Intent("BROADCAST_CONNECTION_STATE").putExtra("EXTRA_CONNECTION_STATE", state), device);
    }

    @Override
    public void onDeviceConnecting(final BluetoothDevice device) {
        broadcastConnectionState(device, STATE_CONNECTING);
    }

    @Override
    public void onDeviceConnected(final BluetoothDevice device) {
        broadcastConnectionState(device, STATE_CONNECTED);
    }

    @Override
    public void onDeviceDisconnecting(final BluetoothDevice device) {
        broadcastConnectionState(device, STATE_DISCONNECTING);
    }

    @Override
    public void onDeviceDisconnected(final BluetoothDevice device) {
        // The device leaves both collections before the broadcast. A later connect therefore makes
        // a fresh manager, which takes the new log session.
        final BleConnectionManager manager = mBleManagers.remove(device);
        if (manager != null)
            manager.close();
        mManagedDevices.remove(device);
        broadcastConnectionState(device, STATE_DISCONNECTED);
    }

    @Override
    public void onLinklossOccur(final BluetoothDevice device) {
        // Unlike a disconnect, nothing is removed here. isConnected turns false, yet the device
        // stays in getManagedDevices with its manager and logger.
        broadcastConnectionState(device, STATE_LINK_LOSS);
    }

    @Override
    public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
        // optionalServicesFound is not forwarded, so receivers learn only that discovery finished.
        broadcast(new Intent("BROADCAST_SERVICES_DISCOVERED"), device);
    }

    @Override
    public void onDeviceReady(final BluetoothDevice device) {
        broadcast(new Intent("DEVICE_READY"), device);
    }

    @Override
    public void onDeviceNotSupported(final BluetoothDevice device) {
        // The managers require no particular service: none reports this.
    }

    @Override
    public void onBondingRequired(final BluetoothDevice device) {
        // Bonding required is sent as BOND_BONDING, and onBonded as BOND_BONDED, both on the same
        // action.
        broadcast(new Intent("BROADCAST_BOND_STATE").putExtra("EXTRA_BOND_STATE", BluetoothDevice.BOND_BONDING), device);
    }

    @Override
    public void onBonded(final BluetoothDevice device) {
        broadcast(new Intent("BROADCAST_BOND_STATE").putExtra("EXTRA_BOND_STATE", BluetoothDevice.BOND_BONDED), device);
    }

    @Override
    public void onBatteryValueReceived(final BluetoothDevice device, final int value) {
        broadcast(new Intent("BROADCAST_BATTERY_LEVEL").putExtra("EXTRA_DATA", value), device);
    }

    @Override
    public void onError(final BluetoothDevice device, final String message, final int errorCode) {
        broadcast(new Intent("BROADCAST_ERROR").putExtra("EXTRA_ERROR_MESSAGE", message).putExtra("EXTRA_ERROR_CODE", errorCode), device);
    }

    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing extra reads as STATE_OFF.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    onBluetoothEnabled();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_OFF:
                    // Fires onBluetoothDisabled once per shutdown. ON to TURNING_OFF calls it and
                    // the following TURNING_OFF to OFF does not; ON straight to OFF also calls it.
                    if (previousState != BluetoothAdapter.STATE_TURNING_OFF && previousState != BluetoothAdapter.STATE_OFF)
                        onBluetoothDisabled();
                    break;
            }
        }
    };
}
