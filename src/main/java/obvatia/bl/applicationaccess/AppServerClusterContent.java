/*
 * Extends ApplicationServer with the cluster the server belongs to and its actual status there, so
 * one object carries both the server's own name, port and key and its membership. getActualStatus
 * fulfils IAppServerClusterContent for the loadbalancer package.
 */
package obvatia.bl.applicationaccess;

import obvatia.loadbalancer.IAppServerClusterContent;

/**
 * An application server as a member of a cluster (APPSERVERCLUSTERCONTENT), with its actual
 * status there (4: master gone to sleep, its processes to be restarted).
 */
public class AppServerClusterContent extends ApplicationServer implements IAppServerClusterContent {

	private static final long serialVersionUID = 1L;

	private AppServerCluster appServerCluster;
	/**
	 * A plain int with no range check; it is 0 until set.
	 */
	private int actualStatus;

	public AppServerClusterContent() {
	}

	/**
	 * The id given is the application server's own id, passed through ApplicationServer to
	 * PersistentObject, so this object's id is the server's id.
	 */
	public AppServerClusterContent(long applicationServerId) {
		super(applicationServerId);
	}

	public AppServerCluster getAppServerCluster() {
		return appServerCluster;
	}

	public void setAppServerCluster(AppServerCluster appServerCluster) {
		this.appServerCluster = appServerCluster;
	}

	@Override
	public int getActualStatus() {
		return actualStatus;
	}

	public void setActualStatus(int actualStatus) {
		this.actualStatus = actualStatus;
	}
}
