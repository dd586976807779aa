/*
 * Hosts two tabs, a flat bookmark list backed by BookmarksAdapter and an expandable history list
 * backed by HistoryAdapter, and hands a chosen URL back to the caller as an ACTION_VIEW result
 * intent. onCreate builds the tabs, wires click and context-menu listeners, and reads an optional
 * title and URL from the launching intent. Context menus follow one of two paths. On Nougat and
 * later, onCreateContextMenu reads an int[] row tag into lastContextTag. On earlier systems, the
 * ContextMenuInfo identifies the row. onContextItemSelected must use the same source to find the
 * item. Bookmark adds and edits go to AddBookmarkActivity under request code 1000, and an OK
 * result from it reloads the bookmark list.
 */
package com.lanretix.familysmile.mvno;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;

import util.DeviceUtils;

/**
 * The activity result starts as RESULT_CANCELED in onCreate, and only the two open actions replace
 * it with RESULT_OK before finishing.
 */
public class BookmarksActivity extends TabActivity {

    /**
     * Tag of the row last long-pressed on Nougat and later. Element 0 is a history group index, or
     * negative for a bookmark row, and element 1 is the child index or bookmark position. It is
     * written in onCreateContextMenu and read back in onContextItemSelected.
     */
    private int[] lastContextTag;
    /**
     * Taken from the can_create_new extra only when the launching URL has a web scheme. When
     * false, it hides the open-in-new entry in both context menus.
     */
    private boolean canCreateNew = true;

    /** ブックマークのアダプタ */
    BookmarksAdapter bookmarkAdapter;
    /** 履歴のアダプタ */
    HistoryAdapter historyAdapter;
    /**
     * Both pending values are assigned before the scheme check in onCreate. A URL without a web
     * scheme is still stored here, while canCreateNew keeps its default.
     */
    private String pendingTitle;
    private String pendingUrl;

