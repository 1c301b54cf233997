package app.main;

import android.view.MenuItem;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Forwards app-bar menu, bottom-tab, pull-to-refresh and window-inset callbacks to
 * {@link AppNativeShellCoordinator}.
 */
public final class ShellCallbacks implements k.v2_2, d7.o_2, l0.o_2, k4.i_2, k4.j_2 {
    public final AppNativeShellCoordinator coordinator;

    public ShellCallbacks(AppNativeShellCoordinator coordinator) { this.coordinator = coordinator; }

    /**
     * Each callback passes this class's coordinator as the first argument of a static method. The
     * coordinator's return value goes straight back to the caller.
     */
    @Override public boolean a(SwipeRefreshLayout v, View p) { return AppNativeShellCoordinator.canWebViewScrollUp(coordinator, v, p); }
    @Override public boolean b(MenuItem i) { return AppNativeShellCoordinator.onAppBarMenuItemClicked(coordinator, i); }
    @Override public boolean c(MenuItem i) { return AppNativeShellCoordinator.onBottomTabItemSelected(coordinator, i); }
    @Override public void d() { AppNativeShellCoordinator.onPullToRefreshTriggered(coordinator); }
    /**
     * The coordinator decides which insets are returned, and so whether they are consumed.
     */
    @Override public l0.r1_2 l(View v, l0.r1_2 i) { return AppNativeShellCoordinator.onApplyEdgeToEdgeInsets(coordinator, v, i); }
}
