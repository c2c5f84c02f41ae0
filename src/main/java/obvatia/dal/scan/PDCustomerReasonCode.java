/*
 * Maps CUSTOMERREASONCODE rows, each linking a customer to a reason code, to CustomerReason
 * objects, in the same layout as the other delegates here. The constructor sets up the statements,
 * bind and read walk FIELDS, and query binds the criteria values before any extra params. It also
 * lists the customers that have links of their own and saves a batch of links by choosing create
 * or store for each one. It deletes or tests a customer's links, where a reason code id of -1
 * stands for all of them.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.CustomerReason;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for CUSTOMERREASONCODE: the reasonCodes that a customer may use; a customer without links may use all. */
@Repository
public class PDCustomerReasonCode extends PersistenceDelegate<CustomerReason> {

	/**
	 * Order shared by the statements, bind and read, with the id kept outside it.
	 */
	static final String FIELDS = "CUSTOMER_ID, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDCustomerReasonCode() {
		CREATE = "insert into CUSTOMERREASONCODE (CUSTOMERREASONCODE_ID, " + FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update CUSTOMERREASONCODE set CUSTOMER_ID = ?, REASONCODE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERREASONCODE_ID = ?";
		LOAD = "select CUSTOMERREASONCODE_ID, " + FIELDS + " from CUSTOMERREASONCODE where CUSTOMERREASONCODE_ID = ?";
		REMOVE = "delete from CUSTOMERREASONCODE where CUSTOMERREASONCODE_ID = ?";
	}

	/**
	 * The id from getTableNextID is bound at 1 and set on the object only after the insert has
	 * run.
	 */
	@Override
	public long create(PreparedStatement stmt, CustomerReason po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERREASONCODE");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerReason po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No updated row means the id is unknown; this is raised as an SQLException with vendor
		// code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * User and timestamp come from sysUserID and the current time, not from the object.
	 */
	private static int bind(PreparedStatement stmt, int idx, CustomerReason po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getCustomer()));
		stmt.setObject(idx++, DbUtils.idOf(po.getReasonCode()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, CustomerReason po) throws SQLException {
		// getLong reads NULL as 0, so wasNull must follow at once to keep a missing link null.
		long customerID = rs.getLong(idx++);
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long reasonCodeID = rs.getLong(idx++);
		po.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerReason po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row fails the same way store does; read skips the id at column 1.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<CustomerReason> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select CUSTOMERREASONCODE_ID, " + FIELDS + " from CUSTOMERREASONCODE" + (where == null ? "" : " where " + where) + " order by CUSTOMERREASONCODE_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<CustomerReason> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<CustomerReason> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// With criteria, params go after the getNoConditions criteria values; with two
			// conditions, a first param goes to 3.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerReason po = new CustomerReason(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// If the handler returns, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The customers that have reason codes of their own, filtered by the criteria on CUSTOMER (alias C). */
	public List<Customer> getAllCustomersForReasonCode(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<Customer> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// exists keeps only customers with at least one link, so, unlike the rag reason list,
			// customers without links do not appear; the criteria, which must use alias C, are
			// appended with and.
			stmt = Transaction.getConnection().prepareStatement("select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME from CUSTOMER C where exists (select 1 from CUSTOMERREASONCODE CRC where CRC.CUSTOMER_ID = C.CUSTOMER_ID)"
					+ (where == null ? "" : " and " + where) + " order by C.CUSTOMERNUMBER");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Only the id, number and name are set on each Customer.
				Customer c = new Customer(rs.getLong(1));
				c.setNumber(rs.getLong(2));
				c.setName(rs.getString(3));
				result.add(c);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Stores the links: a link without id is created, one with an id is stored. */
	public void updateCustomerReasonCodes(List<CustomerReason> links) throws ServerArchipelException {
		for (CustomerReason link : links) {
			// An id above 0 stores the link and 0 or less creates it; an empty list does nothing.
			if (link.getID() > 0) {
				store(link);
			} else {
				create(link);
			}
		}
	}

	/** Removes the customer's link to the reasonCode (all its links when the id is -1). */
	public void deleteCustomerReasonCodes(long customerID, long reasonCodeID) throws ServerArchipelException {
		// reasonCodeID is bound twice: -1 deletes every link of the customer, and any other id
		// deletes only the link to that reason code.
		DbUtils.update("delete from CUSTOMERREASONCODE where CUSTOMER_ID = ? and (? = -1 or REASONCODE_ID = ?)", customerID, reasonCodeID, reasonCodeID);
	}

	/** Whether the customer has links of its own (to the reasonCode when its id is not -1). */
	public boolean isCustomerReasonForCustomer(long customerID, long reasonCodeID) throws ServerArchipelException {
		// With -1 it tells whether the customer has any link at all; with 12 it tells only whether
		// the customer links reason code 12.
		return DbUtils.queryLong(0L, "select count(*) from CUSTOMERREASONCODE where CUSTOMER_ID = ? and (? = -1 or REASONCODE_ID = ?)", customerID, reasonCodeID, reasonCodeID) > 0;
	}
}
