/*
 * Reports one location fix to a JS callback and then stops listening.
 */
package app.main;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;


import org.json.JSONObject;

/**
 * One-shot {@link android.location.LocationListener}: reports the first location update and then unregisters itself.
 */
public final class SingleLocationListener implements LocationListener {
    public final boolean[] fired;
    public final LocationManager manager;
    public final JsCallback callback;

    public SingleLocationListener(boolean[] fired, LocationManager manager, JsCallback callback) {
        this.fired = fired; this.manager = manager; this.callback = callback;
    }

    @Override public void onLocationChanged(Location location) {
        // fired is a one-element array that other holders can also set. Once it is true, later
        // updates are ignored. It is set before removeUpdates, so updates already queued still
        // report nothing.
        if (fired[0]) return;
        fired[0] = true;
        manager.removeUpdates(this);
        JSONObject response = ResponseFactory.success(AudioLocationHandler.locationToJson(location));
        callback.onResult(response);
    }
}
