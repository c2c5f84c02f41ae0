/*
 * Reports the flag ID and whether that flag was already on the item.
 */
package obvatia.rest.client.dtos.scan;

/**
 * Result of attaching an automatic flag to a unique item; empty when no such flag is configured.
 */
public class UniqueItemAutoFlagResponseDTO {

    /**
     * With no flag configured the response stays empty, which here means flagID 0 and
     * flagAlreadyAttached false, the primitive defaults.
     */
    private long flagID;
    private boolean flagAlreadyAttached;

    public long getFlagID() {
        return flagID;
    }

    public void setFlagID(long flagID) {
        this.flagID = flagID;
    }

    public boolean isFlagAlreadyAttached() {
        return flagAlreadyAttached;
    }

    public void setFlagAlreadyAttached(boolean flagAlreadyAttached) {
        this.flagAlreadyAttached = flagAlreadyAttached;
    }

}
