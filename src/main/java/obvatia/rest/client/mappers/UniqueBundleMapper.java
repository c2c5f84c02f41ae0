/*
 * Converts between the UniqueBundle business object and the UniqueBundleResource sent to REST
 * clients, in both directions. Simple fields are copied as they are, and nested objects are handed
 * to the injected per-type mappers. A few references travel as plain IDs, with -1 meaning none.
 * Status and reason code are linked through status IDs looked up in the AppServerCache, so a
 * client may send either one. Converting inbound needs a current server session, because it reads
 * the current business unit and, on error, the session locale.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartmentMachine;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueBundleReasonCode;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.applicationaccess.PDProductionCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.scan.UniqueBundleResource;
import obvatia.util.ABSDateUtilsJavaScript;
import obvatia.util.ABSResourceBundle;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UniqueBundleMapper implements GenericMapper<UniqueBundleResource, UniqueBundle> {

    /**
     * Fills every resource field from the bundle. The reason code is not a bundle field; it is
     * derived from the bundle's status by getReasonCodeFromStatus.
     */
    @Override
    public void updateResourceFromPO(UniqueBundleResource uniqueBundleResource, UniqueBundle uniqueBundle) throws ServerArchipelException {
        uniqueBundleResource.setPrimaryID(uniqueBundle.getPrimaryID());
        uniqueBundleResource.setProduct(productMapper.getResourceFromPO(uniqueBundle.getProduct()));
        // Here -1 stands for no product, just as -1 marks a missing machine and distribution point
        // below.
        uniqueBundleResource.setProductTheoreticalWeight(uniqueBundle.getProduct() != null ? uniqueBundle.getProduct().getTheoreticalWeight() : -1);
        uniqueBundleResource.setSizeDefinition(sizeDefinitionMapper.getResourceFromPO(uniqueBundle.getSizeDefinition()));
        uniqueBundleResource.setFinishingMethod(finishingMethodMapper.getResourceFromPO(uniqueBundle.getFinishingMethod()));
        uniqueBundleResource.setQuantity(uniqueBundle.getQuantity());
        uniqueBundleResource.setMaxQuantity(uniqueBundle.getMaxQuantity());
        uniqueBundleResource.setCustomerOwned(uniqueBundle.isCustomerOwned());
        uniqueBundleResource.setReasonCode(getReasonCodeFromStatus(uniqueBundle.getStatus()));
        uniqueBundleResource.setNewItem(uniqueBundle.isNewItem());
        // The machine travels only as its ID, with -1 for none; the inbound method treats any ID
        // of 0 or less as absent.
        uniqueBundleResource.setPlantDepartmentMachineID(uniqueBundle.getPlantDepartmentMachine() != null ? uniqueBundle.getPlantDepartmentMachine().getID() : -1);
        uniqueBundleResource.setStatus(statusMapper.getResourceFromPO(uniqueBundle.getStatus()));
        uniqueBundleResource.setStay(stayMapper.getResourceFromPO(uniqueBundle.getStay()));
        uniqueBundleResource.setBusinessUnit(businessUnitMapper.getResourceFromPO(uniqueBundle.getBusinessUnit()));
        uniqueBundleResource.setCustomer(customerMapper.getResourceFromPO(uniqueBundle.getCustomer()));
        // Only the distribution point's ID is sent, with -1 for none, while the customer is mapped
        // in full separately.
        uniqueBundleResource.setDistributionPointID(uniqueBundle.getDistributionPoint() != null ? uniqueBundle.getDistributionPoint().getID() : -1);
        uniqueBundleResource.setBundleValidated(uniqueBundle.getBundleValidated());
        uniqueBundleResource.setOutscanDate(ABSDateUtilsJavaScript.fromDateToLong(uniqueBundle.getOutscanDate()));
        uniqueBundleResource.setDeliveryNoteNumber(uniqueBundle.getDeliveryNoteNumber());
        uniqueBundleResource.setContentsType(uniqueBundle.getContentsType());
        uniqueBundleResource.setExpirationDate(ABSDateUtilsJavaScript.fromDateToLong(uniqueBundle.getExpirationDate()));
        uniqueBundleResource.setCreationDate(ABSDateUtilsJavaScript.fromDateToLong(uniqueBundle.getCreationDate()));

        uniqueBundleResource.setSystemUserID(uniqueBundle.getSystemUserID());
        uniqueBundleResource.setTimestamp(uniqueBundle.getTimestamp());
    }

    /**
     * Overwrites the bundle from the resource. References sent as IDs become new objects holding
     * only that ID, not loaded records. Status comes from the resource's status when present, and
     * otherwise from its reason code. A positive internal customer number overrides the resource's
     * customer and distribution point. Throws ServerArchipelException when that number matches no
     * distribution point.
     */
    @Override
    public void updatePOFromResource(UniqueBundle uniqueBundle, UniqueBundleResource uniqueBundleResource) throws ServerArchipelException {
        uniqueBundle.setPrimaryID(uniqueBundleResource.getPrimaryID());
        uniqueBundle.setProduct(productMapper.getPOFromResource(uniqueBundleResource.getProduct()));
        // The theoretical weight is copied onto the mapped product only when there is one; without
        // a product the weight is ignored.
        if (uniqueBundle.getProduct() != null) {
            uniqueBundle.getProduct().setTheoreticalWeight(uniqueBundleResource.getProductTheoreticalWeight());
        }
        uniqueBundle.setSizeDefinition(sizeDefinitionMapper.getPOFromResource(uniqueBundleResource.getSizeDefinition()));
        uniqueBundle.setFinishingMethod(finishingMethodMapper.getPOFromResource(uniqueBundleResource.getFinishingMethod()));
        uniqueBundle.setQuantity(uniqueBundleResource.getQuantity());
        uniqueBundle.setMaxQuantity(uniqueBundleResource.getMaxQuantity());
        uniqueBundle.setCustomerOwned(uniqueBundleResource.isCustomerOwned());
        uniqueBundle.setNewItem(uniqueBundleResource.isNewItem());
        // An ID of 0 or less leaves the bundle's current machine as it is rather than clearing it.
        // The same holds below for the distribution point and for a null customer.
        if (uniqueBundleResource.getPlantDepartmentMachineID() > 0) {
            uniqueBundle.setPlantDepartmentMachine(new PlantDepartmentMachine(uniqueBundleResource.getPlantDepartmentMachineID()));
        }
        // Example: a resource with no status and reason code REWASH gets the status the cache
        // returns for "BN"/"14". With no status and no reason code, it gets the "BN"/"10" status.
        if (uniqueBundleResource.getStatus() != null) {
            uniqueBundle.setStatus(statusMapper.getPOFromResource(uniqueBundleResource.getStatus()));
        } else {
            uniqueBundle.setStatus(getUniqueBundleStatusFromReasonCode(uniqueBundleResource.getReasonCode()));
        }
        uniqueBundle.setStay(stayMapper.getPOFromResource(uniqueBundleResource.getStay()));
        uniqueBundle.setBusinessUnit(businessUnitMapper.getPOFromResource(uniqueBundleResource.getBusinessUnit()));
        // The current business unit is read only to put its code in the error message thrown
        // below.
        BusinessUnit businessUnit = ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit();
        if (uniqueBundleResource.getInternalCustomerNumber() > 0) {
            // A positive internal customer number wins over any customer or distribution point in
            // the resource: the point is looked up, and the customer is taken from that point's
            // department.
            DistributionPoint distributionPoint = pdProductionCustomer.getDistributionPointForInternalCustomerNo(uniqueBundleResource.getInternalCustomerNumber());
            if (distributionPoint == null) {
                // The message is localized with the session locale and formatted with two
                // arguments: the internal customer number and the business unit code.
                ABSResourceBundle res = ABSResourceBundle.getBundle("Scan_Res", ServerSessionMgr.getCurrentSession().getLocale());
                throw new ServerArchipelException(MessageFormat.format(res.getString("msgCannotFindDPForInternalCustomerNo"), uniqueBundleResource.getInternalCustomerNumber(), businessUnit.getCode()));
            }
            uniqueBundle.setDistributionPoint(distributionPoint);
            uniqueBundle.setCustomer(distributionPoint.getDepartment().getCustomer());
        } else {
            if (uniqueBundleResource.getCustomer() != null) {
                uniqueBundle.setCustomer(customerMapper.getPOFromResource(uniqueBundleResource.getCustomer()));
            }
            if (uniqueBundleResource.getDistributionPointID() > 0) {
                uniqueBundle.setDistributionPoint(new DistributionPoint(uniqueBundleResource.getDistributionPointID()));
            }
        }
        uniqueBundle.setBundleValidated(uniqueBundleResource.getBundleValidated());
        uniqueBundle.setOutscanDate(ABSDateUtilsJavaScript.fromLongToDate(uniqueBundleResource.getOutscanDate()));
        uniqueBundle.setDeliveryNoteNumber(uniqueBundleResource.getDeliveryNoteNumber());
        uniqueBundle.setContentsType(uniqueBundleResource.getContentsType());
        uniqueBundle.setExpirationDate(ABSDateUtilsJavaScript.fromLongToDate(uniqueBundleResource.getExpirationDate()));
        uniqueBundle.setCreationDate(ABSDateUtilsJavaScript.fromLongToDate(uniqueBundleResource.getCreationDate()));

        uniqueBundle.setSystemUserID(uniqueBundleResource.getSystemUserID());
        uniqueBundle.setTimestamp(uniqueBundleResource.getTimestamp());
    }

    /**
     * Maps a client reason code to a status. A null code gives the "BN"/"10" status, and REPAIR,
     * REWASH and RAG give "BN" codes "12", "14" and "16". Any other enum value gives null, which
     * the caller stores as the bundle status. Status IDs are looked up with the server's default
     * locale, not the session locale.
     */
    private Status getUniqueBundleStatusFromReasonCode(UniqueBundleReasonCode reasonCode)
            throws ServerArchipelException {
        if (reasonCode == null) {
            return new Status(this.appServerCache.getStatusID("BN", "10", Locale.getDefault()));
        }
        Status status;
        switch (reasonCode) {
            case REPAIR:
                status = new Status(this.appServerCache.getStatusID("BN", "12", Locale.getDefault()));
                break;
            case REWASH:
                status = new Status(this.appServerCache.getStatusID("BN", "14", Locale.getDefault()));
                break;
            case RAG:
                status = new Status(this.appServerCache.getStatusID("BN", "16", Locale.getDefault()));
                break;
            default:
                status = null;
        }
        return status;
    }

    /**
     * Inverse of the switch above for the three reason codes: the status ID is matched against the
     * IDs the cache returns for "BN" codes "12", "14" and "16". Any other status maps back to
     * null, including the "BN"/"10" one chosen for a null reason code, so a null code round-trips.
     * The map is rebuilt on every call, at the cost of three cache lookups.
     */
    private UniqueBundleReasonCode getReasonCodeFromStatus(Status status)
            throws ServerArchipelException {
        if (status == null) {
            return null;
        }
        Map<Long, UniqueBundleReasonCode> statuses = new HashMap<>(3);
        statuses.put(this.appServerCache.getStatusID("BN", "12", Locale.getDefault()), UniqueBundleReasonCode.REPAIR);
        statuses.put(this.appServerCache.getStatusID("BN", "14", Locale.getDefault()), UniqueBundleReasonCode.REWASH);
        statuses.put(this.appServerCache.getStatusID("BN", "16", Locale.getDefault()), UniqueBundleReasonCode.RAG);
        return statuses.getOrDefault(status.getID(), null);
    }

    // region Dependencies
    @Autowired private PDProductionCustomer pdProductionCustomer;
    /**
     * Resolves the "BN" status codes to status IDs for both reason-code conversions.
     */
    @Autowired private AppServerCache appServerCache;
    @Autowired private StatusMapper statusMapper;
    @Autowired private StayMapper stayMapper;
    @Autowired private BusinessUnitMapper businessUnitMapper;
    @Autowired private ProductMapper productMapper;
    @Autowired private SizeDefinitionMapper sizeDefinitionMapper;
    @Autowired private FinishingMethodMapper finishingMethodMapper;
    @Autowired private CustomerMapper customerMapper;
    // endregion

}
