/*
 * Serves the gateway's customer requests: inactivating a customer, and adding, modifying and
 * listing the customer's product groups, billing comments and activities. Every public method
 * first resolves the customer from its number through the shared helper, and most then look up
 * product group, activity or frequency codes, failing with a coded RestPreconditionFailedException
 * when a lookup finds nothing. Adds also fail when the record already exists, and modifies fail
 * when it is missing. Modifies load the stored record and overwrite only the fields the request
 * carries. The product group list is read in keyset pages through page(), which writes the last
 * row's ID and timestamp back for the next request.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.product.Activity;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDCustomerBillingComment;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductGroupPerCustomer;
import obvatia.dal.rest.PDCustomerRest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.BillingCommentTypeDTO;
import obvatia.rest.gateway.dtos.CustomerActivityRequestDTO;
import obvatia.rest.gateway.dtos.CustomerActivityResponseDTO;
import obvatia.rest.gateway.dtos.CustomerBillingCommentRequestDTO;
import obvatia.rest.gateway.dtos.CustomerBillingCommentTypeDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.InactivateCustomerRequestDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductGroupPerCustomerRequestDTO;
import obvatia.rest.gateway.dtos.ProductGroupPerCustomerTypeDTO;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The customer jobs of the gateway: inactivating a customer, and the product groups, billing
 * comments and activities of a customer (add, modify and paged lists).
 */
@Service
public class CustomerRestService extends GenericService {

	private RestServicesCommonMethods servicesUtils;
	private PDProductGroupPerCustomer pdProductGroupPerCustomer;
	private PDCustomerBillingComment pdCustomerBillingComment;
	private PDCustomerActivities pdCustomerActivities;
	private PDCustomerRest pdCustomerRest;

	/**
	 * The single success body returned by every write method.
	 */
	private static GatewayResponseDTO ok() {
		return new GatewayResponseDTO("OK");
	}

	/** Inactivates the customer from the requested date (today when none); from a past or today's date it is no longer active. */
	public GatewayResponseDTO inactivateCustomer(InactivateCustomerRequestDTO request) throws RestWebServicesException, ServerArchipelException {
		Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
		// A request without a date inactivates from today.
		Date inactiveDate = request.getInactiveDate() != null ? request.getInactiveDate() : Date.valueOf(LocalDate.now());
		// Only a date strictly after today keeps ACTIVE at 'Y': a date of tomorrow gives 'Y',
		// today or any earlier day gives 'N', while DATEINACTIVE holds the date either way.
		boolean activeStill = inactiveDate.toLocalDate().isAfter(LocalDate.now());
		DbUtils.update("update CUSTOMER set DATEINACTIVE = ?, ACTIVE = ?, TIMESTAMP = ? where CUSTOMER_ID = ?", inactiveDate, activeStill ? "Y" : "N",
				new Timestamp(System.currentTimeMillis()), customer.getID());
		return ok();
	}

	// ---- product groups per customer

	public PaginableList<ProductGroupPerCustomerTypeDTO> getProductGroupPerCustomerByCustomerNumber(long customerNumber, PaginationRequestParamDTO paginationInfo)
			throws ServerArchipelException {
		List<ProductGroupPerCustomerTypeDTO> list = new ArrayList<>();
		// One-element arrays let page() hand back the last row's ID and timestamp, which a local
		// variable could not carry out of the call.
		long[] last = { 0L };
		String[] timestamp = { null };
		// Rows come strictly after the last (timestamp, ID) pair, with ties on the timestamp
		// broken by the ID so no row is skipped or repeated between pages; the limit parameter is
		// bound as one more than the page size.
		boolean hasNextPage = page("select PGC.PRODUCTGROUPPERCUSTOMER_ID, PGC.TIMESTAMP, PG.CODE, FM.CODE, PGC.ACTIVE from PRODUCTGROUPPERCUSTOMER PGC "
				+ "join CUSTOMER C on C.CUSTOMER_ID = PGC.CUSTOMER_ID join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PGC.PRODUCTGROUP_ID "
				+ "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PGC.FINISHINGMETHOD_ID where C.CUSTOMERNUMBER = ? "
				+ "and (PGC.TIMESTAMP > ? or (PGC.TIMESTAMP = ? and PGC.PRODUCTGROUPPERCUSTOMER_ID > ?)) order by PGC.TIMESTAMP, PGC.PRODUCTGROUPPERCUSTOMER_ID "
				+ "fetch next ? rows only", customerNumber, paginationInfo, last, timestamp, rs -> {
					ProductGroupPerCustomerTypeDTO dto = new ProductGroupPerCustomerTypeDTO();
					dto.setProductGroupCode(rs.getString(3));
					dto.setFinishingMethodCode(rs.getString(4));
					// Only 'Y' counts as active; null or any other value gives false.
					dto.setActive("Y".equals(rs.getString(5)));
					list.add(dto);
				});
		// A cursor of 0 tells the caller there is no further page. For example, with a page size
		// of 2 and three matching rows, two are read, the third shows another page follows, and
		// the cursor is the second row's ID.
		return new PaginableList<>(list, hasNextPage ? last[0] : 0L, timestamp[0]);
	}

