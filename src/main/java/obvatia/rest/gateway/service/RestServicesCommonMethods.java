/*
 * Turns the codes and numbers of a gateway request into database IDs and loaded business objects.
 * Each look-up runs one SQL query through id(), which yields -1 when no row matches. It then
 * either loads the object by that ID through load() or handles the missing case: it throws a
 * RestPreconditionFailedException with an error code, returns null, or returns an unsaved object
 * with ID -1, depending on the method and its flags. Child look-ups take their parent's ID, so a
 * caller resolves the customer first, then its department, then the department's distribution
 * point. The date and time parsers use no database and answer a malformed value with a
 * RestBadRequestException.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.Placement;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Time;

import org.springframework.stereotype.Service;

/**
 * The look-ups and checks that the gateway services share: each finds an object by the code or
 * number the request names (an ID of -1 when there is none) and fails with the error code of the
 * gateway (RestPreconditionFailedException) when it must exist and does not. "mayBeNew" (add mode)
 * returns an unsaved object (ID -1) for an unknown number instead.
 */
@Service
public class RestServicesCommonMethods extends GenericService {

	/**
	 * Runs a single-value query with -1 as the default. Every caller tests id < 0 to mean that no
	 * row matched, so a selected column whose real value is negative would read as not found.
	 */
	private static long id(String sql, Object... params) throws ServerArchipelException {
		return DbUtils.queryLong(-1, sql, params);
	}

	/**
	 * Loads through GenericService and returns the result as whatever type the caller assigns it
	 * to. The cast is unchecked, so poClass and the target variable must name the same class, or
	 * the caller fails with a ClassCastException at the assignment.
	 */
	private <T> T load(long id, Class<? extends obvatia.bl.PersistentObject> poClass) throws ServerArchipelException {
		return genericLoad(id, poClass);
	}

	// ---- customers and their parts

	public Customer retrieveCustomerFromRequest(Long customerNumber) throws ServerArchipelException, RestPreconditionFailedException {
		// A null number skips the query and counts as not found, so CUS001 is raised with null as
		// its parameter.
		long id = customerNumber == null ? -1 : id("select CUSTOMER_ID from CUSTOMER where CUSTOMERNUMBER = ?", customerNumber);
		if (id < 0) {
			throw new RestPreconditionFailedException("CUS001", customerNumber);
		}
		// The loaded customer gets the request's number set on it before it is returned.
		Customer customer = load(id, Customer.class);
		customer.setNumber(customerNumber);
		return customer;
	}

	/** The ID of the customer; active: it must be active (CUS002). The other flags and the date are not used for the route stop check. */
	public long validateCustomer(Long customerNumber, boolean active, boolean checkDate, Date date, boolean mayBeMissing)
			throws ServerArchipelException, RestPreconditionFailedException {
		// Uses the same number-to-ID look-up as retrieveCustomerFromRequest. With mayBeMissing, an
		// unknown or null number returns -1 instead of raising CUS001, and the activity and date
		// checks are then skipped.
		long id = customerNumber == null ? -1 : id("select CUSTOMER_ID from CUSTOMER where CUSTOMERNUMBER = ?", customerNumber);
		if (id < 0) {
			if (mayBeMissing) {
				return -1;
			}
			throw new RestPreconditionFailedException("CUS001", customerNumber);
		}
		// A customer counts as active unless ACTIVE is exactly 'N'; a null flag passes.
		if (active && id("select CUSTOMER_ID from CUSTOMER where CUSTOMER_ID = ? and (ACTIVE is null or ACTIVE <> 'N')", id) < 0) {
			throw new RestPreconditionFailedException("CUS002", customerNumber);
		}
		// Runs only when checkDate is set and a date is given. The customer must have become
		// active on or before the date and must not yet be inactive on it. Example: DATEACTIVE day
		// 1 and DATEINACTIVE day 10; a date of day 9 passes, while day 10 raises CUS009.
		if (checkDate && date != null && id("select CUSTOMER_ID from CUSTOMER where CUSTOMER_ID = ? and (DATEACTIVE is null or DATEACTIVE <= ?) "
				+ "and (DATEINACTIVE is null or DATEINACTIVE > ?)", id, date, date) < 0) {
			throw new RestPreconditionFailedException("CUS009", customerNumber);
		}
		return id;
	}

