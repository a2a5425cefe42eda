/*
 * Drives sign-in through CloudGatewayService: a tap reads the fields and calls the bound binder's
 * signIn, and every outcome comes back as a local broadcast that mIrisReceiver turns into the next
 * step. A successful sign-in saves the username and asks the binder to load gateways. A load or
 * registration ends by opening MainActivity and finishing this screen, while each failure shows a
 * message and re-enables the button. The binder is held only while the service is connected, so
 * each call through it is skipped when it is null.
 */
package no.nordicsemi.android.nrfcloudgateway;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import no.nordicsemi.android.nrfcloudgateway.multiconnect.CloudGatewayService;
import no.nordicsemi.android.nrfcloudgateway.utility.NoGatewayMessageDialogFragment;
import no.nordicsemi.android.nrfcloudgateway.utility.Utils;

/**
 * Signs in with email and password through CloudGatewayService, stores the user, loads the gateway
 * (registering one if the account has none) and goes on to the main screen.
 */
public class LoginActivity extends AppCompatActivity implements NoGatewayMessageDialogFragment.NoGatewayMessageDialogFragmentListener {
    private EditText mUsernameView;
    private EditText mPasswordView;
    private Button mSignInButton;
    private TextView mErrorView;
    /**
     * The trimmed name from the last attempt, kept so it can be saved once the service reports
     * success.
     */
    private String mUsername;
    /**
     * Set in onServiceConnected and cleared on disconnect; until the bind completes a sign-in tap
     * does nothing.
     */
    private CloudGatewayService.CloudGatewayBinder mBinder;

    private final BroadcastReceiver mIrisReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case "ACTION_SIGN_IN_SUCCESS":
                    // Stored before the load, which reads the user from the store.
                    Utils.saveUsername(context, mUsername);
                    if (mBinder != null)
                        mBinder.loadGateways();
                    break;
                case "ACTION_SIGN_IN_FAILED":
                    showError(intent.getStringExtra("EXTRA_DATA"));
                    break;
                case "ACTION_GATEWAY_LOADING_FAILED":
                    showError(getString(R.string.gateway_loading_failed));
                    break;
                // The button is re-enabled here because no error is shown; the dialog's answer
                // comes back through registerGateway.
                case "ACTION_NO_GATEWAY_REGISTERED":
                    mSignInButton.setEnabled(true);
                    NoGatewayMessageDialogFragment.newInstance(getString(R.string.register_gateway_title),
                            getString(R.string.register_gateway_summary)).show(getSupportFragmentManager(), null);
                    break;
                // Registering a gateway and loading one both end on the main screen, and this
                // screen is finished so Back does not return to it.
                case "ACTION_GATEWAY_REGISTERED":
                case "ACTION_GATEWAY_LOADED":
                    startActivity(new Intent(context, MainActivity.class));
                    finish();
                    break;
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mBinder = (CloudGatewayService.CloudGatewayBinder) service;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mBinder = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mUsernameView = findViewById(R.id.username);
        mPasswordView = findViewById(R.id.password);
        mSignInButton = findViewById(R.id.sign_in);
        mErrorView = findViewById(R.id.login_error);
        mUsernameView.setText(Utils.getUsername(this));
        mSignInButton.setOnClickListener(v -> signIn());

        final Intent service = new Intent(this, CloudGatewayService.class);
        // Started as well as bound, so the service keeps running after onDestroy unbinds it.
        startService(service);
        bindService(service, mConnection, Context.BIND_AUTO_CREATE);
        // Registered for the whole life of the screen and removed in onDestroy, pairing with this
        // call.
        LocalBroadcastManager.getInstance(this).registerReceiver(mIrisReceiver, Utils.createIrisIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIrisReceiver);
        unbindService(mConnection);
    }

    @Override
    public void registerGateway() {
        if (mBinder != null)
            mBinder.registerGateway();
    }

    private void signIn() {
        // The name is trimmed but the password is sent exactly as typed.
        mUsername = mUsernameView.getText().toString().trim();
        final String password = mPasswordView.getText().toString();
        // Connectivity is checked first; with no binder yet, the tap is ignored and the button
        // stays enabled.
        if (!Utils.isInternetConnectivityAvailable(this)) {
            showError(getString(R.string.no_internet_connectivity));
        } else if (mBinder != null) {
            mErrorView.setVisibility(View.GONE);
            // Disabled until a broadcast answers: showError or the no-gateway case turns it back
            // on, and success finishes the screen.
            mSignInButton.setEnabled(false);
            mBinder.signIn(mUsername, password);
        }
    }

    /**
     * Also re-enables the button, since every caller is a failure after which the user may try
     * again.
     */
    private void showError(final String message) {
        mErrorView.setText(message);
        mErrorView.setVisibility(View.VISIBLE);
        mSignInButton.setEnabled(true);
    }
}
