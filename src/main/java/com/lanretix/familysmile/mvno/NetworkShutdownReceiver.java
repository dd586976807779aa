/*
 * A broadcast receiver with two separate jobs, chosen by which constructor built it. It carries
 * the IntentFilter for its job and calls back into the object it was built for. On connectivity
 * changes it lets a ServiceLauncher run a deferred service start or billing reset once a network
 * is up. On device shutdown it lets MainActivity clear its web data. The target is held as an
 * Object and cast according to mode, so mode and target type must always stay paired.
 */
package com.lanretix.familysmile.mvno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// mode 0 watches connectivity for a ServiceLauncher, mode 1 watches shutdown for a MainActivity
final
class NetworkShutdownReceiver
	extends BroadcastReceiver
{
	final Object target;
	public final int mode;
	/**
	 * Each constructor fills this with the single action its mode reacts to.
	 */
	IntentFilter filter;

	public
	NetworkShutdownReceiver(ServiceLauncher service)
	{
		super();
		this.mode = 0;
		this.target = service;
		this.filter = new IntentFilter();
		this.filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	public
	NetworkShutdownReceiver(MainActivity activity)
	{
		super();
		this.mode = 1;
		this.target = activity;
		this.filter = new IntentFilter();
		this.filter.addAction(Intent.ACTION_SHUTDOWN);
	}

	@Override
	public final
	void onReceive(Context context,Intent intent)
	{
		switch( this.mode )
		{
			case 0:
			{
				// The action is checked again because onReceive handles whatever intent is
				// delivered to it.
				if( ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) )
				{
					ConnectivityManager connMgr = (ConnectivityManager)
						context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo net = connMgr.getActiveNetworkInfo();
					// With no active network, or one that is not yet connected, nothing runs and
					// both flags stay set for a later broadcast.
					boolean netOk = null!=net && net.isConnected();
					// Only one pending action runs per broadcast, and a pending start goes before
					// a pending billing reset. Each flag is cleared only after its call returns.
					if( netOk && ((ServiceLauncher)this.target).startPending )
					{
						((ServiceLauncher)this.target).startService();
						((ServiceLauncher)this.target).startPending = false;
					}
					else if( netOk && ((ServiceLauncher)this.target).resetPending )
					{
						((ServiceLauncher)this.target).startBilling();
						((ServiceLauncher)this.target).resetPending = false;
					}
				}
				return;
			}
			// Mode is final and set only to 0 or 1, so only the shutdown receiver reaches this
			// branch.
			default:
			{
				// requireInstance throws if SettingsStore was never created. Web data is cleared
				// only when both keys are present and suppressRestore is set.
				if( !SettingsStore.requireInstance().isKeyMissing()
						&& ((MainActivity)this.target).suppressRestore
						&& Intent.ACTION_SHUTDOWN.equals(intent.getAction()) )
				{
					((MainActivity)this.target).clearWebData();
				}
				return;
			}
		}
	}
}
