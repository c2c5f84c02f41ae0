/*
 * Handles persistence for CONTAINERBILLPERCUSTOMER rows. The constructor fills the inherited
 * CREATE, STORE, REMOVE, LOAD and lock SQL fields. create, store and loadInfo bind and read
 * positionally on statements built from those strings, so the column order in the SQL builders and
 * the index order in the Java code must stay aligned. getCollection and the two lookup methods run
 * their own queries on the same 13-column select. getCollection and loadDetails also load
 * container type descriptions through DescriptionObjectPDHelper, which postConstruct initializes
 * with CONTAINERTYPE_DESC after construction.
 */
package obvatia.dal.customer.containerbilling;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomer;
import obvatia.bl.delivery.ContainerType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDContainerBillPerCustomer extends PersistenceDelegate<ContainerBillPerCustomer> {

	@Autowired
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDContainerBillPerCustomer(final DescriptionObjectPDHelper pdDescriptionObject) {
		// The placeholders in the insert and update strings correspond one to one to the binding
		// order in createOrStore.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = " delete from CONTAINERBILLPERCUSTOMER" + " where CONTAINERBILLPERCUSTOMER_ID = ? ";
		LOAD = getSQLSelectOneRecord();
		// Locks the row and reads the SYSTEMUSER_ID and TIMESTAMP values that createOrStore writes
		// on every insert and update.
		LOCK_AND_GET_UPD_INFO = " select SYSTEMUSER_ID, TIMESTAMP from CONTAINERBILLPERCUSTOMER"
				+ " where CONTAINERBILLPERCUSTOMER_ID = ? for update ";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	@PostConstruct
	public void postConstruct() {
		// Runs after construction and must complete before getCollection or loadDetails call
		// loadDescriptions.
		pdDescriptionObject.initialize("CONTAINERTYPE_DESC");
	}

	@Override
	public List<ContainerBillPerCustomer> getCollection(final SelectionCriteria sc) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContainerBillPerCustomer> al = null;

		try {

			// The base select ends in "where 0 = 0", so a generated clause can always be appended
			// with " AND ".
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when a WHERE clause was generated; otherwise the statement
			// has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;

				// Reads follow the getSQLSelectAll column order. The 13th column, CREDITRETURN, is
				// read without incrementing idx.
				ContainerBillPerCustomer containerbillpercustomer = new ContainerBillPerCustomer(rs.getLong(idx++));
				containerbillpercustomer.setCustomer(new Customer(rs.getLong(idx++)));
				// The container type stays local until its info and descriptions are loaded, and
				// only then is it attached to the record.
				ContainerType containerType = new ContainerType(rs.getLong(idx++));
				containerbillpercustomer.setDateActive(rs.getDate(idx++));
				containerbillpercustomer.setDateInactive(rs.getDate(idx++));
				containerbillpercustomer.setCostCenter(new CostCenter(rs.getLong(idx++)));
				containerbillpercustomer.setRentPeriodDelayWeeks(rs.getInt(idx++));
				containerbillpercustomer.setQtyAllowedFreeOnSite(rs.getInt(idx++));
				containerbillpercustomer.setSystemUserID(rs.getLong(idx++));
				containerbillpercustomer.setTimestamp(rs.getTimestamp(idx++));
				containerbillpercustomer.setChargeRent("Y".equals(rs.getString(idx++)));
				containerbillpercustomer.setChargeDelivery("Y".equals(rs.getString(idx++)));
				containerbillpercustomer.setCreditReturn("Y".equals(rs.getString(idx)));

				// ---- Extended info loading ---------------------------------------------
				// get the CostCenter
				genericLoadInfo(containerbillpercustomer.getCostCenter());
				// get the containerType
				genericLoadInfo(containerType);
				// Descriptions are loaded separately for each row returned.
				containerType.setAllDescriptions(pdDescriptionObject.loadDescriptions(containerType.getID()));
				containerbillpercustomer.setContainerType(containerType);

				// ---- End extended loading ---------------------------------------------
				al.add(containerbillpercustomer);
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Null if an exception is handled before the list is created; otherwise the list may be
		// partly filled.
		return al;
	}

	@Override
	public void loadInfo(final PreparedStatement stmt, final ContainerBillPerCustomer containerbillpercustomer)
			throws SQLException {
		// idx first binds the ID at parameter 1, then continues as the column index from 2,
		// because column 1 of the LOAD select is the ID already held.
		int idx = 1;
		ResultSet rs = null;

		try {
			stmt.setLong(idx++, containerbillpercustomer.getID());
			rs = stmt.executeQuery();

			// When no row is found, an SQLException with vendor code 1403 is thrown, the same
			// not-found marker createOrStore uses.
			if (!rs.next()) {
				// NotFoundException
				throw new SQLException("", "", 1403);
			}

			containerbillpercustomer.setCustomer(new Customer(rs.getLong(idx++)));
			containerbillpercustomer.setContainerType(new ContainerType(rs.getLong(idx++)));
			containerbillpercustomer.setDateActive(rs.getDate(idx++));
			containerbillpercustomer.setDateInactive(rs.getDate(idx++));
			containerbillpercustomer.setCostCenter(new CostCenter(rs.getLong(idx++)));
			containerbillpercustomer.setRentPeriodDelayWeeks(rs.getInt(idx++));
			containerbillpercustomer.setQtyAllowedFreeOnSite(rs.getInt(idx++));
			containerbillpercustomer.setSystemUserID(rs.getLong(idx++));
			containerbillpercustomer.setTimestamp(rs.getTimestamp(idx++));
			containerbillpercustomer.setChargeRent("Y".equals(rs.getString(idx++)));
			containerbillpercustomer.setChargeDelivery("Y".equals(rs.getString(idx++)));
			containerbillpercustomer.setCreditReturn("Y".equals(rs.getString(idx)));

		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(final ContainerBillPerCustomer containerbillpercustomer) throws ServerArchipelException {
		// The record must already hold a non-null container type, because its ID drives both
		// loads.
		genericLoadInfo(containerbillpercustomer.getContainerType());
		try {
			containerbillpercustomer.getContainerType().setAllDescriptions(
					pdDescriptionObject.loadDescriptions(containerbillpercustomer.getContainerType().getID()));
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * On insert, the ID is bound at 1, so the 13 parameters run ID, customer, through CREDITRETURN
	 * at 13. On update, customer is at 1, CREDITRETURN at 12, and idx is bumped to 13 for the
	 * WHERE ID.
	 */
	private long createOrStore(final PreparedStatement stmt,
							   final ContainerBillPerCustomer containerbillpercustomer,
							   final long sysUserID,
							   final boolean createOperation) throws SQLException {

		long id = containerbillpercustomer.getID();
		int idx = 1;

		if (createOperation) {
			try {
				// The new ID is written into the object before executeUpdate runs, so the object
				// holds it even if the insert then fails.
				id = getTableNextID("CONTAINERBILLPERCUSTOMER");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			containerbillpercustomer.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setLong(idx++, containerbillpercustomer.getCustomer().getID());
		stmt.setLong(idx++, containerbillpercustomer.getContainerType().getID());
		stmt.setDate(idx++, containerbillpercustomer.getDateActive());
		stmt.setDate(idx++, containerbillpercustomer.getDateInactive());
		stmt.setLong(idx++, containerbillpercustomer.getCostCenter().getID());
		stmt.setInt(idx++, containerbillpercustomer.getRentPeriodDelayWeeks());
		stmt.setInt(idx++, containerbillpercustomer.getQtyAllowedFreeOnSite());
		stmt.setLong(idx++, sysUserID);
		// The timestamp comes from the application server clock, not from the database.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(idx++, containerbillpercustomer.isChargeRent() ? "Y" : "N");
		stmt.setString(idx++, containerbillpercustomer.isChargeDelivery() ? "Y" : "N");
		stmt.setString(idx, containerbillpercustomer.isCreditReturn() ? "Y" : "N");

		if (!createOperation) {
			idx++;
			stmt.setLong(idx, containerbillpercustomer.getID());
		}

		int rows = stmt.executeUpdate();
		// Only updates are checked for zero affected rows; an insert's row count is not inspected.
		if (!createOperation && rows == 0) {
			// NotFoundException
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public long create(final PreparedStatement stmt, final ContainerBillPerCustomer containerbillpercustomer,
					   final long sysUserID) throws SQLException {
		return createOrStore(stmt, containerbillpercustomer, sysUserID, true);
	}

	@Override
	public void store(final PreparedStatement stmt, final ContainerBillPerCustomer containerbillpercustomer,
					  final long sysUserID) throws SQLException {
		createOrStore(stmt, containerbillpercustomer, sysUserID, false);
	}

    public long getActiveContainerBillPerCustomerIDForDistributionPoint(final long distributionPointID,
			final long containerType, final Date deliveryDate) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			// The customer is resolved through the distribution point's department. The delivery
			// date is bound to both bounds, so a period matches when the date falls inside it,
			// ends inclusive. The subquery must return at most one customer.
			sqlStatement = "select CBP.CONTAINERBILLPERCUSTOMER_ID\n" + "  from CONTAINERBILLPERCUSTOMER CBP\n"
					+ " where CBP.CUSTOMER_ID =" + "        (select D.CUSTOMER_ID\n" + "          from DISTRIBUTIONPOINT DP\n"
					+ "          join DEPARTMENT D\n" + "            on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n"
					+ "         where DP.DISTRIBUTIONPOINT_ID = ?)\n" + "   and CBP.CONTAINERTYPE_ID = ?\n"
					+ "   and CBP.DATEINACTIVE >= ?\n" + "   and CBP.DATEACTIVE <= ?\n";

			int index = 1;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, distributionPointID);
			stmt.setLong(index++, containerType);
			stmt.setDate(index++, deliveryDate);
			stmt.setDate(index, deliveryDate);

			rs = stmt.executeQuery();

			// Only the first matching ID is returned. -1 means there was no match, or that an
			// exception was handled.
			if (rs.next()) {
				return rs.getLong(1);
			} else {
				return -1;
			}

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public List<ContainerBillPerCustomer> getActiveContainerBillPerCustomerListForInvoiceLineSubtype(final long customerID,
					final Date invoiceDate, final int invoiceLineSubType) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<ContainerBillPerCustomer> containerBillList = new ArrayList<>();
		// The subtype filter is appended after the date conditions: 0 adds CHARGERENT = 'Y', 1
		// CHARGEDELIVERY, 2 CREDITRETURN, and any other value adds no filter.
		String sqlStatement = getSQLSelectAll()
				.concat(" and CUSTOMER_ID = ? and DATEACTIVE <= ? and DATEINACTIVE >= ?")
				.concat(getFilterForInvoiceLineSubType(invoiceLineSubType));

		try {
			int index = 1;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, invoiceDate);
			// invoiceDate fills both the DATEACTIVE and DATEINACTIVE bounds.
			stmt.setDate(index, invoiceDate);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;

				ContainerBillPerCustomer containerbillpercustomer = new ContainerBillPerCustomer(rs.getLong(index++));
				containerbillpercustomer.setCustomer(new Customer(rs.getLong(index++)));
				// Unlike getCollection, the customer, container type and cost center are left as
				// ID-only objects with no further loading.
				containerbillpercustomer.setContainerType(new ContainerType(rs.getLong(index++)));
				containerbillpercustomer.setDateActive(rs.getDate(index++));
				containerbillpercustomer.setDateInactive(rs.getDate(index++));
				containerbillpercustomer.setCostCenter(new CostCenter(rs.getLong(index++)));
				containerbillpercustomer.setRentPeriodDelayWeeks(rs.getInt(index++));
				containerbillpercustomer.setQtyAllowedFreeOnSite(rs.getInt(index++));
				containerbillpercustomer.setSystemUserID(rs.getLong(index++));
				containerbillpercustomer.setTimestamp(rs.getTimestamp(index++));
				containerbillpercustomer.setChargeRent("Y".equals(rs.getString(index++)));
				containerbillpercustomer.setChargeDelivery("Y".equals(rs.getString(index++)));
				containerbillpercustomer.setCreditReturn("Y".equals(rs.getString(index)));
				containerBillList.add(containerbillpercustomer);
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// The list is created before the try, so the result is never null; after a handled
		// exception it may be empty or partial.
		return containerBillList;
	}

    private String getFilterForInvoiceLineSubType(final int invoiceLineSubTye) {
        return switch (invoiceLineSubTye) {
            case 0 -> " and CHARGERENT = 'Y'";
            case 1 -> " and CHARGEDELIVERY = 'Y'";
            case 2 -> " and CREDITRETURN = 'Y'";
            default -> "";
        };
	}

    private static String getSQLSelectAll() {
        return " select CONTAINERBILLPERCUSTOMER_ID, CUSTOMER_ID, CONTAINERTYPE_ID, DATEACTIVE, "
                + "DATEINACTIVE, COSTCENTER_LINK_ID, RENTPERIODDELAYWEEKS, QTYALLOWEDFREEONSITE, "
                + "SYSTEMUSER_ID, TIMESTAMP,  CHARGERENT, CHARGEDELIVERY, CREDITRETURN from CONTAINERBILLPERCUSTOMER  where 0 = 0 ";
    }

    private static String getSQLSelectOneRecord() {
        return " select CONTAINERBILLPERCUSTOMER_ID, CUSTOMER_ID, CONTAINERTYPE_ID, DATEACTIVE, "
                + "DATEINACTIVE, COSTCENTER_LINK_ID, RENTPERIODDELAYWEEKS, QTYALLOWEDFREEONSITE, "
                + "SYSTEMUSER_ID, TIMESTAMP, CHARGERENT, CHARGEDELIVERY, CREDITRETURN from CONTAINERBILLPERCUSTOMER  where CONTAINERBILLPERCUSTOMER_ID = ? ";
    }

    private static String getSQLInsert() {
        return " insert into CONTAINERBILLPERCUSTOMER "
                + " (CONTAINERBILLPERCUSTOMER_ID, CUSTOMER_ID, CONTAINERTYPE_ID, DATEACTIVE, "
                + "DATEINACTIVE, COSTCENTER_LINK_ID, RENTPERIODDELAYWEEKS, QTYALLOWEDFREEONSITE, "
                + "SYSTEMUSER_ID, TIMESTAMP, CHARGERENT, CHARGEDELIVERY, CREDITRETURN ) ".concat(" values ( ").concat(getParams(13)).concat(" )");
    }

    private static String getSQLUpdate() {
        return " update CONTAINERBILLPERCUSTOMER "
                + " set  CUSTOMER_ID = ?, CONTAINERTYPE_ID = ?, DATEACTIVE = ?, DATEINACTIVE = ?, COSTCENTER_LINK_ID = ?, "
                + "RENTPERIODDELAYWEEKS = ?, QTYALLOWEDFREEONSITE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, "
                + "CHARGERENT = ?, CHARGEDELIVERY = ?, CREDITRETURN = ?  where CONTAINERBILLPERCUSTOMER_ID = ? ";
    }

	@Override
	public String getDBColumnByProperty(String property) {
		// Only CUSTOMER_ID and DATEINACTIVE are accepted, each mapping to itself; any other
		// property name throws IllegalArgumentException.
		if ("CUSTOMER_ID".equals(property)) {
			return "CUSTOMER_ID";
		}
		if ("DATEINACTIVE".equals(property)) {
			return "DATEINACTIVE";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}
}
