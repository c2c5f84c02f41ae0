/*
 * Maps CARTUNIQUEID rows, which attach a primary id and an optional plant to a cart, for the
 * shared persistence framework. Rows are addressed by CART_ID, so a new record takes its key from
 * its linked cart instead of from a generator. The constructor hands the base class the SQL texts
 * that the overridden load, create and store hooks bind in matching order. Two further lookups
 * find a cart by primary id within the session's current plant, and by a unique item id through
 * UNIQUEORPACKCART.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.CartUniqueID;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCartUniqueID extends PersistenceDelegate<CartUniqueID> {

	public PDCartUniqueID() {

		// Each statement's placeholder order is mirrored by the bind order in createOrStore and
		// the read order in loadInfo.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public List<CartUniqueID> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CartUniqueID> al = null;

		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			al = new ArrayList<CartUniqueID>(rs.getFetchSize());
			while (rs.next()) {
				// Column 1 is CART_ID, used as this object's id; reading continues from column 2.
				long id = rs.getLong(1);
				int index = 1;
				long pl;
				index++;

				CartUniqueID cartuniqueid = new CartUniqueID(id);
				// FK
				pl = rs.getLong(index++);
				// PLANT_ID may be null and getLong then returns 0, so wasNull decides between no
				// plant and a Plant with that id.
				if (rs.wasNull())
					cartuniqueid.setPlant(null);
				else
					cartuniqueid.setPlant(new Plant(pl));

				cartuniqueid.setPrimaryID(rs.getString(index++));
				cartuniqueid.setSystemUserID(rs.getLong(index++));
				cartuniqueid.setTimestamp(rs.getTimestamp(index++));

				al.add(cartuniqueid);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/*
	 * Assignment of loaded information to a specific object
	 * 
	 * @param stmt SQL statement
	 * 
	 * @param po Persistent object to assign loaded data
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CartUniqueID po) throws Exception {
		ResultSet rs = null;
		try {
			int index = 1;
			long pl;

			CartUniqueID cartuniqueid = po;
			stmt.setLong(1, cartuniqueid.getID());
			rs = stmt.executeQuery();

			if (!rs.next()) {
				// A missing row is reported with vendor code 1403, as PDCartType does.
				throw new SQLException("", "", 1403);
			}

			index = 2;
			// FK
			pl = rs.getLong(index++);
			if (rs.wasNull())
				cartuniqueid.setPlant(null);
			else
				cartuniqueid.setPlant(new Plant(pl));

			cartuniqueid.setPrimaryID(rs.getString(index++));
			cartuniqueid.setSystemUserID(rs.getLong(index++));
			cartuniqueid.setTimestamp(rs.getTimestamp(index++));

		} finally {
			// Only the result set is closed; the statement stays with the caller.
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * In preparation for the creation and storage of data in base object
	 * 
	 * @param stmt
	 *            SQL statement
	 * @param po
	 *            Persistent object to load
	 * @param sysUserID
	 *            User ID, which updates the data
	 * @param createOperation
	 *            Management of the transaction creation operation (create and store)
	 * @return the cart ID when creating, otherwise 0
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {

		long id = 0L;
		int index = 1;
		CartUniqueID cartuniqueid = (CartUniqueID) po;

		if (createOperation) {
			try {
				// The key is the linked cart's id, so the cart must be set and already have its
				// id; a missing cart surfaces as an SQLException with the msgFail_to_get_nextID
				// text.
				id = cartuniqueid.getCart().getID();
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			cartuniqueid.setID(id);// initialize primary key

			// On insert the cart id is parameter 1 and the plant is 2; on update the plant is 1
			// and the cart id is bound last, as parameter 5.
			stmt.setLong(1, cartuniqueid.getID());
			index++;
		}

		// A null plant is written as SQL NULL typed NUMERIC; the index advances in either case.
		if (cartuniqueid.getPlant() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, cartuniqueid.getPlant().getID());
		index++;

		stmt.setString(index++, cartuniqueid.getPrimaryID());
		stmt.setLong(index++, sysUserID);
		// The stored user and time are the caller's sysUserID and the current server time.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		// update
		if (createOperation == false) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// update
		if (createOperation == false && rows == 0) {
			// An update that matched no row fails with vendor code 1403.
			throw new SQLException("", "", 1403);
		}

		// Returns the cart id on create and 0 on update.
		return id;
	}

	/*
	 * Creating a record from a specific object
	 * 
	 * @param stmt SQL statement
	 * 
	 * @param po Persistent object to create
	 * 
	 * @param sysUserID User ID, which updates the data
	 */
	@Override
	public long create(PreparedStatement stmt, CartUniqueID po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CartUniqueID po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	// SQL statements
	private static String getSQLSelectAll() {
		return "select CART_ID, PLANT_ID, PRIMARYID, SYSTEMUSER_ID, TIMESTAMP from CARTUNIQUEID where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return "select CART_ID, PLANT_ID, PRIMARYID, SYSTEMUSER_ID, TIMESTAMP from CARTUNIQUEID where CART_ID = ?";
	}

	private static String getSQLInsert() {
		return "insert into CARTUNIQUEID (CART_ID, PLANT_ID, PRIMARYID, SYSTEMUSER_ID, TIMESTAMP ) values ( "
				+ getParams(5) + " )";
	}

	private static String getSQLUpdate() {
		return "update CARTUNIQUEID set PLANT_ID = ?, PRIMARYID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where CART_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from CARTUNIQUEID where CART_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from CARTUNIQUEID where CART_ID = ? for update ";
	}

	/**
	 * Retrieving carts information for the identify (uniqueID) , With Plant_id is
	 * taken from Sessionobject of currentplant
	 * 
	 * @param idCode
	 *            is uniqueID
	 * @return cartUniqueID Object Object
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings("deprecation")
	public CartUniqueID getCartUniqueID(String idCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "         select C.CART_ID,\n" + "                C.PLANT_ID,\n"
					+ "                C.STATUS_ID,\n" + "                S.CODE\n"
					+ "           from CARTUNIQUEID CUID\n" + "           join CART C\n"
					+ "             on C.CART_ID = CUID.CART_ID\n" + "           join STATUS S\n"
					+ "             on S.STATUS_ID = C.STATUS_ID\n" + "          where CUID.PRIMARYID = ?\n"
					+ "            and CUID.PLANT_ID = ?\n";

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, idCode);
			// The plant comes from the session, so the same primary id can resolve to different
			// carts in different plants; only the first matching row is used.
			stmt.setLong(index, getSession().getCurrentPlantID());
			rs = stmt.executeQuery();

			// No match yields null, not an exception.
			if (!rs.next())
				return null;

			index = 1;
			// The cart gets id, plant, status id and status code, while the CartUniqueID itself
			// gets no id; its plant is taken from the session, which the WHERE clause already
			// matched against CUID.PLANT_ID.
			CartUniqueID cartUniqueID = new CartUniqueID();
			Cart cart = new Cart(rs.getLong(index++));// F1
			cart.setPlant(new Plant(rs.getLong(index++)));// F2
			cart.setStatus(new Status(rs.getLong(index++)));// F3
			cart.getStatus().setCode(rs.getString(index));// F4

			cartUniqueID.setCart(cart);
			cartUniqueID.setPlant(new Plant(getSession().getCurrentPlantID()));
			cartUniqueID.setPrimaryID(idCode);
			return cartUniqueID;

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	public CartUniqueID getCartForAlreadyLoadedORPack(long uniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The inner join on CARTUNIQUEID means an item whose cart has no unique id gives no
			// row, and so null.
			String sqlStatement = "    " + " select C.CARTNUMBER, CUID.PRIMARYID\n" + "       from CART C\n"
					+ "       join UNIQUEORPACKCART UOPC\n" + "         on UOPC.CART_ID = C.CART_ID\n"
					+ "       join CARTUNIQUEID CUID\n" + "         on CUID.CART_ID = C.CART_ID\n"
					+ "      where UOPC.UNIQUEITEM_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			// Only the cart number and primary id are filled; neither the cart nor the
			// CartUniqueID gets an id, and only the first row is used.
			int index = 1;
			CartUniqueID cartUniqueID = new CartUniqueID();
			cartUniqueID.setCart(new Cart());
			cartUniqueID.getCart().setCartNumber(rs.getInt(index++));
			cartUniqueID.setPrimaryID(rs.getString(index));

			return cartUniqueID;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

}
