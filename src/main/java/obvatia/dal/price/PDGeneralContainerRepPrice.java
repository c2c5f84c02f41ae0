/*
 * Reads and writes general container repair price rows, each linking a general price list to a
 * container repair type with a start date, a fixed price and a per-minute price. The query methods
 * run on the connection from Transaction.getConnection and close their result set and statement in
 * a finally block. create and store do not prepare SQL themselves; they only bind values into a
 * statement built elsewhere from the insert or update text handed to the superclass constructor.
 * Listing also computes, per price list and repair type, which row is the latest price already in
 * effect today. Repair type descriptions are read only in the session's current language.
 */
package obvatia.dal.price;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.price.GeneralContainerRepPrice;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.scan.ContainerRepairType;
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

/**
 * PDGeneralContainerRepPrice data access object
 */
@Repository
public class PDGeneralContainerRepPrice extends PDPOChild<GeneralContainerRepPrice> {

	public PDGeneralContainerRepPrice() {
		// The insert, update and delete texts go to the superclass, so the parameter order bound
		// in createOrStore must match the column order in getSQLInsert and getSQLUpdate.
		super(
				getSQLInsert(),
				getSQLUpdate(),
				"delete from GENERALCONTAINERREPPRICE where GENERALCONTAINERREPPRICE_ID = ?");
		// LOAD can only be set once super has returned, because field access is not allowed before
		// the superclass constructor call.
		LOAD = getSQLSelectOneRecord();
	}

	/**
	 * Passing a SelectionCriteria adds extra where conditions and their bind values to the list
	 * query; the one-argument overload passes null, which returns every price of the list.
	 */
	public List<GeneralContainerRepPrice> loadAll(long parentID, SelectionCriteria sc) throws ServerArchipelException {
		return getInfoCollection(parentID, sc);
	}

	@Override
	public List<GeneralContainerRepPrice> loadAll(long parentID) throws ServerArchipelException {
		return getInfoCollection(parentID, null);
	}

