/*
 * Drives the launcher, sign-in, main screen, account and sign-out flows under Robolectric against
 * the bound CloudGatewayService, with CloudStandIn acting on the cloud side to send devices,
 * rename the gateway or drop its link. A test sets up state through the inherited binder and the
 * stored username, builds the screen under test, and idles so broadcasts and callbacks land before
 * it checks views, started intents and the service. Dialogs are taken from the right fragment
 * manager, the activity's or a nested fragment's child manager, and answered with clickPositive.
 */
package no.nordicsemi.android.nrfcloudgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.iris.CloudStandIn;
import no.nordicsemi.android.nrfcloudgateway.multiconnect.CloudGatewayService;
import no.nordicsemi.android.nrfcloudgateway.utility.ConfirmSignOutDialogFragment;
import no.nordicsemi.android.nrfcloudgateway.utility.MessageDialogFragment;
import no.nordicsemi.android.nrfcloudgateway.utility.NoGatewayMessageDialogFragment;
import no.nordicsemi.android.nrfcloudgateway.utility.Utils;

/** The launcher, sign-in, the main screen and sign-out, with the real service and the stand-in cloud. */
public class ScreensTest extends ServiceBoundScreens {
    private static final String USER = "ann@example.com";

    private static void assertOpened(final Activity from, final Class<?> screen) {
        // Consumes the next started intent, so each call checks a later launch.
        final Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    private void signIn(final String user) {
        binder.signIn(user, "secret");
        idle();
        // Stored as the login screen would, since screens read the signed-in email from the
        // preferences.
        Utils.saveUsername(app, user);
    }

    /** Signed in with a registered gateway, the main screen open and connected. */
    private MainActivity openMainScreen() {
        signIn(USER);
        binder.registerGateway();
        idle();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static void clickPositive(final Fragment dialog, final Class<?> kind) {
        // Checked first so a wrong dialog fails with its own description instead of a
        // ClassCastException.
        assertTrue(String.valueOf(dialog), kind.isInstance(dialog));
        ((AlertDialog) ((DialogFragment) dialog).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so work started by the button, such as a registration, finishes before the caller
        // asserts.
        idle();
    }

    @Test
    public void launcherGoesToSignInWithoutStoredUserOrKeptSession() {
        final SplashScreenActivity noUser = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle();
        assertOpened(noUser, LoginActivity.class);
        // Finishing takes the launcher off the back stack.
        assertTrue(noUser.isFinishing());

        Utils.saveUsername(app, USER); // stored, but never signed in here
        final SplashScreenActivity noSession = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle();
        // A stored email alone isn't enough: with no kept session, sign-in is still shown.
        assertOpened(noSession, LoginActivity.class);
    }

    @Test
    public void launcherGoesToMainScreenWithKeptSession() {
        signIn(USER);
        binder.registerGateway();
        idle();
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle();
        // A kept session with a gateway goes straight to the main screen.
        assertOpened(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signInWithoutGatewayRegistersOneAndOpensMainScreen() {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        ((EditText) login.findViewById(R.id.username)).setText(" " + USER + " ");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.sign_in).performClick();
        idle();

        assertEquals(USER, Utils.getUsername(app));
        // Sign-in found no gateway, so the register offer is the first fragment on the login
        // screen.
        assertFalse(binder.isGatewayAvailable());
        clickPositive(login.getSupportFragmentManager().getFragments().get(0), NoGatewayMessageDialogFragment.class);
        assertTrue(binder.isGatewayAvailable());
        assertOpened(login, MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void refusedSignInShowsMessage() {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        ((EditText) login.findViewById(R.id.username)).setText(USER);
        login.findViewById(R.id.sign_in).performClick(); // no password: the cloud refuses it
        idle();

        final TextView error = login.findViewById(R.id.login_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Incorrect username or password.", error.getText().toString());
        // A refused sign-in leaves the button usable for another try, keeps the screen open and
        // stores no email.
        assertTrue(login.findViewById(R.id.sign_in).isEnabled());
        assertFalse(login.isFinishing());
        assertNull(Utils.getUsername(app));
    }

    @Test
    public void mainScreenShowsGatewayDevicesAndAccount() {
        final MainActivity main = openMainScreen();

        final CloudStandIn cloud = CloudStandIn.of(app);
        assertTrue(cloud.isGatewayConnected());
        assertEquals(main.getString(R.string.cloud_connected),
                ((TextView) main.findViewById(R.id.mqtt_connectivity_view)).getText().toString());
        // A newly registered gateway gets a name starting with "Gateway ", shown unchanged on the
        // dashboard.
        assertTrue(binder.getGatewayName().startsWith("Gateway "));
        assertEquals(binder.getGatewayName(), ((TextView) main.findViewById(R.id.gateway_name)).getText().toString());
        assertEquals(binder.getGatewayId(), ((TextView) main.findViewById(R.id.gateway_id)).getText().toString());

        final RecyclerView devices = main.findViewById(R.id.device_recycler_view);
        // Before any desired connection the list is empty and the empty-state container shows.
        assertEquals(0, devices.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_devices_container).getVisibility());
        assertTrue(cloud.sendDesiredConnections("AA:BB:CC:DD:EE:FF"));
        idle();
        assertEquals(1, devices.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.no_devices_container).getVisibility());
        // A device known only by its address shows the unknown-name label.
        assertEquals(main.getString(R.string.unknown_device_name),
                ((TextView) devices.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        // An empty desired-connections message removes the device and brings the empty state back.
        assertTrue(cloud.sendDesiredConnections());
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_devices_container).getVisibility());

        assertEquals(USER, ((TextView) main.findViewById(R.id.email)).getText().toString());
        assertEquals(binder.getTenantId(), ((TextView) main.findViewById(R.id.user_id)).getText().toString());
        // The shown tenant id is a real one, not the UNKNOWN fallback.
        assertFalse(binder.getTenantId().equals("UNKNOWN"));
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) main.findViewById(R.id.gateway_version)).getText().toString());
    }

    @Test
    public void mainScreenOpenedForAnAccountWithoutGatewayRegistersOneAndConnects() {
        signIn(USER);
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle();
        // Signed in but without a gateway, the launcher still opens the main screen, which then
        // offers registration under the NO_GATEWAY tag.
        assertOpened(splash, MainActivity.class);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertFalse(binder.isGatewayAvailable());

        clickPositive(main.getSupportFragmentManager().findFragmentByTag("NO_GATEWAY"), NoGatewayMessageDialogFragment.class);
        assertTrue(CloudStandIn.of(app).isGatewayConnected());
        assertEquals(binder.getGatewayId(), ((TextView) main.findViewById(R.id.gateway_id)).getText().toString());
    }

    @Test
    public void accountWithoutTheServiceRunningNeitherDeletesLogsNorSignsOut() {
        signIn(USER);
        // From here on binding to the service fails, so the main screen has no binder.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CloudGatewayService.class));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.delete_gateway_logs).performClick();
        // No toast means no delete was attempted.
        assertNull(ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.sign_out).performClick();
        idle();
        final Fragment account = main.getSupportFragmentManager().findFragmentById(R.id.account_fragment);
        clickPositive(account.getChildFragmentManager().getFragments().get(0), ConfirmSignOutDialogFragment.class);
        // Confirming sign-out without the service neither opens sign-in nor closes the screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void signOutReturnsToSignIn() {
        final MainActivity main = openMainScreen();
        main.findViewById(R.id.sign_out).performClick();
        idle();
        final Fragment account = main.getSupportFragmentManager().findFragmentById(R.id.account_fragment);
        clickPositive(account.getChildFragmentManager().getFragments().get(0), ConfirmSignOutDialogFragment.class);

        assertOpened(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        // Sign-out disconnects the gateway and ends the session, so the stored user can no longer
        // be authenticated.
        assertFalse(CloudStandIn.of(app).isGatewayConnected());
        assertFalse(binder.authenticateExistingUser(USER));
    }

    @Test
    public void gatewayRenamedInTheCloudShowsOnTheDashboardAndIsKept() {
        final MainActivity main = openMainScreen();
        final TextView name = main.findViewById(R.id.gateway_name);
        assertTrue(CloudStandIn.of(app).renameGateway("Kitchen"));
        idle();
        assertEquals("Kitchen", name.getText().toString());

        // Reloading the gateways refills the dashboard, and the rename has to survive that.
        binder.loadGateways(); // the dashboard is filled again from the loaded gateway
        idle();
        assertEquals("Kitchen", name.getText().toString());
    }

    @Test
    public void droppedCloudLinkShowsReconnectingThenConnected() {
        final MainActivity main = openMainScreen();
        final TextView state = main.findViewById(R.id.mqtt_connectivity_view);
        assertTrue(CloudStandIn.of(app).dropGatewayLink());
        idle();
        assertEquals(main.getString(R.string.cloud_reconnecting), state.getText().toString());
        // While reconnecting, the service reports MQTT as down.
        assertFalse(binder.isMqttConnected());

        // Moves main-looper time on by one second, enough for the reconnect to run and succeed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(main.getString(R.string.cloud_connected), state.getText().toString());
        assertTrue(binder.isMqttConnected());
        assertTrue(CloudStandIn.of(app).isGatewayConnected());
    }

    @Test
    public void aboutShowsTheVersion() {
        final MainActivity main = openMainScreen();
        shadowOf(main).clickMenuItem(R.id.action_about);
        idle();
        final Fragment about = main.getSupportFragmentManager().getFragments().stream()
                .filter(AppHelpFragment.class::isInstance).findFirst().get();
        final TextView text = ((DialogFragment) about).getDialog().findViewById(android.R.id.message);
        assertTrue(text.getText().toString(), text.getText().toString().endsWith("Version " + BuildConfig.VERSION_NAME));
    }

    @Test
    public void stayConnectedIsSavedOnOkAndOffersDisconnectOnceUnbound() {
        final MainActivity main = openMainScreen();
        main.findViewById(R.id.chk_stay_connected).performClick();
        idle();
        final Fragment dashboard = main.getSupportFragmentManager().findFragmentById(R.id.dashboard_fragment);
        final Fragment warning = dashboard.getChildFragmentManager().getFragments().get(0);
        assertFalse(((DialogFragment) warning).isCancelable()); // only OK closes it, so the box can't stay checked unsaved
        clickPositive(warning, MessageDialogFragment.class);
        // OK on the warning is what saves the stay-connected choice.
        assertTrue(Utils.getBackgroundConnectivityState(app));

        service.onUnbind(new Intent(app, CloudGatewayService.class)); // as the system does when the screen unbinds
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        // With stay-connected saved, the foreground notification left after unbinding has one
        // action, the disconnect.
        assertEquals(1, notification.actions.length);
        assertEquals(app.getString(R.string.action_mqtt_disconnect), notification.actions[0].title.toString());
    }
}
