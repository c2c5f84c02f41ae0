package obvatia.bl.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerInvoiceAppendix;
import obvatia.bl.billing.Stop;
import obvatia.bl.erp.ErpUtils;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDCustomerInvoiceAppendix;
import obvatia.dal.customer.PDCluster;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDCustomerTransportArticle;
import obvatia.dal.customer.PDDefResidualValueScheme;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.pwb.PDDepartmentRoom;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Backend of the Customer Management
 * 
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class CustomerMgr extends GenericManager implements ICustomerMgr
{
    private PDCustomer pdCustomer;
    private PDDeliveryPoint pdDeliveryPoint;
    private PDDistributionPoint pdDistributionPoint;
    private PDDepartment pdDepartment;
    private PDNonBusinessDay pdNonBusinessDay;
    private PDDefResidualValueScheme pdDefResidualValueScheme;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private PDCluster pdCluster;
    private PDCustomerInvoiceAppendix pdCustomerInvoiceAppendix;
    private PDWEBUser pdWEBUser;
    private PDDepartmentRoom pdDepartmentRoom;
    private PDRouteStop pdRouteStop;
    private PDCustomerTransportArticle pdCustomerTransportArticle;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
    @AbsTransactional(doCommit = true)
    public long addDistributionPoint(DistributionPoint distributionPoint) throws ServerArchipelException
    {
    	pdDepartment.loadInfo(distributionPoint.getDepartment());
    	pdCustomer.loadInfo(distributionPoint.getDepartment().getCustomer());
		TransportArticle defaultTransportArticle = pdCustomerTransportArticle.getDefaultCustomerTransportArticle(distributionPoint.getDepartment().getCustomer().getID(), 
				new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE", this.getSession().getLocale())).getID());
        //reduction on 2 for factor 4 or 6, otherwise on 1, on linen only
		int linenReduction = distributionPoint.getDepartment().getCustomer().getLinenReduceFactor();
		if(linenReduction > 0)
			linenReduction = (distributionPoint.getDepartment().getCustomer().getLinenReduceFactor() == 4 || 
						distributionPoint.getDepartment().getCustomer().getLinenReduceFactor() == 6) ? 2 : 1;
		return customerService.addDistributionPoint(distributionPoint, distributionPoint.getDepartment().getCustomer().isCorrectShortages(), 
					distributionPoint.getDepartment().getCustomer().isCorrectOverDeliveries(), defaultTransportArticle, linenReduction);
    }

    
	public long getNextAvailableDistributionPointNumber(long departmentID) throws ServerArchipelException{
    	return pdDistributionPoint.getNextAvailableDistributionPointNumber(departmentID);
    }
    
    public boolean hasDeliveriesForNonBusinessDays(int level, long parentId, long startDateL, long endDateL) throws ServerArchipelException{
    	Date startDate = ABSDateUtils.fromLongToDate(startDateL);
    	Date endDate = ABSDateUtils.fromLongToDate(endDateL);
    	return pdNonBusinessDay.hasDeliveriesForNonBusinessDays(level, parentId, startDate, endDate);
    }
    
    /**
     * Checks whether the given day is a non-business day on plant level.
     */
	public boolean isNonBusinessDayForPlant(long plantId, long dateL) throws ServerArchipelException{
    	Date date = ABSDateUtils.fromLongToDate(dateL);
    	return pdNonBusinessDay.isNonBusinessDay(1, plantId, date);
	}
	
	/**
	 * Go through all Stops to find the customer with nonbusiness day for specific Date.
	 * If found one, the stopId of the Stop is returned, else -1L
	 */
	public long getCustomerWithNonBusinessDay(List<Stop> stops, long dateL) throws ServerArchipelException{
    	Date date = ABSDateUtils.fromLongToDate(dateL);
    	long ret = -1L;
		for(Iterator<Stop> it = stops.iterator(); it.hasNext() && ret <= 0L; ) {
			Stop s = it.next();
			boolean b = pdNonBusinessDay.isNonBusinessDay(2, s.getCustomer().getID(), date);
			if(b)
				ret = s.getID();
		}
		return ret;
	}

    public List<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID) throws ServerArchipelException
    {
    	return getAllActiveDistrPointsForCust(customerID, webUserID, false);
    }
    
    public List<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID, boolean sortOnDescription) throws ServerArchipelException
    {
    	if(!pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserID, customerID))
    		webUserID = -1L;
        return pdDistributionPoint.getAllActiveDistrPointsForCust(customerID, webUserID, false, sortOnDescription);
    }

    public List<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID, boolean sortOnDescription, boolean stockRelevant) throws ServerArchipelException
    {
    	if(!pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserID, customerID))
    		webUserID = -1L;
        return pdDistributionPoint.getAllActiveDistrPointsForCust(customerID, webUserID, false, sortOnDescription, stockRelevant);
    }
    
    @AbsTransactional(doCommit = true)
    public void updateOccupancy(long depID, short occupancy) throws ServerArchipelException
    {
    	pdDepartment.updateOccupancy(depID, occupancy);
    }

    @AbsTransactional(doCommit = true)
    public long addDepartment(Department dep) throws ServerArchipelException
    {
        long id = -1;
        List<DistributionPoint> distributionPointsList = dep.getDistributionPoints();
        dep.setDistributionPoints(null);
        id = pdDepartment.create(dep);
        
        pdCustomer.loadInfo(dep.getCustomer());
        TransportArticle ta = new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE", this.getSession().getLocale()));
        
        TransportArticle defaultTransportArticle = pdCustomerTransportArticle.getDefaultCustomerTransportArticle(dep.getCustomer().getID(), ta.getID());
        List<DeliveryPoint> al = pdDeliveryPoint.loadAll(dep.getCustomer().getID());
        if(al == null || al.isEmpty())
            throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_no_delivery") + " " + dep.getCustomer().getNumber(), "");
        else
        {
        	boolean hasErpIntegration = systemSettingsAndModulesMgr.hasModule(ABSModules.ERPINTEGRATION);
        	// When the import is from ERP we do not automatically add a default distribution point
        	boolean allowAddDefaultDepartmentForNewCustomer = !hasErpIntegration || (hasErpIntegration && (dep.getTransferId() <= 0));
            //reduction on 2 for factor 4 or 6, otherwise on 1, on linen only
			int linenReduction = dep.getCustomer().getLinenReduceFactor();
			if(linenReduction > 0)
				linenReduction = (dep.getCustomer().getLinenReduceFactor() == 4 || 
							dep.getCustomer().getLinenReduceFactor() == 6) ? 2 : 1;
            if(allowAddDefaultDepartmentForNewCustomer && (distributionPointsList == null || distributionPointsList.isEmpty()))
            {
                DistributionPoint dip = new DistributionPoint();
                dip.setDepartment(dep);
                dip.setDistributionPointNumber(1L);
                dip.setCostCenter(dep.getCostCenter());
                dip.setActive(true);
                dip.setDeliverRemarkEndDate(ABSDateUtils.getABSMaxDate());
                dip.setDeliveryPoint(al.get(0));
                dip.getDeliveryPoint().setCustomer(dep.getCustomer());
                dip.setDescription(getResourceBundle().getString("msgdip_Description"));
                dip.setLegacyDistributionPointNumber("");
                dip.setPackRemarkEndDate(ABSDateUtils.getABSMaxDate());
                customerService.addDistributionPoint(dip, dep.getCustomer().isCorrectShortages(), dep.getCustomer().isCorrectOverDeliveries(),  defaultTransportArticle, linenReduction);
            }
            else if(distributionPointsList != null)
            {
                for(DistributionPoint dip : distributionPointsList)
                {
                    if(dip.getDeliveryPoint() == null)
                    {
                        dip.setDeliveryPoint(al.get(0));
                        dip.getDeliveryPoint().setCustomer(dep.getCustomer());
                    }
                    dip.setDepartment(dep);
                    customerService.addDistributionPoint(dip,  dep.getCustomer().isCorrectShortages(), dep.getCustomer().isCorrectOverDeliveries(), defaultTransportArticle, linenReduction);
                }
            }
            
            if(dep.getAllDepartmentRooms() != null)
			{
				for(Object dro : dep.getAllDepartmentRooms())
				{
					DepartmentRoom dr = (DepartmentRoom) dro;
					dr.setDepartment(dep);
				}
			}
            pdDepartmentRoom.storeAll(dep.getID(), dep.getAllDepartmentRooms());
            
        	if(dep.getTransferId() > 0)
        	{
        		ErpUtils erpUtils = Main.getBean(ErpUtils.class);
        		erpUtils.updateSuccessfullyTransferredObject(dep.getTransferId(), 5);
        	}
            return id;
        }
    }

    @AbsTransactional(doCommit = true)
    public void deleteDepartment(long id) throws ServerArchipelException
    {
        pdDepartment.remove(id);
    }
    
    public List<Department> getAllDepartmentsPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException
    {
        return pdDepartment.getInfoCollection(customerID, onlyActive);
    }
    
    public List<Department> getAllDepartmentsPerCustomer(long customerID, boolean onlyActive, long plantDepartmentID) throws ServerArchipelException
    {
        return pdDepartment.getInfoCollection(customerID, onlyActive, plantDepartmentID);
    }
    
    public List<Department> getAllDepartmentsPerCustomerPerPlantDep(long customerID, boolean onlyActive, long plantDepartmentID) throws ServerArchipelException
    {
        return pdDepartment.getCollectionPerPlantDep(customerID, onlyActive, plantDepartmentID);
    }

	@AbsTransactional(doCommit = true)
	public void storeAllNonBusinessDays(List<NonBusinessDay> list) throws ServerArchipelException
	{
		pdNonBusinessDay.storeAllNonBusinessDays(list);
	}
	
    public List<NonBusinessDay> getAllCustomerNonBusinessDays(long customerID, int year) throws ServerArchipelException
    {
        return pdNonBusinessDay.getCustomerCollection(customerID, year);
    }
    
    public List<NonBusinessDay> getAllDepartmentNonBusinessDays(long customerID, long departmentID, int year) throws ServerArchipelException
    {
        return pdNonBusinessDay.getDepartmentCollection(customerID, departmentID, year);
    }
    
    public List<NonBusinessDay> getAllPlantNonBusinessDays(long plantID, int year) throws ServerArchipelException
    {
        return pdNonBusinessDay.getPlantCollection(plantID, year);
    }
    
    @AbsTransactional(doCommit = true)
	public void updateDefResidualValueScheme(DefResidualValueScheme obj) throws ServerArchipelException{
    	pdDefResidualValueScheme.store(obj);
    }
    
    @AbsTransactional(doCommit = true)
	public void updateAllDefResidualValueSchemes(long marketSegmentID, List<DefResidualValueScheme> defResidualValues) throws ServerArchipelException{
    	pdDefResidualValueScheme.storeAll(marketSegmentID, defResidualValues);
    }
    
    public PersistentObject getInfoCustomerForWorkOrder(Customer customer) throws ServerArchipelException{
    	return pdCustomer.getInfoCustomerForWorkOrder(customer);
    }
    
    public Customer getCustomerRelatedInfo(long id) throws ServerArchipelException{
    	return pdCustomer.getCustomerRelatedInfo(id);
    }

    public List<CustomerDeliverySchemePerWeek> getAllCustomerDeliverySchemes(long customerID) throws ServerArchipelException
	{
		return pdCustomerDeliveryScheme.loadAllInfo(customerID);
	}

	public List<CustomerDeliverySchemePerWeek> getAllCustomerDeliverySchemes(long customerID, boolean loadRouteStops, long deliveryDate) throws ServerArchipelException
	{
		return pdCustomerDeliveryScheme.loadAllInfo(customerID, loadRouteStops, ABSDateUtils.fromLongToDate(deliveryDate));
	}

	public List<CustomerDeliveryScheme> getCustomerDeliverySchemes(long customerID) throws ServerArchipelException
	{
		return pdCustomerDeliveryScheme.loadAll(customerID);
	}
	
	public Customer getCustomerAndDeliverySchemes(long customerID) throws ServerArchipelException{
		if (customerID <= 0L)
			return null;
		Customer cust = new Customer(customerID);
		pdCustomer.loadInfo(cust);
		List<CustomerDeliveryScheme> lines = pdCustomerDeliveryScheme.loadAll(customerID, false, -1);
		cust.setAllDeliverySchemes(lines);
		cust.setGarmentDeliveryDays(pdCustomer.loadDeliveryDays(cust.getID(), 2));
		return cust;
	}
	
	public Customer getCustomerAndDeliverySchemesForDateField(long parentID) throws ServerArchipelException{
		if (parentID <= 0L)
			return null;
		Customer cust = new Customer(parentID);
		pdCustomer.loadInfo(cust);
		List<CustomerDeliveryScheme> lines = pdRouteStop.getCustomerAndDeliverySchemesForDateField(parentID, -1L);
		cust.setAllDeliverySchemes(lines);
		return cust;
	}
	
	
	@AbsTransactional(doCommit = true)
	public boolean storeCustomerDeliverySchemes(long customerID, long deliverySchemeID, List<CustomerDeliveryScheme> deliverySchemes, List<DeliveryDay> deliveryDays,
			long customerDateActive) throws ServerArchipelException
	{
		boolean isNewRSCreated = false;
		isNewRSCreated = pdCustomerDeliveryScheme.storeCustomerDeliverySchemes(customerID, deliverySchemeID, deliverySchemes, false, ABSDateUtils.fromLongToDate(customerDateActive));
    	pdCustomerDeliveryScheme.storeDeliveryDays(customerID, deliverySchemeID, 1,  deliveryDays);
		return isNewRSCreated;
	}
	
	public CustomerDeliverySchemePerWeek getCustomerDeliverySchemePerWeek(long customerID, long deliverySchemeID) throws ServerArchipelException
	{
		return pdCustomerDeliveryScheme.getCustomerDeliverySchemePerWeek(customerID, deliverySchemeID);
	}
	
	public List<DeliveryScheme> getCustomerDeliverySchemeForDay(long customerID, int dayID, boolean activeOnly) throws ServerArchipelException{
		return pdCustomerDeliveryScheme.getCustomerDeliverySchemeForDay(customerID, dayID, activeOnly);
	}

	public DeliveryScheme getMaxFreqCustomerDeliverySchemeForDay(long customerID, int dayID) throws ServerArchipelException{
		return pdCustomerDeliveryScheme.getMaxFreqCustomerDeliverySchemeForDay(customerID, dayID);
	}

	
	public List<Cluster> getClustersForPlant(long plantID) throws ServerArchipelException
	{
		return pdCluster.getClustersForPlant(plantID);
	}	
	
	public List<CustomerInvoiceAppendix> loadAllCustomerInvoiceAppendixes(long customerID) throws ServerArchipelException
	{
		return pdCustomerInvoiceAppendix.loadAll(customerID);
	}
	
	@AbsTransactional(doCommit = true)
	public void storeAllCustomerInvoiceAppendixes(long customerID, List<CustomerInvoiceAppendix> appendixes) throws ServerArchipelException
	{
		pdCustomerInvoiceAppendix.storeCustomerInvoiceAppendix(customerID, appendixes);
	}
	
    @AbsTransactional(doCommit = true)
	public void deleteCustomerInvoiceAppendix(long customerID, long invoiceAppendixID) throws ServerArchipelException
	{
		pdCustomerInvoiceAppendix.removeCustomerInvoiceAppendix(customerID, invoiceAppendixID);
	}

	public Currency getCustomerCurrency(long customerID) throws ServerArchipelException{
		return pdCustomer.getCustomerCurrency(customerID);
	}

	public boolean existsCustomersForDebtor(long debtorID, boolean onlyActiveDeliveryCust) throws ServerArchipelException {
		return existsCustomersForDebtor(debtorID, onlyActiveDeliveryCust, -999L);
	}

	public boolean existsCustomersForDebtor(long debtorID, boolean onlyActiveDeliveryCust, long dateInactive)
			throws ServerArchipelException {
		return pdCustomer.existsCustomersForDebtor(debtorID, onlyActiveDeliveryCust, ABSDateUtils.fromLongToDate(dateInactive));
	}

	
}
