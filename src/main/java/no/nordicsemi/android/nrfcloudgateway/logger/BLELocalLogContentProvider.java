/*
 * Supplies the content URI built from this package's authority to the base class by overriding
 * getAuthorityUri.
 */
package no.nordicsemi.android.nrfcloudgateway.logger;

import android.net.Uri;

import no.nordicsemi.android.a.a.a;

public class BLELocalLogContentProvider extends a {

	public static final String AUTHORITY = "no.nordicsemi.android.nrfcloudgateway.logger";
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	@Override
	protected Uri getAuthorityUri() {
		return AUTHORITY_URI;
	}
}
