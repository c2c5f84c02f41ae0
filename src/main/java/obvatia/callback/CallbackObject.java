/*
 * Holds the progress state that a server process writes and a poller reads. Every accessor is
 * synchronized on the instance, so the two threads see consistent values. Messages form a queue
 * that takeMessages drains, and the started, ended and cancelled flags only ever go from false to
 * true. The two progress bars are linked: setting a bar's total restarts its count, and advancing
 * the units bar restarts the subunits bar.
 */
package obvatia.callback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The progress of a process that runs on the server for a client: its messages, its progress
 * bars and whether it was started, cancelled (by the client) or ended. The server process writes
 * it (through ProxyCallbackProgressListener), the client reads it through the CallbackManager by
 * its ID.
 */
public class CallbackObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private boolean processStarted;
    private boolean processEnded;
    private boolean processCancelled;
    private String cancelledMessage;
    private final List<String> messages = new ArrayList<>();
    private final List<Object> processedObjects = new ArrayList<>();
    private int noOfUnitsBar;
    private int currentNoOfUnitsBar;
    private int noOfSubunitsBar;
    private int currentNoOfSubunitsBar;

    public CallbackObject() {
        // The default ID is the current System.nanoTime value as text, so default IDs differ only
        // as far as those values differ.
        this(String.valueOf(System.nanoTime()));
    }

    public CallbackObject(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public synchronized void startProcess() {
        processStarted = true;
    }

    public synchronized void endProcess() {
        processEnded = true;
    }

    /** Asked by the client: the process stops at its next check. */
    public synchronized void cancelProcess() {
        // Only the flag is set here; the process stops only if it checks isProcessCancelled.
        processCancelled = true;
    }

    public synchronized boolean isProcessStarted() {
        return processStarted;
    }

    public synchronized boolean isProcessEnded() {
        return processEnded;
    }

    public synchronized boolean isProcessCancelled() {
        return processCancelled;
    }

    /** A message line; a first character '~' marks an error, '^' a warning. */
    public synchronized void setMessage(String msg) {
        messages.add(msg);
    }

    /** A message marked as an error ('~'), as ProxyCallbackProgressListener marks them. */
    public synchronized void setErrorMessage(String msg) {
        // For example, "Disk full" is queued as "~Disk full".
        setMessage("~" + msg);
    }

    public synchronized void addListOfMessages(List<?> msgs) {
        for (Object msg : msgs) {
            // Each element is turned into a string with String.valueOf, so a null element becomes
            // "null"; a null list throws NullPointerException.
            messages.add(String.valueOf(msg));
        }
    }

    public synchronized void setCancelledMessage(String msg) {
        cancelledMessage = msg;
        // The cancel message is also queued, so it is shown with the other messages and kept for
        // getCancelledMessage.
        messages.add(msg);
    }

    public synchronized String getCancelledMessage() {
        return cancelledMessage;
    }

    /** The messages added since the last call; they are handed out once. */
    public synchronized List<String> takeMessages() {
        // The copy and the clear happen under one lock, so a message added at the same moment goes
        // into either this result or the next one, never neither.
        List<String> list = new ArrayList<>(messages);
        messages.clear();
        return list;
    }

    public synchronized void addProcessedObject(Object obj) {
        processedObjects.add(obj);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> getProcessedObjects() {
        // The cast is unchecked. A wrong T fails only later, with ClassCastException, where an
        // element is used; the caller gets its own list.
        return (List<T>) new ArrayList<>(processedObjects);
    }

    public synchronized void resetProcessedObjects() {
        processedObjects.clear();
    }

    public synchronized void setNoOfUnitsBar(int noOfUnitsBar) {
        this.noOfUnitsBar = noOfUnitsBar;
        // A new total restarts the count at 0.
        this.currentNoOfUnitsBar = 0;
    }

    public synchronized int getNoOfUnitsBar() {
        return noOfUnitsBar;
    }

    public synchronized void incrementBar() {
        incrementBar(1);
    }

    public synchronized void incrementBar(int val) {
        currentNoOfUnitsBar += val;
        // Advancing the units restarts the subunits. For example, with subunits at 7 of 10,
        // incrementBar() adds 1 unit and sets subunits back to 0.
        currentNoOfSubunitsBar = 0;
    }

    public synchronized int getCurrentNoOfUnitsBar() {
        return currentNoOfUnitsBar;
    }

    public synchronized void setCurrentNoOfUnitsBar(int currentNoOfUnitsBar) {
        // Unlike incrementBar, this leaves the subunit count as it is.
        this.currentNoOfUnitsBar = currentNoOfUnitsBar;
    }

    public synchronized void setNoOfSubunitsBar(int noOfSubunitsBar) {
        this.noOfSubunitsBar = noOfSubunitsBar;
        this.currentNoOfSubunitsBar = 0;
    }

    public synchronized int getNoOfSubunitsBar() {
        return noOfSubunitsBar;
    }

    public synchronized void incrementSubUnitsBar() {
        incrementSubUnitsBar(1);
    }

    public synchronized void incrementSubUnitsBar(int val) {
        // The count is not capped at the subunit total.
        currentNoOfSubunitsBar += val;
    }

    public synchronized int getCurrentNoOfSubunitsBar() {
        return currentNoOfSubunitsBar;
    }
}
