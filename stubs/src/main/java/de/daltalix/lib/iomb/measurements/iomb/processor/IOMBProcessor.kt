/*
 * Stand-in for the IOMB measurement SDK (served by no registry): the event processor and its
 * settings as app/measurement's dependency graph builds them.
 */
package de.daltalix.lib.iomb.measurements.iomb.processor

import com.squareup.moshi.Moshi
import de.daltalix.lib.iomb.Reporter
import de.daltalix.lib.iomb.measurements.Measurement
import de.daltalix.lib.iomb.measurements.common.CommonMeasurement
import de.daltalix.lib.iomb.measurements.common.LibraryInfoBuilder
import io.reactivex.rxjava3.core.Scheduler

class ProcessorSettings

class IOMBProcessor(
   val setup: Measurement.Setup,
   val scheduler: Scheduler,
   val moshi: Moshi,
   val libraryInfoBuilder: LibraryInfoBuilder,
   val commonMeasurement: CommonMeasurement,
   val settings: ProcessorSettings,
   val reporter: Reporter,
)
