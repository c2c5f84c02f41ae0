/*
 * Checked exception for an application server that cannot be reached, built with the cause of the
 * failed lookup.
 */
package obvatia.proxy;

/** No application server answers at the configured host and port. */
public class AppServerNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public AppServerNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
