package obvatia.bl.pwb;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.Color;
import obvatia.bl.product.Product;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDay;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDBatchColor;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientContactPerson;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDPresortBatch;
import obvatia.dal.pwb.PDReserveBoxesInBatch;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dto.DTOCode;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service()
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional()
public class PWBMgr extends GenericManager implements IPWBMgr {
	private PDClient pdClient;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private PDClientContactPerson pdClientContactPerson;
	private PDCustomer pdCustomer;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDWorkstation pdWorkstation;
	private PDBatchColor pdBatchColor;
	private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDBatch pdBatch;
	private PDPresortBatch pdPresortBatch;
	private PDDay pdDay;
	private PDFinishingMethod pdFinishingMethod;
	private PDReserveBoxesInBatch pdReserveBoxesInBatch;
	private ServerSessionMgr serverSessionMgr;
	private AppServerCache appServerCache;

	@AbsTransactional(doCommit=true)
	public List<PackingNote> generateResidentialDeliveryNotesForBatch(CallbackObject progress, Batch batch, int presortNumber)throws ServerArchipelException{
		ProxyCallbackProgressListener  proxyPL = null;
		if(progress != null)
			proxyPL = new ProxyCallbackProgressListener(progress);
		List<PackingNote> rdns = null;
		try{
			if(proxyPL != null)
				proxyPL.startProcess();
			if(proxyPL != null)
				proxyPL.setNoOfUnitsBar(1);
			
			ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = Main.getBean(ClientDeliveryNoteProcessing.class);
			
			// Client delivery notes are updated before residential notes are generated from them.
			// A null date means no specific delivery date.
			clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(batch, presortNumber, null);
			
			rdns = clientDeliveryNoteProcessing.generateResidentialDeliveryNotesForBatch(proxyPL, batch, presortNumber);
			
			if(proxyPL != null)
				proxyPL.incrementBar();
		}
		catch(ProcessCancelledException e){return rdns; }
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally{
			if(proxyPL != null)
				proxyPL.endProcess(getSession());
		}
		return rdns;
	}
	
	@AbsTransactional(doCommit=true)
	public List<PackingNote> generateResidentialDeliveryNotesForBatch(CallbackObject progress,Batch batch,int presortNumber,long lSpecificDelDate,
			boolean closeBatchNow,boolean printCDN,boolean printRDN)throws ServerArchipelException{
		Date specificDelDate = ABSDateUtils.fromLongToDate(lSpecificDelDate);
		ProxyCallbackProgressListener  proxyPL = null;
		if(progress != null)
			proxyPL = new ProxyCallbackProgressListener(progress);
		List<PackingNote> rdns = null;
		try{
			if(proxyPL != null)
				proxyPL.startProcess();
			
			ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = Main.getBean(ClientDeliveryNoteProcessing.class);
			
			clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(batch, presortNumber, specificDelDate);
			
			rdns = clientDeliveryNoteProcessing.generateResidentialDeliveryNotesForBatch(proxyPL,batch,closeBatchNow,
					printCDN,printRDN,presortNumber,specificDelDate);
		}
		catch(ProcessCancelledException e){return rdns; }
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally{
			if(proxyPL != null)
				proxyPL.endProcess(getSession());
		}
		return rdns;
	}
	
	@AbsTransactional(doCommit=true)
	public void updateClientDeliveryNotesForBatch(Batch batch, int presortNumber, long lSpecificDelDate) throws ServerArchipelException {
		Date specificDelDate = ABSDateUtils.fromLongToDate(lSpecificDelDate);
		try{
			ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = Main.getBean(ClientDeliveryNoteProcessing.class);
			
			clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(batch, presortNumber, specificDelDate);
		}
		catch(ProcessCancelledException e){}
		catch(Exception e){ExceptionHandlerServer.handle(e);}
	}
	
