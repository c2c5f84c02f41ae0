/*
 * Reads customer data for REST endpoints and for the customer smart-search pickers, using SQL
 * built as strings and run on the connection from Transaction. getCustomers builds one SELECT from
 * per-category column fragments (the getXxxFields methods) and then reads each row with the
 * matching readXxx methods, which pass a shared column index along; the fragment and the reader
 * for a category must list the same columns in the same order. The paged methods use keyset paging
 * on TIMESTAMP plus an ID and ask for one extra row to learn whether a next page exists. Each
 * smart search pairs a query builder with a method that binds parameters by position, and both
 * must agree on how many placeholders there are and in what order.
 */
package obvatia.dal.rest;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.SmartSearchInputParamsDTO;
import obvatia.rest.client.entities.CustomerResource;
import obvatia.rest.gateway.dtos.BillingCommentTypeDTO;
import obvatia.rest.gateway.dtos.CustomerActivityResponseDTO;
import obvatia.rest.gateway.dtos.CustomerBillingCommentTypeDTO;
import obvatia.rest.gateway.dtos.CustomerInfoCategories;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.customer.AddressInfo;
import obvatia.rest.gateway.dtos.customer.CustomerAddressesInfo;
import obvatia.rest.gateway.dtos.customer.CustomerBillInfo;
import obvatia.rest.gateway.dtos.customer.CustomerContainerInfo;
import obvatia.rest.gateway.dtos.customer.CustomerDeliveryDaysInfo;
import obvatia.rest.gateway.dtos.customer.CustomerDeliveryInfo;
import obvatia.rest.gateway.dtos.customer.CustomerEDIInfo;
import obvatia.rest.gateway.dtos.customer.CustomerGarmentInfo;
import obvatia.rest.gateway.dtos.customer.CustomerGeneralInfo;
import obvatia.rest.gateway.dtos.customer.CustomerInfoDTO;
import obvatia.rest.gateway.dtos.customer.CustomerLockerManagementInfo;
import obvatia.rest.gateway.dtos.customer.CustomerOrderingInfo;
import obvatia.rest.gateway.dtos.customer.CustomerSpecialInfo;
import obvatia.rest.gateway.dtos.customer.CustomerWEBPortalInfo;
import obvatia.rest.gateway.dtos.customer.MasterAccountInfo;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.springframework.stereotype.Repository;

/**
 * No per-request state is kept here: each public method gets its connection from
 * Transaction.getConnection() and, in a finally block, closes only its own ResultSet and
 * PreparedStatement through DbUtils.close, leaving the connection to its owner. Both binding and
 * reading use a running int index, so adding one placeholder or column shifts every position after
 * it, and every index step that follows must shift with it.
 */
@Repository
public class PDCustomerRest implements IPersistenceDelegateBasic {
	
	/**
	 * Queried through hasModule for INTERNALCALC and BATCHJOB. Those flags change both the SQL
	 * text and the number of parameters bound in the soil weighing and soil count searches. Each
	 * method reads a flag once and passes the same value to its query builder and to its binding
	 * code, so the two always agree on the placeholder count.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Returns one page of customers in (TIMESTAMP, CUSTOMER_ID) order, with only the requested
	 * categories filled in. The query asks for nrRecords + 1 rows. If the surplus row arrives, the
	 * returned cursor is the CUSTOMER_ID of the last row kept, and the caller passes it back
	 * together with that row's timestamp. Example: nrRecords 50 and 51 rows found gives 50 DTOs,
	 * hasNextPage true and the 50th row's ID as cursor. A customerNumber or masterAccountNumber of
	 * zero or less turns that filter off.
	 */
	public PaginableList<CustomerInfoDTO> getCustomers(PaginationRequestParamDTO paginationInfo, List<String> fields, long customerNumber, long masterAccountNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<CustomerInfoDTO> customerList = new ArrayList<CustomerInfoDTO>();
		// id and timestamp are overwritten on each row, so after the loop they describe the last
		// row kept, which is what the next page continues from.
		long id = 0;
		String timestamp = null;
		boolean hasNextPage = false;
		//Categories - we load the information given in the fields parameter, if it is null, we load everything
		boolean loadGeneral   				 			= fields == null || fields.contains(CustomerInfoCategories.GENERALINFO.getCategoryName());
		// Each flag is true when fields is null or names the category. An empty but non-null list
		// therefore turns off every optional category, and only ID, timestamp and the main fields
		// are selected.
		boolean loadMasterACCFields 					= fields == null || fields.contains(CustomerInfoCategories.MASTERACCINFO.getCategoryName());
		boolean loadWEBPortalInfoFields 				= fields == null || fields.contains(CustomerInfoCategories.WEBPORTALINFO.getCategoryName());
		boolean loadOrderingInfoFields					= fields == null || fields.contains(CustomerInfoCategories.ORDERINGINFO.getCategoryName());
		boolean loadDeliveryInfoFields 					= fields == null || fields.contains(CustomerInfoCategories.DELIVERYINFO.getCategoryName());
		boolean loadContainerInfoFields 				= fields == null || fields.contains(CustomerInfoCategories.CONTAINERINFO.getCategoryName());
		boolean loadBillingInfoFields 					= fields == null || fields.contains(CustomerInfoCategories.BILLINGINFO.getCategoryName());
		boolean loadGarmentInfoFields 					= fields == null || fields.contains(CustomerInfoCategories.GARMENTINFO.getCategoryName());
		boolean loadSpecialInfoFields 					= fields == null || fields.contains(CustomerInfoCategories.SPECIALINFO.getCategoryName());
		boolean loadEDIInfoFields						= fields == null || fields.contains(CustomerInfoCategories.EDIINFO.getCategoryName());
		boolean loadLockerManagementInfoFields			= fields == null || fields.contains(CustomerInfoCategories.LOCKERMANAGEMENTINFO.getCategoryName());
		boolean loadDeliveryDaysInfoFields				= fields == null || fields.contains(CustomerInfoCategories.DELIVERYDAYSINFO.getCategoryName());
		boolean loadCustomerAddressesFields				= fields == null || fields.contains(CustomerInfoCategories.CUSTOMERADDRESSES.getCategoryName());
		
		// Always selected. readMainInfoFields reads these five columns at positions 3 to 7, right
		// after CUSTOMER_ID and TIMESTAMP, and returns 8 as the next index.
		String mainFields = ", C.CUSTOMERNUMBER, C.NAME CUSTOMERNAME, C.LEGACYCUSTOMERNUMBER, C.LEGALNAME, C.SEARCHNAME\n";
		
		try {
			// The fragments are joined in the same order as the readXxx calls in the row loop
			// below: main, general, master account, web portal, ordering, delivery, container,
			// billing, garment, special, EDI, locker, addresses, delivery days. Each fragment that
			// is turned on starts with a comma, so it follows the previous column list directly.
			// The CIO, EDI, CLOCKERM and address joins are added only under the same flags as the
			// fragments that use their aliases. PROCESSBU is an inner join, so a customer whose
			// DEFAULTBUSINESSUNIT_ID matches no business unit is left out of every page.
			String sqlStatement = "select C.CUSTOMER_ID, C.TIMESTAMP" + mainFields
								+ getGeneralFields(loadGeneral)
								+ getMasterACCFields(loadMasterACCFields)
								+ getWEBPortalFields(loadWEBPortalInfoFields)
								+ getOrderingFields(loadOrderingInfoFields)
								+ getDeliveryInfoFields(loadDeliveryInfoFields)
								+ getContainerInfoFields(loadContainerInfoFields)
								+ getBillingInfoFields(loadBillingInfoFields)
								+ getGarmentInfoFields(loadGarmentInfoFields)
								+ getSpecialInfoFields(loadSpecialInfoFields)
								+ getEdiInfoFields(loadEDIInfoFields)
								+ getLockerManagementInfoFields(loadLockerManagementInfoFields)
								+ getCustomerAddressesFields(loadCustomerAddressesFields)
								+ getDeliveryDaysFieldsInfo(loadDeliveryDaysInfoFields)
								+ "from CUSTOMER C join BUSINESSUNIT PROCESSBU on C.DEFAULTBUSINESSUNIT_ID = PROCESSBU.BUSINESSUNIT_ID\n"
								+ "left outer join BUSINESSUNIT INVOICEBU on C.DEFAULTINVOICEBUSINESSUNIT_ID = INVOICEBU.BUSINESSUNIT_ID\n"
								+ "left outer join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = C.CUSTOMER_ID\n"
								+ (loadWEBPortalInfoFields ? "left outer join CUSTOMERINTERNETOPTIONS CIO on C.CUSTOMER_ID = CIO.CUSTOMER_ID\n" : "")
								+ (loadEDIInfoFields ? "left outer join CUSTOMEREDIINFO EDI on C.CUSTOMER_ID = EDI.CUSTOMER_ID\n" : "")
								+ (loadLockerManagementInfoFields ? "left outer join CUSTOMERLOCKERMANAGEMENT CLOCKERM on CLOCKERM.CUSTOMER_ID = C.CUSTOMER_ID\n" : "")
								+ (loadCustomerAddressesFields ? "left outer join ADDRESS MA on C.MAILADDRESS_ID = MA.ADDRESS_ID\n" + 
																													"left outer join ADDRESS VA on C.VISITADDRESS_ID = VA.ADDRESS_ID\n" +
																													"left outer join ADDRESS IA on IA.ADDRESS_ID = C.INVOICEADDRESS_ID\n" : "")
								+ "where (C.TIMESTAMP > ? or (C.TIMESTAMP = ? and C.CUSTOMER_ID > ?))\n"
								+ (customerNumber > 0 ? "and C.CUSTOMERNUMBER = ?\n" : "")
								+ (masterAccountNumber > 0 ? "and C.MASTERACCOUNT_ID = (select MASTERACCOUNT_ID from CUSTOMER where CUSTOMERNUMBER = ?)\n" : "")
								+ "order by C.TIMESTAMP, C.CUSTOMER_ID\n"
								+ "fetch next ? rows only";
			// Bind order follows the placeholders: timestamp twice, cursor, then the customer
			// number filter if present, the master account filter if present, and last the row
			// limit.
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			// The same timestamp fills both halves of the keyset test. Example: a page ending at
			// 10:00 with ID 42 continues with rows stamped after 10:00, or stamped exactly 10:00
			// with an ID above 42, so rows that share the last timestamp are not skipped.
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			if (customerNumber > 0) {
				stmt.setLong(index++, customerNumber);
			}
			// The value is matched against CUSTOMERNUMBER in the subquery, which resolves to that
			// customer's MASTERACCOUNT_ID. The page then holds every customer that shares that
			// master account ID.
			if (masterAccountNumber > 0) {
				stmt.setLong(index++, masterAccountNumber);
			}
			//we add 1 to nrRecords to be able to detect if there is a next page
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);
			
			// The size test comes before rs.next(), so when the page is full the loop stops
			// without consuming the surplus row. The hasNextPage check after the loop can then
			// still see that row.
			rs = stmt.executeQuery();
			while (customerList.size() < paginationInfo.getNrRecords() 
					&& rs.next()) {
				// The index restarts at 1 for each row: column 1 is CUSTOMER_ID and column 2 is
				// TIMESTAMP, both kept for the cursor rather than put into the DTO.
				index = 1;
				
				id = rs.getLong(index++);
				// Stored as LocalDateTime.toString() text, and returned to the caller in that form
				// as the last timestamp.
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				
				CustomerInfoDTO customer = new CustomerInfoDTO();
				// Each reader returns the index after its last column, or returns the index
				// unchanged when its category is off, so a category that is turned off takes up no
				// columns. Example: the main fields end at 7 and return 8. With general info off,
				// readGeneralInfoFields returns 8 and the master account reader starts at column
				// 8.
				index = readMainInfoFields(rs, index, customer);
				
				index = readGeneralInfoFields(rs, index, customer, loadGeneral);
				
				index = readMasterACCInfoFields(rs, index, customer, loadMasterACCFields);
				
				index = readWEBPortalInfoFields(rs, index, customer, loadWEBPortalInfoFields);
				
				index = readOrderingInfoFields(rs, index, customer, loadOrderingInfoFields);
				
				index = readDeliveryInfoFields(rs, index, customer, loadDeliveryInfoFields);
				
				index = readContainerInfoFields(rs, index, customer, loadContainerInfoFields);
				
				index = readBillingInfoFields(rs, index, customer, loadBillingInfoFields);
				
				index = readGarmentInfoFields(rs, index, customer, loadGarmentInfoFields);
				
				index = readSpecialInfoFields(rs, index, customer, loadSpecialInfoFields);
				
				index = readEdiInfoFields(rs, index, customer, loadEDIInfoFields);
				
				index = readLockerManagementInfoFields(rs, index, customer, loadLockerManagementInfoFields);
				
				index = readCustomerAddressesFields(rs, index, customer, loadCustomerAddressesFields);
				
				// Delivery days come last in both the SELECT and the reading order, so its reader
				// has no next index to return.
				readDeliveryDaysInfoFields(rs, index, customer, loadDeliveryDaysInfoFields);
				
				customerList.add(customer);
			}
			// True only when the query returned the extra row asked for by the nrRecords + 1
			// limit.
			hasNextPage = rs.next();
		} catch (Exception e) {
			// If the handler returns instead of throwing, the method goes on to return the
			// customers collected before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The cursor is 0 when there is no next page. The timestamp is that of the last row kept,
		// or null when the page is empty.
		return new PaginableList<CustomerInfoDTO>(customerList, hasNextPage ? id : 0, timestamp);
	}

	/**
	 * Reads the two columns of getSpecialInfoFields. When load is false no CustomerSpecialInfo is
	 * created and the index comes back unchanged. The other readXxx methods follow the same
	 * pattern.
	 */
	private int readSpecialInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
		if (!load) {
			return index;
		}
		c.setSpecialInfo(new CustomerSpecialInfo());
		
		c.getSpecialInfo().setPriceConcernCode(rs.getString(index++));
		c.getSpecialInfo().setInvoiceCouplingCode(rs.getString(index++));
		
