/*
 * Answers read-only status queries over packing work: a summary per delivery day, route details
 * for a day, and a summary, customers, notes and products per route or per unrouted day. Every
 * endpoint delegates to pdPackingStatus. Dates arrive as long values and are turned into dates by
 * ABSDateUtilsJavaScript.fromLongToDate. Most parameters default to -1 to mean absent. The
 * route-or-date endpoints prefer a positive routeControlID, fall back to a positive deliveryDate
 * for notes not linked to a route, and otherwise return null or an empty list without querying.
 */
package obvatia.rest.client.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDPackingStatus;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.DeliveryDayInfo;
import obvatia.rest.client.entities.packingstatus.PackingStatusCustomerRouteDetails;
import obvatia.rest.client.entities.packingstatus.PackingStatusNotes;
import obvatia.rest.client.entities.packingstatus.PackingStatusProduct;
import obvatia.rest.client.entities.packingstatus.PackingStatusRouteDetails;
import obvatia.rest.controllers.GenericController;
import obvatia.util.ABSDateUtilsJavaScript;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/packingStatus")
@AbsTransactional
public class PackingStatusController implements GenericController {

	private PDPackingStatus pdPackingStatus;

	@GetMapping("/deliveryDays")
	public List<DeliveryDayInfo> getDeliveryDaysStatus() throws ServerArchipelException {
		return pdPackingStatus.getDeliveryDaysSummary();
	}

	@GetMapping("/routeDetailsPerDeliveryDay")
	public List<PackingStatusRouteDetails> getRouteDetailsPerDeliveryDay(@RequestParam long deliveryDate,
			@RequestParam boolean showCompletedRoutes) throws ServerArchipelException {
		return pdPackingStatus.getRouteDetailsPerDeliveryDay(ABSDateUtilsJavaScript.fromLongToDate(deliveryDate), showCompletedRoutes);
	}

	@GetMapping("/routeInfo")
	public PackingStatusRouteDetails getPackingNotesSummary(@RequestParam(defaultValue="-1") long deliveryDate,
			@RequestParam(defaultValue="-1") long routeControlID) throws ServerArchipelException {
		// A route control wins over a date when both are sent. A value of 0 counts as absent for
		// both, so routeControlID=0 with deliveryDate=0 returns null.
		if (routeControlID > 0) {
			return pdPackingStatus.getRouteSummary(routeControlID);
		}
		else if (deliveryDate > 0) {
			return pdPackingStatus.getPackingNotesNotLinkedToRouteSummary(ABSDateUtilsJavaScript.fromLongToDate(deliveryDate));
		}
		return null;
	}

	@GetMapping("/customerRouteDetails")
	public List<PackingStatusCustomerRouteDetails> getCustomerRouteDetails(@RequestParam(defaultValue="-1") long deliveryDate,
			@RequestParam(defaultValue="-1") long routeControlID, @RequestParam boolean showCompletedCustomers) throws ServerArchipelException {
		// The empty result needs both values negative. Otherwise deliveryDate is converted
		// whenever it is not exactly -1, so 0 is still converted, and routeControlID is passed on
		// even when it is -1.
		if (deliveryDate < 0 && routeControlID < 0) {
			return new ArrayList<PackingStatusCustomerRouteDetails>();
		}
		return pdPackingStatus.getCustomerRouteDetails(deliveryDate != -1 ? ABSDateUtilsJavaScript.fromLongToDate(deliveryDate) : null, routeControlID, showCompletedCustomers);
	}

	@GetMapping("/customerInfo")
	public PackingStatusCustomerRouteDetails getPackingStatusForCustomer(@RequestParam(defaultValue="-1") long deliveryDate,
			@RequestParam(defaultValue="-1") long routeControlID, @RequestParam long customerID,
			@RequestParam(defaultValue="-1") int stopNumber) throws ServerArchipelException {
		// There is no guard here: deliveryDate is converted even when left at its default -1, and
		// routeControlID and stopNumber are passed through as given. Only customerID is required.
		return pdPackingStatus.getPackingStatusForCustomer(ABSDateUtilsJavaScript.fromLongToDate(deliveryDate), routeControlID, customerID, stopNumber);
	}

	@GetMapping("/notesForCustomer")
	public List<PackingStatusNotes> getNotesForCustomerLevel(@RequestParam(defaultValue="-1") long deliveryDate,
			@RequestParam(defaultValue="-1") long routeControlID, @RequestParam(defaultValue="-1") long customerID,
			@RequestParam(defaultValue="-1") int stopNumber, @RequestParam(defaultValue="1") int noteStatus) throws ServerArchipelException {
		// A missing customer (default -1) or any negative ID gives an empty list without a query.
		// noteStatus defaults to 1 when not sent.
		if (customerID < 0) {
			return new ArrayList<PackingStatusNotes>();
		}
		// Route-attached notes need a positive route control (a stop number below zero: all the
		// customer's stops); otherwise the date decides, and with no date the list is empty.
		if (routeControlID > 0) {
			return pdPackingStatus.getNotesForCustomerAttachedToRouteControl(customerID, routeControlID, stopNumber, noteStatus);
		}
		else if (deliveryDate > 0) {
			return pdPackingStatus.getNotesForCustomerNotLinkedToRouteControl(ABSDateUtilsJavaScript.fromLongToDate(deliveryDate), customerID, noteStatus);
		}
		return new ArrayList<PackingStatusNotes>();
	}

	@GetMapping("/notesForRoute")
	public List<PackingStatusNotes> getNotesForRouteLevel(@RequestParam(defaultValue="-1") long deliveryDate,
			@RequestParam(defaultValue="-1") long routeControlID, @RequestParam(defaultValue="1") int noteStatus) throws ServerArchipelException {
		// Routing follows the same rule as the route summary, but with no positive route or date
		// the result is an empty list instead of null.
		if (routeControlID > 0) {
			return pdPackingStatus.getNotesForRouteAttachedToRouteControl(routeControlID, noteStatus);
		}
		else if (deliveryDate > 0) {
			return pdPackingStatus.getNotesForRouteNotLinkedToRouteControl(ABSDateUtilsJavaScript.fromLongToDate(deliveryDate), noteStatus);
		}
		return new ArrayList<PackingStatusNotes>();
	}

	@GetMapping("/products")
	public List<PackingStatusProduct> getProducts(@RequestParam(defaultValue="-1") int packingStatusLevel,
			@RequestParam(defaultValue="-1") long deliveryDate, @RequestParam(defaultValue="-1") long routeControlID,
			@RequestParam(defaultValue="-1") long customerID, @RequestParam(defaultValue="-1") int stopNumber,
			@RequestParam(defaultValue="1") int productStatus) throws ServerArchipelException {
		// Both the level and the date must be positive. routeControlID, customerID and stopNumber
		// are passed on even at -1, so the storage layer decides how they narrow the result for
		// each level.
		if (packingStatusLevel > 0 && deliveryDate > 0) {
			return pdPackingStatus.getProducts(packingStatusLevel, ABSDateUtilsJavaScript.fromLongToDate(deliveryDate), routeControlID, customerID,
					stopNumber, productStatus);
		}
		return new ArrayList<PackingStatusProduct>();
	}

}
