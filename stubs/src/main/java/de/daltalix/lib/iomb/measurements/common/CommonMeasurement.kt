/*
 * Stand-in for the IOMB measurement SDK (served by no registry): what all measurement types share,
 * as app/measurement's dependency graph builds it.
 */
package de.daltalix.lib.iomb.measurements.common

import android.content.Context
import app.measurement.AndroidIdProvider
import app.measurement.DeviceInfo
import de.daltalix.lib.iomb.Reporter
import de.daltalix.lib.iomb.Storage
import de.daltalix.lib.iomb.measurements.Measurement
import de.daltalix.lib.iomb.measurements.common.network.NetworkMonitor

class CommonMeasurement(
   val setup: Measurement.Setup,
   val context: Context,
   val androidIdProvider: AndroidIdProvider,
   val networkMonitor: NetworkMonitor,
   val storage: Storage,
   val deviceInfo: DeviceInfo,
   val reporter: Reporter,
)

class LibraryInfoBuilder

class MultiIdentifierBuilder
