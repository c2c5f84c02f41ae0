/*
 * Customer-side business service that reads settings and module flags through
 * systemSettingsAndModulesMgr and hands storage to the persistence-delegate fields, one per table
 * family. Its methods cover loading customers (getCustomerInfo and lighter variants), distribution
 * points with their default standard deliveries, cut-off dates and customer activities, target
 * usages, MUA system users and settings, special charges, purchase-order references and ERP-driven
 * child creation. Several methods chain: createPgpcAndCustomerActivities calls
 * createProductGroupPerCustomer and getDateActivitiesCombined, which calls getCutOffDate;
 * createMUASystemUser writes the system-user ID that the MUA setting getters turn back into a user
 * name. Many lookups use -1 for not found, and many failures go to ExceptionHandlerServer instead
 * of being rethrown.
 */
package obvatia.bl.customer;

import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.Stop;
import obvatia.bl.erp.ErpObject;
import obvatia.bl.erp.ErpUtils;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.mua.MUACustomerSettings;
import obvatia.bl.garment.mua.MUASettings;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.billing.PDCustomerBillingComment;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDPlantInvoiceFrequency;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDCluster;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerGeneral;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDPLPCExtraInfo;
import obvatia.dal.customer.PDPlantDeptPerCustAct;
import obvatia.dal.customer.PDPlantDeptPerCustActDept;
import obvatia.dal.customer.PDProductGroupPerCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDTargetUsagePerBudgetUnit;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.erp.PDErp_I_General;
import obvatia.dal.garment.mua.PDMUACustomerSettings;
import obvatia.dal.garment.mua.PDMUASettings;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDBusinessUnitActivities;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProductGroup;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.multiread.VariableServiceShortcutDetails;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.io.Serializable;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * No method in this class assigns the fields below; they are only read, so they must already be
 * set before any method is called.
 */
@Service
public class CustomerService extends GenericService
{

	/**
	 * Persistence delegates: each method here builds or fills a business object and passes it to
	 * one or more of these for loading, creating, storing or removing rows.
	 */
	private PDCustomer pdCustomer;
	private PDDistributionPoint pdDistributionPoint;
	private PDDepartment pdDepartment;
	private PDCustomerActivities pdCustomerActivities;
	private PDStandardDelivery pdStandardDelivery;
	private PDCluster pdCluster;
	private PDEmailSetting pdEmailSetting;
	private PDPlant pdPlant;
	private PDPlantInvoiceFrequency pdPlantInvoiceFrequency;
	private PDNonBusinessDay pdNonBusinessDay;
	private PDTargetUsagePerBudgetUnit pdTargetUsagePerBudgetUnit;
	private PDWEBUser pdWebUser;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDMUASettings pdMUASettings;
	private PDMUACustomerSettings pdMUACustomerSettings;
	private PDUserGroup pdUserGroup;
	private PDSysUserProfile pdSysUserProfile;
	private PDCustomerBillingComment pdCustomerBillingComment;
	private PDBusinessUnitActivities pdBusinessUnitActivities;
	private PDProductGroup pdProductGroup;
	private PDProductGroupPerCustomer pdProductGroupPerCustomer;
	private PDPlantDeptPerCustAct pdPlantDeptPerCustAct;
	private PDPlantDeptPerCustActDept pdPlantDeptPerCustActDept;
	private PDCustomerSpecialCharge pdCustomerSpecialCharge;
	private PDCustomerGeneral pdCustomerGeneral;
	private PDContractsPerCustomer pdContractsPerCustomer;
	private PDContractCustomer pdContractCustomer;
	private PDAddress pdAddress;
	private PDContactPerson pdContactPerson;
	private PDBusinessUnit pdBusinessUnit;
	private PDContract pdContract;
	private PDLanguage pdLanguage;
	private PDPLPCExtraInfo pdPLPCExtraInfo;
	/**
	 * Used for moved-in stops and their original route-control dates when filtering departments by
	 * delivery day.
	 */
	private DeliveryService deliveryService;
	/**
	 * Read only for the company short name in getWOCustomerRelatedID.
	 */
	private DatabaseSettingsCache databaseSettingsCache;
	/**
	 * Source of every integer, string and boolean setting and every module flag checked in this
	 * class.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Sends the plant's password email to emailAddress. Returns 0 once MailSender.sendEmail
	 * returns and 2 after a SendEmailException has been passed to the handler; when the plant does
	 * not have exactly one matching email setting it throws instead of returning.
	 */
	public int sendEmail(String emailAddress, String password, WEBUser wu) throws ServerArchipelException
	{
		MailSender mailSender = new MailSender();
		// Debug output is on whenever the plant's DEBUG_LEVEL setting is anything but 0.
		mailSender.setDebug(systemSettingsAndModulesMgr.getIntSettingValue(wu.getPlant(), "DEBUG_LEVEL") != 0);

		SelectionCriteria sc = new SelectionCriteria();
		// The criteria restrict the email settings to the web user's plant and to document type
		// 4L; the operator codes are passed as SelectionCriteria expects them.
		sc.addCondition("PLANT_ID", 1, wu.getPlant().getID(), 9);
		sc.addCondition("documentType", 1, 4L, 9);

		List<EmailSetting> alEmailSettings = pdEmailSetting.getCollection(sc);

		// Exactly one setting row is required; null, an empty list or two or more rows all go to
		// the else branch and throw.
		if (alEmailSettings != null && alEmailSettings.size() == 1)
		{

			// Empty-string defaults mean a setting that cannot be read leaves the sender with a
			// blank value rather than null; each read has its own try so one failed setting does
			// not stop the others.
			String smtpServerName = "";
			String mailUserName = "";
			String mailUserPass = "";
			try
			{
				smtpServerName = systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "SMTPSERVERNAME");
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting SMTPSERVERNAME");
			}

			try
			{
				mailUserName = systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "MAILUSERNAME");
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERNAME");
			}

