/*
 * Shows the gateway name and id from CloudGatewayService, and a stay-connected checkbox whose
 * state is saved through Utils. It binds in onStart with flag 0 and unbinds in onStop, and it
 * fills the views once the binder arrives. Checking the box does not save at once: it opens a
 * warning dialog, and only that dialog's OK callback stores true. Unchecking stores false right
 * away. updateGatewayName and updateGatewayId let other code refresh the views.
 */
package no.nordicsemi.android.nrfcloudgateway;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import no.nordicsemi.android.nrfcloudgateway.multiconnect.CloudGatewayService;
import no.nordicsemi.android.nrfcloudgateway.utility.MessageDialogFragment;
import no.nordicsemi.android.nrfcloudgateway.utility.Utils;

public class DashboardFragment extends Fragment implements MessageDialogFragment.MessageDialogFragmentListener {
    private static final String TAG = DashboardFragment.class.getSimpleName();

    private TextView mGatewayNameView;
    private TextView mGatewayIdView;
    private CheckBox mChkStayConnected;
    private boolean mIsMqttConnected;

    private Intent mIntent;
    private CloudGatewayService.CloudGatewayBinder mBinder;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mBinder = (CloudGatewayService.CloudGatewayBinder) service;
            mIsMqttConnected = mBinder.isMqttConnected();
            updateUi();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntent = new Intent(getContext(), CloudGatewayService.class);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dashboard, null);
        mGatewayNameView = view.findViewById(R.id.gateway_name);
        mGatewayIdView = view.findViewById(R.id.gateway_id);
        mChkStayConnected = view.findViewById(R.id.chk_stay_connected);
        mChkStayConnected.setOnClickListener(v -> {
            // isChecked already reflects this click, so true means the user has just checked the
            // box.
            if (mChkStayConnected.isChecked()) {
                final String title = getString(R.string.title_warning);
                final String message = getString(R.string.message_background_connectivity);
                // Shown with the child fragment manager so this fragment is the dialog's parent;
                // confirming leads to onOkPressed.
                MessageDialogFragment.newInstance(title, message).show(getChildFragmentManager(), null);
            } else {
                Utils.saveBackgroundConnectivityState(getContext(), false);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Flag 0 omits BIND_AUTO_CREATE, so the views are filled only if the service is already
        // running.
        getContext().bindService(mIntent, mConnection, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unbindService(mConnection);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void updateUi() {
        if (mBinder != null) {
            mGatewayNameView.setText(mBinder.getGatewayName());
            mGatewayIdView.setText(mBinder.getGatewayId());
            // The box is reset from the saved value each time the service connects, so after
            // onStart it matches what is stored.
            mChkStayConnected.setChecked(Utils.getBackgroundConnectivityState(getContext()));
        }
    }

    /**
     * Like updateGatewayId, this needs the views created in onCreateView.
     */
    public void updateGatewayName(final String gatewayName) {
        mGatewayNameView.setText(gatewayName);
    }

    /**
     * Needs the view from onCreateView(); before that, mGatewayIdView is null.
     */
    public void updateGatewayId(final String gatewayId) {
        mGatewayIdView.setText(gatewayId);
    }

    @Override
    public void onOkPressed() {
        // Saving only here means background connectivity is turned on only after the user accepts
        // the warning.
        Utils.saveBackgroundConnectivityState(getContext(), true);
    }
}
