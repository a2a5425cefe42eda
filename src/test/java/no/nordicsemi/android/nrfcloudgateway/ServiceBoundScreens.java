/*
 * Base class for the screen tests. Before each test, the Bluetooth adapter is turned on and
 * location and storage permissions are granted. A CloudGatewayService is created, and its binder
 * is registered so that any bindService for that component receives it. Subclasses use the app,
 * service and binder fields, and call idle() after each action.
 */
package no.nordicsemi.android.nrfcloudgateway;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import no.nordicsemi.android.nrfcloudgateway.multiconnect.CloudGatewayService;

/** What the screen tests share: Bluetooth on, permissions granted, the real service bound for every screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough to lay out the devices list
abstract class ServiceBoundScreens {
    Application app;
    CloudGatewayService service;
    CloudGatewayService.CloudGatewayBinder binder;

    /** LocalBroadcastManager outlives a test: drop the receivers of activities left by other tests. */
    @Before
    @After
    public void forgetBroadcastReceivers() throws Exception {
        // Nulling the static singleton makes the next getInstance build an empty manager, so
        // receivers registered by an earlier test never get later broadcasts. Running after as
        // well as before covers tests in other classes that leave receivers behind.
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Intent intent = new Intent(app, CloudGatewayService.class);
        // The same intent goes to create and onBind, so the binder belongs to this very service
        // instance.
        service = Robolectric.buildService(CloudGatewayService.class, intent).create().get();
        binder = (CloudGatewayService.CloudGatewayBinder) service.onBind(intent);
        // With this registration, an activity's bindService for the service's component name is
        // answered with this binder, so every screen talks to the service the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudGatewayService.class), binder);
    }

    static void idle() {
        // Runs the main-looper tasks already due, without advancing the clock, so posted
        // broadcasts and callbacks arrive before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
