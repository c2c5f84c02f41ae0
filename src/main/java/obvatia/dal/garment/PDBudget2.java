/*
 * Persists the monthly budgets in BUDGET2, each for a customer, an optional department and an
 * optional budget unit. The SQL strings are built once from FIELDS, and bindFields and loadInfo
 * have to follow its column order. Beyond the standard operations, the class has a filtered query
 * by year and customer, and a batch update driven by each line's flag.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.Budget2;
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

/** Persistence for the budgets of the customers per budget unit, year and month (BUDGET2). */
@Repository
public class PDBudget2 extends PersistenceDelegate<Budget2> {

	private static final String FIELDS = "CUSTOMER_ID, DEPARTMENT_ID, BUDGETUNIT_ID, YEAR, MONTH, AMOUNT";

	public PDBudget2() {
		CREATE = "insert into BUDGET2 (BUDGET2_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?)";
		// replace(",", " = ?,") turns FIELDS into "CUSTOMER_ID = ?, DEPARTMENT_ID = ?, ..., MONTH
		// = ?, AMOUNT = ?". The six fields take parameters 1 to 6 and the ID takes 7.
		STORE = "update BUDGET2 set " + FIELDS.replace(",", " = ?,") + " = ? where BUDGET2_ID = ?";
		LOAD = "select " + FIELDS + " from BUDGET2 where BUDGET2_ID = ?";
		REMOVE = "delete from BUDGET2 where BUDGET2_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Budget2 po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "BUDGET2");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Budget2 po, long sysUserID) throws Exception {
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, Budget2 po) throws SQLException {
		// An ID of 0 or less is written as SQL NULL. loadInfo reads NULL back as 0 through
		// getLong, so "no department" survives a round trip.
		stmt.setObject(i++, po.getCustomerID() > 0 ? po.getCustomerID() : null);
		stmt.setObject(i++, po.getDepartmentID() > 0 ? po.getDepartmentID() : null);
		stmt.setObject(i++, po.getBudgetUnitID() > 0 ? po.getBudgetUnitID() : null);
		stmt.setInt(i++, po.getYear());
		stmt.setInt(i++, po.getMonth());
		stmt.setDouble(i++, po.getAmount());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Budget2 po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setCustomerID(rs.getLong(1));
			po.setDepartmentID(rs.getLong(2));
			po.setBudgetUnitID(rs.getLong(3));
			po.setYear(rs.getInt(4));
			po.setMonth(rs.getInt(5));
			po.setAmount(rs.getDouble(6));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<Budget2> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return load(DbUtils.queryLongs("select BUDGET2_ID from BUDGET2 order by BUDGET2_ID"));
	}

	/**
	 * Runs one loadInfo query per ID, in list order.
	 */
	private List<Budget2> load(List<Long> ids) throws ServerArchipelException {
		List<Budget2> result = new ArrayList<>();
		for (long id : ids) {
			Budget2 po = new Budget2(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/** The budgets of the year (and month, when given) of the customer, per department or budget unit when asked. */
	public List<Budget2> getAllBudgetsPerYearCustomers(int year, long customerID, int month, long webUserID, long budgetUnitID, boolean perDepartment,
			boolean perPeriod) throws ServerArchipelException {
		// The flags passed as parameters turn each filter on or off. The month filter applies only
		// when perPeriod is set and month > 0, so month 3 gives only March rows and month 0 gives
		// the whole year. A budgetUnitID of 0 or less means any unit. Without perDepartment, only
		// rows with no department are returned.
		return load(DbUtils.queryLongs("select BUDGET2_ID from BUDGET2 where YEAR = ? and CUSTOMER_ID = ? and (? = 'N' or MONTH = ?) and (? <= 0 or BUDGETUNIT_ID = ?) "
				+ "and (? = 'Y' or DEPARTMENT_ID is null) order by MONTH, DEPARTMENT_ID", year, customerID, perPeriod && month > 0 ? "Y" : "N", month,
				budgetUnitID, budgetUnitID, perDepartment ? "Y" : "N"));
	}

	/** Stores the budget lines by their flag: I inserted, U updated, D deleted. */
	public void updateBudget2(List<Budget2> lines) throws ServerArchipelException {
		for (Budget2 line : lines) {
			// Lines are handled in list order. A line with any flag other than I, U or D is
			// skipped.
			if (line.getDbFlag() == 'I') {
				create(line);
			} else if (line.getDbFlag() == 'U') {
				store(line);
			} else if (line.getDbFlag() == 'D') {
				remove(line.getID());
			}
		}
	}
}
