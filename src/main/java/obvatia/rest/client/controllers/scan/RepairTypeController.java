/*
 * Answers repair-type queries for a customer and unique item: per-type service-charge counts, and
 * whether any repair types exist for the customer. Both go straight to the repair-type data layer.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDRepairType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.RepairTypeHistoryInfo;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/repairTypes")
@AbsTransactional
public class RepairTypeController implements GenericController {

    private PDRepairType pdRepairType;

    @GetMapping("/serviceCharges")
    public List<RepairTypeHistoryInfo> getServiceChargeRepairTypeCounts(@RequestParam long customerID, @RequestParam long uniqueItemID, @RequestParam long distributionPointID) throws ServerArchipelException {
        // Passes customer, unique item and distribution point IDs in the order they are received
        // and returns the history info list unchanged.
        return pdRepairType.getServiceChargeRepairTypeCounts(customerID, uniqueItemID, distributionPointID);
    }

    /**
     * All three IDs are required query parameters; the result is the boolean from the data layer's
     * existence check.
     */
    @GetMapping("/existsRepairTypesForCustomer")
    public boolean existsRepairTypesForCustomer(@RequestParam long customerID, @RequestParam long uniqueItemID, @RequestParam long distributionPointID) throws ServerArchipelException {
        return  pdRepairType.existsRepairTypesForCustomer(uniqueItemID, customerID);
    }
}
