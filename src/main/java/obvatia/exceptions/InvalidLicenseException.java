/*
 * Because it extends LicenseException, one catch of LicenseException or ServerArchipelException
 * also receives it; the constructors only forward their message and cause.
 */
package obvatia.exceptions;

/** The licence is not valid. */
public class InvalidLicenseException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public InvalidLicenseException() {
        super();
    }

    public InvalidLicenseException(String message) {
        super(message);
    }

    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
