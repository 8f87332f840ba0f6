/*
 * Usage event of the application itself: the session start, entering foreground and background,
 * and a crash detected at the next start (see DefaultLifecycleListener).
 */
package app.tracking;

class SessionEvent extends Event {
    public enum EventType {
        Start("start"),
        EnterForeground("enterForeground"),
        EnterBackground("enterBackground"),
        Crashed("crashed");
        private final String value;

        EventType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public SessionEvent(EventType eventType) {
        setEventType(getEventType());
        setEventName(eventType.getValue());
    }

    @Override
    public String getEventType() {
        return "application";
    }
}
