/*
 * Flattens one scanned unique item into primitives, strings and two object fields: identity and
 * status, current and previous stay, wearer and employment with their flags, delivery and
 * distribution points, customer and charge settings, wash and repair totals, substitution and
 * residual value, product, size and finishing method, route and flags. Every field has a plain
 * getter and setter with no checks and no derived values. The soil scan view extends it without
 * adding fields, so anything changed here reaches soil scan responses too.
 */
package obvatia.rest.client.dtos.scan;

import java.util.List;

import obvatia.rest.client.dtos.UniqueItemFlagDTO;

/**
 * The flat view of a scanned unique item that the scan clients send and receive; missing references are -1 or 0.
 */
public class ScannedItemDTO {

    /**
     * uniqueItemID is a long and idCode is the scanned text; the class keeps no link between them,
     * so a caller changing one must update the other itself.
     */
    private long uniqueItemID;
    private String idCode;
    /**
     * poolItem is an int, not a boolean, so any integer can be stored; the class itself gives no
     * meaning to particular values.
     */
    private int poolItem;
    /**
     * Unset primitive fields start at 0 or false, not -1; a field meant to read -1 for a missing
     * reference holds that value only if the producer sets it explicitly.
     */
    private long businessUnitID;
    private long statusID;
    /**
     * The current stay is an ID, a short type code and an int number, with prevStayID pointing to
     * the stay before; being a short, the type can only hold -32768 to 32767.
     */
    private long stayID;
    private short stayType;
    private int stayNr;
    private long prevStayID;
    /**
     * Both scan dates are long values rather than date objects, so the reader converts them; a
     * date that was never set reads 0.
     */
    private long lastInscanDate;
    private long lastOutscanDate;
    /**
     * Wearer data comes in two layers: the employment (ID, flag, locker, garment dispenser) and
     * the wearer person (ID, name, number, flag), each flag with its own long start date.
     */
    private long wearerEmploymentID;
    private long wearerID;
    private String wearerName;
    private long wearerNumber;
    /**
     * The employment flag ID and its start date are separate fields; setting one does not touch
     * the other.
     */
    private long wearerEmploymentFlagID;
    private long wearerEmploymentFlagStartDate;
    private long wearerEmploymentLockerID;
    private long wearerEmploymentGarmentDispenserID;
    /**
     * The wearer flag pair mirrors the employment flag pair above but is kept independently of it.
     */
    private long wearerFlagID;
    private long wearerFlagStartDate;
    /**
     * deliveryPointID is a plain ID; the boolean that follows is a separate value and is not
     * computed from it or from distributionPointID.
     */
    private long deliveryPointID;
    private boolean deliveryPointOfDistributionPointActive;
    private boolean freeExtraGarment;
    /**
     * Customer identity appears three ways, as long ID, display name and long customer number;
     * relatedCustomerID further down is another long with no tie to these in this class.
     */
    private long customerID;
    private String customerName;
    private long customerNumber;
    /**
     * Customer charge and confirmation settings copied onto the item: three are booleans, while
     * outscanConfirmDeptCPChange, chargeRepairs and chargeRepairCOG are ints and so can hold more
     * than two values.
     */
    private boolean chargeWashFirstIssue;
    private boolean inOutscanConfirmDept;
    private int outscanConfirmDeptCPChange;
    private boolean outscanConfirmWearerChange;
    private int chargeRepairs;
    private int chargeRepairCOG;
    private long relatedCustomerID;
    /**
     * The current distribution point is an ID plus a description, and lastDistributionPointID sits
     * beside it as a separate long; comparing the two is left to callers.
     */
    private long distributionPointID;
    private String distributionPointDescription;
    private long lastDistributionPointID;
    /**
     * The department ID and its description are set separately, and nothing checks that they
     * match.
     */
    private long departmentID;
    private String departmentDescription;
    /**
     * Running totals stored as ints; the class does not compare them with productMaxWashes or
     * productMaxRepairs, so, for example, washesTotal 120 with productMaxWashes 100 is stored as
     * given.
     */
    private int washesTotal;
    private int rewashTotal;
    private int repairsTotal;
    /**
     * The replacement work order and the substitute product and size are plain longs; 0 is what an
     * instance holds when none was set.
     */
    private long replacementWorkOrderID;
    private long substituteProductID;
    private long substituteSizeDefinitionID;
    /**
     * Two doubles kept side by side, neither derived from the other here; as binary floating point
     * they can show rounding, for example 0.1 + 0.2 gives 0.30000000000000004.
     */
    private double residualValue;
    private double residualValueAmount;
    /**
     * startRentFrom is an int; the class attaches no meaning to its values.
     */
    private int startRentFrom;
    /**
     * Product fields are flat copies held as primitives and strings, so a change to the product
     * after this DTO is filled is not reflected until the fields are set again.
     */
    private long productID;
    private String productCode;
    private String productDescription;
    private int productTypeOfMerchandise;
    /**
     * productMaxWashes and productMaxRepairs are int limits stored next to washesTotal and
     * repairsTotal; any comparison between them is done by callers.
     */
    private int productMaxWashes;
    /**
     * The color here, and the supplier, fabric, washing process and treatment check scheme below,
     * are held only as long IDs, with no descriptions alongside.
     */
    private long productColorID;
    private int productMaxRepairs;
    private long productSupplierID;
    private long productFabricID;
    private long productWashingProcessID;
    private long productTreatmentCheckSchemeID;
    /**
     * The size comes as ID, code and description, three independent setters.
     */
    private long sizeDefinitionID;
    private String sizeCode;
    private String sizeDescription;
    /**
     * The finishing method comes as ID, code, description and a color string; the class does not
     * check the color's format.
     */
    private long finishingMethodID;
    private String finishingMethodCode;
    private String finishingMethodDescription;
    private String finishingMethodColor;
    /**
     * A nested route object stored by reference, so it is null until set and shared with whoever
     * passed it in.
     */
    private UniqueItemRouteDTO uniqueItemRoute;
    private long productListPerCustomerID;
    /**
     * plpcDelayedEvenExchange is an int stored beside productListPerCustomerID; the class does not
     * tie the two together.
     */
    private int plpcDelayedEvenExchange;
    /**
     * Null until set; the setter stores the caller's list without copying, so edits through either
     * reference are seen by both.
     */
    private List<UniqueItemFlagDTO> uniqueItemFlagList;
    /**
     * The label layout is carried only as an ID.
     */
    private long labelLayoutID;
    /**
     * customerOwnedGood is a boolean independent of the int chargeRepairCOG above; setting one
     * leaves the other unchanged.
     */
    private boolean customerOwnedGood;
    /**
     * The reason code is held as a long ID and reads 0 when unset.
     */
    private long reasonCodeID;

