/*
 * Maps invoice line types to and from rows of INVOICELINETYPE and answers lookups about them. The
 * constructor fills the SQL texts that the PersistenceDelegate base runs. Loads go through
 * loadInfo, and creates and stores go through createOrStore; both read or bind columns in
 * TABLE_FIELDS order. Every query helper builds its objects through readDataIntoObject, starting
 * after the ID column. Lookups by type, plant, contract purchase order or customer start from
 * getCollection, then filter or enrich the result with further queries through DbUtils.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists InvoiceLineType objects in INVOICELINETYPE.
 */
@Repository
public class PDInvoiceLineType extends PersistenceDelegate<InvoiceLineType> {

	/**
	 * Sets the SQL the base class runs. CREATE has nine markers in TABLE_FIELDS order, and STORE
	 * has eight SET markers followed by the ID; createOrStore binds in exactly these orders.
	 */
	public PDInvoiceLineType() {
		TABLENAME = "INVOICELINETYPE";
		TABLENAME_ID = "INVOICELINETYPE_ID";
		TABLE_FIELDS = "INVOICELINETYPE_ID, CODE, DESCRIPTION, TYPE, INCLUDEINMINIMUMCALC, TURNOVERGROUP_ID, DEFAULTMISCTAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into INVOICELINETYPE (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update INVOICELINETYPE set CODE = ?, DESCRIPTION = ?, TYPE = ?, INCLUDEINMINIMUMCALC = ?, TURNOVERGROUP_ID = ?, DEFAULTMISCTAXGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINETYPE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from INVOICELINETYPE where INVOICELINETYPE_ID = ?";
		REMOVE = "delete from INVOICELINETYPE where INVOICELINETYPE_ID = ?";
		// The for update clause keeps the row locked until the transaction ends while the last
		// writer and time are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINETYPE where INVOICELINETYPE_ID = ? for update";
	}

	@Override
	public List<InvoiceLineType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// getSQLWhere builds the where text from the criteria, and getCollectionWhere binds its
		// markers from the same criteria.
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<InvoiceLineType> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<InvoiceLineType> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows come in ascending ID order, so callers that take the first match get the lowest
			// ID.
			String sql = "select " + TABLE_FIELDS + " from INVOICELINETYPE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by INVOICELINETYPE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Markers are bound only when there is both a where clause and criteria to bind from;
			// with no where clause every row is read.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				InvoiceLineType obj = new InvoiceLineType(rs.getLong(1));
				// Column 1 was the ID used for the constructor, so the other fields start at index
				// 2.
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Any failure is passed to ExceptionHandlerServer.handle, and if that returns, the
			// rows read so far are returned; finally closes the result set and statement in every
			// case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineType obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setType(rs.getInt(idx++));
		// The flag is kept as Y or N; any other value, including NULL, reads as false.
		obj.setIncludeInMinimumCalc("Y".equals(rs.getString(idx++)));
		// getLong gives 0 for a NULL column, so wasNull decides between no group and a group with
		// that ID; the group object holds only its ID.
		long turnoverGroupID = rs.getLong(idx++);
		obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
		long defaultMiscTaxGroupID = rs.getLong(idx++);
		obj.setDefaultMiscTaxGroup(rs.wasNull() ? null : new TaxGroup(defaultMiscTaxGroupID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// With idx 2 this reads columns 2 to 9 and returns 10.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineType obj, int idx, boolean loadAll) throws SQLException {
		// loadAll makes no difference for this type.
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineType obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// When no row has the ID, the load fails with an SQLException of vendor code 1403
			// instead of leaving the object unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Shared by create and store: binds the fields, runs the statement, then copies user and
	 * timestamp to the object. For a create the ID is marker 1 and the values are 2 to 9; for a
	 * store the values are 1 to 8 and the ID, for the where clause, is 9.
	 */
	private long createOrStore(PreparedStatement stmt, InvoiceLineType obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// A positive ID set by the caller is kept; otherwise the next table ID is taken before
			// anything is bound.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "INVOICELINETYPE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setInt(idx++, obj.getType());
		stmt.setString(idx++, obj.isIncludeInMinimumCalc() ? "Y" : "N");
		// A missing group is written as NULL, which readDataIntoObject reads back as null.
		if (obj.getTurnoverGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getTurnoverGroup().getID());
		}
		if (obj.getDefaultMiscTaxGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDefaultMiscTaxGroup().getID());
		}
		stmt.setLong(idx++, sysUserID);
		// The same timestamp is written to the row and set on the object, so both agree.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that hit no row fails the same way loadInfo does; inserts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// Reached only after the statement succeeded, so on failure the object keeps its previous
		// user and timestamp.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLineType obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineType obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps bean property names to columns for where clauses; any other property, including
		// user and timestamp, gives null.
		switch (property) {
			case "ID": return "INVOICELINETYPE_ID";
			case "code": return "CODE";
			case "description": return "DESCRIPTION";
			case "type": return "TYPE";
			case "includeInMinimumCalc": return "INCLUDEINMINIMUMCALC";
			case "turnoverGroup": return "TURNOVERGROUP_ID";
			case "defaultMiscTaxGroup": return "DEFAULTMISCTAXGROUP_ID";
			default: return null;
		}
	}

