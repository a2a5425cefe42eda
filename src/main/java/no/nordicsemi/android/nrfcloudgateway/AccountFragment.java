/*
 * Shows the account screen: the stored user name, the tenant id from the gateway service, the app
 * version, and actions to view or delete gateway logs and to sign out. The fragment binds to
 * CloudGatewayService in onStart and unbinds in onStop, and once connected it keeps the binder and
 * fills in the user name and tenant id. Log deletion, the tenant id and sign-out all go through
 * that binder and do nothing while it is null. Sign-out is first confirmed in a dialog whose
 * callback, onUserSignOut, runs the sign-out.
 */
package no.nordicsemi.android.nrfcloudgateway;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import no.nordicsemi.android.nrfcloudgateway.cloudlogs.CloudLogsActivity;
import no.nordicsemi.android.nrfcloudgateway.multiconnect.CloudGatewayService;
import no.nordicsemi.android.nrfcloudgateway.utility.ConfirmSignOutDialogFragment;
import no.nordicsemi.android.nrfcloudgateway.utility.Utils;

public class AccountFragment extends Fragment implements ConfirmSignOutDialogFragment.ConfirmSignOutListener {
    private static final String TAG = "AccountFragment";

    private TextView mEmailView;
    private TextView mUserIdView;
    private TextView mSignOutView;
    private boolean mIsMqttConnected;

    private String mEmail;
    private Intent mIntent;
    /**
     * Null until the service connection reports in; every use below checks it for null first.
     */
    private CloudGatewayService.CloudGatewayBinder mBinder;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cast relies on the service returning a CloudGatewayBinder from onBind; any other
            // binder type would throw ClassCastException here.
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
        final View view = inflater.inflate(R.layout.fragment_account, null);
        mEmailView = view.findViewById(R.id.email);
        mUserIdView = view.findViewById(R.id.user_id);
        mSignOutView = view.findViewById(R.id.sign_out);
        TextView showLogsView = view.findViewById(R.id.show_gateway_logs);
        TextView deleteLogsView = view.findViewById(R.id.delete_gateway_logs);
        TextView versionView = view.findViewById(R.id.gateway_version);
        // If the package lookup throws, the version view keeps whatever text the layout gives it.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            versionView.setText(pInfo.versionName);
        } catch (final Exception e) {
        }
        showLogsView.setOnClickListener(v -> {
            final Intent intent = new Intent(getActivity(), CloudLogsActivity.class);
            // Started through the activity, so the result for request code 1021 is delivered to
            // the activity's onActivityResult, not to this fragment.
            getActivity().startActivityForResult(intent, 1021);
        });
        deleteLogsView.setOnClickListener(v -> {
            // Without a running service there is no binder, and nothing is deleted.
            if (mBinder != null) {
                mBinder.deleteGatewayLogs();
                Utils.showToast(getContext(), getString(R.string.delete_logs_success));
            }
        });
        // Shown with the child fragment manager so this fragment is the dialog's parent;
        // confirming leads to onUserSignOut.
        mSignOutView.setOnClickListener(v -> ConfirmSignOutDialogFragment.newInstance().show(getChildFragmentManager(), null));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Flag 0 omits BIND_AUTO_CREATE, so this binds only to a service that is already running;
        // if it is not, onServiceConnected is not called and the binder stays null.
        getContext().bindService(mIntent, mConnection, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the bind in onStart, so each start and stop cycle binds and unbinds once.
        getContext().unbindService(mConnection);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void updateUi() {
        // The user name comes from Utils, not the binder, and is kept in mEmail because signOut
        // passes it to the service.
        mEmail = Utils.getUsername(getContext());
        mEmailView.setText(mEmail);
        if (mBinder != null) {
            mUserIdView.setText(mBinder.getTenantId());
        }
    }

    private void signOut() {
        // Goes to login and closes this activity only when the service is bound and sign-out
        // reports success. Otherwise the user stays on this screen.
        if (mBinder != null && mBinder.signOut(mEmail)) {
            startActivity(new Intent(getContext(), LoginActivity.class));
            getActivity().finish();
        }
    }

    @Override
    public void onUserSignOut() {
        signOut();
    }
}