	public GatewayResponseDTO addProductGroupPerCustomer(ProductGroupPerCustomerRequestDTO request) throws Exception {
		Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
		long productGroupID = productGroupID(request.getProductGroupCode());
		// A customer may hold a product group only once; a second add fails with PGR002.
		if (pdProductGroupPerCustomer.existsProductGroupPerCustomer(productGroupID, customer.getID())) {
			throw new RestPreconditionFailedException("PGR002", request.getProductGroupCode());
		}
		ProductGroupPerCustomer pgc = new ProductGroupPerCustomer();
		pgc.setCustomer(customer);
		pgc.setCustomerID(customer.getID());
		pgc.setProductGroup(new ProductGroup(productGroupID));
		pgc.setFinishingMethod(servicesUtils.retrieveFinishingMethodFromRequest(request.getFinishingMethodCode(), true, true));
		// On add a missing active flag defaults to true, whereas modify leaves the stored flag
		// untouched.
		pgc.setActive(request.getActive() == null || request.getActive());
		pdProductGroupPerCustomer.create(pgc);
		return ok();
	}

	public GatewayResponseDTO modifyProductGroupPerCustomer(ProductGroupPerCustomerRequestDTO request) throws Exception {
		Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
		long productGroupID = productGroupID(request.getProductGroupCode());
		// queryLong yields the default -1 when no row matches, which the check below turns into
		// PGR003.
		long id = DbUtils.queryLong(-1, "select PRODUCTGROUPPERCUSTOMER_ID from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTGROUP_ID = ?",
				customer.getID(), productGroupID);
		if (id < 0) {
			throw new RestPreconditionFailedException("PGR003", request.getProductGroupCode());
		}
		ProductGroupPerCustomer pgc = new ProductGroupPerCustomer(id);
		// Loading the stored record first lets store keep every field the request leaves out.
		pdProductGroupPerCustomer.load(pgc);
		if (request.getFinishingMethodCode() != null) {
			pgc.setFinishingMethod(servicesUtils.retrieveFinishingMethodFromRequest(request.getFinishingMethodCode(), true, true));
		}
		if (request.getActive() != null) {
			pgc.setActive(request.getActive());
		}
		pdProductGroupPerCustomer.store(pgc);
		return ok();
	}

	/**
	 * Shared by add and modify: an unknown code fails with PGR001 before any other lookup or
	 * write.
	 */
	private static long productGroupID(String productGroupCode) throws ServerArchipelException, RestPreconditionFailedException {
		long id = DbUtils.queryLong(-1, "select PRODUCTGROUP_ID from PRODUCTGROUP where CODE = ?", productGroupCode);
		if (id < 0) {
			throw new RestPreconditionFailedException("PGR001", productGroupCode);
		}
		return id;
	}

	// ---- billing comments

	public PaginableList<BillingCommentTypeDTO> getCustomerBillingComment(CustomerBillingCommentTypeDTO request, PaginationRequestParamDTO paginationInfo)
			throws Exception {
		// Called only so an unknown customer stops the request; the result is discarded and the
		// list is read by the request's customer number.
		servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
		return pdCustomerRest.getCustomerBillingComment(request, paginationInfo);
	}

