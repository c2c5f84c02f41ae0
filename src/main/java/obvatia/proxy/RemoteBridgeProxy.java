/*
 * InvocationHandler behind a java.lang.reflect.Proxy: each interface call becomes a
 * RemoteInvocation sent through the invoker, and the result is unpacked for the caller.
 */
package obvatia.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Turns the calls of a server interface (a java.lang.reflect.Proxy of IServerMgr, ICallbackManager
 * ...) into RemoteInvocations that the invoker sends to the server.
 */
public class RemoteBridgeProxy implements InvocationHandler {

    private final Class<?> targetInterface;
    private final IRemoteBridgeClientInvoker invoker;

    public RemoteBridgeProxy(Class<?> targetInterface, IRemoteBridgeClientInvoker invoker) {
        this.targetInterface = targetInterface;
        this.invoker = invoker;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // equals, hashCode and toString are answered locally on this handler and are not sent to
        // the server.
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        // The session UUID is left null here, and the interface recorded is the one given at
        // construction.
        RemoteInvocationResult result = invoker.invoke(new RemoteInvocation(targetInterface, method, args, null));
        // A null result gives null to the caller; otherwise the caller gets whatever recreate
        // returns.
        return result == null ? null : result.recreate();
    }
}
