/*
 * Reads and writes a customer's residential settings and answers yes/no and ID lookups about them.
 * create and store share bind, whose eight parameters fit CREATE and STORE alike because
 * CUSTOMER_ID is the last placeholder in both. Neither statement includes LTXSORTINGMETHOD_ID, so
 * storeSortingMethod writes that column in a second update once the row exists. loadInfo and
 * getCollection share read, which takes a start column so one routine serves LOAD (from column 1)
 * and the collection query (from column 2). The single-value lookups go through queryLong, which
 * gives 0 when no row matches.
 */
package obvatia.dal.pwb;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the residential-care settings of a customer, CUSTOMERRESIDENTIALSETTINGS (one
 * row per residential customer, keyed by CUSTOMER_ID), and the lookups that go through them from a
 * client (CLIENT.CUSTOMER_ID), a residential item (UNIQUERESIDENTIALITEM.CLIENT_ID) or an invoice.
 * Flags are 'Y' / 'N'.
 */
@Repository
public class PDCustomerResidentialSettings extends PersistenceDelegate<CustomerResidentialSettings> {

	/**
	 * Suffix for lookups from a client: joins the client to its customer's settings row, so a
	 * client whose customer has no settings yields no row and therefore 0 from queryLong.
	 */
	private static final String CLIENT_SETTINGS = " from CLIENT C join CUSTOMERRESIDENTIALSETTINGS S on S.CUSTOMER_ID = C.CUSTOMER_ID where C.CLIENT_ID = ?";

	public PDCustomerResidentialSettings() {
		CREATE = "insert into CUSTOMERRESIDENTIALSETTINGS (PRESORTCUSTOMER, OUTSCANBULK, ALLOWINACTIVECLIENTS, LABELPRINTER_ID, LABELLAYOUT_ID, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID) values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update CUSTOMERRESIDENTIALSETTINGS set PRESORTCUSTOMER = ?, OUTSCANBULK = ?, ALLOWINACTIVECLIENTS = ?, LABELPRINTER_ID = ?, LABELLAYOUT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		LOAD = "select PRESORTCUSTOMER, OUTSCANBULK, ALLOWINACTIVECLIENTS, LABELPRINTER_ID, LABELLAYOUT_ID, SYSTEMUSER_ID, TIMESTAMP, LTXSORTINGMETHOD_ID from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerResidentialSettings po, long sysUserID) throws Exception {
		// No ID is generated: the row is keyed by the customer ID already in po, which is also
		// what create returns.
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		// Runs after the insert because its update needs the row to exist; with no sorting method
		// set it writes NULL.
		storeSortingMethod(po);
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerResidentialSettings po, long sysUserID) throws Exception {
		bind(stmt, po, sysUserID);
		// No updated row means the customer has no settings yet; raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
		storeSortingMethod(po);
	}

	private static void storeSortingMethod(CustomerResidentialSettings po) throws ServerArchipelException {
		DbUtils.update("update CUSTOMERRESIDENTIALSETTINGS set LTXSORTINGMETHOD_ID = ? where CUSTOMER_ID = ?",
				po.getLtxSortingMethod() != null ? (Object) po.getLtxSortingMethod().getID() : null, po.getID());
	}

