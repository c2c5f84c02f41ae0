/*
 * generateFromDeliveryScans first resolves the customers, route controls, business units, status
 * and selected scan IDs once. For every customer and route control pair, it asks
 * getDistinctDistributionPoints for the points that have open scans. For each point it builds a
 * PackingNote, stores it through pdPackingNote and passes the new ID to
 * deliveryScansToPNProcessor. Every query filters on DELIVERYSCAN rows whose PACKINGNOTE_ID is
 * null, so scans already on a note are not picked up again.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.DbUtils;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Generates delivery notes (packing notes) from the delivery scans that are on no note yet: one note per distribution point with
 * open scans (of the selected delivery scans only, when given), of the delivery date and business units of the generation parameters, the scans put on it by the
 * DeliveryScansToPNProcessor. Finalized notes get the printed status (20), the others stay generated (10).
 */
@Service
public class DeliveryNoteGenerator extends GenericService {

	private PropertiesChecked properties;
	/**
	 * Stores a new note. Its create returns the ID that the scans are then linked to.
	 */
	private PDPackingNote pdPackingNote;
	/**
	 * Fills each new note from its distribution point's open scans.
	 */
	private DeliveryScansToPNProcessor deliveryScansToPNProcessor;

	public void initialize(PropertiesChecked properties) {
		this.properties = properties;
	}

