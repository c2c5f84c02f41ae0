/*
 * A LicenseException subtype carrying only a message, so handlers of LicenseException also catch
 * it.
 */
package obvatia.exceptions;

/** The application server is not in the licence. */
public class ApplicationServerMissingFromLicense extends LicenseException {

    private static final long serialVersionUID = 1L;

    public ApplicationServerMissingFromLicense(String message) {
        super(message);
    }
}
