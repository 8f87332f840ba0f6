/*
 * Stand-in for the IOMB measurement SDK (served by no registry): the IOMB configuration types that
 * app/measurement names. ActiveEvent is one entry of the table of events that are measured.
 */
package de.daltalix.lib.iomb.measurements.iomb.config

class IOMBConfig

class SharedConfig

class IOMBConfigData {
   class Remote {
      data class ActiveEvent(
         val sendImmediately: Boolean,
         val enabled: Boolean,
         val includeParameters: Boolean,
         val maxCount: Int,
         val parameters: Map<String, String>?,
      )
   }
}
