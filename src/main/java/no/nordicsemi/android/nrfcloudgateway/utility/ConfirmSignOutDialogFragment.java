/*
 * Shows a sign-out confirmation. Its positive button calls onUserSignOut on the parent fragment,
 * or on the activity when there is no parent; cancel only dismisses the dialog.
 */
package no.nordicsemi.android.nrfcloudgateway.utility;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import no.nordicsemi.android.nrfcloudgateway.R;

/**
 * Asks before signing out; a confirmation is reported to the showing fragment or activity.
 */
public class ConfirmSignOutDialogFragment extends DialogFragment {
    public interface ConfirmSignOutListener {
        void onUserSignOut();
    }

    public static ConfirmSignOutDialogFragment newInstance() {
        return new ConfirmSignOutDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The host is looked up and cast at click time, so it must implement
        // ConfirmSignOutListener or the tap throws a ClassCastException.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sign_out)
                .setMessage(R.string.sign_out_confirm)
                .setPositiveButton(R.string.sign_out, (dialog, which) ->
                        ((ConfirmSignOutListener) (getParentFragment() != null ? getParentFragment() : getActivity())).onUserSignOut())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
