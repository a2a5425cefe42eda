/*
 * Drives the cloud log screens, their history and a device's log under Robolectric, with
 * CloudGatewayService bound through ServiceBoundScreens and CloudStandIn producing cloud traffic.
 * Each test signs in and registers a gateway through the inherited binder, builds activities, and
 * follows a launch by rebuilding the started activity from the captured intent so its extras
 * arrive. Background work is either waited for with idleUntil or held with holdBackgroundWork, so
 * a test can act between a click and the work that click starts. Rows are read by having the list
 * adapter bind each position, not from laid-out views.
 */
package no.nordicsemi.android.nrfcloudgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import no.nordicsemi.android.a.e;
import no.nordicsemi.android.iris.CloudStandIn;
import no.nordicsemi.android.nrfcloudgateway.cloudlogs.CloudLogsActivity;
import no.nordicsemi.android.nrfcloudgateway.cloudlogs.CloudLogsArchiveActivity;
import no.nordicsemi.android.nrfcloudgateway.cloudlogs.CloudLogsArchiveDetailsActivity;
import no.nordicsemi.android.nrfcloudgateway.cloudlogs.CloudLogsDetailsActivity;
import no.nordicsemi.android.nrfcloudgateway.logger.LoggerActivity;
import no.nordicsemi.android.nrfcloudgateway.multiconnect.CloudGatewayService;
import no.nordicsemi.android.nrfcloudgateway.utility.NoGatewayMessageDialogFragment;
import no.nordicsemi.android.nrfcloudgateway.utility.Utils;

/** The gateway log with its details and history, and a device's log, over the real service and the stand-in cloud. */
public class LogScreensTest extends ServiceBoundScreens {

    /** Idles while background work (loaders, the save task) delivers. */
    private static void idleUntil(final BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of a 20 ms sleep plus an idle, about five seconds, before the final
        // assert fails the test.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checked again after the loop so a timeout fails here instead of letting a later assert
        // see half-loaded data.
        assertTrue(done.getAsBoolean());
    }

    /** Signs in with a registered gateway and opens the main screen, which connects the cloud. */
    private MainActivity connectedMainScreen() {
        binder.signIn("ann@example.com", "secret");
        idle();
        // Stored by hand as well, since screens read the signed-in email from the preferences.
        Utils.saveUsername(app, "ann@example.com");
        binder.registerGateway();
        idle();
        // setup runs create, start and resume, and the idle afterwards lets the screen's cloud
        // connection finish before the assert.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(CloudStandIn.of(app).isGatewayConnected());
        return main;
    }

    private static <T extends Activity> T follow(final Activity from, final Class<T> screen) {
        // Takes the next started intent not yet consumed, so two follow calls on one activity
        // check two successive launches.
        final Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Built with the captured intent so the opened screen gets the same extras the launch
        // carried.
        final T opened = Robolectric.buildActivity(screen, next).setup().get();
        idle();
        return opened;
    }

