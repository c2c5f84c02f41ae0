/*
 * Keeps residential clients, their unique items and the label batches and notes of the plant in
 * step with the database, mostly through direct SQL via DbUtils and the injected PD data classes.
 * A client move runs validation first, then rewrites the client rows and, per item, picks a
 * business unit, adds a flag and records a move scan. Label printing reuses today's open label
 * batch and each client's label note in it, both found through ORIGIN_LABELS. Item status changes
 * (out of circulation, rewash, repair) pair a database update with a scan of the matching
 * transaction type. Delivery note counting, box number checks and sort session locations only read
 * or add to existing note lines and station rows.
 */
package obvatia.bl.pwb;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.DbUtils;
import obvatia.dto.pwb.DTOSortingLocations;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The residential-care (PWB) services behind PWBMgr: moving clients and their items, label batches
 * and notes, taking items out of circulation and the counting on client delivery notes.
 */
@Service
public class PWBService extends GenericService {

	/** Origin of the batches and notes made for printing labels. */
	static final int ORIGIN_LABELS = 5;
	/** Transaction types of the residential item scans: move (as PWBMgr's web move), rewash (as its rewash), repair, out of circulation. */
	static final long TT_MOVE = 83L;
	static final long TT_REWASH = 4L;
	static final long TT_REPAIR = 5L;
	static final long TT_OUT_OF_CIRCULATION = 50L;

	/**
	 * Spring injects all data classes and services below, so the class holds no state of its own
	 * between calls beyond these shared beans.
	 */
	@Autowired
	private PDClient pdClient;
	@Autowired
	private PDBatch pdBatch;
	@Autowired
	private PDClientDeliveryNote pdClientDeliveryNote;
	@Autowired
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	@Autowired
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	@Autowired
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	@Autowired
	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	@Autowired
	private PDResidentialItemScan pdResidentialItemScan;
	@Autowired
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	@Autowired
	private PDCustomerActivities pdCustomerActivities;
	@Autowired
	private PDBusinessUnit pdBusinessUnit;
	@Autowired
	private PDLabelPrinter pdLabelPrinter;
	@Autowired
	private ApplicationAccessService applicationAccessService;
	@Autowired
	private ScanService scanService;
	@Autowired
	private AppServerCache appServerCache;
	@Autowired
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Bundle of the user-facing messages that the validation methods append; it is looked up again
	 * on every call.
	 */
	private ABSResourceBundle pwbRes() {
		return getResourceBundle("PWB_Res");
	}

	/** The route of the batch's customer: the route of its active route stop (null when none). */
	public Route getRouteForBatch(Batch batch) throws ServerArchipelException {
		// A batch without a customer keeps its own route; the lookup below applies only when a
		// customer is set.
		if (batch.getCustomer() == null) {
			return batch.getRoute();
		}
		// min picks the lowest route ID when the customer has several active stops, and a stop
		// inactive from today or earlier is skipped; the -1 default and the > 0 test both end in
		// null.
		long routeID = DbUtils.queryLong(-1, "select min(ROUTE_ID) from ROUTESTOP where CUSTOMER_ID = ? and (ACTIVE is null or ACTIVE = 'Y')"
				+ " and (DATEINACTIVE is null or DATEINACTIVE > ?)", batch.getCustomer().getID(), Date.valueOf(LocalDate.now()));
		return routeID > 0 ? new Route(routeID) : null;
	}

	public void deleteClient(long id) throws ServerArchipelException {
		// Items of the client keep their history; they lose the client.
		DbUtils.update("update UNIQUERESIDENTIALITEM set CLIENT_ID = null where CLIENT_ID = ?", id);
		DbUtils.update("delete from CLIENTPRODFINISHINGMETHOD where CLIENT_ID = ?", id);
		DbUtils.update("delete from CLIENTFINISHINGMETHOD where CLIENT_ID = ?", id);
		DbUtils.update("delete from CLIENTRESIDENT where CLIENT_ID = ?", id);
		pdClient.remove(id);
	}

