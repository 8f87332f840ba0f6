/*
 * Stand-in for the IOMB measurement SDK (served by no registry): the lifecycle of the whole app,
 * started while at least one activity is started and stopped when the last one stops.
 */
package de.daltalix.lib.iomb

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

class AppLifecycleOwner : LifecycleOwner {
   private val registry = LifecycleRegistry(this)
   private var startedActivities = 0

   override val lifecycle: Lifecycle
      get() = registry

   fun attach(context: Context) {
      registry.currentState = Lifecycle.State.CREATED
      (context.applicationContext as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
         override fun onActivityStarted(activity: Activity) {
            if (startedActivities++ == 0) registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
         }

         override fun onActivityStopped(activity: Activity) {
            if (--startedActivities == 0) registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
         }

         override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
         override fun onActivityResumed(activity: Activity) {}
         override fun onActivityPaused(activity: Activity) {}
         override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
         override fun onActivityDestroyed(activity: Activity) {}
      })
   }
}
