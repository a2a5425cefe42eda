/*
 * Shows the Bluetooth devices that the cloud gateway service wants connected, with each device's
 * connection state, RSSI and connect or disconnect counts. Data comes in two ways: binding to
 * CloudGatewayService in onStart yields a binder from which the whole desired list and the managed
 * devices are read, and local broadcasts registered in onCreateView carry state, RSSI and list
 * updates. The receiver sends each broadcast to the matching callback method, and those methods
 * change mDesiredConnections in place and notify the adapter. The adapter holds that same list
 * object, so the list must be created in onCreate before onCreateView passes it on.
 */
package no.nordicsemi.android.nrfcloudgateway;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.nrfcloudgateway.ble.BleConnectionManagerCallbacks;
import no.nordicsemi.android.nrfcloudgateway.multiconnect.BleMulticonnectProfileService;
import no.nordicsemi.android.nrfcloudgateway.multiconnect.CloudGatewayService;
import no.nordicsemi.android.nrfcloudgateway.utility.DesiredConnection;
import no.nordicsemi.android.nrfcloudgateway.utility.Utils;
import no.nordicsemi.android.nrfcloudgateway.widgets.DeviceRecyclerViewAdapter;

/**
 * layout with recycler list of available devices and
 * information for each device.
 */
public class DevicesFragment extends Fragment implements BleConnectionManagerCallbacks {

	private static final String TAG = DevicesFragment.class.getSimpleName();

	/**
	 * Built in onCreateView around mDesiredConnections, so every change to that list must be
	 * followed by a notify call on this adapter.
	 */
	private DeviceRecyclerViewAdapter mDevicesAdapter;
	/**
	 * Created once in onCreate and never reassigned; updates clear and refill it, so the reference
	 * the adapter holds stays valid.
	 */
	private List<DesiredConnection> mDesiredConnections;

	/**
	 * Null until the first onServiceConnected. Every count lookup checks it, so callbacks that
	 * arrive before binding still update state but leave the counts unset.
	 */
	private CloudGatewayService.CloudGatewayBinder mBinder;
	/**
	 * A copy of the service's managed devices, refilled on each service connection and used only
	 * to replay their current states.
	 */
	private List<BluetoothDevice> mManagedDevices;
	/**
	 * Shown only when the adapter has no items, and only updateDesiredConnections toggles it.
	 */
	private View mNoDevicesContainer;

	/**
	 * Built once and reused for both bindService and unbindService.
	 */
	private Intent mIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDesiredConnections = new ArrayList<>();
		mManagedDevices = new ArrayList<>();

