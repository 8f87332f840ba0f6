/*
 * Stand-in for the IOMB measurement SDK, which no registry serves: the measurement interface with
 * its setup and type, as far as the app and app/measurement use them.
 */
package de.daltalix.lib.iomb.measurements

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Types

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

      companion object {
         /** Writes any setup as its common fields; a setup is never read back from JSON. */
         fun adapterFactory(): JsonAdapter.Factory = JsonAdapter.Factory { type, annotations, _ ->
            if (annotations.isNotEmpty() || Types.getRawType(type) != Setup::class.java) {
               null
            } else {
               object : JsonAdapter<Setup>() {
                  override fun toJson(writer: JsonWriter, value: Setup?) {
                     if (value == null) {
                        writer.nullValue()
                        return
                     }
                     writer.beginObject()
                     writer.name("type").value(value.type.name)
                     writer.name("identifier").value(value.identifier)
                     writer.name("offerIdentifier").value(value.offerIdentifier)
                     writer.name("hybridIdentifier").value(value.hybridIdentifier)
                     writer.name("customerData").value(value.customerData)
                     writer.name("eventServerUrl").value(value.eventServerUrl)
                     writer.name("configServerUrl").value(value.configServerUrl)
                     writer.endObject()
                  }

                  override fun fromJson(reader: JsonReader): Setup? =
                     throw UnsupportedOperationException("a measurement setup is not read from JSON")
               }
            }
         }
      }
   }

   enum class Type(val defaultIdentifier: String) {
      IOMB("iomb"),
      IOMB_AT("iomb_at"),
   }
}