	public Department retrieveDepartmentFromRequest(long departmentNumber, long customerID) throws ServerArchipelException, RestPreconditionFailedException {
		return retrieveDepartmentFromRequest(departmentNumber, customerID, false);
	}

	public Department retrieveDepartmentFromRequest(long departmentNumber, long customerID, boolean mayBeNew)
			throws ServerArchipelException, RestPreconditionFailedException {
		// Department numbers are unique only within a customer, so the customer's ID is part of
		// the match. A customerID of -1 matches no row.
		long id = id("select DEPARTMENT_ID from DEPARTMENT where CUSTOMER_ID = ? and DEPARTMENTNUMBER = ?", customerID, departmentNumber);
		if (id < 0) {
			// In add mode, an unknown number yields an unsaved department with ID -1 that the
			// caller can fill and save.
			if (mayBeNew) {
				return new Department(-1);
			}
			throw new RestPreconditionFailedException("CUS003", departmentNumber);
		}
		return load(id, Department.class);
	}

	public DistributionPoint retrieveDistributionPointFromRequest(long distributionPointNumber, long departmentID)
			throws ServerArchipelException, RestPreconditionFailedException {
		return retrieveDistributionPointFromRequest(distributionPointNumber, departmentID, false);
	}

	public DistributionPoint retrieveDistributionPointFromRequest(long distributionPointNumber, long departmentID, boolean mayBeNew)
			throws ServerArchipelException, RestPreconditionFailedException {
		// Like department numbers, distribution point numbers are matched only within their
		// department.
		long id = id("select DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT where DEPARTMENT_ID = ? and DISTRIBUTIONPOINTNUMBER = ?", departmentID,
				distributionPointNumber);
		if (id < 0) {
			if (mayBeNew) {
				return new DistributionPoint(-1);
			}
			throw new RestPreconditionFailedException("CUS004", distributionPointNumber);
		}
		DistributionPoint distributionPoint = load(id, DistributionPoint.class);
		// its department with the customer: a packing note made for the point reads its customer from there
		distributionPoint.setDepartment(load(departmentID, Department.class));
		return distributionPoint;
	}

	/** The cost center of the customer with the code; for an empty or unknown code one without ID (-1), which the callers answer (CUS101). */
	public CostCenter retrieveCostCenter(String costCenterCode, long customerID) throws ServerArchipelException, RestPreconditionFailedException {
		// Null and empty codes skip the query. Both then give an unsaved cost center rather than
		// null, so callers must test the ID, not null.
		long id = costCenterCode == null || costCenterCode.isEmpty() ? -1 : id("select COSTCENTER_ID from COSTCENTER where CUSTOMER_ID = ? and CODE = ?", customerID, costCenterCode);
		return id < 0 ? new CostCenter(-1) : load(id, CostCenter.class);
	}

	/** The contact person of the customer with the number; none (null) without a number. */
	public ContactPerson retrieveContactPerson(Long contactPersonNumber, long customerID) throws ServerArchipelException, RestPreconditionFailedException {
		// Zero, negative and null numbers all count as no number. Only a positive number that
		// matches no contact person of the customer raises CPE001.
		if (contactPersonNumber == null || contactPersonNumber <= 0) {
			return null;
		}
		long id = id("select CONTACTPERSON_ID from CONTACTPERSON where CUSTOMER_ID = ? and CONTACTPERSONNUMBER = ?", customerID, contactPersonNumber);
		if (id < 0) {
			throw new RestPreconditionFailedException("CPE001", contactPersonNumber);
		}
		// a contact person is a child of its customer: load(id) would answer the customer's list
		return genericLoadInfo(id, ContactPerson.class);
	}

