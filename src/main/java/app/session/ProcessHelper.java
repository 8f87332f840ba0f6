/*
 * Lists this app's running processes and identifies the one executing the caller.
 * getRunningProcesses asks the ActivityManager for every running process, keeps those sharing the
 * app's uid, and turns each into a ProcessInfo. That ProcessInfo is flagged when its name equals
 * the application's main process name. getCurrentProcess searches that list for Process.myPid().
 * When the pid is absent, it builds a fallback named by getProcessName, which picks the best
 * process-name source for the device's API level.
 */
package app.session;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import com.google.android.gms.common.util.ProcessUtils;

/**
 * Helper for querying the running processes of this app and identifying
 * the currently executing process.
 */
public final class ProcessHelper {
    public static final ProcessHelper INSTANCE = new ProcessHelper();

    private ProcessHelper() {}

    /**
     * Returns an empty list rather than null when the activity service is missing or reports no
     * processes. Entries keep the order of the ActivityManager's list.
     */
    public final List<ProcessInfo> getRunningProcesses(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        int uid = context.getApplicationInfo().uid;
        String mainProcessName = context.getApplicationInfo().processName;
        Object systemService = context.getSystemService("activity");
        ActivityManager activityManager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
        List runningAppProcesses = activityManager != null ? activityManager.getRunningAppProcesses() : null;
        if (runningAppProcesses == null) {
            runningAppProcesses = CollectionsKt.emptyList();
        }
        Iterable nonNullProcesses = CollectionsKt.filterNotNull(runningAppProcesses);
        Collection sameUidProcesses = new ArrayList();
        Iterator iterator = nonNullProcesses.iterator();
        while (true) {
            boolean matches = true;
            if (!iterator.hasNext()) {
                break;
            }
            Object next = iterator.next();
            // Only processes with the same uid as this app are kept, so other apps' processes
            // never appear.
            if (((ActivityManager.RunningAppProcessInfo) next).uid != uid) {
                matches = false;
            }
            if (matches) {
                sameUidProcesses.add(next);
            }
        }
        Iterable<ActivityManager.RunningAppProcessInfo> iterable = (List) sameUidProcesses;
        // Pre-sizes the output to the filtered count, since the input is already a Collection.
        Collection processInfos = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : iterable) {
            String name = runningAppProcessInfo.processName;
            Intrinsics.checkNotNullExpressionValue(name, "runningAppProcessInfo.processName");
            // The fourth argument is true only for the process whose name matches the
            // application's main process name; every other entry gets false.
            processInfos.add(new ProcessInfo(name, runningAppProcessInfo.pid, runningAppProcessInfo.importance, Intrinsics.areEqual(runningAppProcessInfo.processName, mainProcessName)));
        }
        return (List) processInfos;
    }

    public final ProcessInfo getCurrentProcess(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        int myPid = Process.myPid();
        Iterator it = ((List) getRunningProcesses(context)).iterator();
        Object next;
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            if (((ProcessInfo) next).getPid() == myPid) {
                break;
            }
        }
        ProcessInfo processInfo = (ProcessInfo) next;
        // When no entry carries this pid, the fallback uses importance 0 and a false flag
        // regardless of the process name.
        return processInfo == null ? createProcessInfo(getProcessName(), myPid, 0, false) : processInfo;
    }

    private final ProcessInfo createProcessInfo(String processName, int pid, int importance, boolean isCurrent) {
        return new ProcessInfo(processName, pid, importance, isCurrent);
    }

    /**
     * Tries Process.myProcessName on API 33 and later, then Application.getProcessName on API 28
     * to 32, and falls back to ProcessUtils.getMyProcessName when neither applies or the second returns null. A
     * null from ProcessUtils becomes an empty string, so this never returns null.
     */
    public final String getProcessName() {
        if (Build.VERSION.SDK_INT >= 33) {
            String myProcessName = Process.myProcessName();
            Intrinsics.checkNotNullExpressionValue(myProcessName, "myProcessName()");
            return myProcessName;
        } else if (Build.VERSION.SDK_INT >= 28) {
            String processName = Application.getProcessName();
            if (processName != null) {
                return processName;
            }
        }
        String current = ProcessUtils.getMyProcessName();
        return current == null ? "" : current;
    }
}