	/**
	 * Moves the client to another customer (department room, invoice category, number, presort):
	 * its items go with it to the business unit that processes them for the new customer. Returns
	 * the messages of the move ("" when none).
	 */
	public String moveClient(long fromClientID, long toCustomerID, long toDepartmentRoomID, long toClientInvoiceCategoryID,
			long toClientNumber, long toFlagID, boolean bMoveContactPersons, long reasonCodeForRent, int presortNumber,
			String adminNo, boolean web) throws ServerArchipelException {
		// The source customer is taken from the stored client; -1 when it has none, so the
		// same-customer check only fires when both IDs match.
		Client client = pdClient.getClientByID(fromClientID);
		long fromCustomerID = client.getCustomer() != null ? client.getCustomer().getID() : -1;
		// The web path adds the items-in-plant check on top of the common checks; any non-empty
		// text stops the move before anything is written.
		String msg = web ? validateClientMoveOnWeb(fromClientID, fromCustomerID, toCustomerID, toClientNumber)
				: validateClientMove(fromClientID, fromCustomerID, toCustomerID, toClientNumber);
		if (msg != null && msg.length() > 0) {
			return msg;
		}
		Customer toCustomer = new Customer(toCustomerID);
		// presortNumber is bound twice: e.g. 3 sets PRESORTNUMBER to 3, while -1 (as
		// moveClientOnWeb passes) leaves the stored value as it is.
		DbUtils.update("update CLIENT set CUSTOMER_ID = ?, CLIENTNUMBER = ?, PRESORTNUMBER = case when ? >= 0 then ? else PRESORTNUMBER end"
				+ " where CLIENT_ID = ?", toCustomerID, toClientNumber, presortNumber, presortNumber, fromClientID);
		if (adminNo != null && !adminNo.isEmpty()) {
			// the client's administration number at the new customer
			DbUtils.update("update CLIENT set LEGACYCODE = ? where CLIENT_ID = ?", adminNo, fromClientID);
		}
		// IDs of 0 or less mean keep the current room and invoice category.
		if (toDepartmentRoomID > 0) {
			DbUtils.update("update CLIENTRESIDENT set DEPARTMENTROOM_ID = ? where CLIENT_ID = ?", toDepartmentRoomID, fromClientID);
		}
		if (toClientInvoiceCategoryID > 0) {
			DbUtils.update("update CLIENTBILLINGINFO set CLIENTINVOICECATEGORY_ID = ? where CLIENT_ID = ?", toClientInvoiceCategoryID, fromClientID);
		}
		// Contact persons stay with the client only when asked; otherwise they are deleted, not
		// moved.
		if (!bMoveContactPersons) {
			DbUtils.update("delete from CLIENTCONTACTPERSON where CLIENT_ID = ?", fromClientID);
		}
		// The client is read again after the updates so its number and related data match the rows
		// just written; the customer is then set explicitly to the target.
		Client toClient = pdClient.getClientByID(fromClientID);
		toClient.setCustomer(toCustomer);
		// Unit for items without a product; items with a product get a unit per product through
		// the buPerProduct cache, filled once per product across this whole loop.
		BusinessUnit plpcBu = calculateBusinessUnitForPrintingLabels(toCustomer, null);
		HashMap<Long, BusinessUnit> buPerProduct = new HashMap<>();
		HashMap<Long, List<UniqueIdConfiguration>> uiConfsPerBu = new HashMap<>();
		// Each item is moved to the new unit, given the target flag when it lacks one, and gets a
		// move scan, in that order.
		for (Object o : pdUniqueResidentialItemProduct.getAllUniqueResidentialItems(fromClientID)) {
			UniqueResidentialItem uri = (UniqueResidentialItem) o;
			uri.setBusinessunit(moveUniqueResidentialItem(plpcBu, toCustomer, toClient, uri, buPerProduct, uiConfsPerBu, false));
			uri.setClient(toClient);
			// The flag is added only when toFlagID is positive and the item does not already carry
			// it, so repeating a move never stacks duplicates.
			if (toFlagID > 0 && pdUniqueResidentialItemFlag.getUniqueItemFlag(uri.getID(), toFlagID) == null) {
				UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(toFlagID);
				urif.setDbFlag('I');
				urif.setStartDate(Date.valueOf(LocalDate.now()));
				List<UniqueResidentialItemFlag> flags = new ArrayList<>();
				flags.add(urif);
				pdUniqueResidentialItemFlag.storeAll(uri.getID(), flags);
			}
			createScanForMoveURI(uri, toClient);
		}
		// An empty string means success; callers treat any non-empty text as the reason the move
		// was refused.
		return "";
	}

	public String moveClientOnWeb(long fromClientID, long toCustomerID, long toDepartmentRoomID, long toClientInvoiceCategoryID,
			long toClientNumber, long toFlagID, String adminNo) throws ServerArchipelException {
		// Web moves always keep contact persons, pass -1 for the reason code and -1 for the
		// presort (keeping the current one) and use the web validation.
		return moveClient(fromClientID, toCustomerID, toDepartmentRoomID, toClientInvoiceCategoryID, toClientNumber, toFlagID,
				true, -1L, -1, adminNo, true);
	}