	/** The delivery point of the customer with the code; none (null) for an empty code. */
	public DeliveryPoint retrieveDeliveryPointFromRequest(String deliveryPointCode, long customerID) throws ServerArchipelException, RestPreconditionFailedException {
		// A null or empty code means no delivery point was asked for. A non-empty unknown code
		// raises CUS005, which carries no parameter.
		if (deliveryPointCode == null || deliveryPointCode.isEmpty()) {
			return null;
		}
		long id = id("select DELIVERYPOINT_ID from DELIVERYPOINT where CUSTOMER_ID = ? and CODE = ?", customerID, deliveryPointCode);
		if (id < 0) {
			throw new RestPreconditionFailedException("CUS005");
		}
		return load(id, DeliveryPoint.class);
	}

	/**
	 * The contract of the customer with the code that starts on the date (none without a date); when
	 * there is none: an unsaved one (ID -1) for a new contract (mustExist false), else CPC003.
	 */
	public ContractsPerCustomer validateContractsPerCustomer(Customer customer, String code, java.util.Date dateActive, boolean mustExist)
			throws ServerArchipelException, RestWebServicesException {
		// validateDate cuts the date to its day before the comparison, so the request's time of
		// day does not matter. With no date, the parameter is SQL null; DATEACTIVE = null matches
		// no row, so the contract counts as missing.
		long id = id("select CONTRACTSPERCUSTOMER_ID from CONTRACTSPERCUSTOMER where CUSTOMER_ID = ? and CODE = ? and DATEACTIVE = ?", customer.getID(), code,
				dateActive == null ? null : validateDate(dateActive));
		if (id < 0) {
			if (!mustExist) {
				return new ContractsPerCustomer(-1);
			}
			throw new RestPreconditionFailedException("CPC003", code);
		}
		return load(id, ContractsPerCustomer.class);
	}

	// ---- plants, business units, employees and users

	/** The ID of the plant with the code. */
	public long validatePlant(String plantCode) throws ServerArchipelException, RestPreconditionFailedException {
		// With mayBeMissing false, the call throws PLA001 instead of returning null, so getID
		// always has a plant to read.
		return validatePlant(plantCode, false).getID();
	}

	/** The plant with the code; mayBeMissing: null when there is none. */
	public Plant validatePlant(String plantCode, boolean mayBeMissing) throws ServerArchipelException, RestPreconditionFailedException {
		long id = id("select PLANT_ID from PLANT where CODE = ?", plantCode);
		if (id < 0) {
			if (mayBeMissing) {
				return null;
			}
			throw new RestPreconditionFailedException("PLA001", plantCode);
		}
		return load(id, Plant.class);
	}

	/** The business unit with the code; mustExist false: one without ID (-1) when there is none (a purchase order's confirmation answers it BUN003). */
	public BusinessUnit retrieveBusinessUnitFromRequest(String businessUnitCode, boolean mustExist) throws ServerArchipelException, RestPreconditionFailedException {
		// Codes are matched across all business units; no plant narrows the search.
		long id = id("select BUSINESSUNIT_ID from BUSINESSUNIT where CODE = ?", businessUnitCode);
		if (id < 0) {
			if (!mustExist) {
				return new BusinessUnit(-1);
			}
			throw new RestPreconditionFailedException("BUN001", businessUnitCode);
		}
		return load(id, BusinessUnit.class);
	}

