/*
 * Looks up validation info for a production customer number and prefers the entry for the
 * session's current business unit. It returns null when the lookup yields no entries; if no entry
 * matches the current unit, the first entry is returned.
 */
package obvatia.bl.customer;

import obvatia.bl.GenericService;
import obvatia.dal.applicationaccess.PDProductionCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ProductionCustomerValidationInfoDTO;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class ProductionCustomerValidationService extends GenericService{
    private PDProductionCustomer pdProductionCustomer;

    public ProductionCustomerValidationInfoDTO getProductionCustomerValidationInfo(long productionCustomerNumber)throws ServerArchipelException {
        List<ProductionCustomerValidationInfoDTO> productionCustomerValidationInfoList = pdProductionCustomer.getProductionCustomerValidationInfo(productionCustomerNumber);
        if (productionCustomerValidationInfoList.isEmpty()){
            return null;
        }
       // Example: entries for units 2 and 5 with current unit 5 return the unit-5 entry; with
       // current unit 9 the unit-2 entry is returned because it is first.
       return getProductionCustomerValidationInfoForCurrentBusinessUnit(productionCustomerValidationInfoList)
               .orElse(productionCustomerValidationInfoList.get(0));
    }

    /**
     * findFirst keeps list order, so when several entries share the current unit, the earliest one
     * wins.
     */
    private Optional<ProductionCustomerValidationInfoDTO> getProductionCustomerValidationInfoForCurrentBusinessUnit(List<ProductionCustomerValidationInfoDTO> productionCustomerValidationInfoList) {
        return productionCustomerValidationInfoList.stream()
                .filter(pc -> pc.getBusinessUnitID() == getSession().getCurrentBusinessUnit().getID())
                .findFirst();
    }
}
