/*
 * A Moshi-serializable setup for the IOMB_AT measurement type, which checks the length of its
 * strings when it is built. The type and identifier are fixed, the event server address is built
 * from baseUrl, and the config server address is always an empty string.
 */
package de.daltalix.lib.iomb.measurements.iombat

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import de.daltalix.lib.iomb.measurements.Measurement
import de.daltalix.lib.iomb.SetupProperty

@Keep
@JsonClass(generateAdapter = true)
data class IOMBATSetup @JvmOverloads constructor(
      val baseUrl: String,
      @Json(name = "offerIdentifier") override val offerIdentifier: String,
      @Json(name = "hybridIdentifier") override val hybridIdentifier: String? = null,
      @Json(name = "customerData") override val customerData: String? = null,
) : Measurement.Setup {

   init {
      // Each require throws IllegalArgumentException for a string over 255 characters; optional
      // values that are null skip the check.
      require(offerIdentifier.length <= 255)
      hybridIdentifier?.let {
         require(it.length <= 255)
      }
      customerData?.let {
         require(it.length <= 255)
      }
   }

   /**
    * The getter always returns the type's default identifier, so an assigned value never changes
    * what is read back; the setter only hands the new and current values to SetupProperty.keep.
    */
   override var identifier: String
      get() = Measurement.Type.IOMB_AT.defaultIdentifier
      set(value) {
         SetupProperty.keep(value, identifier)
      }

   override var type: Measurement.Type
      get() = Measurement.Type.IOMB_AT
      set(value) {
         SetupProperty.keep(value, type)
      }

   @Json(name = "eventServerUrl")
   override val eventServerUrl: String
      get() = "$baseUrl/base.io"

   @Json(name = "configServerUrl")
   override val configServerUrl: String
      get() = ""
}
