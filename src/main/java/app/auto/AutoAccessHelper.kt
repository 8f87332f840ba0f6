package app.auto

import android.content.Context
import android.os.Process

/**
 * Decides which media-browser clients may browse the audio catalogue: the app itself, the system,
 * and the Android Auto / Assistant / Automotive media apps.
 */
class AutoAccessHelper(context: Context) {

    private val packageName = context.applicationContext.packageName

    fun isCallerAllowed(callingPackage: String, callingUid: Int): Boolean {
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true
        }
        return callingPackage == packageName || callingPackage in MEDIA_CLIENTS
    }

    private companion object {
        val MEDIA_CLIENTS = setOf(
            "com.google.android.projection.gearhead",
            "com.google.android.googlequicksearchbox",
            "com.google.android.autosimulator",
            "com.google.android.carassistant",
            "com.android.car.media",
        )
    }
}
