/*
 * Shows the details screen for one log session and keeps a cloud connectivity indicator up to date
 * while it is open. The session id comes from the launch intent and is handed to the details
 * fragment through getSessionId. Between onStart and onStop the activity binds to
 * CloudGatewayService and listens for MQTT, gateway and Bluetooth broadcasts. Connectivity changes
 * are heard from onCreate until onDestroy. Service state codes go through handleGatewayStates into
 * updateConnectivityState, which redraws the cloud icon and label. An unauthorized state or a
 * failed gateway load sends the user to LoginActivity and finishes this screen.
 */
package no.nordicsemi.android.nrfcloudgateway.cloudlogs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.nordicsemi.android.nrfcloudgateway.LoginActivity;
import no.nordicsemi.android.nrfcloudgateway.R;
import no.nordicsemi.android.nrfcloudgateway.multiconnect.CloudGatewayService;
import no.nordicsemi.android.nrfcloudgateway.utility.NoGatewayMessageDialogFragment;
import no.nordicsemi.android.nrfcloudgateway.utility.Utils;

/**
 * {@link CloudLogsArchiveDetailsActivity} has the configuration required to display details for
 * a single session.
 * Implements {@link CloudLogsArchiveDetailsFragment.CloudLogsArchiveDetailsFragmentListener} to provide the session id to the session details fragment.
 */