	/**
	 * The business unit with the code; customerActivity: the customer must have an activity
	 * (CUSTOMERACTIVITIES) in it (CUS010).
	 */
	public BusinessUnit retrieveBusinessUnitFromRequest(String businessUnitCode, long customerID, boolean mustExist, boolean customerActivity)
			throws ServerArchipelException, RestPreconditionFailedException {
		// The unit check runs first, so an unknown code that must exist raises BUN001 before
		// CUS010 can arise. The activity row is then matched by the customer's ID and the unit's
		// ID.
		BusinessUnit businessUnit = retrieveBusinessUnitFromRequest(businessUnitCode, mustExist);
		if (businessUnit != null && customerActivity
				&& id("select PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID = ?", customerID, businessUnit.getID()) < 0) {
			throw new RestPreconditionFailedException("CUS010");
		}
		return businessUnit;
	}

	/** The employee of the plant with the number; mustExist false: null when there is none. */
	public Employee validateEmployee(Long employeeNumber, long plantID, boolean mustExist) throws ServerArchipelException, RestPreconditionFailedException {
		// A null number counts as not found. It gives null with mustExist false and EMP001 with a
		// null parameter otherwise.
		long id = employeeNumber == null ? -1 : id("select EMPLOYEE_ID from EMPLOYEE where PLANT_ID = ? and EMPLOYEENUMBER = ?", plantID, employeeNumber);
		if (id < 0) {
			if (!mustExist) {
				return null;
			}
			throw new RestPreconditionFailedException("EMP001", employeeNumber);
		}
		return load(id, Employee.class);
	}

	/** The same for an employee number given as text (EMP001 when it is no number). */
	public Employee validateEmployee(String employeeNumber, long plantID, boolean mustExist) throws ServerArchipelException, RestPreconditionFailedException {
		// Blank text counts as no number and follows the null path of the numeric overload.
		if (employeeNumber == null || employeeNumber.isBlank()) {
			return validateEmployee((Long) null, plantID, mustExist);
		}
		try {
			// Surrounding spaces are trimmed first, so " 42 " looks up employee 42. Text such as
			// "4x", or a value beyond the long range, raises NumberFormatException and becomes
			// EMP001 with the text as given.
			return validateEmployee(Long.valueOf(employeeNumber.trim()), plantID, mustExist);
		} catch (NumberFormatException ex) {
			throw new RestPreconditionFailedException("EMP001", employeeNumber);
		}
	}

	/** The employee may not be the employee of another system user (EMP002); the user's own employee passes. */
	public void validateEmployeeForSystemUser(long employeeID, long sysUserID) throws ServerArchipelException, RestPreconditionFailedException {
		// Fails if any system user other than sysUserID is linked to the employee. Example:
		// employee 7 is linked to user 3; a call with sysUserID 3 passes, while a call with 5
		// raises EMP002.
		if (id("select SYSTEMUSER_ID from SYSTEMUSER where EMPLOYEE_ID = ? and SYSTEMUSER_ID <> ?", employeeID, sysUserID) >= 0) {
			// The error carries the employee's number, read with the same ID helper, not the
			// employee's ID.
			throw new RestPreconditionFailedException("EMP002", id("select EMPLOYEENUMBER from EMPLOYEE where EMPLOYEE_ID = ?", employeeID));
		}
	}

	/** The system user with the name, or a new profile (no ID) when there is none. */
	public SysUserProfile validateSystemUser(String userName) throws ServerArchipelException {
		// Names match regardless of case, so "admin" finds "ADMIN".
		long id = id("select SYSTEMUSER_ID from SYSTEMUSER where upper(USERNAME) = upper(?)", userName);
		// An unknown name yields an unsaved profile instead of an error, and callers decide from
		// its ID whether a user must be added.
		return id < 0 ? new SysUserProfile() : load(id, SysUserProfile.class);
	}

	/**
	 * The user group with the name (UGR001 when there is none). Every caller uses the group it gets,
	 * the user group jobs passing false too, so the flag lets no unknown name through.
	 */
	public UserGroup validateUserGroup(String groupName, boolean mustExist) throws ServerArchipelException, RestPreconditionFailedException {
		long id = getUserGroupID(groupName);
		if (id < 0) {
			throw new RestPreconditionFailedException("UGR001", groupName);
		}
		return load(id, UserGroup.class);
	}

