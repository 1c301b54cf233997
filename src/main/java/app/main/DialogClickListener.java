/*
 * Responds to a dialog button for a link: kind 0 loads the URI inside the activity's own WebView,
 * and any other kind passes it to the activity's openExternal.
 */
package app.main;

import android.content.DialogInterface;
import android.net.Uri;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Uri uri;

    public DialogClickListener(MainActivity activity, Uri uri, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                activity.webView.loadUrl(uri.toString());
                break;
            default:
                activity.openExternal(uri);
                break;
        }
    }
}
