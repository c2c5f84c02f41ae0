/*
 * Reads and deletes rows of PLANTDEPTPERCUSTACT through DbUtils with bound parameters. The delete
 * and the existence check use the same customer, activity and processing BU key, taken from a
 * CollectionForPlantDeptValidation. The department list is keyed by customer and activity only.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The plant departments per customer activity (table PLANTDEPTPERCUSTACT: CUSTOMER_ID, ACTIVITY_ID, PROCESSINGBU_ID, PLANTDEPARTMENT_ID). */
@Repository
public class PDPlantDeptPerCustAct {

    public void removePlantDeptsPerCustActConfig(CollectionForPlantDeptValidation ids) throws ServerArchipelException {
        // Removes every department row of the three-part key in one statement.
        DbUtils.update("delete from PLANTDEPTPERCUSTACT where CUSTOMER_ID = ? and ACTIVITY_ID = ? and PROCESSINGBU_ID = ?",
                ids.getCustomerID(), ids.getActivityID(), ids.getProcessingBuID());
    }

    public boolean existsPlantDeptPerCustAct(CollectionForPlantDeptValidation ids) throws ServerArchipelException {
        // True when at least one row carries all three key values.
        return !DbUtils.queryRows("select 1 from PLANTDEPTPERCUSTACT where CUSTOMER_ID = ? and ACTIVITY_ID = ? and PROCESSINGBU_ID = ?",
                ids.getCustomerID(), ids.getActivityID(), ids.getProcessingBuID()).isEmpty();
    }

    public List<PlantDepartment> getPlantDepartmentsPerCustAct(CustomerActivities customerActivity) throws ServerArchipelException {
        List<PlantDepartment> result = new ArrayList<>();
        // The processing BU is not part of this filter, so departments of every processing BU of
        // the customer activity are returned. Each is a PlantDepartment holding only its ID, in
        // ascending order; a department listed under two BUs appears twice.
        for (Long id : DbUtils.queryLongs("select PLANTDEPARTMENT_ID from PLANTDEPTPERCUSTACT where CUSTOMER_ID = ? and ACTIVITY_ID = ? order by PLANTDEPARTMENT_ID",
                customerActivity.getCustomer().getID(), customerActivity.getActivity().getID())) {
            result.add(new PlantDepartment(id));
        }
        return result;
    }
}
