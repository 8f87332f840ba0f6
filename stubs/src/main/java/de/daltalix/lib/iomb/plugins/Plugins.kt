/*
 * Stand-in for the IOMB measurement SDK (served by no registry): the plugins app/measurement's
 * dependency graph builds; they carry what they are built from and nothing else.
 */
package de.daltalix.lib.iomb.plugins

import androidx.lifecycle.LifecycleOwner
import de.daltalix.lib.iomb.Reporter
import io.reactivex.rxjava3.core.Scheduler

class AutoAppLifecycleTracker(val scheduler: Scheduler, val lifecycleOwner: LifecycleOwner)

class ClearProofToken(val scheduler: Scheduler, val lifecycleOwner: LifecycleOwner, val reporter: Reporter)
