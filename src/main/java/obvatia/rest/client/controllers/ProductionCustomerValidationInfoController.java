/*
 * Exposes a single GET that returns a production customer's validation info, as built by
 * productionCustomerValidationService, for a number given in the path.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.customer.ProductionCustomerValidationService;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ProductionCustomerValidationInfoDTO;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/productionCustomerValidationInfo")
@AbsTransactional
public class ProductionCustomerValidationInfoController implements GenericController {
	
	private ProductionCustomerValidationService productionCustomerValidationService;
		
	/**
	 * The number follows a literal prefix in the same path segment. For example,
	 * /client/productionCustomerValidationInfo/productionCustomerNumber:1042 binds 1042, and a
	 * non-numeric value fails conversion to long before the method runs.
	 */
	@GetMapping("/productionCustomerNumber:{productionCustomerNumber}")
	public ProductionCustomerValidationInfoDTO getProductionCustomerValidationInfo(@PathVariable long productionCustomerNumber) throws ServerArchipelException {
		return productionCustomerValidationService.getProductionCustomerValidationInfo(productionCustomerNumber);
	}
}
