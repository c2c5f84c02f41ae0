/*
 * Answers two read-only delivery queries under /client/customerDeliverySchemes: the delivery
 * schemes for a customer and department, and the delivery info for a packing note on a chosen
 * date. The first reads from PDRouteStop and maps the results with LoadActions.NO_ACTION. The
 * second converts the date and returns the PDUniqueItemRoute DTO without mapping it.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.PackingNoteDeliveryInfoDTO;
import obvatia.rest.client.entities.CustomerDeliverySchemeResource;
import obvatia.rest.client.mappers.CustomerDeliverySchemeMapper;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.controllers.GenericController;
import obvatia.util.ABSDateUtilsJavaScript;

import java.sql.Date;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/customerDeliverySchemes")
@AbsTransactional
public class CustomerDeliverySchemesController implements GenericController
{
	private CustomerDeliverySchemeMapper customerDeliverySchemesMapper;
	private PDRouteStop pdRouteStop;
	private PDUniqueItemRoute pdUniqueItemRoute;

	@GetMapping()
	public List<CustomerDeliverySchemeResource> getDeliveryDates(@RequestParam(name = "customerID") long customerID, @RequestParam(name = "departmentID", defaultValue = "-1") long departmentID) throws ServerArchipelException
	{
		// departmentID is optional and defaults to -1, which is forwarded to the DAO unchanged.
		List<CustomerDeliveryScheme> customerDeliverySchemeList = pdRouteStop.getCustomerAndDeliverySchemesForDateField(customerID, departmentID);
		return customerDeliverySchemesMapper.getResourcesFromPersistentObjects(customerDeliverySchemeList, LoadActions.NO_ACTION);
	}

	@GetMapping("/nextDeliveryDate")
	public PackingNoteDeliveryInfoDTO getPackingNoteDeliveryInfo(@RequestParam long customerID, @RequestParam long departmentID, @RequestParam long distributionPointID, @RequestParam long deliveryDate, @RequestParam long deliveryPointID) throws ServerArchipelException
	{
		// deliveryDate arrives as a long and is converted to java.sql.Date before the lookup.
		Date selectedDate = ABSDateUtilsJavaScript.fromLongToDate(deliveryDate);
		// The DAO takes distributionPointID before departmentID, the reverse of this method's
		// parameter order, and a fixed 1 as its fourth argument.
		return pdUniqueItemRoute.getPackingNoteDeliveryInfo(customerID, distributionPointID, departmentID, 1, selectedDate, deliveryPointID);
	}
}
