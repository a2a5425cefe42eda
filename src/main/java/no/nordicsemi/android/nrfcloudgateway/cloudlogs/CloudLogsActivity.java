/*
 * Hosts the gateway log screen under a toolbar with a back arrow. A successful request-1021 result
 * is relayed, with its data, as this activity's own result.
 */
package no.nordicsemi.android.nrfcloudgateway.cloudlogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import no.nordicsemi.android.nrfcloudgateway.R;

/**
 * The gateway log screen; its layout holds {@link CloudLogsFragment}. A gateway registration
 * asked for on the details screen (result 1021) is passed on to the caller.
 */
public class CloudLogsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_logs);
        setSupportActionBar(findViewById(R.id.toolbar));
        // getSupportActionBar is non-null here only because setSupportActionBar ran just above. If
        // these calls moved earlier, they would throw a NullPointerException.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setTitle(R.string.cloud_logs_title);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // setResult only stores the result, which reaches the caller once this activity finishes.
        // A failed, empty or different request goes to super, which passes it on to the fragments.
        if (requestCode == 1021 && resultCode == RESULT_OK && data != null)
            setResult(RESULT_OK, data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