    public long getUniqueItemID() {
        return uniqueItemID;
    }

    public void setUniqueItemID(long uniqueItemID) {
        this.uniqueItemID = uniqueItemID;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public int getPoolItem() {
        return poolItem;
    }

    public void setPoolItem(int poolItem) {
        this.poolItem = poolItem;
    }

    public long getBusinessUnitID() {
        return businessUnitID;
    }

    public void setBusinessUnitID(long businessUnitID) {
        this.businessUnitID = businessUnitID;
    }

    public long getStatusID() {
        return statusID;
    }

    public void setStatusID(long statusID) {
        this.statusID = statusID;
    }

    public long getStayID() {
        return stayID;
    }

    public void setStayID(long stayID) {
        this.stayID = stayID;
    }

    public short getStayType() {
        return stayType;
    }

    public void setStayType(short stayType) {
        this.stayType = stayType;
    }

    public int getStayNr() {
        return stayNr;
    }

    public void setStayNr(int stayNr) {
        this.stayNr = stayNr;
    }

    public long getPrevStayID() {
        return prevStayID;
    }

    public void setPrevStayID(long prevStayID) {
        this.prevStayID = prevStayID;
    }

    public long getLastInscanDate() {
        return lastInscanDate;
    }

    public void setLastInscanDate(long lastInscanDate) {
        this.lastInscanDate = lastInscanDate;
    }

    public long getLastOutscanDate() {
        return lastOutscanDate;
    }

    public void setLastOutscanDate(long lastOutscanDate) {
        this.lastOutscanDate = lastOutscanDate;
    }

    public long getWearerEmploymentID() {
        return wearerEmploymentID;
    }

    public void setWearerEmploymentID(long wearerEmploymentID) {
        this.wearerEmploymentID = wearerEmploymentID;
    }

    public long getWearerID() {
        return wearerID;
    }

    public void setWearerID(long wearerID) {
        this.wearerID = wearerID;
    }

    public String getWearerName() {
        return wearerName;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public long getWearerEmploymentFlagID() {
        return wearerEmploymentFlagID;
    }

    public void setWearerEmploymentFlagID(long wearerEmploymentFlagID) {
        this.wearerEmploymentFlagID = wearerEmploymentFlagID;
    }

    public long getWearerEmploymentFlagStartDate() {
        return wearerEmploymentFlagStartDate;
    }

    public void setWearerEmploymentFlagStartDate(long wearerEmploymentFlagStartDate) {
        this.wearerEmploymentFlagStartDate = wearerEmploymentFlagStartDate;
    }

    public long getWearerEmploymentLockerID() {
        return wearerEmploymentLockerID;
    }

    public void setWearerEmploymentLockerID(long wearerEmploymentLockerID) {
        this.wearerEmploymentLockerID = wearerEmploymentLockerID;
    }

    public long getWearerEmploymentGarmentDispenserID() {
        return wearerEmploymentGarmentDispenserID;
    }

    public void setWearerEmploymentGarmentDispenserID(long wearerEmploymentGarmentDispenserID) {
        this.wearerEmploymentGarmentDispenserID = wearerEmploymentGarmentDispenserID;
    }

    public long getWearerFlagID() {
        return wearerFlagID;
    }

    public void setWearerFlagID(long wearerFlagID) {
        this.wearerFlagID = wearerFlagID;
    }

    public long getWearerFlagStartDate() {
        return wearerFlagStartDate;
    }

    public void setWearerFlagStartDate(long wearerFlagStartDate) {
        this.wearerFlagStartDate = wearerFlagStartDate;
    }

    public long getDeliveryPointID() {
        return deliveryPointID;
    }

    public void setDeliveryPointID(long deliveryPointID) {
        this.deliveryPointID = deliveryPointID;
    }

    public boolean isDeliveryPointOfDistributionPointActive() {
        return deliveryPointOfDistributionPointActive;
    }

    public void setDeliveryPointOfDistributionPointActive(boolean deliveryPointOfDistributionPointActive) {
        this.deliveryPointOfDistributionPointActive = deliveryPointOfDistributionPointActive;
    }

    public boolean isFreeExtraGarment() {
        return freeExtraGarment;
    }

    public void setFreeExtraGarment(boolean freeExtraGarment) {
        this.freeExtraGarment = freeExtraGarment;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public boolean isChargeWashFirstIssue() {
        return chargeWashFirstIssue;
    }

    public void setChargeWashFirstIssue(boolean chargeWashFirstIssue) {
        this.chargeWashFirstIssue = chargeWashFirstIssue;
    }

    public boolean isInOutscanConfirmDept() {
        return inOutscanConfirmDept;
    }

    public void setInOutscanConfirmDept(boolean inOutscanConfirmDept) {
        this.inOutscanConfirmDept = inOutscanConfirmDept;
    }

    public int getOutscanConfirmDeptCPChange() {
        return outscanConfirmDeptCPChange;
    }

    public void setOutscanConfirmDeptCPChange(int outscanConfirmDeptCPChange) {
        this.outscanConfirmDeptCPChange = outscanConfirmDeptCPChange;
    }

    public boolean isOutscanConfirmWearerChange() {
        return outscanConfirmWearerChange;
    }

    public void setOutscanConfirmWearerChange(boolean outscanConfirmWearerChange) {
        this.outscanConfirmWearerChange = outscanConfirmWearerChange;
    }

    public int getChargeRepairs() {
        return chargeRepairs;
    }

    public void setChargeRepairs(int chargeRepairs) {
        this.chargeRepairs = chargeRepairs;
    }

    public int getChargeRepairCOG() {
        return chargeRepairCOG;
    }

    public void setChargeRepairCOG(int chargeRepairCOG) {
        this.chargeRepairCOG = chargeRepairCOG;
    }

    public long getRelatedCustomerID() {
        return relatedCustomerID;
    }

    public void setRelatedCustomerID(long relatedCustomerID) {
        this.relatedCustomerID = relatedCustomerID;
    }

    public long getDistributionPointID() {
        return distributionPointID;
    }

    public void setDistributionPointID(long distributionPointID) {
        this.distributionPointID = distributionPointID;
    }

    public String getDistributionPointDescription() {
        return distributionPointDescription;
    }

    public void setDistributionPointDescription(String distributionPointDescription) {
        this.distributionPointDescription = distributionPointDescription;
    }

    public long getLastDistributionPointID() {
        return lastDistributionPointID;
    }

    public void setLastDistributionPointID(long lastDistributionPointID) {
        this.lastDistributionPointID = lastDistributionPointID;
    }

    public long getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public String getDepartmentDescription() {
        return departmentDescription;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public int getWashesTotal() {
        return washesTotal;
    }

    public void setWashesTotal(int washesTotal) {
        this.washesTotal = washesTotal;
    }

    public int getRewashTotal() {
        return rewashTotal;
    }

    public void setRewashTotal(int rewashTotal) {
        this.rewashTotal = rewashTotal;
    }

    public int getRepairsTotal() {
        return repairsTotal;
    }

    public void setRepairsTotal(int repairsTotal) {
        this.repairsTotal = repairsTotal;
    }

    public long getReplacementWorkOrderID() {
        return replacementWorkOrderID;
    }

    public void setReplacementWorkOrderID(long replacementWorkOrderID) {
        this.replacementWorkOrderID = replacementWorkOrderID;
    }

    public long getSubstituteProductID() {
        return substituteProductID;
    }

    public void setSubstituteProductID(long substituteProductID) {
        this.substituteProductID = substituteProductID;
    }

    public long getSubstituteSizeDefinitionID() {
        return substituteSizeDefinitionID;
    }

    public void setSubstituteSizeDefinitionID(long substituteSizeDefinitionID) {
        this.substituteSizeDefinitionID = substituteSizeDefinitionID;
    }

    public double getResidualValue() {
        return residualValue;
    }

    public void setResidualValue(double residualValue) {
        this.residualValue = residualValue;
    }

    public double getResidualValueAmount() {
        return residualValueAmount;
    }

    public void setResidualValueAmount(double residualValueAmount) {
        this.residualValueAmount = residualValueAmount;
    }

    public int getStartRentFrom() {
        return startRentFrom;
    }

    public void setStartRentFrom(int startRentFrom) {
        this.startRentFrom = startRentFrom;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public int getProductTypeOfMerchandise() {
        return productTypeOfMerchandise;
    }

    public void setProductTypeOfMerchandise(int productTypeOfMerchandise) {
        this.productTypeOfMerchandise = productTypeOfMerchandise;
    }

    public int getProductMaxWashes() {
        return productMaxWashes;
    }

    public void setProductMaxWashes(int productMaxWashes) {
        this.productMaxWashes = productMaxWashes;
    }

    public long getProductColorID() {
        return productColorID;
    }

    public void setProductColorID(long productColorID) {
        this.productColorID = productColorID;
    }

    public int getProductMaxRepairs() {
        return productMaxRepairs;
    }

    public void setProductMaxRepairs(int productMaxRepairs) {
        this.productMaxRepairs = productMaxRepairs;
    }

    public long getProductSupplierID() {
        return productSupplierID;
    }

    public void setProductSupplierID(long productSupplierID) {
        this.productSupplierID = productSupplierID;
    }

    public long getProductFabricID() {
        return productFabricID;
    }

    public void setProductFabricID(long productFabricID) {
        this.productFabricID = productFabricID;
    }

    public long getProductWashingProcessID() {
        return productWashingProcessID;
    }

    public void setProductWashingProcessID(long productWashingProcessID) {
        this.productWashingProcessID = productWashingProcessID;
    }

    public long getProductTreatmentCheckSchemeID() {
        return productTreatmentCheckSchemeID;
    }

    public void setProductTreatmentCheckSchemeID(long productTreatmentCheckSchemeID) {
        this.productTreatmentCheckSchemeID = productTreatmentCheckSchemeID;
    }

    public long getSizeDefinitionID() {
        return sizeDefinitionID;
    }

    public void setSizeDefinitionID(long sizeDefinitionID) {
        this.sizeDefinitionID = sizeDefinitionID;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getSizeDescription() {
        return sizeDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public String getFinishingMethodCode() {
        return finishingMethodCode;
    }

    public void setFinishingMethodCode(String finishingMethodCode) {
        this.finishingMethodCode = finishingMethodCode;
    }

    public String getFinishingMethodDescription() {
        return finishingMethodDescription;
    }

    public void setFinishingMethodDescription(String finishingMethodDescription) {
        this.finishingMethodDescription = finishingMethodDescription;
    }

    public String getFinishingMethodColor() {
        return finishingMethodColor;
    }

    public void setFinishingMethodColor(String finishingMethodColor) {
        this.finishingMethodColor = finishingMethodColor;
    }

    public UniqueItemRouteDTO getUniqueItemRoute() {
        return uniqueItemRoute;
    }

    /**
     * Stores the passed route object itself, so later changes to it show through
     * getUniqueItemRoute.
     */
    public void setUniqueItemRoute(UniqueItemRouteDTO uniqueItemRoute) {
        this.uniqueItemRoute = uniqueItemRoute;
    }

    public long getProductListPerCustomerID() {
        return productListPerCustomerID;
    }

    public void setProductListPerCustomerID(long productListPerCustomerID) {
        this.productListPerCustomerID = productListPerCustomerID;
    }

    public int getPlpcDelayedEvenExchange() {
        return plpcDelayedEvenExchange;
    }

    public void setPlpcDelayedEvenExchange(int plpcDelayedEvenExchange) {
        this.plpcDelayedEvenExchange = plpcDelayedEvenExchange;
    }

    /**
     * Returns the stored list itself, not a copy, and returns null if no list was ever set.
     */
    public List<UniqueItemFlagDTO> getUniqueItemFlagList() {
        return uniqueItemFlagList;
    }

    public void setUniqueItemFlagList(List<UniqueItemFlagDTO> uniqueItemFlagList) {
        this.uniqueItemFlagList = uniqueItemFlagList;
    }

    public long getLabelLayoutID() {
        return labelLayoutID;
    }

    public void setLabelLayoutID(long labelLayoutID) {
        this.labelLayoutID = labelLayoutID;
    }

    public boolean isCustomerOwnedGood() {
        return customerOwnedGood;
    }

    public void setCustomerOwnedGood(boolean customerOwnedGood) {
        this.customerOwnedGood = customerOwnedGood;
    }

    public long getReasonCodeID() {
        return reasonCodeID;
    }

    public void setReasonCodeID(long reasonCodeID) {
        this.reasonCodeID = reasonCodeID;
    }

}
