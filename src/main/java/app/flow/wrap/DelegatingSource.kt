/*
 * Wraps a Source and passes its data through unchanged, but releases any Releasable a collector
 * returns before forwarding it.
 */
package app.flow.wrap

import app.store.Source
import kotlinx.coroutines.flow.Flow

class DelegatingSource : Source {
    private val delegate: Source

    constructor(delegate: Source) {
        this.delegate = delegate
    }

    override val data: Flow<DownloadResult>
        get() = delegate.data

    /**
     * With FlowHelper.collectOnce, the Releasable built there is released right after its
     * transform runs.
     */
    override suspend fun collect(collector: suspend (DownloadResult) -> Any?): Any? {
        return delegate.collect { value ->
            val result = collector(value)
            // a releasable transformed value is released before it is handed back
            (result as? Releasable)?.release()
            result
        }
    }
}
