/*
 * Holds one invocation outcome, a value or a Throwable, fixed when it is built and able to be
 * serialized. Callers either read the parts after checking hasException, or call recreate to get
 * the value back or have the exception rethrown.
 */
package obvatia.proxy;

import java.io.Serializable;

/** The outcome of a RemoteInvocation: the value returned, or the exception thrown by the method. */
public class RemoteInvocationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object value;
    private final Throwable exception;

    public RemoteInvocationResult(Object value, Throwable exception) {
        this.value = value;
        this.exception = exception;
    }

    public Object getValue() {
        return value;
    }

    public Throwable getException() {
        return exception;
    }

    public boolean hasException() {
        return exception != null;
    }

    /** The value, or the exception thrown again. */
    public Object recreate() throws Throwable {
        // When both are set the exception wins and the value is dropped.
        if (exception != null) {
            throw exception;
        }
        return value;
    }
}
