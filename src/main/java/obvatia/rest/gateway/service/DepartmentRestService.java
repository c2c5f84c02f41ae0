/*
 * Lists, creates and updates a customer's departments for the REST gateway, resolving the customer
 * through servicesUtils before anything else. Add and update run the same chain of private
 * setters, which copy request fields onto an in-memory Department and throw a coded precondition
 * exception on invalid input. Only after all setters pass is the customer's bundle flag written
 * through pdCustomer and the department created or stored. The setters use department ID -1 to
 * tell a new department from an existing one. Update also applies the exclude-from-bulk-delivery
 * flag, which add does not.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.rest.PDDepartmentRest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddModifyDepartmentRequestDTO;
import obvatia.rest.gateway.dtos.DepartmentInfoRequestDTO;
import obvatia.rest.gateway.dtos.DepartmentInfoResponseDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DepartmentRestService extends GenericService {

	private PDCustomer pdCustomer;

	private PDDepartmentRest pdDepartmentRest;

	private PDDepartment pdDepartment;

	private PDBusinessUnit pdBusinessUnit;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private RestServicesCommonMethods servicesUtils;

	/**
	 * Gets a list of (DepartmentInfoResponseDTO) with recalled departments for
	 * the specified customer.
	 * 
	 * @param paginationRequestParam
	 * @param request
	 * @return PaginableList<DepartmentInfoResponseDTO>
	 * @throws RestWebServicesException
	 * @throws ServerArchipelException
	 */
	public PaginableList<DepartmentInfoResponseDTO> getDepartmentsForCustomer(
			PaginationRequestParamDTO paginationRequestParam, DepartmentInfoRequestDTO request)
			throws RestWebServicesException, ServerArchipelException {
		// Stays empty unless the query finds nothing, so its emptiness alone decides which list is
		// returned at the end.
		List<DepartmentInfoResponseDTO> departmentDTOList = new ArrayList<DepartmentInfoResponseDTO>();

		PaginableList<DepartmentInfoResponseDTO> paginableList = null;
		DepartmentInfoResponseDTO errorCodeResponse = new DepartmentInfoResponseDTO();
		// The resolved customer is put on the request so the data-layer query receives the
		// verified customer rather than only the raw number.
		Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());

		// Is a valid customer
		request.setVerifiedCustomer(customer);

		// Get the requested list
		paginableList = pdDepartmentRest.getDepartmentList(paginationRequestParam, request);

		// If there is nothing to return to the client then behave in a certain
		// way
		if (paginableList == null || paginableList.getResourceList() == null || paginableList.getResourceList().isEmpty()) {// Create
																															// simple
																															// list
																															// with
																															// OK
																															// statement
			errorCodeResponse.setErrorCode("OK");
			// Placeholder entry that carries only the error code, so the client gets one element
			// instead of an empty list.
			departmentDTOList.add(errorCodeResponse);
		}

		// Example: if the query returns an empty resource list, the result is a new list holding
		// the single OK entry with a total of 0; otherwise the query's own paginated list is
		// passed through unchanged.
		return (departmentDTOList.isEmpty() ? paginableList
				: new PaginableList<DepartmentInfoResponseDTO>(departmentDTOList, 0L, null));
	}

	/**
	 * Method for adding a new Department.
	 * 
	 * @param request
	 * @return GatewayResponseDTO
	 * @throws RestWebServicesException
	 * @throws ServerArchipelException
	 */
	public GatewayResponseDTO addDepartment(final AddModifyDepartmentRequestDTO request)
			throws RestWebServicesException, ServerArchipelException {
		final GatewayResponseDTO response = new GatewayResponseDTO();
		final Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
		Department department;

		// The department number is mandatory, but it is checked only after the customer lookup, so
		// an unknown customer is reported first.
		if (request.getDepartmentNumber() == null) {
			throw new RestBadRequestException("CUS003");
		}

		// The add goes on only if this lookup yields a department with ID -1, and the setters
		// below treat that ID as meaning a new department.
		department = servicesUtils.retrieveDepartmentFromRequest(request.getDepartmentNumber().longValue(),
				customer.getID(), true);

		if (department.getID() != -1) {
			throw new RestPreconditionFailedException("CUS084");
		}

		// Validate description
		if (request.getDescription() == null || request.getDescription().isEmpty()) {
			// Only null and the empty string are rejected, so a description of blanks passes.
			throw new RestPreconditionFailedException("ABS010", " <description> !");
		}

		department.setCustomer(customer);
		department.setNumber(request.getDepartmentNumber());
		department.setDescription(request.getDescription());
		department.setDistributionPoints(null);

		// Several fields are already set on the in-memory department, but nothing is persisted
		// until the end, so throwing here stores nothing.
		if (request.getCostCenterCode() == null || request.getCostCenterCode().isEmpty()) {
			throw new RestPreconditionFailedException("ABS010", " <costCenterCode> !");
		}

		department.setCostCenter(servicesUtils.retrieveCostCenter(request.getCostCenterCode(), customer.getID()));

		department.setContactPerson(servicesUtils.retrieveContactPerson(request.getContactPersonNumber(), customer.getID()));

		// May throw DPT001 for an out-of-range occupancy; like every setter below, it runs before
		// any write.
		setCurrentOccupancy(request, department);

		// A missing active flag means active.
		department.setActive(request.getActive() == null || request.getActive());

		// Must run before the updateUsesBundles call below, because it may switch the customer's
		// usesBundles flag on.
		setUsesBundles(request, customer, department);

		// Must follow the contact person assignment above, since it validates that contact's ID
		// and e-mail.
		setDelNotetoEmail(request, department);

		setSortAddress(request, department);

		setBulkDeliveriesDepartment(request, customer, department);

		setPlantDepartmentCode(request, customer, department);

		setLegacyDepartmentCode(request, department);

		// Runs last; for this new department (ID -1) it falls back to all of the customer's
		// delivery days if none are requested.
		setDeliveryDays(request, customer, department);

		// Persists the customer flag that setUsesBundles may have changed, before the department
		// itself is created.
		pdCustomer.updateUsesBundles(customer.getID(), customer.isUsesBundles());

		// Store
		pdDepartment.create(department);
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * A null value leaves the department's current value in place, so on update an omitted field
	 * keeps what was stored; setSortAddress below follows the same rule.
	 */
	private void setLegacyDepartmentCode(AddModifyDepartmentRequestDTO request, Department department) {
		if (request.getLegacyDepartmentCode() != null) {
			department.setLegacyDepartmentCode(request.getLegacyDepartmentCode());
		}
	}

	private void setSortAddress(AddModifyDepartmentRequestDTO request, Department department) {
		if (request.getSortAddress() != null) {
			department.setSortAddress(request.getSortAddress());
		}
	}

	/**
	 * Accepts 0 to 999 inclusive, so 1000 throws DPT001. A null value sets 100, and on update this
	 * replaces any stored occupancy.
	 */
	private void setCurrentOccupancy(AddModifyDepartmentRequestDTO request, Department department)
			throws RestWebServicesException {
		if (request.getCurrentOccupancy() != null) { // @ Validate currentOccupancy
			if (request.getCurrentOccupancy() < 0 || request.getCurrentOccupancy() > 999) {
				throw new RestPreconditionFailedException("DPT001");
			}
			department.setOccupancy(request.getCurrentOccupancy());
		} else {
			department.setOccupancy((short) 100);
		}
	}

	/**
	 * Acts only when the plant setting USEBUNDLES is used as default. With no standardPackAmount,
	 * a new department inherits the customer's flag and an existing one is left unchanged. The
	 * customer is switched to uses-bundles only if the department ends up with standardPackAmount
	 * true, the customer's flag is false, and the customer has no department links yet. Example: a
	 * customer's first department sent with standardPackAmount true turns the customer's flag on.
	 */
	private void setUsesBundles(AddModifyDepartmentRequestDTO request, Customer customer, Department department)
			throws ServerArchipelException {
		// validate standardPackAmount
		boolean useBundleDefault = systemSettingsAndModulesMgr
				.isSettingUsedAsDefault(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), "USEBUNDLES");
		boolean useCustomerBundlesDefault = request.getStandardPackAmount() == null;
		if (useBundleDefault) {
			boolean changeCustomerUsesBundle = false;
			if (useCustomerBundlesDefault) {
				if (department.getID() == -1) {
					department.setStandardPackAmount(customer.isUsesBundles());
					changeCustomerUsesBundle = department.isStandardPackAmount();
				}
			} else {
				department.setStandardPackAmount(request.getStandardPackAmount());
				changeCustomerUsesBundle = department.isStandardPackAmount();
			}

			if (changeCustomerUsesBundle && customer.isUsesBundles() == false) {
				List<Department> departmensOnCustomer = pdDepartment.getAllDepartmentLinksForCustomer(customer.getID());
				if (departmensOnCustomer.isEmpty()) {
					customer.setUsesBundles(true);
				}
			}
		}
	}

	/**
	 * Null or false leaves the flag as it is. Only true is written, after the check that follows.
	 */
	private void setDelNotetoEmail(AddModifyDepartmentRequestDTO request, Department department)
			throws RestWebServicesException {
		if (request.getSendDelNoteToEmail() == null) {
			return;
		}
		if (Boolean.TRUE.equals(request.getSendDelNoteToEmail())) {// @Only when param is valid
			// True requires a contact person with a positive ID and a non-null e-mail, otherwise
			// CUS086.
			if (department.getContactPerson() == null || department.getContactPerson().getID() <= 0
					|| department.getContactPerson().getEMail() == null) {
				throw new RestPreconditionFailedException("CUS086");
			}
			department.setDelNoteToEmail(request.getSendDelNoteToEmail());
		}
	}

	/**
	 * True is rejected with CUS087 only when the customer is not bulk delivery and its allocation
	 * method is 0. False is always accepted and written.
	 */
	private void setBulkDeliveriesDepartment(AddModifyDepartmentRequestDTO request, Customer customer, Department department)
			throws RestWebServicesException {
		if (request.getBulkDeliveriesDept() == null) {
			return;
		}
		// @ can assign true to department <bulkDeliveries> if and only if customer
		// <bulkDelivery>=yes or
		// <allocationType> <> by customer,
		if (!customer.isBulkDelivery() && customer.getAllocationMethod() == 0
				&& Boolean.TRUE.equals(request.getBulkDeliveriesDept())) {
			throw new RestPreconditionFailedException("CUS087");
		}
		department.setBulkDeliveries(request.getBulkDeliveriesDept());
	}

	/**
	 * Called only from updateDepartment. True requires the customer to be bulk delivery, otherwise
	 * CUS090.
	 */
	private void setExcludeFromBulkDelivery(AddModifyDepartmentRequestDTO request, Customer customer, Department department)
			throws RestWebServicesException {
		if (request.getExcludeFromBulkDelivery() == null) {
			return;
		}
		// @ can assign true to department <ExcludeFromBulkDelivery> if and only if
		// customer <bulkDelivery>=yes
		if (!customer.isBulkDelivery() && Boolean.TRUE.equals(request.getExcludeFromBulkDelivery())) {
			throw new RestPreconditionFailedException("CUS090");
		}
		department.setExcludeFromBulkDelivery(request.getExcludeFromBulkDelivery());
	}

	/**
	 * The code is applied only when the current session's plant has the BATCHJOB module; otherwise
	 * it is ignored without error.
	 */
	private void setPlantDepartmentCode(AddModifyDepartmentRequestDTO request, Customer customer,
			Department department) throws ServerArchipelException, RestWebServicesException {
		if (request.getPlantDepartmentCode() == null) {
			return;
		}
		if (systemSettingsAndModulesMgr.hasModuleForPlant(
				ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.BATCHJOB)) {
			final BusinessUnit defaultBu = customer.getDefaultBU();
			// The default business unit is loaded first so that its plant ID is available for the
			// code lookup.
			pdBusinessUnit.load(defaultBu);

			long plantDepID;
			try {
				// Finds the plant department by its code within the plant of the customer's
				// default business unit. Any exception from the lookup becomes CUS091.
				plantDepID = HelperService.getIDByCode("PLANTDEPARTMENT", "PLANTDEPARTMENT_ID", 2,
						new String[] { "CODE", "PLANT_ID" },
						new String[] { request.getPlantDepartmentCode(), String.valueOf(defaultBu.getPlant().getID()) });
				department.setPlantDepartment(new PlantDepartment(plantDepID));
			} catch (Exception ex) {
				throw new RestPreconditionFailedException("CUS091");
			}
		}
	}

	/**
	 * Index i runs 0 to 6, Monday to Sunday, and is passed to the lookups as i + 1.
	 * isSetDeliveryWS records whether a day was sent at all; deliveryWS is true only for an
	 * explicit true.
	 */
	private void setDeliveryDays(AddModifyDepartmentRequestDTO request, Customer customer, Department department)
			throws ServerArchipelException, RestWebServicesException {
		// process delivery days
		List<Day> deliveryDays = new ArrayList<Day>();
		List<Day> deliveryDaysFromCustomer = new ArrayList<Day>();
		boolean[] isSetDeliveryWS = { request.getDeliveryMonday() != null, request.getDeliveryTuesday() != null,
				request.getDeliveryWednesday() != null, request.getDeliveryThursday() != null,
				request.getDeliveryFriday() != null, request.getDeliverySaturday() != null,
				request.getDeliverySunday() != null };
		boolean[] deliveryWS = { request.getDeliveryMonday() != null && request.getDeliveryMonday(),
				request.getDeliveryTuesday() != null && request.getDeliveryTuesday(),
				request.getDeliveryWednesday() != null && request.getDeliveryWednesday(),
				request.getDeliveryThursday() != null && request.getDeliveryThursday(),
				request.getDeliveryFriday() != null && request.getDeliveryFriday(),
				request.getDeliverySaturday() != null && request.getDeliverySaturday(),
				request.getDeliverySunday() != null && request.getDeliverySunday() };
		long dayID;
		List<Day> deliveryDaysBeforeUpdate = department.getAllDeliveryDays();
		for (int i = 0; i < 7; i++) {

			// A return of -1 means the customer has no delivery on that day; any other value is
			// the day's ID.
			dayID = pdCustomer.isDeliveryDay(customer.getID(), i + 1);
			// if day is delivery day for customer add in deliveryDaysFromCustomer the
			// correspondent day
			if (dayID != -1) {
				deliveryDaysFromCustomer.add(new Day(dayID));
			}
			// check if is true and exist for customer.
			if (deliveryWS[i] && dayID == -1) {
				// Requesting a day the customer does not deliver on fails with CUS106, naming the
				// day.
				throw new RestPreconditionFailedException("CUS106",
						String.valueOf(ABSDateUtils.getDayOfTheWeek(i + 1)));
			}

			if (deliveryWS[i]) {
				deliveryDays.add(new Day(dayID));
			} else if (isSetDeliveryWS[i]) {
				// An explicit false removes that day from the previous list, using Day equality on
				// the looked-up ID.
				deliveryDaysBeforeUpdate.remove(new Day(dayID));
			}
		}
		if (department.getID() == -1) {
			// Example: a new department that sends no day as true gets every delivery day of the
			// customer.
			department.setAllDeliveryDays(!deliveryDays.isEmpty() ? deliveryDays : deliveryDaysFromCustomer);
		} else {
			// Example: previous days Mon and Wed with a request of Tue=true and Wed=false give Tue
			// plus the kept Mon. Days already requested are dropped from the previous list first,
			// so none are added twice.
			if (deliveryDaysBeforeUpdate != null && !deliveryDaysBeforeUpdate.isEmpty()) {
				Day day;
				for (Iterator<Day> it = deliveryDaysBeforeUpdate.iterator(); it.hasNext();) {
					day = it.next();
					if (deliveryDays.contains(day)) {
						it.remove();
					}
				}
				deliveryDays.addAll(deliveryDaysBeforeUpdate);
			}
			department.setAllDeliveryDays(deliveryDays);
		}
	}

	/**
	 * Method for updating a Department.
	 * 
	 * @param request
	 * @return GatewayResponseDTO
	 * @throws RestWebServicesException
	 * @throws ServerArchipelException
	 */
	public GatewayResponseDTO updateDepartment(final AddModifyDepartmentRequestDTO request)
			throws RestWebServicesException, ServerArchipelException {
		// Follows the same setter chain as addDepartment, but the department must already exist
		// and most fields are optional.
		final GatewayResponseDTO response = new GatewayResponseDTO();
		final Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
		Department department;

		if (request.getDepartmentNumber() == null) {
			throw new RestBadRequestException("CUS003");
		}

		// Without the extra flag used in addDepartment, this lookup is for an existing department.
		department = servicesUtils.retrieveDepartmentFromRequest(request.getDepartmentNumber().longValue(), customer.getID());

		department.setCustomer(customer);
		// Always true at this point, given the check above.
		if (request.getDepartmentNumber() != null) {
			department.setNumber(request.getDepartmentNumber());
		}
		// An omitted description keeps the stored one.
		if (request.getDescription() != null) {
			department.setDescription(request.getDescription());
		}
		department.setDistributionPoints(null);

		// The cost center must resolve to an ID above 0, otherwise CUS101; the lookup is run again
		// for the value assigned.
		final CostCenter costCenter = servicesUtils.retrieveCostCenter(request.getCostCenterCode(), customer.getID());
		if (costCenter.getID() > 0) {
			department.setCostCenter(servicesUtils.retrieveCostCenter(request.getCostCenterCode(), customer.getID()));
		} else {
			throw new RestPreconditionFailedException("CUS101");
		}

		// Reassigned from the request on every update.
		department.setContactPerson(servicesUtils.retrieveContactPerson(request.getContactPersonNumber(), customer.getID()));

		// @ Validate currentOccupancy
		setCurrentOccupancy(request, department);

		// An omitted active flag resets the department to active.
		department.setActive(request.getActive() == null || request.getActive());

		setUsesBundles(request, customer, department);

		setDelNotetoEmail(request, department);

		setSortAddress(request, department);

		setBulkDeliveriesDepartment(request, customer, department);

		setExcludeFromBulkDelivery(request, customer, department);

		setPlantDepartmentCode(request, customer, department);

		setLegacyDepartmentCode(request, department);

		setDeliveryDays(request, customer, department);

		// As in add, the customer's bundle flag is written before the department is stored.
		pdCustomer.updateUsesBundles(customer.getID(), customer.isUsesBundles());
		// Update
		pdDepartment.store(department);

		response.setErrorCode("OK");
		return response;
	}

}
