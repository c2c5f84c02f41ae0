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
	public Status getStatus(String statusType, String code) throws ServerArchipelException {
		Status status = new Status();
		status.setStatusType(statusType);
		status.setCode(code);
		pdStatus.loadByUniqueIndex(status);
		return status;
	}

	public Status getStatusWithinTrans(String statusType, String code) throws ServerArchipelException {
		return getStatus(statusType, code);
	}

	/** Processes the delivery note (the packing note processor's run); the processed note. */
	public PackingNote processDeliveryNote(ProxyCallbackProgressListenerWithLogger progress, PersistentObject packingNote, Plant plant, boolean correctionTicket,
			boolean onSiteInventory) throws ServerArchipelException {
		// a prototype of the caller's session, as the other callers take it
		return obvatia.bl.Main.getBean(PackingNoteProcessor.class).process(progress, packingNote.getID(), plant, correctionTicket, onSiteInventory);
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
	 * The consignment notes for the customer's processed notes of the delivery date (up to it, unless onDeliveryDateOnly) that are on none yet (-999, as processing marks them),
	 * of the departments between the numbers (any when -1), with the reference when given (or the given notes only): one per route stop.
	 */
	public List<ConsignmentNote> generateConsignmentNoteForCustomer(ProxyCallbackProgressListener progress, Date deliveryDate, Customer customer, Route route,
			RouteStop routeStop, long minDepartmentNr, long maxDepartmentNr, String minDeliveryPoint, String maxDeliveryPoint, String externalOrderNumber,
			boolean onDeliveryDateOnly, String packingNoteReference, List<PackingNote> packingNotes) throws ServerArchipelException {
		List<Long> ids = packingNotes != null ? new ArrayList<>() : DbUtils.queryLongs("select PN.PACKINGNOTE_ID from PACKINGNOTE PN, STATUS S, DEPARTMENT D"
				+ " where S.STATUS_ID = PN.STATUS_ID and S.CODE = '30' and D.DEPARTMENT_ID = PN.DEPARTMENT_ID and PN.CUSTOMER_ID = ? and nvl(PN.CONSIGNMENTNOTE_ID, -999) = -999"
				+ " and PN.DELIVERYDATE " + (onDeliveryDateOnly ? "=" : "<=") + " ? and (? < 0 or D.DEPARTMENTNUMBER between ? and ?)"
				+ " and (cast(? as varchar(4000)) is null or PN.REFERENCENUMBER = ?) order by PN.STOPNUMBER, PN.PACKINGNOTE_ID", customer.getID(), deliveryDate,
				minDepartmentNr, minDepartmentNr, maxDepartmentNr, packingNoteReference, packingNoteReference);
		List<PackingNote> notes = packingNotes != null ? packingNotes : new ArrayList<>();
		for (Long id : ids) {
			notes.add(genericLoadInfo(id, PackingNote.class));
		}
		List<ConsignmentNote> result = new ArrayList<>();
		// the notes per route stop (their stop number; those on none go with the given route stop)
		java.util.Map<Integer, List<PackingNote>> perStop = new java.util.LinkedHashMap<>();
		for (PackingNote pn : notes) {
			perStop.computeIfAbsent(pn.getStopNumber(), k -> new ArrayList<>()).add(pn);
		}
		for (java.util.Map.Entry<Integer, List<PackingNote>> e : perStop.entrySet()) {
			RouteStop stop = routeStop;
			if (e.getKey() > 0) {
				stop = new RouteStop();
				stop.setStopNumber(e.getKey());
			}
			ConsignmentNote cn = createConsNoteAndLinkPackingNotes(progress, deliveryDate, customer, route, stop, externalOrderNumber, e.getValue());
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
		// a stored route stop's number, else the number the caller gave it
		cn.setStopNumber(routeStop == null ? 0 : routeStop.getID() > 0
				? (int) DbUtils.queryLong(0, "select STOPNUMBER from ROUTESTOP where ROUTESTOP_ID = ?", routeStop.getID()) : routeStop.getStopNumber());
		cn.setExternalOrderNumber(externalOrderNumber);
		cn.setStatus(getStatus("CN", "10"));
		cn.setBusinessUnit(getSession().getCurrentBusinessUnit());
		cn.setNoteNumber(DbUtils.queryLong(0, "select max(CONSIGNMENTNOTENUMBER) from CONSIGNMENTNOTE") + 1);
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

	/** The clean-up of the dialog (cleanUpDeliveryVariationsProcess) with the same selections, for the scheduled process: no inscan origin, no progress. */
	public int cleanUpDeliveryVariationsSchedulledProcess(long fromDeliveryDate, long toDeliveryDate, long fromCreationDate, long toCreationDate,
			long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
			int status, int quantity, int type, boolean origin1, boolean origin2, boolean origin3, boolean origin4, boolean origin5, boolean origin6,
			boolean origin7, boolean origin8, boolean origin9, boolean origin10, int action, boolean onlyCurrentBUForDataHistory,
			boolean onlyCurrentBUForCustomer, boolean excludeRental) throws ServerArchipelException {
		return cleanUpDeliveryVariationsProcess(null, fromDeliveryDate, toDeliveryDate, fromCreationDate, toCreationDate, minCustomerNo, maxCustomerNo,
				minDepartmentCode, maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo, status, quantity, type, origin1, origin2, origin3,
				origin4, origin5, origin6, origin7, origin8, origin9, origin10, false, action, onlyCurrentBUForDataHistory, onlyCurrentBUForCustomer,
				excludeRental);
	}

	/** The customers with stops on the route control. */
	public List<Customer> findAllCustomersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		List<Customer> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select distinct nvl(CUSTOMER_LINK_ID, CUSTOMER_ID) from STOP where ROUTECONTROL_ID = ? and nvl(CUSTOMER_LINK_ID, CUSTOMER_ID) is not null order by 1", routeControl.getID())) {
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
		return (int) DbUtils.queryLong(0, "select sum(AMOUNT) from STANDARDDELIVERYLINE where PRODUCTLISTPERDISTRIBPOINT_ID = ?"
				+ " and (DATEACTIVE is null or DATEACTIVE <= ?) and (DATEINACTIVE is null or DATEINACTIVE > ?)", plpdpID, date, date);
	}

	/** Whether the note's lines hold products that the customer counts as soil on the delivery date (soil count lines of that date). */
	public boolean hasPackingnoteSoilCountProducts(long packingNoteID, long customerID, Date deliveryDate) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ? and exists (select 1 from SOILCOUNTLINE SCL, SOILCOUNT SC"
				+ " where SC.SOILCOUNT_ID = SCL.SOILCOUNT_ID and SCL.PRODUCT_ID = PNL.PRODUCT_ID and SC.COUNTDATE = ?"
				+ " and SC.DISTRIBUTIONPOINT_LINK_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D where D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ?))", packingNoteID, deliveryDate,
				customerID) > 0;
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
			String[] keyColumns = {"CUSTOMER_LINK_ID", "DEPARTMENT_LINK_ID", "DISTRIBUTIONPOINT_LINK_ID", "WEIGHINGCATEGORY_LINK_ID", "WEIGHINGDATE"};
			StringBuilder where = new StringBuilder(" where 1 = 1");
			List<Object> params = new ArrayList<>();
			params.add(net);
			for (int i = 0; i < key.length; i++) { // a key without a value (no category ...) is the history row without one
				where.append(" and ").append(keyColumns[i]).append(key[i] == null ? " is null" : " = ?");
				if (key[i] != null) {
					params.add(key[i]);
				}
			}
			if (DbUtils.update("update WEIGHINGHISTORY set " + column + " = nvl(" + column + ", 0) + ?" + where, params.toArray()) == 0) {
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
		@SuppressWarnings("unchecked")
		List<obvatia.bl.scan.DeliveryScan> scans = (List<obvatia.bl.scan.DeliveryScan>) deliveryScans;
		return deliveryNoteGenerator.generateFromDeliveryScans(progress == null ? null : new ProxyCallbackProgressListenerWithLogger(progress, dialogCode, "GenerateDeliveryNotes",
				getSession()), routeControls, customers, departments, distributionPoints, scans, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection,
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
				+ " and nvl(S.CUSTOMER_LINK_ID, S.CUSTOMER_ID) = ? and S.DELIVERYPOINT_ID = ?", date, customerID, deliveryPointID);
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
		long deliveryPointID = packingNote.getDeliveryPoint() != null ? packingNote.getDeliveryPoint().getID() : -1L;
		List<Object[]> rows = DbUtils.queryRows("select STOP_ID, STOPNUMBER from STOP where ROUTECONTROL_ID = ? and nvl(CUSTOMER_LINK_ID, CUSTOMER_ID) = ? and (? <= 0 or DELIVERYPOINT_ID = ?)"
				+ " order by STOPNUMBER", routeControl.getID(), DbUtils.idOf(packingNote.getCustomer()), deliveryPointID, deliveryPointID);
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
	/**
	 * Removes the delivery scheme from the customer on the day: its rows in the customer's delivery schedule (CUSTOMERDELIVERYSCHEME) and on
	 * the customer's route stops (at the delivery point, any when it is -1 or less).
	 */
	public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException {
		DbUtils.update("delete from DELIVERYSCHEMESPERSTOP where DELIVERYSCHEME_ID = ? and DAY_ID = ? and ROUTESTOP_ID in (select RS.ROUTESTOP_ID from ROUTESTOP RS"
				+ " where RS.CUSTOMER_ID = ? and (? <= 0 or RS.DELIVERYPOINT_ID = ?))", deliverySchemeID, dayID, customerID, deliveryPointID, deliveryPointID);
		DbUtils.update("delete from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ? and DAY_ID = ?", customerID, deliverySchemeID, dayID);
	}

	private List<Route> routes(String sql, Object... params) throws ServerArchipelException {
		List<Route> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs(sql, params)) {
			result.add(genericLoadInfo(id, Route.class));
		}
		return result;
	}

	/** The routes of the plant with a route stop of the customer that is active on the date and delivered on the day. */
	public List<Route> getAllActiveRoutesForTS(long plantID, long dayID, long customerID, long date) throws ServerArchipelException {
		return routes("select distinct R.ROUTE_ID from ROUTE R, ROUTESTOP RS, DELIVERYSCHEMESPERSTOP DSPS where RS.ROUTE_ID = R.ROUTE_ID and DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID"
				+ " and (? <= 0 or R.PLANT_ID = ?) and RS.CUSTOMER_ID = ? and DSPS.DAY_ID = ? and (RS.DATEINACTIVE is null or RS.DATEINACTIVE > ?) order by 1", plantID, plantID,
				customerID, dayID, obvatia.util.ABSDateUtils.fromLongToDate(date));
	}

	/** The routes with a route stop of the customer that is active on the date and delivered on the day, of any plant. */
	public List<Route> getAllActiveRoutesForTSPWB(long dayID, long customerID, long date) throws ServerArchipelException {
		return getAllActiveRoutesForTS(-1L, dayID, customerID, date);
	}

	/** The routes of the route controls of the date that visit the customer. */
	public List<Route> getAllRoutesFromRCAndCheckIsCustomerVisited(obvatia.util.SelectionCriteria sc, long customerID, Date drivingDate) throws ServerArchipelException {
		return routes("select distinct RC.ROUTE_ID from ROUTECONTROL RC, STOP S where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and nvl(S.CUSTOMER_LINK_ID, S.CUSTOMER_ID) = ?"
				+ " and (cast(? as date) is null or RC.DRIVINGDATE = ?) order by 1", customerID, drivingDate, drivingDate);
	}

	private static Long positive(long id) {
		return id > 0 ? id : null;
	}

	/** Books a picked-up row (quantity 0) for each customer of the route control's stops and each container type on its notes that it has none for yet. */
	public void addContainerPickedUpsIfNeededAtInitialization(RouteControl routeControl) throws ServerArchipelException {
		for (Object[] row : DbUtils.queryRows("select distinct PN.CUSTOMER_ID, PNC.CONTAINERTYPE_ID from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC"
				+ " where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.ROUTECONTROL_ID = ? and PN.CUSTOMER_ID is not null and PNC.CONTAINERTYPE_ID is not null"
				+ " and not exists (select 1 from PICKEDUPCONTAINERS P where P.ROUTECONTROL_ID = PN.ROUTECONTROL_ID and P.CUSTOMER_ID = PN.CUSTOMER_ID"
				+ " and P.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID)", routeControl.getID())) {
			PickedUpContainers puc = new PickedUpContainers();
			puc.setRouteControl(routeControl);
			puc.setCustomer(new Customer(DbUtils.asLong(row[0])));
			puc.setContainerType(new ContainerType(DbUtils.asLong(row[1])));
			puc.setQuantity(0);
			genericCreate(puc);
		}
	}

	/**
	 * Adds to the note a line to be counted (nothing to deliver) for each product of the distribution point's product list that the note has no
	 * line of yet; the lines added.
	 */
	public List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID, long customerID, long distributionPointID, int sequenceNumber,
			long invoiceBusinessUnitID, boolean fromContract, java.sql.Timestamp ts, Date deliveryDate, int origin, long processBusinessUnitID,
			long internalProcBusinessUnitID, boolean checkInvoiceBU, boolean addRQA, long correctionReasonCodeID, boolean hasInternalCalcAndOverAllUniqueID)
			throws ServerArchipelException {
		List<PackingNoteLine> lines = new ArrayList<>();
		PackingNote pn = new PackingNote(packingNoteID);
		for (Object[] row : DbUtils.queryRows("select PLPD.PRODUCT_ID, PLPD.SIZEDEFINITION_ID, PLPD.FINISHINGMETHOD_ID, PLPD.PRODUCTLISTPERCUSTOMER_ID"
				+ " from PRODUCTLISTPERDISTRIBPOINT PLPD where PLPD.DISTRIBUTIONPOINT_ID = ? and not exists (select 1 from PACKINGNOTELINE PNL"
				+ " where PNL.PACKINGNOTE_ID = ? and PNL.PRODUCT_ID = PLPD.PRODUCT_ID and nvl(PNL.SIZEDEFINITION_ID, 0) = nvl(PLPD.SIZEDEFINITION_ID, 0)"
				+ " and nvl(PNL.FINISHINGMETHOD_ID, 0) = nvl(PLPD.FINISHINGMETHOD_ID, 0)) order by PLPD.COUNTSEQUENCE, 1, 2, 3", distributionPointID, packingNoteID)) {
			PackingNoteLine line = new PackingNoteLine();
			line.setPackingNote(pn);
			line.setProduct(new obvatia.bl.product.Product(DbUtils.asLong(row[0])));
			line.setSizeDefinition(row[1] == null ? null : new obvatia.bl.product.SizeDefinition(DbUtils.asLong(row[1])));
			line.setFinishingMethod(row[2] == null ? null : new obvatia.bl.product.FinishingMethod(DbUtils.asLong(row[2])));
			line.setProductListPerCustomer(row[3] == null ? null : new ProductListPerCustomer(DbUtils.asLong(row[3])));
			line.setOrigin(origin);
			line.setPutUpType(1);
			line.setCreationTimestamp(ts);
			if (correctionReasonCodeID > 0) {
				line.setCorrectionReasonCode(new obvatia.bl.garment.ReasonCode(correctionReasonCodeID));
			}
			line.setID(genericCreate(line));
			lines.add(line);
		}
		return lines;
	}

	/** The on-site inventory of the customer's distribution point lines of the product on the date (the sum of their adjustments). */
	private long onSiteInventory(long customerID, long productID, long sizeID, long finishingMethodID, Date date) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select sum(OIA.QUANTITY) from ONSITEINVENTORYADJUSTMENT OIA, PRODUCTLISTPERDISTRIBPOINT PLPD, DISTRIBUTIONPOINT DP, DEPARTMENT D"
				+ " where OIA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID and DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID"
				+ " and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ? and PLPD.PRODUCT_ID = ? and (? <= 0 or PLPD.SIZEDEFINITION_ID = ?)"
				+ " and (? <= 0 or PLPD.FINISHINGMETHOD_ID = ?) and OIA.INVENTORYDATE <= ?", customerID, productID, sizeID, sizeID, finishingMethodID,
				finishingMethodID, date);
	}

	private void refuseOverLimit(long limit, long onSite, int qty, long productID, Date date) throws ServerArchipelException {
		if (limit > 0 && onSite + qty > limit) {
			throw new ServerArchipelException("The on-site inventory of product " + productID + " (" + onSite + " + " + qty + ") would exceed its limit of "
					+ limit + " on " + date);
		}
	}

	/** Refuses the quantity when it would bring the customer's on-site inventory of the product above its rent amount (the standard delivery amounts). */
	public void checkOnSiteInvLimit(long customerID, long productID, long sizeID, long finishingMethodID, int qty, Date date) throws ServerArchipelException {
		long limit = DbUtils.queryLong(0, "select sum(SDL.AMOUNT) from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPD, DISTRIBUTIONPOINT DP, DEPARTMENT D"
				+ " where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID and DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID"
				+ " and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ? and PLPD.PRODUCT_ID = ? and (? <= 0 or PLPD.SIZEDEFINITION_ID = ?)"
				+ " and (? <= 0 or PLPD.FINISHINGMETHOD_ID = ?) and (SDL.DATEACTIVE is null or SDL.DATEACTIVE <= ?) and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE > ?)",
				customerID, productID, sizeID, sizeID, finishingMethodID, finishingMethodID, date, date);
		refuseOverLimit(limit, onSiteInventory(customerID, productID, sizeID, finishingMethodID, date), qty, productID, date);
	}

	/** Refuses the quantity when it would bring the customer's on-site inventory of the product above its circulation inventory (the norm stock levels). */
	public void checkOnSiteInvLimitCircInventory(long customerID, long productID, long sizeID, long finishingMethodID, int qty, Date date) throws ServerArchipelException {
		long limit = DbUtils.queryLong(0, "select sum(PLPD.NORMSTOCKLEVEL) from PRODUCTLISTPERDISTRIBPOINT PLPD, DISTRIBUTIONPOINT DP, DEPARTMENT D"
				+ " where DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ? and PLPD.PRODUCT_ID = ?"
				+ " and (? <= 0 or PLPD.SIZEDEFINITION_ID = ?) and (? <= 0 or PLPD.FINISHINGMETHOD_ID = ?)", customerID, productID, sizeID, sizeID, finishingMethodID,
				finishingMethodID);
		refuseOverLimit(limit, onSiteInventory(customerID, productID, sizeID, finishingMethodID, date), qty, productID, date);
	}

	/**
	 * Whether the note passes the selection of the cancel/reprint forms beyond their query: the depot code of its route (selection 2: depot and route),
	 * its department number (selection 3: customer and department), its plant department code and its process business unit (when given).
	 */
	public boolean checkPackingNote(PackingNote pn, int selectionOn, String minDepotCode, String maxDepotCode, long minDepartmentCode, long maxDepartmentCode,
			String minPackDepCode, String maxPackDepCode, long businessUnitID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select DE.CODE, D.DEPARTMENTNUMBER, PD.CODE, PN.PROCESSBUSINESSUNIT_ID from PACKINGNOTE PN"
				+ " left join ROUTE R on R.ROUTE_ID = PN.ROUTE_ID left join DEPOT DE on DE.DEPOT_ID = R.DEPOT_ID left join DEPARTMENT D on D.DEPARTMENT_ID = PN.DEPARTMENT_ID"
				+ " left join PLANTDEPARTMENT PD on PD.PLANTDEPARTMENT_ID = PN.PLANTDEPARTMENT_ID where PN.PACKINGNOTE_ID = ?", pn.getID());
		if (rows.isEmpty()) {
			return false;
		}
		Object[] r = rows.get(0);
		if (selectionOn == 2 && !between((String) r[0], minDepotCode, maxDepotCode)) {
			return false;
		}
		if (selectionOn == 3 && r[1] != null && (DbUtils.asLong(r[1]) < minDepartmentCode || maxDepartmentCode > 0 && DbUtils.asLong(r[1]) > maxDepartmentCode)) {
			return false;
		}
		if (r[2] != null && !between((String) r[2], minPackDepCode, maxPackDepCode)) {
			return false;
		}
		return businessUnitID <= 0 || r[3] == null || DbUtils.asLong(r[3]) == businessUnitID;
	}

	private static boolean between(String value, String min, String max) {
		return value == null || (min == null || min.isEmpty() || value.compareTo(min) >= 0) && (max == null || max.isEmpty() || value.compareTo(max) <= 0);
	}

	/**
	 * Whether the distribution point has a rent amount for the product on the date (standard delivery lines of its product list line); the type of
	 * merchandise and the distribution point line (-1: found from the point and product) narrow nothing further.
	 */
	public boolean checkRentAmount(Date deliveryDate, int typeOfMerchandise, long plpdpID, long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPD where SDL.PRODUCTLISTPERDISTRIBPOINT_ID"
				+ " = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID and (? > 0 and PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = ? or ? <= 0 and PLPD.DISTRIBUTIONPOINT_ID = ?"
				+ " and PLPD.PRODUCT_ID = ? and (? <= 0 or PLPD.SIZEDEFINITION_ID = ?) and (? <= 0 or PLPD.FINISHINGMETHOD_ID = ?)) and SDL.AMOUNT > 0"
				+ " and (SDL.DATEACTIVE is null or SDL.DATEACTIVE <= ?) and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE > ?)", plpdpID, plpdpID, plpdpID,
				distributionPointID, productID, sizeDefinitionID, sizeDefinitionID, finishingMethodID, finishingMethodID, deliveryDate, deliveryDate) > 0;
	}

	/**
	 * The clean-up of delivery variations: the variations of the delivery and creation (timestamp) periods, customers, departments and distribution
	 * points (numbers; -1 open) of the origins ticked (origin1..10 = origins 1..10, origin14 = 14), with status 1 processed / 2 not processed / else all,
	 * quantity 1 positive / 2 negative / else all, type 1 fixed amount / 2 not fixed / else all, of the session's business unit when asked and without
	 * rent quantity updates when rental is excluded. Action 1 removes them (with their rental quantity adjustments); each is listed. The number found.
	 */
	public int cleanUpDeliveryVariationsProcess(ProxyCallbackProgressListenerWithLogger progress, long fromDeliveryDate, long toDeliveryDate, long fromCreationDate,
			long toCreationDate, long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo,
			long maxDistributionPointNo, int status, int quantity, int type, boolean origin1, boolean origin2, boolean origin3, boolean origin4, boolean origin5,
			boolean origin6, boolean origin7, boolean origin8, boolean origin9, boolean origin10, boolean origin14, int action, boolean onlyCurrentBUForDataHistory,
			boolean onlyCurrentBUForCustomer, boolean excludeRental) throws ServerArchipelException {
		boolean[] ticked = { origin1, origin2, origin3, origin4, origin5, origin6, origin7, origin8, origin9, origin10 };
		StringBuilder origins = new StringBuilder();
		for (int i = 0; i < ticked.length; i++) {
			if (ticked[i]) {
				origins.append(origins.length() == 0 ? "" : ",").append(i + 1);
			}
		}
		if (origin14) {
			origins.append(origins.length() == 0 ? "" : ",").append(14);
		}
		if (origins.length() == 0) {
			return 0;
		}
		long buID = getSession() != null && getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1L;
		List<Object[]> rows = DbUtils.queryRows("select DV.DELIVERYVARIATIONS_ID, C.CUSTOMERNUMBER, DV.DELIVERYDATE, DV.PRODUCT_ID, DV.AMOUNT from DELIVERYVARIATIONS DV"
				+ " join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID where DV.ORIGIN in (" + origins + ")"
				+ " and (cast(? as date) is null or DV.DELIVERYDATE >= ?) and (cast(? as date) is null or DV.DELIVERYDATE <= ?)"
				+ " and (cast(? as date) is null or DV.TIMESTAMP >= ?) and (cast(? as date) is null or DV.TIMESTAMP < cast(? as date) + 1)"
				+ " and (? = -1 or C.CUSTOMERNUMBER >= ?) and (? = -1 or C.CUSTOMERNUMBER <= ?) and (? = -1 or D.DEPARTMENTNUMBER >= ?) and (? = -1 or D.DEPARTMENTNUMBER <= ?)"
				+ " and (? = -1 or DP.DISTRIBUTIONPOINTNUMBER >= ?) and (? = -1 or DP.DISTRIBUTIONPOINTNUMBER <= ?)"
				+ " and (? not in (1, 2) or ? = 1 and DV.PROCESSED = 'Y' or ? = 2 and nvl(DV.PROCESSED, 'N') <> 'Y')"
				+ " and (? not in (1, 2) or ? = 1 and DV.AMOUNT > 0 or ? = 2 and DV.AMOUNT < 0)"
				+ " and (? not in (1, 2) or ? = 1 and DV.FIXEDAMOUNT = 'Y' or ? = 2 and nvl(DV.FIXEDAMOUNT, 'N') <> 'Y')"
				+ " and (? = 0 or DV.PROCESSBUSINESSUNIT_ID = ?) and (? = 0 or C.DEFAULTBUSINESSUNIT_ID = ?) and (? = 0 or nvl(DV.UPDATERENTQTY, 'N') <> 'Y')"
				+ " order by C.CUSTOMERNUMBER, DV.DELIVERYDATE, 1", dateOrNull(fromDeliveryDate), dateOrNull(fromDeliveryDate), dateOrNull(toDeliveryDate),
				dateOrNull(toDeliveryDate), dateOrNull(fromCreationDate), dateOrNull(fromCreationDate), dateOrNull(toCreationDate), dateOrNull(toCreationDate),
				minCustomerNo, minCustomerNo, maxCustomerNo, maxCustomerNo, minDepartmentCode, minDepartmentCode, maxDepartmentCode, maxDepartmentCode,
				minDistributionPointNo, minDistributionPointNo, maxDistributionPointNo, maxDistributionPointNo, status, status, status, quantity, quantity, quantity,
				type, type, type, onlyCurrentBUForDataHistory ? 1 : 0, buID, onlyCurrentBUForCustomer ? 1 : 0, buID, excludeRental ? 1 : 0);
		for (Object[] row : rows) {
			if (progress != null) {
				progress.setMessage(row[1] + " " + row[2] + " " + row[3] + " " + row[4]);
			}
			if (action == 1) {
				updateRQA(DbUtils.asLong(row[0]));
				DbUtils.update("delete from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ?", row[0]);
			}
		}
		return rows.size();
	}

	private static Date dateOrNull(long date) {
		return date <= 0 ? null : obvatia.util.ABSDateUtils.fromLongToDate(date);
	}

	/** Removes the rental quantity adjustment that the delivery variation made (one not billed yet), as the variation goes. */
	public void updateRQA(long deliveryVariationID) throws ServerArchipelException {
		DbUtils.update("delete from RENTALQTYADJUSTMENT where DELIVERYVARIATIONS_ID = ?", deliveryVariationID);
	}

	/** The batch job content of the clean count's distribution point and date (created when missing) ; no sorting colour (none is kept). */
	public obvatia.bl.product.SortingColor createBatchJobContentAndCpl(CleanCountDelivery ccd, boolean manualDeliveryDate) throws ServerArchipelException {
		long departmentID = DbUtils.queryLong(-1, "select DEPARTMENT_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?", DbUtils.idOf(ccd.getDistributionPoint()));
		Date date = ccd.getDeliveryDate() != null ? ccd.getDeliveryDate() : new Date(System.currentTimeMillis());
		obvatia.bl.scan.BatchJob batchJob = getSession() != null ? getSession().getCurrentBatchJob() : null;
		if (batchJob != null && departmentID > 0 && DbUtils.queryLong(0, "select count(*) from BATCHJOBCONTENT where BATCHJOB_ID = ? and DEPARTMENT_ID = ?",
				batchJob.getID(), departmentID) == 0) {
			DbUtils.update("insert into BATCHJOBCONTENT (BATCHJOBCONTENT_ID, BATCHJOB_ID, DEPARTMENT_ID, PLANNEDDELIVERYDATE) values (?, ?, ?, ?)",
					pdStatus.getTableNextID("BATCHJOBCONTENT"), batchJob.getID(), departmentID, new java.sql.Timestamp(date.getTime()));
		}
		// no sorting colour is kept per customer product in this program's tables
		return null;
	}

	/** Books the clean count's quantity of the product on the station line (OPTIMAHISTORY), as the scan procedures do. */
	public void createOptimaHistory(obvatia.bl.product.Product product, double quantity, boolean poolInscan) throws ServerArchipelException {
		obvatia.bl.Main.getBean(obvatia.bl.scan.ScanProcedures.class).createOptimaHistory(product, (int) Math.round(quantity), poolInscan);
	}

	/**
	 * A bulk note for a multi-read outscan shipment: a new note of the first note's customer, distribution point and delivery date that the notes are
	 * linked to (their bulk note), with their lines summed up.
	 */
	public PackingNote createBulkPackingNoteForMultiReadOutscanShipment(List<PackingNote> packingNotes) throws ServerArchipelException {
		PackingNote first = genericLoadInfo(packingNotes.get(0).getID(), PackingNote.class);
		PackingNote bulk = new PackingNote();
		bulk.setCustomer(first.getCustomer());
		bulk.setDepartment(first.getDepartment());
		bulk.setDistributionPoint(first.getDistributionPoint());
		bulk.setDeliveryPoint(first.getDeliveryPoint());
		bulk.setDeliveryDate(first.getDeliveryDate());
		bulk.setProcessBU(first.getProcessBU());
		bulk.setInvoiceBU(first.getInvoiceBU());
		bulk.setRouteControl(first.getRouteControl());
		bulk.setRoute(first.getRoute());
		bulk.setStop(first.getStop());
		bulk.setOrigin(first.getOrigin());
		bulk.setStatus(getStatus("PN", "20"));
		bulk.setNoteNumber(DbUtils.queryLong(0, "select max(NOTENUMBER) from PACKINGNOTE") + 1);
		bulk.setCreationTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
		bulk.setID(genericCreate(bulk));
		List<Long> ids = new ArrayList<>();
		for (PackingNote pn : packingNotes) {
			ids.add(pn.getID());
			pn.setBulkPackingNoteID(bulk.getID());
		}
		String in = ids.toString().replace('[', '(').replace(']', ')');
		DbUtils.update("update PACKINGNOTE set BULKPACKINGNOTE_ID = ? where PACKINGNOTE_ID in " + in, bulk.getID());
		refreshLinesOnBulkPackingNote(bulk, packingNotes);
		return bulk;
	}

	/**
	 * The straight-even-return rows of the line: for each delivery scheme of the route stop of the note's stop, the line's product is expected back
	 * (outstanding) in the quantity to be delivered, once per note, product and scheme.
	 */
	public void createPackingNoteLinePerDeliveryScheme(PackingNoteLine line, PackingNote packingNote) throws ServerArchipelException {
		if (line.getProduct() == null || packingNote == null) {
			return;
		}
		for (Object[] row : DbUtils.queryRows("select distinct DSPS.DELIVERYSCHEME_ID, PN.CUSTOMER_ID, PN.DISTRIBUTIONPOINT_ID, PN.STOP_ID, PN.PROCESSBUSINESSUNIT_ID"
				+ " from PACKINGNOTE PN, STOP S, DELIVERYSCHEMESPERSTOP DSPS where S.STOP_ID = PN.STOP_ID and DSPS.ROUTESTOP_ID = S.ROUTESTOP_ID and PN.PACKINGNOTE_ID = ?"
				+ " and not exists (select 1 from STRAIGHTEVENRETURN SER where SER.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and SER.PRODUCT_ID = ?"
				+ " and SER.DELIVERYSCHEME_ID = DSPS.DELIVERYSCHEME_ID)", packingNote.getID(), line.getProduct().getID())) {
			DbUtils.update("insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, BUSINESSUNIT_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID,"
					+ " FINISHINGMETHOD_ID, DELIVERYSCHEME_ID, PACKINGNOTE_ID, STOP_ID, QUANTITY, OUTSTANDING) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'Y')",
					pdStatus.getTableNextID("STRAIGHTEVENRETURN"), row[4], row[1], row[2], line.getProduct().getID(), DbUtils.idOf(line.getSizeDefinition()),
					DbUtils.idOf(line.getFinishingMethod()), row[0], packingNote.getID(), row[3], line.getToBeDeliveredAmount());
		}
	}

	/** A line without straight-even-return: it gets the packing sequence of its product when it has none. */
	public void createPackingNoteLinePerDeliverySchemeNoSER(PackingNoteLine line, PackingNote packingNote) throws ServerArchipelException {
		if (line.getPackingSequence() == 0 && line.getProduct() != null) {
			line.setPackingSequence(getPackingSequenceForDeliveryVariations(line.getProduct().getID()));
		}
	}

	/** The stop of the client delivery note's customer (at its delivery point) on the route control, or null; with the route too when asked. */
	public obvatia.bl.billing.Stop determineStop(obvatia.bl.pwb.ClientDeliveryNote cdn, RouteControl routeControl, boolean withRoute) throws ServerArchipelException {
		if (routeControl == null) {
			return null;
		}
		long deliveryPointID = cdn.getDeliveryPoint() != null ? cdn.getDeliveryPoint().getID() : -1L;
		List<Object[]> rows = DbUtils.queryRows("select STOP_ID, STOPNUMBER from STOP where ROUTECONTROL_ID = ? and nvl(CUSTOMER_LINK_ID, CUSTOMER_ID) = ?"
				+ " and (? <= 0 or DELIVERYPOINT_ID = ?) order by STOPNUMBER", routeControl.getID(), DbUtils.idOf(cdn.getCustomer()), deliveryPointID, deliveryPointID);
		if (rows.isEmpty()) {
			return null;
		}
		obvatia.bl.billing.Stop stop = genericLoadInfo(DbUtils.asLong(rows.get(0)[0]), obvatia.bl.billing.Stop.class);
		if (withRoute && routeControl.getRoute() != null) {
			cdn.setRoute(routeControl.getRoute());
		}
		return stop;
	}

	/**
	 * Takes the OR pack (the unique item) off the packing note line: the pack is no longer the line's assembled pack, the line's assembled quantity
	 * drops by one; undo mode 1 cancels the pack (cancel moment, charge number as remark) where the other modes only free it.
	 */
	public void disconnectORPack(PackingNoteLine line, Long uniqueItemID, int undoMode, String chargeNumber) throws ServerArchipelException {
		if (uniqueItemID == null) {
			return;
		}
		if (undoMode == 1) {
			DbUtils.update("update UNIQUEORPACK set ASSEMBLEPACKINGNOTELINE_ID = null, CANCELTIMESTAMP = ? where UNIQUEITEM_ID = ?",
					new java.sql.Timestamp(System.currentTimeMillis()), uniqueItemID);
		} else {
			DbUtils.update("update UNIQUEORPACK set ASSEMBLEPACKINGNOTELINE_ID = null where UNIQUEITEM_ID = ?", uniqueItemID);
		}
		DbUtils.update("update PACKINGNOTELINE set ASSEMBLEDQUANTITY = greatest(nvl(ASSEMBLEDQUANTITY, 0) - 1, 0) where PACKINGNOTELINE_ID = ?", line.getID());
		if (chargeNumber != null && !chargeNumber.isEmpty()) {
			DbUtils.update("update UNIQUEORPACKCONTENTS set REMARK = ? where UNIQUEITEM_ID = ?", chargeNumber, uniqueItemID);
		}
	}

	/**
	 * Whether a temporary delivery stop (TEMPORARYDELIVERYSTOP) of a standard delivery line of the distribution point's product covers the date;
	 * with onlyActive, only stops of lines active on the date count.
	 */
	public boolean existsTemporaryDeliveryStop(Date date, long customerID, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID,
			boolean onlyActive) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from TEMPORARYDELIVERYSTOP TDS, STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPD, DISTRIBUTIONPOINT DP,"
				+ " DEPARTMENT D where SDL.STANDARDDELIVERYLINE_ID = TDS.STANDARDDELIVERYLINE_ID and PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID"
				+ " and DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and (? <= 0 or D.CUSTOMER_ID = ?)"
				+ " and (? <= 0 or PLPD.DISTRIBUTIONPOINT_ID = ?) and PLPD.PRODUCT_ID = ? and (? <= 0 or PLPD.SIZEDEFINITION_ID = ?) and (? <= 0 or PLPD.FINISHINGMETHOD_ID = ?)"
				+ " and TDS.STARTDATE <= ? and (TDS.ENDDATE is null or TDS.ENDDATE >= ?) and (? = 0 or (SDL.DATEACTIVE is null or SDL.DATEACTIVE <= ?)"
				+ " and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE > ?))", customerID, customerID, distributionPointID, distributionPointID, productID,
				sizeDefinitionID, sizeDefinitionID, finishingMethodID, finishingMethodID, date, date, onlyActive ? 1 : 0, date, date) > 0;
	}

	/**
	 * The standard sort batch interface: writes each batch (the given one when the list is empty) with its contents (position, customer, wearer,
	 * item, sort string; by sort string for alternate sorting, else by position) to SortBatch_<number>.csv in the folder of the setting
	 * SORTBATCHEXPORTPATH (the working folder when empty), and marks it exported (status 2, export time).
	 */
	public void exportSortBatches_StandardInterface(List<?> batches, SortBatch sortBatch, boolean alternateSorting) throws ServerArchipelException {
		List<Object> all = new ArrayList<>(batches == null ? List.of() : batches);
		if (all.isEmpty() && sortBatch != null) {
			all.add(sortBatch);
		}
		String folder = obvatia.bl.Main.getBean(obvatia.server.SystemSettingsAndModulesMgr.class).getStringSettingValue("SORTBATCHEXPORTPATH");
		for (Object o : all) {
			SortBatch batch = genericLoadInfo(((PersistentObject) o).getID(), SortBatch.class);
			StringBuilder csv = new StringBuilder("BATCHNUMBER;BATCHDATE;POSITION;CUSTOMER_ID;WEARER_ID;UNIQUEITEM_ID;SORTSTRING\r\n");
			for (Object[] row : DbUtils.queryRows("select POSITION, CUSTOMER_ID, WEARER_ID, UNIQUEITEMNONPOOL_ID, SORTSTRING from SORTBATCHCONTENTS where SORTBATCH_ID = ?"
					+ " order by " + (alternateSorting ? "SORTSTRING, POSITION" : "POSITION"), batch.getID())) {
				csv.append(batch.getBatchNumber()).append(';').append(batch.getBatchDate());
				for (Object v : row) {
					csv.append(';').append(v == null ? "" : v);
				}
				csv.append("\r\n");
			}
			try {
				java.nio.file.Files.writeString(java.nio.file.Paths.get(folder == null || folder.isEmpty() ? "." : folder, "SortBatch_" + batch.getBatchNumber() + ".csv"),
						csv.toString());
			} catch (java.io.IOException e) {
				throw new ServerArchipelException("The sort batch " + batch.getBatchNumber() + " could not be exported: " + e.getMessage(), e);
			}
			DbUtils.update("update SORTBATCH set STATUS = 2, EXPORTTIME = ? where SORTBATCH_ID = ?", new java.sql.Timestamp(System.currentTimeMillis()), batch.getID());
		}
	}

	/**
	 * The wearer accountability history of the route controls: per route control, the garments delivered on its notes to each wearer are logged
	 * (process log "WearerAccountabilityHist", of the web service call when one is given); the logger, for its process job.
	 */
	public ProxyCallbackProgressListenerWithLogger fillWearerAccountabilityHist(CallbackObject progress, List<RouteControl> routeControls, String dialogCode,
			long webServiceLogID) throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger logger = dialogCode != null
				? new ProxyCallbackProgressListenerWithLogger(progress, dialogCode, "WearerAccountabilityHist", getSession())
				: new ProxyCallbackProgressListenerWithLogger(progress, webServiceLogID, "WearerAccountabilityHist", getSession(), true);
		logger.startProcess();
		try {
			for (RouteControl rc : routeControls) {
				for (Object[] row : DbUtils.queryRows("select PN.WEARER_ID, count(*) from PACKINGNOTE PN, PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
						+ " and PN.ROUTECONTROL_ID = ? and PN.WEARER_ID is not null group by PN.WEARER_ID order by 1", rc.getID())) {
					logger.setMessage(rc.getID() + ";" + row[0] + ";" + row[1]);
				}
			}
		} finally {
			logger.endProcess(getSession());
		}
		return logger;
	}

	/** The route stops of the stops (their own route stop, loaded). */
	public List<RouteStop> fromStopListToRouteStopList(List<obvatia.bl.billing.Stop> stops) throws ServerArchipelException {
		List<RouteStop> result = new ArrayList<>();
		for (obvatia.bl.billing.Stop stop : stops) {
			long id = stop.getRouteStop() != null ? stop.getRouteStop().getID() : DbUtils.queryLong(-1, "select ROUTESTOP_ID from STOP where STOP_ID = ?", stop.getID());
			if (id > 0 && result.stream().noneMatch(rs -> rs.getID() == id)) {
				result.add(genericLoadInfo(id, RouteStop.class));
			}
		}
		return result;
	}

	/** The delivery notes of the cleanroom batch: the notes generated for the batch's distribution point on its delivery date, marked as cleanroom batch notes. */
	public List<PackingNote> generateDeliveryNoteForCleanroomBatch(ProxyCallbackProgressListener progress, obvatia.bl.ors.DTOCleanroomInfo dto) throws ServerArchipelException {
		List<obvatia.bl.customer.DistributionPoint> points = new ArrayList<>();
		points.add(new obvatia.bl.customer.DistributionPoint(dto.getDistributionPointID()));
		List<PackingNote> notes = obvatia.bl.Main.getBean(PackingNoteGenerator.class).generatePackingNotes(null, points, dto.getDeliveryDate(), dto.getDeliveryDate(),
				null, "CleanroomBatch", 2, null, -1, 0, null, null, "", "ZZZZZZZZZZ", false);
		for (PackingNote pn : notes) {
			DbUtils.update("update PACKINGNOTE set CLEANROOMBATCH = 'Y', CLEANROOMBATCH_ID = ? where PACKINGNOTE_ID = ?", dto.getCleanroomBatchID(), pn.getID());
			if (progress != null) {
				progress.addProcessedObject(pn);
			}
		}
		return notes;
	}

	/** Generates the delivery note of the packing workstation's delivery scan (from the open delivery scans of its point); whether a note was made. */
	public boolean generateDeliveryNotesForPackingTS(boolean finalizePackingNotes, obvatia.bl.scan.DeliveryScan ds, List<?> routeControls, List<?> customers,
			List<obvatia.bl.customer.DepartmentLink> departments, List<?> distributionPoints, Date deliveryDate) throws ServerArchipelException {
		@SuppressWarnings("unchecked")
		List<RouteControl> rcs = (List<RouteControl>) routeControls;
		List<Object> result = generateDeliveryNotesFromDeliveryScans((ProxyCallbackProgressListenerWithLogger) null, -1L, rcs, customers, departments, distributionPoints,
				deliveryDate, ds.getPlantDepartment() != null ? ds.getPlantDepartment().getID() : -1L, null, null, false, false,
				ds.getBusinessUnit() != null ? ds.getBusinessUnit().getID() : -1L, null, ds.getInternalProcessingBU() != null ? ds.getInternalProcessingBU().getID() : -1L, -1L,
				null, 0, finalizePackingNotes, 0, deliveryDate, null, 0);
		return result.stream().anyMatch(o -> o instanceof PackingNote);
	}

	/**
	 * The delivery note of a work order: a note (processed, status 20, for stockroom shipping) of the work order's distribution point on the delivery date
	 * with a line per work order line for its filled quantity; the parcel tracking goes to the note's reference.
	 */
	public List<PackingNote> generateDeliveryNotesFromWorkOrder(ProxyCallbackProgressListener progress, WorkOrderForDeliveryNoteGeneration wopo, boolean stockroomShipping)
			throws ServerArchipelException {
		obvatia.bl.garment.WorkOrder wo = genericLoadInfo(wopo.getWorkOrder().getID(), obvatia.bl.garment.WorkOrder.class);
		List<PackingNote> notes = new ArrayList<>();
		if (wo.getDistributionPoint() == null) {
			return notes;
		}
		PackingNote pn = new PackingNote();
		pn.setCustomer(wo.getCustomer());
		pn.setDistributionPoint(wo.getDistributionPoint());
		pn.setDepartment(new obvatia.bl.customer.Department(DbUtils.queryLong(-1, "select DEPARTMENT_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?",
				wo.getDistributionPoint().getID())));
		pn.setDeliveryDate(wopo.getDeliveryDate());
		pn.setProcessBU(wo.getBusinessUnit());
		pn.setInvoiceBU(wo.getInvoiceBusinessUnit());
		pn.setReferenceNumber(wopo.getParcelTracking() != null ? wopo.getParcelTracking() : wo.getReferenceNumber());
		pn.setEmployee(wopo.getEmployeeID() > 0 ? new obvatia.bl.plant.Employee(wopo.getEmployeeID()) : null);
		pn.setStatus(getStatus("PN", stockroomShipping ? "20" : "10"));
		pn.setNoteNumber(DbUtils.queryLong(0, "select max(NOTENUMBER) from PACKINGNOTE") + 1);
		pn.setCreationTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
		updateStopAndRouteControl(pn);
		pn.setID(genericCreate(pn));
		for (Long lineID : DbUtils.queryLongs("select WORKORDERLINE_ID from WORKORDERLINE where WORKORDER_ID = ? order by 1", wo.getID())) {
			obvatia.bl.garment.WorkOrderLine wol = genericLoadInfo(lineID, obvatia.bl.garment.WorkOrderLine.class);
			if (wol.getQuantityFilled() <= 0 || wol.getProduct() == null) {
				continue;
			}
			PackingNoteLine line = new PackingNoteLine();
			line.setPackingNote(pn);
			line.setProduct(wol.getProduct());
			line.setSizeDefinition(wol.getSizeDefinition());
			line.setFinishingMethod(wol.getFinishingMethod());
			line.setVariationAmount(wol.getQuantityFilled());
			line.setToBeDeliveredAmount(wol.getQuantityFilled());
			line.setDeliveredAmount(wol.getQuantityFilled());
			line.setPutUpType(1);
			genericCreate(line);
		}
		notes.add(pn);
		if (progress != null) {
			progress.addProcessedObject(pn);
		}
		return notes;
	}

	/**
	 * The packing notes of the route controls (of the automated document generation and the generate form): for the distribution points of the
	 * customers with a stop on them, on the delivery date, with the DTO's production date, deadline, packing departments and options.
	 */
	public void generatePackingNotes(CallbackObject progress, DTOGeneratePackingNote dto) throws ServerArchipelException {
		Date deliveryDate = obvatia.util.ABSDateUtils.fromLongToDate(dto.getLdeliveryDate());
		List<obvatia.bl.customer.DistributionPoint> points = new ArrayList<>();
		for (RouteControl rc : dto.getRouteControls()) {
			for (Long id : DbUtils.queryLongs("select distinct DP.DISTRIBUTIONPOINT_ID from STOP S, DEPARTMENT D, DISTRIBUTIONPOINT DP where S.ROUTECONTROL_ID = ?"
					+ " and D.CUSTOMER_ID = nvl(S.CUSTOMER_LINK_ID, S.CUSTOMER_ID) and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and (S.DELIVERYPOINT_ID is null"
					+ " or DP.DELIVERYPOINT_ID is null or DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID) and (DP.ACTIVE is null or DP.ACTIVE <> 'N') order by 1", rc.getID())) {
				if (points.stream().noneMatch(p -> p.getID() == id)) {
					points.add(new obvatia.bl.customer.DistributionPoint(id));
				}
			}
		}
		PackingNoteGenerator generator = obvatia.bl.Main.getBean(PackingNoteGenerator.class);
		generator.setGeneratePrePackingNotes(dto.isGeneratePrePackingNotes());
		generator.generatePackingNotes(progress, points, deliveryDate, dto.getLproductionDate() > 0 ? obvatia.util.ABSDateUtils.fromLongToDate(dto.getLproductionDate())
				: deliveryDate, dto.getLpackDeadlineDate() > 0 ? obvatia.util.ABSDateUtils.fromLongToTime(dto.getLpackDeadlineDate()) : null,
				dto.isGenerateFromProcess() ? "RouteDocumentGeneration" : "GeneratePackingNotes", 1, null, dto.getSsRestrictGeneratePN(), 0, null, null,
				dto.getMinPackingDepartmentCode(), dto.getMaxPackingDepartmentCode(), dto.isSplitByReference());
	}

	/** The sales orders' packing notes: the sales order rows of the dialog carry no order data in this program, so there is nothing to generate from them. */
	public void generatePackingNotesFromSalesOrder(CallbackObject progress, List<obvatia.bl.garment.DTOWorkOrderSalesNotesTable> salesOrders) throws ServerArchipelException {
		if (progress != null && (salesOrders == null || salesOrders.isEmpty())) {
			new ProxyCallbackProgressListener(progress).setMessage("No sales orders selected");
		}
	}

	public List<DeliveryOrPickUp> getAllDeliveriesAndPickUps(obvatia.bl.billing.RouteControlsArray routeControls, boolean onlySoilCounted, long stopID,
			long distributionPointID) throws ServerArchipelException {
		return getAllDeliveriesAndPickUps(routeControls, onlySoilCounted, stopID, distributionPointID, false);
	}

	/**
	 * Per stop of the route controls (the one stop / distribution point when given), distribution point and product: the quantity delivered on the
	 * stop's notes and the quantity picked up (straight-even-return rows of the stop). Only products soil-counted at the point when asked; only
	 * products whose customer product line has not ended on the driving date when asked.
	 */
	public List<DeliveryOrPickUp> getAllDeliveriesAndPickUps(obvatia.bl.billing.RouteControlsArray routeControls, boolean onlySoilCounted, long stopID,
			long distributionPointID, boolean checkOnPLPCEndDate) throws ServerArchipelException {
		List<DeliveryOrPickUp> result = new ArrayList<>();
		for (RouteControl rc : routeControls.getRouteControls()) {
			for (Object[] row : DbUtils.queryRows("select X.STOP_ID, X.DISTRIBUTIONPOINT_ID, X.PRODUCT_ID, sum(X.DELIVERED), sum(X.PICKEDUP) from ("
					+ " select PN.STOP_ID, PN.DISTRIBUTIONPOINT_ID, PNL.PRODUCT_ID, nvl(PNL.DELIVEREDAMOUNT, 0) DELIVERED, 0 PICKEDUP, PNL.PRODUCTLISTPERCUSTOMER_ID PLPC_ID"
					+ " from PACKINGNOTE PN, PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.ROUTECONTROL_ID = ?"
					+ " union all select SER.STOP_ID, SER.DISTRIBUTIONPOINT_ID, SER.PRODUCT_ID, 0, nvl(SER.QUANTITY, 0), null from STRAIGHTEVENRETURN SER, STOP S"
					+ " where S.STOP_ID = SER.STOP_ID and S.ROUTECONTROL_ID = ? and SER.PICKUPDATE is not null) X, ROUTECONTROL RC where RC.ROUTECONTROL_ID = ?"
					+ " and (? <= 0 or X.STOP_ID = ?) and (? <= 0 or X.DISTRIBUTIONPOINT_ID = ?)"
					+ " and (? = 0 or exists (select 1 from SOILCOUNT SC, SOILCOUNTLINE SCL where SCL.SOILCOUNT_ID = SC.SOILCOUNT_ID and SC.DISTRIBUTIONPOINT_LINK_ID = X.DISTRIBUTIONPOINT_ID"
					+ " and SCL.PRODUCT_ID = X.PRODUCT_ID)) and (? = 0 or X.PLPC_ID is null or not exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC"
					+ " where PLPC.PRODUCTLISTPERCUSTOMER_ID = X.PLPC_ID and PLPC.DATEINACTIVE <= RC.DRIVINGDATE))"
					+ " group by X.STOP_ID, X.DISTRIBUTIONPOINT_ID, X.PRODUCT_ID order by 1, 2, 3", rc.getID(), rc.getID(), rc.getID(), stopID, stopID, distributionPointID,
					distributionPointID, onlySoilCounted ? 1 : 0, checkOnPLPCEndDate ? 1 : 0)) {
				DeliveryOrPickUp dp = new DeliveryOrPickUp();
				dp.setStopID(DbUtils.asLong(row[0]));
				dp.setDistributionPointID(DbUtils.asLong(row[1]));
				dp.setProductID(DbUtils.asLong(row[2]));
				dp.setQuantityDelivered((int) DbUtils.asLong(row[3]));
				dp.setQuantityPickedUp((int) DbUtils.asLong(row[4]));
				result.add(dp);
			}
		}
		return result;
	}

	/**
	 * Books the picked-up quantities of the list on the stops: the stop's straight-even-return rows of the product and point get the picked-up date (the
	 * route control's driving date), are no longer outstanding and hold the picked-up quantity; a row is added when the stop has none.
	 */
	public void processDeliveriesAndPickUps(obvatia.bl.billing.RouteControlsArray routeControls, List<?> deliveriesAndPickUps) throws ServerArchipelException {
		for (Object o : deliveriesAndPickUps) {
			DeliveryOrPickUp dp = (DeliveryOrPickUp) o;
			List<Object[]> rc = DbUtils.queryRows("select RC.DRIVINGDATE, nvl(S.CUSTOMER_LINK_ID, S.CUSTOMER_ID) from STOP S, ROUTECONTROL RC"
					+ " where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID and S.STOP_ID = ?", dp.getStopID());
			Object date = rc.isEmpty() ? null : rc.get(0)[0];
			if (DbUtils.update("update STRAIGHTEVENRETURN set QUANTITY = case when STRAIGHTEVENRETURN_ID = (select min(SER.STRAIGHTEVENRETURN_ID) from STRAIGHTEVENRETURN SER"
					+ " where SER.STOP_ID = ? and SER.PRODUCT_ID = ? and SER.DISTRIBUTIONPOINT_ID = ?) then ? else 0 end, PICKUPDATE = ?, OUTSTANDING = 'N'"
					+ " where STOP_ID = ? and PRODUCT_ID = ? and DISTRIBUTIONPOINT_ID = ?", dp.getStopID(), dp.getProductID(), dp.getDistributionPointID(),
					dp.getQuantityPickedUp(), date, dp.getStopID(), dp.getProductID(), dp.getDistributionPointID()) == 0 && dp.getQuantityPickedUp() != 0) {
				DbUtils.update("insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, STOP_ID, PICKUPDATE, QUANTITY, OUTSTANDING)"
						+ " values (?, ?, ?, ?, ?, ?, ?, 'N')", pdStatus.getTableNextID("STRAIGHTEVENRETURN"), rc.isEmpty() ? null : rc.get(0)[1], dp.getDistributionPointID(),
						dp.getProductID(), dp.getStopID(), date, dp.getQuantityPickedUp());
			}
		}
	}

	/** The stops of the customer on route controls of the date that other stops were moved to. */
	public List<obvatia.bl.billing.Stop> getMovedInStopsForCustomerAndDate(long customerID, Date date) throws ServerArchipelException {
		List<obvatia.bl.billing.Stop> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select S.STOP_ID from STOP S, ROUTECONTROL RC where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID and RC.DRIVINGDATE = ?"
				+ " and nvl(S.CUSTOMER_LINK_ID, S.CUSTOMER_ID) = ? and exists (select 1 from STOP O where O.MOVETOSTOP_ID = S.STOP_ID) order by 1", date, customerID)) {
			result.add(genericLoadInfo(id, obvatia.bl.billing.Stop.class));
		}
		return result;
	}

	/** The driving date of the route control of the stop that the stop was moved from (the first of the chain), or the stop's own when none. */
	public Date getRouteControlDateFromMovedStop(obvatia.bl.billing.Stop stop) throws ServerArchipelException {
		long current = stop.getID();
		for (int i = 0; i < 100; i++) {
			long previous = DbUtils.queryLong(0, "select min(STOP_ID) from STOP where MOVETOSTOP_ID = ?", current);
			if (previous <= 0) {
				break;
			}
			current = previous;
		}
		List<Object[]> rows = DbUtils.queryRows("select RC.DRIVINGDATE from STOP S, ROUTECONTROL RC where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID and S.STOP_ID = ?", current);
		return rows.isEmpty() ? null : DbUtils.asDate(rows.get(0)[0]);
	}

	/**
	 * The date the work order is needed: the first day from the future date (plus the added days) on which the department is delivered (its delivery
	 * days; any day when it has none), skipping the weekend when non-business days are checked.
	 */
	public Date getNeededDateForWOrkOrderGeneration(long futureDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
			long wearerID, int addNrDays) throws ServerArchipelException {
		List<Long> days = DbUtils.queryLongs("select D.DAYNUMBER from DEPARTMENTDELIVERYDAY DD, DAY D where D.DAY_ID = DD.DAY_ID and DD.DEPARTMENT_ID = ?", departmentID);
		java.time.LocalDate date = obvatia.util.ABSDateUtils.fromLongToDate(futureDate).toLocalDate().plusDays(Math.max(addNrDays, 0));
		for (int i = 0; i < 14; i++, date = date.plusDays(1)) {
			int dayNumber = date.getDayOfWeek().getValue();
			if ((days.isEmpty() || days.contains((long) dayNumber)) && !(checkNonBusinessDays && dayNumber > 5)) {
				break;
			}
		}
		return Date.valueOf(date);
	}

	/** The PLC configuration of the workstation (the work order's workstation in process when none is given), or null. */
	public obvatia.bl.applicationaccess.WorkstationPLCConfig getPLCConfigForWorkorder(long workstationID, long workorderID) throws ServerArchipelException {
		long ws = workstationID > 0 ? workstationID : DbUtils.queryLong(-1, "select INPROCESSATWORKSTATION_ID from WORKORDER where WORKORDER_ID = ?", workorderID);
		long id = DbUtils.queryLong(-1, "select min(WORKSTATIONPLCCONFIG_ID) from WORKSTATIONPLCCONFIG where WORKSTATION_ID = ?", ws);
		return id > 0 ? genericLoadInfo(id, obvatia.bl.applicationaccess.WorkstationPLCConfig.class) : null;
	}

	/** The work order's lines whose product its distribution point does not have in its product list yet (to be added as zero lines). */
	public List<obvatia.bl.garment.WorkOrderLine> getWOLForAddZeroLines(obvatia.bl.garment.WorkOrder wo) throws ServerArchipelException {
		List<obvatia.bl.garment.WorkOrderLine> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select WOL.WORKORDERLINE_ID from WORKORDERLINE WOL, WORKORDER WO where WO.WORKORDER_ID = WOL.WORKORDER_ID and WO.WORKORDER_ID = ?"
				+ " and not exists (select 1 from PRODUCTLISTPERDISTRIBPOINT PLPD where PLPD.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_ID and PLPD.PRODUCT_ID = WOL.PRODUCT_LINK_ID"
				+ " and nvl(PLPD.SIZEDEFINITION_ID, 0) = nvl(WOL.SIZEDEFINITION_LINK_ID, 0)) order by 1", wo.getID())) {
			result.add(genericLoadInfo(id, obvatia.bl.garment.WorkOrderLine.class));
		}
		return result;
	}

	/** Loads the stored free-of-charge garment dispenser pool quantities into the lines, so that a store keeps them. */
	public void loadNoChargeGDDeliveryForPool(List<PackingNoteLine> lines) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		for (PackingNoteLine line : lines) {
			List<Object[]> rows = line.getID() <= 0 ? List.of() : DbUtils.queryRows("select NOCHARGEGDDELIVERYFORPOOL, NOCHARGEGDDELIVERYFORPOOLCOG from PACKINGNOTELINE"
					+ " where PACKINGNOTELINE_ID = ?", line.getID());
			if (!rows.isEmpty()) {
				line.setNoChargeGDDeliveryForPool((int) DbUtils.asLong(rows.get(0)[0]));
				line.setNoChargeGDDeliveryForPoolCOG((int) DbUtils.asLong(rows.get(0)[1]));
			}
		}
	}

	/** Scans the curtain out (delivered: stay group 7, code 20); its customer, or a message when the ID code is unknown. */
	public UniqueCurtainDTOForOutscan outscanUniqueCurtain(String idCode) throws ServerArchipelException {
		UniqueCurtainDTOForOutscan dto = new UniqueCurtainDTOForOutscan();
		UniqueCurtain curtain = obvatia.bl.Main.getBean(obvatia.dal.delivery.PDUniqueCurtain.class).getCurtain(idCode);
		if (curtain == null) {
			dto.setMessage("Unknown curtain " + idCode);
			return dto;
		}
		dto.setUniqueCurtain(curtain);
		dto.setCustomerID(DbUtils.queryLong(-1, "select D.CUSTOMER_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D where D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " and DP.DISTRIBUTIONPOINT_ID = ?", DbUtils.idOf(curtain.getDistributionPoint())));
		long stayID = DbUtils.queryLong(-1, "select STAY_ID from STAY where STAYTYPE = 7 and STAYNR = 20");
		obvatia.bl.Main.getBean(obvatia.dal.delivery.PDUniqueCurtain.class).processOutscan(curtain.getID(), stayID);
		return dto;
	}

	/** The containers-per-stop rows to print: each is read again (a removed one fails); they hold no sticker data of their own in this program. */
	public void printAllContainersPerStop(List<ContainersPerStop> containersPerStop) throws ServerArchipelException {
		for (ContainersPerStop cps : containersPerStop) {
			if (DbUtils.queryLong(0, "select count(*) from CONTAINERSPERSTOP where CONTAINERSPERSTOP_ID = ?", cps.getID()) == 0) {
				throw new ServerArchipelException("The containers per stop " + cps.getID() + " no longer exist");
			}
		}
	}

	/**
	 * Undoes the outscan of the unique item on the packing note line: the item leaves the line and goes back to its previous stay, the line's delivered
	 * and scanned quantities drop by one and the item's delivery history row of the line goes.
	 */
	public void undoOutscan(obvatia.dto.DTONumber packingNoteLine, Long uniqueItemID, long packingNoteID, boolean pnHasCustomerPNOrigin) throws ServerArchipelException {
		long lineID = packingNoteLine.getID();
		if (uniqueItemID != null) {
			DbUtils.update("update UNIQUEITEM set PACKINGNOTELINE_ID = null, STAY_ID = nvl(PREVSTAY_ID, STAY_ID) where UNIQUEITEM_ID = ? and PACKINGNOTELINE_ID = ?",
					uniqueItemID, lineID);
		}
		DbUtils.update("update PACKINGNOTELINE set DELIVEREDAMOUNT = greatest(nvl(DELIVEREDAMOUNT, 0) - 1, 0), SCANNEDQTY = greatest(nvl(SCANNEDQTY, 0) - 1, 0)"
				+ " where PACKINGNOTELINE_ID = ? and PACKINGNOTE_ID = ?", lineID, packingNoteID);
		DbUtils.update("delete from DELIVERYHISTORY where DELIVERYHISTORY_ID = (select min(DELIVERYHISTORY_ID) from DELIVERYHISTORY where PACKINGNOTELINE_ID = ?)", lineID);
	}

	/** Undoes the outscan of the item (by its ID) on the customer's note: on the note's line that the item is on. */
	public void undoOutscanPerCust(obvatia.dto.scan.DTOUniqueItemForUndoOutScan dto) throws ServerArchipelException {
		long lineID = DbUtils.queryLong(-1, "select UI.PACKINGNOTELINE_ID from UNIQUEITEM UI, PACKINGNOTELINE PNL where PNL.PACKINGNOTELINE_ID = UI.PACKINGNOTELINE_ID"
				+ " and PNL.PACKINGNOTE_ID = ? and (UI.UNIQUEITEM_ID = ? or UI.PRIMARYID = ?)", dto.getPackingNoteID(), dto.getUniqueItemID(), dto.getPrimaryID());
		if (lineID <= 0) {
			throw new ServerArchipelException("The item " + dto.getPrimaryID() + " is not on the delivery note");
		}
		long itemID = dto.getUniqueItemID() > 0 ? dto.getUniqueItemID() : DbUtils.queryLong(-1, "select UNIQUEITEM_ID from UNIQUEITEM where PRIMARYID = ?", dto.getPrimaryID());
		undoOutscan(new obvatia.dto.DTONumber(lineID), itemID, dto.getPackingNoteID(), false);
	}

	/**
	 * The department's standard delivery lines after delivery days were removed: the amounts are not kept per day in this program, so the lines of its
	 * distribution points end (today) only when the department has no delivery day left.
	 */
	public void updateSDLsForDepartment(long departmentID, List<obvatia.bl.customer.Day> removedDays) throws ServerArchipelException {
		if (removedDays == null || removedDays.isEmpty()
				|| DbUtils.queryLong(0, "select count(*) from DEPARTMENTDELIVERYDAY where DEPARTMENT_ID = ?", departmentID) > 0) {
			return;
		}
		DbUtils.update("update STANDARDDELIVERYLINE set DATEINACTIVE = ? where (DATEINACTIVE is null or DATEINACTIVE > ?) and PRODUCTLISTPERDISTRIBPOINT_ID in"
				+ " (select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT PLPD, DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID"
				+ " and DP.DEPARTMENT_ID = ?)", new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()), departmentID);
	}

	/**
	 * The objections to the line on the note (texts; empty when none): a product that the note's distribution point does not have in its product
	 * list, a negative quantity, and another line of the same product, size and finishing method on the note.
	 */
	public List<String> validatePNL(long noteID, PackingNoteLine line) throws ServerArchipelException {
		List<String> messages = new ArrayList<>();
		long productID = line.getProduct() != null ? line.getProduct().getID() : -1L;
		long sizeID = line.getSizeDefinition() != null ? line.getSizeDefinition().getID() : -1L;
		long fmID = line.getFinishingMethod() != null ? line.getFinishingMethod().getID() : -1L;
		if (DbUtils.queryLong(0, "select count(*) from PRODUCTLISTPERDISTRIBPOINT PLPD, PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? and PLPD.DISTRIBUTIONPOINT_ID"
				+ " = PN.DISTRIBUTIONPOINT_ID and PLPD.PRODUCT_ID = ? and (? <= 0 or PLPD.SIZEDEFINITION_ID = ?)", noteID, productID, sizeID, sizeID) == 0) {
			messages.add("The product " + productID + " is not in the product list of the distribution point");
		}
		if (line.getDeliveredAmount() < 0 || line.getToBeDeliveredAmount() < 0) {
			messages.add("The quantity of product " + productID + " is negative");
		}
		if (DbUtils.queryLong(0, "select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PACKINGNOTELINE_ID <> ? and PRODUCT_ID = ?"
				+ " and nvl(SIZEDEFINITION_ID, -1) = ? and nvl(FINISHINGMETHOD_ID, -1) = ?", noteID, line.getID(), productID, sizeID, fmID) > 0) {
			messages.add("The note already has a line of product " + productID);
		}
		return messages;
	}
}
