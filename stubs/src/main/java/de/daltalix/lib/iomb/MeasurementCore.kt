/*
 * Stand-in for the IOMB measurement SDK (served by no registry): the parts of a measurement that
 * app/measurement's dependency graph builds (the core with setup and JSON, the storage, the
 * reporter); they carry what they are built from and nothing else.
 */
package de.daltalix.lib.iomb

import android.content.Context
import com.squareup.moshi.Moshi
import de.daltalix.lib.iomb.measurements.Measurement
import io.reactivex.rxjava3.core.Scheduler

class MeasurementCore(val setup: Measurement.Setup, val moshi: Moshi)

class Storage(context: Context, val scheduler: Scheduler) {
   val preferences = context.getSharedPreferences("iomb", Context.MODE_PRIVATE)
}

class Reporter
