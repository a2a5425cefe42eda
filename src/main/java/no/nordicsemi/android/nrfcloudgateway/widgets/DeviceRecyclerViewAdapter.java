/*
 * Shows each DesiredConnection in a list as a card with the device name, a connected or
 * disconnected icon and label, connect and disconnect counts, and an RSSI level. Cards are
 * inflated once and reused by RecyclerView, which calls onBindViewHolder to fill them from the
 * shared list. Tapping a card opens LoggerActivity for that device. updateStateChange redraws one
 * row after its entry changes, so the list must already hold the new values when it is called.
 */
package no.nordicsemi.android.nrfcloudgateway.widgets;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import no.nordicsemi.android.nrfcloudgateway.R;
import no.nordicsemi.android.nrfcloudgateway.logger.LoggerActivity;
import no.nordicsemi.android.nrfcloudgateway.multiconnect.BleMulticonnectProfileService;
import no.nordicsemi.android.nrfcloudgateway.utility.DesiredConnection;

public class DeviceRecyclerViewAdapter extends RecyclerView.Adapter<DeviceRecyclerViewAdapter.RecyclerViewHolders> {
    /**
     * Kept by reference, so entries the caller adds, removes or changes here appear only after a
     * notify call such as updateStateChange.
     */
    private List<DesiredConnection> mDevicesList;
    private Context mContext;
    private Drawable mConnected;
    private Drawable mDisconnected;

    /**
     * Sentinel for "no RSSI known"; rows with this value show no RSSI.
     */
    private static final int NO_RSSI = -1000;


    public DeviceRecyclerViewAdapter(Context context, List<DesiredConnection> desConnList) {
        this.mDevicesList = desConnList;
        mContext = context;
        // Both icons are loaded once and given to every row, not reloaded on each bind.
        mConnected = ContextCompat.getDrawable(mContext, R.drawable.ic_bluetooth_connected);
        mDisconnected = ContextCompat.getDrawable(mContext, R.drawable.ic_bluetooth_no_signal);
    }

    @Override
    public RecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(mContext).inflate(R.layout.card_device_layout, parent, false);
        return new RecyclerViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolders holder, int position) {
        final DesiredConnection desConn = mDevicesList.get(position);
        if (desConn == null) return;

        final BluetoothDevice device = desConn.getDevice();
        if (device == null) return;

        final String deviceName = device.getName();
        // Falls back to a fixed label when the system has no name for the device.
        holder.deviceName.setText(deviceName != null ? deviceName : mContext.getString(R.string.unknown_device_name));

        // Connection states: -1 and 0 are disconnected, 1 is connected
        switch (desConn.getConnectionState()) {
            case BleMulticonnectProfileService.STATE_DISCONNECTED:
            case BleMulticonnectProfileService.STATE_LINK_LOSS:
                holder.deviceState.setCompoundDrawablesWithIntrinsicBounds(null, mDisconnected, null, null);
                holder.connCount.setText(String.valueOf(desConn.getConnectCount()));
                holder.disconnCount.setText(String.valueOf(desConn.getDisconnectCount()));
                holder.deviceState.setText(mContext.getString(R.string.device_disconnected));
                break;
            case BleMulticonnectProfileService.STATE_CONNECTED:
                holder.deviceState.setText(mContext.getString(R.string.device_connected));
                holder.deviceState.setCompoundDrawablesWithIntrinsicBounds(null, mConnected, null, null);
                holder.connCount.setText(String.valueOf(desConn.getConnectCount()));
                holder.disconnCount.setText(String.valueOf(desConn.getDisconnectCount()));
                break;
        }
        if (desConn.getRssi() != NO_RSSI) {
            // Maps RSSI from the range -127 to 20 dBm onto a level from 0 to 100, and the cast
            // truncates. For example, -60 gives 100 × 67 / 147 ≈ 45.6, which becomes 45.
            final int normalizedRssi = (int) (100.0f * (127.0f + desConn.getRssi()) / (127.0f + 20.0f));
            holder.deviceRssiImg.setImageLevel(normalizedRssi);
            holder.deviceRssi.setText(mContext.getString(R.string.rssi, desConn.getRssi()));
            holder.deviceRssi.setVisibility(View.VISIBLE);
        } else {
            // A recycled row may still show another device's RSSI.
            holder.deviceRssiImg.setImageLevel(0);
            holder.deviceRssi.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind and captures this bind's device and name, which
        // may be null, so a reused card opens the device it now shows.
        holder.container.setOnClickListener(v -> {
            final Intent intent = new Intent(mContext, LoggerActivity.class);
            // BluetoothDevice is Parcelable, so it can travel in the Intent.
            intent.putExtra("EXTRA_DEVICE", device);
            intent.putExtra("EXTRA_DATA", deviceName);
            mContext.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return this.mDevicesList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an entry's id changes whenever the list shifts.
        return position;
    }

    /**
     * Finds the connection by equals and refreshes the first matching row, which rebinds it from
     * the entry's current fields. A connection not in the list changes nothing.
     */
    public void updateStateChange(DesiredConnection desConn, int status) {
        if (mDevicesList.contains(desConn)) {
            final int pos = mDevicesList.indexOf(desConn);
            if (pos >= 0) {
                this.notifyItemChanged(pos);
            }
        }
    }

    /**
     * Looks up the card's child views once per inflated layout, so later binds can set them
     * directly.
     */
    class RecyclerViewHolders extends RecyclerView.ViewHolder {
        final View container;
        final TextView deviceName;
        final TextView deviceState;
        final TextView deviceRssi;
        final ImageView deviceRssiImg;
        final TextView connCount;
        final TextView disconnCount;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            deviceName = itemView.findViewById(R.id.device_name);
            deviceState = itemView.findViewById(R.id.device_state);
            deviceRssi = itemView.findViewById(R.id.rssi);
            deviceRssiImg = itemView.findViewById(R.id.rssi_img);
            connCount = itemView.findViewById(R.id.connect_count);
            disconnCount = itemView.findViewById(R.id.disconnect_count);
        }
    }

}