	/**
	 * Builds the list query, binds its three fixed parameters and then any criteria values, and
	 * maps each row into a new GeneralContainerRepPrice with stub GeneralPriceList and
	 * ContainerRepairType objects that carry only IDs plus the type code and description.
	 */
	private List<GeneralContainerRepPrice> getInfoCollection(long generalPriceListID, SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<GeneralContainerRepPrice> al = new ArrayList<>();
		try {
			// The CASE marks a row 1 when its start date equals the latest start date not after
			// today for the same list and repair type. For example, with start dates 40 and 10
			// days ago and one 5 days ahead, only the row from 10 days ago is flagged.
			String sqlStatement = "select GCRP.GENERALCONTAINERREPPRICE_ID,\n"
								+ "       GCRP.GENERALPRICELIST_ID,\n"
								+ "       GCRP.CONTAINERREPAIRTYPE_ID,\n"
								+ "       CRT.CODE,\n"
								+ getCFsDescriptionSubSelect("CRT.CONTAINERREPAIRTYPE_ID", "CONTAINERREPAIRTYPE")
								+ ",\n"
								+ "       GCRP.STARTDATE,\n"
								+ "       case GCRP.STARTDATE\n"
								+ "         when (select max(GCR.STARTDATE)\n"
								+ "           \t\t  from GENERALCONTAINERREPPRICE GCR\n"
								+ "            \t\t where GCR.STARTDATE <= ?\n"
								+ "             \t\t and GCR.CONTAINERREPAIRTYPE_ID = GCRP.CONTAINERREPAIRTYPE_ID\n"
								+ "             \t\t and GCR.GENERALPRICELIST_ID = GCRP.GENERALPRICELIST_ID) then\n"
								+ "          1\n"
								+ "         else\n"
								+ "          0\n"
								+ "       end,\n"
								+ "       GCRP.PRICE,\n"
								+ "       GCRP.PRICEPERMINUTE,\n"
								+ "       GCRP.SYSTEMUSER_ID,\n"
								+ "       GCRP.TIMESTAMP,\n"
								+ "       GCRP.CREATIONUSER_ID,\n"
								+ "       GCRP.CREATIONTIMESTAMP\n"
								+ "  from GENERALCONTAINERREPPRICE GCRP\n"
								+ "  join CONTAINERREPAIRTYPE CRT\n"
								+ "    on CRT.CONTAINERREPAIRTYPE_ID = GCRP.CONTAINERREPAIRTYPE_ID\n"
								+ " where GCRP.GENERALPRICELIST_ID = ?\n";
			// getSQLWhere maps criteria properties to columns through getDBColumnByProperty; its
			// fragment is appended after a literal "and", so it extends the price list condition
			// rather than replacing it.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat("and" + sqlWhere);
			}
			// Sorting by repair type and then by newest start date groups all prices of one type
			// together, with the most recent first.
			sqlStatement += " order by GCRP.CONTAINERREPAIRTYPE_ID asc, GCRP.STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Placeholders are numbered in text order, and the description sub-select comes before
			// the STARTDATE comparison, so the language ID has to be bound first.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID()); //language_id for contReptype description
			stmt.setDate(index++, Date.valueOf(LocalDate.now())); //curr date for the last active price flag
			stmt.setLong(index++, generalPriceListID); //generalpricelist_id
			if (sqlWhere != null) {
				// index is 4 here after the three fixed binds, so the criteria values take the
				// placeholders that follow the price list ID.
				doBindVariables(index, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				GeneralContainerRepPrice generalContainerRepairPrice =
						new GeneralContainerRepPrice(rs.getLong(index++));
				generalContainerRepairPrice.setGeneralPriceList(new GeneralPriceList(rs.getLong(index++)));
				generalContainerRepairPrice.setContainerRepairType(new ContainerRepairType(rs.getLong(index++)));
				generalContainerRepairPrice.getContainerRepairType().setCode(rs.getString(index++));
				List<DescriptionObject> descr = new ArrayList<>();
				descr.add(new DescriptionObject('U',
						getSession().getCurrentLanguage(),
						rs.getString(index++)));
				generalContainerRepairPrice.getContainerRepairType().setAllDescriptions(descr);
				generalContainerRepairPrice.setStartDate(rs.getDate(index++));
				// Column 7 holds the CASE result, which is only ever 0 or 1.
				generalContainerRepairPrice.setLastActiveDefinedPrice(rs.getInt(index++) == 1);
				generalContainerRepairPrice.setPrice(rs.getDouble(index++));
				generalContainerRepairPrice.setPricePerMinute(rs.getDouble(index++));
				generalContainerRepairPrice.setSystemUserID(rs.getLong(index++));
				generalContainerRepairPrice.setTimestamp(rs.getTimestamp(index++));
				generalContainerRepairPrice.setCreationUserID(rs.getLong(index++));
				// The last read uses index without incrementing, since column 13 is the final
				// column.
				generalContainerRepairPrice.setCreationTimestamp(rs.getTimestamp(index));
				al.add(generalContainerRepairPrice);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Fills an object that already holds its ID, using the single-row LOAD query. Unlike the list
	 * query, this one has no last-active flag column.
	 */
	@Override
	public void load(GeneralContainerRepPrice generalContainerRepairPrice) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// After the language bind, index is 2. Reusing it for the ID and then for reading the
			// result skips column 1, the row ID the object already has, so reading starts at the
			// price list ID.
			stmt.setLong(index, generalContainerRepairPrice.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				generalContainerRepairPrice.setGeneralPriceList(new GeneralPriceList(rs.getLong(index++)));
				generalContainerRepairPrice.setContainerRepairType(new ContainerRepairType(rs.getLong(index++)));
				generalContainerRepairPrice.getContainerRepairType().setCode(rs.getString(index++));
				generalContainerRepairPrice.getContainerRepairType().addDescription(new DescriptionObject('U',
					getSession().getCurrentLanguage(),
					rs.getString(index++)));
				generalContainerRepairPrice.setStartDate(rs.getDate(index++));
				generalContainerRepairPrice.setPrice(rs.getDouble(index++));
				generalContainerRepairPrice.setPricePerMinute(rs.getDouble(index++));
				generalContainerRepairPrice.setSystemUserID(rs.getLong(index++));
				generalContainerRepairPrice.setTimestamp(rs.getTimestamp(index++));
				generalContainerRepairPrice.setCreationUserID(rs.getLong(index++));
				generalContainerRepairPrice.setCreationTimestamp(rs.getTimestamp(index));
			} else {
				// No matching row is reported as an SQLException with vendor code 1403, which the
				// catch below passes to the exception handler.
				throw new SQLException("", "", 1403);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public long create(PreparedStatement stmt, GeneralContainerRepPrice generalContainerRepairPrice, long sysUserID)
			throws Exception {
		// The parent ID is taken from the object's own price list, so that price list must be set
		// before calling this overload.
		return create(stmt, generalContainerRepairPrice.getGeneralPriceList().getID(), generalContainerRepairPrice,
			sysUserID);
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, GeneralContainerRepPrice generalContainerRepairPrice,
			long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, generalContainerRepairPrice, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, GeneralContainerRepPrice generalContainerRepairPrice, long sysUserID)
			throws Exception {
		store(stmt, generalContainerRepairPrice.getGeneralPriceList().getID(), generalContainerRepairPrice, sysUserID);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, GeneralContainerRepPrice generalContainerRepairPrice,
			long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, generalContainerRepairPrice, sysUserID, false);
	}

	/**
	 * Binds either the 10 insert placeholders or the 8 update placeholders and executes the
	 * statement. On create, a fresh ID is fetched first and stored into the object, so the caller
	 * sees the new key even before the method returns.
	 */
	private long createOrStore(PreparedStatement stmt, long parentID,
			GeneralContainerRepPrice generalContainerRepairPrice, long sysUserID, boolean createOperation)
			throws SQLException {
		int rows, index = 1;
		if (createOperation) {
			try {
				generalContainerRepairPrice.setID(getTableNextID("GENERALCONTAINERREPPRICE"));
			} catch (Exception ex) {
				// A failure to get the next ID is rethrown as an SQLException carrying the
				// localized message, which matches the SQLException-only signature of the create
				// and store overloads.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			stmt.setLong(index++, generalContainerRepairPrice.getID());
		}
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, generalContainerRepairPrice.getContainerRepairType().getID());
		stmt.setDate(index++, generalContainerRepairPrice.getStartDate());
		stmt.setDouble(index++, generalContainerRepairPrice.getPrice());
		stmt.setDouble(index++, generalContainerRepairPrice.getPricePerMinute());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		// On update, the last placeholder is the where clause ID. On insert, the last two are the
		// creation user and creation timestamp, which an update never changes.
		if (!createOperation) {
			stmt.setLong(index, generalContainerRepairPrice.getID());
		} else {
			stmt.setLong(index++, sysUserID); //creationUserID
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
		}
		rows = stmt.executeUpdate();
		// An update that touches no rows, for example because the ID no longer exists, throws with
		// code 1403. An insert returns the ID without checking the row count.
		if (createOperation || rows != 0) {
			return generalContainerRepairPrice.getID();
		} else {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public long getParentID(PersistentObject po) {
		return ((GeneralContainerRepPrice) po).getGeneralPriceList().getID();
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Property names must match exactly, including case: "startDate" is camel case while the
		// others are lower case. Any other name throws, so new sortable or filterable fields must
		// be added here.
		if (property.equals("code")) {
			return "CRT.CODE";
		} else if (property.equals("priceperminute")) {
			return "GCRP.PRICEPERMINUTE";
		} else if (property.equals("price")) {
			return "GCRP.PRICE";
		} else if (property.equals("startDate")) {
			return "GCRP.STARTDATE";
		} else if (property.equals("creationuser_id")) {
			return "GCRP.CREATIONUSER_ID";
		} else if (property.equals("creationtimestamp")) {
			return "GCRP.CREATIONTIMESTAMP";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Determines whether an equal general container repair price exists, considering the following fields:
	 * -GENERALPRICELIST_ID
	 * -CONTAINERREPAIRTYPE_ID
	 * -STARTDATE
	 * @param gsep the price to check
	 * @return bool result
	 * @throws ServerArchipelException
	 */
	public boolean priceAlreadyExists(GeneralContainerRepPrice gsep) throws ServerArchipelException {
		// Checks for an exact duplicate on list, repair type and start date. It ignores the
		// price's own ID, so a stored row matches itself.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select 1\n"
							+ " from GENERALCONTAINERREPPRICE\n"
							+ "where GENERALPRICELIST_ID = ?\n"
							+ "and CONTAINERREPAIRTYPE_ID = ?\n"
							+ "and STARTDATE = ?\n";
		int idx = 1; //param index
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, gsep.getGeneralPriceList().getID());
			stmt.setLong(idx++, gsep.getContainerRepairType().getID());
			stmt.setDate(idx, gsep.getStartDate()); //last binding var
			rs = stmt.executeQuery();
			return rs.next();//true if there is a price with the same startDate
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * The select list order here must match the read order in load, which starts at column 2.
	 */
	private static String getSQLSelectOneRecord() {
		return "select GCRP.GENERALCONTAINERREPPRICE_ID,\n"
		+ "   \t\t\t GCRP.GENERALPRICELIST_ID,\n"
		+ "          GCRP.CONTAINERREPAIRTYPE_ID,\n"
		+ "          CRT.CODE,\n"
		+ getCFsDescriptionSubSelect("CRT.CONTAINERREPAIRTYPE_ID", "CONTAINERREPAIRTYPE")
		+ ",\n"
		+ "          GCRP.STARTDATE,\n"
		+ "          GCRP.PRICE,\n"
		+ "          GCRP.PRICEPERMINUTE,\n"
		+ "          GCRP.SYSTEMUSER_ID,\n"
		+ "          GCRP.TIMESTAMP,\n"
		+ "          GCRP.CREATIONUSER_ID,\n"
		+ "          GCRP.CREATIONTIMESTAMP\n"
		+ "     from GENERALCONTAINERREPPRICE GCRP\n"
		+ "     join CONTAINERREPAIRTYPE CRT\n"
		+ "    \t  on CRT.CONTAINERREPAIRTYPE_ID = GCRP.CONTAINERREPAIRTYPE_ID\n"
		+ "    where GCRP.GENERALCONTAINERREPPRICE_ID = ?"; 
	}

	/**
	 * getParams(10) supplies one placeholder per listed column, and createOrStore binds them in
	 * the same order on create.
	 */
	private static String getSQLInsert() {
		return " insert into GENERALCONTAINERREPPRICE "
				+ " (GENERALCONTAINERREPPRICE_ID, GENERALPRICELIST_ID, CONTAINERREPAIRTYPE_ID, STARTDATE, PRICE,"
				+ " PRICEPERMINUTE, SYSTEMUSER_ID, TIMESTAMP, CREATIONUSER_ID, CREATIONTIMESTAMP) "
				+ " values ( " + getParams(10) + " )";
	}

	private static String getSQLUpdate() {
		return " update GENERALCONTAINERREPPRICE "
				+ " \t\t\tset GENERALPRICELIST_ID = ?, CONTAINERREPAIRTYPE_ID = ?, STARTDATE = ?, "
				+ " PRICE = ?, PRICEPERMINUTE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " \t\twhere GENERALCONTAINERREPPRICE_ID = ? ";
	}

	/**
	 * This method determines whether the passed containerrepairType
	 * is used within a general container repair price record or not
	 *
	 * @return true if the container repair type is referenced/used,
	 *         otherwhise return false
	 * @throws ServerArchipelException
	 */
	public boolean areGeneralPricesLinkedToContainerRepairType(long containerRepairTypeId)
			throws ServerArchipelException {
		// Any single price row that references the repair type is enough to return true; the query
		// does not count how many rows match.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select 1\n"
						+ " from GENERALCONTAINERREPPRICE GCRR\n"
						+ "where GCRR.CONTAINERREPAIRTYPE_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, containerRepairTypeId);
			rs = stmt.executeQuery();
			return rs.next(); //true in case of already existing reference.
		} catch (Exception e) {
			// If the handler returns instead of throwing, the method falls through and reports the
			// type as unused.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
}