	/** The invoice line type of the type (1 rent, 2 wash ...), or null. */
	public InvoiceLineType getInvoiceLineTypeForType(int type) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("TYPE", 1, type, 9);
		List<InvoiceLineType> found = getCollection(sc);
		// When several rows share the type, the ID order of getCollection makes the lowest ID win;
		// no match gives null.
		return found.isEmpty() ? null : found.get(0);
	}

	/** The turnover group of the invoice line type of the type, or null. */
	public TurnoverGroup getTurnoverGroupOfInvoiceLineType(int type) throws ServerArchipelException {
		InvoiceLineType ilt = getInvoiceLineTypeForType(type);
		return ilt == null ? null : ilt.getTurnoverGroup();
	}

	/** The default tax group for miscellaneous lines of the invoice line type, or null. */
	public TaxGroup getDefaultMiscTaxGroup(long invoiceLineTypeID) throws ServerArchipelException {
		InvoiceLineType ilt = new InvoiceLineType(invoiceLineTypeID);
		// load fills the object through LOAD; the result holds only the tax group ID, or is null
		// when the column is NULL.
		load(ilt);
		return ilt.getDefaultMiscTaxGroup();
	}

	/** The subtypes of the invoice line types of the type. */
	public List<InvoiceLineSubType> getInvoiceLineSubtypePerType(int type) throws ServerArchipelException {
		return Main.getBean(PDInvoiceLineSubType.class).getSubTypesOfType(type);
	}

	/** The invoice line types of the criteria that are children (have a turnover group of their own). */
	public List<InvoiceLineType> getAllInvoiceLineTypeChild(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** As above, those used on lines of the contract purchase order (-1: all). */
	public List<InvoiceLineType> getAllInvoiceLineTypeChild(SelectionCriteria sc, long contractPurchaseOrderID) throws ServerArchipelException {
		List<InvoiceLineType> result = new ArrayList<>();
		for (InvoiceLineType ilt : getCollection(sc)) {
			// With -1 the count is skipped and every type is kept; otherwise one count query per
			// type keeps the types that appear on at least one line of the order.
			if (contractPurchaseOrderID == -1 || DbUtils.queryLong(0, "select count(*) from INVOICELINE where INVOICELINETYPE_ID = ? and CONTRACTPURCHASEORDER_ID = ?",
					ilt.getID(), contractPurchaseOrderID) > 0) {
				result.add(ilt);
			}
		}
		return result;
	}

	/** The invoice line types of the criteria defined for the plant. */
	public List<InvoiceLineType> getAllInvoiceLineTypeChildPerPlant(SelectionCriteria sc, long plantID, java.util.Date budgetStart, java.util.Date budgetEnd, long customerID)
			throws ServerArchipelException {
		List<InvoiceLineType> result = new ArrayList<>();
		for (InvoiceLineType ilt : getCollection(sc)) {
			// One count query per type; a type is kept when at least one PLANTINVOICELINETYPE row
			// links it to the plant.
			if (DbUtils.queryLong(0, "select count(*) from PLANTINVOICELINETYPE where INVOICELINETYPE_ID = ? and PLANT_ID = ?", ilt.getID(), plantID) > 0) {
				result.add(ilt);
			}
		}
		return result;
	}

	/** The customer's tax definitions of the invoice line type, each with its customer, line type, tax and the customer's turnover groups of the line type. */
	public List<obvatia.bl.billing.CustomerInvLineTypeTaxTurnoverDef> getCustomerInvLineTypeTaxTurnoverDef(long customerID, long invoiceLineTypeID) throws ServerArchipelException {
		List<obvatia.bl.billing.CustomerInvLineTypeTaxTurnoverDef> result = new ArrayList<>();
		// One definition per tax definition row of the customer and line type.
		for (Long id : DbUtils.queryLongs("select CUSTOMERINVLINETYPETAXDEF_ID from CUSTOMERINVLINETYPETAXDEF where CUSTOMER_ID = ? and INVLINETYPE_ID = ?",
				customerID, invoiceLineTypeID)) {
			obvatia.bl.billing.CustomerInvLineTypeTaxTurnoverDef def = new obvatia.bl.billing.CustomerInvLineTypeTaxTurnoverDef(id);
			def.setCustomer(new obvatia.bl.customer.Customer(customerID));
			def.setInvLineType(new InvoiceLineType(invoiceLineTypeID));
			// The tax object gets the same ID as the definition and is filled through its own
			// persistence delegate.
			def.setTax(new obvatia.bl.customer.CustomerInvLineTypeTaxDef(id));
			getPersistenceDelegateByPO(obvatia.bl.customer.CustomerInvLineTypeTaxDef.class).loadInfo(def.getTax());
			List<obvatia.bl.customer.CustomerInvLineTypeTogDef> turnoverGroups = new ArrayList<>();
			// This query depends only on customer and line type, so each definition gets an equal
			// list, in ID order, loaded again for each definition.
			for (Long togID : DbUtils.queryLongs("select CUSTOMERINVLINETYPETOGDEF_ID from CUSTOMERINVLINETYPETOGDEF where CUSTOMER_ID = ? and INVOICELINETYPE_ID = ?"
					+ " order by CUSTOMERINVLINETYPETOGDEF_ID", customerID, invoiceLineTypeID)) {
				obvatia.bl.customer.CustomerInvLineTypeTogDef tog = new obvatia.bl.customer.CustomerInvLineTypeTogDef(togID);
				getPersistenceDelegateByPO(obvatia.bl.customer.CustomerInvLineTypeTogDef.class).loadInfo(tog);
				turnoverGroups.add(tog);
			}
			def.setTurnovergroups(turnoverGroups);
			result.add(def);
		}
		return result;
	}

	/** The number of customer tax definitions of the line type whose tax differs from the new one. */
	public long getNoOfCustGDefTaxChangedForInvoiceLineType(long invoiceLineTypeID, long newTaxID) throws ServerArchipelException {
		// Rows without a tax are excluded; for example, taxes 5, 7 and NULL checked against new
		// tax 7 give a count of 1.
		return DbUtils.queryLong(0, "select count(*) from CUSTOMERINVLINETYPETAXDEF where INVLINETYPE_ID = ? and TAX_ID is not null and TAX_ID <> ?", invoiceLineTypeID, newTaxID);
	}
}
