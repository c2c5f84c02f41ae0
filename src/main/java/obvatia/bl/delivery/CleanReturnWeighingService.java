/*
 * Builds the validation info for a container at clean-return weighing. It first reloads the
 * container's distribution point, then maps the container to a resource and overwrites the active
 * flags of the last distribution point and its department from the database. It then attaches the
 * last weighing transaction of type 4. When a customer is known, it adds whether the session's
 * business unit processes that customer and the first planned delivery date. When the container
 * has a current or last distribution point, it adds three packing-note flags. The reload must run
 * before mapping so the resource carries the reloaded point.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDWeighingTransaction;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.CleanReturnWeighingContainerValidationInfoDTO;
import obvatia.rest.client.entities.CustomerResource;
import obvatia.rest.client.mappers.ContainerMapper;
import obvatia.rest.client.mappers.CustomerMapper;
import obvatia.rest.client.mappers.DistributionPointMapper;
import obvatia.rest.client.mappers.WeighingTransactionMapper;
import obvatia.util.ABSDateUtilsJavaScript;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class CleanReturnWeighingService extends GenericService {

    private PDCustomer pdCustomer;
    private PDPackingNote pdPackingNote;
    private ContainerMapper containerMapper;
    private CustomerMapper customerMapper;
    private PDWeighingTransaction pdWeighingTransaction;
    private WeighingTransactionMapper weighingTransactionMapper;
    private PDDistributionPoint pdDistributionPoint;
    private PDUniqueItemRoute pdUniqueItemRoute;
    private DistributionPointMapper distributionPointMapper;

    public CleanReturnWeighingContainerValidationInfoDTO loadAdditionalDetails(Container container) throws ServerArchipelException {
        // Must precede the mapping below, which copies whatever distribution point the container
        // holds at that moment.
        loadDistributionPointDetailsOnContainer(container);

        CleanReturnWeighingContainerValidationInfoDTO cleanReturnValidationInfo = new CleanReturnWeighingContainerValidationInfoDTO();
        cleanReturnValidationInfo.setContainer(containerMapper.getResourceFromPO(container));

        // Active flags come from the ACTIVE column rather than the mapped values. The department
        // is checked only when the point exists.
        if(cleanReturnValidationInfo.getContainer().getLastDistributionPoint() != null){
            long distributionPointID = cleanReturnValidationInfo.getContainer().getLastDistributionPoint().getId();
            boolean isDistributionPointActive = isActive("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", distributionPointID);
            cleanReturnValidationInfo.getContainer().getLastDistributionPoint().setActive(isDistributionPointActive);

            if(cleanReturnValidationInfo.getContainer().getLastDistributionPoint().getDepartment() != null){
                long departmentID = cleanReturnValidationInfo.getContainer().getLastDistributionPoint().getDepartment().getId();
                boolean isDepartmentActive = isActive("DEPARTMENT", "DEPARTMENT_ID", departmentID);
                cleanReturnValidationInfo.getContainer().getLastDistributionPoint().getDepartment().setActive(isDepartmentActive);
            }
        }

        // Only transaction type 4 is searched; the value is passed as it stands.
        List<Integer> weighingTransactionTypeList = List.of(4);
        WeighingTransaction lastWeighingTransactionForContainer = pdWeighingTransaction.getLastWeighingTransactionForContainer(container.getID(), weighingTransactionTypeList);
        cleanReturnValidationInfo.setLastWeighingTransaction(weighingTransactionMapper.getResourceFromPO(lastWeighingTransactionForContainer));

        // The container's own customer is preferred. Otherwise the customer of the last
        // distribution point's department is used, which the helper has checked is non-null along
        // the whole chain.
        if (cleanReturnValidationInfo.getContainer().getCustomer() != null || isLastDistributionPointCustomerDefined(cleanReturnValidationInfo)) {
            CustomerResource customerResource = cleanReturnValidationInfo.getContainer().getCustomer() != null ? cleanReturnValidationInfo.getContainer().getCustomer() : cleanReturnValidationInfo.getContainer().getLastDistributionPoint().getDepartment().getCustomer();
            Customer customer = customerMapper.getPOFromResource(customerResource);
            // Checked against the business unit of the current session.
            cleanReturnValidationInfo.setCustomerProcessedByBU(pdCustomer.isCustomerDefaultOrProcessedBusinessUnit(
                    customer.getID(), getSession().getCurrentBusinessUnit().getID()));
            // The planned date is converted to a long via fromDateToLong before it is set on the
            // DTO.
            cleanReturnValidationInfo.setFirstDeliveryDate(ABSDateUtilsJavaScript.fromDateToLong(
                    getCustomerFirstDeliveryDate(cleanReturnValidationInfo, customer)));
        }

        // The current distribution point is preferred over the last one for the packing-note
        // query.
        if (container.getDistributionPoint() != null || container.getLastDistributionPoint() != null) {
            long distributionPointID = container.getDistributionPoint() != null ? container.getDistributionPoint().getID() : container.getLastDistributionPoint().getID();
            // Only the three flags below are copied from the returned DTO; the rest of it is
            // ignored.
            CleanReturnWeighingContainerValidationInfoDTO cleanReturnWeighingContainerValidationInfo = pdPackingNote.loadDetailsForCleanReturnWeighingContainerValidation(container.getID(), distributionPointID);
            cleanReturnValidationInfo.setContainerLinkedToAProcessedPackingNote(cleanReturnWeighingContainerValidationInfo.isContainerLinkedToAProcessedPackingNote());
            cleanReturnValidationInfo.setTheoreticalWeightDefinedForAllProducts(cleanReturnWeighingContainerValidationInfo.isTheoreticalWeightDefinedForAllProducts());
            cleanReturnValidationInfo.setWeighingCategoryDefinedForAllProducts(cleanReturnWeighingContainerValidationInfo.isWeighingCategoryDefinedForAllProducts());
        }

        return cleanReturnValidationInfo;
    }

    /**
     * Uses the container's distribution point, else its last one; with neither, a fresh
     * DistributionPoint with its default ID is passed on.
     */
    private java.sql.Date getCustomerFirstDeliveryDate(CleanReturnWeighingContainerValidationInfoDTO cleanReturnValidationInfo, Customer customer) throws ServerArchipelException{
        DistributionPoint distributionPoint = new DistributionPoint();
        if(cleanReturnValidationInfo.getContainer().getDistributionPoint() != null) {
            distributionPoint = distributionPointMapper.getPOFromResource(cleanReturnValidationInfo.getContainer().getDistributionPoint());
        }else if(cleanReturnValidationInfo.getContainer().getLastDistributionPoint() != null){
            distributionPoint = distributionPointMapper.getPOFromResource(cleanReturnValidationInfo.getContainer().getLastDistributionPoint());
        }
        long deliveryPointID = pdDistributionPoint.getDeliveryPointForDistributionPoint(distributionPoint.getID());
        // The department ID falls back to -1L when the point has no department; the other literal
        // arguments are passed as they stand.
        UniqueItemRoute uir = pdUniqueItemRoute.determineDeliveryDateRouteSoil(getSession().getCurrentPlantID(), customer.getID(),
                deliveryPointID, distributionPoint.getDepartment() != null ? distributionPoint.getDepartment().getID() : -1L,
                1, java.sql.Date.valueOf(LocalDate.now()), -1L, distributionPoint.getID(), "N");
        // The planned out date of the route found for today becomes the customer's first delivery
        // date.
        return uir.getPlannedOutDate();
    }

    private void loadDistributionPointDetailsOnContainer(Container container) throws ServerArchipelException {
        // Only points with a department are reloaded; a point without one stays on the container
        // as loaded.
        if(container.getDistributionPoint() != null && container.getDistributionPoint().getDepartment() != null){
            DistributionPoint distributionPoint = pdDistributionPoint.getDistributionPointForCleanReturnWeighing(container.getDistributionPoint().getID());
            container.setDistributionPoint(distributionPoint);
        }
    }

    private static boolean isLastDistributionPointCustomerDefined(CleanReturnWeighingContainerValidationInfoDTO cleanReturnValidationInfo) {
        // Walks the chain last distribution point, department, customer so the fallback on the
        // caller's customer line never dereferences null.
        return cleanReturnValidationInfo.getContainer().getLastDistributionPoint() != null && cleanReturnValidationInfo.getContainer().getLastDistributionPoint().getDepartment() != null && cleanReturnValidationInfo.getContainer().getLastDistributionPoint().getDepartment().getCustomer() != null;
    }

    /**
     * Reads the ACTIVE column of the row whose ID field equals idValue and returns true only for
     * exactly "Y". On ServerArchipelException it logs through handleWithLogOnly and returns false,
     * so a failed lookup reads as inactive.
     */
    private static boolean isActive(String tableName, String idFieldName, long idValue) {
        try {
            return "Y".equals(HelperService.getObjectByCode(tableName, "ACTIVE", 1, new String[]{ idFieldName }, new Object[]{ idValue }));
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return false;
        }
    }
}
