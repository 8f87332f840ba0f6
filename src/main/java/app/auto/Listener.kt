/*
 * Callback passed to AutoImageProvider by MediaCache; onUpdate completes a pending browse load.
 */
package app.auto

interface Listener {
    fun onUpdate()
}
