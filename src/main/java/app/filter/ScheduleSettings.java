/*
 * Holds schedule-based blocking settings: connection values, one raw map for the browser and one
 * for apps, and an enabled flag. The constructor starts both maps empty and the feature off.
 * toString prints the host, the password and both schedules.
 */
package app.filter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import core.AppRule;

public final class ScheduleSettings implements AppRule {


	/**
	 * アカウント
	 */
	public String profileName;

	/**
	 * ホスト
	 */
	public String host;

	/**
	 * パスワード
	 */
	public String password;

	/**
	 * Browser向けスケジュール
	 */
	public Map browserSchedule;

	/**
	 * アプリ向けスケジュール
	 */
	public Map appSchedule;

	/**
	 * スケジュール機能有効
	 */
	public boolean enabled;

    /**
     * Preset name
     */
    public String preset;


	public ScheduleSettings() {
		this.browserSchedule = new HashMap<>();
		this.appSchedule = new HashMap<>();
		this.enabled = false;
	}

	@Override
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Host:\n");
		buffer.append(" " + this.host + "\n");
		buffer.append("Password:\n");
		buffer.append(" " + this.password + "\n");
		buffer.append("Browser Block Schedule:\n");
		// Each map value must be a List of Integer, or toString throws ClassCastException; e.g.
		// key 1 with [8, 9] prints " Week:", " 1", " Time:" and " 8,9,".
		Iterator i = this.browserSchedule.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			List value = (List)this.browserSchedule.get(key);
			buffer.append(" Week:\n");
			buffer.append(" " + key + "\n");
			buffer.append(" Time:\n ");
			Iterator i2 = value.iterator();
			while (i2.hasNext()) {
				Integer number = (Integer)i2.next();
				buffer.append(number + ",");
			}
			buffer.append("\n");
		}
		buffer.append("Application Block Schedule:\n");
		// The same iterator variable is reused for the app map, with the same output format.
		i = this.appSchedule.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			List value = (List)this.appSchedule.get(key);
			buffer.append(" Week:\n");
			buffer.append(" " + key + "\n");
			buffer.append(" Time:\n ");
			Iterator i2 = value.iterator();
			while (i2.hasNext()) {
				Integer number = (Integer)i2.next();
				buffer.append(number + ",");
			}
			buffer.append("\n");
		}
		return buffer.toString();
	}
}
