/*
 * Chooses between two calls on a bottom navigation view from nested scroll deltas, gated by a
 * config flag and the current tab's pinned state. The public tabManager must be assigned before
 * scrolling while the flag is on.
 */
package co.vellador.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import a.TabItem;

import b3.TabManager;
import b3.TabState;

import b7.Preconditions;

import com.google.android.material.behavior.HideViewOnScrollBehavior;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import g3.AppConfig;

public final class BottomNavigationShowOnScrollBehavior extends HideViewOnScrollBehavior<BottomNavigationView> {
    public TabManager tabManager;
    public final boolean hideOnScroll;

    public BottomNavigationShowOnScrollBehavior(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        // Read once at construction; when false, p ignores every scroll event.
        this.hideOnScroll = AppConfig.getInstance(ctx).bottomNavigationHideOnScroll;
    }

    @Override
    public final void p(int dyUnconsumed, int dxConsumed, int dyConsumed, View view, View target, CoordinatorLayout coordinatorLayout, int[] consumed) {
        BottomNavigationView child = (BottomNavigationView) view;
        if (this.hideOnScroll) {
            TabManager tabManager = this.tabManager;
            if (tabManager == null) {
                Preconditions.d("tabManager");
                // throw null raises a NullPointerException, so an unassigned tabManager fails the
                // scroll event.
                throw null;
            }
            TabState tabState = tabManager.host.tabState;
            TabItem currentItem = tabState.currentItem;
            boolean itemActive = currentItem != null && currentItem.isActive();
            // An active, pinned current item leaves the view untouched.
            if (itemActive && tabState.pinned) {
                return;
            }
            // Hide while scrolling down, show again while scrolling up
            if (dyConsumed <= 0 && dyUnconsumed >= -50) {
                // Example: dyConsumed 0 with dyUnconsumed 30 returns here, and with 80 reaches x;
                // a positive dyConsumed or dyUnconsumed below -50 reaches y.
                if (dyConsumed >= 0 && dyUnconsumed <= 50) {
                    return;
                }
                x(child);
                return;
            }
            y(child);
        }
    }
}
