/*
 * Keeps the last linking outcome in one static field, read and written only through synchronized
 * methods of the single INSTANCE, so all access shares one lock.
 */
package app.premium;

public final class LinkAccountResultHolder {
    public static final LinkAccountResultHolder INSTANCE = new LinkAccountResultHolder();

    private static LinkAccountResult result = LinkAccountResult.NO_RESULT;

    public final synchronized LinkAccountResult getResult() {
        return result;
    }

    public final synchronized void reset() {
        result = LinkAccountResult.NO_RESULT;
    }

    /**
     * true records SUCCESS and false records ERROR; reset() returns the field to NO_RESULT.
     */
    public final synchronized void recordOutcome(boolean z) {
        result = z ? LinkAccountResult.SUCCESS : LinkAccountResult.ERROR;
    }

    private LinkAccountResultHolder() {
    }
}
