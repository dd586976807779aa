/*
 * Handles touches on the address bar and splits each gesture by where it starts. A press to the
 * right of the URL text marks a right-side tap; on release it stops the active tab's load if one
 * is running, or otherwise reloads it. A press on the text sets longPressPending and schedules
 * message 100 on the handler after the system long-press timeout. A release with the flag still
 * set swaps the location bar for the search view, prefilled with the URL and ready for editing.
 * Release and cancel both reset the flags and drop the pending message.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

  final class AddressBarTouchListener implements View.OnTouchListener {
    final MainActivity activity;
    private Handler handler;
    boolean longPressPending;
    private boolean rightSideTapped;

    AddressBarTouchListener(MainActivity activity) {
      this.activity = activity;
      this.handler = new MenuMessageHandler(this, 1);
    }

    /**
     * Static entry point for clearing longPressPending from outside this listener; once it is
     * cleared, the next release opens no search view.
     */
    static void clearLongPressPending(AddressBarTouchListener listener) {
      listener.longPressPending = false;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
      switch (event.getAction()) {
        // longPressPending stays set unless it was cleared through clearLongPressPending before
        // the release.
        case MotionEvent.ACTION_UP:
          if (longPressPending) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View locationBar = this.activity.findViewById(R.id.locationbar);
            locationBar.setVisibility(View.GONE);
            SearchView searchView = (SearchView) this.activity.findViewById(R.id.searchView);
            searchView.setVisibility(View.VISIBLE);
            searchView.setQuery(((TextView) activity.findViewById(R.id.text_url)).getText(), false);
            searchView.requestFocus();
            // The query field inside the SearchView is found by resolving the framework id name at
            // runtime, so selectAll and showSoftInput act on the text field itself rather than on
            // the SearchView container.
            EditText edit = (EditText) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
            edit.selectAll();
            inputMethodManager.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
          } else if (rightSideTapped) {
            BrowserWindow tab = activity.tabs.getActiveWindow();
            if (tab != null) {
              if (tab.isLoading()) {
                activity.stopPageLoad();
              } else {
                activity.reloadPage();
              }
            }
          }
          longPressPending = false;
          rightSideTapped = false;
          // Removing message 100 here keeps the delayed long-press message from firing after the
          // finger is already up.
          this.handler.removeMessages(100);
          break;
        case MotionEvent.ACTION_DOWN:
          View urlText = this.activity.findViewById(R.id.text_url);
          // The touch x is compared with the URL text's right edge. For example, with that edge at
          // 600 px, a press at x = 650 counts as a right-side tap, while a press at x = 300 starts
          // long-press tracking.
          if (event.getX() > urlText.getRight()) {
            rightSideTapped = true;
          } else {
            longPressPending = true;
            this.handler.sendMessageDelayed(this.handler.obtainMessage(100), (long) ViewConfiguration.getLongPressTimeout());
          }
          break;
        // A cancel resets the same state as a release but triggers nothing.
        case MotionEvent.ACTION_CANCEL:
          longPressPending = false;
          rightSideTapped = false;
          this.handler.removeMessages(100);
          break;
      }
      // Returning true for every event consumes the gesture, so this listener keeps receiving the
      // matching release or cancel after the down event.
      return true;
    }
  }
