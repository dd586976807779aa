/*
 * Keeps the list of open browser windows and which one is shown, for the activity that owns it.
 * Windows are added at the end and become active at once. Removing one shifts the later ones down,
 * and the active index moves with them. Saved state holds the size, the active index and one entry
 * per window. Restore creates all windows first and then lets each read its entry. destroyAll ends
 * the manager for good, while closeAll empties it for reuse.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds at most 8 browser windows in display order, plus the index of the active one. -1 means no
 * window is active: after construction, after closeAll and once the last window is removed.
 */
final class BrowserWindowManager
{
    /**
     * BrowserWindow objects in display order; the index doubles as the key used in saved state.
     */
    private final ArrayList windows;
    private int activeIndex;
    private final MainActivity activity;
    /**
     * Set once by destroyAll and never cleared.
     */
    private boolean destroyed;
    
    /**
     * Returns -1 when the window is not held.
     */
    final int indexOf(final BrowserWindow o) {
        return this.windows.indexOf(o);
    }
    
    /**
     * Indices of 8 or more are refused. Returns true without any change when the index is already
     * active.
     */
    final boolean setActive(final int activeIndex) {
        // The index must name an existing window, since get throws for any other value below 8,
        // negatives included.
        if (8 <= activeIndex || this.windows == null) {
            return false;
        }
        if (this.activeIndex != activeIndex) {
            // -1: no window was active, so there is none to look up.
            if (this.activeIndex >= 0) {
                ((BrowserWindow)this.windows.get(this.activeIndex)).getClass();
            }
            this.activeIndex = activeIndex;
            // Flushed once it is active: showNextError shows nothing for an inactive window.
            ((BrowserWindow)this.windows.get(activeIndex)).flushErrors();
        }
        return true;
    }
    
    /**
     * Returns null whenever getActiveWindow does.
     */
    final WebView getActiveWebView() {
        final BrowserWindow activeWindow = this.getActiveWindow();
        WebView webView;
        if (activeWindow == null) {
            webView = null;
        }
        else {
            webView = activeWindow.getWebView();
        }
        return webView;
    }
    
    /**
     * 8 is the same cap that addWindow enforces.
     */
    final boolean isFull() {
        return 8 <= this.windows.size();
    }
    
    /**
     * destroyed is never reset, so getActiveWindow returns null from here on.
     */
    final void destroyAll() {
        this.destroyed = true;
        final Iterator iterator = this.windows.iterator();
        while (iterator.hasNext()) {
            ((BrowserWindow)iterator.next()).destroy();
        }
        this.windows.clear();
    }
    
    /**
     * Returns -1 when full. Otherwise the new window becomes active and its index is returned.
     */
    final int addWindow(final boolean b, final Context context) {
        if (8 <= this.windows.size()) {
            return -1;
        }
        this.windows.add(new BrowserWindow(this, b, context));
        // Example: with 3 windows, the new one lands at index 3, becomes active, and 3 is
        // returned.
        return this.activeIndex = this.windows.size() - 1;
    }
    
    final int getCount() {
        return this.windows.size();
    }
    
    /**
     * Returns null after destroyAll, or when no window is active.
     */
    final BrowserWindow getActiveWindow() {
        if (this.destroyed || this.activeIndex < 0) {
            return null;
        }
        return (BrowserWindow)this.windows.get(this.activeIndex);
    }
    
    final boolean removeWindow(final int n) {
        if (n < this.windows.size()) {
            // The old active index is read before removal because the list shifts.
            final int activeIndex = this.activeIndex;
            ((BrowserWindow)this.windows.get(n)).destroy();
            this.windows.remove(n);
            // Example: with 4 windows and index 2 active, removing 1 or 2 makes 1 active, removing
            // 3 leaves 2 active, and removing 0 while 0 is active keeps 0. Removing the last
            // window leaves -1, no window active.
            if (activeIndex >= n) {
                this.activeIndex = this.windows.isEmpty() ? -1 : Math.max(0, activeIndex - 1);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Unlike destroyAll, this leaves the manager usable: activeIndex is -1 and new windows can be
     * added.
     */
    final void closeAll() {
        final Iterator iterator = this.windows.iterator();
        while (iterator.hasNext()) {
            ((BrowserWindow)iterator.next()).destroy();
        }
        this.windows.clear();
        this.activeIndex = -1;
    }
    
    final int getActiveIndex() {
        return this.activeIndex;
    }
    
    final MainActivity getActivity() {
        return this.activity;
    }
    
    /**
     * These keys, and BrowserWindow's "windows_window" + i, must match restoreState.
     */
    final void saveState(final Bundle bundle) {
        bundle.putInt("windows_size", this.windows.size());
        bundle.putInt("windows_active", this.activeIndex);
        for (int i = 0; i < this.windows.size(); ++i) {
            ((BrowserWindow)this.windows.get(i)).saveState(i, bundle);
        }
    }
    
    /**
     * Creates at least one window even when the bundle has no size. All windows are created before
     * any is restored, because parent and child links look up other windows by index. Saved
     * indices count from 0, so the manager is expected to be empty.
     */
    final boolean restoreState(final Bundle bundle) {
        // Example: a bundle saved with 3 windows gives n = 3, and a bundle without the key reads 0
        // and is raised to 1.
        final int n = Math.max(1, bundle.getInt("windows_size"));
        if (n == 0) {
            return false;
        }
        for (int i = 0; i < n; ++i) {
            // Each addWindow makes its window active; the tab UI is refreshed after every
            // addition. Because saveState never writes more than the cap of 8, every index below
            // stays within the windows made here.
            this.addWindow(false, this.activity.getApplicationContext());
            this.activity.refreshTabUi();
        }
        for (int j = 0; j < n; ++j) {
            ((BrowserWindow)this.windows.get(j)).restoreState(j, bundle);
        }
        // The saved active index replaces the one addWindow left.
        this.activeIndex = bundle.getInt("windows_active");
        return true;
    }
    
    final BrowserWindow getWindow(final int n) {
        return (BrowserWindow)this.windows.get(n);
    }
    
    BrowserWindowManager(final MainActivity activity) {
        // Sized to the cap of 8 so the list does not need to grow.
        this.windows = new ArrayList(8);
        this.activeIndex = -1;
        this.activity = activity;
    }
}
