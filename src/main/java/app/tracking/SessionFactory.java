/*
 * Attaches the context to the event, then wraps it with the name and tcfStatus in a new
 * EventPayload.
 */
package app.tracking;

import android.content.Context;

abstract class SessionFactory {
    static EventPayload create(Context context, Event event, String name, TcfStatus tcfStatus) {
        event.setContext(context);
        return new EventPayload(event, name, tcfStatus);
    }
}
