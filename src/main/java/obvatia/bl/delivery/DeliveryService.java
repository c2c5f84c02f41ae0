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
}
