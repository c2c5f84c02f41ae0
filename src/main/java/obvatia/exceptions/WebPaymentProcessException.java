/*
 * Checked error for a web payment that could not be processed; its four constructors forward
 * message, detail message and cause in every combination and add no state.
 */
package obvatia.exceptions;

/** A web payment could not be processed. */
public class WebPaymentProcessException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public WebPaymentProcessException(String message) {
        super(message);
    }

    public WebPaymentProcessException(String message, Throwable cause) {
        super(message, cause);
    }

    public WebPaymentProcessException(String message, String detailMessage) {
        super(message, detailMessage);
    }

    public WebPaymentProcessException(String message, String detailMessage, Throwable cause) {
        super(message, detailMessage, cause);
    }
}
