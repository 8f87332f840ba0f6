/*
 * Stand-in for the IOMB measurement SDK (served by no registry): Moshi adapters for the value
 * types of the SDK's JSON (instants as ISO-8601 text, UUIDs as text, hashing types by algorithm).
 */
package de.daltalix.lib.iomb.util.serialization

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.time.Instant
import java.util.UUID

object InstantAdapter {
   @ToJson
   fun toJson(value: Instant): String = value.toString()

   @FromJson
   fun fromJson(value: String): Instant = Instant.parse(value)
}

object UUIDAdapter {
   @ToJson
   fun toJson(value: UUID): String = value.toString()

   @FromJson
   fun fromJson(value: String): UUID = UUID.fromString(value)
}

enum class HashingType(val algorithm: String) { MD5("MD5"), SHA256("SHA-256") }

object HashingTypeAdapter {
   @ToJson
   fun toJson(value: HashingType): String = value.algorithm

   @FromJson
   fun fromJson(value: String): HashingType = HashingType.values().first { it.algorithm == value }
}
