/*
 * Client-side counterpart that RemoteBridgeProxy calls for every non-Object method of a proxied
 * interface.
 */
package obvatia.proxy;

/** The side of the server window that sends RemoteInvocations to the server's IRemoteBridge. */
public interface IRemoteBridgeClientInvoker {

    RemoteInvocationResult invoke(RemoteInvocation invocation) throws Exception;
}
