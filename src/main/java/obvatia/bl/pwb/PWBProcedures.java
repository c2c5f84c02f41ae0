/*
 * Runs the server side of each residential scan. A process method loads the item with loadItem,
 * settles its client, finds or creates a ClientDeliveryNote, and books the item on a
 * ClientDeliveryNoteLine through bookOnNote, which keeps the line's scanned-in and scanned-out
 * counts. The CLIENTDELIVERYNOTELINESCAN row links an item to its lines: inscan sets its inscan
 * line, and the item counts as open while its outscan line is null. The presort, outscan,
 * client-move and product-change queries all rely on that null. Each step ends with scan, which
 * writes a ResidentialItemScan only when the item has a product. The get methods only read and
 * fill URIScanInfo, and the prototype-scoped bean holds no state besides its injected DAOs and
 * services.
 */
package obvatia.bl.pwb;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.DbUtils;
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
import obvatia.util.ABSDateUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The steps of the residential (PWB) scan dialogs: looking up a scanned item, booking it in
 * (inscan), out (outscan, sort device, load), presorting, and the client delivery notes and lines
 * that the scans are booked on.
 */
@Service
@Scope("prototype")
public class PWBProcedures extends GenericService {

	/** Origins of the client delivery notes. */
	static final int CDN_ORIGIN_SCAN = 1;
	/**
	 * Bulk notes get 2 and extra-box notes 3. For notes the value reaches the ORIGIN column only
	 * through the update that follows each insert; bookOnNote puts CDN_ORIGIN_SCAN on the lines it
	 * creates.
	 */
	static final int CDN_ORIGIN_BULK = 2;
	static final int CDN_ORIGIN_EXTRABOX = 3;
	/** Transaction types of the scans: inscan, outscan, presort, product assigned, special scan, load, cancel. */
	static final long TT_INSCAN = 1L;
	static final long TT_OUTSCAN = 2L;
	static final long TT_PRESORT = 3L;
	/**
	 * Both assignProduct and modifyProduct record this after the product is stored, so the scan
	 * carries the new product.
	 */
	static final long TT_ASSIGN = 80L;
	static final long TT_SPECIAL = 7L;
	static final long TT_LOAD = 8L;
	static final long TT_CANCEL_OUTSCAN = 9L;

	@Autowired
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	@Autowired
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	@Autowired
	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	@Autowired
	private PDClient pdClient;
	@Autowired
	private PDBatch pdBatch;
	@Autowired
	private PDClientDeliveryNote pdClientDeliveryNote;
	@Autowired
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	@Autowired
	private PDResidentialItemScan pdResidentialItemScan;
	@Autowired
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	@Autowired
	private obvatia.dal.pwb.PDPresortBatch pdPresortBatch;
	@Autowired
	private PWBService pwbService;
	@Autowired
	private ApplicationAccessService applicationAccessService;

	/**
	 * Looks the key up in the PWB_Res bundle; the texts become the messages of the
	 * ServerArchipelExceptions thrown in this class.
	 */
	private String msg(String key) {
		return getResourceBundle("PWB_Res").getString(key);
	}

