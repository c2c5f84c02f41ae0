package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.InvoiceLogger;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDStatus;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The delivery service: the work on packing notes, consignment notes, delivery variations and route controls that the
 * delivery manager, the REST controllers and the scheduled processes share. Packing note status codes: 10 generated,
 * 20 printed, 30 processed, 40 cancelled.
 */
@Service
public class DeliveryService extends GenericService {

	private PackingNoteProcessor packingNoteProcessor;
	private DeliveryNoteCanceller deliveryNoteCanceller;
	private PDStatus pdStatus;
	private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private DeliveryNoteGenerator deliveryNoteGenerator;
	private obvatia.bl.session.ServerSessionMgr serverSessionMgr;
	private obvatia.dal.delivery.PDPackingNoteContainer pdPackingNoteContainer;

	@Override
	public Session getSession() {
		return super.getSession();
	}

	@Override
	public <T extends PersistentObject> long genericCreate(T po) throws ServerArchipelException {
		return super.genericCreate(po);
	}

	/** Stores the object. */
	public <T extends PersistentObject> void genericStore(T po) throws ServerArchipelException {
		genericUpdate(po);
	}

	@Override
	public <R> R genericLoad(long id, Class<? extends PersistentObject> poClass) throws ServerArchipelException {
		return super.genericLoad(id, poClass);
	}

	@Override
	public <R> R genericLoadInfo(long id, Class<? extends PersistentObject> poClass) throws ServerArchipelException {
		return super.genericLoadInfo(id, poClass);
	}

	/** The status of the type with the code. */
	public PersistentObject getStatus(String statusType, String code) throws ServerArchipelException {
		Status status = new Status();
		status.setStatusType(statusType);
		status.setCode(code);
		pdStatus.loadByUniqueIndex(status);
		return status;
	}

	public PersistentObject getStatusWithinTrans(String statusType, String code) throws ServerArchipelException {
		return getStatus(statusType, code);
	}

	/** Processes the delivery note (the packing note processor's run); the processed note. */
	public PackingNote processDeliveryNote(ProxyCallbackProgressListenerWithLogger progress, PersistentObject packingNote, Plant plant, boolean correctionTicket,
			boolean onSiteInventory) throws ServerArchipelException {
		return packingNoteProcessor.process(progress, packingNote.getID(), plant, correctionTicket, onSiteInventory);
	}

	/** The notes that are on a consignment note, which is then to be printed. */
	public List<PackingNote> checkConsignmentNotesForPrinting(List<PackingNote> packingNotes) throws ServerArchipelException {
		List<PackingNote> result = new ArrayList<>();
		for (PackingNote pn : packingNotes) {
			if (DbUtils.queryLong(0, "select count(*) from PACKINGNOTE where PACKINGNOTE_ID = ? and CONSIGNMENTNOTE_ID is not null", pn.getID()) > 0) {
				result.add(pn);
			}
		}
		return result;
	}

	/**
	 * The consignment notes for the customer's processed notes of the delivery date (up to it, unless onDeliveryDateOnly) that are on none yet,
	 * of the departments between the numbers (any when -1), with the reference when given (or the given notes only): one per route stop.
	 */
	public List<ConsignmentNote> generateConsignmentNoteForCustomer(ProxyCallbackProgressListener progress, Date deliveryDate, Customer customer, Route route,
			RouteStop routeStop, long minDepartmentNr, long maxDepartmentNr, String minDeliveryPoint, String maxDeliveryPoint, String externalOrderNumber,
			boolean onDeliveryDateOnly, String packingNoteReference, List<PackingNote> packingNotes) throws ServerArchipelException {
		List<Long> ids = packingNotes != null ? new ArrayList<>() : DbUtils.queryLongs("select PN.PACKINGNOTE_ID from PACKINGNOTE PN, STATUS S, DEPARTMENT D"
				+ " where S.STATUS_ID = PN.STATUS_ID and S.CODE = '30' and D.DEPARTMENT_ID = PN.DEPARTMENT_ID and PN.CUSTOMER_ID = ? and PN.CONSIGNMENTNOTE_ID is null"
				+ " and PN.DELIVERYDATE " + (onDeliveryDateOnly ? "=" : "<=") + " ? and (? < 0 or D.DEPARTMENTNUMBER between ? and ?)"
				+ " and (cast(? as varchar(4000)) is null or PN.REFERENCENUMBER = ?) order by PN.STOPNUMBER, PN.PACKINGNOTE_ID", customer.getID(), deliveryDate,
				minDepartmentNr, minDepartmentNr, maxDepartmentNr, packingNoteReference, packingNoteReference);
		List<PackingNote> notes = packingNotes != null ? packingNotes : new ArrayList<>();
		for (Long id : ids) {
			notes.add(genericLoadInfo(id, PackingNote.class));
		}
		List<ConsignmentNote> result = new ArrayList<>();
		if (!notes.isEmpty()) {
			ConsignmentNote cn = createConsNoteAndLinkPackingNotes(progress, deliveryDate, customer, route, routeStop, externalOrderNumber, notes);
			result.add(cn);
		}
		return result;
	}

