/*
 * Persists the budget units of customers in CUSTOMERBUDGETUNIT: a customer, a code and a
 * description. The SQL strings come from FIELDS, and bindFields and loadInfo follow its column
 * order. storeAll saves a customer's edited list in one pass, row by row, according to each row's
 * flag.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.CustomerBudgetUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the budget units of the customers (CUSTOMERBUDGETUNIT). */
@Repository
public class PDCustomerBudgetUnit extends PersistenceDelegate<CustomerBudgetUnit> {

	private static final String FIELDS = "CUSTOMER_ID, CODE, DESCRIPTION";

	public PDCustomerBudgetUnit() {
		CREATE = "insert into CUSTOMERBUDGETUNIT (CUSTOMERBUDGETUNIT_ID, " + FIELDS + ") values (?, ?, ?, ?)";
		// This expands to "update CUSTOMERBUDGETUNIT set CUSTOMER_ID = ?, CODE = ?, DESCRIPTION =
		// ? where CUSTOMERBUDGETUNIT_ID = ?", with the ID at index 4.
		STORE = "update CUSTOMERBUDGETUNIT set " + FIELDS.replace(",", " = ?,") + " = ? where CUSTOMERBUDGETUNIT_ID = ?";
		LOAD = "select " + FIELDS + " from CUSTOMERBUDGETUNIT where CUSTOMERBUDGETUNIT_ID = ?";
		REMOVE = "delete from CUSTOMERBUDGETUNIT where CUSTOMERBUDGETUNIT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerBudgetUnit po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERBUDGETUNIT");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerBudgetUnit po, long sysUserID) throws Exception {
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, CustomerBudgetUnit po) throws SQLException {
		// A customer ID of 0 or less is stored as NULL and comes back as 0 through getLong.
		stmt.setObject(i++, po.getCustomerID() > 0 ? po.getCustomerID() : null);
		stmt.setString(i++, po.getCode());
		stmt.setString(i++, po.getDescription());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerBudgetUnit po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setCustomerID(rs.getLong(1));
			po.setCode(rs.getString(2));
			po.setDescription(rs.getString(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<CustomerBudgetUnit> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return load(DbUtils.queryLongs("select CUSTOMERBUDGETUNIT_ID from CUSTOMERBUDGETUNIT order by CUSTOMERBUDGETUNIT_ID"));
	}

	/**
	 * Runs one loadInfo query per ID, in list order.
	 */
	private List<CustomerBudgetUnit> load(List<Long> ids) throws ServerArchipelException {
		List<CustomerBudgetUnit> result = new ArrayList<>();
		for (long id : ids) {
			CustomerBudgetUnit po = new CustomerBudgetUnit(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/** Stores the customer's budget units by their flag: I inserted, U updated, D deleted. */
	public void storeAll(long customerId, List<CustomerBudgetUnit> data) throws ServerArchipelException {
		for (CustomerBudgetUnit unit : data) {
			// The customer is set on every unit before the flag is checked, so inserted and
			// updated rows always belong to this customer whatever they carried before.
			unit.setCustomerID(customerId);
			// Units are handled in list order. A flag other than I, U or D leaves the unit
			// unsaved. A deleted unit is removed by its ID only.
			if (unit.getDbFlag() == 'I') {
				create(unit);
			} else if (unit.getDbFlag() == 'U') {
				store(unit);
			} else if (unit.getDbFlag() == 'D') {
				remove(unit.getID());
			}
		}
	}
}
