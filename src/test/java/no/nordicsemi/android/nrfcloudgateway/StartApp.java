/*
 * Walks the app's screens in order inside one test. The splash activity is set up, and each
 * activity it or the login screen starts is rebuilt from the recorded start intent. Every visible
 * text is printed as a flat list, with edit fields in brackets. The service is created once and
 * its binder registered for bindService, so every screen binds to the same instance. idle()
 * follows each action so posted work runs before the next started activity is looked up.
 */
package no.nordicsemi.android.nrfcloudgateway;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.nordicsemi.android.nrfcloudgateway.multiconnect.CloudGatewayService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the launcher under Robolectric with the real service and the
 * cloud stand-in, prints what each screen shows, signs in (registering a gateway if the account
 * has none) and prints the main screen. Run it with
 * mvn -q test -Dtest=StartApp [-Demail=you@example.com -Dpassword=secret]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final CloudGatewayService service = Robolectric.buildService(CloudGatewayService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudGatewayService.class),
                service.onBind(new Intent(app, CloudGatewayService.class)));

        final AppCompatActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        final AppCompatActivity login = next(splash);
        ((EditText) login.findViewById(R.id.username)).setText(System.getProperty("email", "user@example.com"));
        ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password", "secret"));
        System.out.println("> tap " + ((TextView) login.findViewById(R.id.sign_in)).getText());
        login.findViewById(R.id.sign_in).performClick();
        idle();
        // Any fragment still on the login screen after sign-in is cast to a DialogFragment holding
        // an AlertDialog, so a fragment of another kind would fail here. Each dialog's content is
        // printed and its positive button tapped, in fragment-manager order.
        for (final Fragment fragment : login.getSupportFragmentManager().getFragments()) {
            final AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment).getDialog();
            print(dialog.getWindow().getDecorView(), "");
            System.out.println("> tap " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        // The returned screen is not needed; next prints whatever screen it reaches.
        next(login);
    }

    /**
     * Returns the activity this one started, built with the start intent so its extras reach it;
     * when nothing was started it prints and returns the given activity unchanged. Only
     * LoginActivity is matched by class name; any other started component is built as
     * MainActivity.
     */
    private static AppCompatActivity next(final Activity activity) {
        idle();
        // Robolectric's getNextStartedActivity consumes the intent it returns, so a later call
        // sees only starts made after this one.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            print(activity.getWindow().getDecorView(), "");
            return (AppCompatActivity) activity;
        }
        System.out.println("=== " + intent.getComponent().getShortClassName());
        final Class<? extends AppCompatActivity> type = intent.getComponent().getClassName().equals(LoginActivity.class.getName())
                ? LoginActivity.class : MainActivity.class;
        // setup() drives the activity through create, start and resume, so it binds the service
        // and lays out its views before printing.
        final AppCompatActivity screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        print(screen.getWindow().getDecorView(), "");
        return screen;
    }

    /**
     * Depth-first walk in child order. The indent is passed down unchanged, so nesting does not
     * show in the output. A view that is not VISIBLE is skipped together with its whole subtree,
     * so views inside a GONE or INVISIBLE container are never printed.
     */
    private static void print(final View view, final String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            final TextView text = (TextView) view;
            // Empty text falls back to the hint. For example, an empty EditText with hint Email
            // prints [Email], while a TextView with neither text nor hint prints nothing.
            final CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                System.out.println(indent + (view instanceof EditText ? "[" + shown + "]" : shown));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }

    private static void idle() {
        // Runs the tasks already due on the main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
