/*
 * Serializable description of one interface call. The method is kept as its name plus parameter
 * types so it can be found again after transport, while the Method object itself is only cached
 * locally.
 */
package obvatia.proxy;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * A call of a method of a server interface, sent by the server window to IRemoteBridge.invoke:
 * the interface, the method (by name and parameter types, since a Method cannot be sent), the
 * arguments and the session of the caller.
 */
public class RemoteInvocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Class<?> targetInterface;
    private final String methodName;
    private final Class<?>[] parameterTypes;
    private final Object[] arguments;
    private final String sessionUUID;
    /**
     * Method is not Serializable, so this field is transient and is null after deserialization
     * until getLocalMethod looks it up again.
     */
    private transient Method localMethod;

    public RemoteInvocation(Class<?> targetInterface, Method method, Object[] arguments, String sessionUUID) {
        this.targetInterface = targetInterface;
        this.methodName = method.getName();
        // Parameter types are kept so that overloads with the same name can still be told apart on
        // lookup.
        this.parameterTypes = method.getParameterTypes();
        // Stored as given, which is null for a no-argument call made through a proxy; every
        // element must be serializable for the call to be sent.
        this.arguments = arguments;
        this.sessionUUID = sessionUUID;
        this.localMethod = method;
    }

    public Class<?> getTargetInterface() {
        return targetInterface;
    }

    /** The method of the target interface that is called. */
    public Method getLocalMethod() throws NoSuchMethodException {
        // Rebuilt lazily through getMethod, which finds only public methods, as interface methods
        // are; a receiving side whose interface lacks the method gets NoSuchMethodException.
        if (localMethod == null) {
            localMethod = targetInterface.getMethod(methodName, parameterTypes);
        }
        return localMethod;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public String getSessionUUID() {
        return sessionUUID;
    }
}
