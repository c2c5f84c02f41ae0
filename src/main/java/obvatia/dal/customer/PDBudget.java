/*
 * Reads and writes BUDGET amounts per department, keyed by year, month and week, where monthly
 * rows carry WEEK 0 and weekly rows carry MONTH 0. Reading first resolves the departments a web
 * user may see for a customer, falling back to the customer's department collection. It then runs
 * one prepared query per department and fills a BudgetPerYearCustomer slot for each returned month
 * or week. Writing walks each BudgetPerYearCustomer and, for each slot to save, tries an insert
 * and falls back to an update with the same key, all on the connection from Transaction.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.BudgetPerYearCustomer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.Budget2;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public class PDBudget extends PersistenceDelegate<Budget2> {

	/**
	 * Supplies the customer's departments when the web user has none of their own for that
	 * customer.
	 */
	private PDDepartment pdDepartment;

	/**
	 * Resolves the web user's departments and loads the language whose locale decides how many
	 * weeks a year has.
	 */
	private PDWEBUser pdWEBUser;

	public PDBudget() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public List<Budget2> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Budget2 po) throws Exception {
	}

	@Override
	public long create(PreparedStatement stmt, Budget2 po, long sysUserID) throws Exception {
		return 0L;
	}

	@Override
	public void store(PreparedStatement stmt, Budget2 po, long sysUserID) throws Exception {
	}

	private static String getSQLSelectAll() {
		return "select YEAR, MONTH, DEPARTMENT_LINK_ID, AMOUNT, SYSTEMUSER_ID, TIMESTAMP from BUDGET where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return "select YEAR, MONTH, DEPARTMENT_LINK_ID, AMOUNT, SYSTEMUSER_ID, TIMESTAMP from BUDGET where null";
	}

	private static String getSQLInsert() {
		return "insert into BUDGET (YEAR, MONTH, WEEK, DEPARTMENT_LINK_ID, AMOUNT, SYSTEMUSER_ID, TIMESTAMP ) values ( "
				+ getParams(7) + " )";
	}

	private static String getSQLUpdate() {
		return "update BUDGET set AMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where YEAR = ? and  MONTH = ? and WEEK = ? and DEPARTMENT_LINK_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from BUDGET where YEAR = ? and  MONTH = ? and WEEK = ? and DEPARTMENT_LINK_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from BUDGET where null for update ";
	}

	public List<BudgetPerYearCustomer> getAllMonthlyBudgetsPerYearCustomer(int year, long customerID, long webUserID)
			throws ServerArchipelException {
		return getAllBudgetsPerYearCustomers(year, customerID, false, 0, 0, webUserID);
	}

	/**
	 * Passing toWeek 12 selects the ranged BudgetPerYearCustomer constructor and keeps month 13
	 * rows, which the plain yearly read with toWeek 0 skips.
	 */
	public List<BudgetPerYearCustomer> getAllBudgetsPerPeriodCustomer(int year, long customerID, long webUserID)
			throws ServerArchipelException {
		return getAllBudgetsPerYearCustomers(year, customerID, false, 0, 12, webUserID);
	}

	public List<BudgetPerYearCustomer> getAllWeeklyBudgetsPerYearCustomer(int year, long customerID, int fromWeek,
			int toWeek, long webUserID) throws ServerArchipelException {
		// The week range goes both into the query's inclusive bounds and into the
		// BudgetPerYearCustomer constructor.
		return getAllBudgetsPerYearCustomers(year, customerID, true, fromWeek, toWeek, webUserID);
	}

	private List<BudgetPerYearCustomer> getAllBudgetsPerYearCustomers(int year, long customerID, boolean weekly,
			int fromWeek, int toWeek, long webUserID) throws ServerArchipelException {

		List<Department> departments = pdWEBUser.getAllDepartmentsForWEBUserAndCustomer(webUserID, customerID);
		// A null or empty user-specific list falls back to the customer's departments; if that is
		// empty too, null is returned.
		if (departments == null || departments.isEmpty()) {
			departments = pdDepartment.getInfoCollection(customerID, true);
		}
		if (departments != null && !departments.isEmpty()) {
			List<BudgetPerYearCustomer> result = new ArrayList<>(departments.size());
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			int i;

			try {
				String sqlStatement = "select MONTH, WEEK, AMOUNT from BUDGET where YEAR = ? and DEPARTMENT_LINK_ID = ? ";

				// Monthly reads take WEEK = 0 rows and weekly reads take MONTH = 0 rows within the
				// week range, matching how updateBudgets writes them.
				if (weekly) {
					sqlStatement += " and MONTH = 0 and WEEK >= ? and WEEK <= ?";
				} else {
					sqlStatement += " and WEEK = 0 ";
				}
				stmt = con.prepareStatement(sqlStatement);

				BudgetPerYearCustomer budgetYC;

				Iterator it = departments.iterator();
				while (it.hasNext()) {
					Department dep = (Department) it.next();
					if (weekly)
						budgetYC = new BudgetPerYearCustomer(dep.getID(), fromWeek, toWeek);
					else {
						if (toWeek != 0)
							budgetYC = new BudgetPerYearCustomer(dep.getID(), fromWeek, toWeek);
						else
							budgetYC = new BudgetPerYearCustomer(dep.getID());
					}
					budgetYC.setYear(year);
					budgetYC.setDepartment(dep);
					// One statement serves every department, so parameters are cleared and rebound
					// on each pass.
					stmt.clearParameters();
					stmt.setInt(1, year);
					stmt.setLong(2, dep.getID());
					if (weekly) {
						stmt.setInt(3, fromWeek);
						stmt.setInt(4, toWeek);
					}
					// The object is added before querying, so a department with no BUDGET rows
					// still appears with its untouched slots.
					result.add(budgetYC);
					rs = stmt.executeQuery();
					while (rs.next()) {
						// Month and week numbers are one-based while slots are zero-based, so
						// month 3 fills slot 2 and month 13, when kept, fills slot 12.
						i = weekly ? rs.getInt(2) : rs.getInt(1);
						// month 13 is skipped for plain yearly (non-period) budgets
						if (!weekly && toWeek == 0 && i == 13)
							continue;
						budgetYC.setBudget(i - 1, rs.getInt(3));
					}
					rs.close();
				}
				return result;
			} catch (Exception e) {
				// If the handler returns instead of throwing, control falls through to return
				// null.
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}

		return null;
	}

	public void updateBudgets(List<BudgetPerYearCustomer> lines, long webUserId) throws ServerArchipelException {

		if (lines == null || lines.isEmpty())
			return;

		Connection con = Transaction.getConnection();
		// One timestamp is taken before the loop, so every row written in this call carries the
		// same value.
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

		PreparedStatement stmtCreate = null;
		PreparedStatement stmtUpdate = null;
		PreparedStatement stmtDelete = null;
		try {
			Locale locale = null;
			WEBUser webUser = new WEBUser(webUserId);
			// The WEBUser is filled by ID before its language is loaded; the locale comes only
			// from that language.
			genericLoadInfo(webUser);
			pdWEBUser.loadLanguagePerWebUser(webUser);
			if (webUser.getLanguage() != null)
				locale = webUser.getLanguage().getLocale();
			// Without a language or locale, the JVM default locale decides how many weeks the year
			// has.
			if (locale == null)
				locale = Locale.getDefault();

			stmtCreate = con.prepareStatement(getSQLInsert());
			stmtUpdate = con.prepareStatement(getSQLUpdate());
			stmtDelete = con.prepareStatement(getSQLDelete());

			Iterator it = lines.iterator();
			while (it.hasNext()) {
				BudgetPerYearCustomer budgetYC = (BudgetPerYearCustomer) it.next();

				// Weekly lines cover every week of the year in that locale; monthly lines cover 13
				// slots when the web array has 13 entries, otherwise 12.
				int length = budgetYC.isWeekly() ? ABSDateUtils.getWeeksInYear(budgetYC.getYear(), locale)
						: (budgetYC.getBudgetWeb().length == 13) ? 13 : 12;

				for (int i = 0; i < length; i++) {

					// For monthly lines slot 12 (month 13) is written on every call regardless of
					// flags; other slots are written only when their flag is set, and the length
					// check skips slots past the flags array, such as a 53rd week.
					if ((!budgetYC.isWeekly() && i == 12)
							|| ((budgetYC.getUpdateFlags().length > i) && budgetYC.isUpdateFlag(i))) {

						int amount;

						// new budget
						try {
							// A monthly slot i is stored as MONTH i+1 with WEEK 0, and a weekly
							// slot as MONTH 0 with WEEK i+1; for example, monthly slot 11 becomes
							// MONTH 12, WEEK 0.
							stmtCreate.setInt(1, budgetYC.getYear());
							stmtCreate.setInt(2, budgetYC.isWeekly() ? 0 : i + 1);
							stmtCreate.setInt(3, budgetYC.isWeekly() ? i + 1 : 0);
							stmtCreate.setLong(4, budgetYC.getDepartment().getID());
							// Month 13 takes its amount from the web array; every other slot uses
							// getBudget.
							amount = (!budgetYC.isWeekly() && i == 12) ? budgetYC.getBudgetWeb()[i].intValue()
									: budgetYC.getBudget(i);
							stmtCreate.setInt(5, amount);
							stmtCreate.setLong(6, this.getSysUserID());
							stmtCreate.setTimestamp(7, timestamp);
							stmtCreate.execute();

						} catch (Exception ex) {
							// budget exists, must be saved with update
							stmtUpdate.setInt(1, (!budgetYC.isWeekly() && i == 12 && budgetYC.getBudgetWeb()[i] != null) ? budgetYC.getBudgetWeb()[i].intValue()
									: budgetYC.getBudget(i));
							// Any insert failure lands in this branch, not only an existing row.
							// When the month 13 web value is null, the insert fails on intValue
							// and the update above uses getBudget(12) instead.
							stmtUpdate.setLong(2, this.getSysUserID());
							stmtUpdate.setTimestamp(3, timestamp);
							stmtUpdate.setInt(4, budgetYC.getYear());
							stmtUpdate.setInt(5, budgetYC.isWeekly() ? 0 : i + 1);
							stmtUpdate.setInt(6, budgetYC.isWeekly() ? i + 1 : 0);
							stmtUpdate.setLong(7, budgetYC.getDepartment().getID());
							stmtUpdate.execute();
						}
					}
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmtCreate, stmtUpdate, stmtDelete);
		}
	}
}
