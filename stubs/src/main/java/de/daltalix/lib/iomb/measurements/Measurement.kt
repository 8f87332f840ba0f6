/*
 * Stand-in for the IOMB measurement SDK, which no registry serves: the measurement interface with
 * its setup and type, as far as the app and app/measurement use them.
 */
package de.daltalix.lib.iomb.measurements

interface Measurement {
   val setup: Setup

   fun trackEvent(event: String)

   interface Setup {
      val offerIdentifier: String
      val hybridIdentifier: String?
      val customerData: String?
      var identifier: String
      var type: Type
      val eventServerUrl: String
      val configServerUrl: String
   }

   enum class Type(val defaultIdentifier: String) {
      IOMB("iomb"),
      IOMB_AT("iomb_at"),
   }
}
