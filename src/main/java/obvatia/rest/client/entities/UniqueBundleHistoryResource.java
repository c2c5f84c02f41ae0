/*
 * Holds one history entry as a long scan timestamp plus nested transaction type and distribution
 * point resources, typed by UniqueBundleHistory through PersistentResource, with direct accessors.
 */
package obvatia.rest.client.entities;

import obvatia.bl.scan.UniqueBundleHistory;

public class UniqueBundleHistoryResource extends PersistentResource<UniqueBundleHistory> {

    public long getScanTimestamp() {
        return scanTimestamp;
    }

    public void setScanTimestamp(final long scanTimestamp) {
        this.scanTimestamp = scanTimestamp;
    }

    public TransactionTypeResource getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(final TransactionTypeResource transactionType) {
        this.transactionType = transactionType;
    }

    public DistributionPointResource getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(final DistributionPointResource distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    /**
     * The fields follow the accessors; Java resolves field names across the whole class, so this
     * order changes nothing, and unset fields read as 0 or null.
     */
    private long scanTimestamp;
    private TransactionTypeResource transactionType;
    private DistributionPointResource distributionPoint;
}
