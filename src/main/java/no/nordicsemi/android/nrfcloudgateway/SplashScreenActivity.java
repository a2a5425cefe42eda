/*
 * Routes the app start once the service is bound: a service with MQTT already connected goes
 * straight to the main screen, a stored user whose session the binder accepts gets a gateway load,
 * and anyone else goes to sign-in. After a load, the result broadcast picks the screen: loaded or
 * none registered leads to the main screen, a failed load leads to sign-in. Every route ends in
 * open, which starts the screen and finishes this one, and its isFinishing guard makes only the
 * first route count.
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

import no.nordicsemi.android.nrfcloudgateway.multiconnect.CloudGatewayService;
import no.nordicsemi.android.nrfcloudgateway.utility.Utils;

/**
 * The launcher. Starts and binds CloudGatewayService; a stored user whose session is kept goes on
 * to the main screen once the gateway load answers, anyone else to sign-in.
 */
public class SplashScreenActivity extends AppCompatActivity {
    private CloudGatewayService.CloudGatewayBinder mBinder;
    /**
     * Whether bindService succeeded; onDestroy unbinds only in that case.
     */
    private boolean mBound;

    private final BroadcastReceiver mIrisReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                // Without a gateway the main screen offers to register one.
                case "ACTION_GATEWAY_LOADED":
                case "ACTION_NO_GATEWAY_REGISTERED":
                    open(MainActivity.class);
                    break;
                case "ACTION_GATEWAY_LOADING_FAILED":
                    open(LoginActivity.class);
                    break;
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mBinder = (CloudGatewayService.CloudGatewayBinder) service;
            final String username = Utils.getUsername(SplashScreenActivity.this);
            // A service still connected from the background needs no new sign-in.
            if (mBinder.isMqttConnected())
                open(MainActivity.class);
            else if (username != null && mBinder.authenticateExistingUser(username))
                mBinder.loadGateways();
            else
                open(LoginActivity.class);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mBinder = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        final Intent service = new Intent(this, CloudGatewayService.class);
        startService(service);
        // Registered before the bind, so it is in place before onServiceConnected can start a
        // load.
        LocalBroadcastManager.getInstance(this).registerReceiver(mIrisReceiver, Utils.createIrisIntentFilter());
        mBound = bindService(service, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIrisReceiver);
        if (mBound)
            unbindService(mConnection);
    }

    private void open(final Class<?> screen) {
        // Once a route has finished this screen, later broadcasts open nothing.
        if (isFinishing())
            return;
        // No animation, so the splash gives way to the next screen directly.
        startActivity(new Intent(this, screen).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        finish();
    }
}
