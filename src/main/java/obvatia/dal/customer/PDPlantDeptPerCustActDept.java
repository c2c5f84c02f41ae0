/*
 * Deletes all PLANTDEPTPERCUSTACTDEPT rows of one customer, activity and processing BU in a single
 * statement. The key is taken from a CollectionForPlantDeptValidation and bound as parameters.
 */
package obvatia.dal.customer;

import obvatia.dal.DbUtils;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The plant departments per customer activity and department (table PLANTDEPTPERCUSTACTDEPT). */
@Repository
public class PDPlantDeptPerCustActDept {

    public void removePlantDeptsPerCustActDeptConfig(CollectionForPlantDeptValidation ids) throws ServerArchipelException {
        DbUtils.update("delete from PLANTDEPTPERCUSTACTDEPT where CUSTOMER_ID = ? and ACTIVITY_ID = ? and PROCESSINGBU_ID = ?",
                ids.getCustomerID(), ids.getActivityID(), ids.getProcessingBuID());
    }
}
