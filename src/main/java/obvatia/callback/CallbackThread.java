/*
 * Runs a daemon thread that polls a process's progress state every half second and mirrors it into
 * a listener. Each pass copies the bar values, drains new messages, sends a cancel made in the
 * listener back to the process, and on the process's end hands over the processed objects and
 * stops. Subclasses can override poll, cancel and release to take the state from somewhere else. A
 * null from poll means the state is not known yet, and the thread waits for the next pass. The
 * constructor links the listener to the object, but the caller must start the thread.
 */
package obvatia.callback;

import obvatia.util.IProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the progress of a process in a progress listener: every half second the state of the
 * process's CallbackObject (bars, new messages, processed objects) is passed on, a cancel of the
 * listener is passed back, and the thread ends with the process.
 */
public class CallbackThread extends Thread {

    private static final long POLL_MILLIS = 500;

    protected final IProgressListener listener;
    protected final CallbackObject callbackObject;

    public CallbackThread(IProgressListener listener, CallbackObject callbackObject) {
        // The thread name carries the object's ID, so a null callbackObject throws here.
        super("Callback-" + callbackObject.getId());
        this.listener = listener;
        this.callbackObject = callbackObject;
        listener.setCallbackObject(callbackObject);
        // As a daemon, the thread does not keep the JVM running.
        setDaemon(true);
    }

    /** The current state of the process, or null while it is not known. */
    protected CallbackObject poll() {
        return callbackObject;
    }

    /** Asks the process to stop. */
    protected void cancel() {
        callbackObject.cancelProcess();
    }

    /** The process ended: its state is no longer needed. */
    protected void release() {
    }

    @Override
    public void run() {
        try {
            // The loop ends only when the process ends or the thread is interrupted; release is
            // called only in the first case.
            while (!isInterrupted()) {
                CallbackObject state = poll();
                if (state != null && relay(state)) {
                    release();
                    return;
                }
                Thread.sleep(POLL_MILLIS);
            }
        } catch (InterruptedException ex) {
            // The interrupt flag is set again so code that checks it still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** Passes the state on; true when the process ended. */
    private boolean relay(CallbackObject state) {
        // The listener is started once, on the first pass that sees the process started.
        if (state.isProcessStarted() && !listener.isProcessStarted()) {
            listener.startProcess();
        }
        listener.setNoOfUnitsBar(state.getNoOfUnitsBar());
        listener.setCurrentNoOfUnitsBar(state.getCurrentNoOfUnitsBar());
        listener.setNoOfSubunitsBar(state.getNoOfSubunitsBar());
        listener.setCurrentNoOfSubunitsBar(state.getCurrentNoOfSubunitsBar());
        List<String> messages = state.takeMessages();
        if (!messages.isEmpty()) {
            listener.appendMessagesToWindow(new ArrayList<>(messages));
        }
        // The state's flag is checked so that a cancel is not sent again once the process already
        // has it.
        if (listener.isProcessCancelled() && !state.isProcessCancelled()) {
            cancel();
        }
        if (state.isProcessEnded()) {
            // Messages added between the first drain and the end check are taken here, so none are
            // lost when the thread stops.
            List<String> rest = state.takeMessages();
            if (!rest.isEmpty()) {
                listener.appendMessagesToWindow(new ArrayList<>(rest));
            }
            listener.setProcessedObjects(state.getProcessedObjects());
            if (!listener.isProcessEnded()) {
                listener.endProcess();
            }
            return true;
        }
        return false;
    }
}
