@file:JvmName("ListMatcher")

package utils

import android.util.Log

/** True when the list holds a string equal to this one. */
fun String.containsEntry(list: List<String>): Boolean = list.contains(this)

/** Hook run before each push delivery API request while the developer flag is on. */
fun onDebugPushRequest() {
    Log.d("FCM_LOGGING", "push delivery API request (developer mode)")
}
