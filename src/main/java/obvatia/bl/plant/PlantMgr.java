package obvatia.bl.plant;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.GeneralUserInstructionExclPlantDep;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.AddressTaxArea;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.delivery.District;
import obvatia.bl.delivery.ScrutinyMinNominal;
import obvatia.bl.product.Activity;
import obvatia.bl.product.Machine;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.session.UserLicenseManager;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDBusinessUnitPerWorkflow;
import obvatia.dal.billing.PDPlantInvoiceFrequency;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDPlantDeptPerCustAct;
import obvatia.dal.plant.PDBUPreWashDaysDefinition;
import obvatia.dal.plant.PDBUServiceChargeEvent;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDBusinessUnitActivities;
import obvatia.dal.plant.PDBusinessUnitOrderingCustomer;
import obvatia.dal.plant.PDBusinessUnitSpecialScan;
import obvatia.dal.plant.PDCostPriceList;
import obvatia.dal.plant.PDCostPriceListDetail;
import obvatia.dal.plant.PDCostPriceListPerPlant;
import obvatia.dal.plant.PDDepot;
import obvatia.dal.plant.PDDistrictPlant;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.plant.PDEmployeeFunction;
import obvatia.dal.plant.PDEmployeeFunctionAuthDef;
import obvatia.dal.plant.PDEmployeeFunctionAuthDefDet;
import obvatia.dal.plant.PDEmployeeFunctionDialogs;
import obvatia.dal.plant.PDInternalBUActivities;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.plant.PDPlantCompany;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.plant.PDPlantDepartmentFinMethod;
import obvatia.dal.plant.PDPlantDepartmentMachine;
import obvatia.dal.plant.PDPlantPDFExport;
import obvatia.dal.plant.PDServiceChargeEvent;
import obvatia.dal.plant.PDServiceTeam;
import obvatia.dal.product.PDMachine;
import obvatia.dal.product.PDMachineWashingProcess;
import obvatia.dal.scan.tubsorting.PDSortingRule;
import obvatia.dto.DTOCode;
import obvatia.dto.plant.DTOBusinessUnitOrderingCustomer;
import obvatia.dto.plant.DTOEmployee;
import obvatia.dto.plant.DTOServiceChargeEvent;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PlantMgr extends GenericManager implements IPlantMgr {
	private PDEmployee pdEmployee;
	private PDPlant pdPlant;
	private PlantService plantService;
	private PDPlantDepartment pdPlantDepartment;
	private PDDepot pdDepot;
	private PDBusinessUnit pdBusinessUnit;
	private PDBusinessUnitActivities pdBusinessUnitActivities;
	private PDServiceTeam pdServiceTeam;
	private PDPlantCompany pdPlantCompany;
	private PDCostPriceList pdCostPriceList;
	private PDCostPriceListDetail pdCostPriceListDetail;
	private PDCostPriceListPerPlant pdCostPriceListPerPlant;
	private PDEmployeeFunction pdEmployeeFunction;
	private PDEmployeeFunctionDialogs pdEmployeeFunctionDialogs;
	private PDDistrictPlant pdDistrictPlant;
	private PDPlantDepartmentFinMethod pdPlantDepartmentFinMethod;
	private PDPlantPDFExport pdPlantPDFExport;
	private PDBusinessUnitOrderingCustomer pdBusinessUnitOrderingCustomer;
	private PDBUPreWashDaysDefinition pdBUPreWashDaysDefinition;
	private PDCurrency pdCurrency;
	private PDEmployeeFunctionAuthDefDet pdEmployeeFunctionAuthDefDet;
	private PDEmployeeFunctionAuthDef pdEmployeeFunctionAuthDef;
	private PDInternalBUActivities pdInternalBUActivities;
	private PDPlantInvoiceFrequency pdPlantInvoiceFrequency;
	private PDServiceChargeEvent pdServiceChargeEvent;
	private PDBUServiceChargeEvent pdBUServiceChargeEvent;
	private PDMachineWashingProcess pdMachineWashingProcess;
	private PDBusinessUnitPerWorkflow pdBusinessUnitPerWorkflow;
	private PDBusinessUnitSpecialScan pdBusinessUnitSpecialScan;
	private PDCustomerActivities pdCustomerActivities;
	private PDAddress pdAddress;
	private PDSortingRule pdSortingRule;

	private UserLicenseManager userLicenseManager;

	private PDPlantDeptPerCustAct pdPlantDeptPerCustAct;
	private PDPlantDepartmentMachine pdPlantDepartmentMachine;
	private PDMachine pdMachine;

	/**
	 * Get all employees based on the related plant.
	 * 
	 * @param plantID the plantID related to the employees
	 * @return A list containing the employee records related to the plant
	 * @throws ServerArchipelException
	 */
	public List<Employee> getAllEmployeesForPlant(long plantID) throws ServerArchipelException {
		// Object caching is switched on for the transaction before the query runs.
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdEmployee.getAllEmployeesForPlant(plantID);
	}

	public List<Employee> getAllEmployeesForPlant(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdEmployee.getCollection(sc);
	}

	public List<Employee> getAllEmployees(SelectionCriteria sc, boolean collectionResponsibles, boolean drivers,
			boolean routeManagers) throws ServerArchipelException {
		return pdEmployee.getCollection(sc, collectionResponsibles, drivers, routeManagers);
	}

	public Employee getEmployeeNameNumberDate(long employeeID) throws ServerArchipelException {
		return pdEmployee.getEmployeeNameNumberDate(employeeID);
	}

	public boolean isDriverForUnsettledRoute(long employeeID) throws ServerArchipelException {
		return pdEmployee.isDriverForUnsettledRoute(employeeID);
	}

	public List<Employee> getRelatedEmployeesPerEmployeeFunction(long employeeFunctionID, boolean onlyActiveEmployees)
			throws ServerArchipelException {
		return pdEmployeeFunction.getRelatedEmployees(employeeFunctionID, onlyActiveEmployees);
	}

	@AbsTransactional(doCommit = true)
	public void updateEmployeeFunctionDialogs(EmployeeFunctionDialogs obj) throws ServerArchipelException {
		pdEmployeeFunctionDialogs.store(obj);
	}

	@AbsTransactional(doCommit = true)
	public void addEmployeeFunctionDialogs(EmployeeFunctionDialogs obj) throws ServerArchipelException {
		pdEmployeeFunctionDialogs.create(obj);
	}

	/**
	 * Builds a key object from the two IDs and fills it by loading. The object is returned even
	 * after the load, so callers should check what it contains.
	 */
	public PersistentObject getEmployeeFunctionDialogs(long dialogID, long employeeFunctionID)
			throws ServerArchipelException {
		EmployeeFunctionDialogs obj = new EmployeeFunctionDialogs();
		obj.setEmployeeFunction(new EmployeeFunction(employeeFunctionID));
		obj.setDialogs(new Dialogs(dialogID));
		pdEmployeeFunctionDialogs.load(obj);
		return obj;
	}

	/**
	 * Fills the dialogs per employee function table for the given employee
	 * function, so the dialogs are provided as the default rights in the new
	 * employee function.
	 * 
	 * @param employeeFunctionID id of the new employee function.
	 */
	@AbsTransactional(doCommit = true)
	public void fillDialogsPerEmployeeFunctionTable(long employeeFunctionID) throws ServerArchipelException {
		pdEmployeeFunctionDialogs.fillDialogsPerEmployeeFunctionTable(employeeFunctionID);
	}

	/**
	 * Get the dialogs for generating default EmployeeFunctionDialogs<br>
	 * Since an employeefunction doesn't have an identificator yet, use -1 as
	 * identificator for the EmployeeFunctionDialogs<br>
	 * 
	 * @return Collection of EmployeeFunctionDialogs
	 */
	public List<EmployeeFunctionDialogs> getDialogsForNewEmployeeFunction() throws ServerArchipelException {
		return pdEmployeeFunctionDialogs.getDialogsForNewEmployeeFunction(-1);
	}

	/**
	 * Image bytes are set on the plant only when they are given. With null, the object keeps
	 * whatever image it already has. The object must be a Plant, or the cast fails.
	 */
	@AbsTransactional(doCommit = true)
	public long createPlant(PersistentObject obj, byte[] imageData) throws ServerArchipelException {
		if (imageData != null)
			((Plant) obj).setImage(imageData);
		return super.genericCreate(obj);
	}

	/**
	 * Delegates with null image data, so the image already held by the object is left unchanged.
	 */
	@AbsTransactional(doCommit = true)
	public void updatePlant(PersistentObject obj) throws ServerArchipelException {
		updatePlant(obj, null);
	}

	/**
	 * Image bytes are set on the plant only when they are given. With null, the object keeps
	 * whatever image it already has. The object must be a Plant, or the cast fails.
	 */
	@AbsTransactional(doCommit = true)
	public void updatePlant(PersistentObject obj, byte[] imageData) throws ServerArchipelException {
		if (imageData != null)
			((Plant) obj).setImage(imageData);

		plantService.updatePlant(obj);
	}

	public List<Plant> getAllHeadOffices() throws ServerArchipelException {
		return pdPlant.getInfoCollection(true, null);
	}

	public List<Plant> getDetailsAllPlants(SelectionCriteria sc) throws ServerArchipelException {
		// Object caching is switched on for the transaction before the query runs.
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdPlant.getCollection(sc);
	}

	public List<PlantDepartment> getAllPlantDepartmentsForCombo(long plantID) throws ServerArchipelException {
		return pdPlantDepartment.loadAllForCombo(plantID);
	}

	/**
	 * Returns all the PlantDepartment records from other plants than the plant
	 * identified by plantID.
	 * 
	 * @param plantID the plantID for which all the other PlantDepartments should
	 *                be selected
	 * @return A list containing the PlantDepartment records of the other plants
	 */
	public List<PlantDepartment> getAllFromOtherPlants(long plantID) throws ServerArchipelException {
		return pdPlantDepartment.getAllFromOtherPlants(plantID);
	}
	
	public List<PlantDepartment> getPlantDepartmentsWithBUCheck() throws ServerArchipelException {
		return pdPlantDepartment.loadAllWithBUCheck();
	}

	@AbsTransactional(doCommit = true)
	public void updateBusinessUnitActivity(PersistentObject obj, long parentID) throws ServerArchipelException {
		pdBusinessUnitActivities.storeBusinessUnitActivities((BusinessUnitActivities) obj, parentID);
	}

	public PersistentObject getBusinessUnitActivity(long activityID, long parentID) throws ServerArchipelException {
		return pdBusinessUnitActivities.loadBUA(activityID, parentID);
	}

	/**
	 * Method to store a collection of all the BusinessUnitActivities in a
	 * businessUnit.
	 * 
	 * @param buID:          id of the current businessunit
	 * @param allActivities: list of all activities of the businessunit
	 */
	@AbsTransactional(doCommit = true)
	public void updateBusinessUnitActivities(long buID, ArrayList allActivities) throws ServerArchipelException {
		pdBusinessUnitActivities.storeAll(buID, allActivities);
	}

	/**
	 * Method to remove a BusinessUnitActivity from Database<br>
	 * 
	 * @param parentID: id of the BusinessUnit which activity should be removed
	 * @param id:       id of the activity to remove
	 */
	@AbsTransactional(doCommit = true)
	public void deleteBusinessUnitActivities(long parentID, long id) throws ServerArchipelException {
		pdBusinessUnitActivities.removeBusinessUnitActivities(parentID, id);
	}

	public List<Activity> getAllBusinessUnitActivitiesForCombo(long businessUnitID) throws ServerArchipelException {
		return pdBusinessUnitActivities.getAllBusinessUnitActivities(businessUnitID);
	}

	/**
	 * Get all BusinessUnits defined as Invoice Business Unit for the selected plant
	 * 
	 * @param plantID plant ID
	 * @return collection containing the BusinessUnit records defined as invoice
	 *         business unit for the plant.
	 * @throws ServerArchipelException
	 */
	public List<BusinessUnit> getAllBUDefinedAsInvoiceForPlant(long plantID) throws ServerArchipelException {
		return pdBusinessUnit.getAllBUDefinedAsInvoiceForPlant(plantID);
	}

	/**
	 * The false flag and the licensed plant IDs are passed to the query. The OR variant below
	 * passes true instead.
	 */
	public List<BusinessUnit> getBusinessUnitPerSystemUser() throws ServerArchipelException {
		return pdBusinessUnit.getCollectionPerSystemUser(false, userLicenseManager.getAllPlantIDsInLicense());
	}

	/**
	 * Returns the business units whose plant ID is in the list of plant IDs in
	 * the user license.
	 */
	public List<BusinessUnit> getAllBusinessUnitsPerCurrentLicense() throws ServerArchipelException {
		// Restricts the query to business units whose plant ID is one of the plant IDs in the
		// current user license.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("plantID", 17, userLicenseManager.getAllPlantIDsInLicense(), 9);
		return pdBusinessUnit.getCollection(sc);
	}

	/**
	 * Same as the per-user query, but it passes true for the first flag.
	 */
	public List<BusinessUnit> getBusinessUnitPerSystemUserCheckOR() throws ServerArchipelException {
		return pdBusinessUnit.getCollectionPerSystemUser(true, userLicenseManager.getAllPlantIDsInLicense());
	}

	public List<BusinessUnit> getBusinessUnitPerSystemUserForSelectionField() throws ServerArchipelException {
		return pdBusinessUnit.getCollectionPerSystemUserForSelectionField(userLicenseManager.getAllPlantIDsInLicense());
	}

	public List<BusinessUnit> getBusinessUnitPerSystemUserAndPlant(long plantID) throws ServerArchipelException {
		return pdBusinessUnit.getCollectionPerSystemUserAndPlant(plantID);
	}

	public List<BusinessUnit> getAllBUPerSystemUser(final String minPlantCode, final String maxPlantCode,
			final String minBUCode, final String maxBUCode) throws ServerArchipelException {
		return pdBusinessUnit.getAllBUPerSystemUser(minPlantCode, maxPlantCode, minBUCode, maxBUCode);
	}

	/**
	 * Loads the info fields into a new BusinessUnit that only has its ID set.
	 */
	public PersistentObject getBusinessUnitInfo(long id) throws ServerArchipelException {
		BusinessUnit bu = new BusinessUnit();
		bu.setID(id);
		pdBusinessUnit.loadInfo(bu);
		return bu;
	}

	/**
	 * Loads the info fields first, then attaches every activity of the same BU.
	 */
	public PersistentObject getBusinessUnitInfoAndActivities(long id) throws ServerArchipelException {
		BusinessUnit bu = new BusinessUnit();
		bu.setID(id);
		pdBusinessUnit.loadInfo(bu);
		bu.setAllActivities(pdBusinessUnitActivities.loadAll(bu.getID()));
		return bu;
	}

	/**
	 * The lock check comes before any write, so a BU whose sequence is locked is neither updated
	 * nor given a new sequence. The same localized text is used for both message arguments of the
	 * exception.
	 */
	@AbsTransactional(doCommit = true)
	public void createSequenceAndUpdateBU(String sequenceName, long minSeqValue, long maxSeqValue, BusinessUnit bu)
			throws ServerArchipelException {
		if (PlantService.isBUSequenceLocked(bu, sequenceName)) {
			throw new ServerArchipelException(getResourceBundle().getString("msgThere_is_a_generation"),
					getResourceBundle().getString("msgThere_is_a_generation"));
		}

		/*
		 * update
		 */
		pdBusinessUnit.store(bu);

		/*
		 * create Sequence
		 */
		pdBusinessUnit.createSequence(sequenceName, bu.getCode(), minSeqValue, maxSeqValue);
	}

	/**
	 * Uses false for the servicing BU check.
	 */
	public List<Plant> getCollectionPerSystemUser() throws ServerArchipelException {
		return pdPlant.getCollectionPerSystemUser(false);
	}

	public List<Plant> getCollectionPerSystemUser(boolean checkforservicingBU) throws ServerArchipelException {
		return pdPlant.getCollectionPerSystemUser(checkforservicingBU);
	}

	public boolean hasSequences(String buCode) throws ServerArchipelException {
		return pdBusinessUnit.hasSequences(buCode);
	}

	/**
	 * Get a CostPriceList with its details from the id.<br>
	 * 
	 * @param id: the Id of the CostPriceList
	 * @return The CostPriceList
	 */
	public PersistentObject getCostPriceList(long id) throws ServerArchipelException {
		CostPriceList costPriceList = new CostPriceList();
		costPriceList.setID(id);
		pdCostPriceList.loadInfo(costPriceList);
		pdCostPriceList.loadCostPriceListDetails(costPriceList, false);
		return costPriceList;
	}

	/**
	 * Selects the cost price lists that have the given price type.
	 */
	public List<CostPriceList> getAllCostPriceLists(int priceType) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("pricetype", 1, priceType, 9);
		return genericGetAll(sc, CostPriceList.class);
	}

	/**
	 * Lists the per-plant assignments that use the given cost price list. An empty result means
	 * the list is not assigned to any plant.
	 */
	public List<CostPriceListPerPlant> getAllInUseByCostPriceList(long costPriceListID)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("costPriceList", 1, costPriceListID, 9);
		return genericGetAll(sc, CostPriceListPerPlant.class);
	}

	/**
	 * The plant condition is added to the caller's criteria object, so the caller's instance is
	 * changed. It must not be null.
	 */
	public List<CostPriceListPerPlant> getAllCostPriceListPerPlant(long plantID, SelectionCriteria sc)
			throws ServerArchipelException {
		// restrict to the given plant
		sc.addCondition("plant", 1, plantID, 9);
		return genericGetAll(sc, CostPriceListPerPlant.class);
	}

	/**
	 * Returns true when a record for the same plant, price type and cost price list exists with an
	 * ID different from the given one. Passing the record's own ID excludes that record, so an
	 * edit does not count as its own duplicate. The plant condition is added twice with the same
	 * value, which does not change which rows match.
	 */
	public boolean isThereAnotherCostPriceListPerPlantCount(long costpricelistperplantID, long plantID, int priceType,
			long costPriceListID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("ID", 2, costpricelistperplantID, 9);
		sc.addCondition("plant", 1, plantID, 9);
		sc.addCondition("plant", 1, plantID, 9);
		sc.addCondition("priceType", 1, priceType, 9);
		sc.addCondition("costPriceList", 1, costPriceListID, 9);

		List<CostPriceListPerPlant> data = genericGetAll(sc, CostPriceListPerPlant.class);
		return !data.isEmpty();
	}

	/**
	 * Same check as the overload above, but it matches on priority instead of cost price list.
	 * True means another record of this plant and price type already uses that priority.
	 */
	public boolean isThereAnotherCostPriceListPerPlantCount(long costpricelistperplantID, long plantID, int priceType,
			int priority) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("ID", 2, costpricelistperplantID, 9);
		sc.addCondition("plant", 1, plantID, 9);
		sc.addCondition("priceType", 1, priceType, 9);
		sc.addCondition("priority", 1, priority, 9);

		List<CostPriceListPerPlant> data = genericGetAll(sc, CostPriceListPerPlant.class);
		return !data.isEmpty();
	}

	/**
	 * Get a CostPriceListDetail from the plantID, productID, sizeDefinitionID,
	 * finishingMethodID, date and priceType<br>
	 * 
	 * @param plantID           the ID of the plant for which one wants to search the
	 *                          CostPriceListDetail
	 * @param productID         the ID of the product for which one want to search the
	 *                          CostPriceListDetail
	 * @param sizeDefinitionID  the ID of the sizedefinition
	 * @param finishingMethodID the finishingmethod for which one want to search the
	 *                          CostPriceListDetail
	 * @param date              the date for which one want to search a
	 *                          CostPriceListDetail
	 * @param priceType         the pricetype for which one wants to search the
	 *                          CostPriceListDetail
	 * @return the requested CostPriceListDetail
	 */
	public CostPriceListDetail getCostPriceListDetail(long plantID, long productID, long sizeDefinitionID,
			long finishingMethodID, long date, int priceType) throws ServerArchipelException {
		// The date arrives as a long and is converted to a date before the lookup.
		return pdCostPriceListPerPlant.getCostPriceListDetail(plantID, productID, sizeDefinitionID, finishingMethodID,
				ABSDateUtils.fromLongToDate(date), priceType);
	}

	/**
	 * Returns a collection of all the PlantDepartment records related to a
	 * customer.
	 * 
	 * @param customerID the ID of the customer
	 * @return A list containing the PlantDepartment records of the customer
	 */
	public List<PlantDepartment> getAllPlantDepartmentPerCustomer(long customerID)
			throws ServerArchipelException {
		return pdPlantDepartment.getAllPlantDepartmentPerCustomer(customerID);
	}

	/**
	 * Returns a collection with the Depot records for the current system user.
	 * 
	 * @return a collection with Depot records for the current system user
	 */
	public List<Depot> getAllDepotsPerSystemUser() throws ServerArchipelException {
		return pdDepot.getAllDepotsPerSystemUser();
	}

	/**
	 * <p>
	 * Retrieves the collection of all Depot for given day and given plant
	 * </p>
	 * 
	 * @param dayID day identifier
	 * @param plantID the plant id
	 * @param isPackingDay flag to indicate if the day is a packing day
	 *
	 * @return A list of depots
	 */
	public List<Depot> getAllDepotsForDay(long dayID, long plantID, boolean isPackingDay) throws ServerArchipelException {
		return pdDepot.getAllDepotsForDay(dayID, plantID, isPackingDay);
	}


	/**
	 * Returns a collection with Depot records which lay below the given businessunit
	 * identified by the businessUnitID.
	 *
	 * @param selectedBusinessUnitID the ID of the businessUnit for which depots are related.
	 * @return a collection with Depot records which lay below the given
	 *         businessUnit
	 */
	public List<Depot> getAllDepotsPerBU(long selectedBusinessUnitID) throws ServerArchipelException {
		return pdDepot.getAllDepotsPerBU(selectedBusinessUnitID);
	}

	/**
	 * @param sc         the SelectionCriteria, may be null
	 * @param dialogCode
	 * @return A list containing the records complient to the selection criterium
	 */
	public List getDetailsEmployeesForSearchField(SelectionCriteria sc, String dialogCode) throws ServerArchipelException {
		return pdEmployee.dynamicGetCollection(sc, dialogCode);
	}

	public List<Employee> getAllEmployeesForSearchField(CallbackObject pl, SelectionCriteria sc, String dialogCode)
			throws ServerArchipelException {
		return pdEmployee.getCollectionForSearchField(sc, dialogCode);
	}


	/**
	 * Retrieve the plant for the given employee and workspot type.
	 * 
	 * @param plantID        plant identifier
	 * @param employeeNumber number of the employee
	 * @param workspotType   type of the workspot
	 * @param employeeID     employee identifier
	 * @return the plant found for the given employee and workspot
	 */
	public Plant getPlantForEmployeeAndWorkspot(long plantID, long employeeNumber, int workspotType,
			long employeeID) throws ServerArchipelException {

		return pdEmployee.getPlantForEmployeeAndWorkspot(plantID, employeeNumber, workspotType, employeeID);
	}

	/**
	 * <p>
	 * Allows to check whether there is an employee entered for given dialog,
	 * plant and employee number. If an employee is found for selected criteria
	 * then its ID is returned.
	 * </p>
	 *
	 * @param employeeNumber the employee number
	 * @param plantId        the plant identifier
	 * @param theDate        the date to check for
	 * @param dialogCode     the dialog code
	 * @return the ID of the employee found
	 */
	public long checkEmployeeDialog(String employeeNumber, long plantId, long theDate, String dialogCode) throws ServerArchipelException{
		// The date arrives as a long and is converted to a date before the check.
		return pdEmployee.checkEmployeeDialog(employeeNumber, plantId, ABSDateUtils.fromLongToDate(theDate), dialogCode);		
	}

	/**
	 * <p>
	 * Returns a collection of all the DistricPlant records
	 * </p>
	 *
	 * @param sc the SelectionCriteria, may be null
	 * @return A list containing the records complient to the selection criterium
	 */
	public List<DistrictPlant> getAllDistrictPlants(SelectionCriteria sc) throws ServerArchipelException {
		// Object caching is switched on for the transaction before the query runs.
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdDistrictPlant.getCollection(sc);
	}

	/**
	 * <p>
	 * Returns a DistrictPlant record from the id
	 * </p>
	 *
	 * @param id      : the Id of the DistrictPlant
	 * @param plantID
	 * @return DistrictPlant the districtPlant record complient to the districtPlant
	 * Id
	 */
	public PersistentObject getDistrictPlant(long id, long plantID) throws ServerArchipelException {

		// The district plant is identified by its own ID together with its plant. Both are set
		// before loading.
		DistrictPlant districtPlant = new DistrictPlant();
		districtPlant.setID(id);
		districtPlant.setPlant(new Plant(plantID));
		pdDistrictPlant.load(districtPlant);
		return districtPlant;

	}

	/**
	 * <p>
	 * Adds a new DistrictPlant record to the database
	 * </p>
	 *
	 * @param obj the new DistrictPlant record which should be added
	 */
	@AbsTransactional(doCommit = true)
	public long addDistrictPlant(DistrictPlant obj) throws ServerArchipelException {
		return pdDistrictPlant.create(obj);
	}

	/**
	 * <p>
	 * Stores a DistrictPlant record to the database
	 * </p>
	 *
	 * @param obj : the DistictPlant record to be saved
	 */
	@AbsTransactional(doCommit = true)
	public void updateDistrictPlant(DistrictPlant obj) throws ServerArchipelException {
		pdDistrictPlant.store(obj);
	}

	/**
	 * <p>
	 * delete DistrictPlant record having the id <code>id</code>
	 * </p>
	 *
	 * @param id      : the DistrictPlant ID
	 * @param plantID
	 */
	@AbsTransactional(doCommit = true)
	public void deleteDistrictPlant(long id, long plantID) throws ServerArchipelException {
		pdDistrictPlant.removeDistrictPlant(id, plantID);
	}

	/**
	 * <p>
	 * check Exist Route for the DistrictPlant <code>id</code>
	 * </p>
	 *
	 * @param id      : the DistrictPlant ID
	 * @param plantID
	 */
	public boolean checkExistRoute(long id, long plantID) throws ServerArchipelException {
		return pdDistrictPlant.checkExistRoute(id, plantID);
	}

	public List<District> getDistrictPlantsForBU(long buID) throws ServerArchipelException {
		return pdDistrictPlant.getDistrictPlantsForBU(buID);
	}

	/**
	 * Returns a collection of all the PlantDepartment records related to the
	 * customer's default or processing BusinessUnit.
	 * 
	 * @param custID the ID of the customer
	 * @return A list containing the related PlantDepartment records
	 */
	public List<PlantDepartment> getAllPlantDepForCustomersDefOrProcBU(long custID)
			throws ServerArchipelException {
		return pdPlantDepartment.getAllPlantDepForCustomersDefOrProcBU(custID);
	}


	public List<Plant> getPlantsForWebUserDialog() throws ServerArchipelException {
		return pdPlant.getPlantsForWebUserDialog();
	}

	/**
	 * The flag for switchboard inquiries comes from a separate query and is set on the loaded
	 * unit. This assumes the first query never returns null.
	 */
	public BusinessUnit getBusinessUnitCodeAndDesc(long buID) throws ServerArchipelException {
		BusinessUnit bu = pdBusinessUnit.getBusinessUnitCodeAndDesc(buID);
		// set flag value "inquiryAllowedForSwitchboard"
		bu.setInquiryAllowedForSwitchboard(pdBusinessUnit.isInquiryAllowed(buID));
		return bu;
	}

	public List<BusinessUnit> getAllBUDefinedForActivity(long buID) throws ServerArchipelException {
		return pdBusinessUnit.getAllBUDefinedForActivity(buID);
	}

	public List<BusinessUnit> getAllBUsManagingStockForSysUser() throws ServerArchipelException {
		return pdBusinessUnit.getAllBUsManagingStockForSysUser();
	}

	/**
	 * Returns true if the CostPriceList is linked to a costPriceListDetail, false
	 * otherwise
	 * 
	 * @param priceListID: the identificator of the costPriceList for which the
	 *                     related costPriceListDetails should be checked
	 * @return boolean this value indicates if there exists a CostPriceListDetail
	 *         for the given costPriceList.
	 */
	public boolean existsCostPriceListDetail(long priceListID) throws ServerArchipelException {
		return pdCostPriceListDetail.existsCostPriceListDetail(priceListID);
	}

	/**
	 * get all the servicing teams related to the customer its default business unit
	 * 
	 * @param customerID            id of the customer for which the servicingteams
	 *                              should be retrieved
	 * @param defaultBusinessUnitID the id of the default business unit for the
	 *                              active customer
	 * @return A list of all the ServiceTeam objects related to the customer its
	 *         default business unit
	 * @throws ServerArchipelException
	 */
	public List<ServiceTeam> getAllServiceTeamsForCustomersBU(long customerID, long defaultBusinessUnitID)
			throws ServerArchipelException {
		return pdServiceTeam.getAllServiceTeamsForCustomersBU(customerID, defaultBusinessUnitID);
	}

	/**
	 * Method to store a collection of all the PlantDepartmentFinMethods in a
	 * plantDepartment.
	 * 
	 * @param plantDepartmentID : id of the plantdepartment
	 * @param allfinMethod      : list of all fin methodes of a plantdepartment
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void updatePlantDepartmentFinMethod(long plantDepartmentID, List<PlantDepartmentFinMethod> allfinMethod)
			throws ServerArchipelException {
		pdPlantDepartmentFinMethod.storeAll(plantDepartmentID, allfinMethod);
	}

	/**
	 * Method to remove a PlantDepartmentFinMethod from database.
	 * 
	 * @param plantDepartmentID: id of the plantdepartment
	 * @param finMethodID:       id of the fin method that should be deleted.
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void deletePlantDepartmentFinMethod(long plantDepartmentID, long finMethodID) throws ServerArchipelException {
		pdPlantDepartmentFinMethod.removePlantDepartmentFinMethod(plantDepartmentID, finMethodID);
	}

	/**
	 * Method to return the list of scrutinyMinNominals for a Business Unit
	 * 
	 * @param businessUnitID: id of the businessunit for which the scrutinyminnominals
	 *                        should retrieved
	 * @return List : list containing all scrutiny related to the given BU
	 * @throws ServerArchipelException
	 */
	public List<ScrutinyMinNominal> getAllScrutinyMinNominal(long businessUnitID) throws ServerArchipelException {
		return pdBusinessUnit.getAllScrutinyMinNominal(businessUnitID);
	}

	public List<BusinessUnit> getBUsFromCustomerActivities(final long customerID) throws ServerArchipelException {
		return pdBusinessUnit.getBUsFromCustomerActivities(customerID);
	}


	public List<BusinessUnit> getBUsForResidentialRent(final long customerID, final long productID)
			throws ServerArchipelException {
		return pdBusinessUnit.getBUsForResidentialRent(customerID, productID);
	}


	public List<BusinessUnit> getProcessingBUsFromCustomerActivities(final long customerID,
			final long internalBUID, final boolean checkDefaultBU) throws ServerArchipelException {
		return pdBusinessUnit.getProcessingBUsFromCustomerActivities(customerID, internalBUID, checkDefaultBU);
	}


	public List<BusinessUnit> getInternalBUsFromCustomerActivities(final long customerID,
			final long processingBUID, final boolean checkDefaultBU) throws ServerArchipelException {
		return pdBusinessUnit.getInternalBUsFromCustomerActivities(customerID, processingBUID, checkDefaultBU);
	}


	/**
	 * Picks one invoice business unit for the customer's processing and internal BU pair. An empty
	 * or null result gives null. A single match is returned as is. With several matches, the one
	 * equal to the session's current business unit wins, and if none of them matches, the first in
	 * the returned order is used.
	 */
	public BusinessUnit getInvoiceBusinessUnitByProcessingAndInternalBUs(final long customerID,
			final long processingBUID, final long internalBUID) throws ServerArchipelException {
		List<BusinessUnit> invoiceBUs = pdBusinessUnit.getInvoiceBUsFromCustomerActivities(customerID,
				processingBUID, internalBUID, true);
		if (invoiceBUs != null && !invoiceBUs.isEmpty()) {
			if (invoiceBUs.size() == 1) {
				return invoiceBUs.get(0);
			} else {
				for (BusinessUnit bu : invoiceBUs) {
					// IDs are compared as primitive longs, so this is a value match. It assumes
					// the session always has a current business unit whenever more than one
					// invoice BU comes back.
					if (bu.getID() == getSession().getCurrentBusinessUnit().getID()) {
						return bu;
					}
				}
				return invoiceBUs.get(0);
			}
		} else {
			return null;
		}
	}

	public String getPlantCodeByID(long plantID) throws ServerArchipelException {
		return pdPlant.getPlantCodeByID(plantID);
	}

	public DTOCode getPlantCodeAndNameByID(long plantID) throws ServerArchipelException {
		return pdPlant.getPlantCodeAndNameByID(plantID);
	}

	/**
	 * <p>
	 * Returns a collection of <code>BusinessUnitOrderingCustomers</code> records
	 * for the BU ordering customers table.
	 * </p>
	 * 
	 * @param sc the SelectionCriteria
	 * @return a collection with <code>BusinessUnitOrderingCustomers</code> records
	 * @throws ServerArchipelException
	 */
	public List<DTOBusinessUnitOrderingCustomer> getCollectionForBUOrderingCustomersTable(SelectionCriteria sc)
			throws ServerArchipelException {
		return pdBusinessUnitOrderingCustomer.getCollectionForBUOrderingCustomersTable(sc);
	}

	/**
	 * Remove the configuration for the specified ID.
	 * 
	 * @param id The id to remove the configuration for.
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void removeBUOrderingCustomers(final long id) throws ServerArchipelException {
		pdBusinessUnitOrderingCustomer.remove(id);
	}

	/**
	 * Store the given <code>BusinessUnitOrderingCustomer</code> into the database.
	 * 
	 * @param obj the <code>BusinessUnitOrderingCustomer</code> which should be
	 *            stored.
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void storeBUOrderingCustomers(final BusinessUnitOrderingCustomer obj) throws ServerArchipelException {
		pdBusinessUnitOrderingCustomer.store(obj);
	}

	/**
	 * Creates a <code>BusinessUnitOrderingCustomer</code>-object and gives it an ID
	 * 
	 * @param obj the <code>BusinessUnitOrderingCustomer</code> which should be made
	 *            persistent.
	 * @return the ID which was given to your
	 *         <code>BusinessUnitOrderingCustomer</code>-object
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public long createBUOrderingCustomers(final BusinessUnitOrderingCustomer obj) throws ServerArchipelException {
		// The create call is expected to assign the ID to the object, and that ID is then read
		// back.
		pdBusinessUnitOrderingCustomer.create(obj);
		return obj.getID();
	}

	public List<BUPreWashDaysDefinition> getCollectionForBUPreWashDaysDefinitionTable(SelectionCriteria sc)
			throws ServerArchipelException {
		return pdBUPreWashDaysDefinition.getCollection(sc);
	}

	/**
	 * Remove the configuration for the specified ID.
	 * 
	 * @param id The id to remove the configuration for.
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void removeBUPreWashsDayDefinition(final long id) throws ServerArchipelException {
		pdBUPreWashDaysDefinition.remove(id);
	}

	/**
	 * Store the given <code>BUPreWashDaysDefinition</code> into the database.
	 * 
	 * @param obj the <code>BUPreWashDaysDefinition</code> which should be
	 *            stored.
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void storeBUPreWashDaysDefinition(final BUPreWashDaysDefinition obj) throws ServerArchipelException {
		pdBUPreWashDaysDefinition.store(obj);
	}

	/**
	 * Creates a <code>BUPreWashDaysDefinition</code>-object and gives it an ID
	 * 
	 * @param obj the <code>BUPreWashDaysDefinition</code> which should be
	 *            made persistent.
	 * @return the ID which was given to your
	 *         <code>BUPreWashDaysDefinition</code>-object
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public long createBUPreWashDaysDefinition(final BUPreWashDaysDefinition obj) throws ServerArchipelException {
		// The create call is expected to assign the ID to the object, and that ID is then read
		// back.
		pdBUPreWashDaysDefinition.create(obj);
		return obj.getID();
	}

	/**
	 * Checks whether an <code>EmployeeFunctionAuthDef</code> with the same start
	 * date exists.
	 * 
	 * @param startDate the start date
	 * @param efaID     the <code>EmployeeFunctionAuthDef</code> identifier
	 * @return true if such a record exists
	 * @throws ServerArchipelException
	 */
	public boolean existsEFADWithSameStartDate(long startDate, long efaID)
			throws ServerArchipelException {
		// The start date arrives as a long and is converted to a date before the check.
		return pdEmployeeFunctionAuthDef.existsEFADWithSameStartDate(ABSDateUtils.fromLongToDate(startDate),
				efaID);
	}

	/**
	 * Returns the authorisation detail rows for the criteria, plus one placeholder row for every
	 * currency that has no row yet. Each currency therefore appears at least once in the result. A
	 * currency that already has several rows keeps all of them.
	 */
	public List<EmployeeFunctionAuthDefDet> getAllEmployeeFunctionsAuthDefDet(SelectionCriteria sc)
			throws ServerArchipelException {
		List<EmployeeFunctionAuthDefDet> efaddList = pdEmployeeFunctionAuthDefDet.getCollection(sc);

		// add a new detail for every currency that has no detail yet
		List<Currency> currencyList = pdCurrency.getCollection(null);
		for (Currency currency : currencyList) {
			boolean exists = false;
			// When the details list is empty, no currency matches, and every currency gets a
			// placeholder.
			if (efaddList != null && !efaddList.isEmpty()) {
				for (EmployeeFunctionAuthDefDet efadd : efaddList) {
					// The match is by currency ID only. This expects every loaded detail to carry
					// a non-null currency.
					if (currency.getID() == efadd.getCurrency().getID()) {
						exists = true;
						break;
					}
				}
			}
			if (!exists) {
				// An ID of -1 marks the row as not yet persisted, in the same way as the -1 used
				// for new employee functions.
				EmployeeFunctionAuthDefDet rec = new EmployeeFunctionAuthDefDet(-1);
				rec.setCurrency(currency);
				// The placeholder is added to the list returned by the detail query. A null list
				// from that query would fail here as soon as a currency needs a placeholder.
				efaddList.add(rec);
			}
		}

		return efaddList;
	}

	/**
	 * Returns the subcontractors list for the given subcontractor value.
	 * 
	 * @return list of the subcontracotors.
	 * @throws ServerArchipelException
	 */
	public List<BusinessUnit> getCollectionForComboSubcontractor(final int subcontractorValue)
			throws ServerArchipelException {
		return pdBusinessUnit.getCollectionForComboSubcontractor(subcontractorValue);
	}

	/**
	 * <p>
	 * Retrieves the <code>Employee</code> associated to the given
	 * <code>SystemUser</code>.
	 * </p>
	 * 
	 * @param systemUserID
	 * @return <code>Employee</code>: the <code>Employee</code> associated to the
	 *         given <code>SystemUser</code>.
	 * @throws ServerArchipelException
	 */
	public Employee getEmployeeForSystemUser(long systemUserID) throws ServerArchipelException {
		return pdEmployee.getEmployeeForSystemUser(systemUserID);
	}

	@Override
	public Timestamp getRemitBatchTimeLimitForPlantID(long plantID) throws ServerArchipelException {
		return pdPlant.getRemitBatchTimeLimitForPlantID(plantID);
	}


	public List<BusinessUnit> getAllBUsForActivity(long buID) throws ServerArchipelException {
		return pdBusinessUnit.getAllBUsForActivity(buID);
	}

	public List<InternalBUActivities> getAllInternalBUActivities(long activityID, long buID)
			throws ServerArchipelException {
		return pdInternalBUActivities.getAllInternalBUActivitiesForActivityAndBU(activityID, buID);
	}


	/**
	 * <p>
	 * Returns true if selected plant has at least one invoice planned for
	 * <b>Monthly</b> basis and with <b>monthly coefficient</b> enabled <br>
	 * Therefore true is returned when there exists a
	 * <code>PlantInvoiceFrequency</code> record that has invoice type = monthly type
	 * and <b>monthly coefficient</b> flag = Y.
	 * </p>
	 * 
	 * @param plantId : plant identifier
	 * @return boolean : true if such an invoice frequency is defined
	 * @throws ServerArchipelException
	 */
	public boolean isDefinedInvoiceFrequencyMontlyWithCoefficient(long plantId) throws ServerArchipelException {
		return pdPlantInvoiceFrequency.isDefinedInvoiceFrequencyMontlyWithCoefficient(plantId);
	}

	public List<DTOServiceChargeEvent> getServiceChargeEventsForBU(long buID)
			throws ServerArchipelException {
		return pdServiceChargeEvent.getServiceChargeEventsForBU(buID);
	}

	/**
	 * Method to store and delete service charge events for business unit, which is
	 * selected from the list (table) of service charge settings in Business Unit
	 * dialog.
	 * 
	 * @param dtoServiceChargeEvents
	 * @param buID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void processServiceCharges(List<DTOServiceChargeEvent> dtoServiceChargeEvents, long buID)
			throws ServerArchipelException {
		// Splits the incoming events into two groups. Events that carry a BU record are saved
		// together at the end. Events without one are deleted right away if they are stored for
		// this BU.
		List<BUServiceChargeEvent> buServiceChargeEventsList = new ArrayList<BUServiceChargeEvent>();

		for (DTOServiceChargeEvent dtoServiceChargeEvent : dtoServiceChargeEvents) {
			if (dtoServiceChargeEvent.getBuServiceChargeEvent() != null) {
				buServiceChargeEventsList.add(dtoServiceChargeEvent.getBuServiceChargeEvent());
			} else {
				// if BU service charge event record is deactivated, we delete it from
				// database.
				BUServiceChargeEvent buServiceChargeEvent = pdBUServiceChargeEvent
						.getBUServiceCharge(buID, dtoServiceChargeEvent.getID());
				if (buServiceChargeEvent != null) {
					pdBUServiceChargeEvent.deteleBUServiceChargeEvent(buID, dtoServiceChargeEvent.getID());
				}
			}
		}

		// The save runs after every delete and inside the same committing transaction, so the
		// deletes and updates are kept or lost together. An empty list still reaches this call.
		pdBUServiceChargeEvent.saveOrUpdateBUServiceCharge(buServiceChargeEventsList);
	}

	public List<BusinessUnit> getAvailableBusinessUnitsForWorkflow() throws ServerArchipelException {
		return pdBusinessUnit.getAvailableBusinessUnitsForWorkflow();
	}

	public <T extends GeneralUserInstructionExclPlantDep> List<T> getAvailablePlantDepartmentsForUserInstructionsExclude(
			T instruction) throws ServerArchipelException {
		return pdPlantDepartment.getAvailablePlantDepartmentsForUserInstractionsExclude(instruction);
	}

	@AbsTransactional(doCommit = true)
	public void removeBusinessUnitPerWorkflow(long workflowID, long businessUnitID) throws ServerArchipelException {
		pdBusinessUnitPerWorkflow.removeBusinessUnitPerWorkflow(workflowID, businessUnitID);
	}


	/**
	 * Get collection of depots for business unit of type stock, which is related to
	 * selected plant. 
	 *
	 * @param plantID: the ID of the plant for which all depots should be related to
	 * @return Collection: a collection with Depot records which lay below the given plant
	 * @throws ServerArchipelException
	*/
	public List<Depot> getAllDepotsForManagedStockPlant(long plantID) throws ServerArchipelException {
		return pdDepot.getAllDepotsForManagedStockPlant(plantID);
	}

	public List<BusinessUnit> getAllBUsManagingStockForPlant(long plantID) throws ServerArchipelException {
		return pdBusinessUnit.getAllBUsManagingStockForPlant(plantID);
	}

	public boolean existSpecialScansNotDefinedInBU(long businessUnitID) throws ServerArchipelException {
		return pdBusinessUnitSpecialScan.existSpecialScansNotDefinedInBU(businessUnitID);
	}

	public boolean existPLPCForProductAndBU(long productID, long businessUnitID) throws ServerArchipelException {
		return pdBusinessUnitSpecialScan.existPLPCForProductAndBU(productID, businessUnitID);
	}

	public List<SpecialScan> getAvailableSpecialScansForBU(long businessUnitID) throws ServerArchipelException {
		return pdBusinessUnitSpecialScan.getAvailableSpecialScansForBU(businessUnitID);
	}

	/**
	 * Update the specified <code>BusinessUnit</code> in database and in case
	 * that deposit locations in BusinessUnit are changed, updates also
	 * deposit location of OR articles of BU related customers, accordingly to the
	 * <code>updatORLocations</code> property value.
	 * 
	 * @param bu                           the BU that will be updated
	 * @param oldDepositLocationSterile    the sterile deposit location before the
	 *                                     BU gets updated.
	 * @param oldDepositLocationNonSterile the non sterile deposit location before
	 *                                     the BU gets updated.
	 * @param updatORLocations             when true it will update the OR articles
	 *                                     of BU related customers with the new
	 *                                     deposit location.
	 * 
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void updateBusinessUnitAndORDepositLocations(BusinessUnit bu,
			String oldDepositLocationSterile, String oldDepositLocationNonSterile, boolean updatORLocations)
			throws ServerArchipelException {
		plantService.updateBusinessUnitAndORDepositLocations(bu, oldDepositLocationSterile,
				oldDepositLocationNonSterile, updatORLocations);
	}

	/**
	 * Return a list of Employee DTOs which have a fullname matching the search
	 * criteria.
	 * 
	 * @param partialName the input for SearchField partial name.
	 * @return the list of matching employees
	 * @throws ServerArchipelException
	 */
	public List<DTOEmployee> getEmployeesByName(String partialName)	throws ServerArchipelException {
		return pdEmployee.getEmployeesByName(partialName);
	}

	/**
	 * Checks whether depots exist for plant.
	 * 
	 * @param plantID plant id
	 */
	@Override
	public boolean existDepotsForPlant(long plantID) throws ServerArchipelException {
		return pdDepot.existDepotsForPlant(plantID);
	}


	public long getPlantIdForBusinessUnit(final long businessUnitID) throws ServerArchipelException {
		return pdBusinessUnit.getPlantIdForBusinessUnitId(businessUnitID);
	}

	/**
	 * Retrieves only code and description and the id of the
	 * <code>PlantDepartment</code> for the given ID.
	 * 
	 * @param plantDeptID the ID of the plant department
	 * @return the Plant department in a <code>PlantDepartment</code> object.
	 */
	public PlantDepartment getPlantDepartmentCodeAndDesc(final long plantDeptID) throws ServerArchipelException {
		return pdPlantDepartment.getPlantDepartmentCodeAndDesc(plantDeptID);
	}


	/**
	 * Retrieves the collection of plants for the given
	 * <code>internalProcessingBUId</code>.
	 * 
	 * @param internalProcessingBUId the internal processing businessunit identifier
	 * @return containing <code>Plant</code>s related to the internal processing
	 *         <code>BusinessUnit</code>
	 * @throws ServerArchipelException
	 */
	public List<Plant> getPlantListForInternalProcessingBusinessUnitID(long internalProcessingBUId)
			throws ServerArchipelException {
		return pdInternalBUActivities.getPlantListForInternalProcessingBusinessUnitID(internalProcessingBUId);
	}

	/**
	 * <p>
	 * Retrieves all the processing BusinessUnits for the given internal
	 * calculation BusinessUnit and plant.
	 * </p>
	 * 
	 * @param internalBuID
	 * @param plantID
	 * @return Collection
	 * @throws ServerArchipelException
	 */
	public List<BusinessUnit> getProcessingBUForInternalCalcAndPlant(long internalBuID, long plantID)
			throws ServerArchipelException {
		return pdCustomerActivities.getProcessingBUForInternalCalcAndPlant(internalBuID, plantID);
	}

	/**
	 * <p>
	 * Retrieves all depots from specified plant with minimum info.
	 * </p>
	 * 
	 * @param plantID
	 *            ID of the plant for which the depots should be retrieved
	 * @return list of all depots from specified plant
	 */
	public List<Depot> getAllDepotsMinimumInfoForSelectedPlant(final long plantID) throws ServerArchipelException {
		return pdDepot.getAllDepotsMinimumInfoForSelectedPlant(plantID);
	}

	/**
	 * <p>
	 * Returns a collection of plant records to which a route could be linked.
	 * </p>
	 *
	 * @param onlySameCountry
	 *            flag to indicate if only plants from the country of the
	 *            original route should be returned
	 * @param originalRouteCountryID
	 *            country ID of the original route
	 * @return list of plants which abide to filter criteria.
	 * @throws ServerArchipelException
	 */
	public List<Plant> refreshForLinkToPlant(boolean onlySameCountry, long originalRouteCountryID) throws ServerArchipelException {
		return pdPlant.getPlantsForLinkRouteToPlant(onlySameCountry, originalRouteCountryID);
	}

	/**
	 * <p>
	 * Allows to find AddressTaxArea for the provided address (i.e. search
	 * criteria). The country, postal code is used as search criteria. If there are
	 * more address tax areas for the same country-postal combination (e.g. address
	 * tax areas are used to handle different vat percentages for the same
	 * country-postal combination), first matching record is returned.
	 * </p>
	 *
	 * @param address instance of <code>Address</code>, which must have Country
	 * 		and PostalCode fields filled. 
	 * @return instance of <code>AddressTaxArea</code> or null if there is no
	 *      address tax area for the country and postal code provided
	 *		
	 */
	public AddressTaxArea findAddressTaxArea(Address address) throws ServerArchipelException {
		return pdAddress.findAddressTaxArea(address);
	}
	
	/**
	 * Returns list of plants which do not contain any plant departments at all or
	 * do not contain department which is marked with default flag.
	 *
	 * @return plants which do not contain default department
	 */
	public List<Plant> getPlantsWithoutDefaultPlantDepartment() throws ServerArchipelException {
		return pdPlant.getPlantsWithoutDefaultPlantDepartment();
	}

	/**
	 * Gets the email of the plant with the given id.
	 * 
	 * @param id the plant id by which the email will be searched.
	 * @return the email of the plant with the corresponding id.
	 * @throws ServerArchipelException
	 */
	public String getEmailByPlantId(final long id) throws ServerArchipelException {
		// Reads the EMAIL column of the PLANT row whose PLANT_ID equals the given ID, and casts
		// the result to a String.
		return (String) HelperService.getObjectByCode("PLANT", "EMAIL",1, new String[] { "PLANT_ID" }, new Object[] { id});
	}
	
	public List<PlantDepartment> getPlantDepartmentsPerCustAct( CustomerActivities customerActivity ) throws ServerArchipelException {
		return pdPlantDeptPerCustAct.getPlantDepartmentsPerCustAct(customerActivity);
	}
	
	public List<PlantDepartmentMachine> getPlantDepartmentMachineInfoForCombo(long plantDepartmentID) throws ServerArchipelException {
		return pdPlantDepartmentMachine.getPlantDepartmentMachineInfoForCombo(plantDepartmentID);
	}

	public List<Plant> refreshForForCopySortingRule() throws ServerArchipelException {
		return pdPlant.getPlantsForCopySortingRule();
	}

	public boolean existsPlantAvailableForCopySortingRule() throws ServerArchipelException {
		return pdPlant.existsPlantAvailableForCopySortingRule();
	}

	public List<String> getPlantCodesList() throws ServerArchipelException {
		return pdPlant.getPlantCodesList();
	}
	
	public boolean existsSortingRuleLinkedToPlant(long plantID) throws ServerArchipelException {
		return pdSortingRule.existsSortingRuleLinkedToPlant(plantID);
	}
		
	public List<Machine> getAllMachinesForPlant(long plantID) throws ServerArchipelException {
		return pdMachine.getAllMachinesForPlant(plantID);
	}
	
	public List<PlantDepartmentMachine> getAllPlantDepartmentMachines(long plantDepartmentID) throws ServerArchipelException {
		return pdPlantDepartmentMachine.getAllPlantDepartmentMachines(plantDepartmentID);
	}
	
	@AbsTransactional(doCommit = true)
	public void updatePlantDepartmentMachine(long plantDepartmentID, List<PlantDepartmentMachine> selectedMachines) throws ServerArchipelException{
		pdPlantDepartmentMachine.storeAll(plantDepartmentID, selectedMachines);
	}
}
