/*
 * Writes diagnostics files of the running JVM. The thread dump is text built from the platform
 * ThreadMXBean, and the heap dump comes from the HotSpot diagnostic bean. Both methods pass
 * failures only to ExceptionHandlerServer.handleWithLogOnly, so a failed dump does not throw to
 * the caller.
 */
package obvatia.diagnostics;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

import com.sun.management.HotSpotDiagnosticMXBean;

import obvatia.exceptions.ExceptionHandlerServer;

/** Thread and heap dumps of the server, for diagnostics sessions. */
public final class Diagnostics {

    /**
     * Private so that the class, which has only static methods, cannot be instantiated.
     */
    private Diagnostics() {
    }

    /** The name of the zip file that holds the files of the diagnostics session with the ID. */
    public static String getApplicationServerDiagnosticsFileZipName(String id) {
        // For example, the ID "7" gives ApplicationServerDiagnostics-7.zip.
        return "ApplicationServerDiagnostics-" + id + ".zip";
    }

    /** Writes the stack traces of all threads to the file. */
    public static void createThreadDump(String fileName) {
        try (PrintWriter out = new PrintWriter(new FileWriter(fileName))) {
            // The two true arguments ask for locked monitors and synchronizers, which the lines
            // below print.
            for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
                // Header line: the quoted thread name, its ID and state, then the lock it waits on
                // and that lock's owner when there are any.
                out.println("\"" + info.getThreadName() + "\" Id=" + info.getThreadId() + " " + info.getThreadState()
                        + (info.getLockName() != null ? " on " + info.getLockName() : "")
                        + (info.getLockOwnerName() != null ? " owned by \"" + info.getLockOwnerName() + "\" Id=" + info.getLockOwnerId() : ""));
                StackTraceElement[] frames = info.getStackTrace();
                for (int i = 0; i < frames.length; i++) {
                    out.println("\tat " + frames[i]);
                    // A monitor is printed under the frame where it was taken, that is, where its
                    // locked stack depth equals i; for example, a depth of 0 puts it under the top
                    // frame.
                    for (MonitorInfo monitor : info.getLockedMonitors()) {
                        if (monitor.getLockedStackDepth() == i) {
                            out.println("\t-  locked " + monitor);
                        }
                    }
                }
                // Locked ownable synchronizers follow all frames, since they are not tied to a
                // frame.
                for (LockInfo lock : info.getLockedSynchronizers()) {
                    out.println("\t- " + lock);
                }
                out.println();
            }
        } catch (IOException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Thread dump " + fileName);
        }
    }

    /** Writes the heap (only the live objects when live) to the file. */
    public static void createHeapDump(String fileName, boolean live) {
        try {
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(fileName, live);
        } catch (IOException | RuntimeException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Heap dump " + fileName);
        }
    }
}
