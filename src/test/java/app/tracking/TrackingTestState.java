package app.tracking;

import java.lang.reflect.Field;

/** Each Robolectric test has its own Application, while the library keeps its sessions in statics:
 *  forget them before a test, so the session starts anew on that test's Application. */
final class TrackingTestState {
    static void reset() throws Exception {
        set(SzmTracker.class, "instance", null);
        set(OewaSession.class, "instance", null);
        set(BaseSession.class, "application", null);
        set(BaseSession.class, "firstStart", true);
        set(BaseSession.class, "activityCount", 0);
        set(DefaultLifecycleListener.class, "lockFile", null);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
