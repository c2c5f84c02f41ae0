/*
 * Answers a clean-return scan of a bundle with the bundle resource, its contents as strings, its
 * history entries, whether it is linked to a delivery note, and whether the scanned ID code was a
 * duplicate. The lists stay null and both flags false until the caller sets them.
 */
package obvatia.rest.client.dtos.scan;

import obvatia.rest.client.entities.UniqueBundleHistoryResource;
import obvatia.rest.client.entities.scan.UniqueBundleResource;

import java.util.List;

public class CleanReturnBundleResponseDTO {

    private UniqueBundleResource uniqueBundle;
    private List<String> uniqueBundleContents;
    private List<UniqueBundleHistoryResource> uniqueBundleHistory;
    /**
     * Both flags are primitives, so a response built without setting them reports not linked and
     * not duplicate.
     */
    private boolean bundleLinkedToDeliveryNote;
    private boolean duplicateIDCode;

    public UniqueBundleResource getUniqueBundle() {
        return uniqueBundle;
    }

    public void setUniqueBundle(UniqueBundleResource uniqueBundle) {
        this.uniqueBundle = uniqueBundle;
    }

    public boolean isBundleLinkedToDeliveryNote() {
        return bundleLinkedToDeliveryNote;
    }

    public void setBundleLinkedToDeliveryNote(boolean bundleLinkedToDeliveryNote) {
        this.bundleLinkedToDeliveryNote = bundleLinkedToDeliveryNote;
    }

    public List<String> getUniqueBundleContents() {
        return uniqueBundleContents;
    }

    public void setUniqueBundleContents(List<String> uniqueBundleContents) {
        this.uniqueBundleContents = uniqueBundleContents;
    }

    public boolean isDuplicateIDCode() {
        return duplicateIDCode;
    }

    public void setDuplicateIDCode(boolean duplicateIDCode) {
        this.duplicateIDCode = duplicateIDCode;
    }

    public List<UniqueBundleHistoryResource> getUniqueBundleHistory() {
        return uniqueBundleHistory;
    }

    public void setUniqueBundleHistory(List<UniqueBundleHistoryResource> uniqueBundleHistory) {
        this.uniqueBundleHistory = uniqueBundleHistory;
    }

}