    /**
     * ContextMenu を選択した．
     *
     * @param item
     * @return boolean 処理を消費したら true
     */
    @Override
    public final boolean onContextItemSelected(final MenuItem item) {
        BookmarkItem info;

        // On Nougat and later the row comes from lastContextTag, matching how onCreateContextMenu
        // chose it. For example, tag {2, 5} gives history group 2 child 5, and tag {-1, 5} gives
        // bookmark position 5.
        if (DeviceUtils.isAtLeastNougat()) {
            info = lastContextTag[0] >= 0
                ? (BookmarkItem) this.historyAdapter.getChild(lastContextTag[0], lastContextTag[1])
                : (BookmarkItem) this.bookmarkAdapter.getItem(lastContextTag[1]);
        } else {
            info = getItemFromMenuInfo(item.getMenuInfo());
        }

        // When no item is resolved, false is returned so the selection is not treated as handled.
        if (null == info) {
            return false;
        }
        String url = info.url;
        String title = info.title;

        // History and bookmark menu ids share one handler wherever they pair up, because both
        // kinds of row expose url and title.
        switch (item.getItemId()) {
        case R.id.history_menu_copy:
        case R.id.bookmarks_menu_copy: {
            DeviceUtils.copyToClipboard(BookmarksActivity.this, url);
            return true;
        }
        // Returns the URL to the caller with the extra new=true and closes the screen. If building
        // the intent throws, about:blank is returned instead, so the caller still receives a
        // RESULT_OK view intent.
        case R.id.history_menu_open_new:
        case R.id.bookmarks_menu_open_new: {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.putExtra("new", true);
                this.setResult(RESULT_OK, intent);
                finish();
            } catch (Exception ex) {
                this.setResult(RESULT_OK,
                               new Intent(Intent.ACTION_VIEW, Uri.parse("about:blank")));
                finish();
            }
            return true;
        }
        // Same as open-in-new but without the new extra, so the caller receives only the URL.
        case R.id.history_menu_open:
        case R.id.bookmarks_menu_open: {
            try {
                this.setResult(RESULT_OK,
                               new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                finish();
            } catch (Exception ex) {
                this.setResult(RESULT_OK,
                               new Intent(Intent.ACTION_VIEW, Uri.parse("about:blank")));
                finish();
            }
            return true;
        }

        // Saves the URL as the homepage through AppPreferences and stays on this screen with a
        // confirmation toast.
        case R.id.history_menu_homepage:
        case R.id.bookmarks_menu_homepage: {
            AppPreferences.requireInstance().setHomepage(url);
            Toast.makeText(this,
                           this.getString(R.string.bookmarks_msg_homepage),
                           Toast.LENGTH_LONG).show();
            return true;
        }

        case R.id.history_menu_share:
        case R.id.bookmarks_menu_share: {
            FamilySmile.shareText(this, url, title);
            return true;
        }

        // Opens the editor in add mode with id, parent and type all 0, so a history entry becomes
        // a new bookmark. The editor's OK result then reloads the bookmark list through
        // onActivityResult.
        case R.id.history_menu_bookmark: {
            openBookmarkEditor(getApplicationContext(), url, title,
                               0, 0, 0, false);
            return true;
        }
        // Deletes by the item's id, then refreshes the adapter's data before notifying, so the
        // redraw sees the rows without the deleted entry.
        case R.id.history_menu_delete: {
            this.historyAdapter.deleteHistoryItem(info.id);
            this.historyAdapter.refresh();
            this.historyAdapter.notifyDataSetChanged();
            return true;
        }
        // Edit mode passes the item's own id, parent and type, so the editor works on the existing
        // record rather than adding a new one.
        case R.id.bookmarks_menu_edit:
            openBookmarkEditor(getApplicationContext(),
                               url, title, info.id, info.parentId,
                               info.type, true);
            return true;

        case R.id.bookmarks_menu_delete: {
            // 削除前にフォルダかどうかを調べておく.
            final boolean isFolder = BookmarkDatabase.isFolder(getContentResolver(), info.id);
            // The toast picks one of four strings from two facts: whether deleteBookmark returned
            // true, and whether the id was a folder before deletion. The list is reloaded in
            // either case.
            Toast.makeText(this, this.getString(BookmarkDatabase
                    .deleteBookmark(getApplicationContext(), info.id)
                ? (isFolder ? R.string.folder_msg_delete_ok : R.string.bookmark_msg_delete_ok)
                : (isFolder ? R.string.folder_msg_delete_ng : R.string.bookmark_msg_delete_ng)
                ), Toast.LENGTH_LONG).show();
            this.refreshBookmarks();
            return true;
        }
        default:
            break;
        }
        synchronized (info) {
            info.notify();
        }
        // Ids not matched above fall through to the base handler.
        return super.onContextItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: {

            final String currentTab = this.getTabHost().getCurrentTabTag();
            // Back on the bookmarks tab climbs one folder level instead of closing. It closes only
            // once both the current and parent folder ids are 0. For example, inside folder 7
            // whose parent is 3, Back loads folder 3 and consumes the key. On the history tab,
            // Back always closes.
            if ("tabBookmarks".equals(currentTab)) {
                if (this.bookmarkAdapter.getCurrentFolderId() == 0
                    && this.bookmarkAdapter.getParentFolderId() == 0) {
                    return super.onKeyDown(keyCode, event);
                }
                int nextFolder = this.bookmarkAdapter.getParentFolderId();
                this.bookmarkAdapter.loadFolder(nextFolder);
                this.bookmarkAdapter.notifyDataSetChanged();

                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** 履歴タブを表示する. */
    static void initHistoryTab(final BookmarksActivity activity) {
        // Creates the history adapter and attaches an empty-state label. The label is inflated
        // without a parent and then added to the list's parent, so setEmptyView has a view in the
        // layout to show while the adapter has no groups.
        activity.historyAdapter = new HistoryAdapter(activity);

        // リストを設定する.
        final ExpandableListView listView =
            (ExpandableListView) activity.findViewById(R.id.list_history);
        listView.setAdapter(activity.historyAdapter);

        // リストが空のときの表示を設定する.
        final TextView empty = (TextView) LayoutInflater.from(activity)
                               .inflate(R.layout.empty, null);
        empty.setText(R.string.history_empty);
        ((ViewGroup) listView.getParent()).addView(empty);
        listView.setEmptyView(empty);
    }

    /** 履歴のリストを更新する. */
    static void refreshHistory(final BookmarksActivity activity) {
        // Data is refreshed before notifying so the list redraws from the new contents.
        activity.historyAdapter.refresh();
        activity.historyAdapter.notifyDataSetChanged();
    }

    /** ブックマークタブを表示する. */
    final void initBookmarksTab() {
        // アダプタを作成する.
        this.bookmarkAdapter = new BookmarksAdapter(this);

        // リストを更新する.
        final ListView listView = (ListView) this.findViewById(R.id.list_bookmarks);
        // onCreate calls this before reading the launching intent. That way bookmarkAdapter is set
        // for the key, options-menu and context-menu handlers that dereference it.
        listView.setAdapter(this.bookmarkAdapter);
    }

    /**
     * ContextMenu の押下対象からブックマークアイテムを得る．
     *
     * @param menuInfo メニューのInfo
     * @return ブックマークアイテム
     */
    private BookmarkItem getItemFromMenuInfo(final ContextMenuInfo menuInfo) {
        // Dispatches on the menuInfo type. A plain list gives a position into bookmarkAdapter, and
        // an expandable list gives a packed position split into group and child for
        // historyAdapter. Null is returned when the matching adapter is not yet created or the
        // info is of any other type.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            //
            // 通常のブックマークの場合.
            if (null == this.bookmarkAdapter) {
                return null;
            }
            final AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
            return (BookmarkItem) this.bookmarkAdapter.getItem(info.position);

        } else if (menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo) {
            //
            // 履歴の場合.
            if (null == this.historyAdapter) {
                return null;
            }
            final ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
            return (BookmarkItem) this.historyAdapter.getChild(
                ExpandableListView.getPackedPositionGroup(info.packedPosition),
                ExpandableListView.getPackedPositionChild(info.packedPosition));
        }
        return null;
    }

    /**
     * 最新のブックマークを表示する。
     */
    final void refreshBookmarks() {
        // Called after a bookmark delete and after an OK result from the editor. Reload runs
        // before notify so the list shows the current rows.
        this.bookmarkAdapter.reload();
        this.bookmarkAdapter.notifyDataSetChanged();
    }

    /**
     * pending_title を戻す.
     *
     * @return title
     */
    final String getPendingTitle() {
        // Null when the launching intent had no title extra, or when there was no intent.
        return this.pendingTitle;
    }

    /**
     * pending_url を戻す.
     *
     * @return url
     */
    final String getPendingUrl() {
        return this.pendingUrl;
    }

    /**
     * 履歴アイテムのグループを展開する.
     *
     * @param loader loader
     */
    final void expandHistoryGroup(final Loader loader) {
        // Only a loader with id 1 triggers expansion. When it has delivered and the history has at
        // least one group, the first group is expanded so its entries are visible without a tap.
        if (loader.getId() == 1) {
            if (this.historyAdapter.getGroupCount() > 0) {
                final ExpandableListView listView =
                    (ExpandableListView) findViewById(R.id.list_history);
                listView.expandGroup(0);
            }
        }
    }

    /**
     * Called when the bookmark loader has delivered; the adapter is already reloaded by then.
     *
     * @param loader loader
     */
    final void onBookmarksLoaded(final Loader loader) {
    }

    // -------------------------------------------------------------------------

    /**
     * フォルダ編集画面を開く.
     *
     * @param title タイトル
     * @param url URL
     * @param id BookmarkId
     * @param parentId ParentId
     * @param type フォルダの場合のみ指定
     */
    final void openBookmarkEditor(final Context c, final String url,
                                  final String title,
                                  final int id, final int parentId,
                                  final int type, final boolean isEdit) {
        // Packs the item into a Bundle under the bookmark extra. The edit extra is added only for
        // edits, so its absence marks add mode. Request code 1000 ties the result back to
        // onActivityResult.
        final Intent editor = new Intent(c, AddBookmarkActivity.class);
        if (isEdit) {
            editor.putExtra("edit", true);
        }
        final Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("url", url);
        b.putInt("id", id);
        b.putInt("parent_id", parentId);
        b.putInt("type", type);
        editor.putExtra("bookmark", b);
        // FLAG_ACTIVITY_NO_USER_ACTION keeps this activity's onUserLeaveHint from firing when the
        // editor opens, so the prompt shown there is not raised for this in-app transition.
        editor.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivityForResult(editor, 1000);
    }

    /**
     * Activity 復帰時.
     *
     * @param code 処理コード
     * @param resultCode 結果コード
     * @param data Intent
     */
    @Override
    protected final void onActivityResult(final int code, final int resultCode, final Intent data) {
        // Only an OK result from the editor reloads the bookmarks; a cancel leaves the list as it
        // is.
        if (1000 == code) {
            if (RESULT_OK == resultCode) {
                this.refreshBookmarks();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected final void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        final TabHost tabHost = getTabHost();
        // ブックマークタブ処理
        // リソースのレイアウトを読み込む. (tabHost.getTabContentView() がマジック)
        LayoutInflater.from(this).inflate(R.layout.bookmarks,
                                          tabHost.getTabContentView(), true);
        // The tab tags tabBookmarks and tabHistory are the strings that onKeyDown and
        // onPrepareOptionsMenu compare against. Renaming one here silently disables those
        // branches.
        tabHost.addTab(
            tabHost.newTabSpec("tabBookmarks")
            .setIndicator(this.getString(R.string.bookmarks_tab_bookmarks),
                          getResources().getDrawable(R.drawable.tab_bookmarks))
            .setContent(R.id.frame_bookmarks));
        // 履歴タブ処理
        tabHost.addTab(
            tabHost.newTabSpec("tabHistory")
            .setIndicator(this.getString(R.string.bookmarks_tab_history),
                          getResources().getDrawable(R.drawable.tab_history))
            .setContent(R.id.frame_history));
        tabHost.setOnTabChangedListener(new BookmarksTabChangeListener(this));

        final ListView bookmarksView = (ListView) this.findViewById(R.id.frame_bookmarks)
                                       .findViewById(R.id.list_bookmarks);
        // オンクリックを設定する.
        bookmarksView.setOnItemClickListener(new BookmarkItemClickListener(this, 1));
        // コンテキストメニューを設定する.
        if (!DeviceUtils.isAtLeastNougat()) {
            // Before Nougat the activity registers as context-menu creator for the whole list. On
            // Nougat and later no listener is set here, and onCreateContextMenu instead relies on
            // the pressed view carrying an int[] row tag.
            bookmarksView.setOnCreateContextMenuListener(this);
        }

        // --------------------------------------------
        // 履歴リスト設定.
        final ExpandableListView historyView = (ExpandableListView) this.findViewById(R.id.frame_history)
                                               .findViewById(R.id.list_history);
        // On Nougat and later history gets a plain item click listener and no context-menu
        // registration here. Earlier systems use child clicks and register this activity for
        // context menus.
        if (DeviceUtils.isAtLeastNougat()) {
            // クリックリスナーを登録する.
            historyView.setOnItemClickListener(new ItemClickListener(this, 0));
        } else {
            // クリックリスナーを登録する.
            historyView.setOnChildClickListener(new HistoryChildClickListener(this));
            // コンテキストメニューを登録する.
            historyView.setOnCreateContextMenuListener(this);
        }
        // --------------------------------------------

        // ブックマークタブ初期化
        this.initBookmarksTab();
        // 他アプリから来たときの処理
        final Intent intent = this.getIntent();
        // Reads the optional title and URL from another app's request. The try block stops at the
        // first failure, so a URL without a web scheme leaves canCreateNew at true.
        if (intent != null) {
            try {
                this.pendingTitle = intent.getStringExtra("title");
                this.pendingUrl = intent.getStringExtra("url");
                if (FamilySmile.hasWebScheme(this.pendingUrl)) {
                    this.canCreateNew = intent.getBooleanExtra("can_create_new", true);
                    intent.getByteArrayExtra("favicon");
                } else {
                    throw new MalformedURLException("Un acceptable scheme");
                }
            } catch (Exception ex) {
            }
        }
        FamilySmile.applyOrientation(this);
        // The result stays RESULT_CANCELED unless an open action replaces it, so leaving with Back
        // returns no URL.
        setResult(RESULT_CANCELED);
    }

    /**
     * コンテキストメニューを表示する.
     *
     * @param menu メニュー
     * @param view 呼び出し要因のビュー
     * @param menuInfo メニュー選択時に登録する情報
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final View view,
                                          final ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the bookmark or history menu for the pressed row. Row 0 and header rows of the
        // bookmark list get no menu. Items of type 2, the type the new-folder option passes, hide
        // the open, open-in-new, share, copy and homepage entries. Types 1 and 3 show those
        // entries, with open-in-new following canCreateNew and share following canHandleShare. The
        // header title falls back to the URL when the title is empty.
        final MenuInflater inflater = getMenuInflater();
        BookmarkItem item;

        if (DeviceUtils.isAtLeastNougat()) {
            // Stored before any early return, because onContextItemSelected reads this tag back
            // when an entry is chosen.
            lastContextTag = (int[]) view.getTag();
            // A view without a row tag gets no menu.
            if (null == lastContextTag) {
                return;
            }
            // A negative group marks a bookmark row. For example, tag {-1, 4} reads bookmark
            // position 4, while tag {0, 4} reads child 4 of history group 0.
            if (lastContextTag[0] < 0) {
                if (lastContextTag[1] == 0 || this.bookmarkAdapter.isHeaderPosition(lastContextTag[1])) {
                    return;
                }
                item = (BookmarkItem) this.bookmarkAdapter.getItem(lastContextTag[1]);
                if (null == item) {
                    return;
                }
                menu.setHeaderTitle("".equals(item.title) ? item.url : item.title);
                inflater.inflate(R.menu.bookmarks_context, menu);
                if (2 == item.type) {
                    menu.findItem(R.id.bookmarks_menu_open).setVisible(false);
                    menu.findItem(R.id.bookmarks_menu_open_new).setVisible(false);
                    menu.findItem(R.id.bookmarks_menu_share).setVisible(false);
                    menu.findItem(R.id.bookmarks_menu_copy).setVisible(false);
                    menu.findItem(R.id.bookmarks_menu_homepage).setVisible(false);
                } else if (1 == item.type || 3 == item.type) {
                    menu.findItem(R.id.bookmarks_menu_open).setVisible(true);
                    menu.findItem(R.id.bookmarks_menu_open_new).setVisible(this.canCreateNew);
                    menu.findItem(R.id.bookmarks_menu_share).setVisible(FamilySmile.canHandleShare(this));
                    menu.findItem(R.id.bookmarks_menu_copy).setVisible(true);
                    menu.findItem(R.id.bookmarks_menu_homepage).setVisible(true);
                }
            } else {
                item = (BookmarkItem) this.historyAdapter.getChild(lastContextTag[0], lastContextTag[1]);
                if (null == item) {
                    return;
                }
                menu.setHeaderTitle("".equals(item.title) ? item.url : item.title);
                inflater.inflate(R.menu.history_context, menu);
                menu.findItem(R.id.history_menu_open_new).setVisible(this.canCreateNew);
                menu.findItem(R.id.history_menu_share).setVisible(FamilySmile.canHandleShare(this));
            }
        } else {
            // Before Nougat, long-presses on a history group header are ignored, because only
            // child positions map to history items.
            if (view instanceof ExpandableListView) {
                final ExpandableListContextMenuInfo menuInfo_ = (ExpandableListContextMenuInfo) menuInfo;
                if (ExpandableListView.PACKED_POSITION_TYPE_CHILD != ExpandableListView
                    .getPackedPositionType(menuInfo_.packedPosition)) {
                    return;
                }
                item = this.getItemFromMenuInfo(menuInfo_);
                if (null == item) {
                    return;
                }

                String title = item.title;
                menu.setHeaderTitle("".equals(title) ? item.url : title);
                inflater.inflate(R.menu.history_context, menu);
                menu.findItem(R.id.history_menu_open_new).setVisible(canCreateNew);
                menu.findItem(R.id.history_menu_share).setVisible(FamilySmile.canHandleShare(this));

            } else if (view instanceof ListView) {

                // Row 0 and rows the adapter reports as headers get no menu.
                AdapterContextMenuInfo _menuInfo = (AdapterContextMenuInfo) menuInfo;
                if (_menuInfo.position == 0 || this.bookmarkAdapter.isHeaderPosition(_menuInfo.position)) {
                    return;
                }

                item = this.getItemFromMenuInfo(_menuInfo);
                if (null == item) {
                    return;
                }

                menu.setHeaderTitle("".equals(item.title) ? item.url : item.title);
                inflater.inflate(R.menu.bookmarks_context, menu);
                if (2 == item.type) {
                    menu.findItem(R.id.bookmarks_menu_open).setVisible(false);
                    menu.findItem(R.id.bookmarks_menu_open_new).setVisible(false);
                    menu.findItem(R.id.bookmarks_menu_share).setVisible(false);
                    menu.findItem(R.id.bookmarks_menu_copy).setVisible(false);
                    menu.findItem(R.id.bookmarks_menu_homepage).setVisible(false);
                } else if (1 == item.type || 3 == item.type) {
                    menu.findItem(R.id.bookmarks_menu_open).setVisible(true);
                    menu.findItem(R.id.bookmarks_menu_open_new).setVisible(canCreateNew);
                    menu.findItem(R.id.bookmarks_menu_share).setVisible(FamilySmile.canHandleShare(this));
                    menu.findItem(R.id.bookmarks_menu_copy).setVisible(true);
                    menu.findItem(R.id.bookmarks_menu_homepage).setVisible(true);
                }

            } else {
                return;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // One menu resource serves both tabs. onPrepareOptionsMenu shows the clear entry only on
        // history and the new-folder entry only on bookmarks.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.history, menu);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // Clearing history is confirmed first. Yes hands the work to DialogClickListener with code
        // 2, and No only closes the dialog.
        case R.id.history_menu_clear: {
            // 確認ダイアログを出す.
            new AlertDialog.Builder(this)
            .setTitle(R.string.history_cfm_title_clear)
            .setMessage(R.string.history_cfm_clear)
            .setPositiveButton(android.R.string.yes, new DialogClickListener(this, 2))
            .setNegativeButton(android.R.string.no, null)
            .show();
            return true;
        }
        case R.id.bookmark_menu_add_new_folder: {
            // Adds a folder inside the folder currently shown, using an empty url and title, id 0,
            // the adapter's current folder as parent, type 2 and add mode.
            openBookmarkEditor(getApplicationContext(),
                               "", "", 0, this.bookmarkAdapter.getCurrentFolderId(),
                               2, false);
            return true;
        }
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        final TabHost tabHost = getTabHost();
        // On history, clear is visible but disabled while the adapter reports no history.
        // Returning false for any other tab keeps the menu from being shown.
        if ("tabHistory".equals(tabHost.getCurrentTabTag())) {
            menu.findItem(R.id.history_menu_clear).setVisible(true);
            menu.findItem(R.id.history_menu_clear).setEnabled(this.historyAdapter.hasHistory());
            menu.findItem(R.id.bookmark_menu_add_new_folder).setVisible(false);
            return true;
        } else if ("tabBookmarks".equals(tabHost.getCurrentTabTag())) {
            menu.findItem(R.id.history_menu_clear).setVisible(false);
            menu.findItem(R.id.bookmark_menu_add_new_folder).setVisible(true);
            return true;
        }
        return false;
    }

    @Override
    public final void onUserInteraction() {
        try {
            // Any touch or key press resets the shared idle timer. An IllegalStateException from
            // IdleManager is logged rather than propagated.
            IdleManager.getInstance().resetIdle();
        } catch (IllegalStateException e) {
            Log.e("NS_FamilySmile", "unexpected error.", e);
        }
    }

    @Override
    protected final void onUserLeaveHint() {
        // When the user leaves the screen, for example with Home, the application object is asked
        // to show its prompt. An IllegalStateException here is ignored.
        try {
            ((FamilySmile) getApplication()).showPrompt(true);
        } catch (IllegalStateException e) {
            // nop
        }
    }

}
