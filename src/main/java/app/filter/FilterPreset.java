/*
 * Describes one named filter preset as a rule: the apps and URLs it covers, an integer mode and an
 * enabled flag, all public fields set by callers.
 */
package app.filter;

import java.util.HashSet;
import java.util.Iterator;

import core.AppRule;

public final class FilterPreset implements AppRule {


	/**
	 * プリセット名
	 */
	public String name;

	/**
	 * プリセットのラベル
	 */
	public String label;

	/**
	 * プリセットを適用するアプリ
	 */
	public HashSet<String> apps = new HashSet<>();

	/**
	 * プリセットを適用するURL
	 */
	public HashSet<String> urls = new HashSet<>();

	public int mode = 1;

	/**
	 * プリセットの有効化
	 */
	public boolean enabled = false;


	@Override
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Preset:\n");
		buffer.append(" " + this.name + "\n");
		buffer.append("Apps:\n");
		// Prints the name and then one indented line per app, in HashSet order, so the order may
		// vary between runs.
		Iterator<String> i = this.apps.iterator();
		while (i.hasNext()) {
			String app = i.next();
			buffer.append(" " + app + "\n");
		}
		return buffer.toString();
	}
}