	public GatewayResponseDTO addCustomerBillingComment(CustomerBillingCommentRequestDTO request) throws Exception {
		Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
		// The duplicate check and the create run per comment in request order, so a type that
		// already exists stops the loop at that comment with BCO001.
		for (BillingCommentTypeDTO comment : request.getBillingComments()) {
			if (pdCustomerBillingComment.checkIfCustomerBillingCommentExists(customer.getID(), comment.getType())) {
				throw new RestPreconditionFailedException("BCO001", comment.getType());
			}
			CustomerBillingComment cbc = new CustomerBillingComment();
			cbc.setCustomer(customer);
			cbc.setType(comment.getType());
			setComment(cbc, comment);
			pdCustomerBillingComment.create(cbc);
		}
		return ok();
	}

	public GatewayResponseDTO modifyCustomerBillingComment(CustomerBillingCommentRequestDTO request) throws Exception {
		Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
		for (BillingCommentTypeDTO comment : request.getBillingComments()) {
			// A null result means the customer has no comment of this type, reported as BCO002.
			CustomerBillingComment cbc = pdCustomerBillingComment.loadComment(customer.getID(), comment.getType(), false, null);
			if (cbc == null) {
				throw new RestPreconditionFailedException("BCO002", comment.getType());
			}
			setComment(cbc, comment);
			pdCustomerBillingComment.store(cbc);
		}
		return ok();
	}

	private void setComment(CustomerBillingComment cbc, BillingCommentTypeDTO comment) throws RestWebServicesException {
		cbc.setComment(comment.getDescription());
		// no date is an open one: the first and last date (the gateway's list reads both dates of every comment)
		cbc.setStartDate(comment.getStartDate() == 0 ? ABSDateUtils.getABSMinDate() : servicesUtils.validateDate(comment.getStartDate()));
		cbc.setEndDate(comment.getEndDate() == 0 ? ABSDateUtils.getABSMaxDate() : servicesUtils.validateDate(comment.getEndDate()));
		// An end before the start fails with BCO003, while equal dates pass; when the start is 0
		// it becomes the minimum date, so any end passes.
		if (cbc.getStartDate() != null && cbc.getEndDate() != null && cbc.getEndDate().before(cbc.getStartDate())) {
			throw new RestPreconditionFailedException("BCO003", comment.getEndDate());
		}
	}

	// ---- customer activities

	public GatewayResponseDTO addCustomerActivity(CustomerActivityRequestDTO request) throws Exception {
		Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
		long activityID = activityID(request.getActivityCode());
		if (customerActivityID(customer.getID(), activityID) >= 0) {
			throw new RestPreconditionFailedException("ACT002", request.getActivityCode());
		}
		CustomerActivities ca = new CustomerActivities();
		ca.setCustomer(customer);
		ca.setCustomerID(customer.getID());
		ca.setActivity(new Activity(activityID));
		// With patch false every field is set, so codes absent from the request are still passed
		// to the lookups.
		setActivity(ca, request, false);
		// create returns the new row's ID, which the direct update below needs to write
		// SEPARATEINVOICE.
		long id = pdCustomerActivities.create(ca);
		// A missing or false flag stores 'N'.
		DbUtils.update("update CUSTOMERACTIVITIES set SEPARATEINVOICE = ? where CUSTOMERACTIVITIES_ID = ?", Boolean.TRUE.equals(request.getSeparateInvoice()) ? "Y" : "N", id);
		return ok();
	}

	public GatewayResponseDTO updateCustomerActivity(CustomerActivityRequestDTO request) throws Exception {
		Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
		long id = customerActivityID(customer.getID(), activityID(request.getActivityCode()));
		if (id < 0) {
			throw new RestPreconditionFailedException("ACT003", request.getActivityCode());
		}
		CustomerActivities ca = new CustomerActivities(id);
		pdCustomerActivities.load(ca);
		setActivity(ca, request, true);
		pdCustomerActivities.store(ca);
		// Unlike add, the flag is written only when the request carries it, so an omitted flag
		// keeps the stored value.
		if (request.getSeparateInvoice() != null) {
			DbUtils.update("update CUSTOMERACTIVITIES set SEPARATEINVOICE = ? where CUSTOMERACTIVITIES_ID = ?", request.getSeparateInvoice() ? "Y" : "N", id);
		}
		return ok();
	}

