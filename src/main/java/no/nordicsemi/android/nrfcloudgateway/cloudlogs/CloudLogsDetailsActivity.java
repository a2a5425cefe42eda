/*
 * Shows the details of one cloud log entry (timestamp, event and a description pretty-printed when
 * it parses as JSON) together with a live cloud connection indicator. Text comes from intent
 * extras once in onCreate, while the indicator is driven by a bound gateway service and three
 * broadcast receivers for connectivity, Bluetooth adapter changes and local gateway/MQTT events.
 * Each receiver funnels into handleGatewayStates, updateConnectivityState or
 * updateInternetConnectivityState, which read the shared mBinder and flags. The binder exists only
 * between onServiceConnected and onStop, and view updates that need it are skipped outside that
 * window.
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
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import no.nordicsemi.android.nrfcloudgateway.LoginActivity;
import no.nordicsemi.android.nrfcloudgateway.R;
import no.nordicsemi.android.nrfcloudgateway.multiconnect.CloudGatewayService;
import no.nordicsemi.android.nrfcloudgateway.utility.NoGatewayMessageDialogFragment;
import no.nordicsemi.android.nrfcloudgateway.utility.Utils;

public class CloudLogsDetailsActivity extends AppCompatActivity implements NoGatewayMessageDialogFragment.NoGatewayMessageDialogFragmentListener {
    private ImageView mMqttConnectivityImg;
    private TextView mMqttConnectivityState;
    private CloudGatewayService.CloudGatewayBinder mBinder;
    private AnimationDrawable mAnimatedCloud;
    private Intent mIntent;
    /**
     * Set from MQTT broadcasts and from the binder in handleGatewayStates; only written here,
     * never read by this class's logic.
     */
    private boolean mIsMqttConnected;
    /**
     * Last known internet state; compared by mInternetConnectivityReceiver so it reacts only to an
     * unavailable-to-available change.
     */
    private boolean mInternetConnectivityAvailable;
    private TextView mErrorView;
    private TextView mEnableLocationServices;

    private final BroadcastReceiver mInternetConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    final boolean isInternetConnectivityAvailable = Utils.isInternetConnectivityAvailable(context);
                    // Acts only on a rise from offline to online; losing connectivity is not
                    // handled here but through the MQTT disconnected broadcast. The flag is
                    // refreshed elsewhere, so repeated "available" broadcasts trigger the refresh
                    // only while the flag is still false.
                    if (!mInternetConnectivityAvailable && isInternetConnectivityAvailable)
                        updateInternetConnectivityState(isInternetConnectivityAvailable);
                    break;
            }
        }
    };

    private final BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);

            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    // mBinder is null while the activity is stopped or before the service
                    // connects, so a Bluetooth turn-on then has no effect on the views.
                    if (mBinder != null)
                        handleGatewayStates(mBinder.getIrisState());
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_OFF:
                    // Prompts only on the first step of a shutdown: ON to TURNING_OFF prompts,
                    // while the following TURNING_OFF to OFF broadcast is skipped, so the user
                    // sees one enable request instead of two.
                    if (previousState != BluetoothAdapter.STATE_TURNING_OFF && previousState != BluetoothAdapter.STATE_OFF)
                        enableBle();
                    break;
            }
        }
    };

    private final BroadcastReceiver mIrisConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "ACTION_SIGN_IN_FAILED":
                case "ACTION_SIGN_IN_SUCCESS":
                case "ACTION_MQTT_CLIENT_RECONNECTING":
                case "ACTION_GATEWAY_REGISTERED":
                case "ACTION_NO_GATEWAY_REGISTERED":
                case "ACTION_GATEWAY_DELETED":
                    // These events are deliberately ignored here; the matching case keeps them
                    // from falling through to another branch.
                    break;
                case "ACTION_MQTT_CLIENT_CONNECTED":
                    mIsMqttConnected = true;
                    updateConnectivityState(1);
                    break;
                case "ACTION_MQTT_CLIENT_DISCONNECTED":
                    // Re-reads connectivity so the error banner shows whether the disconnect came
                    // from losing the internet; updateInternetConnectivityState runs after the
                    // disconnected icon and may replace it with the reloading state when online.
                    mInternetConnectivityAvailable = Utils.isInternetConnectivityAvailable(context);
                    mIsMqttConnected = false;
                    updateConnectivityState(0);
                    updateInternetConnectivityState(mInternetConnectivityAvailable);
                    break;
                case "ACTION_MQTT_CLIENT_CONNECTING":
                    updateConnectivityState(2);
                    break;
                case "ACTION_GATEWAY_LOADED":
                    // With Bluetooth off the MQTT client is not started; connectMqttClient also
                    // checks internet and the binder itself.
                    if (isBleEnabled())
                        connectMqttClient();
                    break;
                case "ACTION_GATEWAY_LOADING_FAILED":
                    // Loading the gateway failed, go back to the login screen
                    final Intent loginIntent = new Intent(context, LoginActivity.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(loginIntent);
                    finish();
                    break;
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cast assumes CloudGatewayService returns a CloudGatewayBinder from onBind; the
            // current service state is applied at once so the indicator is correct right after
            // binding.
            mBinder = (CloudGatewayService.CloudGatewayBinder) service;

            final int state = mBinder.getIrisState();
            handleGatewayStates(state);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {


        }
    };


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_log_details);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Non-null because setSupportActionBar was called with the toolbar just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        getSupportActionBar().setTitle(R.string.gateway_logs_description);

        // One AnimationDrawable instance is shared by the connecting, reconnecting and reloading
        // states, which start it, and the static states, which stop it.
        mAnimatedCloud = (AnimationDrawable) ContextCompat.getDrawable(this, R.drawable.animation_cloud_reconnection);
        mEnableLocationServices = findViewById(R.id.enable_location_services);
        mErrorView = findViewById(R.id.error_view);
        mMqttConnectivityState = findViewById(R.id.mqtt_connectivity_view);
        mMqttConnectivityImg = findViewById(R.id.img_cloud);

        final TextView timestamp = findViewById(R.id.timestamp);
        final TextView event = findViewById(R.id.event);
        final TextView description = findViewById(R.id.description);
        final TextView noDescription = findViewById(R.id.no_description);

        final Intent intent = getIntent();
        final String timestampValue = intent.getStringExtra("EXTRA_DATA_TIMESTAMP");
        final String eventValue = intent.getStringExtra("EXTRA_DATA_EVENT");
        final String descriptionValue = intent.getStringExtra("EXTRA_DATA_LOG_DESCRIPTION");

        timestamp.setText(timestampValue);
        event.setText(eventValue);
        // Kept as a field so onStart can bind to the service each time the activity becomes
        // visible.
        mIntent = new Intent(this, CloudGatewayService.class);

        final Gson gson = new GsonBuilder().setPrettyPrinting().create();
        final JsonParser parser = new JsonParser();

        try {
            // Try to parse
            final JsonElement parsedJson = parser.parse(descriptionValue);
            // If try block passes, check that the string isn't a "null" string.
            if (!descriptionValue.equals("null") && !descriptionValue.isEmpty())
                description.setText(gson.toJson(parsedJson));
            else
                noDescription.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // If parsing fails, then it is not a json string
            if (!descriptionValue.equals("null") && !descriptionValue.isEmpty())
                description.setText(descriptionValue);
            else
                noDescription.setVisibility(View.VISIBLE);
        }

        // Registered for the whole activity lifetime and released in onDestroy, unlike the other
        // receivers, which follow onStart and onStop.
        registerReceiver(mInternetConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so no menu item selection is passed on to the superclass.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Asks to turn Bluetooth on every time the activity becomes visible with the adapter off;
        // the answer arrives in onActivityResult under request code 1020.
        if (!isBleEnabled())
            enableBle();

        bindService(mIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mIrisConnectionStateReceiver, Utils.createIrisIntentFilter());

        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothStateBroadcastReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors the registrations made in onStart, so each start/stop cycle registers and
        // unregisters once.
        unregisterReceiver(mBluetoothStateBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIrisConnectionStateReceiver);

        unbindService(mServiceConnection);
        // Clearing the binder makes updateConnectivityState and the receivers skip view changes
        // until the service is bound again.
        mBinder = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mInternetConnectivityReceiver);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 1020:
                // Nothing changes when the user agreed or Bluetooth is on anyway; a refusal with
                // the adapter still off shows the disconnected cloud, which still requires a bound
                // service.
                if (resultCode == RESULT_OK || isBleEnabled())
                    return;
                else
                    updateConnectivityState(0);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void registerGateway() {
        final Intent intent = new Intent();
        // Only sets the result extra; the activity stays open, and whatever started it must act on
        // the 1021 value when this activity finishes.
        intent.putExtra("ACTION_FINISH_ACTIVITY", 1021);
        setResult(RESULT_OK, intent);
    }

    private boolean isBleEnabled() {
        final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A device without a Bluetooth adapter counts as disabled.
        return adapter != null && adapter.isEnabled();
    }

    private void enableBle() {
        final Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(turnOn, 1020);
    }

    private void connectMqttClient() {
        // Both conditions are needed: without internet the request is skipped, and without a bound
        // service there is no binder to call.
        if (Utils.isInternetConnectivityAvailable(this) && mBinder != null) {
            mBinder.connectMqttClient();
        }
    }

    //Update views when internet connectivity status is changed
    private void updateInternetConnectivityState(final boolean isInternetConnectivityAvailable) {
        if (!isInternetConnectivityAvailable) {
            mErrorView.setText(R.string.no_internet_connectivity);
            mErrorView.setVisibility(View.VISIBLE);
            mMqttConnectivityState.setText(R.string.cloud_disconnected);
            mMqttConnectivityImg.setImageResource(R.drawable.ic_cloud_off_white);
        } else {
            mErrorView.setVisibility(View.GONE);
            // With no bound service, only the error banner is hidden and the cloud indicator is
            // left as it was until the service connects.
            if (mBinder != null) {
                // Shows the reloading animation first; handleGatewayStates may then replace it
                // with the connected or disconnected state depending on the service state.
                updateConnectivityState(5);
                handleGatewayStates(mBinder.getIrisState());
            }
        }
    }

    //Update views when mqtt state is changed
    private void updateConnectivityState(final int state) {
        // All indicator changes need a bound service; any state not listed below, such as 4,
        // leaves the views as they are.
        if (mBinder != null) {
            switch (state) {
                case 0: // disconnected
                    // Stopping the shared animation before swapping in a static icon keeps it from
                    // running in the background.
                    mAnimatedCloud.stop();
                    mMqttConnectivityImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cloud_off_white));
                    mMqttConnectivityState.setText(R.string.cloud_disconnected);
                    break;
                case 1: // connected
                    mAnimatedCloud.stop();
                    mMqttConnectivityImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cloud_queue_white));
                    mMqttConnectivityState.setText(R.string.cloud_connected);
                    break;
                case 2: // connecting
                    mMqttConnectivityImg.setImageDrawable(mAnimatedCloud);
                    mAnimatedCloud.start();
                    mMqttConnectivityState.setText(R.string.cloud_connecting);
                    break;
                case 3: // reconnecting
                    mMqttConnectivityImg.setImageDrawable(mAnimatedCloud);
                    mAnimatedCloud.start();
                    mMqttConnectivityState.setText(R.string.cloud_reconnecting);
                    break;
                case 5: // reloading gateway
                    mMqttConnectivityImg.setImageDrawable(mAnimatedCloud);
                    mAnimatedCloud.start();
                    mMqttConnectivityState.setText(R.string.reloading_gateway);
                    break;
            }
        }
    }

    private void handleGatewayStates(final int state) {
        switch (state) {
            // Service state 4 is shown as connected.
            case 4:
                mIsMqttConnected = true;
                updateConnectivityState(1);
                break;
            case 5:
                mInternetConnectivityAvailable = Utils.isInternetConnectivityAvailable(this);
                // Offline: when the service reports neither an MQTT connection nor a gateway, the
                // register-gateway dialog is shown and the indicator is left untouched; every
                // other offline case falls through to the disconnected icon.
                if (!mInternetConnectivityAvailable) {
                    mIsMqttConnected = mBinder.isMqttConnected();
                    if (!mIsMqttConnected && !mBinder.isGatewayAvailable()) {
                        NoGatewayMessageDialogFragment.newInstance(
                                getString(R.string.register_gateway_title),
                                getString(R.string.register_gateway_summary))
                                .show(getSupportFragmentManager(), null);
                        return;
                    }
                } else if (mBinder != null) {
                    // Online with no gateway: the dialog is shown and the code falls through to
                    // the disconnected icon.
                    if (!mBinder.isGatewayAvailable())
                        NoGatewayMessageDialogFragment.newInstance(
                                getString(R.string.register_gateway_title),
                                getString(R.string.register_gateway_summary))
                                .show(getSupportFragmentManager(), null);
                    else if (!mBinder.isLoadingGateways() && isBleEnabled()) {
                        updateConnectivityState(5);
                        mBinder.loadGateways();
                        return;
                    }
                }
                // Reached in every case-5 path that did not return early, for example online with
                // a gateway but Bluetooth off, or a load already in progress.
                updateConnectivityState(0);
                break;
            case 10:
                // Go back to the login screen
                final Intent loginIntent = new Intent(this, LoginActivity.class);
                // Same navigation as the gateway-loading-failed broadcast: the login screen opens
                // without a transition animation and this activity is closed.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(loginIntent);
                finish();
                break;
        }
    }
}