	/**
	 * Moves the item to the client; the business unit it goes to is the one that prints labels for
	 * the customer and the item's product (cached per product), or plpcBu. Returns that unit.
	 */
	public BusinessUnit moveUniqueResidentialItem(BusinessUnit plpcBu, Customer customer, Client toClient, UniqueResidentialItem uri,
			HashMap<Long, BusinessUnit> buPerProduct, HashMap<Long, List<UniqueIdConfiguration>> uiConfsPerBu, boolean resetStatus)
			throws ServerArchipelException {
		// Default when the item is not a product item or has no product; the result may be null,
		// which moveToClient receives as -1.
		BusinessUnit bu = plpcBu;
		if (uri instanceof UniqueResidentialItemProduct && ((UniqueResidentialItemProduct) uri).getProduct() != null) {
			Product product = ((UniqueResidentialItemProduct) uri).getProduct();
			// The cache is keyed by product ID and shared by the caller across items, so e.g. ten
			// items of one product trigger one lookup.
			bu = buPerProduct.get(product.getID());
			if (bu == null) {
				bu = calculateBusinessUnitForPrintingLabels(customer, product);
				buPerProduct.put(product.getID(), bu);
			}
		}
		// resetStatus is passed through unchanged; moveClient always passes false.
		pdUniqueResidentialItem.moveToClient(toClient.getID(), bu != null ? bu.getID() : -1L, uri, resetStatus);
		return bu;
	}

	public void createScanForMoveURI(UniqueResidentialItem uri, Client toClient) throws ServerArchipelException {
		// Only items with a product get a scan, since makeScan is called on the product item.
		if (uri instanceof UniqueResidentialItemProduct && ((UniqueResidentialItemProduct) uri).getProduct() != null) {
			// The client is set before makeScan so the scan is built from the item as it now
			// belongs to the new client.
			uri.setClient(toClient);
			ResidentialItemScan scan = ((UniqueResidentialItemProduct) uri).makeScan(getSession().toUserSession(), new TransactionType(TT_MOVE));
			pdResidentialItemScan.create(scan);
		}
	}

	/** Queues a label of each item at the workstation's printer for the layout (the customer's when labelLayoutID <= 0). */
	public List<PrintQueueResidentialItem> reprintLabels(List uris, long workstationID, long clientDeliveryNoteID, long labelLayoutID)
			throws ServerArchipelException {
		List<PrintQueueResidentialItem> result = new ArrayList<>();
		for (Object o : uris) {
			UniqueResidentialItem uri = (UniqueResidentialItem) o;
			// Each item resolves its own layout when none is given, so one call may send labels to
			// several printers.
			long layoutID = labelLayoutID;
			if (layoutID <= 0) {
				LabelLayout layout = pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(uri.getID(), false);
				layoutID = layout.getID();
			}
			// The printer is the one configured for that layout at the workstation; one queue
			// record with quantity 1 is created per item and returned in input order.
			long printerID = pdLabelPrinter.getConfiguredLabelPrinter(layoutID, workstationID).getID();
			result.add(applicationAccessService.createResidentialPrinterQueueRecord(uri, printerID, layoutID, clientDeliveryNoteID, 1, true, false, false));
		}
		return result;
	}

	/** The customer's processing business unit for residential products, else the session's. */
	public BusinessUnit calculateBusinessUnitForPrintingLabels(Customer customer, Product product) throws ServerArchipelException {
		// Only the customer decides the unit here; a result of 0 or less falls back to the
		// session's current business unit.
		long buID = pdCustomerActivities.getProcessBUForPWBProduct(customer.getID());
		if (buID <= 0) {
			return getSession().getCurrentBusinessUnit();
		}
		BusinessUnit bu = new BusinessUnit(buID);
		// The unit is loaded so callers get its data, not just the ID.
		pdBusinessUnit.loadInfo(bu);
		return bu;
	}

