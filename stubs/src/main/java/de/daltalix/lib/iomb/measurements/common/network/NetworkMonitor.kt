/*
 * Stand-in for the IOMB measurement SDK (served by no registry): network state for the
 * measurement, read from the ConnectivityManager.
 */
package de.daltalix.lib.iomb.measurements.common.network

import android.content.Context
import android.net.ConnectivityManager
import io.reactivex.rxjava3.core.Scheduler

class NetworkMonitor(private val context: Context, val scheduler: Scheduler) {
   @Suppress("DEPRECATION")
   val isConnected: Boolean
      get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}