    /** Background tasks started from now on wait in the returned list until the test runs them. */
    private static List<Runnable> holdBackgroundWork() {
        final List<Runnable> held = new ArrayList<>();
        // Replaces the AsyncTask executor, so a task's background part runs only when the test
        // runs the held Runnable; a click such as Clear can then happen between Save and the
        // write.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** The "Log-*.txt" files saved under external storage. */
    private static List<Path> savedLogs() {
        // Walks the whole external storage tree, so a log saved in any subfolder is found;
        // try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            return files.filter(file -> file.getFileName().toString().matches("Log-.*\\.txt")).collect(Collectors.toList());
        } catch (final IOException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Hands the screen's result to the one that started it for a result. */
    private static void passResult(final Activity from, final Activity to) {
        // Uses the result code and data recorded on from; the request intent names from's class so
        // the shadow can pair it with the startActivityForResult call that opened from.
        shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The text of the given view in each row of the list, as its adapter binds it. */
    private static List<String> column(final ListView list, final int viewId) {
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            texts.add(((TextView) row(list, i).findViewById(viewId)).getText().toString());
        return texts;
    }

    private static View row(final ListView list, final int position) {
        // A null convertView makes the adapter inflate and bind a fresh row from its current data,
        // so the list doesn't need to be laid out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void gatewayLogListsSessionRowsAndOpensRowDetails() {
        final MainActivity main = connectedMainScreen();
        main.findViewById(R.id.show_gateway_logs).performClick();
        final CloudLogsActivity logs = follow(main, CloudLogsActivity.class);
        final ListView list = logs.findViewById(android.R.id.list);

        final List<String> events = column(list, R.id.event);
        // Connecting produces these three rows in this order: the connection, the gateway's state
        // request and the cloud's getAccepted reply.
        assertEquals(Arrays.asList("Connected", "State requested", "Received: getAccepted"), events);

        // Found by text rather than by position so the click doesn't depend on where the row sits.
        row(list, events.indexOf("State requested")).performClick();
        final CloudLogsDetailsActivity details = follow(logs, CloudLogsDetailsActivity.class);
        assertEquals("State requested", ((TextView) details.findViewById(R.id.event)).getText().toString());
        // The description is stored as compact JSON, as the saved file in the next test shows; the
        // details screen pretty-prints it with two-space indents.
        assertEquals("{\n  \"event\": \"getState\"\n}", ((TextView) details.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void gatewayLogCopiesSavesAndClears() throws Exception {
        connectedMainScreen();
        final CloudLogsActivity logs = Robolectric.buildActivity(CloudLogsActivity.class).setup().get();
        idle();
        final ListView list = logs.findViewById(android.R.id.list);
        // Counted before copying, to check that the clipboard holds exactly one line per row.
        final int rows = list.getCount();

        logs.findViewById(R.id.copy).performClick();
        final String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
        final String[] lines = copied.split("\n");
        assertEquals(rows, lines.length);
        // Each line is a timestamp in the same pattern as TIMESTAMP_FORMAT in Utils, then the
        // event.
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} Connected"));

        final List<Runnable> saving = holdBackgroundWork();
        logs.findViewById(R.id.save).performClick();
        logs.findViewById(R.id.clear).performClick(); // before the save runs: the rows shown at Save are saved
        // Clear empties the list at once even though the save is still held.
        assertEquals(0, list.getCount());
        // Running the held work now writes the rows captured at Save, not the emptied list.
        saving.forEach(Runnable::run);
        idle();
        assertEquals(app.getString(R.string.logs_saved), ShadowToast.getTextOfLatestToast());
        // Exactly one file, so the save ran once and get(0) below is that file.
        assertEquals(1, savedLogs().size());
        final String saved = new String(Files.readAllBytes(savedLogs().get(0)));
        // In the file a row is its timestamp and event on one line, then its description as
        // compact JSON on the next.
        assertTrue(saved, saved.contains(" State requested\n{\"event\":\"getState\"}\n"));

        // Shows Clear didn't stop logging: traffic after it still reaches the list.
        assertTrue(CloudStandIn.of(app).sendDesiredConnections()); // new traffic after the clear
        idle();
        assertEquals("Received: desiredConnections", column(list, R.id.event).get(0));
    }

    @Test
    public void historyOpensWithMoreThanOneSessionAndListsASessionsRows() throws Exception {
        connectedMainScreen();
        final CloudLogsActivity logs = Robolectric.buildActivity(CloudLogsActivity.class).setup().get();
        idle();
        logs.findViewById(R.id.history).performClick();
        // With a single session there is no history to show, so nothing starts and a toast
        // explains why.
        assertNull(shadowOf(logs).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_log_history_available), ShadowToast.getTextOfLatestToast());

        final String first = binder.getCloudLogSessionId();
        // Disconnecting and reconnecting the MQTT client closes the first log session and opens a
        // second.
        binder.disconnectMqttClient();
        idle();
        binder.connectMqttClient();
        idle();
        logs.findViewById(R.id.history).performClick();
        final CloudLogsArchiveActivity history = follow(logs, CloudLogsArchiveActivity.class);
        final ListView sessions = history.findViewById(android.R.id.list);
        // The first session and the current one; the first row's data is the first session's id.
        assertEquals(2, sessions.getCount());
        assertEquals(first, column(sessions, R.id.data).get(0));

        // The click goes to the row's data view, because that view's listener opens the session.
        row(sessions, 0).findViewById(R.id.data).performClick();
        final CloudLogsArchiveDetailsActivity session = follow(history, CloudLogsArchiveDetailsActivity.class);
        final List<String> events = column(session.findViewById(android.R.id.list), R.id.event);
        assertEquals("Connected", events.get(0));
        // A closed session starts with its connect and ends with its disconnect.
        assertEquals("Disconnected", events.get(events.size() - 1));

        // Saved from a session's screen that is left before the save has run.
        final List<Runnable> saving = holdBackgroundWork();
        // Opened directly with the session id extra instead of through the list, so the controller
        // can drive its lifecycle.
        final ActivityController<CloudLogsArchiveDetailsActivity> left = Robolectric.buildActivity(CloudLogsArchiveDetailsActivity.class,
                new Intent(app, CloudLogsArchiveDetailsActivity.class).putExtra("EXTRA_DATA_LOG_SESSION_ID", first)).setup();
        idle();
        left.get().findViewById(R.id.save).performClick();
        // Destroyed while the save waits, so the toast and file below show the save finishes
        // without its screen.
        left.pause().stop().destroy();
        saving.forEach(Runnable::run);
        idle();
        assertEquals(app.getString(R.string.logs_saved), ShadowToast.getTextOfLatestToast());
        // Only this save runs in this test, so get(0) is its file.
        assertTrue(new String(Files.readAllBytes(savedLogs().get(0))).contains(" Disconnected\n"));
    }

    @Test
    public void gatewayLogWithoutASessionOrTheServiceRunningStaysEmpty() {
        // Not signed in: the service has no log session yet.
        final CloudLogsActivity logs = Robolectric.buildActivity(CloudLogsActivity.class).setup().get();
        final CloudLogsArchiveDetailsActivity session = Robolectric.buildActivity(CloudLogsArchiveDetailsActivity.class).setup().get();
        idle();
        // A refresh broadcast with no session must leave both lists empty rather than load
        // anything.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("EXTRA_DATA_REFRESH_DB"));
        idle();
        assertEquals(0, ((ListView) logs.findViewById(android.R.id.list)).getCount());
        assertEquals(0, ((ListView) session.findViewById(android.R.id.list)).getCount());

        // From here on binding to the service fails, so the next screen has to work without a
        // binder.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CloudGatewayService.class));
        final CloudLogsActivity unbound = Robolectric.buildActivity(CloudLogsActivity.class).setup().get();
        unbound.findViewById(R.id.history).performClick();
        // Without the service there is no history either, and the same toast as for a single
        // session appears.
        assertNull(shadowOf(unbound).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_log_history_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrationAskedOnLogDetailsIsPassedUpAndMadeByMainScreen() {
        final MainActivity main = connectedMainScreen();
        // Kept to show later that the gateway registered afterwards is a new one.
        final String deleted = binder.getGatewayId();
        main.findViewById(R.id.show_gateway_logs).performClick();
        final CloudLogsActivity logs = follow(main, CloudLogsActivity.class);
        row(logs.findViewById(android.R.id.list), 0).performClick();
        final CloudLogsDetailsActivity details = follow(logs, CloudLogsDetailsActivity.class);

        // Deleting the gateway from the cloud while the details screen is on top brings the
        // register offer up on that screen.
        assertTrue(CloudStandIn.of(app).sendDeleteGateway());
        idle();
        final DialogFragment offer = (DialogFragment) details.getSupportFragmentManager().getFragments().get(0);
        assertTrue(offer instanceof NoGatewayMessageDialogFragment);
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        passResult(details, logs);
        passResult(logs, main);
        idle();

        assertTrue(binder.isGatewayAvailable());
        // A different id shows a new registration rather than the old gateway coming back.
        assertNotEquals(deleted, binder.getGatewayId());
        assertTrue(CloudStandIn.of(app).isGatewayConnected());
    }

    @Test
    public void detailsShowTextThatIsNotJsonAsItIsAndMarkAMissingDescription() {
        final Intent plain = new Intent(app, CloudLogsDetailsActivity.class).putExtra("EXTRA_DATA_LOG_DESCRIPTION", "Connected to x");
        final CloudLogsDetailsActivity shown = Robolectric.buildActivity(CloudLogsDetailsActivity.class, plain).setup().get();
        // Text that isn't JSON is shown unchanged, and the missing-description marker stays
        // hidden.
        assertEquals("Connected to x", ((TextView) shown.findViewById(R.id.description)).getText().toString());
        assertEquals(View.GONE, shown.findViewById(R.id.no_description).getVisibility());

        // The literal string "null" counts as no description.
        final Intent none = new Intent(app, CloudLogsDetailsActivity.class).putExtra("EXTRA_DATA_LOG_DESCRIPTION", "null");
        final CloudLogsDetailsActivity missing = Robolectric.buildActivity(CloudLogsDetailsActivity.class, none).setup().get();
        assertEquals(View.VISIBLE, missing.findViewById(R.id.no_description).getVisibility());
    }

    @Test
    public void deviceLogListsEntriesAndLevelSpinnerFiltersThem() throws Exception {
        final MainActivity main = connectedMainScreen();
        assertTrue(CloudStandIn.of(app).sendDesiredConnections("AA:BB:CC:DD:EE:FF"));
        idle();
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        e.a(binder.getLogSession(device), e.DEBUG, "debug detail");
        e.a(binder.getLogSession(device), e.APPLICATION, "application line");
        e.a(binder.getLogSession(device), e.WARNING, "warning line");
        e.a(binder.getLogSession(device), e.ERROR, "error line");

        main.findViewById(R.id.container).performClick(); // the device's card
        final LoggerActivity log = follow(main, LoggerActivity.class);
        final ListView list = log.findViewById(android.R.id.list);
        // The log list fills from background loading, so it is polled; at the default level
        // application lines show but debug lines don't.
        idleUntil(() -> column(list, R.id.data).contains("error line"));
        assertTrue(column(list, R.id.data).contains("application line"));
        assertFalse(column(list, R.id.data).contains("debug detail"));

        ((Spinner) log.findViewById(R.id.spinner_nav)).setSelection(4); // Warning
        // Waits for the application line to go, since changing the level reloads the list in the
        // background.
        idleUntil(() -> !column(list, R.id.data).contains("application line"));
        assertTrue(column(list, R.id.data).contains("warning line"));

        ((Spinner) log.findViewById(R.id.spinner_nav)).setSelection(0); // Debug
        idleUntil(() -> column(list, R.id.data).contains("debug detail"));
        final List<String> data = column(list, R.id.data), levels = column(list, R.id.level);
        // Each level shows as one letter in its own column, matched to its row through the data
        // text.
        assertEquals("D", levels.get(data.indexOf("debug detail")));
        assertEquals("A", levels.get(data.indexOf("application line")));
        assertEquals("E", levels.get(data.indexOf("error line")));
    }
}

