package app.main;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationBarView;

/**
 * Forwards app-bar menu, bottom-tab, pull-to-refresh and window-inset callbacks to
 * {@link AppNativeShellCoordinator}.
 */
public final class ShellCallbacks implements Toolbar.OnMenuItemClickListener, NavigationBarView.OnItemSelectedListener,
        OnApplyWindowInsetsListener, SwipeRefreshLayout.OnChildScrollUpCallback, SwipeRefreshLayout.OnRefreshListener {
    public final AppNativeShellCoordinator coordinator;

    public ShellCallbacks(AppNativeShellCoordinator coordinator) { this.coordinator = coordinator; }

    /**
     * Each callback calls the coordinator's method of the same role. The coordinator's return
     * value goes straight back to the caller.
     */
    @Override public boolean canChildScrollUp(SwipeRefreshLayout v, View p) { return coordinator.canWebViewScrollUp(v, p); }
    @Override public boolean onMenuItemClick(MenuItem i) { return coordinator.onAppBarMenuItemClicked(i); }
    @Override public boolean onNavigationItemSelected(MenuItem i) { return coordinator.onBottomTabItemSelected(i); }
    @Override public void onRefresh() { coordinator.onPullToRefreshTriggered(); }
    /**
     * The coordinator decides which insets are returned, and so whether they are consumed.
     */
    @Override public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat i) { return coordinator.onApplyEdgeToEdgeInsets(v, i); }
}
