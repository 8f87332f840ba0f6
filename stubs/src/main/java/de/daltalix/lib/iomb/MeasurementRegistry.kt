/*
 * Stand-in for the IOMB measurement SDK (served by no registry): the started measurements, one
 * per measurement type; a later start of the same type replaces the earlier one.
 */
package de.daltalix.lib.iomb

import de.daltalix.lib.iomb.measurements.Measurement
import java.util.concurrent.ConcurrentHashMap

object MeasurementRegistry {
   private val measurements = ConcurrentHashMap<Measurement.Type, Measurement>()

   @JvmStatic
   fun register(measurement: Measurement) {
      measurements[measurement.setup.type] = measurement
   }

   @JvmStatic
   fun findMeasurement(type: Measurement.Type): Measurement? = measurements[type]
}