	/** The ID of the user group with the name, -1 when there is none. */
	public long getUserGroupID(String groupName) throws ServerArchipelException {
		// Group names are matched exactly, case included, unlike user names in validateSystemUser.
		return id("select USERGROUP_ID from USERGROUP where GROUPNAME = ?", groupName);
	}

	public Language validateLanguage(String languageCode) throws ServerArchipelException, RestPreconditionFailedException {
		// Language codes are matched exactly, and LAN001 carries the code as given.
		long id = id("select LANGUAGE_ID from LANGUAGES where CODE = ?", languageCode);
		if (id < 0) {
			throw new RestPreconditionFailedException("LAN001", languageCode);
		}
		return load(id, Language.class);
	}

	// ---- routes, days, dates and times

	/** The ID of the day with the number (1 Monday ... 7 Sunday). */
	public long validateDay(Long dayNumber) throws ServerArchipelException, RestPreconditionFailedException {
		// A null day number skips the query and raises DAY001 with null.
		long id = dayNumber == null ? -1 : id("select DAY_ID from DAY where DAYNUMBER = ?", dayNumber);
		if (id < 0) {
			throw new RestPreconditionFailedException("DAY001", dayNumber);
		}
		return id;
	}

	/** The route of the plant with the number that drives on the day. */
	public Route validateRoute(long routeNumber, long plantID, long dayID) throws ServerArchipelException, RestPreconditionFailedException {
		// The day is matched by its ID as validateDay returns it, so that call comes first.
		// retrieveRouteFromRequest instead matches the day by number through a join.
		long id = id("select ROUTE_ID from ROUTE where PLANT_ID = ? and ROUTENUMBER = ? and DRIVINGDAY_ID = ?", plantID, routeNumber, dayID);
		if (id < 0) {
			throw new RestPreconditionFailedException("ROU001", routeNumber);
		}
		return load(id, Route.class);
	}

	/** The route of the plant with the number that drives on the day number; mustExist false: null when there is none. */
	public Route retrieveRouteFromRequest(int routeNumber, boolean mustExist, long plantID, int dayNumber) throws ServerArchipelException, RestPreconditionFailedException {
		// The join with DAY lets the caller pass the day number instead of the day's ID.
		long id = id("select R.ROUTE_ID from ROUTE R join DAY D on D.DAY_ID = R.DRIVINGDAY_ID where R.PLANT_ID = ? and R.ROUTENUMBER = ? and D.DAYNUMBER = ?",
				plantID, routeNumber, dayNumber);
		if (id < 0) {
			if (!mustExist) {
				return null;
			}
			throw new RestPreconditionFailedException("ROU001", routeNumber);
		}
		return load(id, Route.class);
	}

	/** The date (day) of the request's date (DAT001 when it is none). */
	public Date validateDate(java.util.Date date) throws RestBadRequestException {
		// Null is the only input refused here, and DAT001 then carries null.
		if (date == null) {
			throw new RestBadRequestException("DAT001", date);
		}
		// Drops the time of day. The value becomes a local date in the JVM's default time zone,
		// then a java.sql.Date at midnight of that day, so requests at 14:30 and at 08:00 of one
		// day give the same date.
		return Date.valueOf(new Date(date.getTime()).toLocalDate());
	}

	/** The date of a yyyyMMdd value (DAT001 when it is none). */
	public Date validateDate(long date) throws RestBadRequestException {
		try {
			// A null result and any runtime exception of the conversion are both reported as
			// DAT001 with the given value.
			Date d = ABSDateUtils.fromLongToDate(date);
			if (d == null) {
				throw new RestBadRequestException("DAT001", date);
			}
			return d;
		} catch (RuntimeException ex) {
			throw new RestBadRequestException("DAT001", date);
		}
	}

