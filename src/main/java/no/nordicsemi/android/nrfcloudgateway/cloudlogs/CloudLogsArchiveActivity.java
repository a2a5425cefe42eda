/*
 * Shows whether the gateway's cloud (MQTT) connection is up, driven by a bound CloudGatewayService
 * and three broadcast receivers. The Internet receiver lives from onCreate to onDestroy; the
 * service binding, the local gateway-event receiver and the Bluetooth receiver live from onStart
 * to onStop. Once bound, the binder's current state goes through handleGatewayStates, which may
 * connect MQTT, reload gateways, show the no-gateway dialog or send the user to LoginActivity.
 * updateConnectivityState draws the cloud icon and label. It does nothing while mBinder is null,
 * so status changes outside the bound interval are not drawn.
 */
package no.nordicsemi.android.nrfcloudgateway.cloudlogs;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import no.nordicsemi.android.nrfcloudgateway.LoginActivity;
import no.nordicsemi.android.nrfcloudgateway.R;
import no.nordicsemi.android.nrfcloudgateway.multiconnect.CloudGatewayService;
import no.nordicsemi.android.nrfcloudgateway.utility.NoGatewayMessageDialogFragment;
import no.nordicsemi.android.nrfcloudgateway.utility.Utils;

public class CloudLogsArchiveActivity extends AppCompatActivity implements NoGatewayMessageDialogFragment.NoGatewayMessageDialogFragmentListener {
	