	/**
	 * Builds an SQL IN condition with the IDs written into the text instead of placeholders, so it
	 * adds nothing to the parameter list. A null or empty list gives "" and no restriction. For
	 * example, IDs 4 and 9 for D.DEPARTMENT_ID give " and D.DEPARTMENT_ID in (4, 9)".
	 */
	private static String inList(String column, List<? extends obvatia.bl.PersistentObject> links) {
		if (links == null || links.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder(" and " + column + " in (");
		for (int i = 0; i < links.size(); i++) {
			sb.append(i > 0 ? ", " : "").append(links.get(i).getID());
		}
		return sb.append(')').toString();
	}

	/** The distribution points of the customer with delivery scans on no note (of the route control, departments, distribution points and business unit, when given). */
	public List<DistributionPoint> getDistinctDistributionPoints(long customerID, Date deliveryDate, long routeControlID,
			Map<Long, List<DeliveryPoint>> customerDeliveryPointsToBeProcessed, List<DepartmentLink> departments, List<? extends obvatia.bl.PersistentObject> distributionPoints,
			long processingBusinessUnitID) throws ServerArchipelException {
		// A null scan ID list means every open scan of the customer counts.
		return getDistinctDistributionPoints(customerID, deliveryDate, routeControlID, customerDeliveryPointsToBeProcessed, departments, distributionPoints,
				processingBusinessUnitID, null);
	}

	/** The distribution points as above, of the selected delivery scans only when their IDs are given. */
	public List<DistributionPoint> getDistinctDistributionPoints(long customerID, Date deliveryDate, long routeControlID,
			Map<Long, List<DeliveryPoint>> customerDeliveryPointsToBeProcessed, List<DepartmentLink> departments, List<? extends obvatia.bl.PersistentObject> distributionPoints,
			long processingBusinessUnitID, List<Long> deliveryScanIDs) throws ServerArchipelException {
		List<DistributionPoint> result = new ArrayList<>();
		// Parameters follow the placeholders in order: the customer, the route control twice, the
		// business unit twice, and then any selected scan IDs, which withSelectedScans appends to
		// match selectedScans at the end of the text. A route control or business unit of 0 or
		// below switches its filter off. The order by 1 returns the points by ascending ID.
		for (Long id : DbUtils.queryLongs("select distinct DS.DISTRIBUTIONPOINT_LINK_ID from DELIVERYSCAN DS, DISTRIBUTIONPOINT DP, DEPARTMENT D"
				+ " where DP.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and DS.PACKINGNOTE_ID is null and D.CUSTOMER_ID = ?"
				+ " and (? <= 0 or DS.ROUTECONTROL_ID = ?) and (? <= 0 or DS.BUSINESSUNIT_ID = ?)" + inList("D.DEPARTMENT_ID", departments)
				+ inList("DP.DISTRIBUTIONPOINT_ID", distributionPoints) + DeliveryScansToPNProcessor.selectedScans(deliveryScanIDs) + " order by 1",
				DeliveryScansToPNProcessor.withSelectedScans(deliveryScanIDs, customerID, routeControlID, routeControlID, processingBusinessUnitID, processingBusinessUnitID))) {
			DistributionPoint dp = new DistributionPoint(id);
			// Looks up each point's department separately. When the -1 default comes back, the
			// point gets Department(-1).
			dp.setDepartment(new Department(DbUtils.queryLong(-1, "select DEPARTMENT_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?", id)));
			result.add(dp);
		}
		return result;
	}

	/**
	 * The notes made (PackingNote) followed by the errors (String) of the generation for the customers (all with open scans when none
	 * are given) and their route controls.
	 */
	public List<Object> generateFromDeliveryScans(ProxyCallbackProgressListenerWithLogger progress, List<?> routeControls, List<CustomerLink> customers,
			List<DepartmentLink> departments, List<DistributionPointLink> distributionPoints, List<DeliveryScan> deliveryScans, int deliveryDateSelectionMode,
			boolean finalizePackingNotes, int plantDepartmentSelection, Map<Long, List<DeliveryPoint>> customerDeliveryPointsToBeProcessed,
			Map<Long, Map<Long, List<Long>>> deliveryPointsPerCustomer, long batchID, List<DTONumber> shipmentListIDs, String dialogCode,
			DeliveryNoteForDeliveryNoteGeneration notePO, PackingNoteLineForDeliveryNoteGeneration linePO) throws ServerArchipelException {
		List<Object> notes = new ArrayList<>();
		List<Object> errors = new ArrayList<>();
		List<Long> customerIDs = new ArrayList<>();
		// With no customers given, every customer with any open scan is taken, before any route,
		// department or point filter applies.
		if (customers == null || customers.isEmpty()) {
			customerIDs.addAll(DbUtils.queryLongs("select distinct D.CUSTOMER_ID from DELIVERYSCAN DS, DISTRIBUTIONPOINT DP, DEPARTMENT D"
					+ " where DP.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and DS.PACKINGNOTE_ID is null"));
		} else {
			customers.forEach(c -> customerIDs.add(c.getID()));
		}
		List<Long> routeControlIDs = new ArrayList<>();
		if (routeControls == null || routeControls.isEmpty()) {
			// A single -1 stands for no route control. It turns the route filter off and leaves
			// the note without a route control.
			routeControlIDs.add(-1L);
		} else {
			routeControls.forEach(rc -> routeControlIDs.add(((RouteControl) rc).getID()));
		}
		// A null buDto gives -1 for both units, so the business unit filter is off and the notes
		// get no business unit.
		long processingBU = notePO.getBuDto() != null ? notePO.getBuDto().getProcessingBusinessUnitID() : -1;
		long internalBU = notePO.getBuDto() != null ? notePO.getBuDto().getInternalBusinessUnitId() : -1;
		// Looks up the status by code "20" when finalizing and "10" otherwise. If the -1 default
		// comes back, the note gets no status.
		long statusID = DbUtils.queryLong(-1, "select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = ?", finalizePackingNotes ? "20" : "10");
		// the selected scans (the garment delivery notes hand in scans without ID that only carry dispatch cards)
		List<Long> scanIDs = new ArrayList<>();
		if (deliveryScans != null) {
			// Scans with an ID of 0 or below are dropped. If that leaves the list empty, no scan
			// restriction applies and all open scans of each point are used.
			deliveryScans.stream().filter(ds -> ds.getID() > 0).forEach(ds -> scanIDs.add(ds.getID()));
		}
		for (long customerID : customerIDs) {
			// Points are fetched again for each route control, so one point can get a separate
			// note per route control.
			for (long routeControlID : routeControlIDs) {
				for (DistributionPoint dp : getDistinctDistributionPoints(customerID, notePO.getDeliveryDate(), routeControlID, customerDeliveryPointsToBeProcessed,
						departments, distributionPoints, processingBU, scanIDs)) {
					try {
						PackingNote pn = new PackingNote();
						pn.setCustomer(new Customer(customerID));
						pn.setDistributionPoint(dp);
						pn.setDepartment(dp.getDepartment());
						pn.setDeliveryDate(notePO.getDeliveryDate());
						pn.setProcessBU(processingBU > 0 ? new BusinessUnit(processingBU) : null);
						pn.setInternalProcessingBU(internalBU > 0 ? new BusinessUnit(internalBU) : null);
						pn.setPlantDepartment(linePO != null && linePO.getProcessingPlantDepartmentID() > 0 ? new PlantDepartment(linePO.getProcessingPlantDepartmentID()) : null);
						pn.setEmployee(notePO.getEmployeeID() > 0 ? new Employee(notePO.getEmployeeID()) : null);
						pn.setRouteControl(routeControlID > 0 ? new RouteControl(routeControlID) : null);
						pn.setStatus(statusID > 0 ? new Status(statusID) : null);
						// The next number is the current maximum plus 1. A maximum of 1200 gives
						// 1201, and when the 0 default comes back the number is 1.
						pn.setNoteNumber(DbUtils.queryLong(0, "select max(NOTENUMBER) from PACKINGNOTE") + 1);
						pn.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
						// The note is stored first, because the scans are linked to its new ID.
						pn.setID(pdPackingNote.create(pn));
						// No delivery point or invoice unit is passed (-1), and without linePO no
						// plant department is passed either, so those filters stay off.
						deliveryScansToPNProcessor.addScansToDeliveryNote(pn.getID(), processingBU, dp.getID(), -1L, routeControlID,
								linePO != null ? linePO.getProcessingPlantDepartmentID() : -1L, internalBU, -1L, scanIDs);
						notes.add(pn);
						if (progress != null) {
							progress.addProcessedObject(pn);
						}
					} catch (ServerArchipelException e) {
						// The error names the customer and point, as in "12/345: message", and the
						// remaining points are still processed.
						errors.add(customerID + "/" + dp.getID() + ": " + e.getMessage());
					}
				}
			}
		}
		// Errors follow all the notes in one list, so callers tell them apart by type: PackingNote
		// or String.
		notes.addAll(errors);
		return notes;
	}
}
