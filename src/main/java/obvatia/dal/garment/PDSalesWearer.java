/*
 * Persists sales wearers through the PersistenceDelegate hooks. The constructor fills the CREATE,
 * STORE, LOAD and REMOVE statements, and create, store and loadInfo bind or read parameters in the
 * column order of those statements. read maps the columns shared by LOAD and the collection query.
 * getCollection appends an optional where clause built from selection criteria, and
 * getDBColumnByProperty accepts only the properties customerID and name. Two further reads prepare
 * new sales wearers from the customer's wearer names and list existing names in upper case, so
 * that names can be compared without regard to case.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SalesWearer;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

/** The sales wearers of the customers (table SALESWEARER). */
@Repository
public class PDSalesWearer extends PersistenceDelegate<SalesWearer> {

	/**
	 * The column lists of all four statements must keep the order in which create, store and read
	 * bind or read them. getParams(5) supplies the five placeholders of the insert.
	 */
	public PDSalesWearer() {
		super();
		CREATE = "insert into SALESWEARER (SALESWEARER_ID, CUSTOMER_ID, NAME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update SALESWEARER set CUSTOMER_ID = ?, NAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SALESWEARER_ID = ?";
		LOAD = "select SALESWEARER_ID, CUSTOMER_ID, NAME, SYSTEMUSER_ID, TIMESTAMP from SALESWEARER where SALESWEARER_ID = ?";
		REMOVE = "delete from SALESWEARER where SALESWEARER_ID = ?";
	}

	/**
	 * Reads only columns 2 to 5, because the ID in column 1 is already on the object: loadInfo got
	 * it from the caller and getCollection passes it to the constructor. JDBC getLong gives 0 for
	 * a NULL SYSTEMUSER_ID or CUSTOMER_ID.
	 */
	private static void read(final ResultSet rs, final SalesWearer sw) throws SQLException {
		sw.setCustomer(new Customer(rs.getLong(2)));
		sw.setName(rs.getString(3));
		sw.setSystemUserID(rs.getLong(4));
		sw.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public void loadInfo(final PreparedStatement stmt, final SalesWearer sw) throws Exception {
		stmt.setLong(1, sw.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, sw);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(final PreparedStatement stmt, final SalesWearer sw, final long sysUserID) throws Exception {
		final long id = getTableNextID("SALESWEARER");
		int idx = 1;
		stmt.setLong(idx++, id);
		stmt.setLong(idx++, sw.getCustomer().getID());
		stmt.setString(idx++, sw.getName());
		stmt.setLong(idx++, sysUserID);
		// The last index is 5, so idx is not incremented further.
		stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(final PreparedStatement stmt, final SalesWearer sw, final long sysUserID) throws Exception {
		int idx = 1;
		stmt.setLong(idx++, sw.getCustomer().getID());
		stmt.setString(idx++, sw.getName());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(idx, sw.getID());
		// Zero rows updated means no row has that ID, which is reported with the same 1403
		// SQLException as a failed load.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public List<SalesWearer> getCollection(final SelectionCriteria sc) throws ServerArchipelException {
		final List<SalesWearer> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select SALESWEARER_ID, CUSTOMER_ID, NAME, SYSTEMUSER_ID, TIMESTAMP from SALESWEARER";
			final String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql += " where " + sqlWhere;
			}
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				final SalesWearer sw = new SalesWearer(rs.getLong(1));
				read(rs, sw);
				al.add(sw);
			}
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public String getDBColumnByProperty(final String property) {
		if ("customerID".equals(property)) {
			return "CUSTOMER_ID";
		} else if ("name".equals(property)) {
			return "NAME";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/** A new sales wearer, not stored yet, for each distinct full name of the customer's wearers. */
	public List<SalesWearer> getSalesWearersToCreateFromWearers(final Customer customer) throws ServerArchipelException {
		final List<SalesWearer> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
					"select distinct FULLNAME from WEARER where CUSTOMER_ID = ? and FULLNAME is not null order by FULLNAME");
			stmt.setLong(1, customer.getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Built with the no-argument constructor and only customer and name set; nothing
				// is written to SALESWEARER here.
				final SalesWearer sw = new SalesWearer();
				sw.setCustomer(customer);
				sw.setName(rs.getString(1));
				al.add(sw);
			}
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** The names of the customer's sales wearers, in upper case. */
	public Set<String> getExistingSalesWearerNamesInUppercase(final long customerID) throws ServerArchipelException {
		final Set<String> names = new HashSet<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// upper is applied in SQL, and the HashSet removes duplicates, so "Smith" and "SMITH"
			// give one entry "SMITH".
			stmt = Transaction.getConnection().prepareStatement("select upper(NAME) from SALESWEARER where CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				names.add(rs.getString(1));
			}
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return names;
	}
}
