/*
 * Declares the two remote calls that a cluster's master makes on another server: exchanging
 * heartbeats and starting a plant process there.
 */
package obvatia.bl.loadbalancer;

import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IHeartBeat;
import obvatia.loadbalancer.IPlantProcess;

/**
 * The load balancer of an application server as other servers of the clusters call it (through
 * the remote bridge): the master asks a slave for its heartbeat and has it start plant processes.
 */
public interface IServerLoadBalancer {

    IHeartBeat retrieveSlaveHeartBeat(IHeartBeat masterHeartBeat);

    /**
     * The process is handed to this server's load balancer, and its heartbeat is returned to the
     * caller.
     */
    IHeartBeat startProcess(IPlantProcess plantProcess, boolean startedFromClient) throws ServerArchipelException;
}
