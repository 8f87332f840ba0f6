/*
 * Stand-in for the IOMB measurement SDK (served by no registry): its entry point. create builds
 * the measurement for a setup when subscribed and registers it in MeasurementRegistry.
 */
package de.daltalix.lib.iomb

import de.daltalix.lib.iomb.measurements.Measurement
import io.reactivex.rxjava3.core.Single

object IOMb {
   @JvmStatic
   fun create(setup: Measurement.Setup): Single<Measurement> = Single.fromCallable {
      val measurement: Measurement = IOMBMeasurement(setup)
      MeasurementRegistry.register(measurement)
      measurement
   }
}