	/** A new consignment note (status 10) of the customer for the date, route and stop, with the packing notes on it. */
	public ConsignmentNote createConsNoteAndLinkPackingNotes(ProxyCallbackProgressListener progress, Date deliveryDate, Customer customer, Route route,
			RouteStop routeStop, String externalOrderNumber, List<PackingNote> packingNotes) throws ServerArchipelException {
		ConsignmentNote cn = new ConsignmentNote();
		cn.setCustomer(customer);
		cn.setDeliveryDate(deliveryDate);
		cn.setRoute(route);
		cn.setStopNumber(routeStop != null ? (int) DbUtils.queryLong(0, "select STOPNUMBER from ROUTESTOP where ROUTESTOP_ID = ?", routeStop.getID()) : 0);
		cn.setExternalOrderNumber(externalOrderNumber);
		cn.setStatus((Status) getStatus("CN", "10"));
		cn.setBusinessUnit(getSession().getCurrentBusinessUnit());
		cn.setNoteNumber(DbUtils.queryLong(0, "select max(NOTENUMBER) from CONSIGNMENTNOTE") + 1);
		cn.setID(genericCreate(cn));
		for (PackingNote pn : packingNotes) {
			DbUtils.update("update PACKINGNOTE set CONSIGNMENTNOTE_ID = ? where PACKINGNOTE_ID = ?", cn.getID(), pn.getID());
		}
		return cn;
	}

	/** Cancels the notes (status 40), restoring their delivery variations when asked. */
	public void cancelPackingNotes(CallbackObject progress, List<DTOPackingNote> packingNotes, boolean restoreDeliveryVariations, String dialogCode)
			throws ServerArchipelException {
		long cancelled = getStatus("PN", "40").getID();
		for (DTOPackingNote dto : packingNotes) {
			deliveryNoteCanceller.cancel((ProxyCallbackProgressListener) null, genericLoadInfo(dto.getID(), PackingNote.class), cancelled, restoreDeliveryVariations);
		}
	}

	/** Refuses a line that would make the on-site inventory of the distribution point line negative on the date, unless lines without adjustment are allowed. */
	public void checkForNegativeCircInventory(Date date, boolean allowLinesWithoutRQA, PackingNoteLine line, ProductListPerCustomer plpc, long plpdpID)
			throws ServerArchipelException {
		if (!allowLinesWithoutRQA && pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPDP(plpdpID, date) + line.getDeliveredAmount() < 0) {
			throw new ServerArchipelException("The on-site inventory of product " + (line.getProduct() != null ? line.getProduct().getID() : -1)
					+ " would become negative on " + date);
		}
	}

