/*
 * Declares the events a BleConnectionManager reports for a device: connection states, service
 * discovery, bonding, battery, RSSI, GATT reads, writes and notifications, and errors. Each method
 * takes the device, so one implementer can serve many managers. BleMulticonnectProfileService does
 * this, keying its state and broadcasts on that argument.
 */
package no.nordicsemi.android.nrfcloudgateway.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * What a {@link BleConnectionManager} reports about its device, always on the main thread.
 */
public interface BleConnectionManagerCallbacks {

    void onDeviceConnecting(BluetoothDevice device);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnecting(BluetoothDevice device);

    /**
     * BleMulticonnectProfileService treats this as final: it closes the device's manager and stops
     * managing the device.
     */
    void onDeviceDisconnected(BluetoothDevice device);

    /** The link dropped without a disconnect asked for. */
    void onLinklossOccur(BluetoothDevice device);

    void onServicesDiscovered(BluetoothDevice device, BluetoothGatt gatt);

    /**
     * BleMulticonnectProfileService implements only this overload and drops the flag. The overload
     * taking the BluetoothGatt is left to its subclasses.
     */
    void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound);

    void onDeviceReady(BluetoothDevice device);

    void onDeviceNotReady(BluetoothDevice device);

    void onDeviceNotSupported(BluetoothDevice device);

    void onBondingRequired(BluetoothDevice device);

    void onBonded(BluetoothDevice device);

    /**
     * This is the only method here that returns a value. BleMulticonnectProfileService does not
     * implement it, so each subclass must answer it.
     */
    boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device);

    void onBatteryValueReceived(BluetoothDevice device, int value);

    void onReadRemoteRssi(BluetoothDevice device, int rssi);

    void onCharacteristicRead(BluetoothDevice device, BluetoothGattCharacteristic characteristic);

    void onCharacteristicWrite(BluetoothDevice device, BluetoothGattCharacteristic characteristic);

    void onCharacteristicValueChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic);

    void onDescriptorRead(BluetoothDevice device, BluetoothGattDescriptor descriptor);

    void onDescriptorWrite(BluetoothDevice device, BluetoothGattDescriptor descriptor);

    /**
     * BleMulticonnectProfileService forwards the message and code unchanged in a BROADCAST_ERROR
     * intent.
     */
    void onError(BluetoothDevice device, String message, int errorCode);
}
