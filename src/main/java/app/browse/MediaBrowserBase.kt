/*
 * A coroutine context element, retrievable from a context through its companion Key.
 */
package app.browse

import kotlin.coroutines.CoroutineContext

abstract class MediaBrowserBase : CoroutineContext.Element {

    companion object Key : CoroutineContext.Key<MediaBrowserBase>

}
