/*
 * Unchecked, so checkAppServerStopped can throw it from any method without a throws clause.
 */
package obvatia.bl.session;

/** The application server was stopped: no transaction can be opened any more. */
public class AppServerStoppedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AppServerStoppedException() {
        super("The application server is stopped.");
    }
}
