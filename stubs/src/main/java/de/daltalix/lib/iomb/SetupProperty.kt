/*
 * Stand-in for the IOMB measurement SDK (served by no registry): identifier and type of a setup
 * are fixed by the setup class, so their setters keep the current value and only log a change.
 */
package de.daltalix.lib.iomb

import android.util.Log

object SetupProperty {
   @JvmStatic
   fun keep(value: Any, current: Any) {
      if (value != current) {
         Log.w("IOMb", "Setup property is fixed to $current; ignoring $value")
      }
   }
}
