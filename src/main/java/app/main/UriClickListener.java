/*
 * Opens a license entry's link outside the app when its view is clicked. Index 0 opens the entry's
 * blockUrl, and any other index opens its url, both through the activity's openExternal.
 */
package app.main;

import android.net.Uri;
import android.view.View;

public final class UriClickListener implements View.OnClickListener {
	public final int index;
	public final MainActivity activity;
	public final LicenseStatus item;

	public UriClickListener(MainActivity activity, LicenseStatus item, int index) {
		this.index = index;
		this.activity = activity;
		this.item = item;
	}

	@Override public final void onClick(View view) {
		int index = this.index;
		LicenseStatus item = this.item;
		MainActivity activity = this.activity;
		switch (index) {
			case 0: {
				activity.openExternal(Uri.parse(item.blockUrl));
				break;
			}
			default: {
				activity.openExternal(Uri.parse(item.url));
			}
		}
	}
}
