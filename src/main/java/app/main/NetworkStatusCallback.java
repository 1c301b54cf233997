/*
 * Network callback whose target type depends on kind. Kind 0 casts target to AppMqttPushService
 * and reconnects only on onAvailable. Every other kind casts target to SystemInfoModule and
 * forwards availability, loss and capability changes. A target of the wrong type fails with
 * ClassCastException at its first event.
 */
package app.main;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Default-network watcher. Kind 0 reconnects the push service when a network comes up; kind 1
 * tells the page of every connectivity change through SystemInfoModule.
 */
public final class NetworkStatusCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final Object target;

    public NetworkStatusCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAvailable(Network network) {
        if (kind == 0) {
            ((AppMqttPushService) target).connectMqtt();
        } else {
            SystemInfoModule.emitNetworkChanged((SystemInfoModule) target);
        }
    }

    @Override
    public void onLost(Network network) {
        if (kind != 0) {
            SystemInfoModule.emitNetworkChanged((SystemInfoModule) target);
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // Capability changes can arrive repeatedly for one network, so the page may receive
        // several events in a row.
        if (kind != 0) {
            SystemInfoModule.emitNetworkChanged((SystemInfoModule) target);
        }
    }
}
