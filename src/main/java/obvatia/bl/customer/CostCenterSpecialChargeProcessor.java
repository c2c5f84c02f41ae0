/*
 * Replaces the stored special charges of one cost centre: it removes every charge the data layer
 * returns for it, creates each given charge linked to ID-only cost centre and customer objects,
 * and returns the list read back.
 */
package obvatia.bl.customer;

import java.util.List;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.dal.customer.PDCostCenterSpecialCharge;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/** Stores the special charges of a cost centre: the given ones replace those it had. */
@Service
public class CostCenterSpecialChargeProcessor extends GenericService {

    public List<CostCenterSpecialCharge> storeAllCostCenterSpecialCharges(long costCenterID, long customerID, List<CostCenterSpecialCharge> specialCharges)
            throws ServerArchipelException {
        PDCostCenterSpecialCharge pd = Main.getBean(PDCostCenterSpecialCharge.class);
        for (CostCenterSpecialCharge existing : pd.getCostCenterSpecialCharges(costCenterID)) {
            // A stored entry that has no special charge is removed with ID -1.
            pd.removeCostCenterSpecialCharge(costCenterID, customerID, existing.getSpecialCharge() == null ? -1 : existing.getSpecialCharge().getID());
        }
        for (CostCenterSpecialCharge charge : specialCharges) {
            // Overwrites any cost centre or customer already on the given objects, so the caller's
            // list is changed in place.
            charge.setCostCenter(new CostCenter(costCenterID));
            charge.setCustomer(new Customer(customerID));
            pd.create(charge);
        }
        return pd.getCostCenterSpecialCharges(costCenterID);
    }
}
