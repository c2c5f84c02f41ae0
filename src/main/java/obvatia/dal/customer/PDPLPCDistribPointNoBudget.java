/*
 * Reads and writes rows of PLPCDISTRIBPOINTNOBUDGET, each marking one product-list-per-customer
 * entry as out of budget at one distribution point, keyed by the pair of their IDs. The
 * constructor hands the insert, update and delete SQL to PDPOChild; create and store only bind
 * parameters on a statement they are given, while loadAll and load prepare their own selects.
 * getPLPCBudgetProducts lists or counts a customer's active budget products with an in-budget flag
 * for one distribution point, and updatePLPCBudgetProducts turns edited flags back into inserts
 * and deletes. Every method uses the connection from Transaction and closes only its own
 * statements and result sets.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOBudgetProductsPerConsPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPLPCDistribPointNoBudget extends PDPOChild<PLPCDistribPointNoBudget> {

	/**
	 * The placeholder order of the insert and update strings built here must match the binding
	 * order in createOrStore.
	 */
	public PDPLPCDistribPointNoBudget() {
		// must call super constructor with sql statements
		super(PDPLPCDistribPointNoBudget.getSQLInsert(), PDPLPCDistribPointNoBudget.getSQLUpdate(),
				PDPLPCDistribPointNoBudget.getSQLDelete());
	}

	/**
	 * Returns the rows of one product list; each entry gets new ProductListPerCustomer and
	 * DistributionPoint objects holding only the IDs read, in the select's column order.
	 */
	@Override
	public ArrayList<PLPCDistribPointNoBudget> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<PLPCDistribPointNoBudget> al = null;
		try {
			// get loadAll prepared Statement
			String loadAll = PDPLPCDistribPointNoBudget.getSQLSelectAll();
			stmtLoadAll = con.prepareStatement(loadAll);
			// reset table index
			int index = 1;
			// set parent's id
			stmtLoadAll.setLong(index, parentID);
			// increment table index
			index++;
			// execute query
			rs = stmtLoadAll.executeQuery();
			// create ArrayList
			al = new ArrayList<PLPCDistribPointNoBudget>();
			// read records
			while (rs.next()) {
				// create new item of ArrayList
				PLPCDistribPointNoBudget plpcdistribpointnobudget = new PLPCDistribPointNoBudget();
				// reset table index
				index = 1;
				// ID
				plpcdistribpointnobudget.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(index++)));
				// special columns
				plpcdistribpointnobudget.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				// System user id
				plpcdistribpointnobudget.setSystemUserID(rs.getLong(index++));
				// timestamp
				plpcdistribpointnobudget.setTimestamp(rs.getTimestamp(index++));
				// add item to ArrayList
				al.add(plpcdistribpointnobudget);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// close resources, (closing Connection is handled by app)
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}

	/**
	 * Looks up one row by the key pair already set on the passed object and overwrites its fields
	 * in place; nothing is returned.
	 */
	@Override
	public void load(PLPCDistribPointNoBudget plpcdistribpointnobudget) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// prepare statement
			String sql = PDPLPCDistribPointNoBudget.getSQLSelectOneRecord();
			stmt = con.prepareStatement(sql);
			// reset table index
			int index = 1;
			// set object's fields to be passed as parameters
			// field productListPerCustomer
			stmt.setLong(index, plpcdistribpointnobudget.getProductListPerCustomer().getID());
			// increment table index
			index++;
			// field distributionPoint
			stmt.setLong(index, plpcdistribpointnobudget.getDistributionPoint().getID());
			// increment table index
			index++;
			// execute query
			rs = stmt.executeQuery();
			// A missing row is raised as an SQLException with vendor code 1403 and goes to
			// ExceptionHandlerServer like any other failure.
			if (rs.next()) {
				// reset table index
				index = 1;
				// productListPerCustomer ID
				plpcdistribpointnobudget.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(index++)));
				// special columns
				plpcdistribpointnobudget.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				// System user id
				plpcdistribpointnobudget.setSystemUserID(rs.getLong(index++));
				// timestamp
				plpcdistribpointnobudget.setTimestamp(rs.getTimestamp(index++));
			} else {
				// Row is not found: throw exception
				throw new SQLException("", "", 1403);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// close resources, (closing Connection is handled by app)
			try {
				// Closing is wrapped on its own so a failure while closing goes through the same
				// handler instead of escaping the finally block.
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Binds parameters for either the insert or the update, whose placeholder orders differ:
	 * insert is (product list ID, distribution point ID, user, timestamp), update is (user,
	 * timestamp, product list ID, distribution point ID), so the key goes before or after the
	 * shared columns. The insert takes the product list ID from parentID, the update from the
	 * object. The timestamp is always the server's current local time, not a value from the
	 * object.
	 */
	private long createOrStore(PreparedStatement stmt, long parentID, PLPCDistribPointNoBudget plpcdistribpointnobudget,
			long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		// reset table index
		int index = 1;
		if (createOperation) {
			// parent id
			stmt.setLong(index, parentID);
			// increment table index
			index++;
			// distribution point id
			stmt.setLong(index, plpcdistribpointnobudget.getDistributionPoint().getID());
			index++;
		}
		// System user id
		stmt.setLong(index, sysUserID);
		index++;
		// timestamp
		stmt.setTimestamp(index, java.sql.Timestamp.valueOf(LocalDateTime.now()));
		// increment table index
		index++;
		if (!createOperation) {
			// ID
			stmt.setLong(index, plpcdistribpointnobudget.getProductListPerCustomer().getID());
			// increment table index
			index++;
			// special column
			stmt.setLong(index, plpcdistribpointnobudget.getDistributionPoint().getID());
			// increment table index
			index++;
		}
		// execute update and related validations
		int rows = stmt.executeUpdate();
		// Only the update checks the row count: zero rows means the key pair does not exist,
		// reported with code 1403 as in load.
		if (!createOperation) {
			if (rows == 0) {
				throw new SQLException("", "", 1403);
			}
		}
		// id is never assigned, so create always returns 0.
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, PLPCDistribPointNoBudget plpcdistribpointnobudget,
			long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, plpcdistribpointnobudget, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, PLPCDistribPointNoBudget plpcdistribpointnobudget,
			long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, plpcdistribpointnobudget, sysUserID, false);
	}

	/**
	 * The parent is the product-list-per-customer entry; the cast fails with ClassCastException
	 * for any other PersistentObject type.
	 */
	@Override
	public long getParentID(PersistentObject po) {
		PLPCDistribPointNoBudget plpcdistribpointnobudget = (PLPCDistribPointNoBudget) po;
		return plpcdistribpointnobudget.getProductListPerCustomer().getID();
	}

	private static String getSQLSelectAll() {
		return " select PRODUCTLISTPERCUSTOMER_ID" + ", DISTRIBUTIONPOINT_ID" + ", SYSTEMUSER_ID" +
				", TIMESTAMP " + " from PLPCDISTRIBPOINTNOBUDGET " + " where PRODUCTLISTPERCUSTOMER_ID = ?";
	}

	private static String getSQLSelectOneRecord() {
		return " select PRODUCTLISTPERCUSTOMER_ID" + ", DISTRIBUTIONPOINT_ID" + ", SYSTEMUSER_ID"
				+ ", TIMESTAMP " + " from PLPCDISTRIBPOINTNOBUDGET "
				+ " where PRODUCTLISTPERCUSTOMER_ID = ? and DISTRIBUTIONPOINT_ID = ?";
	}

	private static String getSQLInsert() {
		return " insert into PLPCDISTRIBPOINTNOBUDGET " + " (PRODUCTLISTPERCUSTOMER_ID" + ", DISTRIBUTIONPOINT_ID"
				+ ", SYSTEMUSER_ID"
				+ ", TIMESTAMP )" + " values ( " + getParams(4) + " )";
	}

	/**
	 * Only SYSTEMUSER_ID and TIMESTAMP change; the key columns sit in the WHERE clause, which is
	 * why store binds them last.
	 */
	private static String getSQLUpdate() {
		return " update PLPCDISTRIBPOINTNOBUDGET " + " set SYSTEMUSER_ID = ?"
				+ ", TIMESTAMP = ?" + " where PRODUCTLISTPERCUSTOMER_ID = ? and DISTRIBUTIONPOINT_ID = ?";
	}

	private static String getSQLDelete() {
		return " delete from PLPCDISTRIBPOINTNOBUDGET where PRODUCTLISTPERCUSTOMER_ID = ? and DISTRIBUTIONPOINT_ID = ?";
	}

	/**
	 * Returns either a one-element list holding the count, or one DTOBudgetProductsPerConsPoint
	 * per matching entry. Entries match when budget usage is 2, they belong to the customer, their
	 * inactive date is after today, and no nobudgetdepartment row links their budget definition to
	 * the department. The left outer joins keep entries that have no budget definition or unit,
	 * with those columns left null.
	 */
	public List getPLPCBudgetProducts(long customerID, long distributionPointID, long departmentID, boolean countOnly)
			throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The select list holds five placeholders: three language IDs, the distribution point ID,
		// then a fourth language ID; its column order fixes the read order below.
		String sqlColumns = "select plpc.productlistpercustomer_id, "
				+ "       p.code, "
				+ "       (select description "
				+ "          from product_desc pd "
				+ "         where pd.product_id = plpc.product_id "
				+ "           and pd.language_id = ?), "
				+ "       s.code, "
				+ "       (select description "
				+ "          from sizedefinition_desc sd "
				+ "         where sd.sizedefinition_id = plpc.sizedefinition_id "
				+ "           and sd.language_id = ?), "
				+ "       fm.code, "
				+ "       (select description "
				+ "          from finishingmethod_desc fd "
				+ "         where fd.finishingmethod_id = plpc.finishingmethod_id "
				+ "           and fd.language_id = ?), "
				+ "       plpc.budgetusage, "
				+ "       cbd.code, "
				+ "       cbd.description, "
				+ "       (select 1 "
				+ "          from plpcdistribpointnobudget nb "
				+ "         where nb.productlistpercustomer_id = plpc.productlistpercustomer_id "
				+ "           and nb.distributionpoint_id = ?), "
				+ "       plpc.dateactive, "
				+ "       plpc.dateinactive, "
				+ "       cbd.budgettype, "
				+ "       cbd.startdate, "
				+ "       cbd.enddate, "
				+ "       bu.code, "
				+ "       (select description "
				+ "          from budgetunit_desc bud "
				+ "         where bud.budgetunit_id = bu.budgetunit_id "
				+ "           and bud.language_id = ?) ";
		String sqlStatement = " " +
				" from productlistpercustomer plpc " +
				// Get join with Customer Budget definition information
				"  left outer join (customerbudgetdefinition cbd " +
				// Get join with Budget Unit information
				"  left outer join budgetunit bu " + "    on cbd.budgetunit_id = bu.budgetunit_id) "
				+ "on plpc.customerbudgetdefinition_id = cbd.customerbudgetdefinition_id, product p, "
				+ "sizedefinition s, finishingmethod fm "
				// Get parameter conditions
				+ " where plpc.product_id = p.product_id " + "   and plpc.sizedefinition_id = s.sizedefinition_id "
				+ "   and plpc.finishingmethod_id = fm.finishingmethod_id "
				+ "   and plpc.budgetusage = ? " + "   and plpc.customer_id = ? " + "\t\tand plpc.dateinactive > ? "
				+ "\t\tand not exists (select 1 " + "          from nobudgetdepartment nbd "
				+ "         where nbd.customerbudgetdefinition_id = "
				+ "               plpc.customerbudgetdefinition_id " + "           and nbd.department_id = ?)";
		// The count form keeps only the FROM/WHERE part, which has four placeholders instead of
		// nine, so the first five bindings are skipped below.
		if (countOnly) {
			sqlStatement = "select count(1) " + sqlStatement;
		} else {
			// normal condition
			sqlStatement = sqlColumns + sqlStatement;
		}
		List result = new ArrayList();
		try {
			// prepare statement
			stmt = conn.prepareStatement(sqlStatement);
			// reset table index
			int index = 1;
			if (!countOnly) {
				// language to be used to evaluate specific columns
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
				// The distribution point ID only feeds the in-budget subquery in the select list,
				// so counting does not depend on it.
				stmt.setLong(index++, distributionPointID);
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			}
			// budget usage
			stmt.setInt(index++, 2);
			// Today is taken from the server clock as a java.sql.Date; entries whose inactive date
			// is not after it are left out.
			stmt.setLong(index++, customerID);
			// Today
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setLong(index++, departmentID);
			// execute query
			rs = stmt.executeQuery();
			DTOBudgetProductsPerConsPoint dto = null;
			while (rs.next()) {
				// A count query yields a single row, so the first row's value is added as an
				// Integer and returned at once.
				if (countOnly) {
					// just count return form this method
					// (close resources is done in finally clause)
					result.add(rs.getInt(1));
					return result;
				}
				// reset table index
				index = 1;
				dto = new DTOBudgetProductsPerConsPoint(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDesc(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDesc(rs.getString(index++));
				dto.setFinishingMethodCode(rs.getString(index++));
				dto.setFinishingMethodDesc(rs.getString(index++));
				dto.setBudgetUsage(rs.getInt(index++));
				dto.setCustomerBudgetDefinitionCode(rs.getString(index++));
				dto.setCustomerBudgetDefinitionDesc(rs.getString(index++));
				// Função não rs.getBoolean(), pois se valor do resultSet = 0 retorna se erroneamente false
				rs.getInt(index++);
				// The subquery yields 1 when a no-budget row exists for this entry and
				// distribution point, else NULL; so wasNull() is true, and the entry counts as in
				// budget, exactly when no such row exists.
				dto.setInBudget(rs.wasNull());
				dto.setPlpcDateActive(rs.getDate(index++));
				dto.setPlpcDateInactive(rs.getDate(index++));
				dto.setCustomerBudgetType(rs.getInt(index++));
				dto.setCustomerBudgetStartDate(rs.getDate(index++));
				dto.setCustomerBudgetEndDate(rs.getDate(index++));
				dto.setCustomerBudgetUnitCode(rs.getString(index++));
				dto.setCustomerBudgetUnitDesc(rs.getString(index++));
				result.add(dto);
			}
		} catch (SQLException sqle) {
			// Only SQLException goes to the handler; a runtime exception, for example from
			// getSession(), leaves the method directly.
			ExceptionHandlerServer.handle(sqle);
		} finally {
			// close resources, (closing Connection is handled by app)
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Applies edited in-budget flags for one distribution point: an entry flagged out of budget
	 * gets a no-budget row inserted, one flagged in budget has its row deleted. The DTO's ID is
	 * the product-list-per-customer ID, as read in getPLPCBudgetProducts. A null or empty list
	 * returns before any statement is prepared.
	 */
	public void updatePLPCBudgetProducts(long distributionPointID, List<DTOBudgetProductsPerConsPoint> updatedBudgetProducts)
			throws ServerArchipelException {
		if (updatedBudgetProducts == null || updatedBudgetProducts.isEmpty()) {
			return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtDelete = null;
		try {
			// get update prepared Statements
			stmtCreate = con.prepareStatement(CREATE);
			stmtDelete = con.prepareStatement(REMOVE);
			// read result from user
			Iterator<DTOBudgetProductsPerConsPoint> it = updatedBudgetProducts.iterator();
			while (it.hasNext()) {
				// reset table index
				int index = 1;
				DTOBudgetProductsPerConsPoint bp = it.next();
				// Deleting a row that is already absent affects zero rows and raises nothing, so
				// entries that were in budget before can be passed through unchanged.
				if (!bp.isInBudget()) {
					// parent id
					stmtCreate.setLong(index, bp.getID());
					// increment table index
					index++;
					// distribution point id
					stmtCreate.setLong(index, distributionPointID);
					index++;
					// System user id
					stmtCreate.setLong(index, this.getSysUserID());
					index++;
					// timestamp
					stmtCreate.setTimestamp(index, java.sql.Timestamp.valueOf(LocalDateTime.now()));
					// execute update; an existing row (a unique-key error) is skipped so the
					// remaining products are still processed
					try {
						stmtCreate.executeUpdate();
					} catch (SQLException dup) {
						// Errors that isNotLoggableException rejects are rethrown to the outer
						// catch, which ends the loop.
						if (!isNotLoggableException(dup)) {
							throw dup;
						}
					}
				} else {
					// delete
					stmtDelete.setLong(1, bp.getID());
					stmtDelete.setLong(2, distributionPointID);
					stmtDelete.executeUpdate();
				}
			}
		} catch (SQLException sqle) {
			// error codes 1 and -1 are ignored
			if ((sqle.getErrorCode() != 1) && (sqle.getErrorCode() != -1)) {
				// A code of 1 or -1 is dropped without handling, but it still ends the loop, so
				// entries after the failing one are not processed.
				ExceptionHandlerServer.handle(sqle);
			}
		} finally {
			// close resources, (closing Connection is handled by app)
			DbUtils.close(stmtCreate, stmtDelete);
		}
	}
}
