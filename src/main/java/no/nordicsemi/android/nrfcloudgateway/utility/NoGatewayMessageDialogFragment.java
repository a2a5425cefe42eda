/*
 * Shows a title and message from the fragment's arguments, with a Register button that calls
 * registerGateway on the host and a Cancel button that only dismisses.
 */
package no.nordicsemi.android.nrfcloudgateway.utility;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import no.nordicsemi.android.nrfcloudgateway.R;

/**
 * Tells that the account has no gateway and offers to register this phone as one; the choice is
 * reported to the showing fragment or activity.
 */
public class NoGatewayMessageDialogFragment extends DialogFragment {
    public interface NoGatewayMessageDialogFragmentListener {
        void registerGateway();
    }

    public static NoGatewayMessageDialogFragment newInstance(final String title, final String message) {
        final NoGatewayMessageDialogFragment fragment = new NoGatewayMessageDialogFragment();
        final Bundle args = new Bundle();
        args.putString("ARG_TITLE", title);
        args.putString("ARG_MESSAGE", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Unlike MessageDialogFragment it stays cancelable, and Cancel has no listener, so
        // declining reports nothing to the host. The host is found when Register is clicked: the
        // parent fragment if nested, else the activity, which must implement
        // NoGatewayMessageDialogFragmentListener.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("ARG_TITLE"))
                .setMessage(getArguments().getString("ARG_MESSAGE"))
                .setPositiveButton(R.string.register_gateway, (dialog, which) ->
                        ((NoGatewayMessageDialogFragmentListener) (getParentFragment() != null ? getParentFragment() : getActivity())).registerGateway())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
