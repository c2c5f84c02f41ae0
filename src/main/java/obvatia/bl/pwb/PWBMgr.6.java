package obvatia.bl.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDWeighingHistory;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.PDClientInvoiceCategoryCharge;
import obvatia.dal.pwb.PDTouchScreenPage;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dto.pwb.DTOClientDeliveryNote;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.io.File;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode= ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PWBMgr extends GenericManager implements IPWBMgr{

	private PDClient pdClient;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDCustomer pdCustomer;
	private PDTouchScreenPage pdTouchScreenPage;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDBatch pdBatch;
	private PDProduct pdProduct;
	
	private PDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;
	private PDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
	private PDDeliveryHistory pdDeliveryHistory;
	
	private PDWeighingHistory pdWeighingHistory;
		
	private ServerSessionMgr serverSessionMgr;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	
	public PersistentObject getClientInvoiceCategoryCharge(long parentID, long specialcharge_id) throws ServerArchipelException{
		ClientInvoiceCategoryCharge obj = new ClientInvoiceCategoryCharge();
		obj.setClientInvoiceCategory(new ClientInvoiceCategory(parentID));
		obj.setID(specialcharge_id);
		
		pdClientInvoiceCategoryCharge.load(obj);
		return obj;
	}
	
	public List<Long> printClientDeliveryNoteReport(long buID, long customerID, long minDepartment, long maxDepartment, long minClient, long maxClient, int year, int week,long minBatchnr, long maxBatchnr, long minNote, long maxNote, long lminDate, long lmaxDate) throws ServerArchipelException{		
		Date minDate = ABSDateUtils.fromLongToDate(lminDate);
		Date maxDate = ABSDateUtils.fromLongToDate(lmaxDate);
		
		return pdClientDeliveryNote.getCollectionForClientDeliveryNoteReport(buID, customerID, 
				minDepartment, maxDepartment, minClient, maxClient, year, week, 
				minBatchnr, maxBatchnr, minNote, maxNote, minDate, maxDate);
	}
	@AbsTransactional(doCommit=true)
	public void deleteClientInvoiceCategoryCharge(long clientInvoiceCategoryID, long specialChargeID) throws ServerArchipelException{
		pdClientInvoiceCategoryCharge.removeClientInvoiceCategoryCharge(clientInvoiceCategoryID, specialChargeID);
	}
	
	@AbsTransactional(doCommit=true)
	public long addClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge obj) throws ServerArchipelException{
	
		return pdClientInvoiceCategoryCharge.create(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updateClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge obj) throws ServerArchipelException{
		
		pdClientInvoiceCategoryCharge.store(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updateClientDeliveryNoteSpecCharge(long parentID, List allChargesPerClientDeliveryNote) throws ServerArchipelException{
		pdClientDeliveryNoteSpecCharge.storeAll(parentID, allChargesPerClientDeliveryNote);
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteClientDeliveryNoteSpecCharge(long clientDeliveryNoteSpecChargeID) throws ServerArchipelException{
		pdClientDeliveryNoteSpecCharge.remove(clientDeliveryNoteSpecChargeID);
	}
	
	public int getCountDelNote(long batchID) throws ServerArchipelException{
		return pdBatch.getCountDelNote(batchID);
	}

	public boolean existsDeliveryHistory(long invoiceLine) throws ServerArchipelException {
		return pdClientDeliveryNote.existsDeliveryHistory(invoiceLine);
	}	

	public long getAnyClientDelNoteIDInBatch(long customerID, long batchID) throws ServerArchipelException {
		// -1 is passed as the third argument to getAnyClientDelNoteIDInBatch.
		return pdClientDeliveryNote.getAnyClientDelNoteIDInBatch(customerID, batchID, -1);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public Batch getAddedBatch() throws ServerArchipelException {
		return serverSessionMgr.getAddedBatchByAnotherSession(getSession());
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public Batch getAddedBatch(Batch forBulkMaster) throws ServerArchipelException{
		return  serverSessionMgr.getAddedBatchByAnotherSession(getSession(), forBulkMaster);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void setAddedBatch(Batch b, Batch mb) throws ServerArchipelException{
	    serverSessionMgr.setAddedBatch(getSession(), b, mb);	
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public boolean isAddBatchLocked(Batch masterBatch) throws ServerArchipelException{
	    // masterBatch is not passed on; the lock is looked up by session alone.
	    return serverSessionMgr.isBatchAddLocked(getSession());
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void setBatchAddLocked(Batch masterBatch, boolean lock) throws ServerArchipelException{
		serverSessionMgr.setBatchAddLocked(getSession(), masterBatch, lock);
	}
	
	@AbsTransactional(doCommit = true)
	public List<PrintQueueResidentialItem> addUniqueResidentialItemForPrintingLabels(UniqueResidentialItemProduct urip , boolean generateClientDeliveryNote, long labelLayoutID) throws ServerArchipelException{
		// -1 means no client delivery note is linked. It is kept when generateClientDeliveryNote
		// is false.
		long clientDeliveryNoteID = -1;
		if (generateClientDeliveryNote){
			Batch batch = pwbService.getNextBatchForLabels(urip.getBusinessunit().getID());
			// Without a batch no delivery note can be made for the labels, so the whole call is
			// stopped before anything is printed.
			if (batch == null){
				throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
			}
			ClientDeliveryNote cdn = pwbService.getClientDeliveryNoteForLabels(batch, urip.getClient(), urip.getBusinessunit() , urip.getProduct());
			clientDeliveryNoteID = cdn.getID();
		}
		ArrayList al = new ArrayList();
		al.add(urip);
		return pwbService.reprintLabels(al, getSession().getWorkstation().getID(), clientDeliveryNoteID, labelLayoutID );		
	}
	
	
	@AbsTransactional(doCommit = true)
	public List<ClientDeliveryNoteLine> addClientDeliveryNoteLinesForCounting(long customerID, long clientId, long clientDeliveryNoteID, Timestamp cdnTimestamp, long deliveryDate ) throws ServerArchipelException{
		// The timestamp is checked only for an existing note (ID > 0). The exception is thrown
		// again with a "locked" message so the caller learns someone else changed the note.
		if (clientDeliveryNoteID > 0){
			try {
				ClientDeliveryNote cn = new ClientDeliveryNote(clientDeliveryNoteID);
				cn.setTimestamp(cdnTimestamp);
				pdClientDeliveryNote.checkTimestamp(cn);
			}catch (RecordChangedException ex){
				throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle("PWB_Res").getString("ClientDeliveryNote_is_locked") , ex);
			}
		}		
		
		return pdClientDeliveryNoteLine.addClientDeliveryNoteLinesForCounting(customerID,clientId, clientDeliveryNoteID,  ABSDateUtils.fromLongToDate(deliveryDate) );
	}
		
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public byte checkExportPathForLCTSort(String path) throws ServerArchipelException{
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		return pwbProcedures.checkExportPathForLCTSort(path);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void exportLCTSort(URIScanInfo po, String path, String charset) throws ServerArchipelException{
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		pwbProcedures.exportLCTSort(po, path, charset);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void deleteOldLCTFiles(File parent) throws ServerArchipelException{
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		pwbProcedures.deleteFiles(parent);
	}
	
	public boolean getChangeDelDateInBatch(long batchId) throws ServerArchipelException {	
		return pdClientDeliveryNote.getChangeDelDateInBatch(batchId);	
	}
	
	@AbsTransactional(doCommit = true)
	public void updateDelDateInBatch(long batchID, long date, List<Long> selCDNIDs) throws ServerArchipelException{
		ArrayList<DTOClientDeliveryNote> list = pdClientDeliveryNote.getClientDelNotesInBatch(batchID);
		int isResidentOrPrivatePerson = 0;
		Customer cust = null;
		Date dhDate = null;
		Date newDate = ABSDateUtils.fromLongToDate(date);				
		int clientInvoicedBasedOn = systemSettingsAndModulesMgr.getIntSettingValue("CLIENTINVOICEDBASEDON");
		boolean pwbScanByRoute = systemSettingsAndModulesMgr.getBooleanSettingValue("PWBSCANBYROUTE");
		ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = null;
		if (pwbScanByRoute) {
			clientDeliveryNoteProcessing=  Main.getBean(ClientDeliveryNoteProcessing.class);
		}
		
		
		// Every note in the batch is walked, even when selCDNIDs names only some of them. The
		// history rebuild below runs for each closed note whatever the selection is; selCDNIDs
		// only limits the route update.
		if(list != null) {
			// This set lives for the whole batch and goes into every
			// updateDeliveryDateAndRouteInfoOnCDN call, so that work can be shared across the
			// notes of one batch.
			Set<Long> rdnSet = new HashSet<Long>();			
			for (int i=0; i<list.size(); i++) {
				DTOClientDeliveryNote note = list.get(i);
				cust = new Customer(note.getCustomerID());
				pdCustomer.loadInfo(cust);				
				// The history rows are touched only for closed notes. An open note gets no history
				// changes here but can still get its route update below.
				if (note.getClosingDate() != null) {					
					// CLIENTINVOICEDBASEDON picks which stored date keys the existing history: 0
					// uses the note's delivery date, any other value uses the batch date. The same
					// setting picks out-quantities or in-quantities further down, so keep the two
					// choices in step.
					if (clientInvoicedBasedOn == 0)
						dhDate = note.getDeliveryDate();
					else
						dhDate = note.getBatchDate();
					isResidentOrPrivatePerson = pdClient.isClientResidentOrPrivatePerson(note.getClientID());
					// A return of 1 takes the resident path and 2 takes the private-person path.
					// Any other value leaves the old resident and private-person history
					// untouched, but the generic history below is still rebuilt on newDate.
					if (isResidentOrPrivatePerson == 1){
						pdDeliveryHistory.updateForClientDeliveryNotesClientResident(note.getClientID(), note.getID(), note.getCustomerID(), dhDate, newDate);
						// Weighing history is kept only when the note has a weighing category and
						// a non-zero gross weight. The same test guards the generic weighing row
						// further down.
						if (note.getWeighingCategoryID() > 0 && note.getGrossWeight() != 0) {
							pdWeighingHistory.updateWeighingHistoryForClientResident(note.getClientID(), note.getID(), note.getCustomerID(), note.getWeighingCategoryID(), dhDate, newDate);
						}
					}
					else if (isResidentOrPrivatePerson == 2){
						pdDeliveryHistory.updateForClientDeliveryNotesClientPrivatePerson(note.getClientID(), note.getID(), note.getCustomerID(), dhDate, newDate);	
						if (note.getWeighingCategoryID() > 0 && note.getGrossWeight() != 0) {
							pdWeighingHistory.updateWeighingHistoryForClientPrivatePerson(note.getClientID(), note.getID(), note.getCustomerID(), note.getWeighingCategoryID(), dhDate, newDate);
						}
					}
						
					DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(note.getID());
					DeliveryHistory dh = null;
					// Each line is added onto the history row for newDate. If that row already
					// exists, the line's quantity is summed into it rather than replacing it, so
					// running this twice for the same batch counts the quantities twice.
					for (int j=0; j < note.getNoteLines().size(); j++) {
						ClientDeliveryNoteLine line = (ClientDeliveryNoteLine)note.getNoteLines().get(j);															
						pdProduct.loadInfo(line.getProduct());
                        
						// pack indication: 3 for pack products, 1 otherwise
						dh = (DeliveryHistory)pdDeliveryHistory.getUnique(note.getCustomerID(), 
								dp.getDepartment().getID(), dp.getID(), line.getProduct().getID(), 
								line.getSizeDefinition().getID(), line.getFinishingMethod().getID(), 
								newDate, note.getProcessBussinesUnitID(), line.getProduct().getID(), 
								line.getProduct().isPack()? (short) 3 : (short) 1);
						if (dh == null) {
							// The parent product ID is looked up only when a new row has to be
							// created. An existing row keeps the parent it already has.
							long parentID = pdProduct.getParentProductId( line.getProduct().getID());

							dh = new DeliveryHistory();
							dh.setCustomerLink(new CustomerLink(note.getCustomerID()));
							dh.setDepartmentLink(new DepartmentLink(dp.getDepartment().getID()));
							dh.setDistributionPointLink(new DistributionPointLink(dp.getID()));
							dh.setProductLink(new ProductLink(line.getProduct().getID()));
							dh.setParentPackProductID(line.getProduct().getID());
							dh.setParentProductID(parentID);
							dh.setSizeDefinitionLink(new SizeDefinitionLink(line.getSizeDefinition().getID()));
							dh.setFinishingMethod(new FinishingMethod(line.getFinishingMethod().getID()));
							dh.setCurrency(new Currency(cust.getCurrency().getID()));
							dh.setDeliveryDate(newDate);
							// Day number, week and year are all derived from newDate with the ABS
							// helpers. The year is the year of the week, so a date in the first
							// days of January can carry the previous year's week number and year.
							dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(dh.getDeliveryDate()));
							dh.setWeek(ABSDateUtils.getWeekNumber(dh.getDeliveryDate()));
							dh.setYear(ABSDateUtils.getYearNumberOfWeek(dh.getDeliveryDate()));
							// Nothing is ordered through this path, so a new row starts with zero
							// ordered and only the delivered amount filled in.
							dh.setAmountOrdered(0);
							// With setting 0 the delivered amount is scanned-out plus counted-out;
							// otherwise it is scanned-in plus counted-in. For example, 4 scanned
							// and 2 counted give 6.
							if (clientInvoicedBasedOn == 0)
							   dh.setAmountDelivered(line.getQtyScannedOut()+ line.getQtyCountedOut());
							else
							   dh.setAmountDelivered(line.getQtyScannedIn()+ line.getQtyCountedIn());
							if (line.getProduct().isPack())
								dh.setPackIndication((short) 3);
							else 
								dh.setPackIndication((short) 1);
							dh.setProcessBusinessUnit(new BusinessUnit(note.getProcessBussinesUnitID()));
							// If the note has no invoice business unit (0 or less), the product's
							// invoice business unit for this customer is used instead.
							if (note.getInvoiceBussinesUnitID() > 0)
							  dh.setInvoiceBusinessUnit(new BusinessUnit(note.getInvoiceBussinesUnitID()));
							else
							  dh.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(note.getCustomerID(), line.getProduct().getID()));
							pdDeliveryHistory.create(dh);
						}
						else {
							if (clientInvoicedBasedOn == 0)
								dh.setAmountDelivered(dh.getAmountDelivered() + line.getQtyScannedOut()+ line.getQtyCountedOut());
							else
								dh.setAmountDelivered(dh.getAmountDelivered() + line.getQtyScannedIn()+ line.getQtyCountedIn());
						
							pdDeliveryHistory.store(dh);
						}
						// The weighing row is updated inside the line loop, so a note with several
						// lines adds its net weight once per line.
						if (note.getWeighingCategoryID() > 0 && note.getGrossWeight() != 0) {
							WeighingHistory wh = (WeighingHistory)pdWeighingHistory.getUnique(note.getCustomerID(), 
									dp.getDepartment().getID(), dp.getID(), note.getWeighingCategoryID(), newDate, note.getProcessBussinesUnitID());
							
							if(wh == null) {
								wh = new WeighingHistory();
								wh.setCustomerLink(new CustomerLink(note.getCustomerID()));
								wh.setDepartmentLink(new DepartmentLink(dp.getDepartment().getID()));
								wh.setDistributionPointLink(new DistributionPointLink(dp.getID()));
								wh.setWeighingCategoryLink(new WeighingCategoryLink(note.getWeighingCategoryID()));
								wh.setWeighingDate(newDate);
								wh.setDayNumber(ABSDateUtils.getABSDayOfWeek(wh.getWeighingDate()));
								wh.setWeek(ABSDateUtils.getWeekNumber(wh.getWeighingDate()));
								wh.setYear(ABSDateUtils.getYearNumberOfWeek(wh.getWeighingDate())); 
								// The soil weight is gross minus tare. For example, a gross of
								// 120.0 and a tare of 20.0 give 100.0. Clean weight starts at 0.
								wh.setSoilWeight(note.getGrossWeight() - note.getTareWeight());
								wh.setCleanWeight(0.0);
								wh.setProcessBusinessUnit(new BusinessUnit(note.getProcessBussinesUnitID()));
								// If the note has no invoice business unit, the weighing row falls
								// back to the process business unit. This differs from the
								// product-based fallback used for delivery history.
								wh.setInvoiceBusinessUnit(new BusinessUnit(note.getInvoiceBussinesUnitID() <= 0 ? note.getProcessBussinesUnitID() : note.getInvoiceBussinesUnitID()));
								pdWeighingHistory.create(wh);								
							}
							else{
								// An existing weighing row accumulates the net weight rather than
								// having it overwritten.
								wh.setSoilWeight(wh.getSoilWeight() + note.getGrossWeight() - note.getTareWeight());
								pdWeighingHistory.store(wh);
							}
						}							
					}
				}//if (note.getClosingDate() != null)
				// In route mode a null selCDNIDs means every note in the batch. Otherwise only the
				// listed notes get the new date and route info. The customer passed in is the one
				// loaded for this note at the top of the loop.
				if (pwbScanByRoute && ( selCDNIDs==null || selCDNIDs.contains(note.getID()))){					
					clientDeliveryNoteProcessing.updateDeliveryDateAndRouteInfoOnCDN(note.getID(), newDate, cust.getID(), 
						note.getClientID(), note.getProcessBussinesUnitID(), note.getPackingNoteID(), rdnSet, false, true,null);
				}												
			}			
		}
		// Without route scanning, the whole batch gets its date set in a single call after the
		// loop. With route scanning, the dates were already set note by note above.
		if (!pwbScanByRoute)
			pdClientDeliveryNote.updateDelDateInBatch(batchID, newDate);
	}
	
	public long getMinDeliveryDateInBatch(long batchID) throws ServerArchipelException{
		return ABSDateUtils.fromDateToLong(pdClientDeliveryNote.getMinDeliveryDateInBatch(batchID));
	}
	public boolean existsTouchScreenPageForApplication(int application_id) throws ServerArchipelException {
		return pdTouchScreenPage.existsTouchScreenPageForApplication(application_id);		
	}
	public int existsURIForCustomerScreenOutscan(long customer_id, int mode) throws ServerArchipelException{
		return pdUniqueResidentialItem.existsURIForCustomerScreenOutscan(customer_id, mode);
	}
	public boolean existsFreeChargeLabels(long clientID) throws ServerArchipelException{
		// free-of-charge labels only apply when the FAKT module is present
		boolean hasModuleFakt = systemSettingsAndModulesMgr.hasModule(ABSModules.FAKT);
				
		// Without the FAKT module free labels never apply, so the client is not even loaded.
		if (!hasModuleFakt){
			return false;
		}
		
		Client client = pdClient.getClientByID(clientID);
		// A client that is missing or has no billing info counts as having no free labels. The
		// details are loaded before the free-label count is read.
		if (client != null && client.getBillingInfo() != null){
			pdClient.loadDetails(client);
			return client.getBillingInfo().getLabelsFreeOfCharge() > 0;			
		}else {
			return false;
		}
	}
	
	public long getClientSameShortCountCode(long customerID, long clientID, String shortCountCode) throws ServerArchipelException{
		return pdClient.getClientSameShortCountCode(customerID, clientID, shortCountCode);
	}
	
}