	/** The time of a HHmmss value (TIM001 when it is none). */
	public Time validateTime(long time) throws RestBadRequestException {
		// The value is split into pairs of decimal digits. For example, 143015 gives 14 hours, 30
		// minutes and 15 seconds, and 930 gives 0 hours, 9 minutes and 30 seconds.
		int hours = (int) (time / 10000);
		int minutes = (int) (time / 100 % 100);
		int seconds = (int) (time % 100);
		// Refuses negative values and out-of-range parts, such as 246000 (24 hours) or 126000 (60
		// minutes). The hours are not limited by their digit count, so 1000000 reads as 100 hours
		// and is refused too.
		if (time < 0 || hours > 23 || minutes > 59 || seconds > 59) {
			throw new RestBadRequestException("TIM001", time);
		}
		// LocalTime.of range-checks again, but the test above has already rejected every value it
		// would refuse.
		return Time.valueOf(java.time.LocalTime.of(hours, minutes, seconds));
	}

	// ---- products and orders

	public Product retrieveProductFromRequest(String productCode, boolean mustExist, long customerID) throws ServerArchipelException, RestPreconditionFailedException {
		// With no customer ID above 0 and both flags off, only the code is looked up.
		return retrieveProductFromRequest(productCode, mustExist, customerID, false, false);
	}

	/**
	 * The product with the code; customerID above 0: it must be on the customer's product list
	 * (PRO002); active: it must be active (PRO003).
	 */
	public Product retrieveProductFromRequest(String productCode, boolean mustExist, long customerID, boolean onProductList, boolean active)
			throws ServerArchipelException, RestPreconditionFailedException {
		long id = id("select PRODUCT_ID from PRODUCT where CODE = ?", productCode);
		if (id < 0) {
			if (!mustExist) {
				return null;
			}
			throw new RestPreconditionFailedException("PRO001", productCode);
		}
		// Runs when onProductList is set or a customer ID above 0 is given, and raises PRO002 for
		// a product missing from the customer's list.
		if ((onProductList || customerID > 0)
				&& id("select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ?", customerID, id) < 0) {
			throw new RestPreconditionFailedException("PRO002", productCode);
		}
		// A product counts as active unless ACTIVE is 'N'. This check comes after the list check,
		// so a product that fails both reports PRO002.
		if (active && id("select PRODUCT_ID from PRODUCT where PRODUCT_ID = ? and (ACTIVE is null or ACTIVE <> 'N')", id) < 0) {
			throw new RestPreconditionFailedException("PRO003", productCode);
		}
		return load(id, Product.class);
	}

	/** The size with the code; productID above 0: the product must have the size (SIZ002); active: the size must be active. */
	public SizeDefinition validateSizeDefinition(String sizeCode, long productID, boolean mayBeEmpty, boolean active)
			throws ServerArchipelException, RestPreconditionFailedException {
		// Only with mayBeEmpty does an empty or null code give null; otherwise the size is looked
		// up with mustExist true.
		if (mayBeEmpty && (sizeCode == null || sizeCode.isEmpty())) {
			return null;
		}
		return retrieveSizeDefinitionFromRequest(sizeCode, true, active, productID);
	}

	public SizeDefinition retrieveSizeDefinitionFromRequest(String sizeCode, boolean mustExist, boolean active, long productID)
			throws ServerArchipelException, RestPreconditionFailedException {
		// With active set, an inactive size counts as not existing, so it yields null or SIZ001
		// rather than an error of its own.
		long id = id("select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ?" + (active ? " and (ACTIVE is null or ACTIVE <> 'N')" : ""), sizeCode);
		if (id < 0) {
			if (!mustExist) {
				return null;
			}
			throw new RestPreconditionFailedException("SIZ001", sizeCode);
		}
		// Runs only for a product ID above 0, and raises SIZ002 for a size not linked to the
		// product in PRODUCTSIZE.
		if (productID > 0 && id("select SIZEDEFINITION_ID from PRODUCTSIZE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?", productID, id) < 0) {
			throw new RestPreconditionFailedException("SIZ002", sizeCode);
		}
		return load(id, SizeDefinition.class);
	}

