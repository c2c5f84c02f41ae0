/*
 * Maps DEFAULTWEARERINVPRICE rows to DefaultWearerInvPrice objects, each a price with a start date
 * that belongs to a standard inventory item. The constructor gives the insert, update and delete
 * SQL to the parent class and sets LOAD. create and store fill those statements through the shared
 * createOrStore. getCollection, load and getActualPrice read rows back, and loadAll filters by
 * parent through a SelectionCriteria whose property getDBColumnByProperty resolves to a column
 * name.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.DefaultWearerInvPrice;
import obvatia.bl.garment.StandardInventory;
import obvatia.bl.price.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDefaultWearerInvPrice extends PDPOChild<DefaultWearerInvPrice> {

	public PDDefaultWearerInvPrice() {

		// Column order here fixes the bind order in createOrStore: the insert takes the new id
		// first, while the update takes it last for its where clause.
		super(	
				"insert into DEFAULTWEARERINVPRICE (defaultwearerinv_id, standardinventory_id, startdate, price, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?)",
				"update DEFAULTWEARERINVPRICE set standardinventory_id = ?, startdate = ?, price = ?, systemuser_id = ?, 	timestamp = ? where defaultwearerinv_id = ? ",
				"delete from DEFAULTWEARERINVPRICE where defaultwearerinv_id = ?");
		// LOAD selects the same six columns in the same order as getCollection, so both read by
		// the same positions.
		LOAD = "select defaultwearerinv_id, standardinventory_id, startdate, price, systemuser_id, timestamp from DEFAULTWEARERINVPRICE where defaultwearerinv_id = ? ";

	}

	/**
	 * A WHERE clause is appended, and its variables bound, only when getSQLWhere yields one, so a
	 * null clause selects every row. Each StandardInventory is built from its id alone.
	 */
	@Override
	public List<DefaultWearerInvPrice> getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DefaultWearerInvPrice> list = null;
		try {
			String sqlStatement = 
			"SELECT DEFAULTWEARERINV_ID "
		+",STANDARDINVENTORY_ID"
		+", STARTDATE"
		+",PRICE"
		+", SYSTEMUSER_ID"
		+", TIMESTAMP"
				+ " FROM DEFAULTWEARERINVPRICE";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement += " WHERE " + sqlWhere;
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size only sets the starting capacity; the list still grows to hold every
			// row.
			list = new ArrayList<DefaultWearerInvPrice>(rs.getFetchSize());
			while (rs.next()) {
				// The counter restarts at 1 for each row, so the getters must follow the select's
				// column order.
				int i = 1;
				long id = rs.getLong(i++);
				DefaultWearerInvPrice defaultwearerinvprice = new DefaultWearerInvPrice(id);
				// STANDARDINVENTORY
			long standardInventoryId = rs.getLong(i++);
			defaultwearerinvprice.setStandardInventory(new StandardInventory(standardInventoryId));
			defaultwearerinvprice.setStartDate(rs.getDate(i++));
			defaultwearerinvprice.setPrice(rs.getDouble(i++));
		defaultwearerinvprice.setSystemUserID(rs.getLong(i++));
		defaultwearerinvprice.setTimestamp(rs.getTimestamp(i++));
				list.add(defaultwearerinvprice);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);

		}
		return list;
	}
	

	/**
	 * Fills the given object in place from the row with its id; an empty result raises an
	 * SQLException that reaches the same handler as any other failure.
	 */
	@Override
	public void load(DefaultWearerInvPrice po) throws ServerArchipelException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			int i = 1;
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);
			DefaultWearerInvPrice defaultwearerinvprice = po;
			stmt.setLong(i++, defaultwearerinvprice.getID());

			rs = stmt.executeQuery();
			// Column 1 is defaultwearerinv_id, already known; reading starts at standardinventory_id.
			i = 2;
			if (!rs.next())
				throw new SQLException("", "", 1403);
					// STANDARDINVENTORY
	long standardInventoryId = rs.getLong(i++);
	// getLong gives 0 for SQL NULL, so wasNull is what tells a missing inventory apart from id 0.
	if (rs.wasNull()) {
		defaultwearerinvprice.setStandardInventory(null);
	} else {
		defaultwearerinvprice.setStandardInventory(new StandardInventory(standardInventoryId));
	}
	defaultwearerinvprice.setStartDate(rs.getDate(i++));
	defaultwearerinvprice.setPrice(rs.getDouble(i++));
		defaultwearerinvprice.setSystemUserID(rs.getLong(i++));
		defaultwearerinvprice.setTimestamp(rs.getTimestamp(i++));
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);		}
}

	/**
	 * Binds in the column order of the constructor's SQL. On create, the id from getTableNextID is
	 * bound first and set on po; on update the id is bound last. Example on update: inventory,
	 * start date, price, user and timestamp take indexes 1 to 5 and the id takes 6. Returns the
	 * new id, or 0 on update.
	 */
	private long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;
		DefaultWearerInvPrice defaultwearerinvprice = (DefaultWearerInvPrice) po;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "DEFAULTWEARERINVPRICE");
			stmt.setLong(index++, id);
			po.setID(id);
		}

		// STANDARDINVENTORY
		if (parentID > 0)
			stmt.setLong(index++, parentID);
		else
			if (defaultwearerinvprice.getStandardInventory() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, defaultwearerinvprice.getStandardInventory().getID());
		}
	stmt.setDate(index++, defaultwearerinvprice.getStartDate());
	stmt.setDouble(index++, defaultwearerinvprice.getPrice());
		// SYSTEMUSER
	stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the current time, not the object's value.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation)
			stmt.setLong(index++, po.getID());
		int rows = stmt.executeUpdate();
		// An update matching no row raises an SQLException; insert row counts are not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		return id;
	}
	/**
	 * Reads the parent id from the object's inventory, so the inventory must be set before
	 * calling.
	 */
	@Override
	public long create(PreparedStatement stmt, DefaultWearerInvPrice obj, long sysUserID) throws Exception {
		return create(stmt, obj.getStandardInventory().getID(), obj, sysUserID);
	}
	@Override
	public long create(PreparedStatement stmt, long parentID, DefaultWearerInvPrice obj, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, obj, sysUserID, true);
	}
	@Override
	public void store(PreparedStatement stmt, DefaultWearerInvPrice obj, long sysUserID) throws Exception {
		store(stmt, obj.getStandardInventory().getID(), obj, sysUserID);
	}
	@Override
	public void store(PreparedStatement stmt, long parentID, DefaultWearerInvPrice obj, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, obj, sysUserID, false);
	}
	@Override
	public List<DefaultWearerInvPrice> loadAll(long parentID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("standardinventory_id", 1, parentID, 9);
		return getCollection(sc);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		DefaultWearerInvPrice obj = (DefaultWearerInvPrice) po;
		return obj.getStandardInventory().getID();
	}

	/**
	 * Picks the price in force today: rows of the item starting on or before today, latest first,
	 * keeping only the first. Example: with starts ten days ago, three days ago and next week, the
	 * three-days-ago row is returned; with no started price, null.
	 */
	public IPOPrice getActualPrice(long parentID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = "SELECT DEFAULTWEARERINV_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP"
					+ " FROM "
					+ " DEFAULTWEARERINVPRICE "
					+ " where STANDARDINVENTORY_ID = ? and "
					+ " STARTDATE <= ?"
					+ " ORDER BY STARTDATE DESC ";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, parentID);
			stmt.setDate(i++, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();

			if (rs.next()) {
				i = 1;
				long id = rs.getLong(i++);
				DefaultWearerInvPrice defaultWearerInvPrice = new DefaultWearerInvPrice(id);
				// The inventory id comes from the argument because the query does not select that
				// column.
				defaultWearerInvPrice.setStandardInventory(new StandardInventory(parentID));
				defaultWearerInvPrice.setStartDate(rs.getDate(i++));
				defaultWearerInvPrice.setPrice(rs.getDouble(i++));
				defaultWearerInvPrice.setSystemUserID(rs.getLong(i++));
				defaultWearerInvPrice.setTimestamp(rs.getTimestamp(i++));
				return defaultWearerInvPrice;
			} else
				return null;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);

		}
		return null;
	}

	/**
	 * Only standardinventory_id is known; any other name throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {

		if ("standardinventory_id".equals(property))
			return "STANDARDINVENTORY_ID";
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	
	public void updatePriceForWearerFunctionInvLineandStartDate(double newPrice,double oldprice,Date startDate,long wflID)throws ServerArchipelException
	{
		//NOT YET IMPLEMENTED
	}
}
