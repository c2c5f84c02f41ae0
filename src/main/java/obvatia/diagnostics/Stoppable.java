/*
 * DiagnosticsThread calls stop once a session's maximum duration has passed.
 */
package obvatia.diagnostics;

/** Something that runs until it is stopped, by a user or when its time is up. */
public interface Stoppable {

    void stop();
}