	/** The item of the ID code (of the session's business unit) with its product data; null when unknown. */
	public PersistentObject getUniqueResidentialItem(String idCodeStr) throws ServerArchipelException {
		// An ID of 0 or less means no item for the code, and null is returned before anything is
		// loaded.
		long id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCodeStr, true);
		if (id <= 0) {
			return null;
		}
		UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(id);
		pdUniqueResidentialItem.loadInfo(urip);
		try {
			// The base item data is loaded first; the product data may be missing, in which case
			// the item is still returned with its base data only.
			pdUniqueResidentialItemProduct.loadInfo(urip, false);
		} catch (NoDataFoundException ndf) {
			// no product assigned yet
		}
		return urip;
	}

	/** Today's open label batch, or a new one. */
	public Batch getNextBatchForLabels(long businessUnitID) throws ServerArchipelException {
		// A batch counts as open while its STATUS is below 4; of several open label batches of
		// today the newest (highest ID) is reused.
		long batchID = DbUtils.queryLong(-1, "select max(BATCH_ID) from BATCH where ORIGIN = ? and BATCHDATE = ? and STATUS < 4",
				ORIGIN_LABELS, Date.valueOf(LocalDate.now()));
		if (batchID > 0) {
			Batch batch = new Batch(batchID);
			pdBatch.load(batch);
			return batch;
		}
		// No open batch: a new one of today without a customer is made, marked as a label batch
		// and stored; create returns the new ID.
		Batch batch = makeBatch(-1L);
		batch.setOrigin(ORIGIN_LABELS);
		batch.setID(pdBatch.create(batch));
		return batch;
	}

	/** The client's label note in the batch, or a new one. */
	public ClientDeliveryNote getClientDeliveryNoteForLabels(Batch batch, Client client, BusinessUnit bu, Product product)
			throws ServerArchipelException {
		// A note is found only by client, batch and label origin, so each client has at most one
		// label note per batch when all go through here.
		long cdnID = pdClientDeliveryNote.getClientDelNoteIDInBatch(client.getID(), batch.getID(), ORIGIN_LABELS);
		ClientDeliveryNote cdn;
		if (cdnID > 0) {
			cdn = new ClientDeliveryNote(cdnID);
			pdClientDeliveryNote.load(cdn);
			return cdn;
		}
		// The note is built from the client's customer, so a client passed without it is read
		// again first.
		if (client.getCustomer() == null) {
			client = pdClient.getClientByID(client.getID());
		}
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		cdn = pwbProcedures.createClientDeliveryNote(batch, client, null, null, null, null, 0d, 0d, 0, null, null, null, ORIGIN_LABELS,
				false, false, false, bu, false);
		cdn.setID(pdClientDeliveryNote.create(cdn));
		// ORIGIN is written again after the insert so the stored note surely carries
		// ORIGIN_LABELS, which the lookup above filters on for the next label.
		DbUtils.update("update CLIENTDELIVERYNOTE set ORIGIN = ? where CLIENTDELIVERYNOTE_ID = ?", ORIGIN_LABELS, cdn.getID());
		return cdn;
	}

	/** Flags the item with the flag that the setting RESIDENTIALFLAGASSIGNEDBYCUSTOMER names. */
	public void createAssignedByCustomerFlag(long uniqueResidentialItemID) throws ServerArchipelException {
		long flagID = systemSettingsAndModulesMgr.getIntSettingValue("RESIDENTIALFLAGASSIGNEDBYCUSTOMER");
		// A setting of 0 or less switches the flag off; an item already flagged is left as it is.
		if (flagID <= 0 || pdUniqueResidentialItemFlag.getUniqueItemFlag(uniqueResidentialItemID, flagID) != null) {
			return;
		}
		UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(flagID);
		urif.setDbFlag('I');
		urif.setStartDate(Date.valueOf(LocalDate.now()));
		List<UniqueResidentialItemFlag> flags = new ArrayList<>();
		flags.add(urif);
		pdUniqueResidentialItemFlag.storeAll(uniqueResidentialItemID, flags);
	}

	public String generateIdCode(int packageType) throws ServerArchipelException {
		BusinessUnit bu = getSession().getCurrentBusinessUnit();
		// The new ID code is always generated for the session's current business unit.
		return scanService.generateIdCodeBU(packageType, bu.getID(), bu.getCode());
	}

	/**
	 * Puts the item in status "UR"/"30" (out of circulation) with a scan; fromTakeOutJob (the job of PWBMgr): an item the job lists as
	 * deleted (status other than "10", or stay 5/90) is removed instead. The station code, when given, is the scan's station.
	 */
	public void takeUniqueResidentialItemOutOfCirculation(UniqueResidentialItem uri, boolean fromTakeOutJob, String stationCode)
			throws ServerArchipelException {
		// Only the take-out job can delete: e.g. an item whose status is the "UR"/"10" status and
		// whose stay is not 5/90 is kept and set out of circulation, while any other status or
		// that stay leads to removal.
		boolean deleted = fromTakeOutJob && (uri.getStatus().getID() != appServerCache.getStatusID("UR", "10", getSession().getLocale())
				|| uri.getStay().getID() == appServerCache.getStayID(5, 90, getSession().getLocale()));
		// The scan needs a product and a size definition; it is recorded before a possible delete,
		// so even a removed item leaves a scan behind.
		if (uri instanceof UniqueResidentialItemProduct && ((UniqueResidentialItemProduct) uri).getProduct() != null
				&& ((UniqueResidentialItemProduct) uri).getSizeDefinition() != null) {
			ResidentialItemScan scan = ((UniqueResidentialItemProduct) uri).makeScan(getSession().toUserSession(),
					new TransactionType(TT_OUT_OF_CIRCULATION));
			if (stationCode != null) {
				scan.setScanStation(stationCode);
			}
			pdResidentialItemScan.create(scan);
		}
		if (deleted) {
			// Flags and the product row are deleted before the item itself, child rows first.
			DbUtils.update("delete from UNIQUERESIDENTIALITEMFLAG where UNIQUERESIDENTIALITEM_ID = ?", uri.getID());
			DbUtils.update("delete from UNIQUERESIDENTIALITEMPRODUCT where UNIQUERESIDENTIALITEMPRODUCT_ID = ?", uri.getID());
			pdUniqueResidentialItem.remove(uri.getID());
			return;
		}
		// Memory and database are updated alike; in the SQL, LASTSTATUS_ID = STATUS_ID takes the
		// status from before this update.
		uri.setLastStatus(uri.getStatus());
		uri.setStatus(new Status(appServerCache.getStatusID("UR", "30", getSession().getLocale())));
		uri.setStatusChangeDate(new Timestamp(System.currentTimeMillis()));
		DbUtils.update("update UNIQUERESIDENTIALITEM set LASTSTATUS_ID = STATUS_ID, STATUS_ID = ?, STATUSCHANGEDATE = ? where UNIQUERESIDENTIALITEM_ID = ?",
				uri.getStatus().getID(), uri.getStatusChangeDate(), uri.getID());
	}

	/** Takes the item out of circulation and drops its labels that are not printed yet. */
	public void takeURIOutOfCirculationAndUpdPQ(UniqueResidentialItem uri) throws ServerArchipelException {
		takeUniqueResidentialItemOutOfCirculation(uri, false, null);
		// Only labels not yet processed are dropped; printed ones stay as history.
		DbUtils.update("delete from PRINTQUEUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ? and (PROCESSED is null or PROCESSED = 'N')", uri.getID());
	}

	/** The delivery point of the client (a private person's own), -1 when none. */
	public long getCLientDeliveryPointForDeliveryNote(long clientID) throws ServerArchipelException {
		// max keeps the result to one point when the client has several private person rows.
		return DbUtils.queryLong(-1, "select max(DELIVERYPOINT_ID) from CLIENTPRIVATEPERSON where CLIENT_ID = ?", clientID);
	}

	/**
	 * Books count items of the button's product and finishing method on the note: counted in (and,
	 * with fillDefaultCountedOut, counted out as well) or counted out.
	 */
	public void processProductCountOnNote(boolean in, boolean fillDefaultCountedOut, ClientDeliveryNote cdn, TouchScreenButton tsb, long count)
			throws ServerArchipelException {
		// Nothing is booked for zero or negative counts.
		if (count <= 0) {
			return;
		}
		// A button without product or finishing method maps to -1, which matches lines where that
		// column is null through coalesce.
		long productID = tsb.getProduct() != null ? tsb.getProduct().getID() : -1L;
		long fmID = tsb.getFinishingMethod() != null ? tsb.getFinishingMethod().getID() : -1L;
		long lineID = DbUtils.queryLong(-1, "select min(CLIENTDELIVERYNOTELINE_ID) from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTE_ID = ?"
				+ " and coalesce(PRODUCT_ID, -1) = ? and coalesce(FINISHINGMETHOD_ID, -1) = ?", cdn.getID(), productID, fmID);
		// With count 3: in gives 3 in and 0 out, in with fillDefaultCountedOut gives 3 in and 3
		// out, and out gives 0 in and 3 out.
		int countIn = in ? (int) count : 0;
		int countOut = (!in || fillDefaultCountedOut) ? (int) count : 0;
		// A missing line is created with these quantities; otherwise they are added to the first
		// matching line, null quantities counting as 0.
		if (lineID <= 0) {
			ClientDeliveryNoteLine line = new ClientDeliveryNoteLine();
			line.setClientDeliveryNote(cdn);
			line.setProduct(tsb.getProduct());
			line.setFinishingMethod(tsb.getFinishingMethod());
			line.setQtyCountedIn(countIn);
			line.setQtyCountedOut(countOut);
			pdClientDeliveryNoteLine.create(line);
		} else {
			DbUtils.update("update CLIENTDELIVERYNOTELINE set QTYCOUNTEDIN = coalesce(QTYCOUNTEDIN, 0) + ?, QTYCOUNTEDOUT = coalesce(QTYCOUNTEDOUT, 0) + ?"
					+ " where CLIENTDELIVERYNOTELINE_ID = ?", countIn, countOut, lineID);
		}
	}

	/** Box numbers may change while nothing of the batch (customer, presort) is scanned or counted out. */
	public boolean checkIfCanUpdateBoxNumbers(long batchID, long customerID, boolean presortCustomer, int presortNumber)
			throws ServerArchipelException {
		// A customerID of 0 or less checks all customers of the batch, and the presort filter only
		// applies when presortCustomer is set and presortNumber is positive.
		long out = DbUtils.queryLong(0, "select count(*) from CLIENTDELIVERYNOTELINE L join CLIENTDELIVERYNOTE N on N.CLIENTDELIVERYNOTE_ID = L.CLIENTDELIVERYNOTE_ID"
				+ " where N.BATCH_ID = ? and (? <= 0 or N.CUSTOMER_LINK_ID = ?) and (? = 0 or ? <= 0 or N.PRESORTNUMBER = ?)"
				+ " and (coalesce(L.QTYSCANNEDOUT, 0) > 0 or coalesce(L.QTYCOUNTEDOUT, 0) > 0)",
				batchID, customerID, customerID, presortCustomer ? 1 : 0, presortNumber, presortNumber);
		// True only when no matching line has anything scanned or counted out.
		return out == 0;
	}

	/** The business unit that invoices the weighing category's activity processed by the session's unit, else the session's. */
	public BusinessUnit getInvoiceBusinessUnit(WeighingCategory wc) throws ServerArchipelException {
		BusinessUnit current = getSession().getCurrentBusinessUnit();
		// Without a weighing category or activity the session's unit is returned; of several
		// invoicing units the lowest ID wins.
		if (wc != null && wc.getActivity() != null) {
			long buID = DbUtils.queryLong(-1, "select min(INVOICEBUSINESSUNIT_ID) from CUSTOMERACTIVITIES where ACTIVITY_ID = ? and PROCESSBUSINESSUNIT_ID = ?",
					wc.getActivity().getID(), current.getID());
			if (buID > 0) {
				BusinessUnit bu = new BusinessUnit(buID);
				pdBusinessUnit.loadInfo(bu);
				return bu;
			}
		}
		return current;
	}

	/** A new batch of today (not stored), numbered on from the last one, for the customer (-1: none). */
	public Batch makeBatch(long customerID) throws ServerArchipelException {
		// Batch date, year and week all come from today; the batch number is the next free one for
		// that year and week.
		LocalDate today = LocalDate.now();
		Batch batch = new Batch();
		batch.setBatchDate(Date.valueOf(today));
		batch.setYear(ABSDateUtils.getYearNumberOfWeek(today));
		batch.setWeek(ABSDateUtils.getWeekNumber(today));
		batch.setBatchNumber(pdBatch.getNextAvailableBatchNumber(false, batch.getYear(), batch.getWeek()));
		// A new batch starts at status 0, which the open-batch lookup treats as open.
		batch.setStatus(0);
		if (customerID > 0) {
			batch.setCustomer(new Customer(customerID));
		}
		return batch;
	}

	/**
	 * Gives each active client of the customer a location of the sorting station in the session,
	 * in client number order, as long as locations are free.
	 */
	public void attachClientsToLocations(Customer customer, long batchID, long sortingStationID, long sortSessionID)
			throws ServerArchipelException {
		// Station locations in row and position order are paired by index with the active clients
		// in client number order.
		List<Long> locations = DbUtils.queryLongs("select LTXSORTINGSTATIONLOCATION_ID from LTXSORTINGSTATIONLOCATION where LTXSORTINGSTATION_ID = ?"
				+ " order by ROWCODE, POSITIONCODE", sortingStationID);
		List<Object[]> clients = DbUtils.queryRows("select C.CLIENT_ID, DR.ROOMNUMBER from CLIENT C left join CLIENTRESIDENT CR on CR.CLIENT_ID = C.CLIENT_ID"
				+ " left join DEPARTMENTROOM DR on DR.DEPARTMENTROOM_ID = CR.DEPARTMENTROOM_ID where C.CUSTOMER_ID = ?"
				+ " and (C.DATEINACTIVE is null or C.DATEINACTIVE > ?) order by C.CLIENTNUMBER", customer.getID(), Date.valueOf(LocalDate.now()));
		// Pairing stops at the shorter list: e.g. 10 locations and 12 clients leave the last 2
		// clients without a location.
		for (int i = 0; i < locations.size() && i < clients.size(); i++) {
			long locID = pdBatch.getTableNextID("LTXSORTSESSIONLOCATION");
			// The session location copies row and position from the station location and starts
			// with 0 items.
			DbUtils.update("insert into LTXSORTSESSIONLOCATION (LTXSORTSESSIONLOCATION_ID, LTXSORTSESSION_ID, SORTINGSTATIONLOCATION_ID, ROWCODE, POSITIONCODE, ITEMSINLOCATION)"
					+ " select ?, ?, LTXSORTINGSTATIONLOCATION_ID, ROWCODE, POSITIONCODE, 0 from LTXSORTINGSTATIONLOCATION where LTXSORTINGSTATIONLOCATION_ID = ?",
					locID, sortSessionID, locations.get(i));
			// Each content row gets its own new ID; the room comes from the outer joins and is
			// null for a client without a room.
			DbUtils.update("insert into LTXSORTSESSIONLOCCONTENTS (LTXSORTSESSIONLOCCONTENTS_ID, CLIENT_ID, ROOM, CUSTOMERNAME, LTXSORTSESSIONLOCATION_ID) values (?, ?, ?, ?, ?)",
					pdBatch.getTableNextID("LTXSORTSESSIONLOCCONTENTS"), DbUtils.asLong(clients.get(i)[0]), clients.get(i)[1], customer.getName(), locID);
		}
	}

	/** Messages why the client cannot move ("" when it can). */
	public String validateClientMove(long clientID, long sourceCustomer, long destinationCustomerID, long destinationCustomerNumber)
			throws ServerArchipelException {
		StringBuilder sb = new StringBuilder();
		// All checks run and every failing one adds a line, so the caller sees every reason at
		// once, not just the first.
		if (destinationCustomerID <= 0) {
			sb.append(pwbRes().getString("msgNoDestinationCustomer")).append('\n');
		} else if (sourceCustomer == destinationCustomerID) {
			sb.append(pwbRes().getString("msgSameCustomer")).append('\n');
		}
		// The residential check runs even when no destination was given.
		if (!pdCustomerResidentialSettings.isResidentialCustomer(destinationCustomerID)) {
			sb.append(pwbRes().getString("msgNotResidentialCustomer")).append(' ').append(destinationCustomerNumber).append('\n');
		}
		// Labels still waiting to print block the move.
		if (DbUtils.queryLong(0, "select count(*) from PRINTQUEUERESIDENTIALITEM where CLIENT_ID = ? and (PROCESSED is null or PROCESSED = 'N')", clientID) > 0) {
			sb.append(pwbRes().getString("msgClientHasLabelsToPrint")).append('\n');
		}
		return sb.toString();
	}

	/** As validateClientMove; on the web a client with items at the plant (scanned in, not out) cannot move either. */
	public String validateClientMoveOnWeb(long clientID, long sourceCustomer, long destinationCustomerID, long destinationCustomerNumber)
			throws ServerArchipelException {
		StringBuilder sb = new StringBuilder(validateClientMove(clientID, sourceCustomer, destinationCustomerID, destinationCustomerNumber));
		// An item counts as in the plant when it was scanned in and not scanned out since.
		if (DbUtils.queryLong(0, "select count(*) from UNIQUERESIDENTIALITEM where CLIENT_ID = ? and LASTINSCANDATE is not null"
				+ " and (LASTOUTSCANDATE is null or LASTOUTSCANDATE < LASTINSCANDATE)", clientID) > 0) {
			sb.append(pwbRes().getString("msgClientHasItemsInPlant")).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Adds a message when the destination customer (of cr) has not the item's product (setting 1)
	 * or not its product, size and finishing method (setting 2) in its product list.
	 */
	public void validateProductSizeFM(int setting, StringBuilder sb, ABSResourceBundle res, Client cr, UniqueResidentialItemProduct urip)
			throws ServerArchipelException {
		// cr must have a customer and urip a product; both are read without null checks.
		long customerID = cr.getCustomer().getID();
		long productID = urip.getProduct().getID();
		long n = DbUtils.queryLong(0, "select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ?", customerID, productID);
		// Setting 1 only needs the product in the customer's list; above 1 the product must also
		// allow the item's finishing method, when it has one.
		if (n > 0 && setting > 1 && urip.getFinishingMethod() != null) {
			n = DbUtils.queryLong(0, "select count(*) from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?",
					productID, urip.getFinishingMethod().getID());
		}
		if (n == 0) {
			// The message names the product, and above setting 1 also the size and finishing
			// method codes the item has, separated by " / ".
			sb.append(res.getString("msgProductNotInDestination")).append(' ').append(urip.getProduct().getCode());
			if (setting > 1 && urip.getSizeDefinition() != null) {
				sb.append(" / ").append(urip.getSizeDefinition().getCode());
			}
			if (setting > 1 && urip.getFinishingMethod() != null) {
				sb.append(" / ").append(urip.getFinishingMethod().getCode());
			}
			sb.append('\n');
		}
	}

	/** The product and finishing method filter of one client is copied to another (replacing its own). */
	public void copyProductsFMFromClient(long fromClient, long toClient) throws ServerArchipelException {
		// The target's list is emptied first, so the copy replaces it instead of adding to it.
		DbUtils.update("delete from CLIENTPRODFINISHINGMETHOD where CLIENT_ID = ?", toClient);
		DbUtils.update("insert into CLIENTPRODFINISHINGMETHOD (CLIENT_ID, PRODUCT_ID, FINISHINGMETHOD_ID)"
				+ " select ?, PRODUCT_ID, FINISHINGMETHOD_ID from CLIENTPRODFINISHINGMETHOD where CLIENT_ID = ?", toClient, fromClient);
	}

	/** Items in the batch: scanned and counted in on its notes. */
	public int getNoOfProductsInBatch(long batchID) throws ServerArchipelException {
		// Scanned and counted in quantities are summed over all notes of the batch, nulls as 0; a
		// batch without lines gives 0.
		return (int) DbUtils.queryLong(0, "select sum(coalesce(L.QTYSCANNEDIN, 0) + coalesce(L.QTYCOUNTEDIN, 0)) from CLIENTDELIVERYNOTELINE L"
				+ " join CLIENTDELIVERYNOTE N on N.CLIENTDELIVERYNOTE_ID = L.CLIENTDELIVERYNOTE_ID where N.BATCH_ID = ?", batchID);
	}

	/** A rewash counts one more rewash of the item; both get a scan (rewash or repair) in the batch. */
	public void processURIForRewashOrRepair(UniqueResidentialItem uri, long batchID, boolean isRewash) throws ServerArchipelException {
		if (isRewash) {
			// Memory and database both go up by one, a null count in the database starting from 0.
			uri.setNumberOfRewashes(uri.getNumberOfRewashes() + 1);
			DbUtils.update("update UNIQUERESIDENTIALITEM set NUMBEROFREWASHES = coalesce(NUMBEROFREWASHES, 0) + 1 where UNIQUERESIDENTIALITEM_ID = ?", uri.getID());
		}
		// Only items with a product get a scan, of type rewash or repair.
		if (uri instanceof UniqueResidentialItemProduct && ((UniqueResidentialItemProduct) uri).getProduct() != null) {
			ResidentialItemScan scan = ((UniqueResidentialItemProduct) uri).makeScan(getSession().toUserSession(),
					new TransactionType(isRewash ? TT_REWASH : TT_REPAIR));
			// A batch ID of 0 or less leaves the scan without batch; otherwise the batch is loaded
			// to copy its number onto the scan.
			if (batchID > 0) {
				Batch batch = new Batch(batchID);
				pdBatch.load(batch);
				scan.setBatch(batch);
				scan.setBatchNumber(batch.getBatchNumber());
			}
			pdResidentialItemScan.create(scan);
		}
	}

	/** A new location of the sort session (not stored) at the free station location of the DTO, sorted by the sort string. */
	public LTXSortSessionLocation makeLTXSortSessionLocation(long ltxSortSessionID, DTOSortingLocations dto, String sortString) {
		// Nothing is stored here; the caller persists the location.
		LTXSortSessionLocation location = new LTXSortSessionLocation();
		location.setLtxSortSessionID(ltxSortSessionID);
		location.setSortingStationLocationID(dto.getSortingStationLocationID());
		location.setRowCode(dto.getRowCode());
		location.setPositionCode(dto.getPositionCode());
		location.setSortString(sortString);
		return location;
	}

	/** The contents (not stored) of the client in the session location: its room and customer name. */
	public LTXSortSessionLocContents makeLTXSortSessionLocContents(Client client, long ltxSortSessionLocationID, String customerName)
			throws ServerArchipelException {
		LTXSortSessionLocContents contents = new LTXSortSessionLocContents();
		contents.setClient(client);
		contents.setLtxSortSessionLocation(new LTXSortSessionLocation(ltxSortSessionLocationID));
		contents.setCustomerName(customerName);
		// max over the client's rooms gives one value; the single aggregate row holds null when
		// the client has no room, which is kept as a null room.
		List<Object[]> rows = DbUtils.queryRows("select max(DR.ROOMNUMBER) from CLIENTRESIDENT CR join DEPARTMENTROOM DR"
				+ " on DR.DEPARTMENTROOM_ID = CR.DEPARTMENTROOM_ID where CR.CLIENT_ID = ?", client.getID());
		contents.setRoom(rows.isEmpty() || rows.get(0)[0] == null ? null : rows.get(0)[0].toString());
		return contents;
	}
}
