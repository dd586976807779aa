/*
 * A dialog preference whose key selects one of four actions: history_clear, cookie_clear,
 * downloads_clear or reset. When its view is created, the preference is enabled only if there is
 * something to clear for its key. After an OK close, the matching data is cleared and the
 * preference disabled, while reset instead starts MainActivity with a RESET action.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import com.lanretix.familysmile.mvno.downloads.DownloadsServiceV11;

import util.DeviceUtils;

/**
 * 確認型のプリファレンスとする. {@link #setEnabled} するために {@link #onCreateView} をオーバライドする.
 * ダイアログが閉じられたときにonDialogClosedメソッドが呼ばれるので
 * キーに応じて履歴・Cookie・ダウンロードの削除またはリセットを行う.
 */
class ConfirmActionPreference extends DialogPreference {
    private NSDBProvider dbProvider;

    /**
     * デフォルトのコンストラクタ.
     *
     * @param context コンテキスト
     * @param attrs 属性
     */
    public ConfirmActionPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 標準のコンストラクタ.
     *
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle デフォルトスタイル
     */
    public ConfirmActionPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /** {@inheritDoc} */
    @Override
    protected final View onCreateView(final ViewGroup parent) {
        final View v = super.onCreateView(parent);
        final String key = this.getKey();

        if (this.dbProvider == null) {
            this.dbProvider = new NSDBProvider();
        }

        boolean enabled = false;
        // The history count is queried for every key but decides the enabled state only for
        // history_clear. Cookie and download keys replace it with their own check.
        if (BookmarkDatabase.countHistory(getContext().getContentResolver()) > 0) {
            enabled = true;
        }
        if ("history_clear".equals(key)) {
            this.setEnabled(enabled);
        } else {
            if ("cookie_clear".equals(key)) {
                enabled = CookieManager.getInstance().hasCookies();
            } else if ("downloads_clear".equals(key)) {
                enabled = DownloadsServiceV11.hasDownloads(getContext());
            } else {
                // Any other key, including reset, returns without touching its enabled state.
                return v;
            }
            this.setEnabled(enabled);
        }
        return v;
    }

    /**
     * 基底を呼んでからキーに応じた削除をする.
     *
     * @param ok OK ボタンを押した場合に true になる
     */
    @Override
    protected final void onDialogClosed(final boolean ok) {
        super.onDialogClosed(ok);
        if (ok) {
            final String key = this.getKey();
            if ("history_clear".equals(key)) {
                BookmarkDatabase.clearHistory(getContext().getContentResolver());
            } else if ("cookie_clear".equals(key)) {
                // From Lollipop on, cookies are removed asynchronously and then flushed to
                // storage; older systems use the synchronous removeAllCookie call.
                if (DeviceUtils.isAtLeastLollipop()) {
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush();
                } else {
                    CookieManager.getInstance().removeAllCookie();
                }
            } else if ("downloads_clear".equals(key)) {
                DownloadsServiceV11.clearFinishedDownloads(getContext());
            } else if ("reset".equals(key)) {
                final Intent intent = new Intent(
                    "com.lanretix.familysmile.mvno.RESET",
                    null, getContext(), MainActivity.class);
                getContext().startActivity(intent);
                // Reset returns before setEnabled, so the preference stays enabled after use.
                // Unknown keys likewise return unchanged.
                return;
            } else {
                return;
            }
            // Once cleared there is nothing left, so the preference stays disabled until
            // onCreateView recomputes its state.
            setEnabled(false);
        }
    }
}