	/** The item with its product data (the product fields stay empty when none is assigned). */
	private UniqueResidentialItemProduct loadItem(long uriID) throws ServerArchipelException {
		UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uriID);
		pdUniqueResidentialItem.load(urip);
		try {
			// When no product info is found, the item keeps null product, size and finishing
			// method. That later makes storeProduct create a row instead of storing one, and makes
			// scan skip the item.
			pdUniqueResidentialItemProduct.loadInfo(urip, false);
		} catch (NoDataFoundException ndf) {
			// not assigned yet
		}
		if (urip.getClient() != null) {
			// Replaces the client read with the item by the full client, whose customer, presort
			// number and dates later steps read.
			urip.setClient(pdClient.getClientByID(urip.getClient().getID()));
		}
		return urip;
	}

	private void storeProduct(UniqueResidentialItemProduct urip, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID)
			throws ServerArchipelException {
		// Taken before the fields are overwritten, so clearing the product (productID 0) of an
		// item that had one still stores the existing row instead of creating a second.
		boolean exists = urip.getProduct() != null;
		// Any ID of 0 or below clears that field. generateLabel passes -1 for washing process and
		// color, so a new label never sets them.
		urip.setProduct(productID > 0 ? new Product(productID) : null);
		urip.setSizeDefinition(sizeDefinitionID > 0 ? new SizeDefinition(sizeDefinitionID) : null);
		urip.setFinishingMethod(finMethID > 0 ? new FinishingMethod(finMethID) : null);
		urip.setSpecificWashingProcess(wpID > 0 ? new WashingProcess(wpID) : null);
		urip.setSpecificColor(colorID > 0 ? new Color(colorID) : null);
		Date today = Date.valueOf(LocalDate.now());
		urip.setLastChangeDate(today);
		if (exists) {
			pdUniqueResidentialItemProduct.store(urip);
		} else {
			// The assign date is set only on the first assignment; later changes touch just the
			// last change date.
			urip.setAssignDate(today);
			pdUniqueResidentialItemProduct.create(urip);
		}
	}

	private void scan(UniqueResidentialItemProduct urip, long transactionType, ClientDeliveryNote cdn, ClientDeliveryNoteLine line)
			throws ServerArchipelException {
		// Items without a product get no scan record at all, whatever the transaction type.
		if (urip.getProduct() == null) {
			return;
		}
		ResidentialItemScan ris = urip.makeScan(getSession().toUserSession(), new TransactionType(transactionType));
		// With a note, the scan copies the note's route, note number and batch. The line may be
		// null, as it is for assign, presort, special, load and cancel scans.
		if (cdn != null) {
			ris.setRoute(cdn.getRoute());
			ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
			if (cdn.getBatch() != null) {
				ris.setBatch(cdn.getBatch());
				ris.setBatchNumber(cdn.getBatch().getBatchNumber());
			}
		}
		ris.setClientDeliveryNoteLine(line);
		pdResidentialItemScan.create(ris);
	}

	private void storeScanFlags(long uriID, List scanFlags) throws ServerArchipelException {
		// A null or empty list leaves the stored flags alone. Otherwise only the
		// UniqueResidentialItemFlag elements go to storeAll and other element types are skipped,
		// so a list with none passes an empty list.
		if (scanFlags != null && !scanFlags.isEmpty()) {
			List<UniqueResidentialItemFlag> flags = new ArrayList<>();
			for (Object o : scanFlags) {
				if (o instanceof UniqueResidentialItemFlag) {
					flags.add((UniqueResidentialItemFlag) o);
				}
			}
			pdUniqueResidentialItemFlag.storeAll(uriID, flags);
		}
	}

	public void modifyProduct(long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID, long cdnID, boolean outscan)
			throws ServerArchipelException {
		UniqueResidentialItemProduct urip = loadItem(uiID);
		// The product is stored before the line move so that bookOnNote below looks up the line of
		// the new product, size and finishing method.
		storeProduct(urip, productID, sizeDefinitionID, finMethID, wpID, colorID);
		if (cdnID > 0) {
			// the item moves to the line of its new product on the note it is booked on
			ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
			pdClientDeliveryNote.load(cdn);
			// outscan picks which side of the line scan moves: either the outscan line and
			// QTYSCANNEDOUT, or the inscan line and QTYSCANNEDIN.
			String col = outscan ? "OUTSCANCLIENTDELIVERYNOTELINE_ID" : "INSCANCLIENTDELIVERYNOTELINE_ID";
			String qty = outscan ? "QTYSCANNEDOUT" : "QTYSCANNEDIN";
			// Lowers the count of the item's current line on this note by one, with null counting
			// as 0 and never going below 0. The new line is counted by bookOnNote while the next
			// update's arguments are built, after this update has run. With an unchanged product
			// both hit the same line: 3 goes to 2 and back to 3.
			DbUtils.update("update CLIENTDELIVERYNOTELINE set " + qty + " = greatest(coalesce(" + qty + ", 0) - 1, 0) where CLIENTDELIVERYNOTELINE_ID in (select " + col
					+ " from CLIENTDELIVERYNOTELINESCAN where UNIQUERESIDENTIALITEM_ID = ?) and CLIENTDELIVERYNOTE_ID = ?", uiID, cdnID);
			// Repoints only those line scan rows whose line lies on this note to the line
			// bookOnNote returns. !outscan becomes bookOnNote's in flag.
			DbUtils.update("update CLIENTDELIVERYNOTELINESCAN set " + (outscan ? "OUTSCANCLIENTDELIVERYNOTELINE_ID" : "INSCANCLIENTDELIVERYNOTELINE_ID")
					+ " = ? where UNIQUERESIDENTIALITEM_ID = ? and " + (outscan ? "OUTSCANCLIENTDELIVERYNOTELINE_ID" : "INSCANCLIENTDELIVERYNOTELINE_ID")
					+ " in (select CLIENTDELIVERYNOTELINE_ID from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTE_ID = ?)",
					bookOnNote(cdn, urip, !outscan).getID(), uiID, cdnID);
		}
		scan(urip, TT_ASSIGN, null, null);
	}

	public void assignProduct(long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID) throws ServerArchipelException {
		UniqueResidentialItemProduct urip = loadItem(uiID);
		storeProduct(urip, productID, sizeDefinitionID, finMethID, wpID, colorID);
		// Only an item with status code 20 changes status. The old status goes to LASTSTATUS_ID,
		// and the lowest STATUS_ID with type UR and code 10 becomes current, with the change
		// stamped now.
		if (urip.getStatus() != null && urip.getStatus().getCode() != null && urip.getStatus().getCode().equals("20")) {
			DbUtils.update("update UNIQUERESIDENTIALITEM set LASTSTATUS_ID = STATUS_ID, STATUS_ID = (select min(STATUS_ID) from STATUS where STATUSTYPE = 'UR' and CODE = '10'),"
					+ " STATUSCHANGEDATE = ? where UNIQUERESIDENTIALITEM_ID = ?", new Timestamp(System.currentTimeMillis()), uiID);
		}
		scan(urip, TT_ASSIGN, null, null);
	}

	/** A new item with a new ID code for the client of the DTO, and its label at the printer. */
	public IDCodeAndPrintQueue generateLabel(UniqueResidentialItemDTO dto, long labelPrinterID, boolean shouldInvoiceLabels, int dialogType)
			throws ServerArchipelException {
		UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct();
		urip.setClient(pdClient.getClientByID(dto.getClientID()));
		urip.setBusinessunit(getSession().getCurrentBusinessUnit());
		urip.setPrimaryid(pwbService.generateIdCode(5));
		// The item row is created first because storeProduct and the layout lookup below need its
		// ID.
		urip.setID(pdUniqueResidentialItem.create(urip));
		// A DTO product ID of 0 or below leaves the new item without product, so no product row is
		// created.
		if (dto.getProductID() > 0) {
			storeProduct(urip, dto.getProductID(), dto.getSizeDefinitionID(), dto.getFinishingMethodID(), -1, -1);
		}
		// The layout is looked up by the new item's ID, and the print queue record for
		// labelPrinterID is returned with the new ID code.
		long layoutID = pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(urip.getID(), false).getID();
		PrintQueueResidentialItem pq = applicationAccessService.createResidentialPrinterQueueRecord(urip, labelPrinterID, layoutID, -1, 1, false,
				shouldInvoiceLabels, false);
		IDCodeAndPrintQueue result = new IDCodeAndPrintQueue();
		result.setIdCode(urip.getPrimaryid());
		result.setPrintQueue(pq);
		return result;
	}

	/** The line of the item's product, size and finishing method on the note (made when missing), one more scanned in or out. */
	private ClientDeliveryNoteLine bookOnNote(ClientDeliveryNote cdn, UniqueResidentialItemProduct urip, boolean in) throws ServerArchipelException {
		// A missing product, size or finishing method goes to the lookup as -1; a line created
		// below then stores null for that part.
		long productID = urip.getProduct() != null ? urip.getProduct().getID() : -1L;
		long sizeID = urip.getSizeDefinition() != null ? urip.getSizeDefinition().getID() : -1L;
		long fmID = urip.getFinishingMethod() != null ? urip.getFinishingMethod().getID() : -1L;
		long lineID = pdClientDeliveryNoteLine.getUniqueClientDeliveryNoteLine(cdn.getID(), productID, sizeID, fmID);
		ClientDeliveryNoteLine line;
		// Each note has one line per product, size and finishing method. An existing line is
		// reused; otherwise a line with scan origin is created on this note.
		if (lineID > 0) {
			line = new ClientDeliveryNoteLine(lineID);
			pdClientDeliveryNoteLine.load(line);
		} else {
			line = new ClientDeliveryNoteLine();
			line.setClientDeliveryNote(cdn);
			line.setProduct(urip.getProduct());
			line.setSizeDefinition(urip.getSizeDefinition());
			line.setFinishingMethod(urip.getFinishingMethod());
			line.setOrigin(CDN_ORIGIN_SCAN);
			line.setID(pdClientDeliveryNoteLine.create(line));
		}
		// in picks the scanned-in or the scanned-out count, and either rises by exactly one per
		// call.
		if (in) {
			line.setQtyScannedIn(line.getQtyScannedIn() + 1);
		} else {
			line.setQtyScannedOut(line.getQtyScannedOut() + 1);
		}
		pdClientDeliveryNoteLine.store(line);
		return line;
	}

	/** Books the item in on the note: line, line scan, last inscan date, washes, flags and a scan. */
	private void inscan(UniqueResidentialItemProduct urip, ClientDeliveryNote cdn, List scanFlags) throws ServerArchipelException {
		// The line is booked first because its ID goes into the new CLIENTDELIVERYNOTELINESCAN
		// row, whose outscan line stays null until outscan.
		ClientDeliveryNoteLine line = bookOnNote(cdn, urip, true);
		DbUtils.update("insert into CLIENTDELIVERYNOTELINESCAN (CLIENTDELIVERYNOTELINESCAN_ID, UNIQUERESIDENTIALITEM_ID, INSCANCLIENTDELIVERYNOTELINE_ID, TIMESTAMP)"
				+ " values (?, ?, ?, ?)", pdBatch.getTableNextID("CLIENTDELIVERYNOTELINESCAN"), urip.getID(), line.getID(), new Timestamp(System.currentTimeMillis()));
		// A null wash count becomes 1 on the first inscan, and each later inscan adds one.
		DbUtils.update("update UNIQUERESIDENTIALITEM set LASTINSCANDATE = ?, NUMBEROFWASHES = coalesce(NUMBEROFWASHES, 0) + 1 where UNIQUERESIDENTIALITEM_ID = ?",
				new Timestamp(System.currentTimeMillis()), urip.getID());
		storeScanFlags(urip.getID(), scanFlags);
		// The scan record is written last and carries the note's route, number, batch and the
		// line.
		scan(urip, TT_INSCAN, cdn, line);
	}

	private Client clientForScan(UniqueResidentialItemProduct urip, long newClientID) throws ServerArchipelException {
		// A newClientID of 0 or below, or one equal to the current client, keeps the item where it
		// is. Any other ID moves the item to that client before booking.
		if (newClientID > 0 && (urip.getClient() == null || urip.getClient().getID() != newClientID)) {
			Client newClient = pdClient.getClientByID(newClientID);
			pdUniqueResidentialItem.moveToClient(newClientID, -1L, urip, false);
			urip.setClient(newClient);
		}
		// Checked after any move, so an item without a client can still be scanned when a new
		// client is given.
		if (urip.getClient() == null) {
			throw new ServerArchipelException(msg("msgItemHasNoClient"));
		}
		return urip.getClient();
	}

	private void relabel(UniqueResidentialItemProduct urip, long cdnID, boolean updateLabel) throws ServerArchipelException {
		// Only when updateLabel is set: this one item is reprinted for the session's workstation
		// ID and the note ID.
		if (updateLabel) {
			List<UniqueResidentialItem> l = new ArrayList<>();
			l.add(urip);
			pwbService.reprintLabels(l, getSession().getWorkstation().getID(), cdnID, -1L);
		}
	}

	public void processURIforINSCANBulk(long uriID, long batchID, long routeID, long cdnID, ArrayList scanFlags, List<FlagOptions> showFlags,
			boolean updateLabel, long newClientID) throws ServerArchipelException {
		UniqueResidentialItemProduct urip = loadItem(uriID);
		Client client = clientForScan(urip, newClientID);
		ClientDeliveryNote cdn;
		// A given note wins. Otherwise the client's bulk note in the batch is used, and it is made
		// with the route when missing.
		if (cdnID > 0) {
			cdn = new ClientDeliveryNote(cdnID);
			pdClientDeliveryNote.load(cdn);
		} else {
			cdn = getClientDeliveryNoteForBulk(client.getID(), batchID, routeID);
		}
		inscan(urip, cdn, scanFlags);
		relabel(urip, cdn.getID(), updateLabel);
	}

	public void processURIforINSCANClient(long uriID, long cdnID, ArrayList scanFlags, List<FlagOptions> showFlags, boolean updateLabel, long newClientID)
			throws ServerArchipelException {
		UniqueResidentialItemProduct urip = loadItem(uriID);
		// The result is not needed; the call only moves the item when asked and fails when it has
		// no client.
		clientForScan(urip, newClientID);
		// cdnID must name the note; unlike processURIforINSCANBulk there is no bulk fallback.
		ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
		pdClientDeliveryNote.load(cdn);
		inscan(urip, cdn, scanFlags);
		relabel(urip, cdnID, updateLabel);
	}

	/** A dummy (pool) client stands for the real client only while the real client is active on the batch's date. */
	public boolean validateDateActiveForDummyClient(long uriID, long batchID, long clientRealID) throws ServerArchipelException {
		Client real = pdClient.getClientByID(clientRealID);
		Batch batch = new Batch(batchID);
		pdBatch.load(batch);
		// Without a batch date, today is used.
		Date date = batch.getBatchDate() != null ? batch.getBatchDate() : Date.valueOf(LocalDate.now());
		// Active means the start date is not after the date and the end date, when set, is after
		// it. A client whose inactive date equals the batch date therefore counts as inactive that
		// day.
		return (real.getDateActive() == null || !real.getDateActive().after(date))
				&& (real.getDateInactive() == null || real.getDateInactive().after(date));
	}

	/** Presort: the item's note of its inscan batch gets the client's presort number. */
	public void processURIforPRESORT(long uriID, ArrayList scanFlags, List<FlagOptions> showFlags) throws ServerArchipelException {
		UniqueResidentialItemProduct urip = loadItem(uriID);
		// Takes the latest note, by highest note ID, among the item's line scans that are scanned
		// in and not yet out; the result is -1 when there is none.
		long cdnID = DbUtils.queryLong(-1, "select max(L.CLIENTDELIVERYNOTE_ID) from CLIENTDELIVERYNOTELINESCAN S join CLIENTDELIVERYNOTELINE L"
				+ " on L.CLIENTDELIVERYNOTELINE_ID = S.INSCANCLIENTDELIVERYNOTELINE_ID where S.UNIQUERESIDENTIALITEM_ID = ? and S.OUTSCANCLIENTDELIVERYNOTELINE_ID is null", uriID);
		ClientDeliveryNote cdn = null;
		if (cdnID > 0) {
			cdn = new ClientDeliveryNote(cdnID);
			pdClientDeliveryNote.load(cdn);
			// When the client has no presort number, the note keeps the one it has.
			Integer presort = urip.getClient() != null ? urip.getClient().getPresortNumber() : null;
			if (presort != null) {
				DbUtils.update("update CLIENTDELIVERYNOTE set PRESORTNUMBER = ? where CLIENTDELIVERYNOTE_ID = ?", presort, cdnID);
			}
		}
		storeScanFlags(uriID, scanFlags);
		// Without an open note, the presort scan carries no route, note number or batch.
		scan(urip, TT_PRESORT, cdn, null);
	}

	public void processURIforSpecialScan(long uriID, ArrayList scanFlags, List<FlagOptions> showFlags, SpecialScan specialScan) throws ServerArchipelException {
		UniqueResidentialItemProduct urip = loadItem(uriID);
		storeScanFlags(uriID, scanFlags);
		scan(urip, TT_SPECIAL, null, null);
	}

	/** The client's bulk note in the (master) batch, made when missing. */
	public ClientDeliveryNote getClientDeliveryNoteForBulk(long clientID, long masterBatchID, long routeID) throws ServerArchipelException {
		// An existing note of the client in the batch is returned as it is, even when routeID
		// differs from its route.
		long cdnID = pdClientDeliveryNote.getClientDelNoteIDInBatch(clientID, masterBatchID, -1);
		if (cdnID > 0) {
			ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
			pdClientDeliveryNote.load(cdn);
			return cdn;
		}
		Batch batch = new Batch(masterBatchID);
		pdBatch.load(batch);
		Client client = pdClient.getClientByID(clientID);
		// The 16-argument overload stores the note with bulk origin. Its route comes from the
		// batch, because no route stop is given.
		ClientDeliveryNote cdn = createClientDeliveryNote(batch, client, null, null, null, null, 0d, 0d, 0, null, null, null, CDN_ORIGIN_BULK,
				false, false, false);
		// A route above 0 is then written onto the stored note.
		if (routeID > 0) {
			DbUtils.update("update CLIENTDELIVERYNOTE set ROUTE_ID = ? where CLIENTDELIVERYNOTE_ID = ?", routeID, cdn.getID());
		}
		return cdn;
	}

	/** The scan info of the ID code: item, client's customer, and its note (box) in the batch. */
	private URIScanInfo uriScanInfo(String idCode, long batchID, boolean throwUnknown) throws ServerArchipelException {
		// Unknown codes give an ID of 0 or below. throwUnknown chooses between an exception naming
		// the code and a null result, which callers must expect when the flag is off.
		long id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode, true);
		if (id <= 0) {
			if (throwUnknown) {
				throw new ServerArchipelException(msg("ID_Code") + " " + idCode + " " + msg("msghas_not_been_found_"), "");
			}
			return null;
		}
		UniqueResidentialItemProduct urip = loadItem(id);
		URIScanInfo info = new URIScanInfo();
		info.setId(id);
		info.setUriPrimaryID(urip.getPrimaryid());
		// The customer ID stays unset when the item has no client or its client has no customer.
		if (urip.getClient() != null && urip.getClient().getCustomer() != null) {
			info.setCustomerID(urip.getClient().getCustomer().getID());
		}
		// Box number and batch code come only with a batch above 0 and a client. A client with no
		// note in that batch gets the batch code but no box number.
		if (batchID > 0 && urip.getClient() != null) {
			long cdnID = pdClientDeliveryNote.getClientDelNoteIDInBatch(urip.getClient().getID(), batchID, -1);
			if (cdnID > 0) {
				ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
				pdClientDeliveryNote.load(cdn);
				info.setBoxNumber(cdn.getBoxNumber());
			}
			Batch batch = new Batch(batchID);
			pdBatch.load(batch);
			// The batch code is the batch number as text, not the batch ID.
			info.setBatchCode(String.valueOf(batch.getBatchNumber()));
		}
		return info;
	}

	public URIScanInfo getURIforPRESORT(String idCode, List<FlagOptions> showFlags) throws ServerArchipelException {
		// Presort and the one-argument inscan look up without a batch, so the info has no box or
		// batch code, and an unknown code always throws.
		return uriScanInfo(idCode, -1L, true);
	}

	public URIScanInfo getURIforINSCAN(String idCode, long batchID, boolean bulkScan, List<FlagOptions> showFlags, boolean shouldTriggerUnknownIDException)
			throws ServerArchipelException {
		return uriScanInfo(idCode, batchID, shouldTriggerUnknownIDException);
	}

	public URIScanInfo getURIforINSCAN(String idCode) throws ServerArchipelException {
		return uriScanInfo(idCode, -1L, true);
	}

	/** As the outscan; the sort device also gets the row and position of the client's location in the sort session. */
	public URIScanInfo getURIforOUTSCANSORTDEVICE(String idCode, long batchID, boolean late, int presortNumber, List<FlagOptions> showFlags,
			long sortSessionID) throws ServerArchipelException {
		// Runs the outscan check first, so an item that is not scanned in still fails here, and an
		// unknown code always throws.
		URIScanInfo info = getURIforOUTSCAN(idCode, batchID, late, presortNumber, showFlags, true);
		// Finds the location through the item's client: the contents row in this session with the
		// same client. When several match, the first row is taken.
		List<Object[]> rows = DbUtils.queryRows("select L.ROWCODE, L.POSITIONCODE from LTXSORTSESSIONLOCATION L join LTXSORTSESSIONLOCCONTENTS C"
				+ " on C.LTXSORTSESSIONLOCATION_ID = L.LTXSORTSESSIONLOCATION_ID join UNIQUERESIDENTIALITEM U on U.CLIENT_ID = C.CLIENT_ID"
				+ " where L.LTXSORTSESSION_ID = ? and U.UNIQUERESIDENTIALITEM_ID = ?", sortSessionID, info.getId());
		if (!rows.isEmpty()) {
			// Null codes stay null here, and exportLCTSort writes them as empty fields.
			info.setRowCode(rows.get(0)[0] != null ? rows.get(0)[0].toString() : null);
			info.setPositionCode(rows.get(0)[1] != null ? rows.get(0)[1].toString() : null);
		}
		return info;
	}

	/** The client the note is made for: the given one, loaded, with its customer. */
	public Client determineClient(long clientID, long customerID) throws ServerArchipelException {
		// customerID is used only when the loaded client has no customer; the ID then becomes an
		// ID-only Customer.
		Client client = pdClient.getClientByID(clientID);
		if (client.getCustomer() == null) {
			client.setCustomer(new Customer(customerID));
		}
		return client;
	}

	/** A new note (stored) of the client in the batch. */
	public ClientDeliveryNote createClientDeliveryNote(Batch batch, Client client, String name, Address address, String remark, WeighingCategory wc,
			double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr, Timestamp weightTimestamp, RouteStop rs, int originCDN,
			boolean presort, boolean showNumbering, boolean checkIfExists) throws ServerArchipelException {
		// Builds the note with the session's current business unit and inserts it; ORIGIN is then
		// set by its own update right after the insert.
		ClientDeliveryNote cdn = createClientDeliveryNote(batch, client, name, address, remark, wc, grossWeight, tareWeight, weightDecimals,
				weightSequenceNr, weightTimestamp, rs, originCDN, presort, showNumbering, checkIfExists, getSession().getCurrentBusinessUnit(), false);
		cdn.setID(pdClientDeliveryNote.create(cdn));
		DbUtils.update("update CLIENTDELIVERYNOTE set ORIGIN = ? where CLIENTDELIVERYNOTE_ID = ?", originCDN, cdn.getID());
		return cdn;
	}

	/**
	 * A new note of the client in the batch, not stored: name (the client's when none), room,
	 * delivery date (the next delivery day), route (of the route stop or the batch), weighing,
	 * note and sequence number, presort number of the client when presorted.
	 */
	public ClientDeliveryNote createClientDeliveryNote(Batch batch, Client client, String name, Address address, String remark, WeighingCategory wc,
			double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr, Timestamp weightTimestamp, RouteStop rs, int originCDN,
			boolean presort, boolean showNumbering, boolean checkIfExists, BusinessUnit processBU, boolean lndyTagPopup) throws ServerArchipelException {
		ClientDeliveryNote cdn = new ClientDeliveryNote();
		cdn.setBatch(batch);
		cdn.setClient(client);
		cdn.setCustomer(client.getCustomer());
		cdn.setProcessBU(processBU);
		cdn.setName(name != null ? name : client.getName());
		// Clients without residents get no room number. Otherwise the note gets the highest room
		// number among their residents' department rooms, read as a String.
		cdn.setRoomNumber(DbUtils.queryLong(0, "select count(*) from CLIENTRESIDENT where CLIENT_ID = ?", client.getID()) > 0
				? (String) DbUtils.queryRows("select max(DR.ROOMNUMBER) from CLIENTRESIDENT CR join DEPARTMENTROOM DR on DR.DEPARTMENTROOM_ID = CR.DEPARTMENTROOM_ID"
						+ " where CR.CLIENT_ID = ?", client.getID()).get(0)[0]
				: null);
		// The delivery date comes from the client's customer and the batch date, without the route
		// stop affecting it.
		cdn.setDeliveryDate(getNextDeliveryDateAtOutscan(client.getCustomer(), batch, rs));
		cdn.setRoute(rs != null ? rs.getRoute() : batch.getRoute());
		if (wc != null) {
			cdn.setWeighingCategoryID(wc.getID());
		}
		cdn.setGrossWeight(grossWeight);
		cdn.setTareWeight(tareWeight);
		// Note numbers come from the business unit code; without a business unit the number is 0.
		cdn.setNoteNumber(processBU != null ? pdClientDeliveryNote.getNoteNumber(processBU.getCode()) : 0);
		// Sequence numbers run per batch: when the highest is 4, the new note gets 5.
		cdn.setSequenceNumber(pdClientDeliveryNote.getHighestSequenceNumberInBatch(batch.getID()) + 1);
		// The client's presort number is copied only when presort is set; otherwise it stays
		// unset.
		if (presort) {
			cdn.setPresortNumber(client.getPresortNumber());
		}
		long dpID = pwbService.getCLientDeliveryPointForDeliveryNote(client.getID());
		// A delivery point ID of 0 or below leaves the note without a delivery point.
		if (dpID > 0) {
			cdn.setDeliveryPoint(new obvatia.bl.customer.DeliveryPoint(dpID));
		}
		return cdn;
	}

	/** The line of the item's open note (scanned in, not out) gets the new product data; null when the item is on none. */
	public ClientDeliveryNoteLine updateProductionInfoForResidentialItem(long uriID, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod) throws ServerArchipelException {
		// The open inscan line is the highest line ID among the item's line scans that are not yet
		// scanned out.
		long lineID = DbUtils.queryLong(-1, "select max(INSCANCLIENTDELIVERYNOTELINE_ID) from CLIENTDELIVERYNOTELINESCAN where UNIQUERESIDENTIALITEM_ID = ?"
				+ " and OUTSCANCLIENTDELIVERYNOTELINE_ID is null", uriID);
		if (lineID <= 0) {
			return null;
		}
		ClientDeliveryNoteLine old = new ClientDeliveryNoteLine(lineID);
		pdClientDeliveryNoteLine.load(old);
		ClientDeliveryNote cdn = new ClientDeliveryNote(old.getClientDeliveryNote().getID());
		pdClientDeliveryNote.load(cdn);
		// The old line loses one scanned-in item, never going below 0, before the new line gains
		// one.
		old.setQtyScannedIn(Math.max(0, old.getQtyScannedIn() - 1));
		pdClientDeliveryNoteLine.store(old);
		// A fresh item object with only the new product, size and finishing method is enough here,
		// since bookOnNote reads just those and the note.
		UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uriID);
		urip.setProduct(product);
		urip.setSizeDefinition(sizeDefinition);
		urip.setFinishingMethod(finishingMethod);
		// If the new parts match the old line, bookOnNote reloads that same line, and its count
		// returns to where it was.
		ClientDeliveryNoteLine line = bookOnNote(cdn, urip, true);
		line.setClientDeliveryNote(cdn);
		// Only the line scan row that pointed to the old line moves, so other items on that line
		// keep it.
		DbUtils.update("update CLIENTDELIVERYNOTELINESCAN set INSCANCLIENTDELIVERYNOTELINE_ID = ? where UNIQUERESIDENTIALITEM_ID = ? and INSCANCLIENTDELIVERYNOTELINE_ID = ?",
				line.getID(), uriID, lineID);
		return line;
	}

	/** The scan info for the outscan; the item must be scanned in (late: any earlier batch) and not yet out. */
	public URIScanInfo getURIforOUTSCAN(String idCode, long batchID, boolean late, int presortNumber, List<FlagOptions> showFlags,
			boolean throwUnknownIDException) throws ServerArchipelException {
		URIScanInfo info = uriScanInfo(idCode, batchID, throwUnknownIDException);
		if (info == null) {
			return null;
		}
		// The inscan batch is the highest batch ID among the notes the item is scanned in on and
		// not yet out.
		long inscanBatch = DbUtils.queryLong(-1, "select max(N.BATCH_ID) from CLIENTDELIVERYNOTELINESCAN S join CLIENTDELIVERYNOTELINE L on L.CLIENTDELIVERYNOTELINE_ID = S.INSCANCLIENTDELIVERYNOTELINE_ID"
				+ " join CLIENTDELIVERYNOTE N on N.CLIENTDELIVERYNOTE_ID = L.CLIENTDELIVERYNOTE_ID where S.UNIQUERESIDENTIALITEM_ID = ? and S.OUTSCANCLIENTDELIVERYNOTELINE_ID is null",
				info.getId());
		// Fails when the item has no open inscan, or when it is not late and a given batch
		// differs. Example: an item scanned in on batch 12 and out on 15 fails unless late, in
		// which case 12 is recorded as the inscan batch.
		if (inscanBatch <= 0 || (!late && batchID > 0 && inscanBatch != batchID)) {
			throw new ServerArchipelException(msg("msgItemNotScannedInBatch"), "");
		}
		info.setInscanBatchID(inscanBatch);
		return info;
	}

	/**
	 * Books the item out on its client's note in the batch (a note in its inscan batch, or a new one
	 * when late); moves it first to clientIDToMove when given. Not accepted: nothing is booked.
	 */
	public ClientDeliveryNote processURIForOUTSCAN(long uriID, long batchID, boolean accept, ArrayList scanFlags, boolean late, boolean updateLabel,
			List<FlagOptions> showFlags, int presortNumber, boolean reopenPresortBatch, long clientIDToMove) throws ServerArchipelException {
		if (!accept) {
			return null;
		}
		UniqueResidentialItemProduct urip = loadItem(uriID);
		Client client = clientForScan(urip, clientIDToMove);
		// The note is searched in the given outscan batch, for the client the item has after any
		// move.
		long cdnID = pdClientDeliveryNote.getClientDelNoteIDInBatch(client.getID(), batchID, -1);
		ClientDeliveryNote cdn;
		if (cdnID > 0) {
			cdn = new ClientDeliveryNote(cdnID);
			pdClientDeliveryNote.load(cdn);
		} else {
			Batch batch = new Batch(batchID);
			pdBatch.load(batch);
			// A missing note is created with scan origin, and it takes the client's presort number
			// when presortNumber is above 0.
			cdn = createClientDeliveryNote(batch, client, null, null, null, null, 0d, 0d, 0, null, null, null, CDN_ORIGIN_SCAN, presortNumber > 0,
					false, false);
		}
		// Reopening needs both the flag and a presort number above 0. It sets CLOSED to N on the
		// presort batch of this batch and number.
		if (reopenPresortBatch && presortNumber > 0) {
			DbUtils.update("update PRESORTBATCH set CLOSED = 'N' where BATCH_ID = ? and PRESORTNUMBER = ?", batchID, presortNumber);
		}
		ClientDeliveryNoteLine line = bookOnNote(cdn, urip, false);
		// Every open line scan of the item gets this outscan line, so the item stops counting as
		// open for the presort, outscan and move queries.
		DbUtils.update("update CLIENTDELIVERYNOTELINESCAN set OUTSCANCLIENTDELIVERYNOTELINE_ID = ? where UNIQUERESIDENTIALITEM_ID = ? and OUTSCANCLIENTDELIVERYNOTELINE_ID is null",
				line.getID(), uriID);
		DbUtils.update("update UNIQUERESIDENTIALITEM set LASTOUTSCANDATE = ? where UNIQUERESIDENTIALITEM_ID = ?", new Timestamp(System.currentTimeMillis()), uriID);
		storeScanFlags(uriID, scanFlags);
		scan(urip, TT_OUTSCAN, cdn, line);
		relabel(urip, cdn.getID(), updateLabel);
		return cdn;
	}

	public ClientDeliveryNote processURIForOUTSCAN(long uriID, long batchID, boolean accept, ArrayList scanFlags, boolean late, boolean updateLabel,
			List<FlagOptions> showFlags, boolean reopenPresortBatch) throws ServerArchipelException {
		// The short form books the outscan without a presort number and without moving the item.
		return processURIForOUTSCAN(uriID, batchID, accept, scanFlags, late, updateLabel, showFlags, -1, reopenPresortBatch, -1L);
	}

	/** The client of the note the item was scanned in on, when that is not the item's client now (it moved meanwhile); else null. */
	public Client getClientToMove(long uriID, boolean late) throws ServerArchipelException {
		// Compares the client of the latest open inscan note, by highest client link ID, with the
		// item's stored client. An item without a client compares as -1, so any note client is
		// returned.
		long clientID = DbUtils.queryLong(-1, "select max(N.CLIENT_LINK_ID) from CLIENTDELIVERYNOTELINESCAN S join CLIENTDELIVERYNOTELINE L on L.CLIENTDELIVERYNOTELINE_ID = S.INSCANCLIENTDELIVERYNOTELINE_ID"
				+ " join CLIENTDELIVERYNOTE N on N.CLIENTDELIVERYNOTE_ID = L.CLIENTDELIVERYNOTE_ID where S.UNIQUERESIDENTIALITEM_ID = ? and S.OUTSCANCLIENTDELIVERYNOTELINE_ID is null", uriID);
		long current = DbUtils.queryLong(-1, "select CLIENT_ID from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?", uriID);
		return clientID > 0 && clientID != current ? pdClient.getClientByID(clientID) : null;
	}

	/** 0: the folder can be written; 1: it does not exist; 2: it cannot be written. */
	public byte checkExportPathForLCTSort(String path) {
		File dir = new File(path);
		// A missing path, or one that names a file, gives 1. An existing folder gives 0 or 2
		// depending on its write permission.
		if (!dir.isDirectory()) {
			return 1;
		}
		return (byte) (dir.canWrite() ? 0 : 2);
	}

	/** Writes the scan for the sort device: one file per item (primary ID, batch, box, row, position). */
	public void exportLCTSort(URIScanInfo po, String path, String charset) throws ServerArchipelException {
		// Appending the current milliseconds gives each export of the same item its own file name.
		File file = new File(path, po.getUriPrimaryID() + "_" + System.currentTimeMillis() + ".txt");
		// Without a charset the platform default is used; a name Java does not know makes
		// Charset.forName throw.
		try (Writer w = new OutputStreamWriter(Files.newOutputStream(file.toPath()), charset != null ? Charset.forName(charset) : Charset.defaultCharset())) {
			// Writes one CRLF-ended line of five semicolon-separated fields, with null batch, row
			// or position codes left empty. For example, ID code X1 in batch 7, box 2, with no
			// location gives X1;7;2;;
			w.write(po.getUriPrimaryID() + ";" + (po.getBatchCode() != null ? po.getBatchCode() : "") + ";" + po.getBoxNumber() + ";"
					+ (po.getRowCode() != null ? po.getRowCode() : "") + ";" + (po.getPositionCode() != null ? po.getPositionCode() : "") + "\r\n");
		} catch (IOException e) {
			// Write failures come back as a ServerArchipelException that names the file and keeps
			// the IOException as its cause.
			throw new ServerArchipelException("LCT sort export to " + file + " failed", e);
		}
	}

	/** Deletes the export files of the folder that are older than a day. */
	public void deleteFiles(File parent) {
		File[] files = parent.listFiles();
		// listFiles gives null when the path is not a folder or cannot be read, and then nothing
		// is deleted.
		if (files == null) {
			return;
		}
		// 24 × 3600 × 1000 = 86,400,000 ms, which is one day before now.
		long limit = System.currentTimeMillis() - 24L * 3600 * 1000;
		for (File f : files) {
			// Every plain file older than the limit is deleted, whatever its name; subfolders
			// stay.
			if (f.isFile() && f.lastModified() < limit) {
				f.delete();
			}
		}
	}

	/** Takes back the sort device's outscan of the item: its line counts one less and the item is in again. */
	public void cancelSortDeviceScan(long uriID) throws ServerArchipelException {
		// Takes the item's highest outscan line ID, open or not. An item that was never scanned
		// out returns with no change and no scan.
		long lineID = DbUtils.queryLong(-1, "select max(OUTSCANCLIENTDELIVERYNOTELINE_ID) from CLIENTDELIVERYNOTELINESCAN where UNIQUERESIDENTIALITEM_ID = ?", uriID);
		if (lineID <= 0) {
			return;
		}
		// The count drops by one, with null counting as 0 and never going below 0.
		DbUtils.update("update CLIENTDELIVERYNOTELINE set QTYSCANNEDOUT = greatest(coalesce(QTYSCANNEDOUT, 0) - 1, 0) where CLIENTDELIVERYNOTELINE_ID = ?", lineID);
		DbUtils.update("update CLIENTDELIVERYNOTELINESCAN set OUTSCANCLIENTDELIVERYNOTELINE_ID = null where UNIQUERESIDENTIALITEM_ID = ? and OUTSCANCLIENTDELIVERYNOTELINE_ID = ?",
				uriID, lineID);
		DbUtils.update("update UNIQUERESIDENTIALITEM set LASTOUTSCANDATE = null where UNIQUERESIDENTIALITEM_ID = ?", uriID);
		// The item is reloaded for the cancel scan, which, like every scan, is skipped when the
		// item has no product.
		scan(loadItem(uriID), TT_CANCEL_OUTSCAN, null, null);
	}

	/** The first residential delivery day of the customer (its PWB delivery days) after the batch date; the next day when it has none. */
	public Date getNextDeliveryDateAtOutscan(Customer customer, Batch batch, RouteStop rs) throws ServerArchipelException {
		// Days are counted from the batch date, or from today when there is no batch or batch
		// date. The start day itself is never returned.
		LocalDate from = batch != null && batch.getBatchDate() != null ? batch.getBatchDate().toLocalDate() : LocalDate.now();
		List<Integer> days = new ArrayList<>();
		if (customer != null && customer.getPwbDeliveryDays() != null) {
			for (DeliveryDay dd : customer.getPwbDeliveryDays()) {
				// The customer's day numbers are compared with ABSDateUtils.getABSDayOfWeek, so
				// both must use the same day numbering.
				days.add((int) dd.getDayNumber());
			}
		}
		// Checks the next seven days in turn. With no delivery days the next day wins; if the only
		// delivery day falls three days on, that third day is returned.
		for (int i = 1; i <= 7; i++) {
			Date d = Date.valueOf(from.plusDays(i));
			if (days.isEmpty() || days.contains(ABSDateUtils.getABSDayOfWeek(d))) {
				return d;
			}
		}
		// Reached only when no day number matches any of the seven days; it then falls back to the
		// next day.
		return Date.valueOf(from.plusDays(1));
	}

	public URIScanInfo getURIforLoadScan(String idCode, List<FlagOptions> showFlags) throws ServerArchipelException {
		// Always throws for an unknown code, so info is never null below.
		URIScanInfo info = uriScanInfo(idCode, -1L, true);
		List<Object[]> rows = DbUtils.queryRows("select BOXNUMBER from SORTINGCABINETBOX where UNIQUERESIDENTIALITEM_ID = ?", info.getId());
		// Without a box holding the item, the box number stays unset; with several rows, the first
		// is taken.
		if (!rows.isEmpty() && rows.get(0)[0] != null) {
			info.setBoxNumber((int) DbUtils.asLong(rows.get(0)[0]));
		}
		return info;
	}

	/** Loads the item into the sorting cabinet box (accepted) with a scan. */
	public void processURIForLoad(long uriID, boolean accept, ArrayList<?> scanFlags, List<FlagOptions> showFlags, SortingCabinetBox sbc)
			throws ServerArchipelException {
		if (!accept) {
			return;
		}
		UniqueResidentialItemProduct urip = loadItem(uriID);
		// Without a box, only the flags and the load scan are recorded.
		if (sbc != null) {
			// The box row gets this item's ID in place of any item it held before.
			DbUtils.update("update SORTINGCABINETBOX set UNIQUERESIDENTIALITEM_ID = ? where SORTINGCABINETBOX_ID = ?", uriID, sbc.getID());
		}
		storeScanFlags(uriID, scanFlags);
		scan(urip, TT_LOAD, null, null);
	}

	/** An extra box (note) of the item's client in the batch; its box number goes back into the scan info. */
	public void processURIForExtraBox(URIScanInfo uriScanInfo, long batchID, boolean presort) throws ServerArchipelException {
		UniqueResidentialItemProduct urip = loadItem(uriScanInfo.getId());
		Batch batch = new Batch(batchID);
		pdBatch.load(batch);
		// The unstored overload is used so that the box number can be set before the insert.
		ClientDeliveryNote cdn = createClientDeliveryNote(batch, urip.getClient(), null, null, null, null, 0d, 0d, 0, null, null, null, CDN_ORIGIN_EXTRABOX,
				presort, false, false, getSession().getCurrentBusinessUnit(), false);
		// Box numbers run per batch: when the highest box is 4, the new note gets 5.
		int box = (int) DbUtils.queryLong(0, "select max(BOXNUMBER) from CLIENTDELIVERYNOTE where BATCH_ID = ?", batchID) + 1;
		cdn.setBoxNumber(box);
		cdn.setID(pdClientDeliveryNote.create(cdn));
		// As in the other create path, the origin is written after the insert.
		DbUtils.update("update CLIENTDELIVERYNOTE set ORIGIN = ? where CLIENTDELIVERYNOTE_ID = ?", CDN_ORIGIN_EXTRABOX, cdn.getID());
		// The caller's info object carries the new box number back.
		uriScanInfo.setBoxNumber(box);
	}

	/** The next free box of the workstation's sorting cabinet for the customer, null when all are full. */
	public Integer getBoxNumber(long workstationID, long customerID) throws ServerArchipelException {
		// Free boxes are the workstation's boxes that hold no item, and the lowest number among
		// them is returned.
		List<Long> boxes = DbUtils.queryLongs("select BOXNUMBER from SORTINGCABINETBOX where WORKSTATION_ID = ? and UNIQUERESIDENTIALITEM_ID is null order by BOXNUMBER",
				workstationID);
		return boxes.isEmpty() ? null : Integer.valueOf(boxes.get(0).intValue());
	}

	/** The presort batch of the batch and presort number, made (open, with the delivery date) when there is none. */
	public void createPresortBatchIfNotExists(long batchID, Integer presortNumber, Date deliveryDate) throws ServerArchipelException {
		// An existing presort batch for this batch and number is left as it is, delivery date
		// included.
		if (pdPresortBatch.getUniquePresortBatch(batchID, presortNumber) > 0) {
			return;
		}
		PresortBatch pb = new PresortBatch();
		pb.setBatch(new Batch(batchID));
		pb.setPresortNumber(presortNumber);
		pb.setDeliveryDate(deliveryDate);
		pdPresortBatch.create(pb);
	}
}
