/*
 * Holds one Bluetooth device the cloud wants connected, with its changeable link state, connect
 * and disconnect counts and last RSSI, and lets it be passed through Android as a Parcelable. The
 * parcel constructor reads the fields in exactly the order writeToParcel writes them. CREATOR is
 * what Android calls to rebuild an instance from a Parcel. Only the device and its id are fixed;
 * every other field is changed through its setter.
 */
package no.nordicsemi.android.nrfcloudgateway.utility;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device the cloud wants connected, with its connection state (1 connected, 0 disconnected,
 * -1 link loss), counts and last RSSI, as shown in the devices list.
 */
public class DesiredConnection implements Parcelable {
    /** Same sentinel as the devices list uses for "no RSSI known". */
    private static final int NO_RSSI = -1000;

    /**
     * Never reassigned after construction; nothing here rejects a null device.
     */
    private final BluetoothDevice mDevice;
    /**
     * When built from a device alone this is the device's Bluetooth address.
     */
    private final String mDeviceId;
    private int mConnectionState;
    private int mConnectCount;
    private int mDisconnectCount;
    /**
     * Stays at the no-RSSI sentinel until setRssi is called or a parcel restores another value.
     */
    private int mRssi = NO_RSSI;

    public DesiredConnection(final BluetoothDevice device, final String deviceId, final int connectionState) {
        mDevice = device;
        mDeviceId = deviceId;
        mConnectionState = connectionState;
    }

    public DesiredConnection(final BluetoothDevice device, final int connectionState) {
        // Takes the id from the device's address, so a null device gives a null id instead of a
        // NullPointerException.
        this(device, device != null ? device.getAddress() : null, connectionState);
    }

    /**
     * Must read the same types in the same order as writeToParcel; swapping two reads would shift
     * every later field.
     */
    private DesiredConnection(final Parcel in) {
        mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mDeviceId = in.readString();
        mConnectionState = in.readInt();
        mConnectCount = in.readInt();
        mDisconnectCount = in.readInt();
        mRssi = in.readInt();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // This order is the parcel layout: device, id, state, connect count, disconnect count,
        // RSSI.
        dest.writeParcelable(mDevice, flags);
        dest.writeString(mDeviceId);
        dest.writeInt(mConnectionState);
        dest.writeInt(mConnectCount);
        dest.writeInt(mDisconnectCount);
        dest.writeInt(mRssi);
    }

    @Override
    public int describeContents() {
        // Nothing written here is a file descriptor, so no content flags are reported.
        return 0;
    }

    /**
     * Required by Parcelable: createFromParcel hands the parcel to the private constructor, and
     * newArray only allocates an empty array of the given size.
     */
    public static final Creator<DesiredConnection> CREATOR = new Creator<DesiredConnection>() {
        @Override
        public DesiredConnection createFromParcel(final Parcel in) {
            return new DesiredConnection(in);
        }

        @Override
        public DesiredConnection[] newArray(final int size) {
            return new DesiredConnection[size];
        }
    };

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(final int connectionState) {
        mConnectionState = connectionState;
    }

    public int getConnectCount() {
        return mConnectCount;
    }

    public void setConnectCount(final int connectCount) {
        mConnectCount = connectCount;
    }

    public int getDisconnectCount() {
        return mDisconnectCount;
    }

    public void setDisconnectCount(final int disconnectCount) {
        mDisconnectCount = disconnectCount;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(final int rssi) {
        mRssi = rssi;
    }
}
