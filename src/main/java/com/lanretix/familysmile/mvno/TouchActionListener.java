/*
 * Touch listener shared by two screens and selected by mode. In mode 0 the target is an
 * AddBookmarkActivity, and a completed tap opens BookmarkFoldersActivity for a result. In any
 * other mode the target is a TabController, and a tap selects the touched tab. In both modes,
 * pressed records a press that began on the view and is cleared when the finger moves outside the
 * view's bounds. Only a release that comes while the flag is still set counts as a tap.
 */
package com.lanretix.familysmile.mvno;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

final class TouchActionListener implements View.OnTouchListener {

    public TouchActionListener(final Object obj, final int mode) {
        this.mode = mode;
        this.target = obj;
        this.pressed = false;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {
        // 0: フォルダ選択画面を開く, それ以外: ウィンドウ一覧の項目
        switch (this.mode) {
        case 0:
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.pressed = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // The coordinates are relative to the view, so a value below 0 or past the width
                // or height means the finger has left it. For example, x = -3 or y = height + 1
                // drops the press.
                if (event.getX() < 0.0f || event.getY() < 0.0f
                    || event.getX() > view.getWidth()
                    || event.getY() > view.getHeight()) {
                    this.pressed = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!this.pressed) {
                    break;
                }
                // The press is consumed here, so a single release opens the folder screen at most
                // once.
                this.pressed = false;
                ((AddBookmarkActivity) this.target).intent =
                    new Intent((AddBookmarkActivity) this.target, BookmarkFoldersActivity.class);
                // The bookmark id and parent id travel in a Bundle under the extra "bookmark", and
                // the activity is started with request code 1001 so that its result can be matched
                // by that code.
                final Bundle bundle = new Bundle();
                bundle.putInt("id",
                    ((AddBookmarkActivity) this.target).bookmarkId);
                bundle.putInt("parent_id",
                    ((AddBookmarkActivity) this.target).parentId);
                ((AddBookmarkActivity) this.target).intent.putExtra("bookmark", bundle);
                ((AddBookmarkActivity) this.target).intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                ((AddBookmarkActivity) this.target).startActivityForResult(
                    ((AddBookmarkActivity) this.target).intent, 1001);
                break;
            }
            break;
        default:
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.pressed = true;
                // Returning true on ACTION_DOWN claims the gesture, so the later move and up
                // events reach this listener.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getX() < 0.0f || event.getY() < 0.0f
                    || event.getX() > view.getWidth()
                    || event.getY() > view.getHeight()) {
                    this.pressed = false;
                    break;
                } else {
                    return true;
                }
            // A cancelled gesture drops the press, so no tab is selected.
            case MotionEvent.ACTION_CANCEL:
                this.pressed = false;
                break;
            case MotionEvent.ACTION_UP:
                if (this.pressed) {
                    final BrowserWindowManager tabManager = ((TabController) this.target)
                        .activity.getTabManager();
                    // Without a tab manager the tap is ignored.
                    if (tabManager == null) {
                        return
                            true;
                    }
                    // The index is the view's position in the tab bar. The activity switches
                    // windows only when that index differs from the active one and is below the
                    // window count. For example, index 2 with 3 windows and active index 0 selects
                    // window 2, while index 3 with 3 windows only highlights the tab in the bar.
                    final int index = ((TabController) this.target).tabBar.indexOfTab(view);
                    if (index != tabManager.getActiveIndex()
                        && index < tabManager.getCount()) {
                        ((TabController) this.target).activity.selectTab(index);
                    }
                    ((TabController) this.target).tabBar.selectTab(view);
                    ((TabController) this.target)
                        .activity.updateNavButtons();
                }
                this.pressed = false;
                break;
            }
            break;
        }
        return true;
    }

    public final int mode;
    final Object target;
    /**
     * True from a down event until an up or cancel event, or until the finger moves outside the
     * view.
     */
    boolean pressed;
}
