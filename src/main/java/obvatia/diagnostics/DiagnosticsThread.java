/*
 * A daemon thread that sleeps for the session's maximum duration and then calls stop on its
 * Stoppable. requestStop sets a flag and interrupts the sleep, so the thread ends at once without
 * calling stop.
 */
package obvatia.diagnostics;

/** Stops a diagnostics session when its maximum duration (in seconds) is over, unless it was stopped before. */
public class DiagnosticsThread extends Thread {

    private final long maximumDuration;
    private final Stoppable stoppable;
    /**
     * volatile because requestStop sets it from another thread and run reads it.
     */
    private volatile boolean stopRequested;

    public DiagnosticsThread(long maximumDuration, Stoppable stoppable, String name) {
        super(name);
        this.maximumDuration = maximumDuration;
        this.stoppable = stoppable;
        setDaemon(true);
    }

    public void requestStop() {
        stopRequested = true;
        interrupt();
    }

    @Override
    public void run() {
        try {
            // Seconds become milliseconds; for example, 60 gives 60000.
            Thread.sleep(maximumDuration * 1000L);
        } catch (InterruptedException ex) {
            return;
        }
        // Catches a request that arrives after the sleep ends but before stop would be called.
        if (!stopRequested) {
            stoppable.stop();
        }
    }
}
