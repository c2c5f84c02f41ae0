/*
 * Single RMI entry point: every server call travels as one RemoteInvocation, and its answer comes
 * back as a RemoteInvocationResult.
 */
package obvatia.proxy;

import java.rmi.Remote;

/**
 * The one remote entry of the server for the server window: a call of a server interface
 * (IServerMgr, ICallbackManager, IDBTool ...) passed by name and arguments.
 */
public interface IRemoteBridge extends Remote {

    /**
     * Declaring Exception meets the RMI rule that a remote method throws RemoteException or a
     * supertype of it.
     */
    RemoteInvocationResult invoke(RemoteInvocation remoteInvocation) throws Exception;
}
