/*
 * Maps DEFAULTWEARERPRICE rows to DefaultWearerPrice objects, each a price with a start date that
 * belongs to a wearer function. The constructor gives the insert, update and delete SQL to the
 * parent class and sets LOAD; the create and store methods bind those statements directly, each
 * following the column order of its SQL. getCollection, load and getActualPrice read rows back,
 * and loadAll filters by wearer function through a SelectionCriteria.
 * updatePriceForWearerFunctionandStartDate rewrites matching prices with its own statement. Every
 * method takes its connection from Transaction.getConnection.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.WearerFunction;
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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDefaultWearerPrice extends PDPOChild<DefaultWearerPrice> {

	public PDDefaultWearerPrice() {

		// The insert binds the new id first; the update binds it last, after the five value
		// columns.
		super(	
				"insert into DEFAULTWEARERPRICE (defaultwearerprice_id, wearerfunction_id, startdate, price, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?)",
				"update DEFAULTWEARERPRICE set wearerfunction_id = ?, startdate = ?, price = ?, systemuser_id = ?,  	timestamp = ? where defaultwearerprice_id = ? ",
				"delete from DEFAULTWEARERPRICE where defaultwearerprice_id = ? ");
		LOAD = "select defaultwearerprice_id, wearerfunction_id, startdate, price, systemuser_id, timestamp from DEFAULTWEARERPRICE where defaultwearerprice_id = ? ";

	}

	/**
	 * A WHERE clause is appended, and its variables bound, only when getSQLWhere yields one. Each
	 * WearerFunction holds only its id, and getLong turns a NULL wearerfunction_id into 0.
	 */
	@Override
	public List<DefaultWearerPrice> getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DefaultWearerPrice> list = null;
		try {
			String sqlStatement = 
			"SELECT DEFAULTWEARERPRICE_ID"
		+", WEARERFUNCTION_ID"
		+", STARTDATE"
		+", PRICE"
		+", SYSTEMUSER_ID"
		+", TIMESTAMP"
				+ " FROM DEFAULTWEARERPRICE";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement += " WHERE " + sqlWhere;
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			list = new ArrayList<DefaultWearerPrice>(rs.getFetchSize());
			while (rs.next()) {
				int i = 1;
				long id = rs.getLong(i++);
				DefaultWearerPrice defaultwearerprice = new DefaultWearerPrice(id);
				// WEARERFUNCTION
			long wearerFunctionId = rs.getLong(i++);
			defaultwearerprice.setWearerFunction(new WearerFunction(wearerFunctionId));
			defaultwearerprice.setStartDate(rs.getDate(i++));
			defaultwearerprice.setPrice(rs.getDouble(i++));
		defaultwearerprice.setSystemUserID(rs.getLong(i++));
		defaultwearerprice.setTimestamp(rs.getTimestamp(i++));
				list.add(defaultwearerprice);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);

		}
		return list;
	}
	

	/**
	 * Fills obj in place from the row with its id, reading from column 2 since column 1 is the id
	 * already bound. An empty result raises an SQLException; a failure while closing goes to the
	 * same handler.
	 */
	@Override
	public void load(DefaultWearerPrice obj) throws ServerArchipelException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			int i = 1;
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);
			DefaultWearerPrice defaultwearerprice = obj;
			stmt.setLong(i++, defaultwearerprice.getID());

			rs = stmt.executeQuery();
			i = 2;
			if (!rs.next())
				throw new SQLException("", "", 1403);
					// WEARERFUNCTION
	long wearerFunctionId = rs.getLong(i++);
	// Unlike the inventory price loader, there is no wasNull check here, so the function is always
	// created.
	defaultwearerprice.setWearerFunction(new WearerFunction(wearerFunctionId));
	defaultwearerprice.setStartDate(rs.getDate(i++));
	defaultwearerprice.setPrice(rs.getDouble(i++));
		defaultwearerprice.setSystemUserID(rs.getLong(i++));
		defaultwearerprice.setTimestamp(rs.getTimestamp(i++));
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
}

	/**
	 * Takes the parent from the object's wearer function, which must be set. Indexes 1 to 6 follow
	 * the insert columns, and the id from getTableNextID is written to obj before the insert runs,
	 * so obj keeps it even if execute fails.
	 */
	@Override
	public long create(PreparedStatement stmt, DefaultWearerPrice obj, long sysUserID) throws Exception {
		long id = 0;
		DefaultWearerPrice defaultwearerprice = obj;
		id = getTableNextID(Transaction.getConnection(), "DEFAULTWEARERPRICE");
		stmt.setLong(1, id);
		obj.setID(id);

		stmt.setLong(2, defaultwearerprice.getWearerFunction().getID());
	stmt.setDate(3, defaultwearerprice.getStartDate());
	stmt.setDouble(4, defaultwearerprice.getPrice());
		stmt.setLong(5, sysUserID);
		// The stored timestamp is the current time, not the object's value.
		stmt.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
		
		stmt.execute();
		return id;
	}

	/**
	 * Same binding as the other create, but with the given parentID; a failure in getTableNextID
	 * is wrapped in an SQLException with a message from the resource bundle.
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, DefaultWearerPrice obj, long sysUserID) throws SQLException {
		long id = 0;
		DefaultWearerPrice defaultwearerprice = obj;
		try {
			id = getTableNextID(Transaction.getConnection(), "DEFAULTWEARERPRICE");
		} catch (Exception ex) {
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
		}
		stmt.setLong(1, id);
		obj.setID(id);

		stmt.setLong(2, parentID);
		stmt.setDate(3, defaultwearerprice.getStartDate());
		stmt.setDouble(4, defaultwearerprice.getPrice());
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, java.sql.Timestamp.valueOf(LocalDateTime.now()));
		
		stmt.execute();		

		return id;
	}
	@Override
	public void store(PreparedStatement stmt, DefaultWearerPrice obj, long sysUserID) throws Exception {
		store(stmt, obj.getWearerFunction().getID(), obj, sysUserID);
	}
	/**
	 * Binds the five value columns at 1 to 5 and the id at 6 for the where clause, matching the
	 * update text.
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID, DefaultWearerPrice obj, long sysUserID) throws SQLException {
		DefaultWearerPrice defaultwearerprice = obj;
		int i = 1;

		stmt.setLong(i++, parentID);
		stmt.setDate(i++, defaultwearerprice.getStartDate());
		stmt.setDouble(i++, defaultwearerprice.getPrice());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(i++, obj.getID());


		int rows = stmt.executeUpdate();
		// An update matching no row raises an SQLException.
		if (rows == 0)
			throw new SQLException("", "", 1403);
	}
	/**
	 * Returns every price of one wearer function by filtering getCollection on wearerfunction_id,
	 * the name getDBColumnByProperty maps to its column.
	 */
	@Override
	public List<DefaultWearerPrice> loadAll(long wearerFunctionID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("wearerfunction_id", 1, wearerFunctionID, 9);
		return getCollection(sc);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		DefaultWearerPrice obj = (DefaultWearerPrice) po;
		return obj.getWearerFunction().getID();
	}
	
	public IPOPrice getActualPrice(long parentID) throws ServerArchipelException {
		// Uses today's date as the reference.
		return getActualPrice(parentID, Date.valueOf(LocalDate.now()));			
	}
		
	/**
	 * Returns the price in force on date: the first row of the wearer function when rows starting
	 * on or before date are ordered latest first. Example: with starts twenty and five days before
	 * date and one two days after it, the five-days-before row is returned; if only the later one
	 * exists, null.
	 */
	public IPOPrice getActualPrice(long parentID,Date date) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = "SELECT DEFAULTWEARERPRICE_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP"
					+ " FROM "
					+ " DEFAULTWEARERPRICE "
					+ " where WEARERFUNCTION_ID = ? and "
					+ " STARTDATE <= ?"
					+ " ORDER BY STARTDATE DESC ";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, parentID);
			stmt.setDate(i++, date);
			rs = stmt.executeQuery();

			if (rs.next()) {
				i = 1;
				long id = rs.getLong(i++);
				DefaultWearerPrice defaultWearerPrice = new DefaultWearerPrice(id);
				// The function id comes from the argument because the query does not select that
				// column.
				defaultWearerPrice.setWearerFunction(new WearerFunction(parentID));
				defaultWearerPrice.setStartDate(rs.getDate(i++));
				defaultWearerPrice.setPrice(rs.getDouble(i++));
				defaultWearerPrice.setSystemUserID(rs.getLong(i++));
				defaultWearerPrice.setTimestamp(rs.getTimestamp(i++));
				return defaultWearerPrice;
			} else
				return null;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);

		}
		// Reached only when the handler returns after an exception.
		return null;
	}

	@Override
	public String getDBColumnByProperty(String property) {

		// Only wearerfunction_id is known; any other name throws IllegalArgumentException.
		if ("wearerfunction_id".equals(property))
			return "WEARERFUNCTION_ID";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Sets newPrice on each row of wearer function wfID whose price equals oldPrice and whose
	 * start date equals startDate. Any number of rows may match, none included, and the count is
	 * not checked. Because the old price is matched by equality, it must equal the stored value.
	 */
	public void updatePriceForWearerFunctionandStartDate(double newPrice,double oldPrice,Date startDate,long wfID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			String sqlString = "update DEFAULTWEARERPRICE WP\r\n" + 
					"set WP.PRICE = ? \n" + 
					"where WP.PRICE = ? \n" + 
					" and WP.STARTDATE = ? \n" + 
					" and WP.WEARERFUNCTION_ID = ?";
			stmt = con.prepareStatement(sqlString);
			stmt.setDouble(1,newPrice);
			stmt.setDouble(2,oldPrice);
			stmt.setDate(3,startDate);
			stmt.setLong(4,wfID);
			stmt.executeUpdate();
		}
		catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		}
		finally
		{
		DbUtils.close(stmt);
		}
	}
}
