/*
 * A persistent record pointing to one Cluster; the cluster is null until set, since neither
 * constructor fills it.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomersPerCluster extends PersistentObject {

    private Cluster cluster;

    public CustomersPerCluster() {
    }
    public CustomersPerCluster(long id) {
        super(id);
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }
}
