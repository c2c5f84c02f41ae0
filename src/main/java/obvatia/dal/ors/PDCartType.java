/*
 * Maps CARTTYPE rows to CartType objects for the shared persistence framework. The constructor
 * hands the base class its insert, update, delete, single-row select and lock statements, and the
 * overridden hooks bind or read columns in the order those statements list them. Per-language
 * descriptions are kept apart and go through the injected DescriptionObjectPDHelper, which
 * postConstruct binds to CARTTYPE_DESC. Extra queries list the carts of one type with plant and
 * status data, and fill combo boxes with descriptions in the session language.
 */
package obvatia.dal.ors;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.ors.CartType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOCarts;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDCartType extends PersistenceDelegate<CartType> {

	/**
	 * Reads and writes each cart type's per-language descriptions, keyed by CARTTYPE_ID; assigned
	 * once in the constructor.
	 */
	private final DescriptionObjectPDHelper pdDescr;

	@Autowired
	public PDCartType(DescriptionObjectPDHelper pdDescriptionObject) {
		pdDescr = pdDescriptionObject;

		// The base class runs these statements through the hooks below, and each hook's bind or
		// read order must match the column order written here, so a column change has to be made
		// in both places.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@PostConstruct
	public void postConstruct() {
		// Binds the helper to the CARTTYPE_DESC table; the loadDescriptions and storeDescriptions
		// calls below rely on this having run.
		pdDescr.initialize("CARTTYPE_DESC");
	}

	@Override
	public List<CartType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CartType> al = null;

		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);

			// The base query ends in "where 0=0", so criteria can be joined with a plain AND; with
			// no criteria nothing is appended and nothing is bound.
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			al = new ArrayList<CartType>(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				// Column 1 was already read as the id, so reading starts at column 2 (CODE) and
				// follows the select list up to TIMESTAMP at column 8.
				int index = 1;
				index++;

				CartType cartType = new CartType(id);

				cartType.setCode(rs.getString(index++));
				cartType.setFactoryDescription(rs.getString(index++));
				// ACTIVE is stored as "Y" or "N"; any other value, or null, reads as inactive.
				cartType.setActive("Y".equals(rs.getString(index++)));
				cartType.setMaxVolume(rs.getInt(index++));
				cartType.setCategory(rs.getInt(index++));
				cartType.setSystemUserID(rs.getLong(index++));
				cartType.setTimestamp(rs.getTimestamp(index++));
				// multilingual descriptions
				cartType.setAllDescriptions(pdDescr.loadDescriptions(id));

				al.add(cartType);
			}
		} catch (Exception e) {
			// Any failure, including one from the description helper, goes to
			// ExceptionHandlerServer; if that returns, al is returned as it stands, which is null
			// when the failure came before the query ran.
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
	public void loadInfo(PreparedStatement stmt, CartType po) throws Exception {
		int index = 1;

		CartType cartType = po;
		ResultSet rs = null;

		try {
			stmt.setLong(1, cartType.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is reported as an SQLException with vendor code 1403 instead of
				// leaving the object unfilled.
				throw new SQLException("", "", 1403);
			}

			index = 2;
			cartType.setCode(rs.getString(index++));
			cartType.setFactoryDescription(rs.getString(index++));
			cartType.setActive("Y".equals(rs.getString(index++)));
			cartType.setMaxVolume(rs.getInt(index++));
			cartType.setCategory(rs.getInt(index++));
			cartType.setSystemUserID(rs.getLong(index++));
			cartType.setTimestamp(rs.getTimestamp(index++));
			// multilingual descriptions
			cartType.setAllDescriptions(pdDescr.loadDescriptions(cartType.getID()));

		} finally {
			// Only the result set is closed; the statement stays with the caller.
			DbUtils.close(rs);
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
	 * @return the new ID when creating, otherwise 0
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {

		long id = 0L;
		int index = 1;
		CartType cartType = (CartType) po;

		if (createOperation) {
			try {
				// The key is taken from the table-id generator for CARTTYPE before the insert; a
				// failure there is rethrown as an SQLException carrying the msgFail_to_get_nextID
				// text.
				id = getTableNextID(Transaction.getConnection(), "CARTTYPE");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			cartType.setID(id);// initialize primary key

			// On insert the id is parameter 1 and the data columns shift to 2 through 8; on update
			// they start at 1 and the id is bound last, as parameter 8.
			stmt.setLong(1, cartType.getID());
			index++;
		}
		stmt.setString(index++, cartType.getCode());
		stmt.setString(index++, cartType.getFactoryDescription());
		stmt.setString(index++, cartType.isActive() ? "Y" : "N");
		stmt.setInt(index++, cartType.getMaxVolume());
		stmt.setInt(index++, cartType.getCategory());
		// The audit columns take the caller's sysUserID and the current server time, not the
		// values held in the object.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		// update
		if (createOperation == false) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// update
		if (createOperation == false && rows == 0) {
			// An update that matched no row fails with vendor code 1403, the same code loadInfo
			// uses for a missing row.
			throw new SQLException("", "", 1403);
		}

		// multilingual descriptions
		if (createOperation)// creating
		{
			// Descriptions are stored after the main row, under the new id when creating and under
			// the object's existing id when updating.
			pdDescr.storeDescriptions(id, sysUserID, cartType.getAllDescriptions());
		} else {
			pdDescr.storeDescriptions(cartType.getID(), sysUserID, cartType.getAllDescriptions());
		}

		// Returns 0 for an update, since id is only assigned in the create branch.
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, CartType po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	/*
	 * Storing data from a specific object
	 * 
	 * @param stmt SQL statement
	 * 
	 * @param po Persistent object to store
	 * 
	 * @param sysUserID User ID, which updates the data
	 */
	@Override
	public void store(PreparedStatement stmt, CartType po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	// SQL statements
	private static String getSQLSelectAll() {
		return "select CARTTYPE_ID, CODE, FACTORYDESCRIPTION, ACTIVE, MAXVOLUME, CATEGORY, SYSTEMUSER_ID, TIMESTAMP from CARTTYPE where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return "select CARTTYPE_ID, CODE, FACTORYDESCRIPTION, ACTIVE, MAXVOLUME, CATEGORY,  SYSTEMUSER_ID, TIMESTAMP from CARTTYPE where CARTTYPE_ID = ?";
	}

	private static String getSQLInsert() {
		// getParams(8) supplies one placeholder per listed column, so the count must follow the
		// column list.
		return "insert into CARTTYPE (CARTTYPE_ID, CODE, FACTORYDESCRIPTION, ACTIVE,  MAXVOLUME, CATEGORY ,SYSTEMUSER_ID, TIMESTAMP ) values ( "
				+ getParams(8) + " )";
	}

	private static String getSQLUpdate() {
		return "update CARTTYPE set CODE = ?, FACTORYDESCRIPTION = ?, ACTIVE = ?,  MAXVOLUME = ?, CATEGORY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where CARTTYPE_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from CARTTYPE where CARTTYPE_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from CARTTYPE where CARTTYPE_ID = ? for update ";
	}

	@Override
	public String getDBColumnByProperty(String propertyName) {
		// Names are matched exactly and case-sensitively: "description" maps to
		// FACTORYDESCRIPTION, not to the multilingual descriptions, and any other name, such as
		// "maxVolume", throws IllegalArgumentException.
		if (propertyName.equals("code"))
			return "CODE";
		if (propertyName.equals("description"))
			return "FACTORYDESCRIPTION";
		if (propertyName.equals("active"))
			return "ACTIVE";
		if (propertyName.equals("maxvolume"))
			return "MAXVOLUME";
		if (propertyName.equals("category"))
			return "CATEGORY";
		throw new IllegalArgumentException("Wrong property : " + propertyName);
	}

	/**
	 * Retrieving data for a particular table: carts
	 * 
	 * @param sc filter layer
	 * @return DTOCarts
	 * @throws ServerArchipelException
	 */
	public List<DTOCarts> getCollectionForCartsTable(SelectionCriteria sc) throws ServerArchipelException {
		DTOCarts carts = null;
		List<DTOCarts> al = null;
		int index = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long cartTypeID = -1;

		try {
			// The cart type condition is removed from the caller's criteria object; if it is
			// absent, -1 is bound. No other condition in sc is applied by this query.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("carttype_id");
			if (co != null) {
				cartTypeID = (Long) co.getValue();
				sc.removeCondition(co);
			}
			// The left outer join keeps carts that have no CARTUNIQUEID row, giving them a null
			// PRIMARYID.
			String sqlStatement = " SELECT CT.CARTTYPE_ID, \n"//
					+ " CT.SYSTEMUSER_ID, \n"//
					+ " CT.TIMESTAMP, P.CODE, P.NAME, CA.CARTNUMBER, CUID.PRIMARYID, ST.CODE, \n"//
					+ PersistenceDelegate.getCFsDescriptionSubSelect("ST.STATUS_ID", "STATUS")//
					+ " FROM CARTTYPE CT, PLANT P, STATUS ST,CART CA LEFT OUTER JOIN  CARTUNIQUEID CUID ON CA.CART_ID= CUID.CART_ID \n"//
					+ " WHERE CA.CARTTYPE_ID = CT.CARTTYPE_ID \n"//
					+ " AND P.PLANT_ID = CA.PLANT_ID \n"//
					+ " AND ST.STATUS_ID = CA.STATUS_ID \n"//
					+ " AND CT.CARTTYPE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			long languageID = getSession().getCurrentLanguage().getID();
			// The description sub-select takes the session language as parameter 1, so the cart
			// type id becomes parameter 2.
			stmt.setLong(1, languageID);
			stmt.setLong(2, cartTypeID);
			rs = stmt.executeQuery();
			al = new ArrayList<DTOCarts>();

			while (rs.next()) {
				index = 1;
				// Arguments follow the select list: cart type id, user, timestamp, plant code and
				// name, cart number, primary id, status code and status description.
				carts = new DTOCarts(rs.getLong(index++), rs.getLong(index++), rs.getTimestamp(index++),
						rs.getString(index++), rs.getString(index++),
						// cartnumber
						rs.getLong(index++), rs.getString(index++), rs.getString(index++), rs.getString(index++));
				al.add(carts);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;

	}

	/**
	 * Retrieving all CartType for combox
	 * 
	 * @param sc
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<CartType> getAllCartTypesForComboBox(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CartType> al = null;

		try {
			String sqlStatement = "select CT.CARTTYPE_ID, CT.CODE, "
					+ PersistenceDelegate.getCFsDescriptionSubSelect("CT.CARTTYPE_ID", "CARTTYPE") + ", "
					+ "CT.FACTORYDESCRIPTION, CT.MAXVOLUME, CT.CATEGORY from CARTTYPE CT where 0=0";
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(1, languageID);
			if (sqlWhere != null) {
				// The language id already took placeholder 1, so criteria are bound starting at 2.
				doBindVariables(2, stmt, sc);
			}

			rs = stmt.executeQuery();
			al = new ArrayList<CartType>(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				int index = 1;
				index++;

				CartType cartType = new CartType(id);
				cartType.setCode(rs.getString(index++));
				String desc = rs.getString(index++);
				// Only a non-null description in the current language is added; the object gets no
				// other languages, and ACTIVE, user and timestamp are not read.
				if (desc != null) {
					DescriptionObject descObj = new DescriptionObject('X', new Language(languageID), desc);
					cartType.addDescription(descObj);
				}
				cartType.setFactoryDescription(rs.getString(index++));
				cartType.setMaxVolume(rs.getInt(index++));
				cartType.setCategory(rs.getInt(index++));
				al.add(cartType);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
}
