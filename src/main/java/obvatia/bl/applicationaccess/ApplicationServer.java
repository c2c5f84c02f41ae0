/*
 * Persistent record of an application server: its name, port, key and whether it may start,
 * exposed to the loadbalancer package through IApplicationServer. AppServerClusterContent
 * subclasses it and adds the cluster membership and status.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.loadbalancer.IApplicationServer;

/**
 * An application server (host and port) known to the database, member of a cluster.
 */
public class ApplicationServer extends PersistentObject implements IApplicationServer {

	private static final long serialVersionUID = 1L;

	private String serverName;
	/**
	 * A plain int with no range check; it is 0 until set.
	 */
	private int serverPort;
	private String serverKey;
	/** Whether the server may start; one that is not registered yet counts as active. */
	private boolean active = true;

	public ApplicationServer() {
	}

	/**
	 * Passes the id to PersistentObject; the active flag still starts true, as with the
	 * no-argument constructor.
	 */
	public ApplicationServer(long id) {
		super(id);
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getServerKey() {
		return serverKey;
	}

	public void setServerKey(String serverKey) {
		this.serverKey = serverKey;
	}
}
