/*
 * Checked error whose message is also its error code: the constructors store the code as the
 * message, and getErrorCode reads it back through getMessage.
 */
package obvatia.exceptions;

/** Error of a web service call; its message is the error code that the caller answers with. */
public class WebServicesException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public WebServicesException(String errorCode) {
        super(errorCode);
    }

    public WebServicesException(String errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public String getErrorCode() {
        return getMessage();
    }
}
