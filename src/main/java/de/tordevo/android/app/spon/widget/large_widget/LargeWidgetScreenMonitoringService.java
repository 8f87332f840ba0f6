/*
 * Keeps one screen-on/screen-off receiver registered for as long as this started service lives,
 * creating it when the service is created and unregistering it when the service is destroyed.
 */
package de.tordevo.android.app.spon.widget.large_widget;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import app.widget.large.ScreenStateReceiver;

public class LargeWidgetScreenMonitoringService extends Service
{
	/**
	 * Static, so at most one receiver is registered across service instances; the null check in
	 * each method keeps register and unregister paired.
	 */
	private static ScreenStateReceiver screenReceiver = null;


	private void startMonitoring()
	{
		if (screenReceiver == null) {
			IntentFilter filter = new IntentFilter();
			// These screen broadcasts can only be received by a receiver registered at runtime,
			// which is why a running service holds it.
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			screenReceiver = new ScreenStateReceiver();
			registerReceiver(screenReceiver, filter);
			Log.d("WidgetScreenMonitoring", "Monitoring screen state");
		}
	}


	private void stopMonitoring()
	{
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
			screenReceiver = null;
			Log.d("WidgetScreenMonitoring", "unregistering screen state monitoring");
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; it cannot be bound.
		return null;
	}


	@Override
	public void onCreate() {
		startMonitoring();
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		stopMonitoring();
		super.onDestroy();
	}
}
