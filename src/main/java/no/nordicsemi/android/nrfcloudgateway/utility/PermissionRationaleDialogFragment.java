/*
 * Stores a permission name, request code and message as arguments, then shows the message in a
 * dialog whose buttons call back into the host. OK hands the permission and code back unchanged
 * for the host to request, and Cancel reports that the rationale was declined.
 */
package no.nordicsemi.android.nrfcloudgateway.utility;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import no.nordicsemi.android.nrfcloudgateway.R;

/**
 * Explains why a permission is needed; OK asks the showing fragment or activity to request it,
 * Cancel tells it the rationale was declined.
 */
public class PermissionRationaleDialogFragment extends DialogFragment {
    public interface PermissionDialogListener {
        void onRequestPermission(String permission, int requestCode);

        void onCancellingPermissionRationale();
    }

    /**
     * The request code is passed through untouched so the host can match the permission result to
     * its request.
     */
    public static PermissionRationaleDialogFragment getInstance(final String permission, final int requestCode, final String message) {
        final PermissionRationaleDialogFragment fragment = new PermissionRationaleDialogFragment();
        final Bundle args = new Bundle();
        args.putString("ARG_PERMISSION", permission);
        args.putInt("ARG_REQUEST_CODE", requestCode);
        args.putString("ARG_MESSAGE", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The host is cast once, when the dialog is built, so a host that doesn't implement
        // PermissionDialogListener fails here rather than on a click.
        final PermissionDialogListener listener =
                (PermissionDialogListener) (getParentFragment() != null ? getParentFragment() : getActivity());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rationale_title)
                .setMessage(args.getString("ARG_MESSAGE"))
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        listener.onRequestPermission(args.getString("ARG_PERMISSION"), args.getInt("ARG_REQUEST_CODE")))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onCancellingPermissionRationale())
                .create();
    }
}
