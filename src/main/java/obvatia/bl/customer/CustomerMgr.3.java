package obvatia.bl.customer;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.erp.ErpUtils;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.CustomerTablePDHelper;
import obvatia.dal.customer.DashboardCustomerTablePDHelper;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDCostCenterGroup;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductGroupPerCustomer;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dto.DTONumber;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class CustomerMgr extends GenericManager implements ICustomerMgr {

	private PDCustomer pdCustomer;
	private PDCostCenter pdCostCenter;
	private PDCostCenterGroup pdCostCenterGroup;
	private PDContactPerson pdContactPerson;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDDistributionPoint pdDistributionPoint;
	private PDCustomerActivities pdCustomerActivities;
	private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private PDProductGroupPerCustomer pdProductGroupPerCustomer;

	@Override
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public List getDetailsCollectionForTable(CustomerDetailsTableRowHelper customerDetailsTableRowHelper, SelectionCriteria sc, boolean hasInvoicePerActivity, boolean isMAL,
			boolean hasMinInvoiceAmntToBeReached, boolean hasZipSalesEmpl, boolean hasExportDelNoteInfo, boolean hasPrintTransportLabelsInAdv, boolean hasInternalCalc, boolean hasTRADE,
			boolean isAMM, boolean hasEDIFaktUS, boolean hasContractPOSubcontractor) throws ServerArchipelException {

		if (customerDetailsTableRowHelper.isForDashboard()) {
			DashboardCustomerTablePDHelper pdDashboardCustomerTableHelper = Main.getBean(DashboardCustomerTablePDHelper.class);
			pdDashboardCustomerTableHelper.setRowHelper(customerDetailsTableRowHelper);
			return pdDashboardCustomerTableHelper.dynamicGetCollection(sc);
		} else {
			CustomerTablePDHelper pdCustomerTableHelper = Main.getBean(CustomerTablePDHelper.class);
			pdCustomerTableHelper.setRowHelper(customerDetailsTableRowHelper);
			return pdCustomerTableHelper.dynamicGetCollection(sc, hasInvoicePerActivity, isMAL, hasMinInvoiceAmntToBeReached, hasExportDelNoteInfo, hasPrintTransportLabelsInAdv,
					isAMM, hasEDIFaktUS, hasContractPOSubcontractor);
		}
	}

	@Override
	public Customer getMinInvCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
		return pdCustomer.getMinInvCustomer(invBusinessUnitID, invoiceFrequencyID);
	}

	@Override
	public Customer getMaxInvCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
		return pdCustomer.getMaxInvCustomer(invBusinessUnitID, invoiceFrequencyID);
	}

	@Override
	public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
		return pdCustomer.getMaxInvConsolidatedCustomer(invBusinessUnitID, invoiceFrequencyID);
	}

	@Override
	public Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA)
			throws ServerArchipelException {
		return pdCustomer.getMinInvConsolidatedCustomer(invBusinessUnitID, invoiceFrequencyID, filterForNullCluster, filterInvBUOrNotCA);
	}

	@Override
	public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA)
			throws ServerArchipelException {
		return pdCustomer.getMaxInvConsolidatedCustomer(invBusinessUnitID, invoiceFrequencyID, filterForNullCluster, filterInvBUOrNotCA);
	}

	@Override
	public DTONumber getCustomerForCrmNumber(long exceptThisID, String crmNo) throws ServerArchipelException {
		return pdCustomer.getCustomerForCrmNumber(exceptThisID, crmNo);
	}

	@Override
	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunitID, boolean defaultBU, SelectionCriteria sc)
			throws ServerArchipelException {
		return pdCustomer.getMinCustomer(processedbusinessunit, invoicedbusinessunit, businessunitID, defaultBU, sc);
	}

	@Override
	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunitID, boolean defaultBU, SelectionCriteria sc,
			List<Integer> allowedGarmentInsurances) throws ServerArchipelException {
		return pdCustomer.getMinCustomer(processedbusinessunit, invoicedbusinessunit, businessunitID, defaultBU, sc, allowedGarmentInsurances);
	}

	@Override
	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunitID, boolean defaultBU, boolean onlyActive)
			throws ServerArchipelException {
		return pdCustomer.getMinCustomer(processedbusinessunit, invoicedbusinessunit, businessunitID, defaultBU, onlyActive);
	}

	@Override
	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessUnitID, boolean defaultBU, SelectionCriteria sc)
			throws ServerArchipelException {
		return pdCustomer.getMaxCustomer(processedbusinessunit, invoicedbusinessunit, businessUnitID, defaultBU, sc);
	}

	@Override
	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessUnitID, boolean defaultBU, SelectionCriteria sc,
			List<Integer> allowedGarmentInsurances) throws ServerArchipelException {
		return pdCustomer.getMaxCustomer(processedbusinessunit, invoicedbusinessunit, businessUnitID, defaultBU, sc, allowedGarmentInsurances);
	}

	@Override
	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessUnitID, boolean defaultBU, boolean onlyActive)
			throws ServerArchipelException {
		return pdCustomer.getMaxCustomer(processedbusinessunit, invoicedbusinessunit, businessUnitID, defaultBU, onlyActive);
	}

	@Override
	public PersistentObject getMinDebtor(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessUnitID) throws ServerArchipelException {
		return pdCustomer.getMinDebtor(processedbusinessunit, invoicedbusinessunit, businessUnitID);
	}

	@Override
	public PersistentObject getMaxDebtor(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessUnitID) throws ServerArchipelException {
		return pdCustomer.getMaxDebtor(processedbusinessunit, invoicedbusinessunit, businessUnitID);
	}

	@Override
	public List<Activity> getAllCustomerActivitiesForWEB(List<Long> customerIds, WebLanguagesDTO languages) throws ServerArchipelException {
		return pdCustomerActivities.getAllCustomerActivitiesForWeb(customerIds, languages);
	}

	@Override
	public List getAllCustomersForSearchField(SelectionCriteria sc, boolean justDebtors, boolean alsoNotExisting, String visibleColumns, List<Integer> allowedGarmentInsurances)
			throws ServerArchipelException {
		return pdCustomer.getCollectionForSearchField(sc, justDebtors, alsoNotExisting, visibleColumns, allowedGarmentInsurances);
	}

	@Override
	public List getCustomerSRCData(SelectionCriteria sc, boolean justDebtors, boolean alsoNotExisting, Customer extraCustomer, List allowedGarmentInsurances)
			throws ServerArchipelException {

		List foundCustomers = getAllCustomersForSearchField(sc, justDebtors, alsoNotExisting, "", allowedGarmentInsurances);

		if (justDebtors && extraCustomer != null) {
			foundCustomers.add(0, extraCustomer);
		}
		return foundCustomers;
	}

	@Override
	public List<Customer> getAllPayByCustomersForSearchField(SelectionCriteria sc) throws ServerArchipelException {
		return pdCustomer.getAllPayByCustomersForSearchField(sc);

	}

	@Override
	public List<DeliveryDay> getDeliveryDaysPerCustomer(long customerID, int typeOfDelDay) throws ServerArchipelException {
		return pdCustomer.getAllDeliveryDays(customerID, typeOfDelDay);
	}

	@Override
	public List<Day> getSchemeDeliveryDaysOnCustomer(long customerID) throws ServerArchipelException {
		return pdCustomer.getSchemeDeliveryDaysOnCustomer(customerID);
	}

	@Override
	public boolean isCustomerDeliveredOnDate(long customerID, long ldate) throws ServerArchipelException {
		return customerService.isCustomerDeliveredOnDate(customerID, ldate);
	}

	@Override
	public long getNoCustomersUsingGarmentDispenser() throws ServerArchipelException {
		return pdCustomer.getNoCustomersUsingGarmentDispenser();
	}

	public long getProcessBUForProduct(long customerID, long productID) throws ServerArchipelException {
		return pdCustomerActivities.getProcessBUForProduct(customerID, productID);

	}

	@Override
	public long getProcessBUForPWBProduct(long customerID, long productID) throws ServerArchipelException {
		long buID = -1;
		if (productID > 0)
			buID = pdCustomerActivities.getProcessBUForProduct(customerID, productID);
		else
			buID = pdCustomerActivities.getProcessBUForPWBProduct(customerID);
		return buID;
	}

	@Override
	public boolean canChangeCutOffDate(long customerID, long invBusinessUnitID) throws ServerArchipelException {
		List<CustomerActivities> al = pdCustomerActivities.getAllActivitiesInvoicedByBU(customerID, invBusinessUnitID);
		if (al == null || al.isEmpty())
			return true;
		Iterator<CustomerActivities> it = al.iterator();
		while (it.hasNext()) {
			CustomerActivities ca = it.next();
			if (ca.isFinalInvoiceCreated()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public long getCutOffDate(long customerID, long invBusinessUnitID, Boolean separateInvoice, InvoiceFrequency frequency, boolean hasInvoicePerActivity) throws ServerArchipelException {
		return getCutOffDate(customerID, invBusinessUnitID, separateInvoice, frequency, hasInvoicePerActivity, false);
	}

	@Override
	public long getCutOffDate(long customerID, long invBusinessUnitID, Boolean separateInvoice, InvoiceFrequency frequency, boolean hasInvoicePerActivity, boolean orderByCutOffDate)
			throws ServerArchipelException {
		return customerService.getCutOffDate(customerID, invBusinessUnitID, separateInvoice, frequency, hasInvoicePerActivity, orderByCutOffDate);
	}

	@Override
	public PersistentObject getCustomerActivities(long id, long activityID, long processBusinessUnitID) throws ServerArchipelException {
		CustomerActivities ob = new CustomerActivities();
		ob.setCustomer(new Customer(id));
		ob.setActivity(new Activity(activityID));
		ob.setProcessBusinessUnit(new BusinessUnit(processBusinessUnitID));
		pdCustomerActivities.load(ob);
		return ob;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addCustomerActivities(CustomerActivities obj) throws ServerArchipelException {
		return pdCustomerActivities.create(obj);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateCustomerActivities(CustomerActivities obj) throws ServerArchipelException {
		pdCustomerActivities.store(obj);
	}

	@Override
	public boolean isAnyWeighingCategoryDefinedForCustomer(long customerId, long processingBuID, long internalBuID) throws ServerArchipelException {
		return pdWeighingCategoryPerCustomer.isAnyWeighingCategoryDefinedForCustomer(customerId, processingBuID, internalBuID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteCustomerActivities(long customerID, long activityID, long processingBuID, boolean checkPGandWC) throws ServerArchipelException {

		if (checkPGandWC) {
			Transaction.startCaching(CacheManager.OBJECTS);

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer_id", 1, Long.valueOf(customerID), 9);
			sc.addCondition("activity_id", 1, Long.valueOf(activityID), 9);

			List<CustomerActivities> customerActivities = pdCustomerActivities.getCollection(sc);

			// the last remaining activity may not be removed while product groups or weighing categories still refer to it
			if (customerActivities.size() == 1) {

				List<ProductGroupPerCustomer> relatedProductGroupRecords = pdProductGroupPerCustomer.getCollection(sc);
				if (relatedProductGroupRecords != null && !relatedProductGroupRecords.isEmpty())
					throw new ServerArchipelException(getResourceBundle().getString("msgRelatedProductGroups"));

				List<WeighingCategoryPerCustomer> relatedWeighingCategoryRecords = pdWeighingCategoryPerCustomer.getCollection(sc);
				if (relatedWeighingCategoryRecords != null && !relatedWeighingCategoryRecords.isEmpty())
					throw new ServerArchipelException(getResourceBundle().getString("msgRelatedWeighingCategories"));
			}
		}

		pdCustomerActivities.removeCustomerActivities(customerID, activityID, processingBuID);
		customerService.removePlantDeptsPerCustAct(customerID, activityID, processingBuID);

	}

	@Override
	public List<CustomerActivities> getAllCustomerActivities(SelectionCriteria sc) throws ServerArchipelException {
		if (sc != null && !ABSCollectionsUtils.isEmpty(sc.getConditions())) {
			Transaction.startCaching(CacheManager.OBJECTS);
			return pdCustomerActivities.getCollection(sc);
		}

		return new ArrayList<CustomerActivities>();
	}

	@Override
	public List<Activity> getAllCustomerActivitiess(long customerID) throws ServerArchipelException {
		return pdCustomerActivities.getAllCustomerActivities(customerID);
	}

	@Override
	public List<CustomerActivities> getAllCustomerActivities(long customerID, long currentBUID) throws ServerArchipelException {
		return pdCustomerActivities.getAllCustomerActivities(customerID, currentBUID);
	}

	@Override
	public List<CustomerActivities> getAllCustomerActivitiesProcessedByBu(long customerId, long plantId) throws ServerArchipelException {
		return pdCustomerActivities.getAllCustomerActivitiesProcessedByPlantId(customerId, plantId);
	}

	@Override
	public CustomerActivities getFirstCustomerActivities(long customerID) throws ServerArchipelException {
		return pdCustomerActivities.getFirstCustomerActivities(customerID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addCostCenter(PersistentObject obj) throws ServerArchipelException {
		long id = -1;

		CostCenter cc = (CostCenter) obj;
		id = pdCostCenter.create(cc);
		cc.setID(id);

		if (cc.getTransferId() > 0) {
			ErpUtils erpUtils = Main.getBean(ErpUtils.class);
			erpUtils.updateSuccessfullyTransferredObject(cc.getTransferId(), 2);
		}

		return id;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addDeliveryPoint(PersistentObject obj) throws ServerArchipelException {
		long id = -1;

		DeliveryPoint deliveryPoint = (DeliveryPoint) obj;
		id = pdDeliveryPoint.create(deliveryPoint);
		deliveryPoint.setID(id);

		if (deliveryPoint.getTransferId() > 0) {
			ErpUtils erpUtils = Main.getBean(ErpUtils.class);
			erpUtils.updateSuccessfullyTransferredObject(deliveryPoint.getTransferId(), 4);
		}

		return id;
	}

	@Override
	public List<CostCenter> getAllCostCentersPerCustomer(long customerID) throws ServerArchipelException {
		List<CostCenter> res = pdCostCenter.getInfoCollection(customerID);
		Collections.reverse(res);
		return res;
	}

	@Override
	public List<CostCenter> getAllCostCentersPerCustomerAndCostCenterGroup(long customerID, long costCenterGroupID) throws ServerArchipelException {
		return pdCostCenter.getAllCostCentersPerCustomerAndCostCenterGroup(customerID, costCenterGroupID);
	}

	@Override
	public List<CostCenterGroup> getAllCostCenterGroupsPerCustomer(long customerID) throws ServerArchipelException {
		return pdCostCenterGroup.getInfoCollection(customerID);
	}

	@Override
	public List<? extends PersistentObject> getAllCostCentersPerCustomer(long customerID, boolean additionalInfo) throws ServerArchipelException {
		List<CostCenter> res = pdCostCenter.getInfoCollection(customerID, additionalInfo, -1L);
		Collections.reverse(res);
		return res;
	}

	@Override
	public List<ContactPerson> getAllContactPersonsPerCustomer(long customerID, boolean showActiveOnly) throws ServerArchipelException {
		return pdContactPerson.getInfoCollection(customerID, -1L, showActiveOnly);
	}

	@Override
	public List<ContactPerson> getInvoiceContactPersons(long customerID) throws ServerArchipelException {
		return pdContactPerson.getInvoiceContactPersons(customerID);
	}

	@Override
	public List<ContactPerson> getCustomerInvoiceContactPersons(long customerID, boolean activeOnly) throws ServerArchipelException {
		return pdContactPerson.getCustomerInvoiceContactPersons(customerID, activeOnly);
	}

	@Override
	public List<DeliveryPoint> getAllDeliveryPointsPerCustomer(long customerID, String activeYN, boolean withoutRouteStops) throws ServerArchipelException {

		return pdDeliveryPoint.getInfoCollection(customerID, activeYN, withoutRouteStops);
	}

	@Override
	public List<DeliveryPoint> getAllDeliveryPointsPerCustomerForMainCustomerDeliveryPoints(long customerId, SelectionCriteria sc) throws ServerArchipelException {
		return pdDeliveryPoint.getCollectionForMainCustomerDeliveryPoints(customerId, sc);
	}

	@Override
	public DeliveryPoint loadDeliveryPointInfoInclMainCustomer(long deliveryPointId) throws ServerArchipelException {

		DeliveryPoint ret = null;
		ret = new DeliveryPoint(deliveryPointId);

		pdDeliveryPoint.load(ret);
		pdDeliveryPoint.loadMainCustomerInfo(ret);

		return ret;
	}

	@Override
	public int getNoDistrPointsPerCustomer(long customerID) throws ServerArchipelException {

		return pdDistributionPoint.getNoDistrPointsPerCustomer(customerID);
	}

	@Override
	public int getNoDistrPointsPerCustomer(long customerID, boolean isDistrPointActive) throws ServerArchipelException {

		return pdDistributionPoint.getNoDistrPointsPerCustomer(customerID, isDistrPointActive);
	}

	@Override
	public List<DistributionPoint> getAllDistributionPointsPerCustomer(long customerID) throws ServerArchipelException {
		return getAllDistributionPointsPerCustomer(customerID, false);
	}

	@Override
	public List<DistributionPoint> getAllDistributionPointsPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException {
		return customerService.getAllDistributionPointsPerCustomer(customerID, onlyActive, -999L);
	}

	@Override
	public List<DistributionPoint> getAllDistributionPointsPerCustomer(long customerID, boolean onlyActive, long deliveryDate) throws ServerArchipelException {
		return customerService.getAllDistributionPointsPerCustomer(customerID, onlyActive, deliveryDate);
	}

	@Override
	public List<DistributionPoint> getAllLinkDistributionPointsPerDepartment(long customerNumber, long departmentNumber) throws ServerArchipelException {
		return pdDistributionPoint.getAllLinkDistributionPointsForDepartment(customerNumber, departmentNumber);
	}

	@Override
	public List<DistributionPoint> getAllDistributionPointsPerDepartment(long departmentID, boolean onlyActive) throws ServerArchipelException {
		return getAllDistributionPointsPerDepartment(departmentID, onlyActive, true);
	}

	@Override
	public List<DistributionPoint> getAllDistributionPointsPerDepartment(long departmentID, boolean onlyActive, boolean loadExtraInfo) throws ServerArchipelException {
		return getAllDistributionPointsPerDepartment(departmentID, onlyActive, loadExtraInfo, false);
	}

	@Override
	public List<DistributionPoint> getAllDistributionPointsPerDepartment(long departmentID, boolean onlyActive, boolean loadExtraInfo, boolean fromSalesOrder)
			throws ServerArchipelException {
		return pdDistributionPoint.loadAll(departmentID, onlyActive, loadExtraInfo, fromSalesOrder);
	}

	@Override
	public List<DistributionPoint> getDistributionPointsForMultipleDepartments(List<Long> departmentIDs, boolean onlyActive) throws ServerArchipelException {
		return pdDistributionPoint.getDistributionPointsforMultipleDepartments(departmentIDs, onlyActive, true);
	}

}
