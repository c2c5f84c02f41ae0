/*
 * Holds the server processes' progress objects by ID, and lets a client find one of them or ask
 * its process to stop.
 */
package obvatia.callback;

/** Keeps the progress objects of the processes that run on the server, by their ID. */
public interface ICallbackManager {

    void addCallbackObject(CallbackObject callbackObject);

    /** The progress object with the ID, or null once it was removed. */
    CallbackObject getCallbackObject(String id);

    void removeCallbackObject(String id);

    /** Asks the process of the progress object to stop. */
    void cancelProcess(String id);
}
