/*
 * A LicenseException subtype, caught along with other licence errors by a LicenseException
 * handler.
 */
package obvatia.exceptions;

/** The licence file was read already. */
public class DuplicateLicenseException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public DuplicateLicenseException(String message) {
        super(message);
    }
}
