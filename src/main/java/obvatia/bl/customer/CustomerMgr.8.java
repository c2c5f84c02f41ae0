package obvatia.bl.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.pwb.DepartmentRoomWeb;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDStates;
import obvatia.dal.customer.PDAcquisitionCode;
import obvatia.dal.customer.PDChain;
import obvatia.dal.customer.PDCommunicationMethod;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDCustomerRanking;
import obvatia.dal.customer.PDDay;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDMarketSegment;
import obvatia.dal.customer.PDMunicipality;
import obvatia.dal.customer.PDNationalAccount;
import obvatia.dal.customer.PDPaymentTerms;
import obvatia.dal.customer.PDPredefinedContactNotes;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.customer.PDSalesArea;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDWasteSite;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDFormLayout;
import obvatia.dal.product.PDMISTurnoverSegment;
import obvatia.dal.pwb.PDDepartmentRoom;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class CustomerMgr extends GenericManager implements ICustomerMgr {

    private PDLanguage pdLanguage;
    private PDDay pdDay;
    private PDMarketSegment pdMarketSegment;
    private PDSalesArea pdSalesArea;
    private PDCommunicationMethod pdCommunicationMethod;
    private PDCountry pdCountry;
	private PDCurrency pdCurrency;
    private PDCustomer pdCustomer;
	private PDCostCenter pdCostCenter;
    private PDDistributionPoint pdDistributionPoint;
	private PDDepartment pdDepartment;
    private PDCustomerActivities pdCustomerActivities;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDPaymentTerms pdPaymentTerms;
    private PDCustomerBillingInfo pdCustomerBillingInfo;
    private PDChain pdChain;
    private PDDepartmentRoom pdDepartmentRoom;
    private PDNationalAccount pdNationalAccount;
    private PDAcquisitionCode pdAcquisitionCode;
    private PDWasteSite pdWasteSite;
    private PDMunicipality pdMunicipality;
    private PDCustomerRanking pdCustomerRanking;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDBusinessUnit pdBusinessUnit;
    private PDFormLayout pdFormLayout;
    private PDLabelLayout pdLabelLayout;
    private PDMISTurnoverSegment pdMISTurnoverSegment;
    private PDStates pdStates;
    private PDQualityGrade pdQualityGrade;
    private PDPredefinedContactNotes pdPredefinedContactNotes;
    private PDResidualValueScheme pdResidualValueScheme;
    
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/*
	 * Each index of the returned list holds the data for one combo of the customer screen;
	 * when loading one of them fails, the error is logged and its slot is left null.
	 */
	@SuppressWarnings("unchecked")
	public List getFixedInfoForCombosInCustomerScreen() throws ServerArchipelException {
    	List info = new ArrayList(21);
    	SelectionCriteria sc = new SelectionCriteria();
		
		try {
	        info.add(0, pdBusinessUnit.getAllBusinessUnits());
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
	        info.add(0, null);
		}

		try {
	        info.add(1, pdCountry.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
	        info.add(1, null);
		}
		
		try {
        	List<Language> languages;
        	
        	languages = pdLanguage.getCollection(null);

	        info.add(2, languages);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
	        info.add(2, null);
		}

		try {
        	sc.addCondition("loadOnlyCurrentDescription", 1, Boolean.TRUE, 9);
	        info.add(3, pdMarketSegment.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
	        info.add(3, null);
		}
		sc.resetConditions();

		try {
        	sc.addCondition("loadOnlyCurrentDescription", 1, Boolean.TRUE, 9);
        	sc.addCondition("doNotLoadEmployeeInfo", 1, Boolean.TRUE, 9);
	        info.add(4, pdSalesArea.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
	        info.add(4, null);
		}

		try {
	        info.add(5, pdChain.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
	        info.add(5, null);
		}
		sc.resetConditions();

		try {
        	sc.addCondition("loadOnlyCurrentDescription", 1, Boolean.TRUE, 9);
			info.add(6, pdCommunicationMethod.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(6, null);
		}
		sc.resetConditions();
		
		try {
        	sc.addCondition("loadOnlyCurrentDescription", 1, Boolean.TRUE, 9);
        	sc.addCondition("active", 1, Boolean.TRUE, 9);
			info.add(7, pdPaymentTerms.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(7, null);
		}
		sc.resetConditions();
		
		try {
			sc.addCondition("loadOnlyCurrentDescription", 1, Boolean.TRUE, 9);
			info.add(8, pdFormLayout.getMapByFormLayoutType(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(8, null);
		}
		
		try {
			info.add(9, pdCurrency.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(9, null);
		}
		
		if (systemSettingsAndModulesMgr.getBooleanSettingValue("BANKINSTITUTION")) {
			try {
				info.add(10, billingService.getAllBankInstitutionsForCombo(null));
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.addToLogOnly(ex.getMessage());
				info.add(10, null);
			}
		} else {
			info.add(10, null);
		}
		
		try {
			info.add(11, pdLabelLayout.getCollectionForCustomerScreen());
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(11, null);
		}
		
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.MISINTERFACE)) {
			try {			
				info.add(12, pdMISTurnoverSegment.getCollection(null));
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.addToLogOnly(ex.getMessage());
				info.add(12, null);
			}
		} else {
			info.add(12, null);
		}
		
		sc.resetConditions();
		try {
			sc.addCondition("doNotLoadTurnoverInfo", 1, Boolean.TRUE, 9);
			sc.addCondition("doNotLoadTaxRatesInfo", 1, Boolean.TRUE, 9);
			info.add(13, pdStates.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(13, null);
		}
		sc.resetConditions();
		
		try {
			sc.addCondition("defectItem", 2, "Y", 9);
			sc.addCondition("doNotLoadDescriptions", 1, Boolean.TRUE, 9);
			info.add(14, pdQualityGrade.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(14, null);
		}
		
		try {
			info.add(15, pdAcquisitionCode.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(15, null);
		}
		
		try {
			info.add(16, pdNationalAccount.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(16, null);
		}

		if (systemSettingsAndModulesMgr.hasModule(ABSModules.ENVIRONMENTALSERVICES)) {
			try {
				info.add(17, pdWasteSite.getCollection(null));
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.addToLogOnly(ex.getMessage());
				info.add(17, null);
			}
			
			try {
				info.add(18, pdMunicipality.getCollection(null));
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.addToLogOnly(ex.getMessage());
				info.add(18, null);
			}
		} else {
			info.add(17, null);
			info.add(18, null);
		}	
		
		try {
			info.add(19, pdCustomerRanking.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(19, null);
		}
		
		try {
			info.add(20, pdResidualValueScheme.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(20, null);
		}
		
		sc.resetConditions();
		try {
			sc.addCondition("justOneDescription", 1, Boolean.TRUE, 9);
			info.add(21, pdDay.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(21, null);
		}
		
    	return info;
    }
	
	public boolean existsInvBUForCustButNotDebtor(long customerID, long debtorID) throws ServerArchipelException {
		return pdCustomer.existsInvBUForCustButNotDebtor(customerID, debtorID);
	}
	
	public boolean isRestrictOnMAProducts(long customerID) throws ServerArchipelException {
		return pdCustomer.isRestrictOnMAProducts(customerID);		
	}
		
    public Customer getCustomerWithCBI(long id, boolean loadCurrency) throws ServerArchipelException {

        Customer customer = new Customer();
        customer.setID(id);
        pdCustomer.loadInfo(customer);
        
        CustomerBillingInfo cbi = new CustomerBillingInfo();
        if (customer.getID() == customer.getDebtor().getID()) {
            cbi.setID(customer.getID()); 
            pdCustomerBillingInfo.loadInfo(cbi);
            customer.setCustomerBillingInfo(cbi);
        }
        
        if (loadCurrency) {
            pdCurrency.loadInfo(customer.getCurrency());
        }
                
        return customer;
    }
    
    public List getCustomerInfoForCFD(long id) throws ServerArchipelException {
        return pdCustomer.getCustomerInfoForCFD(id);
    }
    
    public ProductListPerCustomer loadPLPCminInfo(long plpcID) throws ServerArchipelException {
    	return pdProductListPerCustomer.loadPLPCminInfo(plpcID);
    }

    public Customer getCustomerRelatedInfo(long id, boolean loadMinimalInfo) throws ServerArchipelException {
    	return pdCustomer.getCustomerRelatedInfo(id, loadMinimalInfo);
    }

    public Address getAddressForCustomer(long customerID, String addressType) throws ServerArchipelException {
    	return pdCustomer.getAddressForCustomer(customerID, addressType);
    }
    
	public boolean existsCBIForCustomer(long customerID) throws ServerArchipelException {
		return pdCustomerBillingInfo.existsCBIForCustomer(customerID);
	}
	
	public int getCountCustomerCostSpecificationForPLPC(long customerID, long customerCostSpecificationID) throws ServerArchipelException {
		return pdCustomer.getCountCustomerCostSpecificationForPLPC(customerID, customerCostSpecificationID);
	}
	
	public int getCountCustomerCostSpecificationForActive(long customerID, long customerCostSpecificationID) throws ServerArchipelException {
		return pdCustomer.getCountCustomerCostSpecificationForActive(customerID, customerCostSpecificationID);
	}
	
	public boolean isPayByCustomerForOthers(long customerID) throws ServerArchipelException {
		return pdCustomer.isPayByCustomerForOthers(customerID);		
	}

    public long getCustomerDefaultBusinessUnitID(long custID) throws ServerArchipelException {
    	return pdCustomer.getCustomerDefaultBusinessUnitID(custID);
    }

    public long getCustomerPlantID(long custID) throws ServerArchipelException {
    	return pdCustomer.getCustomerPlantID(custID);
    }
    
    // Sequence 0 serves as a temporary slot while the two notes swap their sequence numbers.
    @AbsTransactional(doCommit = true)
    public void switchSequenceSpeedNotes(PredefinedContactNotes pcn1, PredefinedContactNotes pcn2) throws ServerArchipelException {
    	pdPredefinedContactNotes.switchSequence(pcn2.getID(), pcn2.getSequenceNumber(), (short) 0);
    	pdPredefinedContactNotes.switchSequence(pcn1.getID(), pcn1.getSequenceNumber(), pcn2.getSequenceNumber());
    	pdPredefinedContactNotes.switchSequence(pcn2.getID(), (short)0, pcn1.getSequenceNumber());
    }
    
    public Customer getCustomerForLCTTransaction() throws ServerArchipelException {
    	return pdCustomer.getCustomerForLCTTransaction("KLM", ABSResourceBundle.getBundle("ServerMessages_Res"), true);
    }

    @AbsTransactional(doCommit = true)
    public void updateDepartment(Department dept, boolean updAllDIP, boolean inactivateSDL) throws ServerArchipelException {
        List<Day> deletedDaysFromDepartment = deliveryService.getRemovedDeliveryDays(dept);
        pdDepartment.store(dept);
        if (updAllDIP) {
            List<DistributionPoint> allDip = pdDistributionPoint.loadAll(dept.getID(),false);
            if (allDip != null) {
                for (DistributionPoint dip : allDip) {
                    dip.setCostCenter(dept.getCostCenter());
                    dip.setDepartment(dept);
                    pdDistributionPoint.store(dip);
                }
            }
        }
        if (inactivateSDL) {
            pdStandardDeliveryLine.inactivateSDLForDepartmentDistributionPoint(dept.getID(), -1L);
        } else {
            deliveryService.updateSDLsForDepartment(dept.getID(), deletedDaysFromDepartment);
        }
    }

    @AbsTransactional(doCommit = true)
    public void updateDistributionPointInactivateSDL(DistributionPoint dip, boolean inactivateSDL) throws ServerArchipelException {
        pdDistributionPoint.store(dip);
        if (inactivateSDL) {
            pdStandardDeliveryLine.inactivateSDLForDepartmentDistributionPoint(-1L, dip.getID());
        }
    }
    
    public long getHighstCustNoForInternalBU(long internalBUID, long exceptCustNo) throws ServerArchipelException {
    	return pdCustomer.getHighstCustNoForInternalBU(internalBUID, exceptCustNo);
    }
    
    public List<CustomerActivities> getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID) throws ServerArchipelException {
    	return pdCustomerActivities.getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID);
    }
    
    public List<Department> getInfoCollectionConsiderAllocationMethod(long customerID, boolean onlyActive, long plantDepartmentID, boolean considerAllocationMethod, boolean checkPWB, boolean loadDeliveryDays) throws ServerArchipelException {
    	int allowNonBulkDepDelVar = systemSettingsAndModulesMgr.getIntSettingValue("ALLOWNONBULKDEPDELVAR");
    	return pdDepartment.getInfoCollectionConsiderAllocationMethod(customerID, onlyActive, plantDepartmentID, considerAllocationMethod, allowNonBulkDepDelVar, checkPWB, loadDeliveryDays);
    }
    
    public String existsDepartmentsForWebUsers(long customerID, long departmentID) throws ServerArchipelException {
    	return pdDepartment.existsDepartmentsForWebUsers(customerID, departmentID);
    }
    
    public PersistentObject getCustomerInfoForCostCenter(long id) throws ServerArchipelException {
    	return pdCustomer.getCustomerInfoForCostCenter(id);
    }
    
    public ProductListPerCustomer getPLPCWithSameShortCountCode(long customerID, String shortCountCode, long productID, long sizeID, long fmID) throws ServerArchipelException {
    	return pdProductListPerCustomer.getPLPCWithSameShortCountCode(customerID, shortCountCode, productID, sizeID, fmID);
    }
	
	public boolean existCOGItemsInCirculation(long customerID, long debtorID, long masterAccountID, long commonCustomerID, long otherCustomerID) throws ServerArchipelException{
		return pdCustomer.existCOGItemsInCirculation(customerID, debtorID, masterAccountID, commonCustomerID, otherCustomerID);
	}
	
    @AbsTransactional(doCommit = true)
    public void updateCustomerRelated(long customerID) throws ServerArchipelException {
    	pdProductListPerCustomer.updateCustomerRelated(customerID);
    }
    
    @AbsTransactional(doCommit = true)
	public List<SpecialCharge> storeAllCustomerSpecialCharges(long customerID, List<? extends SpecialCharge> specialCharges) throws ServerArchipelException {
		return customerService.storeAllCustomerSpecialCharges(customerID, specialCharges);
	}
    
    public List<Department> getDepartmentsWithRooms(long customerID) throws ServerArchipelException {
        return pdDepartment.getDepartmentsWithRooms(customerID);
    }
    
    public List<DepartmentRoomWeb> getDepartmentRoomsForWeb(long customerID, long departmentID, int status, boolean activeOnly) throws ServerArchipelException {
        return pdDepartmentRoom.getDepartmentRoomsForWeb(customerID,departmentID, status, activeOnly);
    }
    
    public boolean existsClientResident(long roomID) throws ServerArchipelException {
        return pdDepartmentRoom.existsClientResident(roomID);
    }
    
    public List<Department> getDepartmentsWithActiveRooms(long customerID, boolean active) throws ServerArchipelException {
        return pdDepartment.getDepartmentsWithActiveRooms(customerID, active);
    }
    
    public boolean isInvoicedByDifferentBU(long custId, long invBUID) throws ServerArchipelException{
    	return pdCustomerActivities.isInvoicedByDifferentBU(custId, invBUID);
    }

    public List<Department> getAllDepartmentsForPwbWeb(long customerID, long webUserID) throws ServerArchipelException{
        return pdDepartment.getAllDepartmentsForPwbWeb(customerID, webUserID);
    }
    
	public List<Department> getDepartmentsByCostCenter(long customerID, long costcenterID, long webUserID) throws ServerArchipelException{
		return pdDepartment.getDepartmentsByCostCenter(customerID, costcenterID, webUserID);
	}
	
	public int countDepartmentsForWebMoveEmployment(long webUserId, long customerID) throws ServerArchipelException{
		return pdDepartment.countDepartmentsForWebMoveEmployment(webUserId, customerID);
	}
    
	public List<Department> getDepartmentsByCostCenterForWeb(long customerID, long webUserID, long costcenterID) throws ServerArchipelException{
	    return pdDepartment.getDepartmentsByCostCenterForWeb(customerID, webUserID, costcenterID);
	}
	
    public List<CostCenter> getAllCostCentersForCustomerForWeb(long customerID, long webUserID) throws ServerArchipelException{
    	return pdCostCenter.getAllCostCentersForCustomerForWeb(customerID, webUserID);
    }
    
    public List<DepartmentRoom> getDepartmentRoomsByDepartment(long departmentID)throws ServerArchipelException{	
    	return pdDepartmentRoom.getDepartmentRoomsByDepartment(departmentID);
	}
	
	public List<FinishingMethod> getPLPCFinishingMethods(long customerID, long productID, long sizeID, boolean checkClean, long deliveryDate) throws ServerArchipelException{
		return pdProductListPerCustomer.getPLPCFinishingMethods(customerID, productID, sizeID, checkClean, ABSDateUtils.fromLongToDate(deliveryDate));
	}
	
	public boolean isNANNumberUnique(ProductListPerCustomer plpc, long nanNumber) throws ServerArchipelException {
		return pdProductListPerCustomer.isNANNumberUnique(plpc, nanNumber);
	}

    public Customer loadCustomerGarmentDispenserAndLockerManagement(Customer cu) throws ServerArchipelException {
		pdCustomer.loadInfo(cu);
		pdCustomer.loadCustomerGrades(cu);
    	return pdCustomer.loadCustomerGarmentDispenserAndLockerManagement(cu);
    }

}