	/**
	 * Returns null when no presort batch exists for the batch and presort number, which the lookup
	 * reports as an ID of 0 or less.
	 */
	public PresortBatch getPresortBatch(long batchID, int presortNumber) throws ServerArchipelException {
		long id = pdPresortBatch.getUniquePresortBatch(batchID, presortNumber);
		if (id <= 0) {
			return null;
		}
		PresortBatch pb = new PresortBatch(id);
		pdPresortBatch.loadInfo(pb);
		return pb;
	}
	
	public boolean isPresortBatchClosed(long batchID, int presortNumber) throws ServerArchipelException {
		return pdPresortBatch.isPresortBatchClosed(batchID, presortNumber);
	}
	
	public boolean isPresortDefinedForCustomer(long customerId, int presortNumber) throws ServerArchipelException{
		return pdPresortBatch.isPresortDefinedForCustomer(customerId, presortNumber);
	}
	
	public boolean existPresortBatchesNotClosed(long batchID, int presortNumber) throws ServerArchipelException {
		return pdPresortBatch.existPresortBatchesNotClosed(batchID, presortNumber);
	}
	
	/**
	 * When asked, adds the ID of the batch the item was scanned in with; it stays unset if no such
	 * batch exists.
	 */
	public URIScanInfo getURIForScanID(String idCode, boolean loadInscanBatch) throws ServerArchipelException{
		
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);

		URIScanInfo uisi = pwbProcedures.getURIforINSCAN(idCode);
						
