package app.crypto;

import android.net.Uri;
import android.os.SystemClock;

import androidx.biometric.w_2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import collect.BluetoothEventChannel;
import collect.FrozenList;

public final class RequestTracker implements NativeCapability {

    public final DeepLinkMatch owner;

    public RequestTracker(DeepLinkMatch deepLinkMatch) {
        owner = deepLinkMatch;
    }

    @Override
    public void onUpdated() {
        // After an update this tracker unregisters itself from the owner's listeners.
        owner.listeners.remove(this);
    }

    @Override
    public boolean onLoadError(Uri uri, w_2 errorInfo, boolean forceRetry) {
        DeepLinkMatch deepLinkMatch = owner;
        HashMap hashMap = deepLinkMatch.routes;
        // While a primary snapshot exists, load errors never exclude anything.
        if (deepLinkMatch.primarySnapshot != null) {
            return false;
        }
        long nowMs = SystemClock.elapsedRealtime();
        UrlRoute urlRoute = (UrlRoute) hashMap.get(uri);
        // A uri with no known route throws NullPointerException here.
        urlRoute.getClass();
        RouteGroup group = urlRoute.group;
        int locationCount = group.locations.size();
        Collection values = group.locations.values();
        FrozenList locations = FrozenList.copyOf(values);
        Iterator locationIterator = locations.quality();
        int excludedLocationCount = 0;
        // Counts the locations of this group that are still excluded.
        while (locationIterator.hasNext()) {
            Uri location = (Uri) locationIterator.next();
            UrlRoute locationRoute = (UrlRoute) hashMap.get(location);
            // Locations with no route count toward the total but never as excluded.
            if (locationRoute != null) {
                ThroughputSample sample = (ThroughputSample) checks.Checks.checkNotNull(locationRoute.sample, location, location);
                sample.getClass();
                // The bound is inclusive, so a location whose exclusion ends exactly now still
                // counts as excluded.
                if (nowMs <= sample.excludedUntil) {
                    excludedLocationCount++;
                }
            }
        }
        int groupCount = deepLinkMatch.groups.size();
        BluetoothEventChannel groupIterator = deepLinkMatch.groups.listIterator(0);
        int excludedGroupCount = 0;
        while (groupIterator.hasNext()) {
            if (deepLinkMatch.isExcluded((RouteGroup) groupIterator.next(), nowMs)) {
                excludedGroupCount++;
            }
        }
        stats.FailureCounts counts = new stats.FailureCounts(locationCount, excludedLocationCount, groupCount, excludedGroupCount);
        deepLinkMatch.errorPolicy.getClass();
        fallback.FallbackChoice decision = retry.RetryPolicies.selectFallback(counts, errorInfo);
        // A null fallback decision means nothing is excluded.
        if (decision == null) {
            return false;
        }
        // The route is looked up again, and a missing one returns false.
        UrlRoute urlRoute3 = (UrlRoute) hashMap.get(uri);
        if (urlRoute3 == null) {
            return false;
        }
        // The uri is excluded for the decision's duration, and the result of that exclusion is
        // returned.
        return UrlRoute.exclude(urlRoute3, uri, decision.durationMs);
    }
}
