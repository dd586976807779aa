package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import wrapper.PackageHelper;

/** Binds to services unless the target package is stopped. */
public final class ConnectionTracker {
	/**
	 * volatile is needed so the double-checked read never sees a partly constructed instance.
	 */
	private static volatile ConnectionTracker instance;
	private static final Object lock = new Object();

	private final List mServices;
	private final List mServiceList;
	private final List mServiceCache;
	private final List mServiceBag;

	// Double - checked locking
	public static ConnectionTracker getInstance() {
		if(null == instance) {
			synchronized(lock) {
				if(null == instance) {
					instance = new ConnectionTracker();
				}
			}
		}
		return instance;
	}

	private ConnectionTracker() {
		// All four fields point to one immutable empty list; any add throws
		// UnsupportedOperationException.
		mServices = Collections.EMPTY_LIST;
		mServiceList = mServices;
		mServiceCache = mServiceList;
		mServiceBag = mServiceCache;
	}

	/*
	 * @param context     application's context
	 * @param intent      intent used to identify service
	 * @param serviceConnection     connection to bind
	 * @param flags Flags (e.g. BIND_AUTO_CREATE) to pass on to Context#bindService(Intent, ServiceConnection, int)
	 * @return true if binding was successful
	 */
     public final boolean bind(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
		 Objects.requireNonNull(context);
		 return bindServiceUnlessStopped(context, intent, serviceConnection, flags);
	 }

	// A service in a package that is in the stopped state is not bound.
	public final boolean bindServiceUnlessStopped(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
		String packageName;

		// An implicit intent has no component, so it skips the stopped check and is bound
		// directly.
		ComponentName component = intent.getComponent();
		boolean isPackageStopped = false;

		if(component != null) {
			packageName = component.getPackageName();
			"com.google.android.gms".equals(packageName);
			try {
				ApplicationInfo info = PackageHelper.from(context).getApplicationInfo(packageName, 0);
				// FLAG_STOPPED is set for a force-stopped or never-launched package. An unknown
				// package leaves this false, so binding still goes ahead.
				isPackageStopped = (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
			}
			catch(PackageManager.NameNotFoundException e) {
			}
		}

		if(isPackageStopped) {
			Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
			return false;
		}

		return context.bindService(intent, serviceConnection, flags);
	}
}
