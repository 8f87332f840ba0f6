/*
 * Registers and unregisters itself for the single action its subclass supplies. A flag tracks the
 * current state, so a repeated register or unregister only logs an error.
 */
package app.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

abstract class ReceiverBase extends BroadcastReceiver implements LifecycleCallbacks {
	private boolean registered = false;

	@Override public void onUnload(Context context) {
		if(!this.registered) {
			DebugLog.logError(this.getClass().getSimpleName() + " is NOT registered!");
			return;
		}

		context.unregisterReceiver(this);
		this.registered = false;
	}

	@Override public void onLoad(Context context) {
		if(this.registered) {
			DebugLog.logError(this.getClass().getSimpleName() + " is already registered!");
			return;
		}

		// The filter matches only the getAction value.
		context.registerReceiver(this, new IntentFilter(this.getAction()));
		this.registered = true;
	}

	abstract String getAction();
}
