/*
 * Maps CUSTOMERRAGREASON rows, each linking a customer to a rag reason, to CustomerRagReason
 * objects, with the CRUD statements, bind, read and query laid out as in the other delegates of
 * this package. It also lists customers with a count of their links and saves a batch of links by
 * choosing create or store for each one. It deletes or tests a customer's links, where a rag
 * reason id of -1 stands for all of them. The criteria of getAllCustomersForRagReason apply to
 * CUSTOMER, not to this table.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.scan.CustomerRagReason;
import obvatia.bl.scan.RagReason;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOCustomerForRagReason;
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

/** Persistence for CUSTOMERRAGREASON: the ragReasons that a customer may use; a customer without links may use all. */
@Repository
public class PDCustomerRagReason extends PersistenceDelegate<CustomerRagReason> {

	/**
	 * Order shared by the statements, bind and read; the id stays outside it and comes first in
	 * the insert and the selects.
	 */
	static final String FIELDS = "CUSTOMER_ID, RAGREASON_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDCustomerRagReason() {
		CREATE = "insert into CUSTOMERRAGREASON (CUSTOMERRAGREASON_ID, " + FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update CUSTOMERRAGREASON set CUSTOMER_ID = ?, RAGREASON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERRAGREASON_ID = ?";
		LOAD = "select CUSTOMERRAGREASON_ID, " + FIELDS + " from CUSTOMERRAGREASON where CUSTOMERRAGREASON_ID = ?";
		REMOVE = "delete from CUSTOMERRAGREASON where CUSTOMERRAGREASON_ID = ?";
	}

	/**
	 * The id from getTableNextID is bound at 1 and set on the object after the insert, so the link
	 * then has an id above 0 and updateCustomerRagReasons stores it instead of creating it again.
	 */
	@Override
	public long create(PreparedStatement stmt, CustomerRagReason po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERRAGREASON");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerRagReason po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// An update that hits no row raises an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * The user and timestamp columns get sysUserID and the current time, so each store rewrites
	 * them.
	 */
	private static int bind(PreparedStatement stmt, int idx, CustomerRagReason po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getCustomer()));
		stmt.setObject(idx++, DbUtils.idOf(po.getRagReason()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, CustomerRagReason po) throws SQLException {
		// A NULL customer or rag reason reads as 0 from getLong; wasNull, checked right after,
		// turns it into a null link.
		long customerID = rs.getLong(idx++);
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long ragReasonID = rs.getLong(idx++);
		po.setRagReason(rs.wasNull() ? null : new RagReason(ragReasonID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerRagReason po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An unknown id fails the same way store does; read starts at 2, after the id.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<CustomerRagReason> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select CUSTOMERRAGREASON_ID, " + FIELDS + " from CUSTOMERRAGREASON" + (where == null ? "" : " where " + where) + " order by CUSTOMERRAGREASON_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<CustomerRagReason> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<CustomerRagReason> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Criteria values are bound at 1 to getNoConditions and params after them; with one
			// condition, a first param goes to 2.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerRagReason po = new CustomerRagReason(rs.getLong(1));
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

	/** The customers with the number of rag reasons they may use, filtered by the criteria on CUSTOMER (alias C). */
	public List<DTOCustomerForRagReason> getAllCustomersForRagReason(SelectionCriteria sc) throws ServerArchipelException {
		// The where is built from the criteria and must name CUSTOMER columns through alias C;
		// without criteria, every customer is listed.
		String where = getSQLWhere(sc);
		List<Object[]> rows = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The subquery counts each customer's own links, so a customer without any links still
			// appears, with 0.
			stmt = Transaction.getConnection().prepareStatement("select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, (select count(*) from CUSTOMERRAGREASON CRR where CRR.CUSTOMER_ID = C.CUSTOMER_ID)"
					+ " from CUSTOMER C" + (where == null ? "" : " where " + where) + " order by C.CUSTOMERNUMBER");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Rows are collected raw and turned into DTOs only after the cursor and statement
				// are closed in finally.
				rows.add(new Object[] {rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getInt(4)});
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		List<DTOCustomerForRagReason> result = new ArrayList<>();
		for (Object[] row : rows) {
			DTOCustomerForRagReason dto = new DTOCustomerForRagReason();
			dto.setCustomerID((Long) row[0]);
			dto.setCustomerNumber((Long) row[1]);
			dto.setCustomerName((String) row[2]);
			// The count is read with getInt and boxed as Integer; the customer number comes from
			// getLong, so a NULL number becomes 0.
			dto.setNumberOfRagReasons((Integer) row[3]);
			result.add(dto);
		}
		return result;
	}

	/** Stores the links: a link without id is created, one with an id is stored. */
	public void updateCustomerRagReasons(List<CustomerRagReason> links) throws ServerArchipelException {
		for (CustomerRagReason link : links) {
			// An id above 0 means the link is already in the table and is stored; 0 or less means
			// it is created. An empty list changes nothing.
			if (link.getID() > 0) {
				store(link);
			} else {
				create(link);
			}
		}
	}

	/** Removes the customer's link to the ragReason (all its links when the id is -1). */
	public void deleteCustomerRagReasons(long customerID, long ragReasonID) throws ServerArchipelException {
		// ragReasonID is bound twice: -1 makes the first test true and deletes all of the
		// customer's links, while 7 deletes only the link to rag reason 7.
		DbUtils.update("delete from CUSTOMERRAGREASON where CUSTOMER_ID = ? and (? = -1 or RAGREASON_ID = ?)", customerID, ragReasonID, ragReasonID);
	}

	/** Whether the customer has links of its own (to the ragReason when its id is not -1). */
	public boolean isCustomerRagReasonForCustomer(long customerID, long ragReasonID) throws ServerArchipelException {
		// The same -1 rule as the delete applies: -1 asks whether the customer has any link at
		// all.
		return DbUtils.queryLong(0L, "select count(*) from CUSTOMERRAGREASON where CUSTOMER_ID = ? and (? = -1 or RAGREASON_ID = ?)", customerID, ragReasonID, ragReasonID) > 0;
	}
}
