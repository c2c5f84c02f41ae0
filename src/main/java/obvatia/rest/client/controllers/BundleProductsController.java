/*
 * Exposes bundle product lists to the client, choosing the PDProduct query from which request
 * parameter is present.
 */
package obvatia.rest.client.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.BundleProductDTO;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.ResourceAccessException;

@RestController
@RequestMapping("/client/bundleProducts")
@AbsTransactional
public class BundleProductsController implements GenericController {
	private PDProduct pdProduct;

	/**
	 * A value of -1, the default when a parameter is omitted, means absent. distributionPointID
	 * wins when both are given: for example, distributionPointID=7&containerID=9 returns the
	 * consumption point products for 7 and ignores 9. With neither present, a
	 * ResourceAccessException is thrown.
	 */
	@GetMapping()
	public List<BundleProductDTO> getBundleProducts(
			@RequestParam(defaultValue = "-1") long distributionPointID,
			@RequestParam(defaultValue = "-1") long containerID)
					throws ServerArchipelException {
		if (distributionPointID != -1) {
			return pdProduct.getProductsForConsumptionPoint(distributionPointID);
		} else if (containerID != -1) {
			return pdProduct.getBundleProductsQuantitiesForContainer(containerID);
		} else {
			throw new ResourceAccessException("Invalid Request!");
		}
	}

	/**
	 * Passes customerID to the query unchanged, including -1 when the parameter is omitted.
	 */
	@GetMapping("/customerOrGeneralPool")
	public List<BundleProductDTO> getBundleProductsForCustomerOrGeneralPool(@RequestParam(defaultValue = "-1") long customerID)
					throws ServerArchipelException {
		return pdProduct.getBundleProductsForCustomerOrGeneralPool(customerID);
	}
}
