/*
 * Conflict error that carries a POUpdateInfo describing the last change; every constructor leads
 * into the three-argument one, which stores that object as given.
 */
package obvatia.exceptions;

import obvatia.bl.POUpdateInfo;

/**
 * The record was changed by another user since it was read: it carries the system user and
 * timestamp of the last change.
 */
public class RecordChangedException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    /**
     * May be null, because no constructor checks it.
     */
    private final POUpdateInfo poUpdateInfo;

    public RecordChangedException(POUpdateInfo poUpdateInfo) {
        this(poUpdateInfo, "The record was changed by another user.", null);
    }

    public RecordChangedException(POUpdateInfo poUpdateInfo, Throwable cause) {
        // The message is copied from the cause, or is null when no cause is given.
        this(poUpdateInfo, cause == null ? null : cause.getMessage(), cause);
    }

    public RecordChangedException(POUpdateInfo poUpdateInfo, String message) {
        this(poUpdateInfo, message, null);
    }

    public RecordChangedException(POUpdateInfo poUpdateInfo, String message, Throwable cause) {
        super(message, cause);
        this.poUpdateInfo = poUpdateInfo;
    }

    public POUpdateInfo getPOUpdateInfo() {
        return poUpdateInfo;
    }

    /** The message of the first RecordChangedException in the chain, before it was wrapped. */
    public String getOriginalMessage() {
        // Overrides the base version by following causes only while they are
        // RecordChangedException: if A wraps B and B wraps an SQLException, A returns B's message,
        // not the SQL text.
        return getCause() instanceof RecordChangedException ? ((RecordChangedException) getCause()).getOriginalMessage() : getMessage();
    }
}