		if(loadInscanBatch){
			Batch inscanBatch = pdClientDeliveryNoteLineScan.getInscanBatch(uisi.getId());
			if(inscanBatch!=null)
				uisi.setInscanBatchID(inscanBatch.getID());
		}
		return uisi;	
	}
	
	/**
	 * Limited to the session's current business unit and the customer of the scanned item.
	 */
	public List<Batch> getBatchesForScanID(URIScanInfo uisi, int year, int week, int absDayOfWeek, List<Integer> possibleStatuses,
			boolean forSoilScanID)
			throws ServerArchipelException {
		return pdBatch.getAllBatchesForTS(getSession().getCurrentBusinessUnit().getID(),
				year, week, absDayOfWeek, possibleStatuses, null, uisi.getCustomerID(), forSoilScanID);
	}
	
	public List<PackingNote> getResidentialDeliveryNotesForBatch(long batchID, int presortNumber) throws ServerArchipelException {
		return pdClientDeliveryNote.getResidentialDeliveryNotesForBatch(batchID, presortNumber);
	}
	
	public long getDeliveryDateForClosedPresortBatch(long batchID) throws ServerArchipelException {
		return ABSDateUtils.fromDateToLong(pdPresortBatch.getDeliveryDateForClosedPresortBatch(batchID));
	}
	
	public List<String> getOutscanWorkstationsCodes(long clientDelNoteID) throws ServerArchipelException {
		return pdResidentialItemScan.getOutscanWorkstationsCodes(clientDelNoteID);
	}
	
	public Batch getBatchExtraInfo(long batchID) throws ServerArchipelException{
		Batch batch = new Batch(batchID);
		pdBatch.load(batch);
		pdBatch.loadExtraInfo(batch);
		return batch;
	}
	
	public long getNextDeliveryDateAtOutscan(Customer customer, Batch b) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		return ABSDateUtils.fromDateToLong(pwbProcedures.getNextDeliveryDateAtOutscan(customer,b,null));
	}
	
	/**
	 * Loads the batch, attaches the given customer, and works out the route from them. Nothing
	 * here is persisted.
	 */
	public Batch updateRouteForBatch(long batchID, long customerID) throws ServerArchipelException{
		Batch b = new Batch(batchID);
		pdBatch.load(b);
		Customer cust = new Customer(customerID);
		pdCustomer.load(cust);
		b.setCustomer(cust);
		Route r = pwbService.getRouteForBatch(b);
		b.setRoute(r);
		return b;
	}
	
	/**
	 * The batch colour and day are loaded only when the note has a batch.
	 */
	public ClientDeliveryNote getClientDeliveryNoteForCorrection(long cdnID) throws ServerArchipelException{
		ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
		pdClientDeliveryNote.load(cdn);
		if(cdn.getBatch()!=null){
			pdBatchColor.load(cdn.getBatch().getBatchColor());
			pdDay.load(cdn.getBatch().getDay()); //load batch day
		}

		cdn.setClientDeliveryNoteLines(getAllClientDeliveryNoteLines(cdn.getID()));
		return cdn;		
	}
	
	@AbsTransactional(doCommit=true)
	public void reopenPresortBatch(long batchID, int presortNumber) throws ServerArchipelException{
		pdPresortBatch.closePresortBatch(batchID, presortNumber, true);
	}

	public List<PresortBatch> getPresortBatchDetails(long batchID) 
			throws ServerArchipelException {
		return pdPresortBatch.getPresortBatchDetails(batchID);
	}
	
	public long getUniquePresortBatch(long batchID, int presortNumber) 
			throws ServerArchipelException {
		return pdPresortBatch.getUniquePresortBatch(batchID, presortNumber);
	}
	public HashMap<Integer, WorkstationBoxPosition> getWorkstationBoxPosition(long workstationID, int boxNumber)throws ServerArchipelException{
		return pdWorkstation.getWorkstationBoxPosition(workstationID, boxNumber);
	}
	
	@AbsTransactional(doCommit=true)
	public List	processURIScanFromWebAndGetURIAndFlags(long clientID,	String scannedID, WebLanguagesDTO languages, String webUser) throws ServerArchipelException {
		// Date-only value with no time part, so the stored last-stay date carries no time of day.
		Date today = Date.valueOf(LocalDate.now());
		long uniqueResidentialItemID = pdUniqueResidentialItem.getUniqueResidentialItemID(scannedID,false);
		// The values 5 and 30 and transaction type 6 are passed as they stand; the stay ID is
		// looked up once per call and becomes the item's new stay.
		long currentStayID = appServerCache.getStayID(5, 30, getSession().getLocale());
		List<UniqueResidentialItemFlag> flagList= loadResidentialFlagsForWeb(uniqueResidentialItemID,languages);
		
		ResidentialItemScan residentialItemScan = null;
		UniqueResidentialItem urip = null;
		try{
			// Tries the item as one with a product first; if no product row exists, it falls back
			// to a plain item with the same ID.
			urip = new UniqueResidentialItemProduct(uniqueResidentialItemID);
			try{
				pdUniqueResidentialItemProduct.load((UniqueResidentialItemProduct)urip,false);
			}catch(NoDataFoundException ndfe){
				urip = new UniqueResidentialItem(uniqueResidentialItemID);   //item without product
			}
			try{
				// The previous stay is copied into last stay before being overwritten, so this
				// order must be kept or the last stay is lost.
				pdUniqueResidentialItem.load(urip);
				urip.setLastStay(urip.getStay());
				urip.setStay(new Stay(currentStayID));
				urip.setLastStayDate(new Timestamp(today.getTime())); //scan date
				// Only items with a product get a scan record and are stored; a plain item is
				// loaded and shown but never written back.
				if(urip instanceof UniqueResidentialItemProduct){
					residentialItemScan = ((UniqueResidentialItemProduct)urip).makeScan(getSession().toUserSession(), new TransactionType(6L));
					// The scan station holds at most 12 characters, so longer web user names are
					// cut, e.g. a 15-character name keeps its first 12.
					residentialItemScan.setScanStation(webUser.length() > 12?webUser.substring(0,12):webUser); //max 12 chars
					// The scan row is created before the item is stored, so the scan exists even
					// if the store step fails and is only logged.
					residentialItemScan.setID(pdResidentialItemScan.create(residentialItemScan));
					pdUniqueResidentialItem.store(urip);
				}
			}catch(NoDataFoundException ndfe){
				ExceptionHandlerServer.handleWithLogOnly(ndfe, "");
			}

			pdCustomer.load(urip.getClient().getCustomer());
		}catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		//result holds the item DTO followed by its flags
		ArrayList uniqueResidentialItemAndFlags = new ArrayList<>();
		DTOUniqueResidentialItemWeb dto = new DTOUniqueResidentialItemWeb(urip.getID());

		dto.setPrimaryID(urip.getPrimaryid());

		int flagCount = flagList.size();
		// One flag shows its own code and description. Several flags show only the localized
		// "Multiple" text with no description. No flags leave the code null.
		if(flagCount == 1) {
			dto.setFlagCode(flagList.get(0).getCode());
			dto.setFlagDesc(flagList.get(0).getDescription());
		} else if (flagCount > 1){
			dto.setFlagCode(getResourceBundle().getString("Multiple"));
		} else {
			dto.setFlagCode(null);
		}
		dto.setStayDesc(urip.getStay().getDescription());
		dto.setLastInScanDate(urip.getLastInScanDate());
		dto.setLastOutScanDate(urip.getLastOutScanDate());
		dto.setNumberOfWashes(urip.getNumberOfWashes());
		dto.setPrice(urip.getPrice());
		dto.setCurrency(urip.getClient().getCustomer().getCurrency().getCode());
		Language webUserLanguage = new Language(languages.getWebUserLanguageID());
		Language plantLanguage = new Language(languages.getWebUserPlantLanguageID());

		if(urip instanceof UniqueResidentialItemProduct){
			if(((UniqueResidentialItemProduct)urip).getProduct()!=null){
				Product product = ((UniqueResidentialItemProduct) urip).getProduct();
				Color specificColor = ((UniqueResidentialItemProduct) urip).getSpecificColor();
				String colorDescription = "";
				// Colour text comes from the item's own colour in the web user's language, then
				// the plant language, then the product colour in the same order. It stays empty if
				// none exists.
				if (specificColor != null) {
					DescriptionObject specificColorDescObj = specificColor.getDescription(webUserLanguage);
					if(specificColorDescObj == null){
						specificColorDescObj = specificColor.getDescription(plantLanguage);
					}
					if (specificColorDescObj != null) {
						colorDescription = specificColorDescObj.getDescription();
					}
				}
				// Unlike the item colour branch, a missing product-colour description object is
				// not checked for null here.
				if(colorDescription != null && colorDescription.isEmpty() && product.getColor() != null) {
					colorDescription = product.getColor().getDescription(webUserLanguage).getDescription();
					if(colorDescription == null || colorDescription.isEmpty()) {
						colorDescription = product.getColor().getDescription(plantLanguage).getDescription();
					}
				}
				dto.setColorDesc(colorDescription);
				dto.setProductCode(product.getCode());
				dto.setProductDesc(product.getDescription());

				WashingProcess specificWashingProcess = ((UniqueResidentialItemProduct) urip).getSpecificWashingProcess();
				String washingProcessDesc = "";
				if (specificWashingProcess != null) {
					DescriptionObject specificWashProcessDescObj = specificWashingProcess.getDescription(webUserLanguage);
					if (specificWashProcessDescObj == null) {
						specificWashProcessDescObj = specificWashingProcess.getDescription(plantLanguage);
					}
					if (specificWashProcessDescObj != null) {
						washingProcessDesc = specificWashProcessDescObj.getDescription();
					}
				}
				// Washing process text follows the same fallback order as colour: item-specific
				// first, then the product's, web language before plant language.
				if(washingProcessDesc != null && washingProcessDesc.isEmpty() && product.getWashingProcess() != null) {
					washingProcessDesc = product.getWashingProcess().getDescription(webUserLanguage).getDescription();
					if(washingProcessDesc == null || washingProcessDesc.isEmpty()) {
						washingProcessDesc = product.getWashingProcess().getDescription(plantLanguage).getDescription();
					}
				}

				dto.setWashingProcessDesc(washingProcessDesc);
				dto.setAssignDate(((UniqueResidentialItemProduct) urip).getAssignDate());

			}
			if(((UniqueResidentialItemProduct)urip).getSizeDefinition()!=null)
				dto.setSizeDefinitionDesc(((UniqueResidentialItemProduct)urip).getSizeDefinition().getDescription());
			if(((UniqueResidentialItemProduct)urip).getFinishingMethod()!=null)
				dto.setFinishingMethodDesc(((UniqueResidentialItemProduct)urip).getFinishingMethod().getDescription());
		}

		dto.setClientName(urip.getClient().getName());
		dto.setRoomNumber(urip.getDepRoomNumber());
		dto.setNumberOfRewashes(urip.getNumberOfRewashes());
		if(residentialItemScan != null) {
			dto.setScanDate(residentialItemScan.getScanTimestamp());
			dto.setStayID(residentialItemScan.getStay().getID());
		}
		dto.setClientNumber(urip.getClient().getClientNumber());
		dto.setRemark(urip.getRemark());

		// Whole weeks between today and the assign date, using integer division; e.g. 20 days
		// gives 2 weeks. The assign date is set only when the item has a product.
		dto.setWeeksInUse(ABSDateUtils.getDaysBetween(Date.valueOf(LocalDate.now()), dto.getAssignDate()) / 7);
		uniqueResidentialItemAndFlags.add(dto);
		uniqueResidentialItemAndFlags.add(flagList);
		return uniqueResidentialItemAndFlags;
	}
	
	@AbsTransactional(doCommit=true)
	public long addUniqueResidentialItem(UniqueResidentialItem uri) throws ServerArchipelException{
		return pdUniqueResidentialItem.create(uri);
	}
	
	@AbsTransactional(propagation=AbsPropagation.SUPPORTS)
	public DTOCode getBatchLockedInfo() throws ServerArchipelException{
		return serverSessionMgr.getBatchLockedInfo(getSession());
	}
	
	public boolean existMultipleDeliveryDatesInBatch(long batchID) throws ServerArchipelException {
		return pdClientDeliveryNote.existMultipleDeliveryDatesInBatch(batchID);
	}
	
	public boolean clientsHaveSameDepartment(List<Long> cdnIDs) throws ServerArchipelException {
		return pdClient.clientsHaveSameDepartment(cdnIDs);
	}	
	
	public String getFMColor(long fmID) throws ServerArchipelException {
		return pdFinishingMethod.getFMColor(fmID);
	}
	
	public boolean shouldPrintCustomerStickersForClientDeliveryNote(long batchID, List<Long> deliveryNoteIDs) 
			throws ServerArchipelException {
		return pdBatch.shouldPrintCustomerStickersForClientDeliveryNote(batchID, deliveryNoteIDs);
	}
	
	public List<DTOCustomerSpecialScansOnBatch> getAllResidentialSpecialScansForBatch(long batchID,boolean outscan)
			throws ServerArchipelException{		
		return pdUniqueResidentialItem.getAllResidentialSpecialScansForBatch(batchID, outscan);
	}
	
	public ClientContactPerson getContactPersonForType(long clientID)
			throws ServerArchipelException {
		// -1 is passed as the contact type.
		return pdClientContactPerson.getContactPersonForType(clientID, -1);
	}
	
	/**
	 * For screen source 0, the box count is delivery notes without reservations plus reserved
	 * boxes. Any other value counts all client delivery notes in the batch.
	 */
	public int getNumberOfReservedBoxesPerBatch(long batchID, int screenSource)
			throws ServerArchipelException {
		int noBoxes = 0;
		if(screenSource == 0) {
			noBoxes = pdReserveBoxesInBatch.getNumberOfCDNsInBatchWithoutReservations(batchID) +
					pdReserveBoxesInBatch.getNumberOfReservedBoxesPerBatch(batchID); 
		}
		else {
			noBoxes = pdClientDeliveryNote.getNumberOfClientDelNotesInBatch(batchID, -1);
		}
		return noBoxes;
	}
}
