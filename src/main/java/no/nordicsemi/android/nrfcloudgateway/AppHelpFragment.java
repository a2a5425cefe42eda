/*
 * Builds an about or help dialog from a string resource id stored in the fragment arguments,
 * optionally followed by the app version. The arguments bundle is the only state, so the same
 * dialog is rebuilt when the fragment is recreated.
 */
package no.nordicsemi.android.nrfcloudgateway;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A dialog fragment showing application help or about text, optionally with the app version.
 */
public class AppHelpFragment extends DialogFragment {
    private static final String ARG_TEXT = "ARG_TEXT";
    private static final String ARG_VERSION = "ARG_VERSION";

    public static AppHelpFragment getInstance(final int text, final boolean version) {
        final AppHelpFragment fragment = new AppHelpFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_TEXT, text);
        args.putBoolean(ARG_VERSION, version);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as getInstance(text, false).
     */
    public static AppHelpFragment getInstance(final int text) {
        final AppHelpFragment fragment = new AppHelpFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_TEXT, text);
        args.putBoolean(ARG_VERSION, false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The fragment must come from getInstance, since the arguments bundle is read here without
        // a null check.
        final StringBuilder text = new StringBuilder(getString(args.getInt(ARG_TEXT)));
        if (args.getBoolean(ARG_VERSION)) {
            try {
                final PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                // Appends the about_version string, formatted with versionName, after the help
                // text.
                text.append(getString(R.string.about_version, pInfo.versionName));
            } catch (final PackageManager.NameNotFoundException e) {
                // do nothing
            }
        }

        // A null listener on the OK button just closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.about_title)
                .setMessage(text)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
