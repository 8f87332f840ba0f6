/*
 * Collects a source, turning each value into a Releasable that transform consumes and the
 * collector returns.
 */
package app.flow.wrap

import app.store.Source

object FlowHelper {
    suspend fun collectOnce(source: Source, transform: suspend (Releasable) -> Unit): Any? {
        return source.collect { value ->
            val releasable = value.toReleasable()
            transform(releasable)
            releasable
        }
    }
}