	/** The finishing method with the code; mayBeEmpty: none (null) for an empty code, else an empty code is missing (PRD116). */
	public FinishingMethod retrieveFinishingMethodFromRequest(String finishingMethodCode, boolean mustExist, boolean mayBeEmpty)
			throws ServerArchipelException, RestPreconditionFailedException, RestBadRequestException {
		// A code of spaces only counts as empty. A non-blank code is looked up as given, spaces
		// included.
		if (finishingMethodCode == null || finishingMethodCode.trim().isEmpty()) {
			if (mayBeEmpty) {
				return null;
			}
			throw new RestBadRequestException("PRD116");
		}
		long id = id("select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = ?", finishingMethodCode);
		if (id < 0) {
			// With mustExist false, an unknown code gives null, the same result as an empty code
			// with mayBeEmpty.
			if (!mustExist) {
				return null;
			}
			throw new RestPreconditionFailedException("FIN001", finishingMethodCode);
		}
		return load(id, FinishingMethod.class);
	}

	public PackingNote validatePackingNote(long noteNumber) throws ServerArchipelException, RestPreconditionFailedException {
		// An unknown note number raises PNT005, which carries no parameter.
		long id = id("select PACKINGNOTE_ID from PACKINGNOTE where NOTENUMBER = ?", noteNumber);
		if (id < 0) {
			throw new RestPreconditionFailedException("PNT005");
		}
		PackingNote packingNote = load(id, PackingNote.class);
		if (packingNote.getStatus() != null) { // its callers check the status code
			// The note's status reference is replaced by the fully loaded status object.
			packingNote.setStatus(load(packingNote.getStatus().getID(), obvatia.bl.delivery.Status.class));
		}
		return packingNote;
	}

	/** The ID of the transport article with the code (-1 for an empty code). */
	public long validateTransportArticle(String transportArticleCode) throws RestPreconditionFailedException {
		// A null or empty code returns -1 without any query.
		if (transportArticleCode == null || transportArticleCode.isEmpty()) {
			return -1;
		}
		long id;
		try {
			// A database failure of the look-up is logged and answered as TRA001, the same as an
			// unknown code, so ServerArchipelException never leaves this method.
			id = id("select TRANSPORTARTICLE_ID from TRANSPORTARTICLE where CODE = ?", transportArticleCode);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Transport article " + transportArticleCode + " could not be looked up");
			throw new RestPreconditionFailedException("TRA001", transportArticleCode);
		}
		if (id < 0) {
			throw new RestPreconditionFailedException("TRA001", transportArticleCode);
		}
		return id;
	}

	public StockRoom retrieveStockRoomFromRequest(String stockRoomCode) throws ServerArchipelException, RestPreconditionFailedException {
		// Stock room codes are matched without any plant or business unit filter.
		long id = id("select STOCKROOM_ID from STOCKROOM where CODE = ?", stockRoomCode);
		if (id < 0) {
			throw new RestPreconditionFailedException("STR001", stockRoomCode);
		}
		return load(id, StockRoom.class);
	}

	/** The reason code with the code (the type is the kind of transaction it is asked for). */
	public ReasonCode retrieveReasonCodeFromRequest(String reasonCode, int type) throws ServerArchipelException, RestPreconditionFailedException {
		// The look-up matches the code alone; the type only travels with REA001.
		long id = id("select REASONCODE_ID from REASONCODE where CODE = ?", reasonCode);
		if (id < 0) {
			throw new RestPreconditionFailedException("REA001", reasonCode, type);
		}
		return load(id, ReasonCode.class);
	}