	/**
	 * One animation instance is shared by the connecting, reconnecting and reloading states, and
	 * it is stopped on the connected and disconnected states.
	 */
	private AnimationDrawable mAnimatedCloud;
    private TextView mErrorView, mEnableLocationServices;
    private ImageView mMqttConnectivityImg;
    private TextView mMqttConnectivityState;
    private LinearLayout mLocationErrorContainer;
    /**
     * Set from connect and disconnect events and from the binder in state 5 of
     * handleGatewayStates.
     */
    private boolean mIsMqttConnected;
    /**
     * Last recorded Internet availability. It starts false and is refreshed only in state 5 of
     * handleGatewayStates and on an MQTT disconnect, not by the connectivity receiver.
     */
    private boolean mInternetConnectivityAvailable;
    /**
     * Non-null only between onServiceConnected and onStop, so every use of the service checks it
     * first.
     */
    private CloudGatewayService.CloudGatewayBinder mBinder;
    /**
     * Built once here and reused for each bindService call in onStart.
     */
    private Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_log_archive);
		
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
		getSupportActionBar().setTitle(R.string.gateway_logs_history);

        mIntent = new Intent(this, CloudGatewayService.class);
        // The cast requires animation_cloud_reconnection to be an animation-list drawable, or it
        // throws.
        mAnimatedCloud = (AnimationDrawable) ContextCompat.getDrawable(this, R.drawable.animation_cloud_reconnection);

        mLocationErrorContainer = findViewById(R.id.location_services_container);
        mEnableLocationServices = findViewById(R.id.enable_location_services);
        mErrorView = findViewById(R.id.error_view);
        mMqttConnectivityState = findViewById(R.id.mqtt_connectivity_view);
        mMqttConnectivityImg = findViewById(R.id.img_cloud);

        // Registered here rather than in onStart so connectivity changes are still seen while the
        // activity is stopped. Because CONNECTIVITY_ACTION is a sticky broadcast, the current
        // state is delivered on registration. Since mBinder is still null then, that first
        // delivery can only change the error view.
        registerReceiver(mInternetConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, including ones other than home.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onStart() {

        super.onStart();

        if(!isBleEnabled()){
            enableBle();
        }

        // Binding is asynchronous, so the UI stays in its default state until onServiceConnected
        // hands the binder's current state to handleGatewayStates.
        bindService(mIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mIrisConnectionStateReceiver, Utils.createIrisIntentFilter());
        registerReceiver(mBluetoothStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    }

    @Override
    protected void onStop() {

        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIrisConnectionStateReceiver);
        unregisterReceiver(mBluetoothStateBroadcastReceiver);
        unbindService(mServiceConnection);
        // unbindService does not call onServiceDisconnected, so the reference is cleared here.
        // Without this, later broadcasts would drive a service that is no longer bound.
        mBinder = null;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate. Unregistering it in onStop instead would leave it
        // unregistered after a restart, because onCreate does not run again.
        unregisterReceiver(mInternetConnectivityReceiver);

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 1020: { // Bluetooth enable request
                // The status is shown as disconnected only if the user declined and Bluetooth is
                // still off. This has no effect while unbound, because updateConnectivityState
                // returns early.
                if (resultCode != Activity.RESULT_OK && !isBleEnabled()) {
                    updateConnectivityState(0);
                }
                break;
            }
            case 1021:{ // device list request
                // getIntExtra defaults to 1021, so an OK result without the extra is forwarded to
                // this activity's caller as well.
                if(resultCode == Activity.RESULT_OK && data.getIntExtra("ACTION_FINISH_ACTIVITY", 1021) == 1021)
                    setResult(Activity.RESULT_OK, data);

                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

	private boolean isBleEnabled() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // Returns false on devices with no Bluetooth adapter.
        return adapter != null && adapter.isEnabled();
    }
    
    /**
     * Opens the system prompt to turn Bluetooth on. The answer comes back to onActivityResult
     * under request code 1020.
     */
    private void enableBle(){
    	final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, 1020);
    }

    private void connectMqttClient(){

        // Quietly does nothing when offline or unbound, so callers do not need to check either
        // condition.
        if(Utils.isInternetConnectivityAvailable(this)) {
            if (mBinder != null)
                mBinder.connectMqttClient();
        }
    }

    private void disconnectMqttClient(){

        // The disconnect is skipped when offline, even if the service is bound.
        if(Utils.isInternetConnectivityAvailable(this)){
            if(mBinder != null){
                mBinder.disconnectMqttClient();
            }
        }
    }

    /**
     * When online, the reloading animation is shown first and the binder's current state is then
     * run through handleGatewayStates again. That can replace the animation, for example with
     * connected for state 4 or disconnected for state 5. When online but unbound, only the error
     * view is hidden.
     */
    private void updateInternetConnectivityState(final boolean isInternetAvailable){

        if(!isInternetAvailable) {
            mErrorView.setText(R.string.no_internet_connectivity);
            mErrorView.setVisibility(View.VISIBLE);
            mMqttConnectivityState.setText(R.string.cloud_disconnected);
            mMqttConnectivityImg.setImageResource(R.drawable.ic_cloud_off_white);
        }else {
            mErrorView.setVisibility(View.GONE);
            if(mBinder != null) {
                updateConnectivityState(5);
                handleGatewayStates(mBinder.getIrisState());
            }
        }

    }

    /**
     * States not listed here, such as 4, leave the icon and text unchanged.
     */
    private void updateConnectivityState(final int connectivityState){
        if (mBinder == null)
            return;

        switch (connectivityState){
            case 1:{ // connected
                mAnimatedCloud.stop();
                mMqttConnectivityImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cloud_queue_white));
                mMqttConnectivityState.setText(R.string.cloud_connected);

                break;
            }
            case 0:{ // disconnected
                mAnimatedCloud.stop();
                mMqttConnectivityImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cloud_off_white));
                mMqttConnectivityState.setText(R.string.cloud_disconnected);
                break;
            }
            case 2:{ // connecting
                mMqttConnectivityImg.setImageDrawable(mAnimatedCloud);
                mAnimatedCloud.start();
                mMqttConnectivityState.setText(R.string.cloud_connecting);
                break;
            }
            case 3:{ // reconnecting
                mMqttConnectivityImg.setImageDrawable(mAnimatedCloud);
                mAnimatedCloud.start();
                mMqttConnectivityState.setText(R.string.cloud_reconnecting);
                break;
            }
            case 5:{ // reloading gateway
                mMqttConnectivityImg.setImageDrawable(mAnimatedCloud);
                mAnimatedCloud.start();
                mMqttConnectivityState.setText(R.string.reloading_gateway);
                break;
            }
        }
    }

    /**
     * Only the states handled below act. For any other value, the screen keeps what it shows.
     */
    private void handleGatewayStates(final int irisState){
        switch (irisState){

            case 10:{ // app not started
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
                break;
            }
            case 9:{ // gateway loaded
                // MQTT is connected only when Bluetooth is on as well. Otherwise the Bluetooth
                // receiver runs this again when the adapter reaches STATE_ON.
                if(isBleEnabled())
                    connectMqttClient();
                break;
            }
            case 4:{ // client connected

                updateConnectivityState(1);
                mIsMqttConnected = true;
                break;
            }
            case 5:{ // unreachable

                // The availability flag is refreshed here before it is used to choose a branch.
                mInternetConnectivityAvailable = Utils.isInternetConnectivityAvailable(this);

                if(!mInternetConnectivityAvailable) {
                    mIsMqttConnected = mBinder.isMqttConnected();
                    // When offline with no MQTT link and no gateway, only the dialog is shown and
                    // the break skips the disconnected update below. Offline in any other case,
                    // the code falls through to updateConnectivityState(0).
                    if (!mIsMqttConnected && !mBinder.isGatewayAvailable()) {
                        NoGatewayMessageDialogFragment.newInstance(getString(R.string.register_gateway_title),
                                getString(R.string.register_gateway_summary)).show(getSupportFragmentManager(), null);

                        break;
                    }
                }else{
                    if (mBinder != null) {
                        // When online with no gateway, the icon is set directly and the dialog is
                        // shown. The code then still falls through to the disconnected update
                        // below.
                        if (!mBinder.isGatewayAvailable()) {
                            mMqttConnectivityImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cloud_off_white));
                            mMqttConnectivityState.setText(R.string.cloud_disconnected);
                            mIsMqttConnected = false;
                            NoGatewayMessageDialogFragment.newInstance(getString(R.string.register_gateway_title),
                                    getString(R.string.register_gateway_summary)).show(getSupportFragmentManager(), null);
                        } else if (!mBinder.isLoadingGateways() && isBleEnabled()) {
                            updateConnectivityState(5);
                            mBinder.loadGateways();
                            break;
                        }
                    }
                }

                updateConnectivityState(0);
                break;
            }
            case 8: { // no gateway registered

                NoGatewayMessageDialogFragment.newInstance(getString(R.string.register_gateway_title),
                        getString(R.string.register_gateway_summary)).show(getSupportFragmentManager(), null);
                break;
            }
        }
    }

    private final BroadcastReceiver mInternetConnectivityReceiver = new BroadcastReceiver() { // receiver for change in Internet connectivity state

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION: {
                    final boolean isInternetAvailable = Utils.isInternetConnectivityAvailable(context);
                    // The screen is updated only on a change from recorded-offline to online. For
                    // example, with the flag false and a network up, the error is hidden and the
                    // gateway state is re-read. A loss of connectivity is not acted on here.
                    if (!mInternetConnectivityAvailable && isInternetAvailable) {
                        updateInternetConnectivityState(isInternetAvailable);
                    }
                    break;
                }
            }
        }
    };


    private final BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both extras default to STATE_OFF, so a missing previous state counts as already off
            // and does not cause a prompt.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);

            // Ask to enable Bluetooth again when it is being switched off
            switch (state) {
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_OFF: {

                    // This prompts once per switch-off. ON to TURNING_OFF asks the user, while the
                    // TURNING_OFF to OFF broadcast that follows has a previous state of
                    // TURNING_OFF and is ignored.
                    if (prevState != BluetoothAdapter.STATE_TURNING_OFF && prevState != BluetoothAdapter.STATE_OFF)
                        enableBle();

                    break;
                }
                case BluetoothAdapter.STATE_ON:{

                    if(mBinder != null) {
                        // Re-runs the current state now that Bluetooth is on, so a gateway that
                        // loaded while Bluetooth was off gets its MQTT connection.
                        handleGatewayStates(mBinder.getIrisState());
                    }
                    break;
                }
            }
        }
    };

    private final BroadcastReceiver mIrisConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            switch (action) {

                case "ACTION_GATEWAY_LOADED": {

                    // Same as state 9 in handleGatewayStates, but triggered by the event rather
                    // than by polled state.
                    if(isBleEnabled())
                        connectMqttClient();
                    break;
                }
                case "ACTION_MQTT_CLIENT_CONNECTED": {
                    updateConnectivityState(1);
                    mIsMqttConnected = true;
                    break;
                }
                case "ACTION_MQTT_CLIENT_RECONNECTING": {
                    break;
                }
                case "ACTION_MQTT_CLIENT_CONNECTING":{
                    updateConnectivityState(2);
                    break;
                }

                case "ACTION_MQTT_CLIENT_DISCONNECTED": {

                    // Internet availability is checked again so the next step can either show the
                    // offline error or, if online and bound, re-read the gateway state.
                    mInternetConnectivityAvailable = Utils.isInternetConnectivityAvailable(context);
                    mIsMqttConnected = false;
                    updateConnectivityState(0);
                    updateInternetConnectivityState(mInternetConnectivityAvailable);
                    break;
                }
                case "ACTION_GATEWAY_REGISTERED":{
                    break;
                }
                case "ACTION_GATEWAY_DELETED": {
                    break;
                }
                case "ACTION_NO_GATEWAY_REGISTERED":{
                    break;
                }
                case "ACTION_SIGN_IN_SUCCESS":{
                    break;
                }
                case "ACTION_SIGN_IN_FAILED":{
                    break;
                }
                case "ACTION_GATEWAY_LOADING_FAILED": {
                    // If gateways fail to load, the user is sent back to LoginActivity and this
                    // screen closes. State 10 in handleGatewayStates does the same.
                    Intent loginIntent = new Intent(context, LoginActivity.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(loginIntent);
                    finish();
                    break;
                }
            }
        }
    };


    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder service) {
            mBinder = (CloudGatewayService.CloudGatewayBinder) service;
            final int state = mBinder.getIrisState();

            // The screen is brought in line with whatever state the service is already in, because
            // events sent before binding were not received.
            handleGatewayStates(state);

        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // do nothing
        }
    };


	@Override
	public void registerGateway() {
		// Runs from the no-gateway dialog. It only sets the result for this activity's caller and
		// does not finish the activity.
		setResult(RESULT_OK, new Intent().putExtra("ACTION_FINISH_ACTIVITY", 1021));
	}

}