	private void bind(PreparedStatement stmt, CustomerResidentialSettings po, long sysUserID) throws SQLException {
		stmt.setString(1, po.isPresortCustomer() ? "Y" : "N");
		stmt.setString(2, po.isOutscanBulk() ? "Y" : "N");
		stmt.setInt(3, po.getAllowInactiveClients());
		// A missing label printer or layout becomes 0 here, which setID then binds as SQL NULL.
		setID(stmt, 4, po.getLabelPrinter() != null ? po.getLabelPrinter().getID() : 0);
		setID(stmt, 5, po.getLabelLayout() != null ? po.getLabelLayout().getID() : 0);
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(8, po.getID());
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// Only positive IDs are written; 0 or a negative value becomes a NUMERIC NULL.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerResidentialSettings po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po, 1);
			// Column 8, the sorting method, lies outside read's seven columns; getObject tells
			// NULL from an ID, giving null instead of a method with ID 0.
			po.setLtxSortingMethod(rs.getObject(8) != null ? new LTXSortingMethod(rs.getLong(8)) : null);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<CustomerResidentialSettings> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<CustomerResidentialSettings> list = new ArrayList<>();
		// Cuts LOAD between "select " and " where ", leaving the eight columns plus "from
		// CUSTOMERRESIDENTIALSETTINGS", and prefixes CUSTOMER_ID: so CUSTOMER_ID is column 1,
		// read's columns 2 to 8 and the sorting method 9. "where 0 = 0" lets criteria be appended
		// with AND.
		String sqlStatement = "select CUSTOMER_ID, " + LOAD.substring("select ".length(), LOAD.indexOf(" where ")) + " where 0 = 0";
		String sqlWhere = getSQLWhere(sc);
		if (sqlWhere != null) {
			sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement + " order by CUSTOMER_ID");
			if (sqlWhere != null) {
				// Criteria are bound only when they added a clause, since otherwise the statement
				// has no placeholders.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerResidentialSettings crs = new CustomerResidentialSettings(rs.getLong(1));
				read(rs, crs, 2);
				crs.setLtxSortingMethod(rs.getObject(9) != null ? new LTXSortingMethod(rs.getLong(9)) : null);
				list.add(crs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Reads the columns of LOAD, starting at idx, into po. */
	private static void read(ResultSet rs, CustomerResidentialSettings po, int idx) throws SQLException {
		// idx advances after each getter, so with idx 2 the timestamp is read from column 8.
		po.setPresortCustomer("Y".equals(rs.getString(idx++)));
		po.setOutscanBulk("Y".equals(rs.getString(idx++)));
		po.setAllowInactiveClients(rs.getInt(idx++));
		// wasNull reports on the last getter called, so each check must follow its getLong
		// directly; a NULL ID reads as 0 and yields null rather than an object with ID 0.
		long labelPrinterID = rs.getLong(idx++);
		po.setLabelPrinter(rs.wasNull() ? null : new LabelPrinter(labelPrinterID));
		long labelLayoutID = rs.getLong(idx++);
		po.setLabelLayout(rs.wasNull() ? null : new LabelLayout(labelLayoutID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx));
	}

	/** True when the customer has residential settings. */
	public boolean isResidentialCustomer(long customerID) throws ServerArchipelException {
		return queryLong("select count(*) from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ?", customerID) > 0;
	}

	/** True when the client's customer is a presort customer. */
	public boolean clientHasPresortCustomer(long clientID) throws ServerArchipelException {
		return queryLong("select count(*)" + CLIENT_SETTINGS + " and S.PRESORTCUSTOMER = 'Y'", clientID) > 0;
	}

	/** The client's customer's setting for filtering the products that can be assigned (0 when none). */
	public int getClientFilterAssignProduct(long clientID) throws ServerArchipelException {
		// A missing row or a NULL column both read as 0.
		return (int) queryLong("select S.CLIENTFILTERASSIGNPRODUCT" + CLIENT_SETTINGS, clientID);
	}

	/** True when the customer keeps linen per client room. */
	public boolean existLinenPerClientRoom(long customerID) throws ServerArchipelException {
		return queryLong("select count(*) from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ? and LINENPERCLIENTROOM = 'Y'", customerID) > 0;
	}

	/** The customer of the invoice when it has an end user price list defined, else 0. */
	public long getCustomerForEndUserPriceListDefined(long invoiceNumber) throws ServerArchipelException {
		// The invoice's customer is INVOICEHEADER.DELTOCUSTOMER_LINK_ID; an unknown invoice, or
		// ENDUSERPRICELIST other than 'Y', gives 0.
		return queryLong("select S.CUSTOMER_ID from INVOICEHEADER IH join CUSTOMERRESIDENTIALSETTINGS S on S.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID "
				+ "where IH.INVOICENUMBER = ? and S.ENDUSERPRICELIST = 'Y'", invoiceNumber);
	}

	/**
	 * The label layout (ID and code) for the residential item's labels, from the settings of the
	 * customer of the item's client: the rag label layout for a rag, else the item label layout.
	 * Null when none is set.
	 */
	public LabelLayout getCodeLabelLayoutForResidentialItem(long residentialItemID, boolean isRag) throws ServerArchipelException {
		// Only one of two fixed column names is spliced into the SQL, chosen by isRag.
		String layoutColumn = isRag ? "S.RAGLABELLAYOUT_ID" : "S.LABELLAYOUT_ID";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The inner joins mean a missing item, client, settings row or layout ID all leave no
			// row, so null is returned.
			stmt = Transaction.getConnection().prepareStatement("select L.LABELLAYOUT_ID, L.CODE from UNIQUERESIDENTIALITEM U "
					+ "join CLIENT C on C.CLIENT_ID = U.CLIENT_ID join CUSTOMERRESIDENTIALSETTINGS S on S.CUSTOMER_ID = C.CUSTOMER_ID "
					+ "join LABELLAYOUT L on L.LABELLAYOUT_ID = " + layoutColumn + " where U.UNIQUERESIDENTIALITEM_ID = ?");
			stmt.setLong(1, residentialItemID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				LabelLayout labelLayout = new LabelLayout(rs.getLong(1));
				labelLayout.setCode(rs.getString(2));
				return labelLayout;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/** The first column of the first row as a long, 0 when there is no row. */
	private static long queryLong(String sql, long param) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setLong(1, param);
			rs = stmt.executeQuery();
			// Only the first row is read: for the count queries this is the count, for the others
			// the value of the first match.
			return rs.next() ? rs.getLong(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached when ExceptionHandlerServer.handle returns instead of throwing, so a failed
		// query also reads as 0.
		return 0;
	}
}