			try
			{
				mailUserPass = systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "MAILUSERPASSWORD");
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERPASSWORD");
			}
			// Stays 0 if MAILPORT cannot be read.
			int mailPort = 0;

			try
			{
				mailPort = systemSettingsAndModulesMgr.getIntSettingValue(wu.getPlant(), "MAILPORT");
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILPORT");
			}
			// Unlike the reads above this one is not guarded, so a failure here leaves the method
			// with an exception.
			boolean emailViaSecureSMTPs = systemSettingsAndModulesMgr.getBooleanSettingValue(wu.getPlant(), "EMAILVIASECURESMTPS");

			// Safe to take index 0 because the size check above guarantees a single row.
			EmailSetting emailSetting = alEmailSettings.get(0);

			mailSender.setSmtpServer(smtpServerName);
			mailSender.setMailPort(mailPort);
			mailSender.setUserName(mailUserName);
			mailSender.setPassword(mailUserPass);
			mailSender.setUseSTARTTLS(emailViaSecureSMTPs);

			try
			{
				// The body comes from the setting's template filled with the given password; the
				// sender, subject and SMTP values are all taken from the plant's setting and
				// system settings.
				String bodyMessage = emailSetting.getBodyForPassword(password);
				mailSender.sendEmail(emailAddress, emailSetting.getFromAccount(), emailSetting.getSubject(), bodyMessage);

				return 0;
			}
			catch (SendEmailException see)
			{
				// The error is passed to the handler and, if the handler returns, the caller sees
				// 2 instead of an exception.
				ExceptionHandlerServer.handle(see, "Error sending mail to " + emailAddress);

				return 2;
			}
		}
		else
		{
			// Loading the plant first fills its code, which the error message places between the
			// two resource-bundle texts.
			pdPlant.loadInfo(wu.getPlant());
			throw new ServerArchipelException(getResourceBundle().getString("msgEmail1") + " " + wu.getPlant().getCode() + " "
										+ getResourceBundle().getString("msgEmail2"));
		}
	}

	/**
	 * Writes one invoice frequency to all of the customer's activities. The customer's frequency
	 * is used as is unless its ID is 0 or 200L; in those cases the smallest invoice frequency of
	 * the current session business unit's plant is used, and if the plant has none (-1 remains)
	 * nothing is updated.
	 */
	public void updateInvoiceFrequencyInCustomerActivities(Customer customer) throws ServerArchipelException
	{
		long invFreqID = customer.getInvoiceFrequency().getID();
		// Example: a customer frequency ID of 200 triggers the plant lookup; if it returns a
		// frequency with ID 12, all activities get 12; if it returns null, no update happens.
		if (invFreqID == 0 || invFreqID == 200L)
		{
			invFreqID = -1;
			InvoiceFrequency invFreq = pdPlantInvoiceFrequency.getSmallestInvoiceFrequencyForPlant(getSession().getCurrentBusinessUnit().getPlant().getID());
			if (invFreq != null) invFreqID = invFreq.getID();
		}

		if(invFreqID != -1)
			pdCustomerActivities.updateInvoiceFrequencyForCustomer(customer.getID(), invFreqID);

	}

	/**
	 * The long date is converted to a java.sql.Date before the delegate check, so callers pass
	 * dates in the ABSDateUtils long encoding.
	 */
	public boolean isCustomerDeliveredOnDate(long customerID, long ldate) throws ServerArchipelException
	{
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdCustomer.isCustomerDeliveredOnDate(customerID, date);
	}

	/**
	 * Returns a cut-off date in the ABSDateUtils long encoding. With activities for the customer,
	 * business unit and frequency, the first activity's cut-off date is used (ordered by cut-off
	 * date when orderByCutOffDate is set); without them, invoice-per-activity customers get a
	 * default computed from today, and all others get the encoding of a null date.
	 */
	public long getCutOffDate(long customerID, long invBusinessUnitID,
			Boolean separateInvoice, InvoiceFrequency frequency, boolean hasInvoicePerActivity, boolean orderByCutOffDate) throws ServerArchipelException
	{
		// The customer's default frequency is only loaded when no frequency is passed, so
		// frequencyCust is null whenever frequency is set.
		InvoiceFrequency frequencyCust = frequency == null ? pdCustomer.getCustomerDefaultFrequency(customerID) : null;
		long frequencyCustID = frequencyCust == null ? -1 : frequencyCust.getID();
		// Resolves to the passed frequency, else the customer default, else -1 when neither
		// exists.
		long frequencyID = frequency == null ? frequencyCustID : frequency.getID();
		List<CustomerActivities> al = pdCustomerActivities.getAllActivitiesInvoicedByBU(customerID, invBusinessUnitID, separateInvoice, -1, frequencyID, orderByCutOffDate);
		if (al == null || al.isEmpty())
		{
			try
			{
				// All three conditions are needed; a -1 frequency or customer skips the default
				// computation and falls to the null-date return.
				if(hasInvoicePerActivity && frequencyID != -1 && customerID != -1)
				{
					// A financial-year start of 1 is treated as non-cluster; any other value marks
					// the cluster as having its own financial year.
					int clusterFinacialYearStart = pdCluster.getClusterFinancialYearStart(customerID, frequencyID);
					boolean clusterFinancial = clusterFinacialYearStart != 1;
					int custFrequencyNumber = frequencyCust != null ? frequencyCust.getInvoiceFrequencyNumber() : 0;
					// The default is computed from today with the passed frequency's number (or
					// the customer default's, else 0), then moved back one day before conversion.
					return ABSDateUtils.fromDateToLong(ABSDateUtils.getDatePlusDays(InvoiceFrequency.getDefaultCutOffDateForInvoicePerActivity(java.sql.Date.valueOf(LocalDate.now()),
							frequency != null ? frequency.getInvoiceFrequencyNumber() : custFrequencyNumber, clusterFinancial, clusterFinacialYearStart), -1));
				}
					return ABSDateUtils.fromDateToLong(null);
			}
			catch (Exception e)
			{
				// Any failure in the default computation is handed to the handler; if it returns,
				// the list is still empty and the method ends with the null-date encoding below.
				ExceptionHandlerServer.handle(e);
			}
		}

		// Reached for non-empty lists, and also when the handler above returns after an exception.
		if(al != null && !al.isEmpty())
			return ABSDateUtils.fromDateToLong(al.get(0).getCutOffDate());
		return ABSDateUtils.fromDateToLong(null);
	}

	/**
	 * Creates a distribution point plus one default standard delivery for it and returns the ID
	 * from the create call. With the BUDGETPROTECTION module, a point without budget protection
	 * inherits it from its customer through BudgetProtectionHelper before being stored.
	 */
	public long addDistributionPoint(PersistentObject obj, boolean correctShortages, boolean correctOverDeliveries, TransportArticle transportArticle,
 int linenReduction)
			throws ServerArchipelException
	{
		DistributionPoint dip = (DistributionPoint) obj;
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION))
		{
			if(dip.getDistribPointBgProtection()==null)
			{
				dip.setDistributionPointBgProtection(Main.getBean(BudgetProtectionHelper.class).getDistribPointBGProtectionFromCustomer(dip));
			}
		}
		// The point is created before the standard delivery, which refers to it through
		// setDistributionPoint.
		long id = pdDistributionPoint.create(dip);

		// The standard delivery gets no plant department, sequence 1, one transport article, no
		// last packing date and an empty truck load position; sterile delivery and clean return
		// come from system settings, the correction flags and linen reduction from the caller.
		StandardDelivery sd = new StandardDelivery();
		sd.setDistributionPoint(dip);
		sd.setPlantDepartment(null);
		sd.setTransportArticle(transportArticle);
		sd.setSequenceNumber((byte) 1);
		sd.setDeliverSterile(systemSettingsAndModulesMgr.getBooleanSettingValue("DEFAULTDELIVERSTERILE"));
		sd.setCleanReturn(systemSettingsAndModulesMgr.getBooleanSettingValue("DEFAULTCLEANRETURN"));
		sd.setGeneratingZeroLines(false);
		sd.setNumberOfTransportArticles((byte) 1);
		sd.setLastPackingDate(null);
		sd.setCorrectShortages(correctShortages);
		sd.setCorrectOverDeliveries(correctOverDeliveries);
		sd.setTruckLoadPosition("");
		sd.setLinenReduction(linenReduction);
		pdStandardDelivery.create(sd);

		// A positive transfer ID means the point came through an ERP transfer; its transfer record
		// is then updated through ErpUtils with the value 1.
		if (dip.getTransferId() > 0)
		{
			ErpUtils erpUtils = Main.getBean(ErpUtils.class);
			erpUtils.updateSuccessfullyTransferredObject(dip.getTransferId(), 1);
		}

		return id;
	}

	/**
	 * Collects the distribution points of all departments of a customer. A delivery date (non-null
	 * after conversion) limits departments to active ones delivered on that weekday or on the
	 * original day of a stop moved in to that date; without a date all departments are used. Each
	 * point gets its Department set, and the result is sorted by combined transportation number.
	 */
	public List<DistributionPoint> getAllDistributionPointsPerCustomer(long customerID, boolean onlyActive, long deliveryDateLong) throws ServerArchipelException
	{
		java.sql.Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateLong);

		List<DistributionPoint> dPoints = new ArrayList<DistributionPoint>();

		// The date both switches the department query to active departments only and enables the
		// delivery-day filter in the loop.
		boolean onlyActiveDep = deliveryDate != null;

		List<Department> departments = pdDepartment.getInfoCollection(customerID, onlyActiveDep);
		Iterator<Department> it = departments.iterator();
		List<obvatia.bl.billing.Stop> movedInStops = new ArrayList<>();

		if (onlyActiveDep)
		{
			// Moved-in stops are loaded once, before the loop, and reused for every department.
			movedInStops = this.deliveryService.getMovedInStopsForCustomerAndDate(customerID, deliveryDate);
		}
		while (it.hasNext())
		{
			Department dep = it.next();

			if (onlyActiveDep)
			{
				//is not a regular delivery day and not being moved in
				if (!dep.isDeliveredOn(ABSDateUtils.getABSDayOfWeek(deliveryDate))
						&& (movedInStops.isEmpty() || !isDepartmentDeliveredOnAnyStop(dep, movedInStops)))
					continue;
			}

			// onlyActive filters the points themselves, independently of the department filter
			// above.
			List<DistributionPoint> PointsPerDep = pdDistributionPoint.loadAll(dep.getID(), onlyActive);
			if (PointsPerDep != null)
			{
				// Attaching the loaded Department lets callers read it from each point without
				// another load.
				for(DistributionPoint dp : PointsPerDep) {
					dp.setDepartment(dep);
				}

				dPoints.addAll(PointsPerDep);
			}
		}
		// List.sort is stable, so points with equal combined transportation numbers keep their
		// department order.
		dPoints.sort(new MyDistributionPointComparator());

		return dPoints;
	} //end getAllDistributionPointsPerCustomer()

	/**
	 * Orders distribution points ascending by combined transportation number; it is raw-typed, so
	 * the casts below fail for anything that is not a DistributionPoint.
	 */
	protected static class MyDistributionPointComparator  implements Comparator, Serializable
	{
		public int compare(Object o1, Object o2)
		{
			DistributionPoint dp1 = (DistributionPoint) o1;
			DistributionPoint dp2 = (DistributionPoint) o2;

			return this.compare(dp1.getCombinedTransportationNr(), dp2.getCombinedTransportationNr());
		}

		/**
		 * Compares without subtraction, so extreme values cannot overflow; compare(3, 7) returns
		 * -1, compare(7, 3) returns 1.
		 */
		public int compare(int v1, int v2)
		{
			if (v1 == v2) return 0;
			return v1 < v2 ? -1 : 1;
		}
	}

	/**
	 * Searches forward from the day after startingDate, which itself is never returned. The first
	 * garment delivery day within 7 days wins, then the first linen day within 7 days, then the
	 * first of the next 30 days whose close status is 0 or 3. Example: with garments on day +4 and
	 * linen on day +1, the garment day +4 is returned because the garment loop runs first.
	 */
	public java.sql.Date getNextDeliveryDateForCustomer(long customerID, java.sql.Date startingDate) throws ServerArchipelException
	{
	  java.sql.Date deliveryDate = null;
	  // The full customer is loaded so its delivery-day checks can run in memory.
	  Customer customer = (Customer)genericLoad(customerID, Customer.class);

	  // Get next garment date.
	  for (int i = 0; i < 7; i++)
	  {
		  deliveryDate = ABSDateUtils.getDatePlusDays(startingDate, (i + 1));
		  if (customer.isDeliveredGarmOnDate(deliveryDate)) return deliveryDate;
	  }

	  // Get next linen date.
	  for (int i = 0; i < 7; i++)
	  {
		  deliveryDate = ABSDateUtils.getDatePlusDays(startingDate, (i + 1));
		  if (customer.isDeliveredLinenOnDate(deliveryDate)) return deliveryDate;
	  }

	  // Check if NO or INVOICE DAY is defined. If not, return first day possible.
	  for (int i=0; i< 30; i++)
	  {
		  deliveryDate = ABSDateUtils.getDatePlusDays(startingDate, (i + 1));
		  // One delegate query per candidate day, up to 30.
		  int status = pdNonBusinessDay.getCloseStatusForCustomer(customerID, deliveryDate);

		  if (status == 0 || status == 3) return deliveryDate;
	  }
	  // If no day qualified, this is startingDate plus 30 days, the last date tried.
	  return deliveryDate;
	} //end getNextDeliveryDateForCustomer()

	/**
	 * Loads target usages per budget unit through one criteria query, then, when validAtDate is
	 * set, appends the active standard delivery lines for the same filters. With a positive web
	 * user and customer, both parts are restricted to the departments that web user has for that
	 * customer.
	 */
	public List<TargetUsagePerBudgetUnit> getTargetUsagePerBudgetUnit(java.sql.Date startDate, java.sql.Date validAtDate, long departmentID,
			long budgetUnitID, long webUserLanguageId, long plantLanguageId, long productID, long sizeDefID, long finishingMethodID, long webUser, long customer, boolean fromWeb, boolean showLongDesc) throws ServerArchipelException
	{
		SelectionCriteria sc = new SelectionCriteria();
		List<TargetUsagePerBudgetUnit> list = null;
		List<Department> depList = null;
		List<Long> depIDs = new ArrayList<>();
		// Both IDs must be positive; otherwise no web-user department restriction is built and
		// depIDs stays empty.
		if(webUser > 0 && customer > 0)
		{
			depList = pdWebUser.getAllDepartmentsForWEBUserAndCustomer(webUser, customer);
			depIDs = depList.stream().map(PersistentObject::getID).collect(Collectors.toList());
			// When the web user has no departments for the customer, no department condition is
			// added.
			if(!depIDs.isEmpty())
				sc.addCondition("tubu.department_link_id", 17, depIDs, 9);
		}
		// A positive department ID selects by department; otherwise the product, size definition
		// and finishing method IDs are added as conditions with whatever values were passed.
		if (departmentID > 0L)
		{
			sc.addCondition("tubu.department_link_id", 1, departmentID, 9);
		}
		else
		{
			sc.addCondition("tubu.product_id", 1, productID, 9);
			sc.addCondition("tubu.sizedefinition_id", 1, sizeDefID, 9);
			sc.addCondition("tubu.finishongmethod_id", 1, finishingMethodID, 9);
		}

		// The start date is compared with validAtDate on one side and the end date on the other,
		// so only rows valid on that day are selected.
		if (validAtDate != null)
		{
			sc.addCondition("tubu.startdate", 5, validAtDate, 9);
			sc.addCondition("tubu.enddate", 4, validAtDate, 9);
		}

		sc.addCondition("tubu.budgetunit_id", 1, budgetUnitID, 9);

		list = pdTargetUsagePerBudgetUnit.getCollectionInfo(sc, webUserLanguageId, plantLanguageId);

		if (validAtDate != null)
		{
			// These lines come from a separate delegate call with the raw parameters, not from the
			// criteria, so the department restriction must be applied to them here.
			ArrayList<TargetUsagePerBudgetUnit> activeStandardDeliveryLines = pdTargetUsagePerBudgetUnit.getActiveStandardDeliveryLinesForInsert(startDate, validAtDate,
					departmentID, budgetUnitID, webUserLanguageId, plantLanguageId, productID, sizeDefID, finishingMethodID, customer, fromWeb, showLongDesc);

			if (activeStandardDeliveryLines != null)
			{
				// Only lines whose department is one of the web user's departments are appended;
				// without a restriction all lines are appended.
				if(!depIDs.isEmpty())
				{
					for(TargetUsagePerBudgetUnit iter : activeStandardDeliveryLines)
					{
						if(depIDs.contains(iter.getDepartment().getID()))
							list.add(iter);
					}
				}
				else
					list.addAll(activeStandardDeliveryLines);
			}
		}
		return list;
	}

	/**
	 * Syncs a list of target usages: an existing row (ID > 0) is stored when it has a target usage
	 * and removed when the usage is null; a new row is created only when it has a usage. Example:
	 * IDs 5 (usage 10), 6 (null) and 0 (usage 3) lead to store 5, remove 6, create the new one; a
	 * new row with null usage is skipped.
	 */
	public void updateTargetUsagesPerBudgetUnit(List<TargetUsagePerBudgetUnit> list) throws ServerArchipelException
	{
		for (TargetUsagePerBudgetUnit tubu : list)
			if (tubu.getID() > 0)
			{
				if (tubu.getTargetUsage() != null)
					pdTargetUsagePerBudgetUnit.store(tubu);
				else
					pdTargetUsagePerBudgetUnit.remove(tubu.getID());
			}
			else if (tubu.getTargetUsage() != null)
				pdTargetUsagePerBudgetUnit.create(tubu);

	}

	/**
	 * Returns the web users matching the criteria unchanged; for each one with a converted
	 * password that belongs to the plant of the session's current business unit, that converted
	 * password is written back through the delegate.
	 */
	public List<WEBUser> getWebUsersAndUpdateConvertedPassword(SelectionCriteria sc) throws ServerArchipelException
	{
		List<WEBUser> webUsersList = pdWebUser.getCollection(sc);

		for (WEBUser w : webUsersList)
		{
			if (w.getConvertedPassword() != null && getSession().getCurrentBusinessUnit().getPlant().getID() == w.getPlant().getID())
				pdWebUser.updatePasswordForConvertedWebUser(w.getID(), w.getConvertedPassword());
		}

		return webUsersList;
	}

	/**
	 * True only with the BUDGETCONTROL module present and a module value other than REALLOCATE,
	 * compared ignoring case; a null module value also yields true.
	 */
	public boolean hasBudgetControlModuleNoReallocate()
	{
		boolean useBudgetControl = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETCONTROL);
		if (!useBudgetControl) return false;
		String moduleValue = systemSettingsAndModulesMgr.getModuleValue(ABSModules.BUDGETCONTROL);
		return (!"REALLOCATE".equalsIgnoreCase(moduleValue));
	}

	public boolean hasInvoicePerActivity()
	{
		return systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICEPERACTIVITY);
	}

	/**
	 * gets for this customer the selfCustomerID (==< customer/product/size/fm combination oder 'NOT CUST RELATED') for the
	 * WorkOrder to be shown.
	 * @param cust
	 * @param productID
	 * @param sizeDefinitionID
	 * @param finishingMethodID
	 * @return
	 * @throws ServerArchipelException
	 */
	public long getWOCustomerRelatedID(Customer cust, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		// Returns -1 unless the first active product list entry for the product, size and
		// finishing method is customer related and related-customer info exists. Then the
		// customer's own ID is the default, replaced by the related, common or other customer's ID
		// depending on the related value copied from that info. Example: related value 2 with info
		// for the same customer keeps the own ID.
		boolean custRelated = false;
		long relatedCustomerID = -1;
		// The -1 is passed through to the delegate as given.
		ProductListPerCustomer plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer(cust.getID(), productID, -1, sizeDefinitionID, finishingMethodID);

		if (plpc != null) custRelated = plpc.isCustomerRelated();

		if (custRelated)
		{
			// The related value copied onto cust stays on the caller's object after the method
			// returns.
			Customer cc = pdCustomer.getCustomerRelatedInfo(cust.getID(), false);
			if (cc != null)
			{
				cust.setCustomerRelated(cc.getCustomerRelated());
				relatedCustomerID = cust.getID();
				if (cust.getCustomerRelated() == 2 && cc.getID() != cust.getID()) relatedCustomerID = cc.getID(); //head office
				if (cust.getCustomerRelated() == 3) relatedCustomerID = cc.getID(); //own purchase group customer
				if (cust.getCustomerRelated() == 4) {
					// The common customer is used only with the BDE or BUSINESSINTELLIGENCE
					// module, or when the company short name matches CustomerCode.AMM's code
					// ignoring case; otherwise the own ID stays.
					boolean allowCommonCustomer = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE) || systemSettingsAndModulesMgr.hasModule(ABSModules.BUSINESSINTELLIGENCE)
							|| CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
					if (allowCommonCustomer && cust.getCommonCustomer() != null) {
						relatedCustomerID = cust.getCommonCustomer().getID(); //common purchase group customer
					}
				}
				// Without an other customer set, value 5 keeps the own ID.
				if (cust.getCustomerRelated() == 5 && cust.getOtherCustomer() != null) relatedCustomerID = cust.getOtherCustomer().getID(); //other purchase group customer
			}
		}

		return relatedCustomerID;
	}

	/**
	 * True as soon as one moved stop's original route-control date falls on a weekday the
	 * department is delivered; null or empty stop lists give false.
	 */
	public boolean isDepartmentDeliveredOnAnyStop(Department dep, List<obvatia.bl.billing.Stop> movedInStops) throws ServerArchipelException
	{
		if (movedInStops == null) return false;

		for (obvatia.bl.billing.Stop s : movedInStops) {
			java.sql.Date originalStopDeliveryDate = deliveryService.getRouteControlDateFromMovedStop(s);
			if (dep.isDeliveredOn(ABSDateUtils.getABSDayOfWeek(originalStopDeliveryDate))) return true;
		}

		return false;
	}

	/**
	 * create MUA user for Customer
	 * @param customerID
	 * @throws obvatia.exceptions.ServerArchipelException
	 */
	public void createMUASystemUser(long customerID) throws ServerArchipelException
	{
		// Creates a MUA system user for a customer unless the customer already has the system-user
		// MUA setting, so repeated calls do nothing once that setting exists. Otherwise it ensures
		// the MUA user group, finds or creates a user named MUA plus the customer number, and
		// stores that user's ID as the customer's setting value.
		long muaSysUserSettingID = pdMUASettings.getSysUserNameMUASettingID();
		SysUserProfile user = null;

		if (!pdMUACustomerSettings.existsMUACustomerSettingsForCustomer(muaSysUserSettingID, customerID))
		{
			long userGroupID = pdUserGroup.getUserGroupIDForMUA();
			UserGroup userGroup = new UserGroup(userGroupID);
			// An ID of 0 means no MUA group was found, so one is created and its new ID is set on
			// the object used for the user.
			if (userGroupID == 0)
			{
				userGroup.setActive(true);
				userGroup.setGroupName("MYUNIFORMASSISTANT");
				userGroup.setDescription("MYUNIFORMASSISTANT");
				userGroup.setID(pdUserGroup.create(userGroup));
			}

			Customer cust = new Customer(customerID);
			pdCustomer.loadCustomerMUAInfo(cust);
			// Example: customer number 1234 gives the user name MUA1234, the same form
			// getMUACustomerNumberByID builds.
			String userName = "MUA"+cust.getNumber();
			try
			{
				// findSysUser throwing InvalidSysUserException is taken as no such user, and the
				// catch creates one in the MUA group with the customer's language and no employee.
				user = pdSysUserProfile.findSysUser(userName, "", true);
			}
			catch (InvalidSysUserException ex)
			{
				user = new SysUserProfile();
				user.setUserGroup(userGroup);
				user.setName(userName);
				user.setFullName("MUA"+cust.getName());
				user.setLanguage(cust.getLanguage());
				user.setActive(true);
				user.setEmployee(null);
				user.setID(pdSysUserProfile.create(user));
			}

			MUACustomerSettings muaCustomerSettings = new MUACustomerSettings();
			muaCustomerSettings.setCustomerId(customerID);
			muaCustomerSettings.setMuaSettingsId(muaSysUserSettingID);
			// The user ID is stored as text; getMUASettingsForCustomer and getMUACustomerSetting
			// parse it back with Long.parseLong.
			muaCustomerSettings.setSettingValue(String.valueOf(user.getID()));
			pdMUACustomerSettings.create(muaCustomerSettings);
		}
	}


	@SuppressWarnings("unchecked")
	public void autoCreateCustChildObjects(Customer customer) throws ServerArchipelException
	{

		// Every ERP object kind is tried in turn; kinds that map to no class are skipped inside
		// autocreateChild.
		for(ErpObject.ERPOBJECTTOUPD o : ErpObject.ERPOBJECTTOUPD.values())
		{
			autocreateChild(ErpObject.ERPOBJECTTOUPD.getClassForObject(o), o.getValue(), customer);
		}
	}

	/**
	 * For one ERP object class, loads the ABS objects derived from the customer's ERP rows and
	 * creates each non-null one, adding a standard delivery for distribution points. Objects with
	 * a positive transfer ID have their transfer marked with val and the delegate's info.
	 */
	private <T extends PersistentObject, U extends PersistentObject> void autocreateChild(Class<? extends ErpObject> erpClass, int val, Customer customer) throws ServerArchipelException
	{
		if(erpClass== null) return;

			  ErpUtils erpUtils = Main.getBean(ErpUtils.class);
			  PDErp_I_General<? extends ErpObject> pdErpTable = (PDErp_I_General<? extends ErpObject>) PersistenceDelegate.getPersistenceDelegateByPO(erpClass);
			  ArrayList<U> objects = pdErpTable.getAbsObjectsForErpObjects(customer);
			  if (objects != null && !objects.isEmpty())
			  {
				  objects.forEach(d -> {
					  if (d != null)
					  {
						  try
						  {
							  // DialogFlexFields objects are not created but still have their
							  // transfer marked below.
							  if(!(d instanceof DialogFlexFields))
							  {
								  genericCreate(d);

								  if(d instanceof DistributionPoint)
									  pdStandardDelivery.createStandarDeliveryForDP((DistributionPoint)d);

							  }
							  if (d.getTransferId() > 0)
							  {
								  erpUtils.updateSuccessfullyTransferredObject(d.getTransferId(), val, pdErpTable.getInfo(d));
							  }
						  }
						  catch (ServerArchipelException e)
						  {
							  // Only logged, so one failing object does not stop the rest of the
							  // list.
							  ExceptionHandlerServer.handleWithLogOnly(e, "");
						  }
					  }
				  });
			  }
	}

	/**
	 * Upsert of a billing comment: stored when a comment with this ID and type exists, created
	 * otherwise.
	 */
	public void enforceCustomerBillingComment(CustomerBillingComment cbc) throws ServerArchipelException
	{
		boolean existsCustomerBillingComment = pdCustomerBillingComment.checkIfCustomerBillingCommentExists(cbc.getID(), cbc.getType());
		if(existsCustomerBillingComment)
		{
					pdCustomerBillingComment.store(cbc);
				}
				else
				{
					pdCustomerBillingComment.create(cbc);
				}
			}


	/**
	 * Ensures the product group is linked to the customer, then creates a customer activity for
	 * the group's activity if the customer has none yet and the default business unit offers it.
	 * Every exception in this part, including the two thrown here, goes to
	 * ExceptionHandlerServer.handle.
	 */
	public void createPgpcAndCustomerActivities(Product product, Customer customer) throws ServerArchipelException
	{
		createProductGroupPerCustomer(product, customer);

		long newActivityID = -1;
		boolean hasInvoicePerActivity = false;
		boolean hasBM2Excess = false;
		hasInvoicePerActivity = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICEPERACTIVITY);
		hasBM2Excess = systemSettingsAndModulesMgr.hasModule(ABSModules.BM2EXCESS);
		try
		{
			if (product.getProductGroup().getActivity() == null)
			{
				// When the group object carries no activity, the activity ID is read from the
				// PRODUCTGROUP table by group ID.
				newActivityID = HelperService.getIDByCode("PRODUCTGROUP", "PRODUCTGROUP_ID", "ACTIVITY_ID", product.getProductGroup().getID());
			}
			else
			{
				newActivityID = product.getProductGroup().getActivity().getID();
			}

			// -1 means the customer has no invoicing business unit for this activity yet; any
			// other value means it already exists and nothing is created.
			if (pdCustomerActivities.getInvoiceBUForActivity(customer.getID(), newActivityID) == -1)
			{
				if (pdBusinessUnitActivities.existsBUActivityForBUandActivity(customer.getDefaultBU().getID(), newActivityID))
				{
					CustomerActivities cua = new CustomerActivities();
					cua.setActivity(new Activity(newActivityID));
					cua.setCustomer(customer);
					cua.setProcessBusinessUnit(new BusinessUnit(customer.getDefaultBU().getID()));

					List cutOffDateAndInvoicingBU = null;

					if (customer.isDirectInvAllServices())
					{
						// The returned list holds the cut-off date at index 0 and the invoicing
						// business unit ID as a Long at index 1, as the casts here and in
						// getDateActivitiesCombined rely on.
						cutOffDateAndInvoicingBU = pdCustomerActivities.getCutOffDateAndInvoicingBU(customer.getID());
					}

					if (cutOffDateAndInvoicingBU != null)
					{
						cua.setInvoiceBusinessUnit(new BusinessUnit(((Long) cutOffDateAndInvoicingBU.get(1)).longValue()));
					}
					else
					{
						// Used when the customer is not direct-invoiced for all services or no
						// existing activity data was found.
						cua.setInvoiceBusinessUnit(new BusinessUnit(customer.getDefaultInvoiceBU().getID()));
					}

					cua.setFinalInvoiceCreated(false);

					InvoiceFrequency  invoiceFreq = pdCustomer.getCustomerDefaultFrequency(customer.getID());

					// A customer without a default invoice frequency gets no activity; this
					// exception lands in the catch below.
					if(invoiceFreq == null)
						throw new ServerArchipelException("Invoice Frequency of Customer Activity related must be not null!", "");

					cua.setInvoiceFrequency(invoiceFreq);

					// The cut-off date depends on the same list and frequency, so it is computed
					// after both are known.
					Date dateActivitiesCombined = getDateActivitiesCombined(customer, hasInvoicePerActivity, hasBM2Excess, cutOffDateAndInvoicingBU, invoiceFreq);
					cua.setCutOffDate(dateActivitiesCombined);

					genericCreate(cua);
				}
				else
				{
					throw new ServerArchipelException(getResourceBundle().getString("msgNoBusinessunitActivity"));
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Picks the cut-off date for a new customer activity. Direct-invoiced customers reuse the
	 * cut-off date from the list, else the day before the active date. Others start from
	 * getCutOffDate for the default invoice business unit; the first activity on that unit under
	 * invoice-per-activity gets the default invoice-per-activity date, and a still-null date falls
	 * back to the day before the active date, or, for BM2EXCESS with a non-zero rent period, the
	 * month-end date of one month before the active date.
	 */
	protected Date getDateActivitiesCombined(Customer customer, boolean hasInvoicePerActivity, boolean hasBM2Excess, List cutOffDateAndInvoicingBU,
			InvoiceFrequency invoiceFreq) throws ServerArchipelException
	{
		Date dateActivitiesCombined = null;
		if (customer.isDirectInvAllServices())
		{
			if (cutOffDateAndInvoicingBU != null) dateActivitiesCombined = (Date) cutOffDateAndInvoicingBU.get(0);
			else
			{
				dateActivitiesCombined = ABSDateUtils.getDatePlusDays(customer.getDateActive(), -1);
			}
		}
		else
		{
			dateActivitiesCombined = ABSDateUtils.fromLongToDate(getCutOffDate(customer.getID(), customer.getDefaultInvoiceBU().getID(), false, invoiceFreq,
					hasInvoicePerActivity, false));

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer_id", 1, customer.getID(), 9);
			sc.addCondition("invoicebusinessunit", 1, customer.getDefaultInvoiceBU().getID(), 9);
			List<CustomerActivities> data = genericGetAll(sc, CustomerActivities.class);

			// data.isEmpty() limits this branch to the customer's first activity on its default
			// invoice business unit.
			if (hasInvoicePerActivity && invoiceFreq.getID() != -1 && data.isEmpty())
			{
				int clusterFinacialYearStart = pdCluster.getClusterFinancialYearStart(customer.getID(), invoiceFreq.getID());
				boolean clusterFinancial = clusterFinacialYearStart != 1;
				dateActivitiesCombined = InvoiceFrequency.getDefaultCutOffDateForInvoicePerActivity(dateActivitiesCombined,
						invoiceFreq.getInvoiceFrequencyNumber(), clusterFinancial, clusterFinacialYearStart);
			}
			else if(dateActivitiesCombined == null)
			{
				if(hasBM2Excess && (customer.getRentPeriod()!=0))
					dateActivitiesCombined = ABSDateUtils.getLastMonthDate(ABSDateUtils.getDatePlusMonths(customer.getDateActive(), -1));
				else
					dateActivitiesCombined = ABSDateUtils.getDatePlusDays(customer.getDateActive(), -1);
			}
		}
		return dateActivitiesCombined;
	}

	protected void createProductGroupPerCustomer(Product product, Customer customer) throws ServerArchipelException
	{
		// When the product has no group, the group is loaded and also set on the caller's product.
		ProductGroup newPG = product.getProductGroup() != null ? product.getProductGroup() : null;
		if (newPG == null)
		{
			product.setProductGroup(pdProductGroup.getProductGroupInfoForProduct(product.getID()));
			newPG = product.getProductGroup();
		}

		try
		{
			// The link is created active only when none exists, so repeated calls create no
			// duplicates; failures go to the handler.
			if (!pdProductGroupPerCustomer.existsProductGroupPerCustomer(newPG.getID(), customer.getID()))
			{
				ProductGroupPerCustomer productGroupPerCustomer = new ProductGroupPerCustomer();
				productGroupPerCustomer.setProductGroup(newPG);
				productGroupPerCustomer.setCustomer(customer);
				productGroupPerCustomer.setActive(true);
				genericCreate(productGroupPerCustomer);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Method to create/store MUA Customer Settings
	 * @param customerID
	 * @param muaSetting
	 * @throws obvatia.exceptions.ServerArchipelException
	 */
	protected void createOrStoreMUACustomerSetting(long customerID, MUASettings muaSetting) throws ServerArchipelException
	{
		// Upsert of one MUA customer setting with the setting's current value; for an existing one
		// the stored row's ID is looked up first so storeInfo updates that row.
		boolean existsMUACustomerSetting = pdMUACustomerSettings.existsMUACustomerSettingsForCustomer(muaSetting.getID(), customerID);
		MUACustomerSettings mcs = new MUACustomerSettings();
		mcs.setMuaSettingsId(muaSetting.getID());
		mcs.setCustomerId(customerID);
		mcs.setMuaSettingsId(muaSetting.getID());
		mcs.setSettingValue(muaSetting.getValue());
		if (existsMUACustomerSetting)
		{
			long mcsID = pdMUACustomerSettings.getMUACustomerSettingID(customerID, muaSetting.getID());
			mcs.setID(mcsID);
			pdMUACustomerSettings.storeInfo(mcs);
		}
		else
		{
			pdMUACustomerSettings.createInfo(mcs);
		}
	}

	private boolean isSystemUserNameMUASetting(MUASettings ms) {
		return "SYSTEMUSERNAME".equals(ms.getName());
	}

	private String getSystemUserNameByID(long sysUserID) throws ServerArchipelException{
		return HelperService.getObjectByCode("SYSTEMUSER", "USERNAME", 1, new String[] { "SYSTEMUSER_ID" }, new Object[] { sysUserID}, String.class);
	}

	/**
	 * Returns all MUA settings of the customer, with the SYSTEMUSERNAME value turned from the
	 * stored system-user ID into the user name. Without a stored ID the name MUA plus customer
	 * number is shown, the name createMUASystemUser would give. Only the first such setting is
	 * changed.
	 */
	protected List<MUASettings> getMUASettingsForCustomer(long customerID) throws ServerArchipelException {
		List<MUASettings> muaSettings = pdMUACustomerSettings.getMUASettingsForCustomer(customerID);

		for (MUASettings ms : muaSettings ) {
			if (isSystemUserNameMUASetting(ms)) {
				String muaSystemUsername;
				if (ms.getValue() != null) {
					muaSystemUsername = getSystemUserNameByID(Long.parseLong(ms.getValue()));
				} else {
					muaSystemUsername = getMUACustomerNumberByID(customerID);
				}
				ms.setValue(muaSystemUsername);
				break;
			}
		}
		return muaSettings;
	}

	/**
	 * Single-setting form of the same translation; the delegate must return a setting, as its name
	 * is read at once.
	 */
	protected MUASettings getMUACustomerSetting(long customerID, long muaSettingID) throws ServerArchipelException {
		MUASettings ms = pdMUACustomerSettings.getMUACustomerSetting(customerID, muaSettingID);
		if (isSystemUserNameMUASetting(ms)) {
			if (ms.getValue() != null) {
				ms.setValue(getSystemUserNameByID(Long.parseLong(ms.getValue())));
			} else {
				ms.setValue(getMUACustomerNumberByID(customerID));
			}
		}
		return ms;
	}

	/**
	 * Example: customer number 1234 gives MUA1234.
	 */
	private String getMUACustomerNumberByID(long customerID) throws ServerArchipelException {
		return "MUA"+HelperService.getObjectByCode("CUSTOMER", "CUSTOMERNUMBER", 1, new String[] { "CUSTOMER_ID" }, new Object[] { customerID}, String.class);
	}

	/**
	 * checks if a wearer with that email already exists in db or not
	 * if yes, return wearer and check just in case that the found wearerID is not the current wearerID (if not meaning it is inserting)
	 *
	 * @param email
	 * @param wearerID
	 * @return
	 * @throws obvatia.exceptions.ServerArchipelException
	 */
	public static Wearer getWearerByEmail(String email, long wearerID) throws ServerArchipelException
	{
		// Returns null when no wearer has this email (the lookup throws
		// ExhaustedResultSetException) or when the match is the given wearer itself; otherwise a
		// Wearer carrying only the other wearer's ID. Example: wearerID 15 and match 15 give null;
		// match 22 gives Wearer(22).
		long wearerIDFromDB = -1;

		try
		{
			wearerIDFromDB = (long) HelperService.getObjectByCode("WEARER", "WEARER_ID", 1, new String[] { "EMAILADDRESS" }, new Object[] { email }, Long.class);

			return wearerID == wearerIDFromDB ?  null : new Wearer(wearerIDFromDB);
		}
		catch (ExhaustedResultSetException e)
		{
			return null;
		}
	}

	/**
	 * Packs the three IDs into the DTO both removal delegates expect.
	 */
	private CollectionForPlantDeptValidation getPlantDepartmentValidationIDs(long customerID, long activityID, long processingBuID) {
		CollectionForPlantDeptValidation validationIDs = new CollectionForPlantDeptValidation();
		validationIDs.setCustomerID(customerID);
		validationIDs.setActivityID(activityID);
		validationIDs.setProcessingBuID(processingBuID);

		return validationIDs;
	}

	/**
	 * Removes Plants/Departments per Customer/Activities.
	 *
	 * @param customerID
	 * @param activityID
	 * @param processingBuID
	 * @throws ServerArchipelException
	 */
	public void removePlantDeptsPerCustAct(long customerID, long activityID, long processingBuID) throws ServerArchipelException {
		removePlantDeptPerCustActConfig(getPlantDepartmentValidationIDs(customerID, activityID, processingBuID));
	}

	/**
	 * Removes Plants/Departments per Customer/Activities.
	 *
	 * @param validationIDs - DTO with ids
	 * @throws ServerArchipelException
	 * @see #removePlantDeptsPerCustAct(long, long, long)
	 */
	public void removePlantDeptPerCustActConfig(CollectionForPlantDeptValidation validationIDs) throws ServerArchipelException {
		// Both delegates receive the same ID set; the per-department rows are removed first, then
		// the per-activity rows.
		pdPlantDeptPerCustActDept.removePlantDeptsPerCustActDeptConfig(validationIDs);
		pdPlantDeptPerCustAct.removePlantDeptsPerCustActConfig(validationIDs);
	}

	/**
	 * The second delegate pass works on the list returned by the first, not on the original
	 * argument.
	 */
	public List<VariableServiceShortcutDetails> fillVSButtonInfo(List<VariableServiceShortcutDetails> list) throws ServerArchipelException {
		list = pdDistributionPoint.getVSButtonsInfo(list);
		list = pdDistributionPoint.determineLabelInfoOptions(list);
		return list;
	}

	/**
	 * Stores the special charges and returns the delegate's result. With the BILLASSURE module,
	 * only the first charge with bill assure enabled is checked: flag 'I' turns loss charge and
	 * residual value handling on, 'D' turns it off, and any other flag changes nothing.
	 */
	public List<SpecialCharge> storeAllCustomerSpecialCharges(long customerID, List<? extends SpecialCharge> specialCharges) throws ServerArchipelException {
		List<SpecialCharge>  customerSpecialChargeList = pdCustomerSpecialCharge.storeCustomerSpecialCharge(customerID, specialCharges);
		if (this.systemSettingsAndModulesMgr.hasModule(ABSModules.BILLASSURE)) {
			Optional<? extends SpecialCharge> optionalSpecialCharge = specialCharges.stream().filter(sc -> sc.isEnableBillAssure()).findFirst();
			if (optionalSpecialCharge.isPresent()) {
				if (optionalSpecialCharge.get().getDbFlag() == 'I') {
					updateChargeLossChargeAndResidualValueForBillAssure(true, customerID);
				} else if (optionalSpecialCharge.get().getDbFlag() == 'D') {
					updateChargeLossChargeAndResidualValueForBillAssure(false, customerID);
				}
			}
		}

		return customerSpecialChargeList;
	}

	/**
	 * The same flag is written to both the general customer fields and the customer row.
	 */
	public void updateChargeLossChargeAndResidualValueForBillAssure(boolean isEnableBillAssure, long customerID) throws ServerArchipelException
	{
		pdCustomerGeneral.updateChargeNonGarmentLossAndResidualValueForBillAssure(isEnableBillAssure, customerID);
		pdCustomer.updateChargeLossChargeAndResidualValueForBillAssure(isEnableBillAssure, customerID);
	}

	/**
	 * Returns po.
	 *
	 * If SimpleInvoicePO set to Manual Entry (1): Manual entered in Customer Level PO (po per customer)
	 *
	 * If SimpleInvoicePO set off: Predefined contract: description of the primary contract
	 * 									Single Contract: code<br/>
	 *
	 * @param customer
	 * @return
	 * @throws obvatia.exceptions.ServerArchipelException
	 */
	public String getReferenceNumber(Customer customer) throws ServerArchipelException {
		// SIMPLEINVOICEPO 0 takes the reference from contracts, choosing the predefined-contract
		// path when contract usage is 1 and the single-contract path otherwise; 1 takes the
		// customer-level purchase order; any other value returns null.
		if (customer == null) return null;
		if(systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO") == 0) {
			if (customer.getContractUsage() == 1) {
				return getPurchaseOrderNumberForPredefinedContract(customer.getID());
			} else {
				return getPurchaseOrderNumberForSingleContractUsage(customer.getID());
			}
		} else if (systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO") == 1) {
			return getPurchaseOrderNumberFromCustomerLevelPO(customer.getID());
		}
		return null;
	}


	/**
	 * Null when the customer has no purchase-order record.
	 */
	private String getPurchaseOrderNumberFromCustomerLevelPO(long customerID) throws ServerArchipelException {
		CustomerPurchaseOrder customerPurchaseOrder = this.genericLoad(customerID, CustomerPurchaseOrder.class);
		if (customerPurchaseOrder == null) return null;
		return customerPurchaseOrder.getPurchaseOrderNumber();
	}

	private String getPurchaseOrderNumberForSingleContractUsage(long customerID) throws ServerArchipelException
	{
		// Uses the contract active today; no active contract gives null.
		DTOCode contractInfoDto = pdContractsPerCustomer.getActiveContractInfoForCustomerId(customerID, java.sql.Date.valueOf(LocalDate.now()));
		if (contractInfoDto == null) return null;
		return contractInfoDto.getCode();
	}

	/**
	 * With the CONTRACTPO module only purchase order type Contract(5) is accepted. Returns the ContractDescription.
	 */
	private String getPurchaseOrderNumberForPredefinedContract(long customerID) throws ServerArchipelException
	{
		// Uses the primary contract valid today. With CONTRACTPO, a blank code or any code other
		// than 5 gives null; a code that is not an integer makes parseInt throw
		// NumberFormatException.
		DTOCode contractInfoDto = pdContractCustomer.getPrimaryContractInfoForCustomerID(customerID, java.sql.Date.valueOf(LocalDate.now()));
		if (contractInfoDto == null) return null;
		if (this.systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO) && (contractInfoDto.getCode().isBlank()
				|| Integer.parseInt(contractInfoDto.getCode()) !=  5)) return null;
		return contractInfoDto.getDescription();
	}

	/**
	 * Loads the customer extra info, or a new one when none is stored.
	 * @param customerID
	 *
	 * @return
	 * @throws ServerArchipelException
	 */
	public CustomerExtraInfo getCustomerExtraInfo(long customerID) throws ServerArchipelException {
		CustomerExtraInfo cex;
		try
		{
			// When no row exists the NoDataFoundException is absorbed and a new, unsaved object
			// for the customer ID is returned instead.
			cex = genericLoadInfo(customerID, CustomerExtraInfo.class);
		}
		catch(NoDataFoundException e)
		{
			cex = new CustomerExtraInfo(customerID);
		}
		return cex;
	}

	public Customer getCustomerMinimalInfoForWO(long id, boolean fillReferenceNumber) throws ServerArchipelException{
		// The reference number is only filled on request, since it needs setting reads and
		// contract or purchase-order lookups.
		Customer cust =  pdCustomer.getCustomerMinimalInfoForWO(id);
		if (fillReferenceNumber)
			cust.setPnNumber(getReferenceNumber(cust));
		return cust;
	}

	public Customer getCustomerInfo(long id, boolean logNoDataFoundException) throws ServerArchipelException
	{
		// Builds a full customer: base info, invoice address, debtor billing info with the first
		// invoice contact, grades, light business-unit objects and, depending on settings and
		// modules, residential settings, master account settings, internet options, contract
		// purchase-order type and extra info.
		Customer customer = new Customer(id);
		pdCustomer.loadInfo(customer, logNoDataFoundException);
		// addition of invoice address info

		if (customer.getInvoiceAddress() != null)
			pdAddress.loadInfo(customer.getInvoiceAddress());

		// The debtor must be loaded by now; its billing info is replaced on every call with a new
		// object holding only the first invoice contact person.
		customer.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(customer.getDebtor().getID()));
		customer.getDebtor().getCustomerBillingInfo().setUniqueContactPerson(pdContactPerson.getFirstInvoiceContactPerson(customer.getDebtor().getID()));

		boolean hasPwbBasis = systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS);
		if (hasPwbBasis)
		{
			pdCustomer.loadCustomerResidentialSettings(customer);
		}

		if (!customer.isOwnMasterAccount()) {
			// The master account DTO carries contract usage as its number and the
			// restrict-on-products flag as its name, where only "Y" means true.
			DTONumber contractUsageAndRestrictMA = pdCustomer.getCustomerMasterAccountSettings(customer.getMasterAccount().getID());
			customer.getMasterAccount().setContractUsage((int) contractUsageAndRestrictMA.getNumber());
			customer.getMasterAccount().setRestrictOnMAProducts("Y".equals(contractUsageAndRestrictMA.getName()));
		}
	
		pdCustomer.loadCustomerGrades(customer);
		// The loaded business units are replaced by objects with code and description, looked up
		// by their existing IDs.
		customer.setDefaultBU(pdBusinessUnit.getBusinessUnitCodeAndDesc(customer.getDefaultBU().getID()));
		customer.setDefaultInvoiceBU(pdBusinessUnit.getBusinessUnitCodeAndDesc(customer.getDefaultInvoiceBU().getID()));

		// Internet options are filled when either setting has the value 1 or 2.
		if(systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER") == 1 || systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER") == 2
						|| systemSettingsAndModulesMgr.getIntSettingValue("MAXORDERQTYWEBPDA") == 1 || systemSettingsAndModulesMgr.getIntSettingValue("MAXORDERQTYWEBPDA") == 2)
		{
			// May set null when the lookup fails.
			customer.setCustomerInternetOptions(getCIOWithMaxOrderQtyFilled(id));
		}

		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO)) {
			customer.setContractPurchaseOrderType(pdContract.getPurchaseOrderTypeForCustomer(customer.getID()));
		}

		if (systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERINVENTORYCONTROL)) {
			customer.setCustomerExtraInfo(getCustomerExtraInfo(id));
		}

		return customer;
	}

	/**
	 * Loads the customer info together with the general customer fields
	 *
	 * @param id
	 * @return
	 * @throws obvatia.exceptions.ServerArchipelException
	 */
	public PersistentObject getCustomerInfoWithRestrict(long id)throws ServerArchipelException
	{
		// Lighter load than getCustomerInfo that adds the general customer fields; it skips the
		// invoice address, debtor billing info, grades, business-unit codes and contract
		// purchase-order type.
		Customer customer = new Customer();
		customer.setID(id);

		pdCustomer.loadInfo(customer);

		CustomerGeneral custGeneral = new CustomerGeneral(customer.getID());
		pdCustomerGeneral.loadInfo(custGeneral);
		customer.setCustomerGeneral(custGeneral);

		if (systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS))
		{
			pdCustomer.loadCustomerResidentialSettings(customer);
		}

		if (systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER") == 1
						|| systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER") == 2
						|| systemSettingsAndModulesMgr.getIntSettingValue("MAXORDERQTYWEBPDA") == 1
						|| systemSettingsAndModulesMgr.getIntSettingValue("MAXORDERQTYWEBPDA") == 2)
		{
			customer.setCustomerInternetOptions(getCIOWithMaxOrderQtyFilled(id));
		}

		if (!customer.isOwnMasterAccount()) {
			DTONumber contractUsageAndRestrictMA = pdCustomer.getCustomerMasterAccountSettings(customer.getMasterAccount().getID());
			customer.getMasterAccount().setContractUsage((int) contractUsageAndRestrictMA.getNumber());
			customer.getMasterAccount().setRestrictOnMAProducts("Y".equals(contractUsageAndRestrictMA.getName()));
		}
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERINVENTORYCONTROL))
		{
			customer.setCustomerExtraInfo(getCustomerExtraInfo(id));
		}
		return customer;
	}

	/**
	 * Returns internet options holding only the maximum web order quantity, or null when the
	 * lookup throws for any reason.
	 */
	private CustomerInternetOptions getCIOWithMaxOrderQtyFilled(long customerID) throws ServerArchipelException
	{
		int maxOrderQtyWeb;
		CustomerInternetOptions cio = null;

		try
		{
			maxOrderQtyWeb = (int) HelperService.getObjectByCode("CUSTOMERINTERNETOPTIONS", "MAXORDERQTYWEB", 1, new String[]{"CUSTOMER_ID"}, new Object[]
							{customerID}, Integer.class);
			cio = new CustomerInternetOptions(customerID);
			cio.setMaxOrderQtyWeb(maxOrderQtyWeb);
		}
		catch(Exception e)
		{
			// just continue with null cio ...
		}

		return cio;
	}

	/**
	 * Prefers the customer's language when it is marked to translate descriptions; otherwise uses
	 * the language of the plant of the session's current business unit, and null when neither is
	 * found.
	 */
	public String getLanguageCode(long customerId) throws ServerArchipelException {
		Language language = pdLanguage.getLanguageForCustomer(customerId);
		if (language != null && language.isTranslateDescription())
			return language.getCode();

		language = pdLanguage.getLanguageCode(getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID());
		if (language != null)
			return language.getCode();

		return null;
	}

	/**
	 * Returns -1 when the delegate throws, after logging the four IDs.
	 */
	public int getPlpcExtraInfoControlMaxInventory(long customerID, long productID, long sizeDefinitionID, long fmID) {
		try
		{
			return pdPLPCExtraInfo.getPlpcExtraInfoControlMaxInventory(customerID, productID, sizeDefinitionID, fmID);
		}catch (ServerArchipelException e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "error calling getPlpcExtraInfoControlMaxInventory: " + customerID + "/" + productID + "/" + sizeDefinitionID + "/" + fmID);
		}
		return -1;
	}

	/**
	 * For chain and national account alike: when both code and description are non-empty, the
	 * existing record is found by code or, when none exists, created with ID -1 and those values,
	 * and set on the interface. An existing record keeps its own description; the interface
	 * description is only used on creation.
	 */
	public void addChainAndNationalAccount(CustomerInterface custInterface) throws ServerArchipelException
	{
		if(!ABSStringUtils.isEmpty(custInterface.getChainCode()) && !ABSStringUtils.isEmpty(custInterface.getChainDesc()))
		{
			Chain chain = null;
			try
			{
				long chainID = HelperService.getIDByCode("CHAIN", "CODE", "CHAIN_ID", custInterface.getChainCode());
				chain = (Chain) genericLoad(chainID, Chain.class);
			}
			catch (ExhaustedResultSetException e)
			{
				chain = new Chain(-1, custInterface.getChainCode(), custInterface.getChainDesc());
				genericCreate(chain);

				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}

			custInterface.setChain(chain);
		}

		if(!ABSStringUtils.isEmpty(custInterface.getNationalAccountCode()) && !ABSStringUtils.isEmpty(custInterface.getNationalAccountDesc()))
		{
			NationalAccount nationalAccount = null;
			try
			{
				long nationalAccountID = HelperService.getIDByCode("NATIONALACCOUNT", "CODE", "NATIONALACCOUNT_ID", custInterface.getNationalAccountCode());
				nationalAccount = (NationalAccount) genericLoad(nationalAccountID, NationalAccount.class);
			}
			catch (ExhaustedResultSetException e)
			{
				nationalAccount = new NationalAccount(-1, custInterface.getNationalAccountCode(), custInterface.getNationalAccountDesc());
				genericCreate(nationalAccount);

				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}

			custInterface.setNationalAccount(nationalAccount);
		}
	}

	/**
	 * Copies IDs onto contact persons not yet saved (ID 0 or less) from any reference contact
	 * person equal by equals(); saved ones are left alone, and null collections do nothing. With
	 * several equal references, findAny may return any of them.
	 */
	public static void updateContactPersonIDs(Collection<ContactPerson> referenceContactPersons, Collection<ContactPerson> contactPersonsToUpdate)
	{
		if (referenceContactPersons == null || contactPersonsToUpdate == null) return;
		for (ContactPerson cp : contactPersonsToUpdate)
		{
			if (cp.getID() > 0) continue;
			referenceContactPersons.stream().filter(cp::equals).findAny().ifPresent(refCp -> cp.setID(refCp.getID()));
		}
	}
}
