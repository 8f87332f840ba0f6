/*
 * Stand-in for the IOMB measurement SDK (served by no registry): a started measurement. Each
 * tracked event is posted as JSON, with the setup's identifiers, to the setup's event server on a
 * background thread; a failed send is logged and dropped.
 */
package de.daltalix.lib.iomb

import android.util.Log
import de.daltalix.lib.iomb.measurements.Measurement
import de.daltalix.lib.iomb.measurements.iomb.IOMBSetup
import de.daltalix.lib.iomb.measurements.common.MultiIdentifierBuilder
import de.daltalix.lib.iomb.measurements.common.network.NetworkMonitor
import de.daltalix.lib.iomb.measurements.iomb.config.IOMBConfig
import de.daltalix.lib.iomb.measurements.iomb.config.SharedConfig
import de.daltalix.lib.iomb.measurements.iomb.processor.IOMBProcessor
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class IOMBMeasurement(override val setup: Measurement.Setup) : Measurement {

   /** As app/measurement's dependency graph builds it; only the setup is used. */
   constructor(
      setup: IOMBSetup, scheduler: Scheduler, config: IOMBConfig, sharedConfig: SharedConfig, core: MeasurementCore,
      processor: IOMBProcessor, networkMonitor: NetworkMonitor, multiIdentifierBuilder: MultiIdentifierBuilder,
      plugins: Set<*>, reporter: Reporter,
   ) : this(setup)

   override fun trackEvent(event: String) {
      val body = JSONObject()
         .put("offerIdentifier", setup.offerIdentifier)
         .putOpt("hybridIdentifier", setup.hybridIdentifier)
         .putOpt("customerData", setup.customerData)
         .put("event", JSONObject(event))
         .toString()
      Completable.fromAction { post(body) }
         .subscribeOn(Schedulers.io())
         .subscribe({}, { Log.w("IOMb", "Sending event to ${setup.eventServerUrl} failed: $it") })
   }

   private fun post(body: String) {
      val connection = URL(setup.eventServerUrl).openConnection() as HttpURLConnection
      try {
         connection.doOutput = true
         connection.setRequestProperty("Content-Type", "application/json")
         connection.outputStream.use { it.write(body.toByteArray()) }
         val status = connection.responseCode
         if ((setup as? IOMBSetup)?.debug == true) {
            Log.d("IOMb", "Event sent to ${setup.eventServerUrl}: HTTP $status")
         }
      } finally {
         connection.disconnect()
      }
   }
}