	public OrderPriority retrieveOrderPriorityFromRequest(String priorityCode, OrderPriority.OrderType orderType, boolean mustExist)
			throws ServerArchipelException, RestPreconditionFailedException {
		// The order type is matched by the ordinal of OrderPriority.OrderType, so the order of its
		// constants must match the stored ORDERTYPE values, and orderType must not be null.
		long id = id("select ORDERPRIORITY_ID from ORDERPRIORITY where CODE = ? and ORDERTYPE = ?", priorityCode, orderType.ordinal());
		if (id < 0) {
			if (!mustExist) {
				return null;
			}
			throw new RestPreconditionFailedException("ORP001", priorityCode);
		}
		return load(id, OrderPriority.class);
	}

	public QualityGrade retrieveQualityGradeFromRequest(String gradeCode, boolean mustExist) throws ServerArchipelException, RestPreconditionFailedException {
		long id = id("select QUALITYGRADE_ID from QUALITYGRADE where CODE = ?", gradeCode);
		if (id < 0) {
			if (!mustExist) {
				return null;
			}
			throw new RestPreconditionFailedException("QGR001", gradeCode);
		}
		return load(id, QualityGrade.class);
	}

	/** The emblem template of the customer with the code. */
	public EmblemTemplate retrieveEmplemTemplate(String emblemTemplateCode, long customerID) throws ServerArchipelException, RestPreconditionFailedException {
		// Template codes are matched within the customer, so the customer's ID is part of the
		// match.
		long id = id("select EMBLEMTEMPLATE_ID from EMBLEMTEMPLATE where CODE = ? and CUSTOMER_ID = ?", emblemTemplateCode, customerID);
		if (id < 0) {
			throw new RestPreconditionFailedException("EMB001", emblemTemplateCode);
		}
		return load(id, EmblemTemplate.class);
	}

	public ModificationGroup retrieveModificationGroup(String modificationGroupCode) throws ServerArchipelException, RestPreconditionFailedException {
		long id = id("select MODIFICATIONGROUP_ID from MODIFICATIONGROUP where CODE = ?", modificationGroupCode);
		if (id < 0) {
			throw new RestPreconditionFailedException("MOG001", modificationGroupCode);
		}
		return load(id, ModificationGroup.class);
	}

	/** The modification with the code; active: it may not be inactive today. */
	public Modification retrieveModification(String modificationCode, boolean active) throws ServerArchipelException, RestPreconditionFailedException {
		// The date condition and its parameter are added together. With active, the query has two
		// placeholders and gets the code and today's truncated date; without it, one placeholder
		// and the code alone. A modification whose DATEINACTIVE is today already counts as
		// inactive.
		long id = id("select MODIFICATION_ID from MODIFICATION where CODE = ?" + (active ? " and (DATEINACTIVE is null or DATEINACTIVE > ?)" : ""),
				active ? new Object[] { modificationCode, ABSDateUtils.getTruncSysdate() } : new Object[] { modificationCode });
		if (id < 0) {
			throw new RestPreconditionFailedException("MOD001", modificationCode);
		}
		return load(id, Modification.class);
	}

	public Placement retrievePlacement(String placementCode) throws ServerArchipelException, RestPreconditionFailedException {
		long id = id("select PLACEMENT_ID from PLACEMENT where CODE = ?", placementCode);
		if (id < 0) {
			throw new RestPreconditionFailedException("PLM001", placementCode);
		}
		// a placement is its ID (the class has no other field and no persistence of its own)
		return new Placement(id);
	}

	/**
	 * The ID of the season type of the customer's product list line, whose season the code names (-1 for an empty code or a
	 * line without a season type).
	 */
	public long retrieveSeasonTypeID(String seasonCode, boolean isAddMode, long productListPerCustomerID) throws ServerArchipelException, RestPreconditionFailedException {
		// The code only decides whether to look at all. The ID comes from the product list line
		// alone, found by its ID.
		if (seasonCode == null || seasonCode.isEmpty()) {
			return -1;
		}
		return id("select SEASONTYPE_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", productListPerCustomerID);
	}
}
