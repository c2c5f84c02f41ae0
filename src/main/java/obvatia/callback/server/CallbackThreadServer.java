/*
 * Binds a CallbackThread to a server-side ICallbackManager: poll, cancel and release each pass the
 * ID of the thread's CallbackObject to that manager, which returns the current state or acts on
 * the process.
 */
package obvatia.callback.server;

import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.callback.ICallbackManager;
import obvatia.util.IProgressListener;

/**
 * A CallbackThread for a process that runs on the server: the state of the process is read from
 * the server's callback manager (locally, or through the remote bridge of the server window) by
 * the ID of its CallbackObject.
 */
public class CallbackThreadServer extends CallbackThread {

    private final ICallbackManager callbackManager;

    /** daemon: whether the thread may not keep the JVM alive. */
    public CallbackThreadServer(IProgressListener listener, CallbackObject callbackObject, boolean daemon, ICallbackManager callbackManager) {
        super(listener, callbackObject);
        this.callbackManager = callbackManager;
        setDaemon(daemon);
    }

    @Override
    protected CallbackObject poll() {
        // Returns a new object from the manager on each call; the inherited callbackObject is used
        // here only for its ID.
        return callbackManager.getCallbackObject(callbackObject.getId());
    }

    @Override
    protected void cancel() {
        callbackManager.cancelProcess(callbackObject.getId());
    }

    @Override
    protected void release() {
        // Drops the manager's entry for this ID.
        callbackManager.removeCallbackObject(callbackObject.getId());
    }
}
