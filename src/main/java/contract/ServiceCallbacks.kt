package contract

/** Told by the audio service's helpers (ImageLoader) when something the clients show has changed. */
interface ServiceCallbacks {
    fun serviceEventCallback()
}