	/** Sets the request's values; a PATCH (patch) only those the request carries. */
	private void setActivity(CustomerActivities ca, CustomerActivityRequestDTO request, boolean patch) throws ServerArchipelException, RestWebServicesException {
		// Each block runs on add, and on modify only when the request carries that field.
		if (!patch || request.getProcessBusinessUnitCode() != null) {
			ca.setProcessBusinessUnit(servicesUtils.retrieveBusinessUnitFromRequest(request.getProcessBusinessUnitCode(), true));
		}
		if (!patch || request.getInvoiceBusinessUnitCode() != null) {
			ca.setInvoiceBusinessUnit(servicesUtils.retrieveBusinessUnitFromRequest(request.getInvoiceBusinessUnitCode(), true));
		}
		if (!patch || request.getInvoiceFrequencyNumber() != null) {
			long frequencyID = DbUtils.queryLong(-1, "select INVOICEFREQUENCY_ID from INVOICEFREQUENCY where INVOICEFREQUENCYNUMBER = ?",
					request.getInvoiceFrequencyNumber());
			// An invoice frequency number with no matching row fails with INF001.
			if (frequencyID < 0) {
				throw new RestPreconditionFailedException("INF001", request.getInvoiceFrequencyNumber());
			}
			ca.setInvoiceFrequency(new InvoiceFrequency(frequencyID));
		}
		if (!patch || request.getIncludeNotActivityRelCharges() != null) {
			// A missing flag stores false on add.
			ca.setIncludeNotActivityRelCharges(Boolean.TRUE.equals(request.getIncludeNotActivityRelCharges()));
		}
		if (!patch || request.getCutOffDate() != null) {
			// A date of 0 or null clears the cut-off date. So a modify that sends 0 removes it,
			// while a modify that omits the field keeps it.
			ca.setCutOffDate(request.getCutOffDate() == null || request.getCutOffDate() == 0 ? null : servicesUtils.validateDate(request.getCutOffDate()));
		}
	}

	private static long activityID(String activityCode) throws ServerArchipelException, RestPreconditionFailedException {
		long id = DbUtils.queryLong(-1, "select ACTIVITY_ID from ACTIVITY where CODE = ?", activityCode);
		if (id < 0) {
			throw new RestPreconditionFailedException("ACT001", activityCode);
		}
		return id;
	}

	/**
	 * Returns -1 when the customer has no such activity; add treats any value of 0 or more as
	 * already present.
	 */
	private static long customerActivityID(long customerID, long activityID) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select CUSTOMERACTIVITIES_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and ACTIVITY_ID = ?", customerID, activityID);
	}

	public PaginableList<CustomerActivityResponseDTO> getCustomerActivities(long customerNumber, PaginationRequestParamDTO paginationInfo)
			throws ServerArchipelException {
		return pdCustomerRest.getCustomerActivities(customerNumber, paginationInfo);
	}

	/**
	 * Unlike the standard functional interfaces, its method may throw checked exceptions from
	 * ResultSet reads.
	 */
	private interface RowReader {
		void read(ResultSet rs) throws Exception;
	}

	/**
	 * Runs a keyset-paged select whose first two columns are the ID and the TIMESTAMP and whose
	 * parameters are the customer number, the last timestamp (twice), the cursor and the row limit;
	 * reads up to a page of rows and tells whether a further page follows.
	 */
	private static boolean page(String sql, long customerNumber, PaginationRequestParamDTO paginationInfo, long[] last, String[] timestamp, RowReader reader)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The bind order must match the placeholders in the SQL; the extra row in the limit is
			// the look-ahead that reveals a next page.
			DbUtils.bind(stmt, customerNumber, paginationInfo.getLastTimestamp(), paginationInfo.getLastTimestamp(), paginationInfo.getCursor(),
					paginationInfo.getNrRecords() + 1);
			rs = stmt.executeQuery();
			int count = 0;
			// The count is tested before rs.next(), so the look-ahead row is never read into the
			// page. With 20 per page and 21 rows, 20 are read and the next call finds the 21st.
			while (count < paginationInfo.getNrRecords() && rs.next()) {
				last[0] = rs.getLong(1);
				// The cursor timestamp is passed back as the ISO text of a LocalDateTime.
				timestamp[0] = rs.getTimestamp(2).toLocalDateTime().toString();
				reader.read(rs);
				count++;
			}
			// True only when the look-ahead row exists, meaning another page follows.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Reached only when the handler returns instead of throwing; the caller then reports
			// no further page.
			return false;
		} finally {
			// Runs on success and failure alike, so the result set and statement are always
			// closed.
			DbUtils.close(rs, stmt);
		}
	}
}