		return index;
	}

	/**
	 * Reads the four columns of getEdiInfoFields. The contact person number comes from a scalar
	 * subquery, and getLong turns SQL NULL, such as a missing EDI row or contact person, into 0.
	 */
	private int readEdiInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
		if (!load) {
			return index;
		}
		
		c.setEdiInfo(new CustomerEDIInfo());
		c.getEdiInfo().setEdiContactPersonNumber(rs.getLong(index++));
		c.getEdiInfo().setEdiContactPersonName(rs.getString(index++));
		c.getEdiInfo().setRequisitionNumber(rs.getString(index++));
		c.getEdiInfo().setAccountingString(rs.getString(index++));
		return index;
	}

	/**
	 * Flags are true only for the exact text "Y": a NULL from the left-joined CLOCKERM row, or any
	 * other value, gives false. The three numeric columns give 0 when NULL.
	 */
	private int readLockerManagementInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
		if (!load) {
			return index;
		}
		c.setLockerManagementInfo(new CustomerLockerManagementInfo());
		c.getLockerManagementInfo().setUseLockerObligated("Y".equals(rs.getString(index++)));
		c.getLockerManagementInfo().setChargeRent(rs.getInt(index++));
		c.getLockerManagementInfo().setChargeService(rs.getInt(index++));
		c.getLockerManagementInfo().setFixedNumberBank(rs.getInt(index++));
		return index;
	}

	/**
	 * Reads the 34 columns of getGarmentInfoFields purely by position. Setter and column names do
	 * not always match (GARMENTINSURANCE feeds setInsurance, CHARGEPRECHARGES feeds
	 * setChargePrepCharge), so any change to either list must keep the two sequences in step.
	 */
	private int readGarmentInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
		if (!load) {
			return index;
		}
		c.setGarmentInfo(new CustomerGarmentInfo());
		
		c.getGarmentInfo().setServiceTeamCode(rs.getString(index++));
		c.getGarmentInfo().setReturnGarmentsOn(rs.getInt(index++));
		c.getGarmentInfo().setOutscanSort(rs.getInt(index++));
		c.getGarmentInfo().setScansOnDeliveryNote(rs.getInt(index++));
		c.getGarmentInfo().setSuppressPrintDelNoteBatch("Y".equals(rs.getString(index++)));
		c.getGarmentInfo().setLockerManagement("Y".equals(rs.getString(index++)));
		c.getGarmentInfo().setUsesGarmentDispenser("Y".equals(rs.getString(index++)));
		c.getGarmentInfo().setCodeGarmentsUniquely("Y".equals(rs.getString(index++)));
		c.getGarmentInfo().setCogAllowedOnlyPLPC("Y".equals(rs.getString(index++)));
		c.getGarmentInfo().setSwingSuitDelivery("Y".equals(rs.getString(index++)));
		c.getGarmentInfo().setAllowAutomaticSales("Y".equals(rs.getString(index++)));
		c.getGarmentInfo().setSeasonAutoFlagAllowed("Y".equals(rs.getString(index++)));
		c.getGarmentInfo().setDepositStockAllowed("Y".equals(rs.getString(index++)));
		c.getGarmentInfo().setCustomerMarkingGarment(rs.getString(index++));
		c.getGarmentInfo().setCodeLabelLayoutCode(rs.getString(index++));
		c.getGarmentInfo().setNameLabelLayoutCode(rs.getString(index++));
		c.getGarmentInfo().setDaysSpecialGrade(rs.getInt(index++));
		c.getGarmentInfo().setFirstDayGradeCode(rs.getString(index++));
		c.getGarmentInfo().setFirstIssueGradeCode(rs.getString(index++));
		c.getGarmentInfo().setQualityGradeCode(rs.getString(index++));
		c.getGarmentInfo().setGarmentRentSpecification(rs.getInt(index++));
		c.getGarmentInfo().setInsurance(rs.getInt(index++));
		c.getGarmentInfo().setInsurancePriceType(rs.getInt(index++));
		c.getGarmentInfo().setChargeRestockingFee("Y".equals(rs.getString(index++)));
		c.getGarmentInfo().setChargeStockCharge("Y".equals(rs.getString(index++)));
		c.getGarmentInfo().setChargeRepairs(rs.getInt(index++));
		c.getGarmentInfo().setChargeRepairsCOG(rs.getInt(index++));
		c.getGarmentInfo().setChargeResidualValue("Y".equals(rs.getString(index++)));
		c.getGarmentInfo().setChargeLossCharge("Y".equals(rs.getString(index++)));
		c.getGarmentInfo().setChargeWashFirstIssue("Y".equals(rs.getString(index++)));
		c.getGarmentInfo().setChargePrepCharge("Y".equals(rs.getString(index++)));
		c.getGarmentInfo().setFlatRatedTypeCharge("Y".equals(rs.getString(index++)));
		c.getGarmentInfo().setDaysNoPrepCharge(rs.getInt(index++));
		c.getGarmentInfo().setEmblemSpecification(rs.getInt(index++));
		return index;
	}

	/**
	 * Reads the 48 columns of getBillingInfoFields in order. The first 27 come from CUSTOMER and
	 * its lookups; the rest come from the left-joined CUSTOMERBILLINGINFO. A customer with no
	 * billing row gets 0, false or null for every CBI-based value, because getInt, getFloat,
	 * getDouble and getLong return 0 on SQL NULL.
	 */
	private int readBillingInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
		if (!load) {
			return index;
		}
		c.setBillingInfo(new CustomerBillInfo());
		
		c.getBillingInfo().setInvoiceFrequencyNumber(rs.getInt(index++));
		c.getBillingInfo().setRentPeriod(rs.getInt(index++));
		c.getBillingInfo().setTaxExemptCode(rs.getString(index++));
		c.getBillingInfo().setMinimumInvoiceAmount(rs.getFloat(index++));
		c.getBillingInfo().setWeeklyMinInvAmount("Y".equals(rs.getString(index++)));
		c.getBillingInfo().setInvoiceCopies(rs.getInt(index++));
		c.getBillingInfo().setMinInvAmountToBeReached(rs.getFloat(index++));
		c.getBillingInfo().setSplitInvoicesPerActivity("Y".equals(rs.getString(index++)));
		c.getBillingInfo().setSplitInvoices(rs.getInt(index++));
		c.getBillingInfo().setInvoiceLayoutCode(rs.getString(index++));
		c.getBillingInfo().setDirectInvDeliveries("Y".equals(rs.getString(index++)));
		c.getBillingInfo().setDirectInvCleanWeights("Y".equals(rs.getString(index++)));
		c.getBillingInfo().setDirectInvSoilWeights("Y".equals(rs.getString(index++)));
		c.getBillingInfo().setDirectInvSalesNotes("Y".equals(rs.getString(index++)));
		c.getBillingInfo().setDirectInvMinimumAmount(rs.getFloat(index++));
		c.getBillingInfo().setTaxable("Y".equals(rs.getString(index++)));
		c.getBillingInfo().setVatNumber(rs.getString(index++));
		c.getBillingInfo().setSendInvoiceTo(rs.getInt(index++));
		c.getBillingInfo().setExtraName1(rs.getString(index++));
		c.getBillingInfo().setExtraName2(rs.getString(index++));
		c.getBillingInfo().setUseCoverPage("Y".equals(rs.getString(index++)));
		c.getBillingInfo().setIlnNumber(rs.getString(index++));
		c.getBillingInfo().setEdiMethod(rs.getInt(index++));
		c.getBillingInfo().setPaymentType(rs.getInt(index++));
		c.getBillingInfo().setStateCode(rs.getString(index++));
		c.getBillingInfo().setCountyTaxAuthorityName(rs.getString(index++));
		c.getBillingInfo().setCityTaxAuthorityName(rs.getString(index++));
		c.getBillingInfo().setConsolidatedInvoice("Y".equals(rs.getString(index++)));
		c.getBillingInfo().setPrintInvoice(rs.getInt(index++));
		c.getBillingInfo().setCreditSqueeze(rs.getFloat(index++));
		c.getBillingInfo().setPayByCustomer(rs.getInt(index++));
		c.getBillingInfo().setBankAccount(rs.getString(index++));
		c.getBillingInfo().setIbanNr(rs.getString(index++));
		c.getBillingInfo().setCreditLimit(rs.getDouble(index++));
		c.getBillingInfo().setDelinquentMarkAfter(rs.getInt(index++));
		c.getBillingInfo().setFinanceChargePutOn(rs.getInt(index++));
		c.getBillingInfo().setFinanceChargeDays(rs.getInt(index++));
		c.getBillingInfo().setStatementCopies(rs.getInt(index++));
		c.getBillingInfo().setAttachInvoiceCopies("Y".equals(rs.getString(index++)));
		c.getBillingInfo().setSendStatement(rs.getInt(index++));
		c.getBillingInfo().setConsolidatedInvoiceLayoutCode(rs.getString(index++));
		c.getBillingInfo().setPaymentTermsCode(rs.getString(index++));
		c.getBillingInfo().setPayByCustomerNumber(rs.getLong(index++));
		c.getBillingInfo().setBankInstitutionIDCode(rs.getString(index++));
		c.getBillingInfo().setLaundryBankIDCode(rs.getString(index++));
		c.getBillingInfo().setCollectionResponsibleEmployeeNumber(rs.getLong(index++));
		c.getBillingInfo().setStatementFrequencyNumber(rs.getInt(index++));
		c.getBillingInfo().setStatementLayoutCode(rs.getString(index++));
		
		return index;
	}

	/**
	 * Reads the 14 columns of getDeliveryInfoFields. Matching is by position, not name:
	 * USESBUNDLES feeds setUseBundles and CORRECTSHORTAGES feeds setCorrectionShortages.
	 */
	private int readDeliveryInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
		if (!load) {
			return index;
		}
		c.setDeliveryInfo(new CustomerDeliveryInfo());
		
		c.getDeliveryInfo().setCompletenessCheckContainer("Y".equals(rs.getString(index++)));
		c.getDeliveryInfo().setBulkPacking("Y".equals(rs.getString(index++)));
		c.getDeliveryInfo().setAllocationMethod(rs.getInt(index++));
		c.getDeliveryInfo().setUseBundles("Y".equals(rs.getString(index++)));
		c.getDeliveryInfo().setCorrectionShortages("Y".equals(rs.getString(index++)));
		c.getDeliveryInfo().setCorrectOverDeliveries("Y".equals(rs.getString(index++)));
		c.getDeliveryInfo().setPasserByCustomer("Y".equals(rs.getString(index++)));
		c.getDeliveryInfo().setSignatureRequired("Y".equals(rs.getString(index++)));
		c.getDeliveryInfo().setSuppressPrintDelNote("Y".equals(rs.getString(index++)));
		c.getDeliveryInfo().setDeliveryNoteLayoutCode(rs.getString(index++));
		c.getDeliveryInfo().setDelNoteForBulkPutUpItems(rs.getInt(index++));
		c.getDeliveryInfo().setDeliveryNoteWithPrices("Y".equals(rs.getString(index++)));
		c.getDeliveryInfo().setConsignmentNoteLevel(rs.getInt(index++));
		c.getDeliveryInfo().setConsigmentNoteLayoutCode(rs.getString(index++));
		
		return index;
	}

	/**
	 * The single OWNEDCONTAINER column is read as an int, so NULL gives 0.
	 */
	private int readContainerInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
		if (!load) {
			return index;
		}
		c.setContainerInfo(new CustomerContainerInfo());
		
		c.getContainerInfo().setOwnedContainer(rs.getInt(index++));
		
		return index;
	}

	/**
	 * Reads the eight columns of getOrderingFields. The communication method and ordering
	 * stockroom come back as codes resolved by scalar subqueries, not as IDs.
	 */
	private int readOrderingInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
		if (!load) {
			return index;
		}
		c.setOrderingInfo(new CustomerOrderingInfo());
		
		c.getOrderingInfo().setSoilCount("Y".equals(rs.getString(index++)));
		c.getOrderingInfo().setReturnLinen(rs.getInt(index++));
		c.getOrderingInfo().setStandardQuantityDefinition(rs.getInt(index++));
		c.getOrderingInfo().setCommunicationMethodCode(rs.getString(index++));
		c.getOrderingInfo().setImportOccupancyHHT("Y".equals(rs.getString(index++)));
		c.getOrderingInfo().setCustomerRelated(rs.getInt(index++));
		c.getOrderingInfo().setInscanBasedForecast("Y".equals(rs.getString(index++)));
		c.getOrderingInfo().setOrderingStockroomCode(rs.getString(index++));
		
		return index;
	}

	/**
	 * The first flag comes from CUSTOMER itself; the other six come from the left-joined
	 * CUSTOMERINTERNETOPTIONS. A customer with no options row therefore gets false for those six.
	 */
	private int readWEBPortalInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
		if (!load) {
			return index;
		}
		c.setWebPortalInfo(new CustomerWEBPortalInfo());
		
		c.getWebPortalInfo().setInternetOrdering("Y".equals(rs.getString(index++)));
		c.getWebPortalInfo().setOrderSalesItems("Y".equals(rs.getString(index++)));
		c.getWebPortalInfo().setOrderGarments("Y".equals(rs.getString(index++)));
		c.getWebPortalInfo().setOrderLinen("Y".equals(rs.getString(index++)));
		c.getWebPortalInfo().setGarmentsUseFunctions("Y".equals(rs.getString(index++)));
		c.getWebPortalInfo().setMaintainStockLevels("Y".equals(rs.getString(index++)));
		c.getWebPortalInfo().setMaintainStdDelLevels("Y".equals(rs.getString(index++)));
		
		return index;
	}

	/**
	 * Reads the six columns of getMasterACCFields: the MASTERACCOUNT value, the master account's
	 * customer ID, and that customer's number resolved by a self-lookup on CUSTOMER, followed by
	 * the association type and two Y/N flags.
	 */
	private int readMasterACCInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
		if (!load) {
			return index;
		}
		c.setMasterAccInfo(new MasterAccountInfo());
		c.getMasterAccInfo().setMasterAccount(rs.getInt(index++));
		c.getMasterAccInfo().setMasterAccountID(rs.getLong(index++));
		c.getMasterAccInfo().setMasterAccountNumber(rs.getLong(index++));
		c.getMasterAccInfo().setAssociationType(rs.getInt(index++));		
		c.getMasterAccInfo().setInheritMAPriceList("Y".equals(rs.getString(index++)));
		c.getMasterAccInfo().setRestrictOnMAProduct("Y".equals(rs.getString(index++)));
		
		return index;
	}

	/**
	 * Reads the 29 columns of getGeneralFields. The default and invoice business unit code and
	 * description come from the PROCESSBU and INVOICEBU joins in getCustomers, not from
	 * subqueries. Dates become yyyy-MM-dd text through LocalDate.toString().
	 */
	private int readGeneralInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
		if (!load) {
			return index;
		}
		c.setGeneralInfo(new CustomerGeneralInfo());

		c.getGeneralInfo().setDebtorID(rs.getLong(index++));
		c.getGeneralInfo().setDateActive(rs.getDate(index++).toLocalDate().toString());
		c.getGeneralInfo().setDebtorNumber(rs.getLong(index++));
		c.getGeneralInfo().setDefaultBusinessUnitCode(rs.getString(index++));
		c.getGeneralInfo().setDefaultBusinessUnitDesc(rs.getString(index++));
		c.getGeneralInfo().setInvoiceBusinessUnitCode(rs.getString(index++));
		c.getGeneralInfo().setInvoiceBusinessUnitDesc(rs.getString(index++));
		c.getGeneralInfo().setCustomerType(rs.getInt(index++));
		c.getGeneralInfo().setEmailAddress(rs.getString(index++));
		c.getGeneralInfo().setPhoneNumber(rs.getString(index++));
		c.getGeneralInfo().setFaxNumber(rs.getString(index++));
		c.getGeneralInfo().setCountryCode(rs.getString(index++));
		c.getGeneralInfo().setLanguageCode(rs.getString(index++));
		c.getGeneralInfo().setServiceEmployeeNumber(rs.getLong(index++));
		c.getGeneralInfo().setMarketSegmentCode(rs.getString(index++));
		c.getGeneralInfo().setSicCode(rs.getString(index++));
		c.getGeneralInfo().setNationalAccountCode(rs.getString(index++));
		c.getGeneralInfo().setSalesAreaCode(rs.getString(index++));
		c.getGeneralInfo().setChainCode(rs.getString(index++));
		c.getGeneralInfo().setCurrencyCode(rs.getString(index++));
		c.getGeneralInfo().setRemark(rs.getString(index++));
		c.getGeneralInfo().setCocNumber(rs.getString(index++));
		c.getGeneralInfo().setPnNumber(rs.getString(index++));
		c.getGeneralInfo().setCustomerRanking(rs.getString(index++));
		// Unlike the other numeric columns here, NULL is checked through wasNull, so a customer
		// without a common customer keeps the DTO's unset value instead of getting 0.
		long commoncustnr = rs.getLong(index++);
		if (!rs.wasNull()) {
			c.getGeneralInfo().setCommonCustomerNumber(commoncustnr);
		}
		c.getGeneralInfo().setAquisitionCode(rs.getString(index++));
		c.getGeneralInfo().setInactiveDate(rs.getDate(index++).toLocalDate().toString());
		c.getGeneralInfo().setActive("Y".equals(rs.getString(index++)));
		c.getGeneralInfo().setSalesEmployee1Name(rs.getString(index++));
		
		return index;
	}

	/**
	 * Has no load flag and runs for every row, writing into the main info object the DTO already
	 * holds rather than creating a new one.
	 */
	private int readMainInfoFields(ResultSet rs, int index, CustomerInfoDTO c) throws SQLException {
		c.getMainInfo().setCustomerNumber(rs.getLong(index++));
		c.getMainInfo().setName(rs.getString(index++));
		c.getMainInfo().setLegacyCustomerNumber(rs.getString(index++));
		c.getMainInfo().setLegalName(rs.getString(index++));
		c.getMainInfo().setSearchName(rs.getString(index++));
		
		return index;
	}

	/**
	 * Reads one column holding all of a customer's delivery days as text built by listagg: entries
	 * separated by ',' and fields inside an entry separated by ';'. When the subquery finds no
	 * rows the column is NULL and setDeliveryDaysInfo is not called.
	 */
	private void readDeliveryDaysInfoFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
		if (!load) {
			return;
		}
		String deliveryDaysStr = rs.getString(index);
		if (!rs.wasNull()) {
			// split with limit -1 keeps empty trailing pieces, so the number of entries is always
			// the number of commas plus one. Example: "1;A;0;1,3;B;0;2" gives two objects, (1,
			// "A", 0, 1) and (3, "B", 0, 2).
			List<CustomerDeliveryDaysInfo> deliveryDays = 
				Stream.of(deliveryDaysStr.split(",", -1)).map(dd -> buildCustomerDeliveryDaysInfo(dd)).collect(Collectors.toList());
			c.setDeliveryDaysInfo(deliveryDays);
		}
	}

	/**
	 * Reads 27 columns as three blocks of nine, for the mail (MA), visit (VA) and invoice (IA)
	 * addresses, in that order. An AddressInfo is created for each block even when the left join
	 * found no address, so its fields are then null or 0.
	 */
	private int readCustomerAddressesFields(ResultSet rs, int index, CustomerInfoDTO c, boolean load) throws SQLException {
		if (!load) {
			return index;
		}
		CustomerAddressesInfo customerAddresses = new CustomerAddressesInfo();
		customerAddresses.setMailAddress(new AddressInfo());
		index = fillAddress(rs, index, customerAddresses.getMailAddress());
		
		customerAddresses.setVisitAddress(new AddressInfo());
		index = fillAddress(rs, index, customerAddresses.getVisitAddress());
		
		customerAddresses.setInvoiceAddress(new AddressInfo());
		index = fillAddress(rs, index, customerAddresses.getInvoiceAddress());
		
		c.setCustomerAddresses(customerAddresses);
		
		return index;
	}

	/**
	 * Nine columns per address, in the order of getCustomerAddressesFields. HOUSENUMBER is read
	 * with getLong, so NULL becomes 0. Latitude and longitude are kept as text. Returns the index
	 * just past the block so the next address starts there.
	 */
	private int fillAddress(ResultSet rs, int index, final AddressInfo address) throws SQLException {
		address.setStreet(rs.getString(index++));
		address.setHouseNr(rs.getLong(index++));
		address.setStreet2(rs.getString(index++));
		address.setZipcode(rs.getString(index++));
		address.setCity(rs.getString(index++));
		address.setState(rs.getString(index++));
		address.setCounty(rs.getString(index++));
		address.setLatitude(rs.getString(index++));
		address.setLongitude(rs.getString(index++));
		return index;
	}

	/**
	 * Expects exactly four ';'-separated parts: day ID, scheme code, merchandise type and
	 * frequency, with parts 0, 2 and 3 parsed as integers. A non-numeric part raises
	 * NumberFormatException, which leaves the stream and reaches the catch in getCustomers.
	 */
	private CustomerDeliveryDaysInfo buildCustomerDeliveryDaysInfo(String dd) {
		String[] values = dd.split(";");
		return new CustomerDeliveryDaysInfo(Integer.valueOf(values[0]), values[1], Integer.valueOf(values[2]), Integer.valueOf(values[3]));
	}

	/**
	 * Each getXxxFields fragment returns "" when its category is off, and otherwise returns a
	 * column list that starts with a comma and matches its reader column for column.
	 */
	private String getSpecialInfoFields(boolean load) {
		//@formatter:off
		return load ? ", C.PRICECONCERNCODE, C.INVOICECOUPLINGCODE\n" : "";
		//@formatter:on
	}

	/**
	 * Uses the EDI alias, which exists only through the CUSTOMEREDIINFO join added under the same
	 * flag. Two separate subqueries fetch the contact person's number and name.
	 */
	private String getEdiInfoFields(boolean load) {
		//@formatter:off
		return load ? ",(select CPE.CONTACTPERSONNUMBER from CONTACTPERSON CPE where CPE.CONTACTPERSON_ID = EDI.EDICONTACTPERSON_ID) CPNUMBER,\n"
					+ "(select CPE.NAME from CONTACTPERSON CPE where CPE.CONTACTPERSON_ID = EDI.EDICONTACTPERSON_ID) CPNAME,\n"
					+ "EDI.REQUISITIONNUMBER, EDI.ACCOUNTINGSTRING\n" : "";
		//@formatter:on
	}

	/**
	 * Depends on the MA, VA and IA address joins, which are added only when
	 * loadCustomerAddressesFields is true.
	 */
	private String getCustomerAddressesFields(boolean load) {
		//@formatter:off
		return load ? ", MA.STREET, MA.HOUSENUMBER, MA.STREET2, MA.ZIPCODE, MA.CITY, MA.STATE, MA.COUNTY, MA.LATITUDE, MA.LONGITUDE,\n"
					+ "       VA.STREET, VA.HOUSENUMBER, VA.STREET2, VA.ZIPCODE, VA.CITY, VA.STATE, VA.COUNTY, VA.LATITUDE, VA.LONGITUDE,\n"
					+ "       IA.STREET, IA.HOUSENUMBER, IA.STREET2, IA.ZIPCODE, IA.CITY, IA.STATE, IA.COUNTY, IA.LATITUDE, IA.LONGITUDE \n" : "";
		//@formatter:on
	}

	/**
	 * Depends on the CLOCKERM join, which getCustomers adds under the same flag.
	 */
	private String getLockerManagementInfoFields(boolean load) {
		//@formatter:off
		return load ? ", CLOCKERM.USELOCKEROBLIGATED, CLOCKERM.CHARGERENT, CLOCKERM.CHARGESERVICE, CLOCKERM.FIXEDNUMBERBANK\n" : "";
		//@formatter:on
	}

	/**
	 * Each scalar subquery turns a foreign key into a code, for example the service team ID into
	 * SRT.CODE. Each must find at most one row or the whole statement fails, and finding none
	 * gives NULL.
	 */
	private String getGarmentInfoFields(boolean load) {
		//@formatter:off
		return load ? ", (select SRT.CODE from SERVICETEAM SRT where SRT.SERVICETEAM_ID = C.SERVICETEAM_ID) SERVICETEAMCODE,\n"
					+ "C.RETURNGARMENTS, C.OUTSCANSORT, C.SCANSONDELIVERYNOTE, C.SUPPRESSPRINTDELNOTEBATCH, C.LOCKERMANAGEMENT,\n"
					+ "C.USESGARMENTDISPENSER, C.CODEGARMENTSUNIQUELY, C.COGALLOWEDONLYPLPC, C.SWINGSUITDELIVERY, C.ALLOWAUTOMATICSALES,\n"
					+ "C.SEASONAUTOFLAGALLOWED, C.DEPOSITSTOCKALLOWED, C.CUSTOMERMARKINGGARMENT,\n"
					+ "(select LL.CODE from LABELLAYOUT LL where LL.LABELLAYOUT_ID = C.CODELABELLAYOUT_ID) CODELABELLAYOUTCODE,\n"
					+ "(select LL.CODE from LABELLAYOUT LL where LL.LABELLAYOUT_ID = C.NAMELABELLAYOUT_ID) NAMELABELLAYOUTCODE,\n"
					+ "C.DAYSSPECIALGRADE,\n"
					+ "(select QQ.CODE from QUALITYGRADE QQ where QQ.QUALITYGRADE_ID = C.FIRSTDAYSGRADE_ID) FIRSTDAYGRADECODE,\n"
					+ "(select QQ.CODE from QUALITYGRADE QQ where QQ.QUALITYGRADE_ID = C.FIRSTISSUEGRADE_ID) FIRSTISSUEGRADECODE,\n"
					+ "(select QQ.CODE from QUALITYGRADE QQ where QQ.QUALITYGRADE_ID = C.QUALITYGRADE_ID) QUALITYGRADECODE,\n"
					+ "C.GARMENTRENTSPECIFICATION, C.GARMENTINSURANCE, C.INSURANCEPRICETYPE,\n"
					+ "C.CHARGERESTOCKINGFEE,\n"
					+ "C.CHARGESTOCKCHARGE,\n"
					+ "C.CHARGEREPAIRS, C.CHARGEREPAIRCOG, C.CHARGERESIDUALVALUE, C.CHARGELOSSCHARGE, C.CHARGEWASHFIRSTISSUE, C.CHARGEPRECHARGES,\n"
					+ "C.FLATRATEDTYPECHARGE, C.DAYSNOPREPCHARGE, C.EMBLEMSPECIFICATION\n" : "";
		//@formatter:on
	}

	/**
	 * CBI comes from a left join that getCustomers adds whatever the flags are, so this fragment
	 * can use it without a join of its own. The pay-by customer number is resolved through
	 * CUSTOMER_LINK and the employee number through EMPLOYEE.
	 */
	private String getBillingInfoFields(boolean load) {
		//@formatter:off
		return load ? ", (select IF.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY IF where IF.INVOICEFREQUENCY_ID = C.INVOICEFREQUENCY_ID) INVOICEFREQUENCYNUMBER,\n"
				    + "C.RENTPERIOD, C.TAXEXEMPTCODE,\n"
				    + "C.MINIMUMINVOICEAMOUNT, C.WEEKLYMININVAMOUNT, C.INVOICECOPIES, C.MININVAMOUNTTOBEREACHED, C.SPLITINVOICESPERACTIVITY, C.SPLITINVOICES,\n"
				    + "(select F.CODE from FORMLAYOUT F where F.FORMLAYOUT_ID = C.INVOICELAYOUT_ID) INVOICELAYOUTCODE,\n"
				    + "C.DIRECTINVDELIVERIES, C.DIRECTINVCLEANWEIGHTS, C.DIRECTINVSOILWEIGHTS, C.DIRECTINVSALESNOTES, C.DIRECTINVMINIMUMAMOUNT,\n"
				    + "C.TAXABLE, C.VATNUMBER, C.SENDINVOICETO, C.EXTRANAME1, C.EXTRANAME2, C.USECOVERPAGE, C.ILNNUMBER, C.EDIMETHOD, C.PAYMENTTYPE,\n"
				    + "(select STA.CODE from STATES STA where STA.STATES_ID = C.STATES_ID) STATECODE,\n"
				    + "(select CC.NAME from CITYCOUNTY CC where CC.CITYCOUNTY_ID = C.COUNTYTAXAUTHORITY_ID) COUNTYTAXAUTHORITYNAME,\n"
				    + "(select CC.NAME from CITYCOUNTY CC where CC.CITYCOUNTY_ID = C.CITYTAXAUTHORITY_ID) CITYTAXAUTHORITYNAME,\n"
				    + "CBI.CONSOLIDATEDINVOICE, CBI.PRINTINVOICE, CBI.CREDITSQUEEZEPERC, CBI.PAYBYCUSTOMER, CBI.BANKACCOUNT, CBI.IBANNO, CBI.CREDITLIMIT,\n"
					+ "CBI.DELINQUENTMARKAFTER, CBI.FINANCECHARGEPUTON, CBI.FINANCECHARGEDAYS, CBI.STATEMENTCOPIES, CBI.ATTACHINVOICECOPIES, CBI.SENDSTATEMENT,\n"
					+ "(select F.CODE from FORMLAYOUT F where F.FORMLAYOUT_ID = CBI.CONSOLIDATEDINVOICELAYOUT_ID) CONSOLIDATEDINVOICELAYOUTCODE,\n"
					+ "(select P.CODE from PAYMENTTERMS P where P.PAYMENTTERMS_ID = CBI.PAYMENTTERMS_ID) PAYMENTTERMSCODE,\n"
					+ "(select CL.CUSTOMERNUMBER from CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = CBI.PAYBYCUSTOMER_LINK_ID) PAYBYCUSTNR,\n"
					+ "(select B.IDCODE from BANKINSTITUTION B where B.BANKINSTITUTION_ID = CBI.BANKINSTITUTION_ID) BANKINSTITUTIONCODE,\n"
					+ "(select B.IDCODE from BANKINSTITUTION B where B.BANKINSTITUTION_ID = CBI.LAUNDRYBANKINSTITUTION_ID) LAUNDRYBANKCODE,\n"
					+ "(select EMP.EMPLOYEENUMBER from EMPLOYEE EMP where EMP.EMPLOYEE_ID = CBI.COLLECTIONRESPONSIBLE_ID) COLLECTIONRESPONSIBLEEMPLOYEENUMBER,\n"
					+ "(select IFRQ.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY IFRQ where IFRQ.INVOICEFREQUENCY_ID = CBI.STATEMENTFREQUENCY_ID) STATEMENTFREQUENCYNUMBER,\n"
					+ "(select F.CODE from FORMLAYOUT F where F.FORMLAYOUT_ID = CBI.STATEMENTLAYOUT_ID) STATEMENTLAYOUTCODE\n" : "";
		//@formatter:on
	}

	/**
	 * The two layout codes are looked up in FORMLAYOUT by the layout IDs stored on the customer.
	 */
	private String getDeliveryInfoFields(boolean load) {
		//@formatter:off
		return load ? ", C.COMPLETNESSCHECKCONTAINER, C.BULKPACKING, C.ALLOCATIONMETHOD, C.USESBUNDLES, C.CORRECTSHORTAGES,\n"
					+ "C.CORRECTOVERDELIVERIES, C.PASSERBYCUSTOMER, C.SIGNATUREREQUIRED, C.SUPPRESSPRINTDELNOTE,\n"
					+ "(select F.CODE from FORMLAYOUT F where F.FORMLAYOUT_ID = C.DELIVERYNOTELAYOUT_ID) DELIVERYNOTELAYOUTCODE,\n"
					+ "C.DELNOTEFORBULKPUTUPITEMS, C.DELIVERYNOTEWITHPRICES, C.CONSIGNMENTNOTELEVEL,\n"
					+ "(select F.CODE from FORMLAYOUT F where F.FORMLAYOUT_ID = C.CONSIGNMENTNOTELAYOUT_ID) CONSIGMENTNOTELAYOUTCODE\n" : "";
		//@formatter:on
	}

	/**
	 * A single column; readContainerInfoFields reads it as an int.
	 */
	private String getContainerInfoFields(boolean load) {
		//@formatter:off
		return load ? ", C.OWNEDCONTAINER\n" : "";
		//@formatter:on
	}

	/**
	 * Codes for the communication method and the ordering stockroom are resolved by subqueries
	 * between plain CUSTOMER columns.
	 */
	private String getOrderingFields(boolean load) {
		//@formatter:off
		return load ? ", C.SOILCOUNT, C.RETURNLINEN, C.STANDARDQTYDEFINITION,\n"
					+ "(select CM.CODE from COMMUNICATIONMETHOD CM where CM.COMMUNICATIONMETHOD_ID = C.COMMUNICATIONMETHOD_ID) COMMUNICATIONMETHODCODE,\n"
					+ "C.IMPORTOCCUPANCYHHT, C.CUSTOMERRELATED, C.INSCANBASEDFORECAST,\n"
					+ "(select ST.CODE from STOCKROOM ST where ST.STOCKROOM_ID = C.ORDERINGSTOCKROOM_ID) ORDERINGSTOCKROOMCODE\n" : "";
		//@formatter:on
	}

	/**
	 * INTERNETORDERING comes from CUSTOMER; the other six columns need the CIO join, which is
	 * added under the same flag.
	 */
	private String getWEBPortalFields(boolean load) {
		//@formatter:off
		return load ? ", C.INTERNETORDERING, CIO.ORDERSALESITEMS, CIO.ORDERGARMENTS, CIO.ORDERLINEN, CIO.GARMENTSUSEFUNCTIONS, CIO.MAINTAINSTOCKLEVELS, CIO.MAINTAINSTDDEL\n" : "";
		//@formatter:on
	}

	/**
	 * MASTERACCOUNT_ID is selected both as is and resolved to a customer number by a self-lookup,
	 * so readMasterACCInfoFields gets both the ID and the number.
	 */
	private String getMasterACCFields(boolean load) {
		//@formatter:off
		return load ? ", C.MASTERACCOUNT, C.MASTERACCOUNT_ID,\n"
					+ "(select MASTERACC.CUSTOMERNUMBER from CUSTOMER MASTERACC where MASTERACC.CUSTOMER_ID = C.MASTERACCOUNT_ID) MASTERACCNR,\n"
					+ "C.ASSOCIATIONTYPE, C.INHERITMAPRICELIST, C.RESTRICTONMAPRODUCTS\n" : "";
		//@formatter:on
	}

	/**
	 * Uses the PROCESSBU and INVOICEBU aliases from joins that getCustomers always adds. Debtor
	 * and common customer IDs are resolved to customer numbers through lookups on CUSTOMER.
	 */
	private String getGeneralFields(boolean load) {
		//@formatter:off
		return load ? ", C.DEBTOR_ID,C.DATEACTIVE,\n"
					+ "(select CUST.CUSTOMERNUMBER from CUSTOMER CUST where CUST.CUSTOMER_ID = C.DEBTOR_ID) DEBTORNR,\n"
					+ "PROCESSBU.CODE PROCESSBUCODE, PROCESSBU.DESCRIPTION PROCESSBUDESC, INVOICEBU.CODE INVOICEBUCODE, INVOICEBU.DESCRIPTION INVOICEBUDESC,\n"
					+ "C.CUSTOMERTYPE, C.EMAIL, C.PHONENO, C.FAXNO,\n"
					+ "(select CT.CODE from COUNTRY CT where CT.COUNTRY_ID = C.COUNTRY_ID) COUNTRYCODE,\n"
					+ "(select LANG.CODE from LANGUAGES LANG where LANG.LANGUAGE_ID = C.LANGUAGE_ID) LANGUAGECODE,\n"
					+ "(select EMP.EMPLOYEENUMBER from EMPLOYEE EMP where EMP.EMPLOYEE_ID = C.SERVICEEMPLOYEE_ID) SERVICEEMPLOYEE,\n"
					+ "(select M.CODE from MARKETSEGMENT M where M.MARKETSEGMENT_ID = C.MARKETSEGMENT_ID) MARKETSEGMCODE,\n"
					+ "C.SICCODE,\n"
					+ "(select NA.CODE from NATIONALACCOUNT NA where NA.NATIONALACCOUNT_ID = C.NATIONALACCOUNT_ID) NATIOANLACCOUNTCODE,\n"
					+ "(select S.CODE from SALESAREA S where S.SALESAREA_ID = C.SALESAREA_ID) SALESAREACODE,\n"
					+ "(select CH.CODE from CHAIN CH where CH.CHAIN_ID = C.CHAIN_ID) CHAINCODE,\n"
					+ "(select CR.CODE from CURRENCY CR where CR.CURRENCY_ID = C.CURRENCY_ID) CURRENCYCODE,\n"
					+ "C.REMARK, C.COCNUMBER, C.PNNUMBER,\n"
					+ "(select CUSTR.RANKING from CUSTOMERRANKING CUSTR where CUSTR.CUSTOMERRANKING_ID = C.CUSTOMERRANKING_ID) CUSTRANKING,\n"
					+ "(select COMMONCUST.CUSTOMERNUMBER from CUSTOMER COMMONCUST where COMMONCUST.CUSTOMER_ID = C.COMMONCUSTOMER_ID) COMMONCUSTOMERNUMBER,\n"
					+ "(select AQ.CODE from ACQUISITIONCODE AQ where AQ.ACQUISITIONCODE_ID = C.ACQUISIONCODE_ID) AQUISITIONCODE,\n"
					+ "C.DATEINACTIVE, C.ACTIVE,\n"
					+ "(select EMP.NAME from EMPLOYEE EMP where EMP.EMPLOYEE_ID = C.SALESEMPLOYEE1_ID) SALESEMPLOYEE\n" : "";
		//@formatter:on
	}

	/**
	 * Builds one text value per customer: for each delivery scheme row joined to its delivery day,
	 * the day ID, scheme code, merchandise type and frequency joined by ';', and the entries
	 * joined by ','. readDeliveryDaysInfoFields splits it back apart. When the customer has no
	 * matching rows the scalar subquery yields NULL.
	 */
	private String getDeliveryDaysFieldsInfo(boolean load) {
		//@formatter:off
		return load ? ", (select listagg(CDS.DAY_ID || ';' || DS.CODE || ';' || CDD.TYPEOFMERCHADISE || ';' || DS.FREQUENCY, ',')"
					+ " within group(order by CDS.CUSTOMER_ID)\n from CUSTOMERDELIVERYSCHEME CDS join DELIVERYSCHEME DS on CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\n"
					+ "     join CUSTOMERDELIVERYDAY CDD on CDS.DAY_ID = CDD.DAY_ID and CDS.CUSTOMER_ID = CDD.CUSTOMER_ID\n where CDS.CUSTOMER_ID = C.CUSTOMER_ID\n group by CDS.CUSTOMER_ID)\n" : "";
		//@formatter:on
	}

	/**
	 * Looks up the customer with the given number and returns a Customer filled with its ID,
	 * activity dates, three flags and a BusinessUnit holding only the default business unit ID.
	 * Returns null when no row matches. Only SQLException is caught here; other exceptions
	 * propagate.
	 */
	public Customer getCustomerMinInforForREST(long customerNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer customer = null;
		try {
			String sqlStatement = "select C.CUSTOMER_ID,\n" + 
					"       C.DATEINACTIVE,\n" +
					"\t\t\t\tC.DATEACTIVE,\n" +
					"       C.LOCKERMANAGEMENT,\n" +
					"       C.USESGARMENTDISPENSER,\n" +
					"       C.USEWEARERGARMENTSBUDGET,\n" +
					"       C.DEFAULTBUSINESSUNIT_ID\n" +
					"  from CUSTOMER C\n" +
					" where C.CUSTOMERNUMBER = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// index is not advanced after binding, so it is still 1 when reading starts at the
			// first result column.
			stmt.setLong(index, customerNumber);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The number comes from the argument rather than a column. The Y/N columns are
				// read in SELECT order, LOCKERMANAGEMENT first, and the last column supplies the
				// default business unit ID.
				customer = new Customer(rs.getLong(index++));
				customer.setDateInactive(rs.getDate(index++));
				customer.setDateActive(rs.getDate(index++));
				customer.setNumber(customerNumber);
				customer.setLockerManagement("Y".equals(rs.getString(index++)));
				customer.setUsesGarmentDispenser("Y".equals(rs.getString(index++)));
				customer.setWearerGarmentsBudget("Y".equals(rs.getString(index++)));
				customer.setDefaultBU(new BusinessUnit(rs.getLong(index)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return customer;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customer;
	}

	/**
	 * Returns up to 50 customers grouped by origin type in the PRIO column: recent customers, then
	 * route customers, then other filtered customers. Each flag is bound as "Y" or "N" so the SQL
	 * can switch a condition off with "? = 'N' or ...". Twenty parameters are bound here in
	 * placeholder order. Within each list the rows keep the SQL order, PRIO then ORDERCOL, but the
	 * HashMap keeps no order between its keys.
	 */
	public Map<Integer, List<Customer>> getDefaultCollectionForSmartSearch(SmartSearchInputParamsDTO params) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Integer, List<Customer>> result = new HashMap<>();
		String sqlStatement = getSqlQueryForGetDefaultCollectionForSmartSearch();
		try {
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			//with FILTEREDCUSTOMERS
			stmt.setString(index++, params.isFilterOnDefaultBusinessUnit() ? "Y" : "N");
			stmt.setLong(index++, params.getDefaultBusinessUnitID());
			stmt.setString(index++, params.isFilterOnActiveFlag() ? "Y" : "N");
			// The same date fills both bounds of the active window: DATEACTIVE on or before today
			// and DATEINACTIVE after today.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setString(index++, params.isFilterOnCustomerRelated() ? "Y" : "N");
			
			// These two, and the process and invoice business unit pairs below, fill the last
			// condition of the first FILTEREDCUSTOMERS branch and the two union branches. Turning
			// on the process or invoice filter therefore adds customers to the set rather than
			// removing them.
			stmt.setString(index++, params.isFilterOnActivitiesOnCurrentBusinessUnit() ? "Y" : "N");
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			
			stmt.setString(index++, params.isFilterOnProcessBusinessUnit() ? "Y" : "N");
			stmt.setLong(index++, params.getProcessBusinessUnitID());
			
			stmt.setString(index++, params.isFilterOnInvoiceBusinessUnit() ? "Y" : "N");
			stmt.setLong(index++, params.getInvoiceBusinessUnitID());
			
			// The five recent IDs fill ORDERCOL 1 to 5 of the RECENTLYUSEDLIST rows, so recent
			// customers come back in this order. An ID that is not in the filtered set produces no
			// row.
			stmt.setLong(index++, params.getRecentCustomerID1());
			stmt.setLong(index++, params.getRecentCustomerID2());
			stmt.setLong(index++, params.getRecentCustomerID3());
			stmt.setLong(index++, params.getRecentCustomerID4());
			stmt.setLong(index++, params.getRecentCustomerID5());
			stmt.setString(index++, params.isIncludeRecentCustomers() ? "Y" : "N");
			//with ROUTECUSTOMERS
			stmt.setString(index++, params.isIncludeRecentRoute() ? "Y" : "N");
			stmt.setLong(index, params.getRecentRouteID());
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is PRIO, which equals the origin type used as the map key, while
				// ORDERCOL is skipped by reading ID from column 3 onward via index.
				index = 3; //we skip the 'ordercol' field, because we do not need it in the results
				int type = rs.getInt(1);
				// Reads columns 3 to 7: CUSTOMER_ID, CUSTOMERNUMBER, SEARCHNAME, NAME and CITY.
				// The ICON column in position 8 is not read.
				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setSearchName(rs.getString(index++));
				customer.setName(rs.getString(index++));
				
				Address visitAddress = new Address();
				visitAddress.setCity(rs.getString(index++));
				customer.setVisitAddress(visitAddress);
				// compute creates the list the first time a type appears and appends the customer
				// on every later row.
				result.compute(type, (key, value) -> {
					if (value == null) value = new ArrayList<>();
					value.add(customer);
					return value;
				});
			}
		} catch (Exception e) {
			// If the handler returns, the map filled so far is returned as the result.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * FILTEREDCUSTOMERS unions three sets: customers passing the default business unit, active,
	 * customer-related and activity filters; customers with an activity processed in the given
	 * unit; and customers with an activity invoiced in the given unit. RECENTCUSTOMERS and
	 * ROUTECUSTOMERS take their rows from that set. The final query removes recent customers from
	 * the route rows, removes both from the plain filtered rows, orders by PRIO then ORDERCOL, and
	 * keeps the first 50. The origin types are placed into the SQL as literals.
	 */
	private String getSqlQueryForGetDefaultCollectionForSmartSearch() {
		//@formatter:off
		return   "with FILTEREDCUSTOMERS as\n"
				+ " (select CU.CUSTOMER_ID\n"
				+ "    from CUSTOMER CU\n"
				+ "   where (? = 'N' or\n"
				+ "         CU.DEFAULTBUSINESSUNIT_ID = ?)\n"
				+ "     and (? = 'N' or (CU.ACTIVE = 'Y' and CU.DATEACTIVE <= ? and CU.DATEINACTIVE > ?))\n"
				+ "     and (? = 'N' or CU.CUSTOMERRELATED > 0)"
				+ "     and (? = 'N' or exists\n"
				+ "          (select 1\n"
				+ "             from CUSTOMERACTIVITIES CAX\n"
				+ "            where CAX.CUSTOMER_ID = CU.CUSTOMER_ID\n"
				+ "              and CAX.PROCESSBUSINESSUNIT_ID = ?))"
				+ "  union\n"
				+ "  select distinct CAP.CUSTOMER_ID\n"
				+ "    from CUSTOMERACTIVITIES CAP\n"
				+ "   where (? = 'Y' and\n"
				+ "         CAP.PROCESSBUSINESSUNIT_ID = ?)\n"
				+ "  union\n"
				+ "  select distinct CAI.CUSTOMER_ID\n"
				+ "    from CUSTOMERACTIVITIES CAI\n"
				+ "   where (? = 'Y' and\n"
				+ "         CAI.INVOICEBUSINESSUNIT_ID = ?)),\n" 
				//with RECENTCUSTOMERS
				+ "RECENTCUSTOMERS as\n"
				+ " (select " + CustomerResource.SmartSearchOrigin.RECENT_CUSTOMERS.getType() + "                         PRIO,\n"
				+ "         RECENTLYUSEDLIST.ORDERCOL,\n"
				+ "         C.CUSTOMERNUMBER,\n"
				+ "         C.SEARCHNAME,\n"
				+ "         C.NAME,\n"
				+ "         A.CITY,\n"
				+ "         FC.CUSTOMER_ID,\n"
				+ "         " + CustomerResource.SmartSearchOrigin.RECENT_CUSTOMERS.getType() + "                         ICON\n"
				+ "    from FILTEREDCUSTOMERS FC\n"
				+ "    join (select 1 ORDERCOL, ? as CUSTOMER_ID\n"
				+ "           from DUAL\n"
				+ "         union all\n"
				+ "         select 2 ORDERCOL, ? as CUSTOMER_ID\n"
				+ "           from DUAL\n"
				+ "         union all\n"
				+ "         select 3 ORDERCOL, ? as CUSTOMER_ID\n"
				+ "           from DUAL\n"
				+ "         union all\n"
				+ "         select 4 ORDERCOL, ? as CUSTOMER_ID\n"
				+ "           from DUAL\n"
				+ "         union all\n"
				+ "         select 5 ORDERCOL, ? as CUSTOMER_ID\n"
				+ "           from DUAL) RECENTLYUSEDLIST\n"
				+ "      on ? = 'Y'\n"
				+ "     and RECENTLYUSEDLIST.CUSTOMER_ID = FC.CUSTOMER_ID\n"
				+ "    join CUSTOMER C\n"
				+ "      on C.CUSTOMER_ID = FC.CUSTOMER_ID\n"
				+ "    join ADDRESS A\n"
				+ "      on A.ADDRESS_ID = C.VISITADDRESS_ID),\n"
				//with ROUTECUSTOMERS
				+ "ROUTECUSTOMERS as\n"
				+ " (select " + CustomerResource.SmartSearchOrigin.ROUTE_CUSTOMERS.getType() + "                PRIO,\n"
				+ "         STOPNUMBER       ORDERCOL,\n"
				+ "         C.CUSTOMERNUMBER,\n"
				+ "         C.SEARCHNAME,\n"
				+ "         C.NAME,\n"
				+ "         A.CITY,\n"
				+ "         FC.CUSTOMER_ID,\n"
				+ "         " + CustomerResource.SmartSearchOrigin.ROUTE_CUSTOMERS.getType() + "                ICON\n"
				+ "    from FILTEREDCUSTOMERS FC\n"
				+ "    join ROUTESTOP\n"
				+ "      on ? = 'Y'\n"
				+ "     and ROUTESTOP.CUSTOMER_ID = FC.CUSTOMER_ID\n"
				+ "     and ROUTESTOP.DATEACTIVE <= TRUNC(sysdate)\n"
				+ "     and ROUTESTOP.DATEINACTIVE >= TRUNC(sysdate)\n"
				+ "     and ROUTE_ID = ?\n"
				+ "    join CUSTOMER C\n"
				+ "      on C.CUSTOMER_ID = FC.CUSTOMER_ID\n"
				+ "    join ADDRESS A\n"
				+ "      on A.ADDRESS_ID = C.VISITADDRESS_ID)\n"
				+ "select REC.PRIO,\n"
				+ "       REC.ORDERCOL,\n"
				+ "       REC.CUSTOMER_ID,\n"
				+ "       REC.CUSTOMERNUMBER,\n"
				+ "       REC.SEARCHNAME,\n"
				+ "       REC.NAME,\n"
				+ "       REC.CITY,\n"
				+ "       REC.ICON\n"
				+ "  from RECENTCUSTOMERS REC\n"
				+ "union all\n"
				+ "select ROC.PRIO,\n"
				+ "       ROC.ORDERCOL,\n"
				+ "       ROC.CUSTOMER_ID,\n"
				+ "       ROC.CUSTOMERNUMBER,\n"
				+ "       ROC.SEARCHNAME,\n"
				+ "       ROC.NAME,\n"
				+ "       ROC.CITY,\n"
				+ "       ROC.ICON\n"
				+ "  from ROUTECUSTOMERS ROC\n"
				+ " where ROC.CUSTOMER_ID not in (select CUSTOMER_ID from RECENTCUSTOMERS)\n"
				+ "union all\n"
				+ "select " + CustomerResource.SmartSearchOrigin.FILTERED_CUSTOMERS.getType() + "                PRIO,\n"
				+ "       C.CUSTOMERNUMBER ORDERCOL,\n"
				+ "       FC.CUSTOMER_ID,\n"
				+ "       C.CUSTOMERNUMBER,\n"
				+ "       C.SEARCHNAME,\n"
				+ "       C.NAME,\n"
				+ "       A.CITY,\n"
				+ "       null             ICON\n"
				+ "  from FILTEREDCUSTOMERS FC\n"
				+ "  join CUSTOMER C\n"
				+ "    on C.CUSTOMER_ID = FC.CUSTOMER_ID\n"
				+ "  join ADDRESS A\n"
				+ "    on A.ADDRESS_ID = C.VISITADDRESS_ID\n"
				+ " where FC.CUSTOMER_ID not in (select CUSTOMER_ID from RECENTCUSTOMERS) and\n"
				+ " FC.CUSTOMER_ID not in (select CUSTOMER_ID from ROUTECUSTOMERS)\n"
				+ " order by PRIO, ORDERCOL\n"
				+ " fetch first 50 ROWS only";
		//@formatter:on
	}

	/**
	 * Returns one page of active customers matching searchValue, best matches first. An empty
	 * attributes list or empty searchValue returns an empty list without a query. The two filter
	 * values come from the map as "Y"/"N" text and default to "N" when absent. Twenty-two
	 * parameters are bound in placeholder order.
	 */
	public List<Customer> getCollectionForSmartSearch(List<String> attributes, String searchValue, int fetchSize,
			int pageNumber, Map<String, String> filters) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(attributes) || ABSStringUtils.isEmpty(searchValue)) {
			return new ArrayList<>();
		}
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Customer> result = new ArrayList<>();
		String filterOnActivitiesOnCurrentBusinessUnit = filters.getOrDefault("filterOnActivitiesOnCurrentBusinessUnit", "N");
		String filterOnCustomerRelated = filters.getOrDefault("filterOnCustomerRelated", "N");
		String sqlStatement = getSqlQueryForGetCollectionForSmartSearch();
		try {
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			String searchValueLowerCase = searchValue.toLowerCase();
			//for ordering by likeliness
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			
			//for first 'where' conditions
			stmt.setString(index++, filterOnActivitiesOnCurrentBusinessUnit);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setString(index++, filterOnActivitiesOnCurrentBusinessUnit);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setString(index++, filterOnCustomerRelated);
			//for active customers
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			
			//for inner 'where' conditions
			for (int k = 0; k < 4; k++) {
				stmt.setString(index++, searchValueLowerCase);
			}
			//pagination params
			stmt.setInt(index++, (pageNumber - 1) * fetchSize);
			stmt.setInt(index, fetchSize);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setSearchName(rs.getString(index++));
				customer.setName(rs.getString(index++));
				
				Address visitAddress = new Address();
				visitAddress.setCity(rs.getString(index));
				customer.setVisitAddress(visitAddress);
				result.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Rank meanings: 1 exact customer number, 2 exact search name, 3 customer number ending in the
	 * value, 4 search name or name starting with it, 5 ending with it, 6 containing it, 9
	 * otherwise. Example: searching "12" ranks customer number 12 as 1 and 312 as 3. A customer
	 * matched only through its city, or by a number that holds the value in the middle, passes the
	 * WHERE clause and gets 9. Ties are ordered by customer number.
	 */
	private static String getSqlQueryForGetCollectionForSmartSearch() {
		//@formatter:off
		return   "select FILTERED_CUSTOMERS.CUSTOMER_ID,\r\n" + 
				 "       FILTERED_CUSTOMERS.CUSTOMERNUMBER,\r\n" + 
				 "       FILTERED_CUSTOMERS.SEARCHNAME,\r\n" + 
				 "       FILTERED_CUSTOMERS.NAME,\r\n" + 
				 "       FILTERED_CUSTOMERS.CITY\r\n" + 
				 "  from (select C.CUSTOMER_ID,\r\n" + 
				 "               C.CUSTOMERNUMBER,\r\n" + 
				 "               C.SEARCHNAME,\r\n" + 
				 "               C.NAME,\r\n" + 
				 "               A.CITY,\r\n" + 
				 "               case\r\n" + 
				 "                 when TO_CHAR(C.CUSTOMERNUMBER) = ? then\r\n" + 
				 "                  1\r\n" + 
				 "                 when LOWER(C.SEARCHNAME) = ? then\r\n" + 
				 "                  2\r\n" + 
				 "                 when TO_CHAR(C.CUSTOMERNUMBER) like '%' || ? then\r\n" + 
				 "                  3\r\n" + 
				 "                 when LOWER(C.SEARCHNAME) like ? || '%' or\r\n" + 
				 "                      LOWER(C.NAME) like ? || '%' then\r\n" + 
				 "                  4\r\n" + 
				 "                 when LOWER(C.SEARCHNAME) like '%' || ? or\r\n" + 
				 "                      LOWER(C.NAME) like '%' || ? then\r\n" + 
				 "                  5\r\n" + 
				 "                 when LOWER(C.SEARCHNAME) like '%' || ? || '%' or\r\n" + 
				 "                      LOWER(C.NAME) like '%' || ? || '%' then\r\n" + 
				 "                  6\r\n" + 
				 "                 else\r\n" + 
				 "                  9\r\n" + 
				 "               end LIKELINESS\r\n" + 
				 "          from CUSTOMER C\r\n" + 
				 "          join ADDRESS A\r\n" + 
				 "            on C.VISITADDRESS_ID = A.ADDRESS_ID\r\n" + 
				 "         where (? = 'Y' or C.DEFAULTBUSINESSUNIT_ID = ?)\n" + 
				 "           and (? = 'N' or exists\n" + 
				 "                (select 1\n" + 
				 "                   from CUSTOMERACTIVITIES CAX\n" + 
				 "                  where CAX.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
				 "                    and CAX.PROCESSBUSINESSUNIT_ID = ?)) " + 
				 "          and (? = 'N' or C.CUSTOMERRELATED > 0)\r\n" +
				 "           and C.ACTIVE = 'Y'\r\n" + 
				 "           and C.DATEACTIVE <= ?\r\n" + 
				 "           and C.DATEINACTIVE > ?\r\n" + 
				 "           and (C.CUSTOMERNUMBER like '%' || ? || '%' or\r\n" + 
				 "               LOWER(C.SEARCHNAME) like '%' || ? || '%' or\r\n" + 
				 "               LOWER(C.NAME) like '%' || ? || '%' or\r\n" + 
				 "               LOWER(A.CITY) like '%' || ? || '%')) FILTERED_CUSTOMERS\r\n" + 
				 " order by FILTERED_CUSTOMERS.LIKELINESS,\r\n" + 
				 "          FILTERED_CUSTOMERS.CUSTOMERNUMBER OFFSET ? ROWS\r\n" + 
				 " fetch next ? ROWS only";
		//@formatter:on
	}

	/**
	 * Customer search for soil weighing, narrowed by getWhereConditionForSoilWeighingCustomers.
	 * Bind order: nine LIKELINESS values, four dates (the customer window, then the weighing
	 * category window), the current business unit, two more business unit values when INTERNALCALC
	 * is present, four search values, offset and limit. An empty searchValue returns an empty list
	 * without a query.
	 */
	public List<Customer> getCollectionForSoilWeighingCustomerSmartSearch(String searchValue, int fetchSize,
			int pageNumber) throws ServerArchipelException {
		if (ABSStringUtils.isEmpty(searchValue)) {
			return new ArrayList<>();
		}
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Customer> result = new ArrayList<>();
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		String sqlStatement = getSqlQueryForGetCollectionForSoilWeighingCustomerSmartSearch(hasInternalCalc);
		try {
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			String searchValueLowerCase = searchValue.toLowerCase();
			//for ordering by likeliness
			for (int i = 0; i < 9; i++) {
				stmt.setString(index++, searchValueLowerCase);
			}
			//for first 'where' conditions
			Date currentDate = Date.valueOf(LocalDate.now());
			for (int i = 0; i < 4; i++) {
				stmt.setDate(index++, currentDate);
			}
			// Fills the CA.PROCESSBUSINESSUNIT_ID test. The two optional values fill the internal
			// processing unit test and the INTERNALBUACTIVITIES lookup, which only appear in the
			// SQL when the module is present.
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			if (hasInternalCalc) {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			}
			//for inner 'where' conditions
			for (int i = 0; i < 4; i++) {
				stmt.setString(index++, searchValueLowerCase);
			}
			//pagination params
			stmt.setLong(index++, (long) (pageNumber - 1) * fetchSize);
			stmt.setLong(index, fetchSize);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setSearchName(rs.getString(index++));
				customer.setName(rs.getString(index++));
				
				Address visitAddress = new Address();
				visitAddress.setCity(rs.getString(index));
				customer.setVisitAddress(visitAddress);
				result.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The customer must be inside its active window for today, truncated by TRUNC, meet the soil
	 * weighing conditions, and match the search value in number, search name, name or city. The
	 * outer SELECT * also returns the LIKELINESS column, which the caller does not read.
	 */
	private static String getSqlQueryForGetCollectionForSoilWeighingCustomerSmartSearch(boolean hasInternalCalcModule) {
		//@formatter:off
		return  "select *\n" + 
				"  from (select CU.CUSTOMER_ID,\n" + 
				"               CU.CUSTOMERNUMBER,\n" + 
				"               CU.SEARCHNAME,\n" + 
				"               CU.NAME,\n" + 
				"               A.CITY,\n" + 
				"               case\n" + 
				"                 when TO_CHAR(CU.CUSTOMERNUMBER) = ? then\n" + 
				"                  1\n" + 
				"                 when LOWER(CU.SEARCHNAME) = ? then\n" + 
				"                  2\n" + 
				"                 when TO_CHAR(CU.CUSTOMERNUMBER) like '%' || ? then\n" + 
				"                  3\n" + 
				"                 when LOWER(CU.SEARCHNAME) like ? || '%' or\n" + 
				"                      LOWER(CU.NAME) like ? || '%' then\n" + 
				"                  4\n" + 
				"                 when LOWER(CU.SEARCHNAME) like '%' || ? or\n" + 
				"                      LOWER(CU.NAME) like '%' || ? then\n" + 
				"                  5\n" + 
				"                 when LOWER(CU.SEARCHNAME) like '%' || ? || '%' or\n" + 
				"                      LOWER(CU.NAME) like '%' || ? || '%' then\n" + 
				"                  6\n" + 
				"                 else\n" + 
				"                  9\n" + 
				"               end LIKELINESS\n" + 
				"          from CUSTOMER CU\n" + 
				"          join ADDRESS A\n" + 
				"            on CU.VISITADDRESS_ID = A.ADDRESS_ID\n" + 
				"         where CU.DATEACTIVE <= TRUNC(?)\n" + 
				"           and CU.DATEINACTIVE > TRUNC(?)\n" +
				getWhereConditionForSoilWeighingCustomers(hasInternalCalcModule) + 
				"           and (CU.CUSTOMERNUMBER like '%' || ? || '%' or\n" + 
				"               LOWER(CU.SEARCHNAME) like '%' || ? || '%' or\n" + 
				"               LOWER(CU.NAME) like '%' || ? || '%' or\n" + 
				"               LOWER(A.CITY) like '%' || ? || '%')) FILTERED_CUSTOMERS\n" + 
				" order by FILTERED_CUSTOMERS.LIKELINESS,\n" + 
				"          FILTERED_CUSTOMERS.CUSTOMERNUMBER OFFSET ? ROWS\n" + 
				" fetch next ? ROWS only";
		//@formatter:on
	}

	/**
	 * Requires an active, soiled weighing category link for the customer that is valid today, has
	 * WEIGHINGUSE 0, is not for curtains, and is tied to a customer activity processed in the
	 * current unit. It also requires an active department allowed for soil weighing. With the
	 * module flag, the processing unit test also accepts the internal processing unit or an
	 * INTERNALBUACTIVITIES match. Adds two placeholders, or four with the flag.
	 */
	private static String getWhereConditionForSoilWeighingCustomers(boolean hasInternalCalcModule) {
		//@formatter:off
		return  "           and exists\n" + 
				"         (select 1\n" + 
				"                  from WEIGHINGCATEGPERCUSTOMER WCC\n" + 
				"                  join WEIGHINGCATEGORY WC\n" + 
				"                    on WC.WEIGHINGCATEGORY_ID = WCC.WEIGHINGCATEGORY_ID\n" + 
				"                  join CUSTOMERACTIVITIES CA\n" + 
				"                    on CA.ACTIVITY_ID = WC.ACTIVITY_ID\n" + 
				"                   and CA.CUSTOMER_ID = WCC.CUSTOMER_ID\n" + 
				"                 where WCC.CUSTOMER_ID = CU.CUSTOMER_ID\n" + 
				"                   and WCC.WEIGHTSOILED = 'Y'\n" + 
				"                   and WCC.DATEACTIVE <= TRUNC(?)\n" + 
				"                   and WCC.DATEINACTIVE > TRUNC(?)\n" + 
				"                   and WC.ACTIVE = 'Y'\n" + 
				"                   and WC.WEIGHINGUSE = 0\n" + 
				"                   and WCC.USEDFORCURTAINS = 0\n" + 
				"                   and (CA.PROCESSBUSINESSUNIT_ID = ?\n" + 
				(hasInternalCalcModule ? 
							"                        or CA.INTERNALPROCESSINGBU_ID = ?\n" + 
							"                        or (CA.ALLOWALLINTERNALBU = 'Y' and exists\n" + 
							"                         (select 1\n" + 
							"                            from INTERNALBUACTIVITIES IBUA\n" + 
							"                           where IBUA.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\n" + 
							"                             and IBUA.ACTIVITY_ID = CA.ACTIVITY_ID\n" + 
							"                             and IBUA.INTERNALPROCESSINGBU_ID = ?))" 
							: "") +
				"                    ))\n" + 
				"           and exists (select 1\n" + 
				"                  from DEPARTMENT DEP\n" + 
				"                 where DEP.CUSTOMER_ID = CU.CUSTOMER_ID\n" + 
				"                   and DEP.ACTIVE = 'Y'\n" + 
				"                   and DEP.ALLOWEDFORSOILWEIGHING = 'Y')\n";
		//@formatter:on
	}

	/**
	 * Ranks like the other searches but keeps only customers active today with OWNEDCONTAINER = 1
	 * and an activity processed in the bound business unit. Eighteen placeholders: nine ranking,
	 * two dates, one business unit, four search, offset and limit.
	 */
	private static String getSqlQueryForGetCollectionForAddContainerCustomerSmartSearch() {
		//@formatter:off
		return "select *\n" + 
			  "  from (select CU.CUSTOMER_ID,\n" + 
				"               CU.CUSTOMERNUMBER,\n" + 
				"               CU.SEARCHNAME,\n" + 
				"               CU.NAME,\n" + 
				"               A.CITY,\n" + 
				"               case\n" + 
				"                 when TO_CHAR(CU.CUSTOMERNUMBER) = ? then\n" + 
				"                  1\n" + 
				"                 when LOWER(CU.SEARCHNAME) = ? then\n" + 
				"                  2\n" + 
				"                 when TO_CHAR(CU.CUSTOMERNUMBER) like '%' || ? then\n" + 
				"                  3\n" + 
				"                 when LOWER(CU.SEARCHNAME) like ? || '%' or\n" + 
				"                      LOWER(CU.NAME) like ? || '%' then\n" + 
				"                  4\n" + 
				"                 when LOWER(CU.SEARCHNAME) like '%' || ? or\n" + 
				"                      LOWER(CU.NAME) like '%' || ? then\n" + 
				"                  5\n" + 
				"                 when LOWER(CU.SEARCHNAME) like '%' || ? || '%' or\n" + 
				"                      LOWER(CU.NAME) like '%' || ? || '%' then\n" + 
				"                  6\n" + 
				"                 else\n" + 
				"                  9\n" + 
				"               end LIKELINESS\n" + 
				"          from CUSTOMER CU\n" + 
				"          join ADDRESS A\n" + 
				"            on CU.VISITADDRESS_ID = A.ADDRESS_ID\n" + 
				"         where CU.DATEACTIVE <= TRUNC(?)\n" + 
				"           and CU.DATEINACTIVE > TRUNC(?)\n" + 
				"           and CU.OWNEDCONTAINER = 1\n" + 
				"           and exists\n" + 
				"                (select 1\n" + 
				"                   from CUSTOMERACTIVITIES CA\n" + 
				"                  where CA.CUSTOMER_ID = CU.CUSTOMER_ID\n" + 
				"                    and CA.PROCESSBUSINESSUNIT_ID = ?\n" + 
				"                 )\n" + 
				"           and (CU.CUSTOMERNUMBER like '%' || ? || '%' or\n" + 
				"               LOWER(CU.SEARCHNAME) like '%' || ? || '%' or\n" + 
				"               LOWER(CU.NAME) like '%' || ? || '%' or\n" + 
				"               LOWER(A.CITY) like '%' || ? || '%')) FILTERED_CUSTOMERS\n" + 
				" order by FILTERED_CUSTOMERS.LIKELINESS,\n" + 
				"          FILTERED_CUSTOMERS.CUSTOMERNUMBER OFFSET ? ROWS\n" + 
				" fetch next ? ROWS only";
		//@formatter:on
	}

	/**
	 * Binds the 18 placeholders of the container search in SQL order and maps rows to Customer
	 * objects with ID, number, names and visit address city. An empty searchValue returns an empty
	 * list without a query.
	 */
	public List<Customer> getCollectionForAddContainerCustomerSmartSearch(String searchValue, int fetchSize,
			int pageNumber) {
		if (ABSStringUtils.isEmpty(searchValue)) {
			return new ArrayList<>();
		}
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Customer> result = new ArrayList<>();
		String sqlStatement = getSqlQueryForGetCollectionForAddContainerCustomerSmartSearch();
		try {
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			String searchValueLowerCase = searchValue.toLowerCase();
			//for ordering by likeliness
			for (int i = 0; i < 9; i++) {
				stmt.setString(index++, searchValueLowerCase);
			}
			//for first 'where' conditions
			Date currentDate = Date.valueOf(LocalDate.now());
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			
			//for inner 'where' conditions
			for (int i = 0; i < 4; i++) {
				stmt.setString(index++, searchValueLowerCase);
			}
			//pagination params
			stmt.setLong(index++, (long) (pageNumber - 1) * fetchSize);
			stmt.setLong(index, fetchSize);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setSearchName(rs.getString(index++));
				customer.setName(rs.getString(index++));
				
				Address visitAddress = new Address();
				visitAddress.setCity(rs.getString(index));
				customer.setVisitAddress(visitAddress);
				result.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns up to 50 preset suggestions keyed by the TYPE column: the current customer with PRIO
	 * 1, recent customers with PRIO 2, and customers on the route of the container's last packing
	 * note with PRIO 3. Returns an empty map with no query when there is no current customer, no
	 * recent list and no container. The builder receives the same inputs, so the SQL holds exactly
	 * the placeholders bound below.
	 */
	public Map<Integer, List<Customer>> getDefaultCollectionForSoilWeighingCustomerSmartSearch(long currentCustomerID, 
			List<Long> recentCustomersIDs, long containerID) throws ServerArchipelException {
		if (currentCustomerID <= 0 && ABSCollectionsUtils.isEmpty(recentCustomersIDs) && containerID <= 0) {
			return new HashMap<>();
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Integer, List<Customer>> result = new HashMap<>();
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		String sqlStatement = getSqlQueryForDefaultCollectionForSoilWeighingCustomerSmartSearch(currentCustomerID, recentCustomersIDs.size(), containerID, hasInternalCalc);
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			Date currentDate = Date.valueOf(LocalDate.now());
			// Four dates: the customer window in FILTEREDCUSTOMERS, then the weighing category
			// window in the soil weighing condition.
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			if (hasInternalCalc) {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			}
			if (!recentCustomersIDs.isEmpty()) {
				for (long id : recentCustomersIDs) {
					stmt.setLong(index++, id);	
				}
				// After the recent IDs comes the "C.CUSTOMER_ID <> ?" of RECENTCUSTOMERS, which
				// keeps the current customer out of the recent list. It is bound even when
				// currentCustomerID is 0 or less.
				stmt.setLong(index++, currentCustomerID);
			}
			if (containerID > 0) {
				stmt.setLong(index++, containerID);
			}
			// The first value fills the PRIO 1 branch. The second fills the route branch's
			// exclusion, which is present only when a container ID exists.
			if (currentCustomerID > 0) {	
				stmt.setLong(index++, currentCustomerID);
				if (containerID > 0) {
					stmt.setLong(index, currentCustomerID);
				}
			}
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				// After skipping PRIO and ORDERCOL, columns 3 to 7 fill the customer. The index
				// then stands at 8, the TYPE column used as the map key.
				index = 3; //we skip the PRIO and the ORDERCOL columns, because we do not need them
				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setSearchName(rs.getString(index++));
				customer.setName(rs.getString(index++));
				
				Address visitAddress = new Address();
				visitAddress.setCity(rs.getString(index++));
				customer.setVisitAddress(visitAddress);
				
				// compute returns the existing list, or a new one for a first-seen type, and the
				// customer is added to it.
				result.compute(rs.getInt(index), (key, value) -> value == null ? new ArrayList<>() : value)
				      .add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Builds the CTEs (FILTEREDCUSTOMERS always, RECENTLYUSEDLIST and RECENTCUSTOMERS when there
	 * are recents, ROUTECUSTOMERS when there is a container), then joins the present branches with
	 * "union all". Example: current customer and container but no recents gives the PRIO 1 select,
	 * then "union all", then the PRIO 3 select ending in "where RC.CUSTOMER_ID <> ?". At least one
	 * source must be present, which the caller ensures by returning early.
	 */
	private static String getSqlQueryForDefaultCollectionForSoilWeighingCustomerSmartSearch(long currentCustomerID, 
			int recentCustomerListSize, long containerID, boolean hasInternalCalcModule) {
		//@formatter:off
		return  "with FILTEREDCUSTOMERS as\n" + 
				" (select CU.CUSTOMER_ID\n" + 
				"    from CUSTOMER CU\n" + 
				"   where CU.DATEACTIVE <= TRUNC(?)\n" + 
				"     and CU.DATEINACTIVE > TRUNC(?)\n" +
				getWhereConditionForSoilWeighingCustomers(hasInternalCalcModule) + 
				")" + (recentCustomerListSize > 0 ? getRecentCustomerSQL(recentCustomerListSize) : "") +
					(containerID > 0 ? ",ROUTECUSTOMERS as\n" + 
									   " (select FC.CUSTOMER_ID\n" + 
									   "    from PACKINGNOTECONTAINER PNC\n" + 
									   "    join PACKINGNOTE PN\n" + 
									   "      on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\n" + 
									   "    join CONTAINER CN\n" + 
									   "      on CN.CONTAINER_ID = PNC.CONTAINER_ID\n" + 
									   "    join STOP S\n" + 
									   "      on S.ROUTECONTROL_ID = PN.ROUTECONTROL_ID\n" + 
									   "    join FILTEREDCUSTOMERS FC\n" + 
									   "      on S.CUSTOMER_LINK_ID = FC.CUSTOMER_ID\n" + 
									   "   where PNC.CONTAINER_ID = ?\n" + 
									   "     and PN.NOTENUMBER = CN.LASTNOTENUMBER)\n"
									   :
									   "") +
				(currentCustomerID > 0 ? "select 1 PRIO,\n"
									   + "       1 ORDERCOL,\n"
									   + "       C.CUSTOMER_ID,\n"
									   + "       C.CUSTOMERNUMBER,\n"
									   + "       C.SEARCHNAME,\n"
									   + "       C.NAME,\n"
									   + "       A.CITY,\n"
									   + CustomerResource.SmartSearchOrigin.CURRENT_CUSTOMER.getType() + " TYPE\n"
									   + "  from CUSTOMER C\n" 
									   + "  join ADDRESS A\n" 
									   + "    on A.ADDRESS_ID = C.VISITADDRESS_ID\n"
									   + " where C.CUSTOMER_ID = ?\n"
									   : "") + 
				(currentCustomerID > 0 && recentCustomerListSize > 0 ? "union all\n" : "") +
				(recentCustomerListSize > 0? "select REC.PRIO,\n"
									     + "       REC.ORDERCOL,\n"
									     + "       REC.CUSTOMER_ID,\n"
									     + "       REC.CUSTOMERNUMBER,\n"
									     + "       REC.SEARCHNAME,\n"
									     + "       REC.NAME,\n"
									     + "       REC.CITY,\n"
									     + "       REC.TYPE\n"
									     + "  from RECENTCUSTOMERS REC\n"
									     : "") +
				(containerID > 0 && (currentCustomerID > 0 || recentCustomerListSize > 0) ? "union all\n" : "") +
				(containerID > 0 ? "select distinct 3 PRIO,\n"
								 + "                1 ORDERCOL,\n"
								 + "                C.CUSTOMER_ID,\n"
								 + "                C.CUSTOMERNUMBER,\n"
								 + "                C.SEARCHNAME,\n"
								 + "                C.NAME,\n"
								 + "                A.CITY,\n"
								 + CustomerResource.SmartSearchOrigin.ROUTE_CUSTOMERS.getType() + " TYPE\n"
								 + "  from CUSTOMER C\n" 
								 + "  join ADDRESS A\n" 
								 + "    on A.ADDRESS_ID = C.VISITADDRESS_ID\n"
								 + "  join ROUTECUSTOMERS RC\n"
								 + "    on RC.CUSTOMER_ID = C.CUSTOMER_ID\n" 
								 + excludeCurrentAndRecentCustomerCondition(currentCustomerID, recentCustomerListSize)
								 : "") +
		" order by PRIO, ORDERCOL\n" + 
		" fetch first 50 ROWS only\n";
		//@formatter:on
	}

	/**
	 * Active customers with their own containers (OWNEDCONTAINER = 1) and an activity processed in
	 * the bound business unit, sorted by customer number and limited to 50. Three placeholders:
	 * two dates and the business unit ID.
	 */
	private static String getSqlQueryForDefaultCollectionForAddContainerCustomerSmartSearch() {
		//@formatter:off
		return "select C.CUSTOMER_ID,\n" + 
			   "          C.CUSTOMERNUMBER,\n" + 
			   "          C.SEARCHNAME,\n" + 
			   "          C.NAME,\n" + 
			   "          A.CITY\n" + 
			   "     from CUSTOMER C\n" + 
			   "     join ADDRESS A\n" + 
			   "       on A.ADDRESS_ID = C.VISITADDRESS_ID\n" + 
			   "    where C.DATEACTIVE <= TRUNC(?)\n" + 
			   "      and C.DATEINACTIVE > TRUNC(?)\n" + 
			   "      and C.OWNEDCONTAINER = 1\n" + 
			   "      and exists\n" + 
			   "                (select 1\n" + 
			   "                   from CUSTOMERACTIVITIES CA\n" + 
			   "                  where CA.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
			   "                    and CA.PROCESSBUSINESSUNIT_ID = ?\n" + 
			   "                 )\n" + 
			   " order by C.CUSTOMERNUMBER\n" + 
			   " fetch first 50 ROWS only\n";
		//@formatter:on
	}

	/**
	 * Builds the WHERE clause of the route branch. Examples: current customer only gives "where
	 * RC.CUSTOMER_ID <> ?"; recents only gives "where RC.CUSTOMER_ID not in (select ...
	 * RECENTCUSTOMERS)"; both joins the two with "and". With neither it returns "" and adds no
	 * placeholder.
	 */
	private static String excludeCurrentAndRecentCustomerCondition(long currentCustomerID, int recentCustomerListSize) {
		if (currentCustomerID <= 0 && recentCustomerListSize == 0) {
			return "";
		}
		return " where \n" + 
			   (currentCustomerID > 0 ? "RC.CUSTOMER_ID <> ?\n" : "") + 
			   (currentCustomerID > 0 && recentCustomerListSize > 0? "and " : "") +
			   (recentCustomerListSize > 0 ? "RC.CUSTOMER_ID not in (select CUSTOMER_ID from RECENTCUSTOMERS)\n" : "");
	}

	/**
	 * Recent customers get a fixed PRIO of 2 and keep their list position as ORDERCOL. The
	 * trailing "<> ?" adds one placeholder after the IDs, which the caller binds with
	 * currentCustomerID.
	 */
	private static String getRecentCustomerSQL(int recentCustomerListSize) {
		//@formatter:off
		return generateRecentlyUsedListSQL(recentCustomerListSize) + 
				",RECENTCUSTOMERS as\n" + 
				" (select 2                         PRIO,\n" + 
				"         RECENTLYUSEDLIST.ORDERCOL,\n" + 
				"         C.CUSTOMERNUMBER,\n" + 
				"         C.SEARCHNAME,\n" + 
				"         C.NAME,\n" + 
				"         A.CITY,\n" + 
				"         FC.CUSTOMER_ID,\n" + 
				CustomerResource.SmartSearchOrigin.RECENT_CUSTOMERS.getType() + " TYPE\n" + 
				"    from FILTEREDCUSTOMERS FC\n" + 
				"    join RECENTLYUSEDLIST\n" + 
				"      on RECENTLYUSEDLIST.CUSTOMER_ID = FC.CUSTOMER_ID\n" + 
				"    join CUSTOMER C\n" + 
				"      on C.CUSTOMER_ID = FC.CUSTOMER_ID\n" + 
				"    join ADDRESS A\n" + 
				"      on A.ADDRESS_ID = C.VISITADDRESS_ID\n" + 
				"   where C.CUSTOMER_ID <> ?)\n";
		//@formatter:on
	}

	/**
	 * Produces one single-row select per recent ID, numbered from 1. Example: listSize 2 gives
	 * ",RECENTLYUSEDLIST as(" followed by "(select 1 ORDERCOL, ? as CUSTOMER_ID from DUAL)",
	 * "union all", "(select 2 ORDERCOL, ? ...)" and ")". Callers only pass a size above 0.
	 */
	private static String generateRecentlyUsedListSQL(int listSize) {
		return IntStream.rangeClosed(1, listSize)
                .mapToObj(i -> "        (select " + i + " ORDERCOL, ? as CUSTOMER_ID from DUAL)\n")
                .collect(Collectors.joining("union all\n", ",RECENTLYUSEDLIST as(\n", ")"));
	}

	/**
	 * Returns one page of a customer's activities using the same keyset scheme as getCustomers:
	 * nrRecords + 1 rows are requested and the surplus row only sets hasNextPage. The customer
	 * number is resolved to an ID in a subquery; if no customer has that number, the comparison
	 * with NULL matches no row and the page is empty.
	 */
	public PaginableList<CustomerActivityResponseDTO> getCustomerActivities(long customerNumber, PaginationRequestParamDTO paginationInfo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CustomerActivityResponseDTO> customerActivityList = new ArrayList<>();
		long customerActivityID = 0;
		String timestamp = null;
		boolean hasNextPage = false;
		
		try {
			//@formatter:off
			String sqlStatement = "select CA.CUSTOMERACTIVITIES_ID,\r\n" + 
					  "       CA.TIMESTAMP,\r\n" + 
					  "       (select A.CODE from ACTIVITY A where A.ACTIVITY_ID = CA.ACTIVITY_ID),\r\n" + 
					  "       (select BU.CODE\r\n" + 
					  "          from BUSINESSUNIT BU\r\n" + 
					  "         where BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID),\r\n" + 
					  "       (select BU.CODE\r\n" + 
					  "          from BUSINESSUNIT BU\r\n" + 
					  "         where BU.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID),\r\n" + 
					  "       CA.FINALINVOICECREATED,\r\n" + 
					  "       (select IF.INVOICEFREQUENCYNUMBER\r\n" + 
					  "          from INVOICEFREQUENCY if\r\n" + 
					  "         where IF.INVOICEFREQUENCY_ID = CA.INVOICEFREQUENCY_ID),\r\n" + 
					  "       CA.SEPARATEINVOICE,\r\n" + 
					  "       CA.INCLUDENOTACTIVITYRELCHARGES,\r\n" + 
					  "       CA.CUTOFFDATE\r\n" + 
					  "  from CUSTOMERACTIVITIES CA\r\n" + 
					  " where CA.CUSTOMER_ID =\r\n" + 
					  "       (select C.CUSTOMER_ID from CUSTOMER C where C.CUSTOMERNUMBER = ?)\r\n" + 
					  "   and (CA.TIMESTAMP > ? or (CA.TIMESTAMP = ? and CA.CUSTOMERACTIVITIES_ID > ?))\r\n" + 
					  " order by CA.TIMESTAMP, CA.CUSTOMERACTIVITIES_ID asc\r\n"
					+ " fetch next ? ROWS only";
			//@formatter:on
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The customer number comes first because its subquery sits before the keyset
			// condition in the WHERE clause.
			stmt.setLong(index++, customerNumber);
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			//we add 1 to nrRecords to be able to detect if there is a next page
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);
			
			rs = stmt.executeQuery();
			// As in getCustomers, the size test comes first so the surplus row is left for the
			// hasNextPage check.
			while (customerActivityList.size() < paginationInfo.getNrRecords()
					&& rs.next()) {
				index = 1;
				CustomerActivityResponseDTO customerActivityDTO = new CustomerActivityResponseDTO();
				// The cursor returned to the client is CA.CUSTOMERACTIVITIES_ID, the column used in the
				// keyset tie-break.
				customerActivityID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				customerActivityDTO.setActivityCode(rs.getString(index++));
				customerActivityDTO.setProcessBusinessUnitCode(rs.getString(index++));
				customerActivityDTO.setInvoiceBusinessUnitCode(rs.getString(index++));
				customerActivityDTO.setFinalInvoiceCreated("Y".equals(rs.getString(index++)));
				customerActivityDTO.setInvoiceFrequencyNumber(rs.getInt(index++));
				customerActivityDTO.setSeparateInvoice("Y".equals(rs.getString(index++)));
				customerActivityDTO.setIncludeNotActivityRelCharges("Y".equals(rs.getString(index++)));
				
				// getDate returns null for SQL NULL, so an activity without a cut-off date leaves
				// the value unset.
				Date cutOffDate = rs.getDate(index);
				if (cutOffDate != null) {
					customerActivityDTO.setCutOffDate(ABSDateUtils.fromLocalDateToLong(cutOffDate.toLocalDate()));
				}
				
				customerActivityList.add(customerActivityDTO);
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			// If the handler returns, the page collected so far is still returned.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new PaginableList<CustomerActivityResponseDTO>(customerActivityList, 
				hasNextPage ? customerActivityID : 0, timestamp);
	}

	/**
	 * Returns billing comments for the customer number in the request, ordered by timestamp, with
	 * nrRecords + 1 rows requested to detect a next page. The next-page cursor is the value read
	 * from CBC.CUSTOMER_ID, and the timestamp is that of the last comment kept.
	 */
	public PaginableList<BillingCommentTypeDTO> getCustomerBillingComment(CustomerBillingCommentTypeDTO request,
			PaginationRequestParamDTO paginationInfo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BillingCommentTypeDTO> customerBillingCommentList = new ArrayList<>();
		long customerBillingCommentID = 0;
		String timestamp = null;
		boolean hasNextPage = false;
		
		// Paging here uses only TIMESTAMP > lastTimestamp, with no ID tie-break, and rows are
		// ordered by timestamp.
		try {
			//@formatter:off
			String sqlStatement = "select CBC.TIMESTAMP,\r\n" + 
									  "       CBC.CUSTOMER_ID,\r\n" + 
									  "       CBC.TYPE,\r\n" + 
									  "       CBC.STARTDATE,\r\n" + 
									  "       CBC.ENDDATE,\r\n" + 
									  "       CBC.DESCRIPTION\r\n" + 
									  "  from CUSTOMERBILLINGCOMMENT CBC\r\n" + 
									  "  left join CUSTOMER C\r\n" + 
									  "    on C.CUSTOMER_ID = CBC.CUSTOMER_ID\r\n" + 
									  " where C.CUSTOMERNUMBER = ?\r\n" + 
									  "   and CBC.TIMESTAMP > ?\r\n" + 
									  " order by CBC.TIMESTAMP\r\n" + 
									  " fetch next ? ROWS only";
			//@formatter:on
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, request.getCustomerNumber());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);
			
			rs = stmt.executeQuery();
			while (customerBillingCommentList.size() < paginationInfo.getNrRecords()
					&& rs.next()) {
				index = 1;
				
				// In this query TIMESTAMP is column 1 and the ID column 2, the reverse of the
				// other paged queries.
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				customerBillingCommentID = rs.getLong(index++);
				
				BillingCommentTypeDTO customerBillingComment = new BillingCommentTypeDTO();
				customerBillingComment.setType(rs.getInt(index++));
				// Start and end dates go through LocalDate into the long form produced by
				// ABSDateUtils.fromLocalDateToLong.
				customerBillingComment.setStartDate(ABSDateUtils.fromLocalDateToLong(rs.getDate(index++).toLocalDate()));
				customerBillingComment.setEndDate(ABSDateUtils.fromLocalDateToLong(rs.getDate(index++).toLocalDate()));
				customerBillingComment.setDescription(rs.getString(index));
				
				customerBillingCommentList.add(customerBillingComment);
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new PaginableList<BillingCommentTypeDTO>(customerBillingCommentList, 
				hasNextPage ? customerBillingCommentID : 0, timestamp);
	}

	/**
	 * True when at least one CUSTOMERSURVEYTYPE row links the customer with this number to a
	 * survey type with this code. False when there is no such row, or after the handler returns on
	 * an error.
	 */
	public boolean existsSurveyTypeForCustomer(long customerNumber, String surveyTypeCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			//@formatter:off
			String sqlStatement = "select (1)\r\n" + 
						  		  "  from CUSTOMER C, CUSTOMERSURVEYTYPE CST, SURVEYTYPE ST\r\n" + 
						  		  " where C.CUSTOMER_ID = CST.CUSTOMER_ID\r\n" + 
						  		  "   and CST.SURVEYTYPE_ID = ST.SURVEYTYPE_ID\r\n" + 
						  		  "   and C.CUSTOMERNUMBER = ?\r\n" + 
						  		  "   and ST.CODE = ?";
			//@formatter:on
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerNumber);
			stmt.setString(2, surveyTypeCode);
			rs = stmt.executeQuery();
			
			// rs.next() is evaluated before the finally block closes the result set, so the answer
			// is taken while the cursor is still open.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Preset suggestions for soil count built only from the recent IDs: customers in that list
	 * that are active today, belong to the current unit by default business unit or processing
	 * activity, and have soil count data. An empty or null list returns an empty map with no
	 * query. Every row goes under the RECENT_CUSTOMERS type key.
	 */
	public Map<Integer, List<Customer>> getDefaultCollectionForSoilCountCustomerSmartSearch(List<Long> recentCustomersIDs) {
		if (ABSCollectionsUtils.isEmpty(recentCustomersIDs)) {
			return new HashMap<>();
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Integer, List<Customer>> result = new HashMap<>();
		String sqlStatement = getSqlQueryForDefaultCollectionForSoilCountCustomerSmartSearch(recentCustomersIDs.size());
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			Date currentDate = Date.valueOf(LocalDate.now());
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			// The business unit is bound twice: once for the default business unit test and once
			// for the processing activity test. The loop then binds one value per ID for the IN
			// condition.
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			for (long id : recentCustomersIDs) {
				stmt.setLong(index++, id);	
			}
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setSearchName(rs.getString(index++));
				customer.setName(rs.getString(index++));
				
				Address visitAddress = new Address();
				visitAddress.setCity(rs.getString(index));
				customer.setVisitAddress(visitAddress);
				
				result.compute(CustomerResource.SmartSearchOrigin.RECENT_CUSTOMERS.getType(), (key, value) -> {
					if (value == null) value = new ArrayList<>();
					value.add(customer);
					return value;
				});
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * The date and business unit conditions are written into the ON clause of the inner join to
	 * ADDRESS, which filters the same way a WHERE would. distinct removes the repeats caused by
	 * several soil count lines. There is no ORDER BY or row limit, so the order follows the
	 * database. The IN condition from PersistenceDelegate must hold one placeholder per ID, as the
	 * binding loop expects.
	 */
	private static String getSqlQueryForDefaultCollectionForSoilCountCustomerSmartSearch(int recentCustomersIDSize) {
		//@formatter:off
		return "select distinct (C.CUSTOMER_ID),\n" + 
			   "                C.CUSTOMERNUMBER,\n" + 
			   "                C.SEARCHNAME,\n" + 
			   "                C.NAME,\n" + 
			   "                A.CITY\n" + 
			   "  from SOILCOUNT S\n" + 
			   "  join SOILCOUNTLINE SCL\n" + 
			   "    on S.SOILCOUNT_ID = SCL.SOILCOUNT_ID\n" + 
			   "  left outer join SOILCOUNTLINEWS SCLWS\n" + 
			   "    on SCL.SOILCOUNTLINE_ID = SCLWS.SOILCOUNTLINE_ID\n" + 
			   "  left outer join SOILCOUNTLINENONCONF SCLNC\n" + 
			   "    on SCLNC.SOILCOUNTLINEWS_ID = SCLWS.SOILCOUNTLINEWS_ID\n" + 
			   "  join DISTRIBUTIONPOINT DP\n" + 
			   "    on S.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n" + 
			   "  join DEPARTMENT D\n" + 
			   "    on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" + 
			   "  join CUSTOMER C\n" + 
			   "    on D.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
			   "  join ADDRESS A\n" + 
			   "    on A.ADDRESS_ID = C.VISITADDRESS_ID\n" + 
			   "   and C.DATEACTIVE <= ?\n" + 
			   "   and C.DATEINACTIVE > ?\n" + 
			   "   and (C.DEFAULTBUSINESSUNIT_ID = ? or exists\n" + 
			   "        (select 1\n" + 
			   "           from CUSTOMERACTIVITIES CA\n" + 
			   "          where CA.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
			   "            and CA.PROCESSBUSINESSUNIT_ID = ?))\n" + 
			   "   and " + PersistenceDelegate.prepareConditionsForSqlInSplitted("C.CUSTOMER_ID", recentCustomersIDSize);
		//@formatter:on
	}

	/**
	 * Soil count search with ranking. Bind order: nine ranking values, two dates, four search
	 * values, two business unit values, then a tail that depends on the modules: internal
	 * calculation only adds two business unit values, batch job only adds the current plant ID,
	 * both add one business unit value, and neither adds nothing. Offset and limit come last. Both
	 * module flags are read once and shared with the builder.
	 */
	public List<Customer> getCollectionForSoilCountCustomerSmartSearch(String searchValue, int fetchSize,
			int pageNumber) {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Customer> result = new ArrayList<>();
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		boolean hasBatchJob = systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB);
		String sqlStatement = getSqlQueryForGetCollectionForSoilCountCustomerSmartSearch(hasInternalCalc, hasBatchJob);
		try {
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			String searchValueLowerCase = searchValue.toLowerCase();
			//for ordering by likeliness
			for (int i = 0; i < 9; i++) {
				stmt.setString(index++, searchValueLowerCase);
			}
			//for first 'where' conditions
			Date currentDate = Date.valueOf(LocalDate.now());
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			
			//for inner 'or' conditions
			for (int i = 0; i < 4; i++) {
				stmt.setString(index++, searchValueLowerCase);
			}
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			//for internalCalc 
			if (hasInternalCalc && !hasBatchJob) {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());	
			}
			//for batchJob
			if (hasBatchJob && !hasInternalCalc) {
				stmt.setLong(index++, getSession().getCurrentPlantID());
			}
			//for batchJob and internalCalc
			if (hasBatchJob && hasInternalCalc) {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			}
			//pagination params
			stmt.setLong(index++, (long) (pageNumber - 1) * fetchSize);
			stmt.setLong(index, fetchSize);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setSearchName(rs.getString(index++));
				customer.setName(rs.getString(index++));
				
				Address visitAddress = new Address();
				visitAddress.setCity(rs.getString(index));
				customer.setVisitAddress(visitAddress);
				result.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The internal-calculation-only condition is placed inside the EXISTS on CUSTOMERACTIVITIES,
	 * narrowing which activity qualifies. The batch job conditions are added after that group by
	 * getSQLWhereClauseForInternalCalcAndBatchJob, as separate conditions on the customer.
	 */
	private static String getSqlQueryForGetCollectionForSoilCountCustomerSmartSearch(boolean hasInternalCalc,
			boolean hasBatchJob) {
		//@formatter:off
		return "select *\n" + 
				"  from (select CU.CUSTOMER_ID,\n" + 
				"               CU.CUSTOMERNUMBER,\n" + 
				"               CU.SEARCHNAME,\n" + 
				"               CU.NAME,\n" + 
				"               A.CITY,\n" + 
				"               case\n" + 
				"                 when TO_CHAR(CU.CUSTOMERNUMBER) = ? then\n" + 
				"                  1\n" + 
				"                 when LOWER(CU.SEARCHNAME) = ? then\n" + 
				"                  2\n" + 
				"                 when TO_CHAR(CU.CUSTOMERNUMBER) like '%' || ? then\n" + 
				"                  3\n" + 
				"                 when LOWER(CU.SEARCHNAME) like ? || '%' or\n" + 
				"                      LOWER(CU.NAME) like ? || '%' then\n" + 
				"                  4\n" + 
				"                 when LOWER(CU.SEARCHNAME) like '%' || ? or\n" + 
				"                      LOWER(CU.NAME) like '%' || ? then\n" + 
				"                  5\n" + 
				"                 when LOWER(CU.SEARCHNAME) like '%' || ? || '%' or\n" + 
				"                      LOWER(CU.NAME) like '%' || ? || '%' then\n" + 
				"                  6\n" + 
				"                 else\n" + 
				"                  9\n" + 
				"               end LIKELINESS\n" + 
				"          from CUSTOMER CU\n" + 
				"          join ADDRESS A\n" + 
				"            on CU.VISITADDRESS_ID = A.ADDRESS_ID\n" + 
				"         where CU.DATEACTIVE <= TRUNC(?)\n" + 
				"           and CU.DATEINACTIVE > TRUNC(?)\n" + 
				"           and (CU.CUSTOMERNUMBER like '%' || ? || '%' or\n" + 
				"               LOWER(CU.SEARCHNAME) like '%' || ? || '%' or\n" + 
				"               LOWER(CU.NAME) like '%' || ? || '%' or\n" + 
				"               LOWER(A.CITY) like '%' || ? || '%')\n" + 
				"           and (CU.DEFAULTBUSINESSUNIT_ID = ? or exists\n" + 
				"                (select 1\n" + 
				"                   from CUSTOMERACTIVITIES CA\n" + 
				"                  where CA.CUSTOMER_ID = CU.CUSTOMER_ID\n" + 
				"                    and CA.PROCESSBUSINESSUNIT_ID = ?\n" + 
				(hasInternalCalc && !hasBatchJob ? getWhereConditionForInternalCalcOnly() : "") +
				"                 ))\n" + 
				getSQLWhereClauseForInternalCalcAndBatchJob(hasBatchJob, hasInternalCalc) +
				"        ) FILTERED_CUSTOMERS\n" + 
				" order by FILTERED_CUSTOMERS.LIKELINESS,\n" + 
				"          FILTERED_CUSTOMERS.CUSTOMERNUMBER OFFSET ? ROWS\n" + 
				" fetch next ? ROWS only\n";
		//@formatter:on
	}

	/**
	 * Binds two dates and the current business unit for the default container query and returns up
	 * to 50 customers in customer number order.
	 */
	public List<Customer> getDefaultCollectionForAddContainerCustomerSmartSearch() {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Customer> result = new ArrayList<>();
		String sqlStatement = getSqlQueryForDefaultCollectionForAddContainerCustomerSmartSearch();
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			Date currentDate = Date.valueOf(LocalDate.now());
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, getSession().getCurrentBusinessUnit().getID());
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setSearchName(rs.getString(index++));
				customer.setName(rs.getString(index++));
				
				Address visitAddress = new Address();
				visitAddress.setCity(rs.getString(index));
				customer.setVisitAddress(visitAddress);
				result.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Chooses the customer-level tail: the combined condition when both modules are present, the
	 * plant condition for batch job only, and "" otherwise. The internal-calculation-only case is
	 * handled inside the activity subquery instead.
	 */
	private static String getSQLWhereClauseForInternalCalcAndBatchJob(boolean hasBatchJob, boolean hasInternalCalc) {
		if (hasBatchJob && hasInternalCalc) {
			return getWhereConditionForInternalCalcAndBatchJob();	
		} else if (hasBatchJob) {
			return getWhereConditionForBatchJobOnly();
		}
		return "";
	}

	/**
	 * AND binds more tightly than OR, so this reads: the internal processing unit matches, or the
	 * activity allows all internal units and INTERNALBUACTIVITIES lists it for the bound unit.
	 */
	private static String getWhereConditionForInternalCalcOnly() {
		//@formatter:off
		return "and (CA.INTERNALPROCESSINGBU_ID = ? or\n" + 
				"     CA.ALLOWALLINTERNALBU = 'Y' and exists\n" + 
				"     (select 1\n" + 
				"      from INTERNALBUACTIVITIES I\n" + 
				"      where I.ACTIVITY_ID = CA.ACTIVITY_ID\n" + 
				"      and I.BUSINESSUNIT_ID = ?))\n";
		//@formatter:on
	}

	/**
	 * The customer's plant department must have a packing department definition for the bound
	 * plant, which the caller fills from the session's current plant ID.
	 */
	private static String getWhereConditionForBatchJobOnly() {
		//@formatter:off
		return "and exists\n" + 
				"     (select 1\n" + 
				"      from PLANTDEPARTMENT P, PACKINGDEPARTMENTDEFINITION PDD\n" + 
				"     where P.PLANTDEPARTMENT_ID = CU.PLANTDEPARTMENT_ID\n" + 
				"       and P.PLANTDEPARTMENT_ID = PDD.PLANTDEPARTMENT_ID\n" + 
				"       and PDD.PLANT_ID = ?)\n";
		//@formatter:on
	}

	/**
	 * Requires an activity whose internal processing unit is the bound one, and a PLANTDEPARTMENT
	 * row matching the customer's plant department.
	 */
	private static String getWhereConditionForInternalCalcAndBatchJob() {
		//@formatter:off
		return  "and exists\n" + 
				"     (select 1\n" + 
				"      from CUSTOMERACTIVITIES CA, PLANTDEPARTMENT PD\n" + 
				"     where CA.CUSTOMER_ID = CU.CUSTOMER_ID\n" + 
				"       and CA.INTERNALPROCESSINGBU_ID = ?\n" + 
				"       and PD.PLANTDEPARTMENT_ID = CU.PLANTDEPARTMENT_ID)\n";
		//@formatter:on
	}

	/**
	 * Called at bind time for the current business unit and plant; callers call it again for each
	 * value they bind rather than caching the session.
	 */
	private Session getSession() {
		return ServerSessionMgr.getCurrentSession();
	}

	/**
	 * formatted(2) puts 2 in place of the %d in the merchandise type test and turns each %% into a
	 * single % for the LIKE patterns. Any new % in this text must be written as %%, or formatted
	 * will misread or reject it. Eighteen placeholders: nine ranking, two dates, one business
	 * unit, four search, offset and limit.
	 */
	private static String getSqlQueryForGetCollectionForNewIDCodeCustomerSmartSearch() {
		//@formatter:off
		return ("select *\n" + 
				"  from (select CU.CUSTOMER_ID,\n" + 
				"               CU.CUSTOMERNUMBER,\n" + 
				"               CU.SEARCHNAME,\n" + 
				"               CU.NAME,\n" + 
				"               A.CITY,\n" + 
				"               case\n" + 
				"                 when TO_CHAR(CU.CUSTOMERNUMBER) = ? then\n" + 
				"                  1\n" + 
				"                 when LOWER(CU.SEARCHNAME) = ? then\n" + 
				"                  2\n" + 
				"                 when TO_CHAR(CU.CUSTOMERNUMBER) like '%%' || ? then\n" + 
				"                  3\n" + 
				"                 when LOWER(CU.SEARCHNAME) like ? || '%%' or\n" + 
				"                      LOWER(CU.NAME) like ? || '%%' then\n" + 
				"                  4\n" + 
				"                 when LOWER(CU.SEARCHNAME) like '%%' || ? or\n" + 
				"                      LOWER(CU.NAME) like '%%' || ? then\n" + 
				"                  5\n" + 
				"                 when LOWER(CU.SEARCHNAME) like '%%' || ? || '%%' or\n" + 
				"                      LOWER(CU.NAME) like '%%' || ? || '%%' then\n" + 
				"                  6\n" + 
				"                 else\n" + 
				"                  9\n" + 
				"               end LIKELINESS\n" + 
				"          from CUSTOMER CU\n" + 
				"          join ADDRESS A\n" + 
				"            on CU.VISITADDRESS_ID = A.ADDRESS_ID\n" + 
				"         where CU.ACTIVE = 'Y'\n" + 
				"           and CU.DATEACTIVE <= ?\n" + 
				"           and CU.DATEINACTIVE > ?\n" + 
				"           and exists (select 1\n" + 
				"                  from CUSTOMERDELIVERYDAY CDD\n" + 
				"                 where CDD.CUSTOMER_ID = CU.CUSTOMER_ID\n" + 
				"                   and CDD.TYPEOFMERCHADISE = %d)\n" + 
				"           and exists (select 1\n" + 
				"                  from CUSTOMERACTIVITIES CA\n" + 
				"                 where CA.CUSTOMER_ID = CU.CUSTOMER_ID\n" + 
				"                   and exists\n" + 
				"                 (select 1\n" + 
				"                          from BUSINESSUNITACTIVITIES BA\n" + 
				"                         where BA.BUSINESSUNIT_ID = ?\n" + 
				"                           and BA.ACTIVITY_ID = CA.ACTIVITY_ID))\n" + 
				"           and (CU.CUSTOMERNUMBER like '%%' || ? || '%%' or\n" + 
				"               LOWER(CU.SEARCHNAME) like '%%' || ? || '%%' or\n" + 
				"               LOWER(CU.NAME) like '%%' || ? || '%%' or\n" + 
				"               LOWER(A.CITY) like '%%' || ? || '%%')) FILTERED_CUSTOMERS\n" +
				" order by FILTERED_CUSTOMERS.LIKELINESS,\n" + 
				"          FILTERED_CUSTOMERS.CUSTOMERNUMBER OFFSET ? ROWS\n" + 
				" fetch next ? ROWS only").formatted(2);
		//@formatter:on
	}

	/**
	 * Binds the 18 placeholders of the query above in order. Only customers that are active, have
	 * a delivery day with the fixed merchandise type and have an activity offered by the current
	 * business unit can appear. An empty searchValue returns an empty list without a query.
	 */
	public List<Customer> getCollectionForNewCOGItemCustomerSmartSearch(String searchValue, int fetchSize,
			int pageNumber) {
		if (ABSStringUtils.isEmpty(searchValue)) {
			return new ArrayList<>();
		}
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Customer> result = new ArrayList<>();
		String sqlStatement = getSqlQueryForGetCollectionForNewIDCodeCustomerSmartSearch();
		try {
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			String searchValueLowerCase = searchValue.toLowerCase();
			//for ordering by likeliness
			for (int i = 0; i < 9; i++) {
				stmt.setString(index++, searchValueLowerCase);
			}
			Date currentDate = Date.valueOf(LocalDate.now());
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			//for inner 'where' conditions
			for (int i = 0; i < 4; i++) {
				stmt.setString(index++, searchValueLowerCase);
			}
			//pagination params
			stmt.setLong(index++, (long) (pageNumber - 1) * fetchSize);
			stmt.setLong(index, fetchSize);
		
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setSearchName(rs.getString(index++));
				customer.setName(rs.getString(index++));
				
				Address visitAddress = new Address();
				visitAddress.setCity(rs.getString(index));
				customer.setVisitAddress(visitAddress);
				result.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Same filters as the ranked search, without a search value: the first 50 qualifying customers
	 * by number. Only %d occurs here, so there is no %% to collapse.
	 */
	private static String getSqlQueryForDefaultCollectionForNewIDCodeCustomerSmartSearch() {
		//@formatter:off
		return ("select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.SEARCHNAME, C.NAME, A.CITY\n" + 
				"  from CUSTOMER C\n" + 
				"  join ADDRESS A\n" + 
				"    on A.ADDRESS_ID = C.VISITADDRESS_ID\n" + 
				" where C.ACTIVE = 'Y'\n" + 
				"   and C.DATEACTIVE <= ?\n" + 
				"   and C.DATEINACTIVE > ?\n" + 
				"   and exists (select 1\n" + 
				"          from CUSTOMERDELIVERYDAY CDD\n" + 
				"         where CDD.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
				"           and CDD.TYPEOFMERCHADISE = %d)\n"
			  + "   and exists\n"
			  + " (select 1\n" + 
				"          from CUSTOMERACTIVITIES CA\n" + 
				"         where CA.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
				"           and exists (select 1\n" + 
				"                  from BUSINESSUNITACTIVITIES BA\n" + 
				"                 where BA.BUSINESSUNIT_ID = ?\n" + 
				"                   and BA.ACTIVITY_ID = CA.ACTIVITY_ID))\n" + 
				" order by C.CUSTOMERNUMBER\n" + 
				" fetch first 50 ROWS only").formatted(2);
		//@formatter:on
	}

	/**
	 * Binds the two dates and the current business unit, then maps each row to a Customer with ID,
	 * number, names and visit address city.
	 */
	public List<Customer> getDefaultCollectionForNewCOGItemCustomerSmartSearch() {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Customer> result = new ArrayList<>();
		String sqlStatement = getSqlQueryForDefaultCollectionForNewIDCodeCustomerSmartSearch();
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			Date currentDate = Date.valueOf(LocalDate.now());
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, getSession().getCurrentBusinessUnit().getID());
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setSearchName(rs.getString(index++));
				customer.setName(rs.getString(index++));
				
				Address visitAddress = new Address();
				visitAddress.setCity(rs.getString(index));
				customer.setVisitAddress(visitAddress);
				result.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Fills the given customer in place, looked up by its ID, with number, name and scanning
	 * flags. When no row matches, the customer is left as it was. OUTSCANCONFIRMDEPTCPCHANGE is
	 * read as an int while the neighbouring confirmation flags are Y/N text.
	 */
	public void loadCustomerInfoForScanning(Customer customer) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			//@formatter:off
			String sqlStatement = "select CUST.CUSTOMERNUMBER,\n" + 
					"\t\t\t CUST.NAME,\n" + 
					"\t\t\t CUST.INOUTSCANCONFIRMDEPTCHANGE,\n" + 
					"\t\t\t CUST.CHARGEWASHFIRSTISSUE,\n" + 
					"\t\t\t CUST.OUTSCANCONFIRMDEPTCPCHANGE,\n" + 
					"\t\t\t CUST.OUTSCANCONFIRMWEARERCHNG,\n" + 
					"\t\t\t CUST.CHARGEREPAIRS,\n" + 
					"\t\t\t CUST.CHARGEREPAIRCOG\n" + 
					"\tfrom CUSTOMER CUST\n" + 
					" where CUST.CUSTOMER_ID = ?\n";
			//@formatter:on
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				customer.setNumber(rs.getLong(index++));
				customer.setName(rs.getString(index++));
				customer.setInOutscanConfirmDept("Y".equals(rs.getString(index++)));
				customer.setChargeWashFirstIssue("Y".equals(rs.getString(index++)));
				customer.setOutscanConfirmDeptCPChange(rs.getInt(index++));
				customer.setOutscanConfirmWearerChange("Y".equals(rs.getString(index++)));
				customer.setChargeRepairs(rs.getInt(index++));
				customer.setChargeRepairCog(rs.getInt(index));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * True when the customer with this ID is active today and has a delivery day with the
	 * merchandise type fixed by formatted(2). Three placeholders: the customer ID, then today's
	 * date for each bound of the active window.
	 */
	public boolean isCustomerActiveAndHasGarmentDeliveryDays(long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			//@formatter:off
			String sqlStatement = ("select 1\n" + 
					"\tfrom CUSTOMER C\n" + 
					" where C.CUSTOMER_ID = ?\n" + 
					"\t and C.ACTIVE = 'Y'\n" + 
					"\t and C.DATEACTIVE <= ?\n" + 
					"\t and C.DATEINACTIVE > ?\n" + 
					"\t and exists (select 1\n" + 
					"\t\t\t\t\tfrom CUSTOMERDELIVERYDAY CDD\n" + 
					"\t\t\t\t where CDD.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
					"\t\t\t\t\t and CDD.TYPEOFMERCHADISE = %d)\n").formatted(2);
			//@formatter:on
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			LocalDate today = LocalDate.now();
			stmt.setDate(index++, Date.valueOf(today));
			stmt.setDate(index, Date.valueOf(today));
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
}
