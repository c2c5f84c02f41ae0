package obvatia.bl.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.ScanProcedures;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDBatchColor;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDClientInvoiceCategory;
import obvatia.dal.pwb.PDClientInvoiceCategoryProduct;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDTouchScreenPage;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dto.pwb.DTOProductInBatch;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PWBMgr extends GenericManager implements IPWBMgr {
	private PDClient pdClient;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDCustomer pdCustomer;
	private PDBatchColor pdBatchColor;
	private PDTouchScreenPage pdTouchScreenPage;
	private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDBatch pdBatch;
    private PDClientInvoiceCategory pdClientInvoiceCategory;
    private PDClientInvoiceCategoryProduct pdClientInvoiceCategoryProduct;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    
	@AbsTransactional(doCommit = true)
	public void updateClientDeliveryNote(ClientDeliveryNote cdn) throws ServerArchipelException {
		pdClientDeliveryNote.store(cdn);
		// The header is stored first, then all lines are stored under the note's ID.
		pdClientDeliveryNoteLine.storeAll(cdn.getID(), cdn.getClientDeliveryNoteLines());
	}
	
	public List<DTOProductInBatch> getProductsInBatch(long batchID) throws ServerArchipelException {
		return pdBatch.getProductsInBatch(batchID);
	}
	
	@AbsTransactional(doCommit = true)
	public void closeBatch(CallbackObject progress,
						   List batches,
						   long employeeID, 
						   boolean extraHandling,
						   long lSpecificDelDate, 
						   boolean generateRDN)  throws ServerArchipelException {
		// The date arrives as a long and is converted before the close is handed on.
		java.sql.Date specificDelDate = ABSDateUtils.fromLongToDate(lSpecificDelDate);
		Main.getBean(ClientDeliveryNoteProcessing.class).closeBatch(progress, batches, employeeID, extraHandling, specificDelDate, generateRDN);
	}
	
	@AbsTransactional(doCommit = true)
	public List closeBatch(CallbackObject progress,
						   Batch batch,
						   long employeeID, 
						   boolean extraHandling,
						   long lSpecificDelDate, 
						   boolean generateRDN, 
						   int presortNumber,
						   boolean printCDN,
						   boolean printRDN)  throws ServerArchipelException {
		java.sql.Date specificDelDate = ABSDateUtils.fromLongToDate(lSpecificDelDate);
		// A single batch is wrapped in a list so it goes through the same close processing as
		// several batches.
		return Main.getBean(ClientDeliveryNoteProcessing.class).closeBatch(progress, List.of(batch), employeeID, extraHandling, specificDelDate, generateRDN, presortNumber, printCDN, printRDN);
	}
	
	public long getNextAvailableBatchNumber(int year, int week) throws ServerArchipelException {
		// Setting value 0 means numbering restarts every week; any other value passes false,
		// numbering per year.
		boolean perWeek = systemSettingsAndModulesMgr.getIntSettingValue("BATCHNUMBERING") == 0;
		long batchnr = pdBatch.getNextAvailableBatchNumber(perWeek, year, week);
		// Numbers wrap back to 1 once they pass 9999, so a batch number never has more than four
		// digits.
		return (batchnr > 9999) ? 1 : batchnr;
	}
	
	@AbsTransactional(doCommit = true)
	public java.util.List<Batch> updateBatchesForPrintBatchCards(long batchID) throws ServerArchipelException {
		return pdBatch.updateBatchesForPrintBatchCards(batchID);
	}
	
	public BatchColor getNextBatchColor(SelectionCriteria sc) throws ServerArchipelException {
		return pdBatchColor.getNextBatchColor(sc);
	}
	
	public List<TouchScreenPage> getAllTouchScreenButtonsSettings(long customerID, int mode, boolean excludeSales, boolean allProductsSetting, SelectionCriteria sc)  throws ServerArchipelException {
		return pdTouchScreenPage.getPagesAndTSB(sc, customerID,  excludeSales,  allProductsSetting, mode);
	}

	public List<TouchScreenPage> getAllTouchScreenPagesForBagTagSoilCount(long customerID, long distributionPointID)  throws ServerArchipelException {
		return pdTouchScreenPage.getAllForBagTagSoilCount(customerID, distributionPointID);
	}
	
	
	/**
	 * Books the counts from the touch screen buttons on client delivery notes. When a finishing
	 * method limits items per note, counts overflow into duplicates of the main note.
	 */
	@AbsTransactional(doCommit = true)
	public ClientDeliveryNote addCountingsPerClientDeliveryNote(ClientDeliveryNote existingCdn, //main client delivery note
															    Batch batch,
																long customerID,
																long clientID,
																boolean in,
																List countButtons)  throws ServerArchipelException {
		boolean fillDefaultCountedOut = systemSettingsAndModulesMgr.getBooleanSettingValue("FILLDEFAULTCOUNTEDOUT");

		ClientDeliveryNote mainClientDeliveryNote = existingCdn;
		if(batch != null) {
			pdBatch.loadInfo(batch);
			// A batch still at status 0 is moved to status 2 and made its own bulk master on the
			// first counting. For presort or outscan-bulk customers it is also bound to the
			// customer before storing.
			if(batch.getStatus() == 0) {
				batch.setStatus(2);
				batch.setBulkMasterBatch(batch);
				CustomerResidentialSettings crs = new CustomerResidentialSettings(customerID);
				pdCustomerResidentialSettings.loadInfo(crs);
				if(crs.isPresortCustomer() || crs.isOutscanBulk())
					batch.setCustomer(new Customer(customerID));
				pdBatch.store(batch);
			}
			
			// Without a given note, the bulk note for this client in the batch is looked up; when
			// there is no batch, a note must be passed in.
			if(mainClientDeliveryNote == null) {
				PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
				mainClientDeliveryNote = pwbProcedures.getClientDeliveryNoteForBulk(clientID, batch.getID(), -1) ;
			}
		}
		
		// Reached when no note was passed and either no batch was given or the lookup found none.
		if(mainClientDeliveryNote == null) //no client delivery note given or found
			throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgClientDeliveryNoteNotFound"));		

		for(Iterator it = countButtons.iterator(); it.hasNext();) {
			TouchScreenButton tsb = (TouchScreenButton)it.next();
			long toCountPerItem = tsb.getCount();
			// The maxsort column of the finishing method row with this ID, read per button.
			long finishingMethodMaxSort = HelperService.getIDByCode("finishingmethod", "finishingmethod_id", "maxsort", tsb.getFinishingMethod().getID());
			
			// A maxsort above zero caps how many items of this finishing method one note may hold,
			// so counts are spread over several notes. Otherwise the full count goes on the main
			// note.
			if(finishingMethodMaxSort > 0) {
				Map<ClientDeliveryNote, Long> noteToCount = null;
				noteToCount = pdClientDeliveryNote.getNotFullCDN(mainClientDeliveryNote.getID(), tsb.getFinishingMethod().getID(), finishingMethodMaxSort);
				if(noteToCount != null) {
					for (Iterator<Map.Entry<ClientDeliveryNote, Long>> entries = noteToCount.entrySet().iterator(); entries.hasNext();) {
						Map.Entry<ClientDeliveryNote, Long> entry = entries.next();
						ClientDeliveryNote notFullClientDeliveryNote = (ClientDeliveryNote)entry.getKey();
						notFullClientDeliveryNote.setCustomer(mainClientDeliveryNote.getCustomer());
						long countInOnNote = (entry.getValue()).longValue();
						// Takes only as many as the note still has room for. Example: maxsort 10,
						// 7 already counted, 5 to count gives 3 here and leaves 2. The same amount
						// is then subtracted from the remainder.
						pwbService.processProductCountOnNote(in, fillDefaultCountedOut, notFullClientDeliveryNote, tsb, Math.min(finishingMethodMaxSort - countInOnNote, toCountPerItem));
						toCountPerItem -= Math.min(finishingMethodMaxSort - countInOnNote, toCountPerItem);
						// Only the first entry of the map is used; any remainder goes to
						// duplicated notes below.
						break;
					}
				}
				
				/* if there is still some to count in, just duplicate the CDN and process there */
				while(toCountPerItem > 0) {
					long additionalClientDeliveryNoteID = pdClientDeliveryNote.duplicateClientDeliveryNote(mainClientDeliveryNote.getID(), mainClientDeliveryNote.getBatch().getID());
					ClientDeliveryNote additionalClientDeliveryNote = new ClientDeliveryNote(additionalClientDeliveryNoteID);
					/* it is necessary to fill in the customer of the duplicate */
					additionalClientDeliveryNote.setCustomer(mainClientDeliveryNote.getCustomer());
					pwbService.processProductCountOnNote(in, fillDefaultCountedOut, additionalClientDeliveryNote, tsb,	Math.min(finishingMethodMaxSort, toCountPerItem));
					toCountPerItem -= finishingMethodMaxSort;
				}
				
			}
			else{
				pwbService.processProductCountOnNote(in, fillDefaultCountedOut, mainClientDeliveryNote, tsb,	tsb.getCount());
			}
		}
		
		// Reloads the main note so that the counts stored above are included in what is returned.
		pdClientDeliveryNote.load(mainClientDeliveryNote);
		return mainClientDeliveryNote;
	}
	
	
	
	@AbsTransactional(doCommit = true)
	public void sortBatch(Batch batch, long customerID, long routeID,
						  boolean presortCustomer, int presortNumber,
						  boolean outscanInBulk, int sortOrder)  throws ServerArchipelException {
		pdBatch.loadInfo(batch);
		// A batch already at status 3 is re-sorted only when box numbers may still be changed;
		// otherwise the call returns without changes.
		if(batch.getStatus() == 3 && !pwbService.checkIfCanUpdateBoxNumbers(batch.getID(), customerID, presortCustomer, presortNumber)) {
			return;
		}
		// Status 4 is a closed batch and cannot be sorted again.
		if(batch.getStatus() == 4) {
			throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgBatchAlreadyClosed"));			
		}
		// Box numbers are renumbered from 1 in the order the sort query returns. This happens for
		// presort customers or when outscan is not in bulk.
		if(((customerID > 0) && presortCustomer) || !outscanInBulk) {
			List notes = pdClientDeliveryNote.getCollectionForSort(batch.getID(), customerID, routeID, presortNumber, sortOrder);
			int boxnumber = 0;
			if(notes != null) {
				for(Iterator it = notes.iterator(); it.hasNext();) {
					ClientDeliveryNote cdn = (ClientDeliveryNote)it.next();
					boxnumber++;
					pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID", Long.valueOf(cdn.getID()), "BOXNUMBER", Integer.valueOf(boxnumber), 2);
				}
			}
		}
		// Only a batch still at status 0 gets the customer assigned.
		if((batch.getStatus() == 0) && (customerID > 0)){
			batch.setCustomer(new Customer(customerID));
		}
		// Sorting always leaves the batch at status 3; it is stored only when the status actually
		// changes.
		if(batch.getStatus() != 3) {
			batch.setStatus(3);
			pdBatch.store(batch);
		}		
	}

	
	@AbsTransactional(doCommit = true)
	public URIScanInfo getURIforOUTSCAN(String idCode, long batchID, boolean bulkScan, boolean late, int presortNumber, boolean throwUnknownIDException) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class); 
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		// The scan procedures are initialised before their dialog flags are read; flags for dialog
		// 20 are passed to the outscan.
		scanProcedures.initialize(null);
		URIScanInfo po = pwbProcedures.getURIforOUTSCAN(idCode, batchID, late, presortNumber, scanProcedures.getShowFlagsPerDialog(20), throwUnknownIDException);
		return po;
	}

	@AbsTransactional(doCommit = true)
	public ClientDeliveryNote processURIForOUTSCAN(long uriID,
												   long batchID,
												   boolean accept, 
												   ArrayList scanFlags, 
												   boolean late,
												   boolean updateLabel,
												   boolean reopenPresortBatch,
												   long clientIDToMove)  throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class); 
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		ClientDeliveryNote cdn = pwbProcedures.processURIForOUTSCAN(uriID, batchID, accept, scanFlags, late, updateLabel, scanProcedures.getShowFlagsPerDialog(20), -1, reopenPresortBatch, clientIDToMove);
		return cdn;
	}
	
	
	public Client getClientToMove(long uriID, boolean late) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		return pwbProcedures.getClientToMove(uriID,late);
	}
	
	
	@AbsTransactional(doCommit = true)
	public PrintQueueResidentialItem reprintLabel(long uriID, long labelPrinterID, long cdnID, long newClientID) throws ServerArchipelException {
		
		// First tries to load the item as a product item; when no product row exists it falls back
		// to a plain item with the same ID.
		UniqueResidentialItem uri = new UniqueResidentialItemProduct(uriID);
		try {
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct)uri);
		}
		catch(NoDataFoundException ndfe) {
			uri = new UniqueResidentialItem(uriID);
		}
		pdUniqueResidentialItem.loadInfo(uri);

		ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
		long id = -1;
		
		if(cdnID > 0) {
			pdClientDeliveryNote.loadInfo(cdn);
			// Looks for this client's own note in the batch of the given note. A positive result
			// takes precedence over cdnID for the print record.
			id = pdClientDeliveryNote.getClientDelNoteIDInBatch(uri.getClient().getID(), cdn.getBatch().getID(), 6);
		}
		
		// Any ID of 0 or above replaces the client of the item before the client is loaded; -1
		// keeps the current client.
		if(newClientID > -1)
			uri.getClient().setID(newClientID);
		
		Client client = pdClient.getClientByID(uri.getClient().getID());
		CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(crs);

		// For an inactive client the customer setting decides what happens. With 2 the pool client
		// is used, with 1 the client of the given note, and any other value keeps the inactive
		// client.
		if(!ABSDateUtils.isActive(client.getDateActive(), client.getDateInactive())) {
			if(crs.getAllowInactiveClients() == 2)
				client = pdClient.getPoolClient(crs, client);
			else if(crs.getAllowInactiveClients() == 1) {
				client = cdn.getClient();
			}
		}
		uri.setClient(client);
		// The label may not be moved to a client of another customer than the one on the delivery
		// note.
		if((((cdn.getCustomer()) != null) && (uri.getClient().getCustomer() != null)) && (uri.getClient().getCustomer().getID()) != (cdn.getCustomer().getID()))
			throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgDifferentCustomer"));
		client.getCustomer().setCustomerResidentialSettings(crs);

		PrintQueueResidentialItem pq = null;
		pq = applicationAccessService.createResidentialPrinterQueueRecord(uri,
																   labelPrinterID,
																   crs.getLabelLayout().getID(),
																   ((id > 0) ? id : ((cdnID > 0) ? cdnID : -1)), 
																   1, true, false, true);
		
		return pq;
	}
	
	@AbsTransactional(doCommit = true)
	public PrintQueueResidentialItem reprintLabelWEB(long uriID, String stationNumber) throws ServerArchipelException {
		UniqueResidentialItem uri = new UniqueResidentialItemProduct(uriID);
		try {
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct)uri);
		}
		catch(NoDataFoundException ndfe) {
			uri = new UniqueResidentialItem(uriID);
		}
		pdUniqueResidentialItem.loadInfo(uri);
		Client client = pdClient.getClientByID(uri.getClient().getID());
		CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(crs);
		client.getCustomer().setCustomerResidentialSettings(crs);

		PrintQueueResidentialItem pq = null;
		// Printer and layout fall back to -1 when the customer settings have none.
		pq = applicationAccessService.createResidentialPrinterQueueRecordFromWeb(uri, (crs.getLabelPrinter() != null ? crs.getLabelPrinter().getID() : -1), (crs.getLabelLayout() != null ? crs.getLabelLayout().getID() : -1), -1, 1, stationNumber);
		
		return pq;
	}
	
	/**
	 * Returns a list of either three or two entries. With clientID -1: missing products,
	 * incomplete notes and special scan info. For one client: missing products and special scan
	 * info. Special scan info is null unless the special residential scan module is present.
	 */
	public List getDataForCompletnessCheckOutscanSort(long batchID, long clientID, int presortNumber) throws ServerArchipelException {
		List first = null;
		List second = null;
		List third = null;
		
		boolean hasSpecialResidentialScan = (systemSettingsAndModulesMgr.hasModule(ABSModules.SPECIALRESIDENTIALSCANS)); 
		
		if(clientID == -1) {
			first = pdClientDeliveryNoteLine.getMissingProducts(batchID, -1, presortNumber);
			second = pdClientDeliveryNoteLine.getIncompleteDeliveryNotes(batchID, presortNumber);
			third = null;
			if(hasSpecialResidentialScan)
				third = pdCustomer.getCustomersWithSpecialScanInfo(batchID, -1, presortNumber);
		}
		else {
			first = pdClientDeliveryNoteLine.getMissingProducts(batchID, clientID, presortNumber);
			if(hasSpecialResidentialScan)
				second = pdCustomer.getCustomersWithSpecialScanInfo(batchID, clientID, presortNumber);
		}
		
		ArrayList result = new ArrayList();
		result.add(first);
		result.add(second);
		if(clientID == -1)
			result.add(third);
		
		return result;
	}
	
	public List<ClientDeliveryNoteLine> getAllClientDeliveryNoteLines(long clientDeliveryNoteID) throws ServerArchipelException {
		return pdClientDeliveryNoteLine.loadAll(clientDeliveryNoteID);
	}
	
	/**
	 * A batch can be closed only when no item is still scanned in and every delivery note line has
	 * been counted out.
	 */
	public boolean canCloseBatch(long batchID, int presortNumber) throws ServerArchipelException {
		int items = pdUniqueResidentialItem.countItemsScannedInForBatch(batchID, presortNumber);
		if(items > 0)
			return false;
		return (pdClientDeliveryNoteLine.countDeliveryNoteLineNotCountedOut(batchID, presortNumber) == 0);
	}
	
	public BusinessUnit getInvoiceBusinessUnit(WeighingCategory wc) throws ServerArchipelException {
		return pwbService.getInvoiceBusinessUnit(wc);
	}
	
	public List<ClientDeliveryNoteLineDelItems> getClientDeliveryNoteLineDelItems(long clientDelNoteLineID, boolean delayed) throws ServerArchipelException {
		return pdClientDeliveryNoteLineScan.getClientDeliveryNoteLineDelItems(clientDelNoteLineID, delayed);
	}	

	public ClientResident getClientByName(long customerId, String name) throws ServerArchipelException {
		return pdClient.getClientByName(customerId, name);
	}

    public long getCLientDeliveryPointForDeliveryNote(long clientID) throws ServerArchipelException {
    	return pwbService.getCLientDeliveryPointForDeliveryNote(clientID);
    }
    
    public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, List clientDelNotes) throws ServerArchipelException {
    	// This overload always selects notes with the inscan flag set to true.
    	return pdClientDeliveryNote.getClientDelNotesInBatchForPrint(batchID, customerFilter, presortNumber, clientDelNotes, true);
    }

    public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, List clientDelNotes, boolean bInscan) throws ServerArchipelException {
    	return pdClientDeliveryNote.getClientDelNotesInBatchForPrint(batchID, customerFilter, presortNumber, clientDelNotes, bInscan);
    }
    public List<ClientInvoiceCategoryProduct> getAllAvailableProductsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
        return pdClientInvoiceCategoryProduct.getAllAvailableProductsPerClientInvoiceCategory(customerID, clientInvoiceCategoryID);
    }
    public List<ClientResident> getAllClientsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
        return pdClientInvoiceCategory.getAllClientsPerClientInvoiceCategory(customerID, clientInvoiceCategoryID);
    }

}