public class CloudLogsArchiveDetailsActivity extends AppCompatActivity implements
		CloudLogsArchiveDetailsFragment.CloudLogsArchiveDetailsFragmentListener,
		NoGatewayMessageDialogFragment.NoGatewayMessageDialogFragmentListener {

	/**
	 * Read from the EXTRA_DATA_LOG_SESSION_ID extra, so it is null if the extra is absent. It is
	 * shown as the toolbar subtitle and returned to the fragment.
	 */
	private String mSessionId;
	private Intent mIntent;
	/**
	 * Set in onServiceConnected and cleared in onStop. While it is null, updateConnectivityState
	 * does nothing and the MQTT calls are skipped.
	 */
	private CloudGatewayService.CloudGatewayBinder mBinder;
	/**
	 * One shared animation used for the connecting, reconnecting and reloading states. States 0
	 * and 1 stop it before swapping the image.
	 */
	private AnimationDrawable mAnimatedCloud;
	/**
	 * mInternetConnectivityAvailable caches the last known connectivity. It is only written by the
	 * disconnect broadcast and by gateway state 5, not by the connectivity receiver.
	 */
	private boolean mIsMqttConnected, mInternetConnectivityAvailable;
	private TextView mMqttConnectivityState, mErrorView, mEnableLocationServices;
	private ImageView mMqttConnectivityImg;
	private LinearLayout mLocationErrorContainer;
	/**
	 * Broadcast receiver for switching on internet connection.
	 */
	private final BroadcastReceiver mInternetConnectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();

			switch (action) {

				case ConnectivityManager.CONNECTIVITY_ACTION:

					// Check internet connectivity.
					final boolean isInternetConnectivityAvailable = Utils.isInternetConnectivityAvailable(context);
					// Acts only when the cache says offline and the network is now up. The cache
					// is not written here, so repeated connectivity broadcasts can each trigger an
					// update until something else refreshes it.
					if (!mInternetConnectivityAvailable && isInternetConnectivityAvailable) {
						updateInternetConnectivityState(isInternetConnectivityAvailable);
					}
					break;
			}
		}
	};

	private final BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A missing extra is read as STATE_OFF.
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);

			switch (state) {
				case BluetoothAdapter.STATE_OFF:
				case BluetoothAdapter.STATE_TURNING_OFF:
					// Prompts only when leaving an on state. For example, ON to TURNING_OFF asks
					// the user to re-enable, while the following TURNING_OFF to OFF breaks here,
					// so one switch-off gives one prompt.
					if (previousState == BluetoothAdapter.STATE_TURNING_OFF || previousState == BluetoothAdapter.STATE_OFF)
						break;
					enableBle();
					break;

				case BluetoothAdapter.STATE_ON:
					if (mBinder != null) {
						// Re-evaluates the service's current state once Bluetooth is back, so
						// state 9 can now connect MQTT.
						handleGatewayStates(mBinder.getIrisState());
					}
					break;
			}
		}
	};
	private final BroadcastReceiver mIrisConnectionStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			switch (intent.getAction()) {

				case "ACTION_MQTT_CLIENT_CONNECTED":
					// Update connected state.
					updateConnectivityState(1);
					mIsMqttConnected = true;

					break;

				case "ACTION_MQTT_CLIENT_CONNECTING":
					updateConnectivityState(2);
					break;

				case "ACTION_MQTT_CLIENT_DISCONNECTED":
					// Refreshes the cache before redrawing. Offline shows the no-internet error;
					// online hides it and, with a binder, rechecks the gateway state, which can
					// replace the disconnected view drawn just before.
					mInternetConnectivityAvailable = Utils.isInternetConnectivityAvailable(context);
					mIsMqttConnected = false;
					// Update connected state.
					updateConnectivityState(0);
					updateInternetConnectivityState(mInternetConnectivityAvailable);

					break;

				case "ACTION_GATEWAY_LOADED":
					// connectMqttClient additionally requires internet and a bound service.
					if(isBleEnabled())
						connectMqttClient();
					break;
				case "ACTION_GATEWAY_LOADING_FAILED":
					// Same handling as gateway state 10: return to login with no animation and
					// close this screen.
					final Intent loginIntent = new Intent(context, LoginActivity.class);
					loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(loginIntent);
					finish();
					break;
			}
		}
	};
	/**
	 * This will track the service connection.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// Assumes the service's onBind returns a CloudGatewayBinder; any other binder throws
			// ClassCastException.
			mBinder = (CloudGatewayService.CloudGatewayBinder) service;

			// Get Iris connection state.
			final int irisState = mBinder.getIrisState();

			// Broadcasts sent before binding were not received, so the UI is synced with the state
			// the service already holds.
			handleGatewayStates(irisState);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Do nothing
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_log_archive_details);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		mSessionId = getIntent().getStringExtra("EXTRA_DATA_LOG_SESSION_ID");

		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
		getSupportActionBar().setTitle(R.string.session_title);
		getSupportActionBar().setSubtitle(mSessionId);

		// Reused by bindService on every onStart.
		mIntent = new Intent(this, CloudGatewayService.class);

		mAnimatedCloud = (AnimationDrawable) ContextCompat.getDrawable(this, R.drawable.animation_cloud_reconnection);
		mLocationErrorContainer = findViewById(R.id.location_services_container);
		mEnableLocationServices = findViewById(R.id.enable_location_services);

		mErrorView = findViewById(R.id.error_view);
		mMqttConnectivityState = findViewById(R.id.mqtt_connectivity_view);
		mMqttConnectivityImg = findViewById(R.id.img_cloud);

		// Registered here and unregistered in onDestroy, so it keeps listening while the activity
		// is stopped.
		registerReceiver(mInternetConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		// Returning true for every item marks all menu selections as handled.
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The user's answer comes back in onActivityResult with request code 1020.
		if (!isBleEnabled())
			enableBle();

		// BIND_AUTO_CREATE creates the service if it is not already running.
		bindService(mIntent, mServiceConnection, BIND_AUTO_CREATE);
		// Registered with LocalBroadcastManager, so only broadcasts sent through that manager
		// inside this process arrive.
		LocalBroadcastManager.getInstance(this).registerReceiver(mIrisConnectionStateReceiver, Utils.createIrisIntentFilter());
		registerReceiver(mBluetoothStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}


	@Override
	protected void onStop() {
		super.onStop();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mIrisConnectionStateReceiver);
		unregisterReceiver(mBluetoothStateBroadcastReceiver);

		unbindService(mServiceConnection);
		// onServiceDisconnected leaves the binder set, so it is cleared here to stop receivers and
		// UI code using it after unbinding.
		mBinder = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mInternetConnectivityReceiver);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		switch (requestCode) {
			// Request to enable bluetooth.
			case 1020:
				// If the user declines and Bluetooth is still off, the indicator shows
				// disconnected. This only takes effect while bound.
				if (resultCode != RESULT_OK)
					if(!isBleEnabled())
						updateConnectivityState(0);
				break;
			// Request to register a gateway.
			case 1021:
				// The default of 1021 means a missing extra also counts as a match. The
				// registration result is then passed on to this activity's caller.
				if (resultCode == RESULT_OK && data.getIntExtra("ACTION_FINISH_ACTIVITY", 1021) == 1021) {
					setResult(RESULT_OK, data);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private boolean isBleEnabled() {
		final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// A null adapter, meaning no Bluetooth hardware, counts as disabled.
		return adapter != null && adapter.isEnabled();
	}

	private void enableBle() {

		final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Request code 1020 is matched in onActivityResult.
		startActivityForResult(enableIntent, 1020);
	}

	private void connectMqttClient() {

		// Does nothing without internet or a binder.
		if (Utils.isInternetConnectivityAvailable(this) && mBinder != null)
			mBinder.connectMqttClient();
	}

	private void disconnectMqttClient() {

		if (Utils.isInternetConnectivityAvailable(this) && mBinder != null)
			mBinder.disconnectMqttClient();
	}

	private void updateInternetConnectivityState(final boolean internetConnectivityAvailable) {
		// Show different views depending on internet connectivity.
		if (!internetConnectivityAvailable) {

			// Update error text.
			mErrorView.setText(R.string.no_internet_connectivity);
			mErrorView.setVisibility(View.VISIBLE);

			//Update mqtt connectivity state.
			mMqttConnectivityState.setText(R.string.cloud_disconnected);
			mMqttConnectivityImg.setImageResource(R.drawable.ic_cloud_off_white);
		} else {

			// Hide views.
			mErrorView.setVisibility(View.GONE);

			// Check the gateway state too.
			if (mBinder != null) {

				// Shows the reloading animation first. handleGatewayStates may then replace it
				// with the real state.
				updateConnectivityState(5);

				handleGatewayStates(mBinder.getIrisState());
			}
		}
	}

	/**
	 * Updates the cloud connectivity views.
	 * 0: disconnected, 1: connected, 2: connecting, 3: reconnecting, 5: reloading gateway.
	 */
	private void updateConnectivityState(final int connectivityState) {

		// Every state is ignored until the service is bound. Code 5 here means reloading, unlike
		// gateway state 5 in handleGatewayStates, which means disconnected.
		if (mBinder != null) {
			switch (connectivityState) {
				case 5:
					// Update mqtt connectivity state.
					mMqttConnectivityImg.setImageDrawable(mAnimatedCloud);
					mAnimatedCloud.start();
					mMqttConnectivityState.setText(R.string.reloading_gateway);
					break;
				case 0:
					// Update mqtt connectivity state.
					mAnimatedCloud.stop();
					mMqttConnectivityImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cloud_off_white));
					mMqttConnectivityState.setText(R.string.cloud_disconnected);
					break;
				case 1:
					// Update mqtt connectivity state.
					mAnimatedCloud.stop();
					mMqttConnectivityImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cloud_queue_white));
					mMqttConnectivityState.setText(R.string.cloud_connected);
					break;
				case 2:
					// Update mqtt connectivity state.
					mMqttConnectivityImg.setImageDrawable(mAnimatedCloud);
					mAnimatedCloud.start();
					mMqttConnectivityState.setText(R.string.cloud_connecting);
					break;
				case 3:
					// Update mqtt connectivity state.
					mMqttConnectivityImg.setImageDrawable(mAnimatedCloud);
					mAnimatedCloud.start();
					mMqttConnectivityState.setText(R.string.cloud_reconnecting);
					break;
			}
		}
	}

	private void handleGatewayStates(final int state) {
		// Gateway state codes read from the binder: 4 connected, 9 check Bluetooth, 5
		// disconnected, 10 unauthorized, 8 no gateway. Any other code is ignored.
		switch (state) {
			// Connected.
			case 4:
				updateConnectivityState(1);
				mIsMqttConnected = true;
				break;

			// Check if bluetooth is enabled.
			case 9:
				if(isBleEnabled())
					connectMqttClient();
				break;

			// Disconnected.
			case 5:

				mInternetConnectivityAvailable = Utils.isInternetConnectivityAvailable(this);
				if (!mInternetConnectivityAvailable) {
					// This branch dereferences mBinder without a null check, so it relies on being
					// called while bound.
					mIsMqttConnected = mBinder.isMqttConnected();
					// if connection state has changed to disconnected, and gateway is null,
					// there is no gateway connected to the account
					if (!mIsMqttConnected && !mBinder.isGatewayAvailable()) {
						NoGatewayMessageDialogFragment.newInstance(
								getString(R.string.register_gateway_title),
								getString(R.string.register_gateway_summary))
								.show(getSupportFragmentManager(), null);
						// Breaking here skips the final disconnected update, so only the dialog
						// appears.
						break;
					}
				} else if (mBinder != null) {
					if (!mBinder.isGatewayAvailable()) {
						// if connection state has changed to disconnected, and gateway is null,
						// there is no gateway connected to the account
						mMqttConnectivityImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cloud_off_white));
						mMqttConnectivityState.setText(R.string.cloud_disconnected);
						mIsMqttConnected = false;
						NoGatewayMessageDialogFragment.newInstance(
								getString(R.string.register_gateway_title),
								getString(R.string.register_gateway_summary))
								.show(getSupportFragmentManager(), null);
					} else if (!mBinder.isLoadingGateways() && isBleEnabled()) {
						// Example: online, gateway available, not already loading, Bluetooth on,
						// so the reloading animation starts and gateways load. The break skips the
						// disconnected view, and ACTION_GATEWAY_LOADED later connects MQTT.
						updateConnectivityState(5);
						mBinder.loadGateways();
						break;
					}
				}
				// Reached when offline with MQTT connected or a gateway present, online with no
				// gateway after the dialog, or online while already loading or with Bluetooth off.
				updateConnectivityState(0);
				break;

			// Unauthorized.
			case 10:
				// Return to Login screen.
				final Intent intent = new Intent(this, LoginActivity.class);
				// Opens the login screen without a transition animation; finish then removes this
				// screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
				break;

			// No gateway registered.
			case 8:
				// Prompts the user to register a gateway; the dialog reports back through
				// registerGateway.
				NoGatewayMessageDialogFragment.newInstance(
						getString(R.string.register_gateway_title),
						getString(R.string.register_gateway_summary))
						.show(getSupportFragmentManager(), null);
				break;
		}
	}

	/**
	 * Gets the session id.
	 *
	 * @return mSessionId, the string for session id.
	 */
	@Override
	public String getSessionId() {
		// May be null if the launch intent carried no session id.
		return mSessionId;
	}

	@Override
	public void registerGateway() {
		// Sets the result to OK with the 1021 marker that callers match, as onActivityResult does
		// for request 1021. The activity is not finished here.
		setResult(RESULT_OK, new Intent().putExtra("ACTION_FINISH_ACTIVITY", 1021));
	}
}
