/*
 * Reads and writes customer-specific container repair prices in CUSTOMERCONTAINERREPPRICE for the
 * generic persistence layer. The constructor fills the inherited CREATE, STORE, REMOVE and LOAD
 * statements; create and store bind those statements through createOrStore, and loadInfo fills an
 * object from LOAD. getCollection lists prices joined to their repair type, with the description
 * in the session language. When the criteria carry "showOnlyProducts", it switches to a union
 * query that also returns general price list prices, so the list mixes CustomerContainerRepPrice
 * and GeneralContainerRepPrice objects.
 */
package obvatia.dal.price;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.price.CustomerContainerRepPrice;
import obvatia.bl.price.GeneralContainerRepPrice;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.GenericContainerRepairPrice;
import obvatia.bl.scan.ContainerRepairType;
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerContainerRepPrice extends PersistenceDelegate<CustomerContainerRepPrice> {
	
	/**
	 * The placeholder order in each statement assigned here must match the order in which
	 * createOrStore and loadInfo bind values.
	 */
	public PDCustomerContainerRepPrice() {
		super();
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = "delete from CUSTOMERCONTAINERREPPRICE where CUSTOMERCONTAINERREPPRICE_ID = ? ";
		LOAD = getSQLSelectOneRecord();
	}

	/*
	(non-Javadoc)
	* @see PersistenceDelegate#getCollection(SelectionCriteria)
	*/
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object never takes the extended path; the marker condition only selects
		// the query shape and is removed there before any where clause is built.
		if (sc != null && (sc.getConditionForField("showOnlyProducts") != null)) {
			return getCollectionExtended(sc);
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerContainerRepPrice> al = new ArrayList<>();
		try {
			// The description sub-select holds the first placeholder, so the language ID is bound
			// before any where-clause values. The column order here is the order in which the loop
			// below reads by index.
			String sqlStatement = "select CCRP.CUSTOMERCONTAINERREPPRICE_ID,\n" +
					"       CCRP.CUSTOMER_ID,\n" +
					"       CCRP.CONTAINERREPAIRTYPE_ID,\n" +
					"       CRT.CODE,\n" +
					getCFsDescriptionSubSelect("CRT.CONTAINERREPAIRTYPE_ID","CONTAINERREPAIRTYPE") + ",\n" +
					"       CCRP.STARTDATE,\n" +
					"       CCRP.PRICE,\n" +
					"       CCRP.PRICEPERMINUTE,\n" +
					"       CCRP.SYSTEMUSER_ID,\n" +
					"       CCRP.TIMESTAMP,\n" +
					"       CCRP.CREATIONUSER_ID,\n" +
					"       CCRP.CREATIONTIMESTAMP\n" +
					"  from CUSTOMERCONTAINERREPPRICE CCRP\n" +
					"  join CONTAINERREPAIRTYPE CRT\n" +
					"    on CRT.CONTAINERREPAIRTYPE_ID = CCRP.CONTAINERREPAIRTYPE_ID\n" +
					" where 1 = 1";
			final String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// The "where 1 = 1" lets each optional condition be appended with a leading " and
				// ".
				sqlStatement = sqlStatement.concat(" and " + sqlWhere);
			}
			// Groups prices by repair type code and lists the newest start date first within each
			// code.
			sqlStatement += " order by CRT.CODE asc, CCRP.STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null)
				doBindVariables(index, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				// The index restarts at 1 for each row and must follow the select list exactly;
				// inserting a column shifts every later getter.
				CustomerContainerRepPrice  customerContainerRepairPrice = new CustomerContainerRepPrice(rs.getLong(index++));
				customerContainerRepairPrice.setCustomerID(rs.getLong(index++));
				customerContainerRepairPrice.setContainerRepairType(new ContainerRepairType(rs.getLong(index++)));
				customerContainerRepairPrice.getContainerRepairType().setCode(rs.getString(index++));
				List<DescriptionObject> descr = new ArrayList<>();
				descr.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
				customerContainerRepairPrice.getContainerRepairType().setAllDescriptions(descr);
				customerContainerRepairPrice.setStartDate(rs.getDate(index++));
				customerContainerRepairPrice.setPrice(rs.getDouble(index++));
				customerContainerRepairPrice.setPricePerMinute(rs.getDouble(index++));
				customerContainerRepairPrice.setSystemUserID(rs.getLong(index++));
				customerContainerRepairPrice.setTimestamp(rs.getTimestamp(index++));
				customerContainerRepairPrice.setCreationUserID(rs.getLong(index++));
				customerContainerRepairPrice.setCreationTimestamp(rs.getTimestamp(index++));
				al.add(customerContainerRepairPrice);
			}
		} catch (Exception e) {
			// Rows added before a failure stay in al, which is returned if the handler does not
			// throw.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Removes the "showOnlyProducts" and "customer" conditions from the caller's criteria object,
	 * so that object is changed after the call. The other conditions are applied to both halves of
	 * the union.
	 */
	private ArrayList getCollectionExtended(final SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GenericContainerRepairPrice> al = new ArrayList<>();
		final long languageID = getSession().getCurrentLanguage().getID();
		try {
			SelectionCriteria.ConditionObject co = null;
			// -999 means no customer filter
			long customerID = -999;
			co = sc.getConditionForField("showOnlyProducts");
			if (sc != null && co != null) {
				sc.removeCondition(co);
			}
			// The customer filter is pulled out because it targets a different column in each
			// half: CCRP.CUSTOMER_ID for customer prices and PLPC.CUSTOMER_ID for general lists.
			// The cast needs a Long value, and a value of another type ends in the catch block.
			co = sc.getConditionForField("customer");
			if (co != null) {
				customerID = (long) co.getValue();
				sc.removeCondition(co);
			}
			final String sqlWhere = getSQLWhere(sc);
			final String sqlStatement = getSqlStamement(customerID, sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			// the statement is a union of two selects, each needs its own binds
			int idx = 1;
			stmt.setLong(idx++, languageID);
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
				// Assumes one placeholder per condition. With two conditions, the language ID goes
				// to 1, the conditions to 2 and 3, the second language ID to 4 and the conditions
				// again to 5 and 6.
				idx += sc.getNoConditions();
			}
			stmt.setLong(idx++, languageID);
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}
			rs = stmt.executeQuery();
			GenericContainerRepairPrice gp = null;
			while (rs.next()) {
				idx = 1;
				// Customer rows carry a literal -1 in this column and general rows carry
				// GENERALPRICELIST_ID, so a value above zero picks the general price type.
				final long generalPriceListId = rs.getLong(idx++);
				PersistentObject object;
				if (generalPriceListId > 0) {
					object = new GeneralContainerRepPrice(rs.getLong(idx++));
					((GenericContainerRepairPrice)object).setGeneralPriceList(new GeneralPriceList(generalPriceListId));
					((GenericContainerRepairPrice)object).getGeneralPriceList().setCode(rs.getString(idx++));
					((GenericContainerRepairPrice)object).getGeneralPriceList().setDescription(rs.getString(idx++));
				} else {
					object = new CustomerContainerRepPrice(rs.getLong(idx++));
					// skip the price list code and description columns
					idx++;
					idx++;
				}
				((GenericContainerRepairPrice)object).setPrice(rs.getDouble(idx++));
				((GenericContainerRepairPrice)object).setStartDate(rs.getDate(idx++));
				((GenericContainerRepairPrice)object).setPricePerMinute(rs.getDouble(idx++));
				((GenericContainerRepairPrice)object).setSystemUserID(rs.getLong(idx++));
				((GenericContainerRepairPrice)object).setTimestamp(rs.getTimestamp(idx++));
				((GenericContainerRepairPrice)object).setContainerRepairType(new ContainerRepairType(rs.getLong(idx++)));
				((GenericContainerRepairPrice)object).getContainerRepairType().setCode(rs.getString(idx++));
				// A fresh one-element list per row holds only the current-language description.
				final List<DescriptionObject> descr = new ArrayList<>();
				descr.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
				((GenericContainerRepairPrice)object).getContainerRepairType().setAllDescriptions(descr);
				((GenericContainerRepairPrice)object).setPriority(rs.getInt(idx++));
				((GenericContainerRepairPrice)object).setEndDate(rs.getDate(idx++));
				((GenericContainerRepairPrice)object).setCreationUserID(rs.getLong(idx++));
				((GenericContainerRepairPrice)object).setCreationTimestamp(rs.getTimestamp(idx++));
				al.add((GenericContainerRepairPrice)object);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Both selects must return the same number of columns with compatible types, in the order
	 * getCollectionExtended reads them. The customer half fills the price list ID, code and
	 * description with -1 and nulls. It takes PRIORITY as the lowest priority of the customer's
	 * PRICELISTPERCUSTOMER rows of price type 17 that have no general price list. DATEINACTIVE
	 * comes from the same rows; as a scalar subquery, it must find at most one row.
	 */
	private static String getSqlStamement(long customerID, String sqlWhere) {
		String sqlStatement;
		sqlStatement = "select -1,\n" +
				"       CCRP.CUSTOMERCONTAINERREPPRICE_ID,\n" +
				"       null,\n" +
				"       null,\n" +
				"       CCRP.PRICE,\n" +
				"       CCRP.STARTDATE as STARTDATE,\n" +
				"       CCRP.PRICEPERMINUTE,\n" +
				"       CCRP.SYSTEMUSER_ID,\n" +
				"       CCRP.TIMESTAMP,\n" +
				"       CCRP.CONTAINERREPAIRTYPE_ID,\n" +
				"       CRT.CODE as CODE,\n" +
				getCFsDescriptionSubSelect("CRT.CONTAINERREPAIRTYPE_ID","CONTAINERREPAIRTYPE") + ",\n" +
				"       (select min(PLC.PRIORITY)\n" +
				"          from PRICELISTPERCUSTOMER PLC\n" +
				"         where PLC.CUSTOMER_ID = CCRP.CUSTOMER_ID\n" +
				"           and PLC.PRICETYPE = 17" +
				"           and NVL(PLC.GENERALPRICELIST_ID, 0) = 0) as PRIORITY,\n" +
				"       (select PLC.DATEINACTIVE\n" +
				"          from PRICELISTPERCUSTOMER PLC\n" +
				"         where PLC.CUSTOMER_ID = CCRP.CUSTOMER_ID\n" +
				"           and PLC.PRICETYPE = 17" +
				"           and NVL(PLC.GENERALPRICELIST_ID, 0) = 0),"+
				"\t\t\t\tCCRP.CREATIONUSER_ID,\n" +
				"       CCRP.CREATIONTIMESTAMP\n" +
				"  from CUSTOMERCONTAINERREPPRICE CCRP\n" +
				"  join CONTAINERREPAIRTYPE CRT\n" +
				"    on CRT.CONTAINERREPAIRTYPE_ID = CCRP.CONTAINERREPAIRTYPE_ID\n" +
				" where 1 = 1\n";
		if (customerID != -999) {
			// With customer 42, this appends " and CCRP.CUSTOMER_ID = 42", and the general half
			// gets " and PLPC.CUSTOMER_ID = 42".
			sqlStatement += " and CCRP.CUSTOMER_ID = " + customerID;
		}
		if (sqlWhere != null) {
			sqlStatement = sqlStatement.concat(" and " + sqlWhere);
		}
		// A plain union drops rows that are identical in every selected column.
		sqlStatement += " union\n";
		sqlStatement +=
				"select GPL.GENERALPRICELIST_ID,\n" +
						"       GCRP.GENERALCONTAINERREPPRICE_ID,\n" +
						"       GPL.CODE,\n" +
						"       GPL.DESCRIPTION,\n" +
						"       GCRP.PRICE,\n" +
						"       GCRP.STARTDATE as STARTDATE,\n" +
						"       GCRP.PRICEPERMINUTE,\n" +
						"       GCRP.SYSTEMUSER_ID,\n" +
						"       GCRP.TIMESTAMP,\n" +
						"       GCRP.CONTAINERREPAIRTYPE_ID,\n" +
						"       CRT.CODE as CODE,\n" +
						getCFsDescriptionSubSelect("CRT.CONTAINERREPAIRTYPE_ID","CONTAINERREPAIRTYPE") + ",\n" +
						"       PLPC.PRIORITY as PRIORITY,\n" +
						"\t\t\t\tPLPC.DATEINACTIVE,\n" +
						"       GCRP.CREATIONUSER_ID,\n" +
						"       GCRP.CREATIONTIMESTAMP\n" +
						"  from GENERALCONTAINERREPPRICE GCRP\n" +
						"  join GENERALPRICELIST GPL\n" +
						"    on GCRP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
						"  join PRICELISTPERCUSTOMER PLPC\n" +
						"    on PLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
						"  join CONTAINERREPAIRTYPE CRT\n" +
						"    on GCRP.CONTAINERREPAIRTYPE_ID = CRT.CONTAINERREPAIRTYPE_ID\n" +
						" where 1 = 1\n";
		if (customerID != -999) {
			sqlStatement += " and PLPC.CUSTOMER_ID = " + customerID;
		}
		if (sqlWhere != null) {
			// The same criteria text is reused with the alias rewritten, for example
			// CCRP.CREATIONUSER_ID becomes GCRP.CREATIONUSER_ID. This works only for columns that
			// both price tables have, and the values are bound a second time in the same order.
			sqlStatement = sqlStatement.concat(" and " + sqlWhere.replace("CCRP.", "GCRP."));
		}
		// The order applies to the whole union through the aliases. Within one repair code, a
		// priority 1 row sorts before a priority 2 row, and rows of equal priority show the newest
		// start date first.
		sqlStatement += " order by CODE asc, PRIORITY asc, STARTDATE desc";
		return sqlStatement;
	}

	/*
	(non-Javadoc)
	* @see PersistenceDelegate#loadInfo(java.sql.PreparedStatement, PersistentObject)

	*/
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerContainerRepPrice  customerContainerRepairPrice) throws Exception {
		// LOAD has two placeholders: the language ID in the description sub-select, then the
		// record ID.
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index, customerContainerRepairPrice.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);			
			// Reading starts at column 2 because column 1 is the ID the object already holds.
			index = 2;
			customerContainerRepairPrice.setCustomerID(rs.getLong(index++));
			customerContainerRepairPrice.setContainerRepairType(new ContainerRepairType(rs.getLong(index++)));
			customerContainerRepairPrice.getContainerRepairType().setCode(rs.getString(index++));
			// Unlike getCollection, this adds the description to the new repair type instead of
			// replacing its list.
			customerContainerRepairPrice.getContainerRepairType().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
			customerContainerRepairPrice.setStartDate(rs.getDate(index++));
			customerContainerRepairPrice.setPrice(rs.getDouble(index++));
			customerContainerRepairPrice.setPricePerMinute(rs.getDouble(index++));
			customerContainerRepairPrice.setSystemUserID(rs.getLong(index++));
			customerContainerRepairPrice.setTimestamp(rs.getTimestamp(index++));
			customerContainerRepairPrice.setCreationUserID(rs.getLong(index++));
			customerContainerRepairPrice.setCreationTimestamp(rs.getTimestamp(index));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, CustomerContainerRepPrice po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerContainerRepPrice po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Create binds ten values: the ID, the seven shared columns, then the creation user and
	 * creation timestamp. Store binds the seven shared columns and then the ID for the where
	 * clause. Create takes a new ID from getTableNextID before binding and wraps a failure in an
	 * SQLException with a localized message.
	 */
	private long createOrStore(PreparedStatement stmt, CustomerContainerRepPrice customerContainerRepairPrice, long sysUserID, boolean  createOperation) throws SQLException {
		int index = 1;
		if (createOperation) {
			try {
				customerContainerRepairPrice.setID(getTableNextID("CUSTOMERCONTAINERREPPRICE"));
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			stmt.setLong(index++, customerContainerRepairPrice.getID());
		}
		stmt.setLong(index++, customerContainerRepairPrice.getCustomerID());
		stmt.setLong(index++, customerContainerRepairPrice.getContainerRepairType().getID());
		stmt.setDate(index++, customerContainerRepairPrice.getStartDate());
		stmt.setDouble(index++, customerContainerRepairPrice.getPrice());
		stmt.setDouble(index++, customerContainerRepairPrice.getPricePerMinute());
		stmt.setLong(index++, sysUserID);
		// The change timestamp comes from the JVM clock at bind time. On create, the creation
		// timestamp is a separate now() call, so the two can differ slightly.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(index, customerContainerRepairPrice.getID());
		} else {
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
		}
		int rows = stmt.executeUpdate();
		// Only store checks the row count, so an update that matches no ID fails instead of
		// passing silently.
		if (!createOperation && rows ==  0) {
			throw new SQLException("", "", 1403);
		}
		return customerContainerRepairPrice.getID();
	}

	/**
	 * The ID is selected even though loadInfo skips it, which keeps the columns in the same
	 * positions as in getCollection.
	 */
	private static String getSQLSelectOneRecord() {
		return "select CCRP.CUSTOMERCONTAINERREPPRICE_ID,\n" +
				"   \t\t\t CCRP.CUSTOMER_ID,\n" +
				"          CCRP.CONTAINERREPAIRTYPE_ID,\n" +
				"          CRT.CODE,\n" +
				getCFsDescriptionSubSelect("CRT.CONTAINERREPAIRTYPE_ID","CONTAINERREPAIRTYPE") + ",\n" +
				"          CCRP.STARTDATE,\n" +
				"          CCRP.PRICE,\n" +
				"          CCRP.PRICEPERMINUTE,\n" +
				"          CCRP.SYSTEMUSER_ID,\n" +
				"          CCRP.TIMESTAMP,\n" +
				"          CCRP.CREATIONUSER_ID,\n" +
				"          CCRP.CREATIONTIMESTAMP\n" +
				"     from CUSTOMERCONTAINERREPPRICE CCRP\n" +
				"     join CONTAINERREPAIRTYPE CRT\n"+
				"    \t  on CRT.CONTAINERREPAIRTYPE_ID = CCRP.CONTAINERREPAIRTYPE_ID\n"+
				"    where CCRP.CUSTOMERCONTAINERREPPRICE_ID = ?";
	}

	private static String getSQLUpdate() {
		return " update CUSTOMERCONTAINERREPPRICE  \t\t\tset CUSTOMER_ID = ?, CONTAINERREPAIRTYPE_ID = ?, STARTDATE = ?,  PRICE = ?, PRICEPERMINUTE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  \t\twhere CUSTOMERCONTAINERREPPRICE_ID = ? ";
	}

	private static String getSQLInsert() {
		// getParams(10) supplies the values list for the ten columns named before it.
		return " insert into CUSTOMERCONTAINERREPPRICE  (CUSTOMERCONTAINERREPPRICE_ID, CUSTOMER_ID, CONTAINERREPAIRTYPE_ID, STARTDATE, PRICE, PRICEPERMINUTE, SYSTEMUSER_ID, TIMESTAMP, CREATIONUSER_ID, CREATIONTIMESTAMP )  values ( "
				+getParams(10)
				+" )";
		
	}

	@Override
	public String getDBColumnByProperty(String property) {
			// Maps criteria property names to CCRP-qualified columns. Any other name throws
			// IllegalArgumentException, and a null property throws NullPointerException from
			// equals.
			if (property.equals("customer"))
				return "CCRP.CUSTOMER_ID";
			else if (property.equals("creationuser_id")) {
				return "CCRP.CREATIONUSER_ID";
			} else if (property.equals("creationtimestamp")) {
				return "CCRP.CREATIONTIMESTAMP";
			} else {
				throw new IllegalArgumentException("Wrong property : " + property);
			}
	}

	/**
	 * Returns true when at least one customer price row references the repair type; only the first
	 * result row is checked.
	 */
	public boolean areCustomerPricesLinkedToContainerRepairType(long containerRepairTypeId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select 1\n" +
					" from CUSTOMERCONTAINERREPPRICE CCRR\n" +
					"where CCRR.CONTAINERREPAIRTYPE_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, containerRepairTypeId);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is reached only when the handler returns instead of throwing, so a failed query
		// reports false.
		return false;
	}
}
