/*
 * Base type for licence refusals, extended by InvalidLicenseException, so callers can catch both
 * in one clause; the constructors only forward to ServerArchipelException.
 */
package obvatia.exceptions;

/** The licence does not allow the action. */
public class LicenseException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public LicenseException() {
        super();
    }

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
