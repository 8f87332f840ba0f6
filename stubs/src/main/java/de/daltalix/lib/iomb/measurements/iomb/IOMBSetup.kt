/*
 * Stand-in for the IOMB measurement SDK (served by no registry): the setup of an IOMB
 * measurement, sending its events to "<baseUrl>/base.io". With debug set every send is logged.
 */
package de.daltalix.lib.iomb.measurements.iomb

import de.daltalix.lib.iomb.SetupProperty
import de.daltalix.lib.iomb.measurements.Measurement

data class IOMBSetup(
   val baseUrl: String,
   override val offerIdentifier: String,
   override val hybridIdentifier: String? = null,
   override val customerData: String? = null,
   val debug: Boolean = false,
) : Measurement.Setup {

   init {
      require(offerIdentifier.length <= 255)
   }

   override var identifier: String
      get() = Measurement.Type.IOMB.defaultIdentifier
      set(value) {
         SetupProperty.keep(value, identifier)
      }

   override var type: Measurement.Type
      get() = Measurement.Type.IOMB
      set(value) {
         SetupProperty.keep(value, type)
      }

   override val eventServerUrl: String
      get() = "$baseUrl/base.io"

   override val configServerUrl: String
      get() = ""
}
