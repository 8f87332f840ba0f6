/*
 * Runnable base that calls execute and turns any Exception into error log lines with its stack
 * trace, so the exception does not leave run. Errors, as opposed to Exceptions, still pass
 * through.
 */
package app.tracking;

import java.io.PrintWriter;
import java.io.StringWriter;

abstract class SafeRunnable implements Runnable {
    @Override
    public void run() {
        try {
            this.execute();
        } catch (Exception exc) {
            Logger.error("An unexpected Exception has been thrown. Please report the following stacktrace to DaltaLix.\n");
            Logger.error("DaltaLix library version 2.4.0(706)\n");
            try {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                exc.printStackTrace(printWriter);
                // If building the trace text fails, the trace goes to standard error, and only in
                // debug mode.
                printWriter.close();
                Logger.error(stringWriter.toString());
            } catch (Exception exc2) {
                if (BaseSession.isDebug()) {
                    exc.printStackTrace();
                }
            }
        }
    }

    public abstract void execute();
}
