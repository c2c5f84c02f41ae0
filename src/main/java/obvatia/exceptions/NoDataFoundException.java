/*
 * Checked error for a lookup that found no row; besides message and cause it offers the base's
 * detail-message constructors, whose second text toString appends and getOriginalMessage can
 * return.
 */
package obvatia.exceptions;

/** No row was found for the requested data (Oracle error 1403). */
public class NoDataFoundException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public NoDataFoundException() {
        super();
    }

    public NoDataFoundException(String message) {
        super(message);
    }

    public NoDataFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoDataFoundException(String message, String detailMessage) {
        super(message, detailMessage);
    }

    public NoDataFoundException(String message, String detailMessage, Throwable cause) {
        super(message, detailMessage, cause);
    }
}
