package obvatia.bl.customer;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.erp.ErpUtils;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.scan.ScanAndCount;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDWebUserDialog;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.InvoiceClusterTablePDHelper;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBudgetDefinition;
import obvatia.dal.customer.PDCustomerInterface;
import obvatia.dal.customer.PDCustomerTransportArticle;
import obvatia.dal.customer.PDDay;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDMarketSegment;
import obvatia.dal.customer.PDNoBudgetDepartment;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.customer.PayByCustomerTablePDHelper;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.delivery.DTOGenerateDeliveryNote;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class CustomerMgr extends GenericManager implements ICustomerMgr {
	
	
	private PDDay pdDay;
	
	
	private PDMarketSegment pdMarketSegment;
	private PDCustomer pdCustomer;
	private PDContactPerson pdContactPerson;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDDistributionPoint pdDistributionPoint;
	private PDDepartment pdDepartment;
	private PDNonBusinessDay pdNonBusinessDay;
	
	private PDCustomerActivities pdCustomerActivities;
	
	private PDWEBUser pdWEBUser;
	private PDCustomerInterface pdCustomerInterface;
	private PDProductListPerCustomer pdProductListPerCustomer;

	
	private PDStop pdStop;
	
	private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	
	private PDCustomerTransportArticle pdCustomerTransportArticle;
	private PDNoBudgetDepartment pdNoBudgetDepartment;
	private PDCustomerBudgetDefinition pdCustomerBudgetDefinition;
	private PDWebUserDialog pdWebUserDialog;
	
	
	@Override
	public boolean canInactivateContactPerson(long contactPersonID) throws ServerArchipelException{	
		return pdContactPerson.canInactivateContactPerson(contactPersonID);
	}

	@Override
	public List getAllCustomersForPayBySearchFieldTable(SelectionCriteria sc) throws ServerArchipelException {
		PayByCustomerTablePDHelper pdPayByCustomerTableHelper = Main.getBean(PayByCustomerTablePDHelper.class);
		return pdPayByCustomerTableHelper.dynamicGetCollectionForSearchField(sc);
	}
	
	@Override
	public PersistentObject getAbsObjectForErpObject(long erpObjectId, int erpObjectType)throws ServerArchipelException {
		PersistentObject outObj = null;
        ErpUtils erpUtils = Main.getBean(ErpUtils.class);
        outObj = erpUtils.getAbsObjectForErpObject(erpObjectId, erpObjectType);
        return outObj;
	}
	
	@Override
	public List getCustomersForInvoiceCluster(SelectionCriteria sc) throws ServerArchipelException {
		InvoiceClusterTablePDHelper helper = Main.getBean(InvoiceClusterTablePDHelper.class);
		return helper.getDynamicCollection(sc, pdCustomer);
	}
	
	/**
	 * 
	 * @param sc : selection criteria
	 * 
	 * @return Collection of MarketSegment objects
	 * @throws ServerArchipelException 
	 */
	@Override
	public List getMarketSegmentCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException{
		return pdMarketSegment.getCollectionForCombo(sc);
	}
	
	/**
	 * Checks whether the activities of the customer share the same cut-off date.
	 * @param customerID Customer ID
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean sameCutOffDate(long customerID) throws ServerArchipelException{
		return pdCustomerActivities.sameCutOffDate(customerID);
	}
	
	/**
	 * This method load the available delivery days for the department and the type of merchandise
	 * @param departmentID
	 * @param typeOfMerchandise 	type of merchandise
	 * @return
	 */
	@Override
	public List<Day> loadDepartmentDeliveryDays(long departmentID, int typeOfMerchandise) throws ServerArchipelException {
		List<Day> deliveryDaysList = null;;
		if (typeOfMerchandise > 0) {			
			deliveryDaysList = pdDepartment.loadDeliveryDaysWithMerchandise(departmentID, typeOfMerchandise);
		} else
			deliveryDaysList = pdDepartment.loadDeliveryDays(departmentID);
		
		return deliveryDaysList;
	}
	
	/**
	 * This method will save the list of non business days and it will create the temporary
	 * delivery stops according to input parameter
	 * @param list := holds the NonBusinessDay objects
	 * @param createTempStops := the flag that shows if the temporary delivery stops will
	 * 									 be generated or not
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public void storeNonBusinessDaysAndTempStops(List<NonBusinessDay> list, boolean createTempStops) throws ServerArchipelException {
		// store all non business days
		pdNonBusinessDay.storeAllNonBusinessDays(list);
		
		if (createTempStops) {
			int week;
			int year;
			
			// go through the list of non business days, in order to create the temporary stops
			Iterator it = list.iterator();
			while (it.hasNext()) {
				NonBusinessDay bd = (NonBusinessDay) it.next();
				
				// skip the objects flagged with 'X'
				if (bd.getDbFlag() != 'X') {
					// a close status of 3 marks the non business day as deleted
					if (bd.getCloseStatus() == 3) {
						bd.setDbFlag('D');
					}

					week = ABSDateUtils.getWeekNumber(bd.getNonBusinessDay());
					year = ABSDateUtils.getYearNumber(bd.getNonBusinessDay());
					
					// check if in the week of the non business day does not already exists a non business day
					// in order to decide if the temporary stop will be created or not
					List<NonBusinessDay> nbList = pdNonBusinessDay.getNonBusinessDaysForCustomer(bd.getCustomer().getID(),
																								 (bd.getDepartment() != null ? bd.getDepartment().getID() : -1), 
																								 -3, 
																								 ABSDateUtils.getDateFromYearWeekDay(year, week, ABSDateUtils.fromABSToJavaDayOfWeek(1)),
																								 ABSDateUtils.getDateFromYearWeekDay(year, week, ABSDateUtils.fromABSToJavaDayOfWeek(7)));
					
					pdTemporaryDeliveryStop.createAutomaticTemporaryStopForCustomer(bd.getCustomer().getID(), 
																    		 		(bd.getDepartment() != null ? bd.getDepartment().getID() : -1), 
																    		 		bd.getNonBusinessDay(),
																    		 		(bd.getDbFlag() == 'D'));
				
					if ((nbList != null) && !nbList.isEmpty()) {
						// if there were at least one non business day for the week of the non business date,
						// let's create the new temporary stop
						pdTemporaryDeliveryStop.createAutomaticTemporaryStopForCustomer(bd.getCustomer().getID(), 
													    		 		(bd.getDepartment() != null ? bd.getDepartment().getID() : -1), 
													    		 		bd.getNonBusinessDay(),
													    		 		false);
					}
				}
			}
				
		}
	}

	/**
	 * This method returns true if for the consumption point there is at least 1 customer transport article
	 * and false otherwise
	 * @param customerID
	 * @param articles
	 * @return
	 */
	@Override
	public boolean existsTransportArticleForConsumptionPoint(long customerID, List<CustomerTransportArticle> articles) throws ServerArchipelException {
		return pdCustomerTransportArticle.existsTransportArticleForConsumptionPoint(customerID, articles);
	}
	
	/**
	 * Method to return the default transport article assigned for a particular customer
	 * if exists.
	 * @param customerID customer ID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public TransportArticle getDefaultCustomerTransportArticle(long customerID) throws ServerArchipelException {
		return pdCustomerTransportArticle.getDefaultCustomerTransportArticle(customerID, new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE", getSession().getLocale())).getID());
	}
	
	@Override
	public List<Day> getDeliveryDaysForOrderDeadLine(long plantID) throws ServerArchipelException{
		return pdDay.getDeliveryDaysForOrderDeadLine(plantID);
	}
	
	@Override
	public Customer getDebtorForCustomer(long custID) throws ServerArchipelException{
		return pdCustomer.getDebtorForCustomer(custID);
	}
	@Override
	public Customer getCustomerMinimalInfoForWO(long id) throws ServerArchipelException{
		return pdCustomer.getCustomerMinimalInfoForWO(id);
	}
	

	
	@AbsTransactional(doCommit = true)
	@Override
	public void updateStatusForCRMI(long delToCustomer, String plantNumber,	long recnum, int status) throws ServerArchipelException{
		pdCustomerInterface.updateStatusForCRMI(delToCustomer, plantNumber, recnum, status);
		
	}

	@Override
	public Customer getMinMaxCustomer(boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit,
			long businessunitID, boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID,
			boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU,
			SelectionCriteria sc, boolean filterInvBUOrNotCA) throws ServerArchipelException {
		return pdCustomer.getMinMaxCustomer(min, processedbusinessunit, invoicedbusinessunit, businessunitID, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, 
				onlyConsolidatedInvoice, filterForNullCluster, defaultOrInvoicedBU, sc, filterInvBUOrNotCA);
	}
		
	@Override
	public BusinessUnit getProcessingBUFOrWebLabelPrinter(long plantID, long customerID) throws ServerArchipelException{
		return pdCustomerActivities.getProcessingBUFOrWebLabelPrinter(plantID, customerID);
	}
	
	
	@Override
	public List<Customer> getCustomersPerSicCode(long sicCodeID) throws ServerArchipelException{
		return pdCustomer.getCustomersPerSicCode(sicCodeID);
	}
	


	@Override
	public boolean hasCustomerActivitiesProcessedAndInternal(long customerID, long processbusinessunitID, long internalprocessingbuID)
			throws ServerArchipelException {
		return pdCustomerActivities.hasCustomerActivitiesProcessedAndInternal(customerID, processbusinessunitID, internalprocessingbuID);
	}


	@Override
	public DTOGenerateDeliveryNote getDistributionPointForCustomerDelPointDelivScan(List<ScanAndCount> scanAndCountList,
			long procBuId, long drivingDateL) throws ServerArchipelException {
		DTOGenerateDeliveryNote dtoGenerateDeliveryNote =  new DTOGenerateDeliveryNote();
		for (ScanAndCount scanAndCount : scanAndCountList) {
			if (scanAndCount == null) {
				continue;
			}
			// One Case suppose that we should fetch deliverypoint for the stop located on routestop
			// second case is with mass deliveryScan...  here not the routestop is available for the existing stops, so we need to fetch all deliverypoints 
			// for the stop and check if any has distribution points
			List<DeliveryPoint> deliveryPointList = new ArrayList();
			// first case
			if (scanAndCount.getStop()!=null && scanAndCount.getStop().getRouteStop() != null && scanAndCount.getStop().getRouteStop().getDeliveryPoint() != null) {
				deliveryPointList.add(scanAndCount.getStop().getRouteStop().getDeliveryPoint());
			} else {
				// second case
				deliveryPointList = pdDeliveryPoint.getInfoCollection(scanAndCount.getStop().getCustomer().getID(), "Y", false);
			}
			
			for (DeliveryPoint crtDeliveryPoint : deliveryPointList) {
				
				if(scanAndCount.getStop().getRouteStop() == null) {
					long rsID = -1l;
					try {
						rsID = HelperService.getIDByCode("STOP", "STOP_ID", "ROUTESTOP_ID", scanAndCount.getStop().getID());
					} catch (ServerArchipelException e) {}
					if(rsID != -1l) {
						scanAndCount.getStop().setRouteStop(new RouteStop(rsID));
					}
				}

					
				if (scanAndCount.getStop().getRouteStop() != null) {
					List<DistributionPoint> dips = pdDistributionPoint.getDistributionPointForCustomerDelivPoint(scanAndCount.getStop().getCustomer().getID(), crtDeliveryPoint.getID(), true,false);
					Date drivingDate = ABSDateUtils.fromLongToDate(drivingDateL);
					List<DistributionPoint> dipsPerDs = pdDistributionPoint.getDistributionPointForDeliveryScan(scanAndCount.getStop().getCustomer().getID(), crtDeliveryPoint.getID(), 
							drivingDate, scanAndCount.getStop().getRouteControl().getID(), procBuId);
					
					if (dips != null && !dips.isEmpty()) {
						// add the distribution points for the current stop Delivery Point per delivery scan
						if (dipsPerDs != null && !dipsPerDs.isEmpty()) {
							dips.addAll(dipsPerDs);
						}
						
						for (DistributionPoint dp : dips ) {
							DistributionPointLink newDip = new DistributionPointLink(dp.getID());
							if(!dtoGenerateDeliveryNote.getDistributionPoints().contains(newDip)) {
								DepartmentLink newDep = dp.getDepartment().makeDepartmentLink();
								newDip.setDistributionPointNumber(dp.getDistributionPointNumber());
								newDip.setDescription(dp.getDescription());
								newDip.setDepartmentLink(newDep);
								newDip.setDeliveryPoint(dp.getDeliveryPoint());
								dtoGenerateDeliveryNote.getDistributionPoints().add(newDip);
								dtoGenerateDeliveryNote.getDepartments().add(newDep);								
							}
						}
					}

					DeliveryPoint delPoint = new DeliveryPoint(crtDeliveryPoint.getID());
					delPoint.setCode(crtDeliveryPoint.getCode());
					delPoint.setCustomer(new Customer(scanAndCount.getStop().getCustomer().getID()));
					Long key = scanAndCount.getStop().getCustomer().getID();
					List<DeliveryPoint> list = (List) dtoGenerateDeliveryNote.getCustomerDeliverypointsToBeProcessed().get(key);
					if (list != null && list.size() == 1 && list.get(0).getID() == -1) {
						continue;
					}
					if (list == null) {
						list = new ArrayList<DeliveryPoint>();
					}
					
				
					list.add(delPoint);
					dtoGenerateDeliveryNote.getCustomerDeliverypointsToBeProcessed().put(key, list);
					
				}
			}
		}
		return dtoGenerateDeliveryNote;
	}
	
	@Override
	public ProductListPerCustomer loadPLPForWeb(long productID, long sizeID, long fmID, long customerID) throws ServerArchipelException {
		return pdProductListPerCustomer.loadPLPForWeb(productID, sizeID, fmID, customerID);
	}

	@Override
	public List<Customer> getCustomersWithSpecialScan(long batchID) throws ServerArchipelException{
		return pdCustomer.getCustomersWithSpecialScan(batchID);
	}
	
	@Override
	public List<NoBudgetDepartment> getAllBudgetsOrNoBudgetsDepartment(SelectionCriteria sc) throws ServerArchipelException{
		return pdNoBudgetDepartment.getAllBudgetsOrNoBudgetsDepartment(sc);
	}
	
	@Override
	public boolean existsCustomerBudgetDefForCust(long customerID, long lstartDate, long lendDate) throws ServerArchipelException{
		Date startDate = ABSDateUtils.fromLongToDate(lstartDate);
		Date endDate = ABSDateUtils.fromLongToDate(lendDate);
		return pdCustomerBudgetDefinition.existsCustomerBudgetDefForCust(customerID, startDate, endDate);
	}
	@Override
	public boolean existCustomerBudgetUnit(SelectionCriteria sc) throws ServerArchipelException{
		return pdCustomerBudgetDefinition.existCustomerBudgetUnit(sc);
	}



	@Override
	public boolean existsCustomersForLockerMainCustomer(long customerID) throws ServerArchipelException {
		return pdCustomer.existsCustomersForLockerMainCustomer(customerID);
	}

	@Override
	public List<DistributionPoint> getAllDistributionPointsForDeliveryPoint(long deliveryPointID) throws ServerArchipelException{
		return pdDistributionPoint.getAllDistributionPointsForDeliveryPoint(deliveryPointID);
	}

	@Override
	public List<DistributionPoint> getAllDistributionPointsForCustomer(long customerID) throws ServerArchipelException{
		return pdDistributionPoint.getAllDistributionPointsForCustomer(List.of(customerID),null,false);		
	}

	
	@Override
	public List<DistributionPoint> getAllDistributionPointsForCustomer(long customerID,String departemntDesc) throws ServerArchipelException{
		return pdDistributionPoint.getAllDistributionPointsForCustomer(List.of(customerID),departemntDesc,false);
	}



	@Override
	public List<DTORoute> existsRoutesForLockerSubCustomer(long subCustomerID) throws ServerArchipelException{
		return pdCustomer.existsRoutesForLockerSubCustomer(subCustomerID, -1l);
	}
	
	@Override
	public List<DTORoute> existsRoutesForLockerMainCustomer(long mainCustomerID) throws ServerArchipelException{
		return pdCustomer.existsRoutesForLockerMainCustomer(mainCustomerID, -1l);
	}
	
	@Override
	public boolean areLockersLinkedToSubCustomer(long subCustomerID) throws ServerArchipelException{
		return pdCustomer.areLockersLinkedToSubCustomer(subCustomerID);
	}
	
	@Override
	public List<DTOCodeDesc> existsConnectedDeliveryPointsForSubCustomer(long subCustomerID) throws ServerArchipelException{
		return pdCustomer.existsConnectedDeliveryPointsForSubCustomer(subCustomerID);
	}

	
	@AbsTransactional(doCommit = true)
	@Override
	public void createStopForCustomer(CallbackObject pl, long customerID, long serviceStartDate, long number,
									  boolean forExistingCustomer, boolean forNewCustomer) throws ServerArchipelException{
		pdStop.createStopForCustomer(pl, customerID, ABSDateUtils.fromLongToDate(serviceStartDate), number, forExistingCustomer, forNewCustomer);
		
	}
	
	
	@Override
	public boolean existsCustomersForBUPerUserGroup(long customerID) throws ServerArchipelException{
		return pdCustomer.existsCustomersForBUPerUserGroup(customerID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateWEbUserDetails(WEBUser webuser) throws ServerArchipelException{
		pdWEBUser.store(webuser);
		pdWebUserDialog.deleteNotLicensedDialogsForPlant(webuser);
	}

	@Override
	public List<DeliveryPoint> getMainCustDelPointForDelPoint(long delPointID, String activeYN)throws ServerArchipelException{
		return pdDeliveryPoint.getMainCustDelPointForDelPoint(delPointID, activeYN);
	}


	@Override
	public DTORoute findRouteAtMainCustomer(long subCustomerID, long routeID, long deliveryPointID)throws ServerArchipelException{
		return pdCustomer.findRouteAtMainCustomer(subCustomerID, routeID, deliveryPointID);
	}
	
	@Override
	public DTORoute findRouteAtSubCustomer(long mainCustomerID, long routeID)throws ServerArchipelException{
		return pdCustomer.findRouteAtSubCustomer(mainCustomerID, routeID);
	}


	@Override
	public String getPathToOpenFile(long customerID) throws ServerArchipelException {
		return pdCustomer.getPathToOpenFile(customerID);
	}

	

	@Override
	public void updatePricePerChain(CallbackObject pl, long businessUnitID, boolean updateChainPriceList, boolean allChains,
									String fromChainCode, String toChainCode, long currencyID, boolean allCustomers,
									long minCustomerNumber, long maxCustomerNumber, List<GeneralPriceList> priceUpdateListType,
									List<GeneralPriceList> availablePriceTypes, boolean allPriceIndexCode, String priceIndexCode,
									boolean applyPercentage, double percentage, long startDate, String newPriceIndexCode, long newLockDate,
									long undoPriceUpdateDate, boolean skipProduct, boolean includeInactive, boolean canCommit) {
		
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		
		long absLogProcessJobID = -1;
		
		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
			}
			
			int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
			
			if(settingLogDestination > -1 && settingLogDestination != 1) {
	    		 LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
	    		ContextAbsLogProcessJobCreation contextAbsLogprocess=new ContextAbsLogProcessJobCreation("PriceUpdatePerChain");
	    		AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
				if(absLogProcessJob != null) {
					absLogProcessJobID = absLogProcessJob.getID();
				}
			}
			
			if (canCommit) {
				runThroughProxy(this).updatePricePerChain(businessUnitID, updateChainPriceList, allChains, fromChainCode, toChainCode, 
						currencyID, allCustomers, minCustomerNumber, maxCustomerNumber, priceUpdateListType, availablePriceTypes, 
						allPriceIndexCode, priceIndexCode, applyPercentage, percentage, startDate, newPriceIndexCode, newLockDate, 
						undoPriceUpdateDate, skipProduct, includeInactive, proxyPL, settingLogDestination, absLogProcessJobID, true);
			} else {
				updatePricePerChain(businessUnitID, updateChainPriceList, allChains, fromChainCode, toChainCode, 
						currencyID, allCustomers, minCustomerNumber, maxCustomerNumber, priceUpdateListType, availablePriceTypes, 
						allPriceIndexCode, priceIndexCode, applyPercentage, percentage, startDate, newPriceIndexCode, newLockDate, 
						undoPriceUpdateDate, skipProduct, includeInactive, proxyPL, settingLogDestination, absLogProcessJobID, false);
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Update prices");
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(getSession());
			}
		}
	}

}
