/*
 * Holds one filtering setting: preset ID, host, password, exception and restrain URL lists, an
 * active flag and a mode. toString prints every field except address, active and mode, with one
 * list item per line.
 */
package app.filter;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import core.AppRule;

/**
 * フィルタリング設定を表すクラス.
 */
public final class FilterConfig implements AppRule {
	public String address;
	/* プリセット(プロファイル)ID */
	public String preset;
	/* ホスト */
	public String host;
	/* パスワード */
	public String password;
	/* 例外 URL リスト */
	public List exceptions = new ArrayList();
	/* 制限 URL リスト */
	public List restrains = new ArrayList();
	public boolean active = false;
	public int mode=0;

	@Override
	public final String toString() {
		final StringBuffer buf = new StringBuffer();
		buf.append("Host:\n");
		buf.append(" " + host + "\n");
		buf.append("Password:\n");
		buf.append(" " + password + "\n");
		buf.append("Preset" + ":\n");
		buf.append(" " + preset + "\n");
		buf.append("Exceptions" + ":\n");
		// Every element of both lists must be a Uri, because the cast throws ClassCastException
		// otherwise; null fields print as "null".
		for (Iterator i = exceptions.iterator(); i.hasNext();) {
			buf.append(" " + (Uri) i.next() + "\n");
		}
		buf.append("Restrains" + ":\n");
		for (Iterator i = restrains.iterator(); i.hasNext();) {
			buf.append(" " + (Uri) i.next() + "\n");
		}
		return buf.toString();
	}
}