		mIntent = new Intent(getContext(), CloudGatewayService.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Passing a null parent means the layout's root layout parameters are not applied against
		// a container.
		View view = inflater.inflate(R.layout.fragment_devices, null);

		RecyclerView deviceRecyclerView = view.findViewById(R.id.device_recycler_view);

		mNoDevicesContainer = view.findViewById(R.id.no_devices_container);
		// Set the adapter
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		// Phones get a single-column list and tablets get a two-column grid.
		if(!isTablet) {
			deviceRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		}else{
			deviceRecyclerView.setLayoutManager(new GridLayoutManager(getContext(),2));
		}
		mDevicesAdapter = new DeviceRecyclerViewAdapter(getContext(), mDesiredConnections);
		deviceRecyclerView.setAdapter(mDevicesAdapter);

		// Registered here and unregistered in onDestroyView, so broadcasts reach the handlers only
		// while the adapter and empty view exist.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mConnectionStateReceiver, Utils.createBleIntentFilter());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// bind activity to service for updates
		getContext().bindService(mIntent, mConnection, 0);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Paired with the bind in onStart.
		getContext().unbindService(mConnection);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mConnectionStateReceiver);
	}

	@Override
	public void onDeviceConnected(BluetoothDevice device) {
		updateDeviceAdapter(device, BleMulticonnectProfileService.STATE_CONNECTED);

	}

	@Override
	public void onDeviceDisconnected(BluetoothDevice device) {
		updateDeviceAdapter(device, BleMulticonnectProfileService.STATE_DISCONNECTED);
	}

	@Override
	public void onLinklossOccur(BluetoothDevice device) {
		updateDeviceAdapter(device, BleMulticonnectProfileService.STATE_LINK_LOSS);
	}

	/**
	 * This and the following callbacks up to onCharacteristicValueChanged have empty bodies. The
	 * receiver still routes ready, connecting, disconnecting, bonding and error broadcasts into
	 * some of them, and those broadcasts leave the screen unchanged.
	 */
	@Override
	public void onDeviceNotSupported(BluetoothDevice device) {

	}

	@Override
	public void onDeviceNotReady(BluetoothDevice device) {

	}

	@Override
	public void onDeviceReady(BluetoothDevice device) {

	}


	@Override

	public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {

	}

	@Override
	public void onDeviceConnecting(BluetoothDevice device) {

	}

	@Override
	public void onDeviceDisconnecting(BluetoothDevice device) {

	}

	@Override
	public void onBondingRequired(BluetoothDevice device) {

	}

	@Override
	public void onBonded(BluetoothDevice device) {

	}

	@Override
	public void onError(BluetoothDevice device, String message, int errorCode) {

	}

	@Override
	public void onBatteryValueReceived(BluetoothDevice device, int value) {

	}

	@Override
	public void onReadRemoteRssi(final BluetoothDevice device, final int rssi) {
		updateRssi(device, rssi);
	}

	@Override
	public void onServicesDiscovered(BluetoothDevice device, BluetoothGatt gatt) {

	}

	@Override
	public void onDescriptorRead(BluetoothDevice device, BluetoothGattDescriptor descriptor) {

	}

	@Override
	public void onDescriptorWrite(BluetoothDevice device, BluetoothGattDescriptor descriptor) {

	}

	@Override
	public void onCharacteristicWrite(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {

	}

	@Override
	public void onCharacteristicRead(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {

	}

	@Override
	public void onCharacteristicValueChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {

	}

	@Override
	public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
		// The fragment never asks for battery notifications.
		return false;
	}

	/**
	 * set adapter items. if empty list is set, empty view is shown
	 */
	private void updateDesiredConnections(List<DesiredConnection> desiredConnectionList) {

		// Clearing and refilling keeps the same list object that the adapter reads from.
		mDesiredConnections.clear();
		mDesiredConnections.addAll(desiredConnectionList);
		mDevicesAdapter.notifyDataSetChanged();

		// An empty list, for example from an empty broadcast, shows the no-devices view in place
		// of the cards.
		if(mDevicesAdapter.getItemCount() == 0){
			mNoDevicesContainer.setVisibility(View.VISIBLE);
		}else{
			mNoDevicesContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * update device adapter with changes in connection state
	 * (1 = connected, 0 = disconnected, -1 = link loss)
	 */
	private void updateDeviceAdapter(BluetoothDevice device, int state){
		// Matches by device equality and returns null when the device has no card yet.
		DesiredConnection desiredConnection = getDesiredConnection(device);
		switch(state){
			case BleMulticonnectProfileService.STATE_CONNECTED:
				// A known device is updated in place and redrawn by position. An unknown one is
				// appended with its connect count, followed by a full refresh.
				if(desiredConnection != null){
					desiredConnection.setConnectionState(state);
					// update connected device count
					if(mBinder != null)
						desiredConnection.setConnectCount(mBinder.getConnectCount(device.getAddress()));
					// find index and notifiy since we have item there
					int pos = mDesiredConnections.indexOf(desiredConnection);
					mDevicesAdapter.notifyItemChanged(pos);
				}else{
					// make new desired
					DesiredConnection newDesired = new DesiredConnection(device, state);
					// update connected device count
					if(mBinder != null)
						newDesired.setConnectCount(mBinder.getConnectCount(device.getAddress()));
					mDesiredConnections.add(newDesired);
					mDevicesAdapter.notifyDataSetChanged();
				}
				break;
			// A disconnect removes the card outright instead of marking it. For example, with [A,
			// B] a disconnect of A leaves [B], and a disconnect of an unknown device changes
			// nothing but still refreshes.
			case BleMulticonnectProfileService.STATE_DISCONNECTED:
				if(desiredConnection != null){
					if(removeFromDesiredConnections(device)){
						mDevicesAdapter.notifyDataSetChanged();
					}
				}
				mDevicesAdapter.notifyDataSetChanged();
				Log.v(TAG, "Device: " + device.getAddress() + " update adapter");
				break;
			case BleMulticonnectProfileService.STATE_LINK_LOSS:
				// A link loss keeps or creates the card with the link-loss state and the service's
				// disconnect count. For example, with [A, B] a link loss of C appends it at index
				// 2 and notifies an insert at 2.
				if(desiredConnection == null) {
					DesiredConnection newDesired = new DesiredConnection(device, state);
					if(mBinder != null)
						newDesired.setDisconnectCount(mBinder.getDisconnectCount(device.getAddress()));
					mDesiredConnections.add(newDesired);
					int pos = mDesiredConnections.indexOf(newDesired);
					mDevicesAdapter.notifyItemInserted(pos);
				}else{
					int pos = mDesiredConnections.indexOf(desiredConnection);
					desiredConnection.setConnectionState(state);
					if(mBinder != null)
						desiredConnection.setDisconnectCount(mBinder.getDisconnectCount(device.getAddress()));
					mDevicesAdapter.notifyItemChanged(pos);
				}
				break;
		}
	}

	/**
	 * update specific device card
	 */
	private void updateDeviceAdapter(DesiredConnection desiredConnection){
		// find desired connection in list and replace
		for(int i = 0; i < mDesiredConnections.size(); i++){
			// Replaces each equal entry with the object already stored at that index, then redraws
			// every card.
			DesiredConnection dc = mDesiredConnections.get(i);
			if(dc.equals(desiredConnection)){
				mDesiredConnections.set(i, dc);
			}
		}
		mDevicesAdapter.notifyDataSetChanged();
	}

	/**
	 * update specific device card
	 */
	private void updateRssi(BluetoothDevice device, int newRssi){

		// RSSI for a device without a card is dropped, since no entry is created here.
		DesiredConnection desiredConnection = getDesiredConnection(device);
		// update rssi of the matching connection
		if(desiredConnection != null) {
			desiredConnection.setRssi(newRssi);
			int pos = mDesiredConnections.indexOf(desiredConnection);
			mDevicesAdapter.notifyItemChanged(pos);
		}
	}

	private DesiredConnection getDesiredConnection(BluetoothDevice device){

		// Linear scan that returns the first entry whose device equals the given one.
		for(DesiredConnection desiredConnection : mDesiredConnections){
			if(device.equals(desiredConnection.getDevice())){
				return desiredConnection;
			}
		}
		return null;
	}

	private BluetoothDevice getBluetoothDevice(String address){
		final BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter adapter = bluetoothManager.getAdapter();

		// Returns null when the system has no Bluetooth adapter.
		if(adapter != null){
			return adapter.getRemoteDevice(address);
		}
		return null;
	}

	/**
	 * remove device from desired connection.
	 * @return true if a connection for the device was removed
	 */
	private boolean removeFromDesiredConnections(BluetoothDevice device){

		for(DesiredConnection desiredConnection : mDesiredConnections){
			if(device.equals(desiredConnection.getDevice())){
				// Returning right after the removal stops the for-each loop before it advances
				// over the changed list, which would otherwise throw
				// ConcurrentModificationException. Only the first match is removed.
				mDesiredConnections.remove(desiredConnection);
				return true;
			}
		}
		return false;
	}

	/**
	 * connection with service
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is kept so that later callbacks can read the connect and disconnect
			// counts.
			mBinder = (CloudGatewayService.CloudGatewayBinder) service;

			mManagedDevices.clear();
			mManagedDevices.addAll(mBinder.getManagedDevices());

			// The service's list replaces the local one first, so the replay below updates those
			// entries instead of adding duplicates.
			updateDesiredConnections(mBinder.getDesiredConnections());

			// update current devices with new binder
			for(BluetoothDevice device : mManagedDevices){
				// Connected devices get the connected state and count. Any other managed device
				// goes through link loss, which adds a card if it has none.
				if(mBinder.isConnected(device))
					onDeviceConnected(device);
				else
					onLinklossOccur(device);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private final BroadcastReceiver mConnectionStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Read for every action, including list broadcasts that may carry no device.
			final BluetoothDevice device = intent.getParcelableExtra("EXTRA_DEVICE");
			switch (intent.getAction()){
				case "BROADCAST_CONNECTION_STATE":
					// When the extra is missing, the value 0 is used and goes to whichever case
					// equals it.
					final int connectionState = intent.getIntExtra("EXTRA_CONNECTION_STATE", 0);
					switch (connectionState){
						case BleMulticonnectProfileService.STATE_CONNECTED:
							onDeviceConnected(device);
							break;
						case BleMulticonnectProfileService.STATE_CONNECTING:
							onDeviceConnecting(device);
							break;
						case BleMulticonnectProfileService.STATE_DISCONNECTED:
							onDeviceDisconnected(device);
							break;
						case BleMulticonnectProfileService.STATE_DISCONNECTING:
							onDeviceDisconnecting(device);
							break;
						case BleMulticonnectProfileService.STATE_LINK_LOSS:
							onLinklossOccur(device);
							break;
					}
					break;
				case "DEVICE_READY":
					// device connection has completely established
					onDeviceReady(device);
					break;
				// Service discovery and battery broadcasts are accepted but ignored.
				case "BROADCAST_SERVICES_DISCOVERED":
					break;
				case "BROADCAST_BOND_STATE":
					// A missing extra defaults to BOND_NONE, which matches neither case, so no
					// callback runs.
					final int bondState = intent.getIntExtra("EXTRA_BOND_STATE", BluetoothDevice.BOND_NONE);
					switch (bondState){
						case BluetoothDevice.BOND_BONDING:
							onBondingRequired(device);
							break;
						case BluetoothDevice.BOND_BONDED:
							onBonded(device);
							break;
					}
					break;
				case "BROADCAST_ERROR":
					final String errorMessage = intent.getStringExtra("EXTRA_ERROR_MESSAGE");
					final int errorCode = intent.getIntExtra("EXTRA_ERROR_CODE", 0);
					onError(device, errorMessage, errorCode);
					break;
				case "BROADCAST_BATTERY_LEVEL":
					break;
				case "BROADCAST_RSSI":
					// RSSI is read from the generic EXTRA_DATA key, which the desired-list
					// broadcast also uses for its list.
					final int rssi = intent.getExtras().getInt("EXTRA_DATA");
					onReadRemoteRssi(device, rssi);
					break;
				case "BROADCAST_DESIRED_CONNECTIONS":
					// The parcelled list replaces every card and recomputes the empty view.
					final ArrayList<DesiredConnection> desiredConnections = intent.getParcelableArrayListExtra("EXTRA_DATA");
					updateDesiredConnections(desiredConnections);
					break;
			}
		}
	};
}
