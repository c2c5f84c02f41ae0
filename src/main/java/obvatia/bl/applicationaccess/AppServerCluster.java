/*
 * Holds a persistent cluster record with a code and a reference to the application server acting
 * as its master. The id constructor passes the key up to PersistentObject, and the rest is plain
 * getters and setters.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A cluster of application servers; its master hands the scheduled processes out.
 */
public class AppServerCluster extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * The master is held by reference, so the cluster and any other holder share the same
	 * ApplicationServer object; it is null until set.
	 */
	private ApplicationServer masterApplicationServer;

	public AppServerCluster() {
	}

	public AppServerCluster(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public ApplicationServer getMasterApplicationServer() {
		return masterApplicationServer;
	}

	public void setMasterApplicationServer(ApplicationServer masterApplicationServer) {
		this.masterApplicationServer = masterApplicationServer;
	}
}