	/** The notes of the route control (of the plant departments between the codes, when given; the processed ones too, when asked). */
	public List<PackingNote> getPackingNotesForRouteControl(RouteControl routeControl, String minPlantDepartment, String maxPlantDepartment, boolean withProcessed)
			throws ServerArchipelException {
		List<PackingNote> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select PN.PACKINGNOTE_ID from PACKINGNOTE PN join STATUS S on S.STATUS_ID = PN.STATUS_ID left join PLANTDEPARTMENT PD"
				+ " on PD.PLANTDEPARTMENT_ID = PN.PLANTDEPARTMENT_ID where PN.ROUTECONTROL_ID = ? and S.CODE <> '40'" + (withProcessed ? "" : " and S.CODE < '30'")
				+ " and (cast(? as varchar(4000)) is null or PD.CODE >= ?) and (cast(? as varchar(4000)) is null or PD.CODE <= ?) order by PN.STOPNUMBER, PN.NOTENUMBER",
				routeControl.getID(), minPlantDepartment, minPlantDepartment, maxPlantDepartment, maxPlantDepartment)) {
			result.add(genericLoadInfo(id, PackingNote.class));
		}
		return result;
	}

	/** The notes that have lines to be packed (an ordered quantity). */
	public List<PackingNote> getPackingNotesForPrintingPackers(List<PackingNote> packingNotes) throws ServerArchipelException {
		List<PackingNote> result = new ArrayList<>();
		for (PackingNote pn : packingNotes) {
			if (DbUtils.queryLong(0, "select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and STANDARDAMOUNT + VARIATIONAMOUNT > 0", pn.getID()) > 0) {
				result.add(pn);
			}
		}
		return result;
	}

	/** Whether the note has lines that are not on a bulk note. */
	public boolean hasAnyLinesNotBulk(long packingNoteID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from PACKINGNOTELINE PNL, PACKINGNOTE PN where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and PN.PACKINGNOTE_ID = ?"
				+ " and PN.BULKPACKINGNOTE_ID is null", packingNoteID) > 0;
	}

	/** Whether all the notes are pre-packing notes (status code 05). */
	public boolean arePrePackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException {
		for (Long id : packingNoteIDs) {
			if (DbUtils.queryLong(0, "select count(*) from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID = ? and S.CODE = '05'", id) == 0) {
				return false;
			}
		}
		return !packingNoteIDs.isEmpty();
	}

	/** The next box number of the note (its highest plus 1). */
	public int getNextBoxLabelNumber(long packingNoteID) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0, "select max(BOXNUMBER) from PACKINGNOTEBOX where PACKINGNOTE_ID = ?", packingNoteID) + 1;
	}

	/** Puts the notes on the route control (its route and driving date). */
	public void assignPackingNotesToRC(RouteControl routeControl, List<PackingNote> packingNotes, InvoiceLogger invoiceLog) throws ServerArchipelException {
		for (PackingNote pn : packingNotes) {
			DbUtils.update("update PACKINGNOTE set ROUTECONTROL_ID = ?, ROUTE_ID = ?, DELIVERYDATE = (select RC.DRIVINGDATE from ROUTECONTROL RC where RC.ROUTECONTROL_ID = ?)"
					+ " where PACKINGNOTE_ID = ?", routeControl.getID(), DbUtils.idOf(routeControl.getRoute()), routeControl.getID(), pn.getID());
		}
	}

	/** Deletes the stops that were not visited and have no notes. */
	public void deleteNotVisitedStops(CallbackObject progress, List<StopVO> stops) throws ServerArchipelException {
		for (StopVO stop : stops) {
			if (!stop.isVisited() && DbUtils.queryLong(0, "select count(*) from PACKINGNOTE where STOP_ID = ?", stop.getStopID()) == 0) {
				DbUtils.update("delete from STOP where STOP_ID = ?", stop.getStopID());
			}
		}
	}

	/** The picked-up containers of the customer on the route control. */
	public List<PickedUpContainers> findPickedUpContainersForCustomer(RouteControl routeControl, Customer customer) throws ServerArchipelException {
		return pickedUp(" and CUSTOMER_ID = ?", routeControl.getID(), customer.getID());
	}

	/** The picked-up containers on the route control. */
	public List<PickedUpContainers> findPickedUpContainersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		return pickedUp("", routeControl.getID());
	}

	private List<PickedUpContainers> pickedUp(String condition, Object... params) throws ServerArchipelException {
		List<PickedUpContainers> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select PICKEDUPCONTAINERS_ID from PICKEDUPCONTAINERS where ROUTECONTROL_ID = ?" + condition + " order by 1", params)) {
			result.add(genericLoadInfo(id, PickedUpContainers.class));
		}
		return result;
	}

	/**
	 * Removes the negative delivery variations that are not processed, with a delivery date between the from-date (a year back) and the to-date;
	 * the number removed. The other selections of the clean-up dialog are not used by the scheduled process.
	 */
	public int cleanUpDeliveryVariationsSchedulledProcess(long fromDate, long toDate, long lastYear, long today, long minCustomerID, long maxCustomerID,
			long minCustomerNr, long maxCustomerNr, long minDepartment, long maxDepartment, int origin1, int origin2, int origin3, boolean b1, boolean b2, boolean b3,
			boolean b4, boolean b5, boolean b6, boolean b7, boolean onlyNegative, boolean b9, boolean b10, int sortOrder, boolean b11, boolean deleteRecords,
			boolean b13) throws ServerArchipelException {
		return DbUtils.update("delete from DELIVERYVARIATIONS where PROCESSED = 'N' and DELIVERYDATE between ? and ?" + (onlyNegative ? " and AMOUNT < 0" : ""),
				obvatia.util.ABSDateUtils.fromLongToDate(lastYear), obvatia.util.ABSDateUtils.fromLongToDate(toDate));
	}
	/** The customers with stops on the route control. */
	public List<Customer> findAllCustomersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		List<Customer> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select distinct CUSTOMER_ID from STOP where ROUTECONTROL_ID = ? and CUSTOMER_ID is not null order by 1", routeControl.getID())) {
			result.add(new Customer(id));
		}
		return result;
	}

	/** The lines of the notes. */
	public List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> packingNotes) throws ServerArchipelException {
		List<PackingNoteLine> result = new ArrayList<>();
		for (PackingNote pn : packingNotes) {
			for (Long id : DbUtils.queryLongs("select PACKINGNOTELINE_ID from PACKINGNOTELINE where PACKINGNOTE_ID = ? order by 1", pn.getID())) {
				result.add(genericLoadInfo(id, PackingNoteLine.class));
			}
		}
		return result;
	}

	/** The container. */
	public Container getContainer(long containerID) throws ServerArchipelException {
		return genericLoadInfo(containerID, Container.class);
	}

	/** The delivery point. */
	public obvatia.bl.customer.DeliveryPoint getDeliveryPointGeneralWithAddress(long deliveryPointID) throws ServerArchipelException {
		return genericLoadInfo(deliveryPointID, obvatia.bl.customer.DeliveryPoint.class);
	}

	/** The packing sequence of the product (0 when it has none). */
	public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0, "select PACKINGSEQUENCE from PRODUCT where PRODUCT_ID = ?", productID);
	}

	/** The rent amount of the distribution point line of the product on the date: the sum of its standard delivery amounts. */
	public int getRentAmountPerPLPDip(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException {
		return getRentAmountPerPLPDip(DbUtils.queryLong(-1, "select PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ?"
				+ " and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?", distributionPointID, productID, sizeDefinitionID, finishingMethodID), date);
	}

	public int getRentAmountPerPLPDip(long plpdpID, Date date) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0, "select sum(AMOUNT) from STANDARDDELIVERYLINE where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdpID);
	}

	/** Whether the note's lines hold products that the customer counts as soil on the delivery date (soil count lines of that date). */
	public boolean hasPackingnoteSoilCountProducts(long packingNoteID, long customerID, long deliveryDate) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ? and exists (select 1 from SOILCOUNTLINE SCL, SOILCOUNT SC"
				+ " where SC.SOILCOUNT_ID = SCL.SOILCOUNT_ID and SCL.PRODUCT_ID = PNL.PRODUCT_ID and SC.CUSTOMER_ID = ? and SC.SOILCOUNTDATE = ?)", packingNoteID, customerID,
				obvatia.util.ABSDateUtils.fromLongToDate(deliveryDate)) > 0;
	}

	/** Whether a line of the note was filled by scans (a unique item delivered on it). */
	public boolean hasScanProductsOnPackingNoteLines(PackingNote packingNote) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ? and exists (select 1 from UNIQUEITEM UI"
				+ " where UI.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID)", packingNote.getID()) > 0;
	}

	/** The quantities in the note's box with the number (all boxes when it is -1 or less). */
	public List<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteID, int boxNumber, obvatia.util.SelectionCriteria conditions)
			throws ServerArchipelException {
		List<PackingNoteBoxQuantity> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select Q.PACKINGNOTEBOXQUANTITY_ID from PACKINGNOTEBOXQUANTITY Q, PACKINGNOTEBOX B where B.PACKINGNOTEBOX_ID = Q.PACKINGNOTEBOX_ID"
				+ " and B.PACKINGNOTE_ID = ? and (? < 0 or B.BOXNUMBER = ?) order by B.BOXNUMBER, 1", packingNoteID, boxNumber, boxNumber)) {
			result.add(genericLoadInfo(id, PackingNoteBoxQuantity.class));
		}
		return result;
	}

	/** Takes the notes off their bulk note. */
	public void updateAllPakingNotesWithBulkPackingNoteNull(List<PackingNote> packingNotes) throws ServerArchipelException {
		for (PackingNote pn : packingNotes) {
			DbUtils.update("update PACKINGNOTE set BULKPACKINGNOTE_ID = null where PACKINGNOTE_ID = ?", pn.getID());
		}
	}

	/** Records the employee on the notes that have none. */
	public void updateEmpWhenRequiredAtProcessDn(List<?> packingNotes, long employeeID) throws ServerArchipelException {
		for (Object pn : packingNotes) {
			DbUtils.update("update PACKINGNOTE set EMPLOYEE_ID = ? where PACKINGNOTE_ID = ? and EMPLOYEE_ID is null", employeeID, ((PersistentObject) pn).getID());
		}
	}

	/** The weighing ticket. */
	public WeighingTicket getWeighingTicketExtraInfo(long weighingTicketID) throws ServerArchipelException {
		return genericLoadInfo(weighingTicketID, WeighingTicket.class);
	}

	/** The exchange cart of the container, or (when it has none) the replacement row, or null. */
	public PersistentObject getExchangeCartOrReplacement(long containerID) throws ServerArchipelException {
		long id = DbUtils.queryLong(-1, "select min(EXCHANGECART_ID) from EXCHANGECART where CONTAINER_ID = ?", containerID);
		if (id < 0) {
			id = DbUtils.queryLong(-1, "select min(EXCHANGECART_ID) from EXCHANGECARTREPLACEMENT where REPLACINGCONTAINER_ID = ?", containerID);
		}
		return id < 0 ? null : genericLoadInfo(id, ExchangeCart.class);
	}

	/** The weight of the products that the container's exchange cart carries (its cycle quantities times the product weights), as number2. */
	public obvatia.dto.DTODouble getCalculatedWeight(long containerID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select sum(ECC.QUANTITY * nvl(P.WEIGHT, 0)) from EXCHANGECARTCYCLE ECC, EXCHANGECART EC, PRODUCT P"
				+ " where EC.EXCHANGECART_ID = ECC.EXCHANGECART_ID and P.PRODUCT_ID = ECC.PRODUCT_ID and EC.CONTAINER_ID = ?", containerID);
		return new obvatia.dto.DTODouble(containerID, 0, DbUtils.asDouble(rows.get(0)[0]));
	}

	/** Processes a delivery note of a customer (a customer packing note) like any delivery note. */
	public void processCustomerDeliveryNote(PackingNote packingNote, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException {
		processDeliveryNote(null, packingNote, plant, correctionTicket, onSiteInventory);
	}

	/** The references of the customer's processed notes of the delivery date that are not on a consignment note (printCNAction 2: those that are). */
	public List<String> getPnReferencesForCN(long customerID, long deliveryDate, int printCNAction) throws ServerArchipelException {
		List<String> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select distinct PN.REFERENCENUMBER from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and S.CODE = '30'"
				+ " and PN.CUSTOMER_ID = ? and PN.DELIVERYDATE = ? and PN.REFERENCENUMBER is not null and PN.CONSIGNMENTNOTE_ID is " + (printCNAction == 2 ? "not null" : "null")
				+ " order by 1", customerID, obvatia.util.ABSDateUtils.fromLongToDate(deliveryDate))) {
			result.add((String) row[0]);
		}
		return result;
	}
	/** The delivery days that the department has in the database and no longer has in the given object. */
	public List<obvatia.bl.customer.Day> getRemovedDeliveryDays(obvatia.bl.customer.Department department) throws ServerArchipelException {
		List<obvatia.bl.customer.Day> removed = new ArrayList<>();
		for (Long dayID : DbUtils.queryLongs("select DAY_ID from DEPARTMENTDELIVERYDAY where DEPARTMENT_ID = ? order by 1", department.getID())) {
			if (department.getAllDeliveryDays().stream().noneMatch(d -> d.getID() == dayID)) {
				removed.add(new obvatia.bl.customer.Day(dayID));
			}
		}
		return removed;
	}

	/**
	 * Completes the weighing ticket: the net weight of each line is added to the weighing history of the ticket's customer, the line's
	 * department, distribution point and weighing category on the weighing date (as soil or clean weight), and the ticket gets the
	 * processed status (WN 30).
	 */
	public void processWeighingTicketWithinTrans(WeighingTicket ticket) throws ServerArchipelException {
		for (Long lineID : DbUtils.queryLongs("select WEIGHINGTICKETLINE_ID from WEIGHINGTICKETLINE where WEIGHINGTICKET_ID = ? order by 1", ticket.getID())) {
			WeighingTicketLine line = genericLoadInfo(lineID, WeighingTicketLine.class);
			double net = line.getGrossWeight() - line.getTareWeight();
			String column = ticket.isSoilTicket() ? "SOILWEIGHT" : "CLEANWEIGHT";
			Object[] key = {DbUtils.idOf(ticket.getCustomer()), DbUtils.idOf(line.getDepartment()), DbUtils.idOf(line.getDistributionPoint()),
					DbUtils.idOf(line.getWeighingCategory()), ticket.getWeighingDate()};
			String where = " where CUSTOMER_LINK_ID = ? and DEPARTMENT_LINK_ID = ? and DISTRIBUTIONPOINT_LINK_ID = ? and WEIGHINGCATEGORY_LINK_ID = ? and WEIGHINGDATE = ?";
			Object[] params = new Object[key.length + 1];
			params[0] = net;
			System.arraycopy(key, 0, params, 1, key.length);
			if (DbUtils.update("update WEIGHINGHISTORY set " + column + " = nvl(" + column + ", 0) + ?" + where, params) == 0) {
				WeighingHistory wh = new WeighingHistory();
				wh.setCustomerLink(ticket.getCustomer() != null ? new obvatia.bl.customer.CustomerLink(ticket.getCustomer().getID()) : null);
				wh.setDepartmentLink(line.getDepartment() != null ? new obvatia.bl.customer.DepartmentLink(line.getDepartment().getID()) : null);
				wh.setDistributionPointLink(line.getDistributionPoint() != null ? new obvatia.bl.customer.DistributionPointLink(line.getDistributionPoint().getID()) : null);
				wh.setWeighingCategoryLink(line.getWeighingCategory() != null ? new obvatia.bl.product.WeighingCategoryLink(line.getWeighingCategory().getID()) : null);
				wh.setWeighingDate(ticket.getWeighingDate());
				wh.setProcessBusinessUnit(ticket.getProcessBU());
				wh.setInvoiceBusinessUnit(ticket.getInvoiceBU());
				if (ticket.isSoilTicket()) {
					wh.setSoilWeight(net);
				} else {
					wh.setCleanWeight(net);
				}
				genericCreate(wh);
			}
		}
		DbUtils.update("update WEIGHINGTICKET set STATUS_ID = ? where WEIGHINGTICKET_ID = ?", getStatus("WN", "30").getID(), ticket.getID());
	}
	/** Generates delivery notes from the open delivery scans for the delivery date (see DeliveryNoteGenerator); the notes made and the errors. */
	public List<Object> generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, List<RouteControl> routeControls,
			List<obvatia.bl.customer.CustomerLink> customers, List<obvatia.bl.customer.DepartmentLink> departments, List<obvatia.bl.customer.DistributionPointLink> distributionPoints,
			long plantDepartmentID, List<?> deliveryScans, obvatia.bl.scan.BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort,
			long processingBusinessUnitID, String dialogCode, long internalBusinessUnitID, long internalPlantDepartmentID,
			java.util.Map<Long, List<obvatia.bl.customer.DeliveryPoint>> customerDeliveryPointsToBeProcessed, int deliveryDateSelectionMode, boolean finalizePackingNotes,
			int plantDepartmentSelection, java.util.Map<Long, java.util.Map<Long, List<Long>>> deliveryPointsPerCustomer, int noOfColli, Date deliveryDate,
			Date deliveryScansReferenceDate) throws ServerArchipelException {
		DTOBusinessUnitForDeliveryNoteGeneration bu = new DTOBusinessUnitForDeliveryNoteGeneration().setProcessingBusinessUnitID(processingBusinessUnitID)
				.setInternalBusinessUnitId(internalBusinessUnitID);
		DeliveryNoteForDeliveryNoteGeneration notePO = new DeliveryNoteForDeliveryNoteGeneration().setEmployeeID(employeeID).setDeliveryDate(deliveryDate).setBuDto(bu);
		PackingNoteLineForDeliveryNoteGeneration linePO = new PackingNoteLineForDeliveryNoteGeneration().setProcessingPlantDepartmentID(plantDepartmentID)
				.setInternalPlantDepartmentId(internalPlantDepartmentID).setBjc(bjc).setShowallOutscanSort(showAllInOutscanSort).setBuDto(bu);
		deliveryNoteGenerator.initialize(new obvatia.util.PropertiesChecked(null));
		return deliveryNoteGenerator.generateFromDeliveryScans(progress == null ? null : new ProxyCallbackProgressListenerWithLogger(progress, dialogCode, "GenerateDeliveryNotes",
				getSession()), routeControls, customers, departments, distributionPoints, null, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection,
				customerDeliveryPointsToBeProcessed, deliveryPointsPerCustomer, -1L, null, dialogCode, notePO, linePO);
	}

	public List<Object> generateDeliveryNotesFromDeliveryScans(ProxyCallbackProgressListenerWithLogger progress, long employeeID, List<RouteControl> routeControls,
			List<?> customers, List<?> departments, List<?> distributionPoints, Date deliveryDate, long plantDepartmentID, List<obvatia.bl.scan.DeliveryScan> deliveryScans,
			obvatia.bl.scan.BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processingBusinessUnitID, String dialogCode,
			long internalBusinessUnitID, long internalPlantDepartmentID, java.util.Map<Long, List<obvatia.bl.customer.DeliveryPoint>> customerDeliveryPointsToBeProcessed,
			int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, Date deliveryScansReferenceDate,
			java.util.Map<Long, java.util.Map<Long, List<Long>>> deliveryPointsPerCustomer, int noOfColli) throws ServerArchipelException {
		DTOBusinessUnitForDeliveryNoteGeneration bu = new DTOBusinessUnitForDeliveryNoteGeneration().setProcessingBusinessUnitID(processingBusinessUnitID)
				.setInternalBusinessUnitId(internalBusinessUnitID);
		DeliveryNoteForDeliveryNoteGeneration notePO = new DeliveryNoteForDeliveryNoteGeneration().setEmployeeID(employeeID).setDeliveryDate(deliveryDate).setBuDto(bu);
		PackingNoteLineForDeliveryNoteGeneration linePO = new PackingNoteLineForDeliveryNoteGeneration().setProcessingPlantDepartmentID(plantDepartmentID)
				.setInternalPlantDepartmentId(internalPlantDepartmentID).setBjc(bjc).setShowallOutscanSort(showAllInOutscanSort).setBuDto(bu);
		deliveryNoteGenerator.initialize(new obvatia.util.PropertiesChecked(null));
		@SuppressWarnings("unchecked")
		List<obvatia.bl.customer.CustomerLink> customerLinks = (List<obvatia.bl.customer.CustomerLink>) customers;
		@SuppressWarnings("unchecked")
		List<obvatia.bl.customer.DepartmentLink> departmentLinks = (List<obvatia.bl.customer.DepartmentLink>) departments;
		@SuppressWarnings("unchecked")
		List<obvatia.bl.customer.DistributionPointLink> dpLinks = (List<obvatia.bl.customer.DistributionPointLink>) distributionPoints;
		return deliveryNoteGenerator.generateFromDeliveryScans(progress, routeControls, customerLinks, departmentLinks, dpLinks, deliveryScans, deliveryDateSelectionMode,
				finalizePackingNotes, plantDepartmentSelection, customerDeliveryPointsToBeProcessed, deliveryPointsPerCustomer, -1L, null, dialogCode, notePO, linePO);
	}

	/** The customer's route stop at the delivery point (any of its stops when the point is -1 or less) that is active on the date, or null. */
	public RouteStop getRouteStopForCustomerForDate(long customerID, Date date, long deliveryPointID, long processingBusinessUnitID) throws ServerArchipelException {
		long id = DbUtils.queryLong(-1, "select min(ROUTESTOP_ID) from ROUTESTOP where CUSTOMER_ID = ? and (? <= 0 or DELIVERYPOINT_ID = ?)"
				+ " and (DATEINACTIVE is null or DATEINACTIVE > ?)", customerID, deliveryPointID, deliveryPointID, date);
		return id > 0 ? genericLoadInfo(id, RouteStop.class) : null;
	}

	/** The route control of the date with a stop of the customer at the delivery point, or null. */
	public RouteControl findRouteControl(Date date, long customerID, long deliveryPointID) throws ServerArchipelException {
		long id = DbUtils.queryLong(-1, "select min(RC.ROUTECONTROL_ID) from ROUTECONTROL RC, STOP S where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and RC.DRIVINGDATE = ?"
				+ " and S.CUSTOMER_ID = ? and S.DELIVERYPOINT_ID = ?", date, customerID, deliveryPointID);
		return id > 0 ? genericLoadInfo(id, RouteControl.class) : null;
	}

	/** Creates the weighing ticket line. */
	public void createWeighingTicketLine(WeighingTicketLine line) throws ServerArchipelException {
		line.setID(genericCreate(line));
	}

	/** Stores the container of a generated delivery note; its ID. */
	public long addPackingNoteContainerAfterGenerateDeliveryNote(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
		return pdPackingNoteContainer.onlyCreate(packingNoteContainer);
	}

	/** The customers with exchange carts that the criteria select, with their number of active carts. */
	public List<obvatia.dto.delivery.DTOCustomerPerExchangeCarts> getCustomersForDateExchangeCartDetails(obvatia.util.SelectionCriteria sc, long exchangeCartAction,
			String dialogName) throws ServerArchipelException {
		List<obvatia.dto.delivery.DTOCustomerPerExchangeCarts> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, count(*) from EXCHANGECART EC, CUSTOMER C where C.CUSTOMER_ID = EC.CUSTOMER_ID"
				+ " and EC.ACTIVE = 'Y' group by C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME order by C.CUSTOMERNUMBER")) {
			obvatia.dto.delivery.DTOCustomerPerExchangeCarts dto = new obvatia.dto.delivery.DTOCustomerPerExchangeCarts();
			dto.setCustomerID(DbUtils.asLong(row[0]));
			dto.setCustomerNumber(DbUtils.asLong(row[1]));
			dto.setCustomerName((String) row[2]);
			dto.setNumberOfExchangeCarts((int) DbUtils.asLong(row[3]));
			result.add(dto);
		}
		return result;
	}
	/** Shows the message on the progress and writes it to the log, when they are given. */
	public void showMessage(ProxyCallbackProgressListener progress, obvatia.bl.applicationaccess.ScheduledProcessLogFile log, String message) throws ServerArchipelException {
		if (progress != null) {
			progress.setMessage(message);
		}
		if (log != null) {
			log.addMessageLinePlusNewLine(message);
		}
	}

	/** Sets the delivered amounts of the bulk note's lines to the sums of its notes' lines (see ContainerPackingProcesses). */
	public void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
		getBean(ContainerPackingProcesses.class).updatePackingNotesLinesQuantities(bulkPackingNote, packingNotes);
	}

	/** Processes the notes that are on the bulk note (their containers are not copied). */
	public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote) throws ServerArchipelException {
		processPackingNotesLinkedToBulkDeliveryNote(bulkPackingNote, false);
	}

	/** Processes the notes that are on the bulk note; with copyContainer, each gets the bulk note's containers first. */
	public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException {
		for (Long id : DbUtils.queryLongs("select PACKINGNOTE_ID from PACKINGNOTE where BULKPACKINGNOTE_ID = ? order by 1", bulkPackingNote.getID())) {
			if (copyContainer) {
				for (PackingNoteContainer pnc : pdPackingNoteContainer.loadAll(bulkPackingNote.getID())) {
					pnc.setPackingNoteID(id);
					pdPackingNoteContainer.onlyCreate(pnc);
				}
			}
			processDeliveryNote(null, new PackingNote(id), getSession().getCurrentBusinessUnit().getPlant(), false, true);
		}
	}

	/** Registers the container on the bulk note and its notes that do not have it yet. */
	public void updateContainersForMultiReadPackingNotes(long containerID, PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
		List<PackingNote> all = new ArrayList<>(packingNotes);
		all.add(bulkPackingNote);
		for (PackingNote pn : all) {
			if (DbUtils.queryLong(0, "select count(*) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? and CONTAINER_ID = ?", pn.getID(), containerID) == 0) {
				PackingNoteContainer pnc = new PackingNoteContainer();
				pnc.setPackingNoteID(pn.getID());
				pnc.setContainer(new Container(containerID));
				pdPackingNoteContainer.onlyCreate(pnc);
			}
		}
	}
	/** A session of the plant of the processing business unit, for processing delivery notes on its behalf. */
	public Session createDummySessionForDeliveryNoteProcessing(long processingBusinessUnitID) throws ServerArchipelException {
		obvatia.bl.plant.BusinessUnit bu = genericLoadInfo(processingBusinessUnitID, obvatia.bl.plant.BusinessUnit.class);
		Session session = serverSessionMgr.createDummySession(bu.getPlant());
		session.setBusinessUnit(bu);
		return session;
	}

	/** The route control of the note's delivery date with a stop of its customer at its delivery point, or null. */
	public RouteControl calculateRouteOnPackingNote(PackingNote packingNote) throws ServerArchipelException {
		if (packingNote.getCustomer() == null || packingNote.getDeliveryPoint() == null) {
			return null;
		}
		return findRouteControl(packingNote.getDeliveryDate(), packingNote.getCustomer().getID(), packingNote.getDeliveryPoint().getID());
	}

	/** Gives the note the stop of its customer (at its delivery point) on the route control, with the route. */
	public void determineAndFillStop(ProxyCallbackProgressListener progress, PackingNote packingNote, RouteControl routeControl, boolean withRoute)
			throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select STOP_ID, STOPNUMBER from STOP where ROUTECONTROL_ID = ? and CUSTOMER_ID = ? and (? <= 0 or DELIVERYPOINT_ID = ?)"
				+ " order by STOPNUMBER", routeControl.getID(), DbUtils.idOf(packingNote.getCustomer()), DbUtils.idOf(packingNote.getDeliveryPoint()) == null ? -1L
						: packingNote.getDeliveryPoint().getID(), DbUtils.idOf(packingNote.getDeliveryPoint()));
		packingNote.setRouteControl(routeControl);
		if (withRoute) {
			packingNote.setRoute(routeControl.getRoute());
		}
		if (!rows.isEmpty()) {
			packingNote.setStop(new obvatia.bl.billing.Stop(DbUtils.asLong(rows.get(0)[0])));
			packingNote.setStopNumber((int) DbUtils.asLong(rows.get(0)[1]));
		}
	}

	/** Puts the note on the route control of its delivery date and on its customer's stop there (none when there is no such route control). */
	public void updateStopAndRouteControl(PackingNote packingNote) throws ServerArchipelException {
		RouteControl rc = calculateRouteOnPackingNote(packingNote);
		if (rc != null) {
			determineAndFillStop(null, packingNote, rc, true);
		} else {
			packingNote.setRouteControl(null);
			packingNote.setStop(null);
		}
	}
}
