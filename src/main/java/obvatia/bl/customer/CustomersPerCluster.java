package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomersPerCluster extends PersistentObject {

    private long cluster;

    public CustomersPerCluster() {
    }
    public CustomersPerCluster(long id) {
        super(id);
    }

    public long getCluster() {
        return cluster;
    }

    public void setCluster(long cluster) {
        this.cluster = cluster;
    }
}
