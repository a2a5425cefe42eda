/*
 * Builds a non-cancelable alert from a title and message kept in the fragment's arguments, so they
 * survive recreation, and forwards the OK press to the host.
 */
package no.nordicsemi.android.nrfcloudgateway.utility;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import no.nordicsemi.android.nrfcloudgateway.R;

/**
 * A warning: a title and message closed only with OK, which is reported to the showing fragment or activity.
 */
public class MessageDialogFragment extends DialogFragment {
    public interface MessageDialogFragmentListener {
        void onOkPressed();
    }

    public static MessageDialogFragment newInstance(final String title, final String message) {
        final MessageDialogFragment fragment = new MessageDialogFragment();
        final Bundle args = new Bundle();
        args.putString("ARG_TITLE", title);
        args.putString("ARG_MESSAGE", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // With Back and outside taps turned off, the user can close it only with OK, so that close
        // reaches the host through onOkPressed.
        setCancelable(false);
        // The host is looked up when OK is clicked: the parent fragment when nested, otherwise the
        // activity; it must implement MessageDialogFragmentListener or the cast throws
        // ClassCastException.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("ARG_TITLE"))
                .setMessage(getArguments().getString("ARG_MESSAGE"))
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        ((MessageDialogFragmentListener) (getParentFragment() != null ? getParentFragment() : getActivity())).onOkPressed())
                .create();
    }
}
