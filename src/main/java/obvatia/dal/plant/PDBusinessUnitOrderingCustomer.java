/*
 * Maps rows of BUSINESSUNITORDERINGCUSTOMER to BusinessUnitOrderingCustomer objects and back,
 * filling the CREATE, STORE, LOAD and REMOVE statements that the PersistenceDelegate base prepares
 * and hands to create, store and loadInfo. The business unit, customer and contact person are
 * stored as their IDs and read back as objects that hold only an ID. Every read goes through read,
 * which expects the column order of LOAD, so every select here must list the columns in that
 * order. Two further queries serve the ordering-customer table and look up the email of a
 * customer's contact person.
 */
package obvatia.dal.plant;

import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.util.List;
import obvatia.bl.plant.BusinessUnitOrderingCustomer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.plant.DTOBusinessUnitOrderingCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/** Persistence for BUSINESSUNITORDERINGCUSTOMER. */
@Repository
public class PDBusinessUnitOrderingCustomer extends PersistenceDelegate<BusinessUnitOrderingCustomer> {

	public PDBusinessUnitOrderingCustomer() {
		// getParams(6) supplies one placeholder per listed column, so a change to the column list
		// must change this count and the binding order in create together.
		CREATE = "insert into BUSINESSUNITORDERINGCUSTOMER (BUSINESSUNITORDERINGCUSTOMER_ID, BUSINESSUNIT_ID, CUSTOMER_ID, CONTACTPERSON_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update BUSINESSUNITORDERINGCUSTOMER set BUSINESSUNIT_ID = ?, CUSTOMER_ID = ?, CONTACTPERSON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BUSINESSUNITORDERINGCUSTOMER_ID = ?";
		LOAD = "select BUSINESSUNITORDERINGCUSTOMER_ID, BUSINESSUNIT_ID, CUSTOMER_ID, CONTACTPERSON_ID, SYSTEMUSER_ID, TIMESTAMP from BUSINESSUNITORDERINGCUSTOMER where BUSINESSUNITORDERINGCUSTOMER_ID = ?";
		REMOVE = "delete from BUSINESSUNITORDERINGCUSTOMER where BUSINESSUNITORDERINGCUSTOMER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, BusinessUnitOrderingCustomer po, long sysUserID) throws Exception {
		// The ID is taken before binding because it is both the first insert value and the return
		// value; it is set on the object before the insert runs.
		long id = getTableNextID(Transaction.getConnection(), "BUSINESSUNITORDERINGCUSTOMER");
		po.setID(id);
		// Each reference is bound as its ID, or as NULL when unset; the timestamp is the server
		// clock at this moment, and the object's own timestamp is left unchanged.
		DbUtils.bind(stmt, id,
			po.getBusinessUnit() != null ? (Object) po.getBusinessUnit().getID() : null,
			po.getCustomer() != null ? (Object) po.getCustomer().getID() : null,
			po.getContactPerson() != null ? (Object) po.getContactPerson().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BusinessUnitOrderingCustomer po, long sysUserID) throws Exception {
		// The values follow STORE: the three references and the user first, then the timestamp,
		// and the ID last for the where clause.
		DbUtils.bind(stmt,
			po.getBusinessUnit() != null ? (Object) po.getBusinessUnit().getID() : null,
			po.getCustomer() != null ? (Object) po.getCustomer().getID() : null,
			po.getContactPerson() != null ? (Object) po.getContactPerson().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// Zero updated rows means no row has this ID, and it is raised as an SQLException so that
		// a missing row does not pass as a successful save.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BusinessUnitOrderingCustomer po) throws Exception {
		// Only the ID is bound, because LOAD has a single placeholder.
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An ID with no row is raised as an SQLException instead of leaving the object
			// unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			// Only the result set is closed here, because the statement was passed in by the
			// caller.
			DbUtils.close(rs);
		}
	}

	/**
	 * Column 1, the ID, is skipped because the object already carries it.
	 */
	private static void read(ResultSet rs, BusinessUnitOrderingCustomer po) throws SQLException {
		// getObject is checked first because getLong returns 0 for SQL NULL, which would otherwise
		// turn a missing reference into an object with ID 0.
		po.setBusinessUnit(rs.getObject(2) != null ? new BusinessUnit(rs.getLong(2)) : null);
		po.setCustomer(rs.getObject(3) != null ? new Customer(rs.getLong(3)) : null);
		po.setContactPerson(rs.getObject(4) != null ? new ContactPerson(rs.getLong(4)) : null);
		// A NULL user ID is read as 0.
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<BusinessUnitOrderingCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With no criteria, or criteria that give no where text, every row is returned in ID
		// order.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select BUSINESSUNITORDERINGCUSTOMER_ID, BUSINESSUNIT_ID, CUSTOMER_ID, CONTACTPERSON_ID, SYSTEMUSER_ID, TIMESTAMP from BUSINESSUNITORDERINGCUSTOMER" + (where != null ? " where " + where : "") + " order by BUSINESSUNITORDERINGCUSTOMER_ID", sc);
	}

	/** The rows of a select of all columns of BUSINESSUNITORDERINGCUSTOMER (in the order of LOAD), the criteria bound when given. */
	private List<BusinessUnitOrderingCustomer> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<BusinessUnitOrderingCustomer> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				// Criteria placeholders are numbered after the explicit params: with two params
				// the first criterion binds at index 3, and from getCollection, which passes none,
				// at index 1.
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The row's ID goes to the constructor, and read fills the remaining columns.
				BusinessUnitOrderingCustomer po = new BusinessUnitOrderingCustomer(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}



	public String getContactPersonEmailforBuOrdering(long customerID) throws ServerArchipelException {
		// Only links whose contact person has an email count, and when there are several, the one
		// with the lowest link ID wins.
		List<Object[]> rows = DbUtils.queryRows("select CP.EMAIL from BUSINESSUNITORDERINGCUSTOMER BUOC join CONTACTPERSON CP on CP.CONTACTPERSON_ID = BUOC.CONTACTPERSON_ID "
				+ "where BUOC.CUSTOMER_ID = ? and CP.EMAIL is not null order by BUOC.BUSINESSUNITORDERINGCUSTOMER_ID", customerID);
		// Returns null when the customer has no such link, and otherwise the email from the first
		// row.
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	public List<DTOBusinessUnitOrderingCustomer> getCollectionForBUOrderingCustomersTable(SelectionCriteria sc) throws ServerArchipelException {
		// The criteria name the columns of BUSINESSUNITORDERINGCUSTOMER (alias BUOC), CUSTOMER (C) and CONTACTPERSON (CP).
		String where = sc != null ? getSQLWhere(sc) : null;
		List<DTOBusinessUnitOrderingCustomer> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The inner join on CUSTOMER drops links that have no customer, while the outer join
			// on CONTACTPERSON keeps links that have no contact person, whose email is then null.
			stmt = Transaction.getConnection().prepareStatement("select BUOC.BUSINESSUNITORDERINGCUSTOMER_ID, BUOC.BUSINESSUNIT_ID, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, CP.EMAIL "
					+ "from BUSINESSUNITORDERINGCUSTOMER BUOC join CUSTOMER C on C.CUSTOMER_ID = BUOC.CUSTOMER_ID "
					+ "left outer join CONTACTPERSON CP on CP.CONTACTPERSON_ID = BUOC.CONTACTPERSON_ID"
					+ (where != null ? " where " + where : "") + " order by C.CUSTOMERNUMBER");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// getLong gives 0 for a NULL business unit or customer number, and the sixth value
				// is null where no contact person matched.
				result.add(new DTOBusinessUnitOrderingCustomer(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4), rs.getString(5), rs.getString(6)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
