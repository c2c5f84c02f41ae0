/*
 * Decides whether a unique item satisfies one component of a tub-sorting rule. The public method
 * accepts sort field 11 outright. For every other field, the private method picks one ID from the
 * item's sorting info and compares it with the component's reference ID for exact equality.
 */
package obvatia.bl.scan.tubsorting;

import obvatia.spring.IABSInjectable;

import org.springframework.stereotype.Service;

/**
 * Holds no state, so one instance can serve every rule evaluation.
 */
@Service
public class SortingRuleComponentValidator implements IABSInjectable {

    /**
     * For example, a component with sort field 4 and reference 120 accepts an item whose customer
     * ID is 120.
     */
    public boolean isUniqueItemValidatingComponent(UniqueItemTubSortingInfo uiTubSortingInfo, SortingRuleComponent component) {
        // sort field 11 has no reference value and accepts every item
        if (component.getSortField() == 11) {
            return true;
        } else {
            return isUniqueItemValidatingReferenceValue(uiTubSortingInfo, component);
        }
    }

    /**
     * Sort fields 1 through 10 each map to exactly one item ID. For example, field 9 with
     * reference 7 rejects an item whose colour ID is 8.
     */
    private boolean isUniqueItemValidatingReferenceValue(UniqueItemTubSortingInfo uiTubSortingInfo, SortingRuleComponent component) {
        boolean matches;
        long componentReferenceID = component.getReferenceID();

        switch (component.getSortField()) {
            case 4:
                matches = componentReferenceID == uiTubSortingInfo.getCustomerID();
                break;
            case 6:
                matches = componentReferenceID == uiTubSortingInfo.getDistributionPointID();
                break;
            case 10:
                matches = componentReferenceID == uiTubSortingInfo.getProductGroupID();
                break;
            case 9:
                matches = componentReferenceID == uiTubSortingInfo.getProductColorID();
                break;
            case 8:
                matches = componentReferenceID == uiTubSortingInfo.getProductFabricID();
                break;
            case 2:
                matches = componentReferenceID == uiTubSortingInfo.getCustomerMarketSegmentID();
                break;
            case 3:
                matches = componentReferenceID == uiTubSortingInfo.getCustomerDebtorID();
                break;
            case 5:
                matches = componentReferenceID == uiTubSortingInfo.getDepartmentID();
                break;
            case 7:
                matches = componentReferenceID == uiTubSortingInfo.getFinishingMethodID();
                break;
            case 1:
                matches = componentReferenceID == uiTubSortingInfo.getWashingProcessID();
                break;
            // Any sort field outside 1–11 throws an IllegalArgumentException with no message.
            // Field 11 never reaches this point because the caller handles it first.
            default:
                throw new IllegalArgumentException();
        }
        return matches;
    }
}
