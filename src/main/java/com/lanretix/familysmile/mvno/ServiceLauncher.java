/*
 * Singleton that asks a background service to run one of three actions: "billing", "reset_new" or
 * "start". From Oreo up to but not including Tiramisu, it starts AnshinFilterForegroundService as
 * a foreground service with the action in an extra, and only when SettingsStore has a key. On
 * other versions it starts AuthenticationService with the action as the intent action.
 * Construction registers a NetworkShutdownReceiver, and initInstance must run before getInstance.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.content.Intent;
import util.DeviceUtils;

public final class ServiceLauncher {
	
	private final Context context;
	
	private static ServiceLauncher instance;
	
	/**
	 * The receiver holds a reference back to this launcher, and its own filter is used when
	 * registering.
	 */
	private NetworkShutdownReceiver authReceiver;
	
	/**
	 * The pending flags are set by markResetPending and markStartPending, and cleared by the
	 * static clear helpers.
	 */
	boolean resetPending;
	boolean startPending;
	
	private ServiceLauncher(Context context) {
		authReceiver = new NetworkShutdownReceiver(this);
		this.context = context;
		// From Tiramisu on, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this
		// receiver.
		if (DeviceUtils.isAtLeastTiramisu()) context.registerReceiver(authReceiver, authReceiver.filter, Context.RECEIVER_NOT_EXPORTED);
		else context.registerReceiver(authReceiver, authReceiver.filter);
	}
	
	static void clearStartPending(ServiceLauncher launcher) {
		launcher.startPending = false;
	}
	
	static void clearResetPending(ServiceLauncher launcher) {
		launcher.resetPending = false;
	}
	
	static ServiceLauncher initInstance(Context context) {
		if (instance == null)
			synchronized (SettingsStore.class) { if (instance == null) instance = new ServiceLauncher(context.getApplicationContext()); }
		return instance;
	}
	
	public static synchronized ServiceLauncher getInstance() {
		if (instance == null) throw new IllegalStateException();
		return instance;
	}
	
	public final boolean startBilling() {
		// API 30 takes the foreground branch, while API 25 or API 33 takes the plain startService
		// branch.
		if (DeviceUtils.isAtLeastOreo() && !DeviceUtils.isAtLeastTiramisu()) {
			if (!SettingsStore.requireInstance().isKeyMissing()) {
				Intent intent = new Intent(context, AnshinFilterForegroundService.class);
				intent.addFlags(16);
				intent.putExtra("authenticationAction", "billing");
				try {
					// startForegroundService gives null when no service matches, which yields
					// false, and any thrown error also yields false.
					return context.startForegroundService(intent) != null;
				} catch (Throwable ignore) {
					return false;
				}
			}
		} else {
			try {
				Intent intent = new Intent(context, AuthenticationService.class);
				intent.setAction("billing");
				return context.startService(intent) != null;
			} catch (Throwable ignore) {
				return false;
			}
		}
		// Reached only on the foreground-branch versions when the key is missing, so nothing is
		// started.
		return false;
	}
	
	public final void markResetPending() {
		resetPending = true;
	}
	
	/**
	 * Same version split and key check as startBilling, with the action "reset_new".
	 */
	public final boolean startReset() {
		if (DeviceUtils.isAtLeastOreo() && !DeviceUtils.isAtLeastTiramisu()) {
			if (!SettingsStore.requireInstance().isKeyMissing()) {
				Intent intent = new Intent(context, AnshinFilterForegroundService.class);
				intent.addFlags(16);
				intent.putExtra("authenticationAction", "reset_new");
				try {
					return context.startForegroundService(intent) != null;
				} catch (Throwable ignore) {
					return false;
				}
			}
		} else {
			try {
				Intent intent = new Intent(context, AuthenticationService.class);
				intent.setAction("reset_new");
				return context.startService(intent) != null;
			} catch (Throwable ignore) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Same version split and key check as startBilling, with the action "start".
	 */
	public final boolean startService() {
		if (DeviceUtils.isAtLeastOreo() && !DeviceUtils.isAtLeastTiramisu()) {
			if (!SettingsStore.requireInstance().isKeyMissing()) {
				Intent intent = new Intent(context, AnshinFilterForegroundService.class);
				intent.addFlags(16);
				intent.putExtra("authenticationAction", "start");
				try {
					return context.startForegroundService(intent) != null;
				} catch (Throwable ignore) {
					return false;
				}
			}
		} else {
			try {
				Intent intent = new Intent(context, AuthenticationService.class);
				intent.setAction("start");
				return context.startService(intent) != null;
			} catch (Throwable ignore) {
				return false;
			}
		}
		return false;
	}
	
	public final void markStartPending() {
		startPending = true;
	}
}
