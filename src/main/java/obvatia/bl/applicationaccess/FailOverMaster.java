/*
 * A persistent pair linking one ApplicationServer to one AppServerCluster; the class only stores
 * the two references and adds no logic.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * The application server that is the master of a cluster, for fail-over.
 */
public class FailOverMaster extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ApplicationServer applicationServer;
	private AppServerCluster appServerCluster;

	/**
	 * Both references start null; a row built by either constructor still needs both of them set.
	 */
	public FailOverMaster() {
	}

	public FailOverMaster(long id) {
		super(id);
	}

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

	public AppServerCluster getAppServerCluster() {
		return appServerCluster;
	}

	public void setAppServerCluster(AppServerCluster appServerCluster) {
		this.appServerCluster = appServerCluster;
	}
}
