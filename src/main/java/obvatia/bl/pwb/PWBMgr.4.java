package obvatia.bl.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDCustomerClientDelNoteRemark;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PWBMgr extends GenericManager implements IPWBMgr 
{
	private PDClient pdClient;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDBusinessUnit pdBusinessUnit;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDCustomerClientDelNoteRemark pdCustomerClientDelNoteRemark;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDBatch pdBatch;
	private PDRouteStop pdRouteStop;
	private PDRouteControl pdRouteControl;
	private PDStop pdStop;
	
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/*
	===========================
	PERSISTENT OBJECT - TABLES
	===========================
	*/
	//CustomerClientDelNoteRemark
	public CustomerClientDelNoteRemark getCustomerClientDelNoteRemark(long custID, long ldate) throws ServerArchipelException
	{
		CustomerClientDelNoteRemark cd = new CustomerClientDelNoteRemark();
		Date startDate = ABSDateUtils.fromLongToDate(ldate);
		cd.setCustomerID(custID);
		cd.setStartDate(startDate);
		pdCustomerClientDelNoteRemark.load(cd);
		return cd;
		
	}
	
	@AbsTransactional(doCommit=true)
	public long addCustomerClientDelNoteRemark(PersistentObject obj) throws ServerArchipelException
	{
		return pdCustomerClientDelNoteRemark.create((CustomerClientDelNoteRemark)obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updateCustomerClientDelNoteRemark(PersistentObject obj) throws ServerArchipelException
	{
		pdCustomerClientDelNoteRemark.store((CustomerClientDelNoteRemark) obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteCustomerClientDelNoteRemark(long custID, long ldate) throws ServerArchipelException
	{
		Date startdate = ABSDateUtils.fromLongToDate(ldate);
		pdCustomerClientDelNoteRemark.deleteCustomerClientDelNoteForOneCustomer(custID, startdate);
	}
	
	public List<CustomerClientDelNoteRemark> getAllCustomerClientDelNoteRemarks(SelectionCriteria sc) throws ServerArchipelException
	{
		// Turns on object caching for this transaction before the collection is read.
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdCustomerClientDelNoteRemark.getCollection(sc);
	}
	/*
	===========================
	END OF TABLES
	===========================
	*/
	
	@AbsTransactional(doCommit=true)
	public void rewashUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException
	{
		// The current stay becomes the last stay before the new stay is set, so the order of these
		// two lines matters.
		uniqueResidentialItem.setLastStay(uniqueResidentialItem.getStay());
		uniqueResidentialItem.setStay(new Stay(appServerCache.getStayID(5, 50, getSession().getLocale())));
		uniqueResidentialItem.setLastStayDate(Timestamp.valueOf(LocalDateTime.now()));
		uniqueResidentialItem.setNumberOfWashes(uniqueResidentialItem.getNumberOfWashes() + 1);
		uniqueResidentialItem.setNumberOfRewashes(uniqueResidentialItem.getNumberOfRewashes() + 1);
		
		pdUniqueResidentialItem.store(uniqueResidentialItem);
		
		//create new scan
		if(uniqueResidentialItem instanceof UniqueResidentialItemProduct urip && urip.getProduct() != null && urip.getSizeDefinition() != null)
		{
			ResidentialItemScan scan = ((UniqueResidentialItemProduct)uniqueResidentialItem).makeScan(getSession().toUserSession(),
					new TransactionType(4L));
			// The rewash scan is not tied to any batch or client delivery note.
			scan.setBatchNumber(null);
			scan.setClientDeliveryNoteNumber(null);
			scan.setBatch(null);
			scan.setClientDeliveryNoteLine(null);
			pdResidentialItemScan.create(scan);
		}
	}

	@AbsTransactional(doCommit = true)
	public void takeUniqueResidentialItemOutOfCirculationForWeb(long uniqueResidentialItemID, String stationCode) throws ServerArchipelException
	{
		UniqueResidentialItemProduct uniqueItem = new UniqueResidentialItemProduct(uniqueResidentialItemID);
		
		pdUniqueResidentialItem.load(uniqueItem);
		
		// A missing product is only logged, so the item is still taken out of circulation without
		// product information.
		try
		{
			pdUniqueResidentialItemProduct.loadInfo(uniqueItem, false);
		}
		catch (NoDataFoundException ndf)
		{
			ExceptionHandlerServer.handleWithLogOnly(ndf, "takeUniqueResidentialItemOutOfCirculationForWeb : No product assigned to this residential item.");
		}
		
		pwbService.takeUniqueResidentialItemOutOfCirculation(uniqueItem, false, stationCode);
	}
	
	@AbsTransactional(doCommit=true)
	public void takeUniqueResidentialItemOutOfCirculation(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException
	{
		pwbService.takeUniqueResidentialItemOutOfCirculation(uniqueResidentialItem, false, null);
	}

	@AbsTransactional(doCommit=true)
	public void takeURIOutOfCirculationAndUpdPQ(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException 
	{
		pwbService.takeURIOutOfCirculationAndUpdPQ(uniqueResidentialItem);
	}
	
	public void takeOutOfCirculationResidential(CallbackObject progress, SelectionCriteria sc, boolean testRun) throws ServerArchipelException
	{
		// In a test run the work happens in the caller's transaction with no commit; a definitive
		// run goes through the proxy so the REQUIRES_NEW commit annotation on the called method
		// takes effect, which a direct call on this would bypass.
		if(testRun)
			takeOutOfCirculationResidentialWithoutCommit(progress, sc,testRun);
		else
			runThroughProxy(this).takeOutOfCirculationResidentialWithCommit(progress, sc,testRun);
	}
	
	@AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW)
	public void takeOutOfCirculationResidentialWithCommit(CallbackObject progress, SelectionCriteria sc, boolean testRun) throws ServerArchipelException
	{
		innerTakeOutOfCirculationResidential(progress, sc, testRun);
	}
	
	public void takeOutOfCirculationResidentialWithoutCommit(CallbackObject progress, SelectionCriteria sc, boolean testRun) throws ServerArchipelException
	{
		innerTakeOutOfCirculationResidential(progress, sc, testRun);
	}
	
	public void innerTakeOutOfCirculationResidential(CallbackObject progress, SelectionCriteria sc, boolean testRun) throws ServerArchipelException
	{
		String uniqueItemProductCode = "";
		String uniqueItemSizeCode = "";
		String uniqueItemFmCode = "";
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		try
		{
			long stay20;
			long stay60;
			long stay90;
			
			stay20 = appServerCache.getStayID(5,20,getSession().getLocale());
			stay60 = appServerCache.getStayID(5,60,getSession().getLocale());
			stay90 = appServerCache.getStayID(5,90,getSession().getLocale());

			proxyPL.startProcess();
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgTakeItemsOutOfCirculation") );
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgSPDateTime") + " : " + Timestamp.valueOf(LocalDateTime.now()));
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgSPUser") + " : " + getSession().getSysUserProfile().getFullName());
			proxyPL.setMessage(testRun ? getResourceBundle("PWB_Res").getString("Test_Run"):getResourceBundle("PWB_Res").getString("Definitive_Run"));
			proxyPL.setMessage("");
			List<UniqueResidentialItem> items = pdUniqueResidentialItem.getCollection(sc);
			// With no matching items only the "NoItems" message is shown and both totals are left
			// out.
			if(items==null || items.isEmpty())
			{
				proxyPL.setMessage(getResourceBundle("PWB_Res").getString("NoItems"));
				return;
			}
			proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("ID_Code"), 25, ' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Customer"), 15, ' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Client"), 15, ' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Product_Code"), 12, ' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("msgSPSize"), 10, ' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Fin"), 10, ' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Stay"), 20, ' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Action"), 10, ' '));
			// The 77 blank characters span the first five columns (25 + 15 + 15 + 12 + 10),
			// placing this second header line under the finishing method column.
			proxyPL.setMessage(ABSStringUtils.rightPad("", 77, ' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Method1"), 10, ' '));
			// The ruler width 117 is the sum of the column widths used in each row: 25 + 15 + 15 +
			// 12 + 10 + 10 + 20 + 10.
			proxyPL.setMessage(ABSStringUtils.rightPad("", 77 + 10 + 10 + 20, '-'));
			
			int nrTakenOut = 0;
			int deleted = 0;
			
			String action = "";
			Iterator it=items.iterator();
			while(it.hasNext())
			{
				action = "";
				// Every item returned by the criteria is cast to UniqueResidentialItemProduct, so
				// a plain UniqueResidentialItem in the collection fails here with a
				// ClassCastException.
				UniqueResidentialItemProduct uri = (UniqueResidentialItemProduct)it.next();

				// Items with status "10" whose stay is none of the three looked-up stays are only
				// listed as skipped and never changed, even in a definitive run.
				if(uri.getStatus().getCode().equals("10") && 
						uri.getStay().getID() != stay20 && 
						uri.getStay().getID() != stay60 && 
						uri.getStay().getID() != stay90
						)
					action = getResourceBundle("PWB_Res").getString("Skipped");
				else
				{
					// Reached only when the status is not "10" or the stay is one of the three;
					// status "10" with any stay but stay90 is taken out of circulation, everything
					// else, including any item with a status other than "10", is counted as
					// deleted.
					if(uri.getStatus().getCode().equals("10") &&
							uri.getStay().getID() != stay90)
					{
						action = getResourceBundle("PWB_Res").getString("TakenOutOfCirculation");
						nrTakenOut++;
					}
					else
					{
						action = getResourceBundle("PWB_Res").getString("Deleted");
						deleted++;
					}
					if(!testRun)
					{
						// The action is found by comparing the localized text, so the
						// "TakenOutOfCirculation" and "Deleted" resource strings must differ or
						// deleted items would take this branch.
						if(action.equals(getResourceBundle("PWB_Res").getString("TakenOutOfCirculation")))
						{
							// The codes are saved before loadInfo and written back after it, so
							// the product, size and finishing method codes held before the load
							// survive whatever the load puts there.
							uniqueItemProductCode = uri.getProduct().getCode();
							uniqueItemSizeCode = uri.getSizeDefinition().getCode();
							uniqueItemFmCode = uri.getFinishingMethod().getCode();
							
							pdUniqueResidentialItemProduct.loadInfo(uri);
							
							uri.getProduct().setCode(uniqueItemProductCode);
							uri.getSizeDefinition().setCode(uniqueItemSizeCode);
							uri.getFinishingMethod().setCode(uniqueItemFmCode);
						}
						// Both taken-out and deleted items go through the same service call; in a
						// test run nothing is written and only the counts and the listing are
						// produced.
						pwbService.takeUniqueResidentialItemOutOfCirculation(uri, true, null);
					}
				}
				proxyPL.setMessage(
						ABSStringUtils.rightPad(uri.getPrimaryid(), 25, ' ') + 
						ABSStringUtils.rightPad(""+uri.getClient().getCustomer().getNumber(), 15, ' ') +
						ABSStringUtils.rightPad(""+uri.getClient().getClientNumber(), 15, ' ') +
						ABSStringUtils.rightPad(uri.getProduct() == null ? "" : uri.getProduct().getCode(), 12, ' ') +
						ABSStringUtils.rightPad(uri.getSizeDefinition() == null ? "" : uri.getSizeDefinition().getCode(), 10, ' ') +
						ABSStringUtils.rightPad(uri.getFinishingMethod() == null ? "" : uri.getFinishingMethod().getCode(), 10, ' ') +
						ABSStringUtils.rightPad(uri.getStay().getDescription(getSession().getCurrentLanguage()) == null ? "" : uri.getStay().getDescription(getSession().getCurrentLanguage()).getDescription(), 20, ' ') +
						ABSStringUtils.rightPad(action, 10, ' '));
			}
			proxyPL.setMessage(ABSStringUtils.rightPad("", 77 + 10 + 10 + 20, '-'));
			proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("TotalNrItemsTakenOutOfCirculation"),70,' ') + " : " + nrTakenOut);
			proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("TotalNrItemsDeleted"),70,' ') + " : " + deleted);
		}
		finally
		{
			// Ends the progress listener on every exit, including the early return when no items
			// match and any exception.
			proxyPL.endProcess(getSession());
		}
		
	}
	
	public List<Batch> getAllBatchesForTS(long businessUnitID, int year, int week, int absDayOfWeek, List<Integer> possibleStatuses, SelectionCriteria sc) throws ServerArchipelException
	{
		return pdBatch.getAllBatchesForTS(businessUnitID, year, week, absDayOfWeek, possibleStatuses, sc);
	}
	
	public int getNumberOfClientDelNotesInBatch(long batchID, int cdnOrigin) throws ServerArchipelException
	{
		return pdClientDeliveryNote.getNumberOfClientDelNotesInBatch(batchID, cdnOrigin);
	}
	
	public long getClientDelNoteIDInBatch(long clientID, long batchID) throws ServerArchipelException
	{
		return pdClientDeliveryNote.getClientDelNoteIDInBatch(clientID, batchID, -1);
	}

	/**
	 * Creates the client delivery note and its lines.
	 * For a correction, route and stop are taken from the corrected note when it has the same delivery date,
	 * otherwise they are looked up from the route stops of the customer.
	 * When the setting PWBROUTECONTROLCREATION is on and a route is known, an existing route control is used
	 * or a new one is created; the stop is then determined when it is still missing.
	 * 
	 * @param obj the client delivery note
	 * @param isForCorrection whether the note corrects another client delivery note
	 * @return the ID of the created client delivery note
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public long addClientDeliveryNoteWithLines(PersistentObject obj, boolean isForCorrection) throws ServerArchipelException
	{
		boolean pwbRouteControlCreation = systemSettingsAndModulesMgr.getIntSettingValue("PWBROUTECONTROLCREATION") == 1;

		long id = 0;
		ClientDeliveryNote clientdeliverynote = (ClientDeliveryNote)obj;

		// A note number of zero or less means none is assigned yet, so the next number is taken
		// for the code of the process business unit.
		if(clientdeliverynote.getNoteNumber()<=0)
		{
			pdBusinessUnit.loadInfo(clientdeliverynote.getProcessBU());
			long noteNumber = pdClientDeliveryNote.getNoteNumber(clientdeliverynote.getProcessBU().getCode());
			clientdeliverynote.setNoteNumber(noteNumber);
		}
		if(clientdeliverynote.getSequenceNumber()<=0)
		{
			// find highest sequence number in batch
			int seqNr = 0;
			if(clientdeliverynote.getBatch() != null)
				seqNr = pdClientDeliveryNote.getHighestSequenceNumberInBatch(clientdeliverynote.getBatch().getID());
			// Without a batch the sequence number starts at 1; otherwise it follows the highest
			// one in the batch, so a batch whose highest is 4 gives 5.
			clientdeliverynote.setSequenceNumber(seqNr + 1);
		}

		boolean hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);

		Batch batch = clientdeliverynote.getBatch();
		Integer presortNumber = null;

		if(hasRESIDENTDELNOTE)
		{
			if(pdCustomerResidentialSettings.clientHasPresortCustomer(clientdeliverynote.getClient().getID()))
			{
				Client client = pdClient.getClientByID(clientdeliverynote.getClient().getID());
				presortNumber = client.getPresortNumber();
			}
		}

		// The presort number stays null unless the RESIDENTDELNOTE module is on and the client has
		// a presort customer; any packing note on the incoming note is always cleared.
		clientdeliverynote.setPresortNumber(presortNumber);
		clientdeliverynote.setPackingNote(null);

		if(isForCorrection && clientdeliverynote.getCorrectionClientDelNote()!=null)
		{
			// If client delivery note is a correction client delivery note, get route & stop number from correction client delivery note
			pdClientDeliveryNote.loadInfo(clientdeliverynote.getCorrectionClientDelNote());
			// same delivery date: keep route, stop and route control of the corrected note
			if(clientdeliverynote.getCorrectionClientDelNote().getDeliveryDate().toString().compareTo(clientdeliverynote.getDeliveryDate().toString())==0)
			{
				clientdeliverynote.setRoute(clientdeliverynote.getCorrectionClientDelNote().getRoute());
				clientdeliverynote.setStopNumber(clientdeliverynote.getCorrectionClientDelNote().getStopNumber());
				clientdeliverynote.setRouteControl(clientdeliverynote.getCorrectionClientDelNote().getRouteControl());
				clientdeliverynote.setStop(clientdeliverynote.getCorrectionClientDelNote().getStop());
			}
			// With a different delivery date, or when the corrected note had no route, the first
			// route stop found for the customer's plant, weekday, delivery point and date is used.
			if(clientdeliverynote.getRoute() == null){
				List<RouteStop> al = pdRouteStop.getAllRouteStopsForCustomerForDay(clientdeliverynote.getCustomer().getID(),ABSDateUtils.getABSDayOfWeek(clientdeliverynote.getDeliveryDate()), clientdeliverynote.getProcessBU().getPlant().getID(),  pwbService.getCLientDeliveryPointForDeliveryNote(clientdeliverynote.getClient().getID()), clientdeliverynote.getDeliveryDate());
				if (al!=null && !al.isEmpty())
				{
					RouteStop rst = al.get(0);
					clientdeliverynote.setRoute(rst.getRoute());
					clientdeliverynote.setStopNumber(rst.getStopNumber());
				}
			}
		}

		// An existing route control for the route and date takes priority over one copied from the
		// corrected note; a new one is made only when none exists.
		if(pwbRouteControlCreation && clientdeliverynote.getRoute() != null)
		{
			RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(clientdeliverynote.getRoute().getID(), clientdeliverynote.getDeliveryDate());
			if(rc==null)
			{
				PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
				rc = packingNoteGenerator.createNewRouteControl(clientdeliverynote.getRoute(), clientdeliverynote.getDeliveryDate(), null, 2, false);
			}
			clientdeliverynote.setRouteControl(rc);
		}

		// A stop is looked up only when the note has no stop, or one with an ID below 1, and both
		// a route control and a route are known.
		if((clientdeliverynote.getStop() == null || clientdeliverynote.getStop().getID() < 1) && clientdeliverynote.getRouteControl() != null && clientdeliverynote.getRoute() != null)
		{
			Stop stop = null;
			try
			{
				stop = deliveryService.determineStop(clientdeliverynote, clientdeliverynote.getRouteControl(), false);
				pdStop.load(stop);
				clientdeliverynote.setStop(stop);
				// A stop number set earlier, for instance from the route stop, is kept; only a
				// null or negative number is replaced by the stop's own number.
				if(clientdeliverynote.getStopNumber() == null || clientdeliverynote.getStopNumber() < 0)
				{
					clientdeliverynote.setStopNumber(stop.getStopNumber());
				}
			} catch(Exception ex)
			{
				ExceptionHandler.handleWithLogOnly(ex, "Could not determine stop");
			}
		}

		id = pdClientDeliveryNote.create(clientdeliverynote);

		// The presort batch is created after the note and only for non-correction notes with a
		// batch and a presort number.
		if(hasRESIDENTDELNOTE && batch != null && presortNumber != null && !isForCorrection)
			Main.getBean(PWBProcedures.class).createPresortBatchIfNotExists(batch.getID(), presortNumber, clientdeliverynote.getDeliveryDate());

		List lines = clientdeliverynote.getClientDeliveryNoteLines();
		if(lines != null && !lines.isEmpty())
		{
			Iterator it = lines.iterator();
			while(it.hasNext())
			{
				ClientDeliveryNoteLine cdl = (ClientDeliveryNoteLine) it.next();
				if(isForCorrection)
				{
					// link the correction line to the newly created client delivery note
					cdl.getClientDeliveryNote().setID(id);
				}
				pdClientDeliveryNoteLine.create(cdl);
			}
		}
		return id;
	}

}
