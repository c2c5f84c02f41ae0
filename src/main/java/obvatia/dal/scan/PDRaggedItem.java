/*
 * Maps RAGGEDITEM rows to RaggedItem objects and looks ragged items up by ID code. The
 * constructor's SQL strings are what create, store and loadInfo bind, with bind and read keeping
 * the column order of FIELDS; query runs every list select, whether built from criteria in
 * getCollection or written out in the lookups. The lookups by code and business unit or customer
 * take the highest id as the latest, and latest then loads that item's wearer employment through
 * the PDWearerEmployment field.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.RaggedItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for RAGGEDITEM: the unique items taken out of circulation (ragged); a ragged item keeps the id of the unique item it was. */
@Repository
public class PDRaggedItem extends PersistenceDelegate<RaggedItem> {

	/**
	 * Loads the wearer employment of the item that latest returns.
	 */
	private PDWearerEmployment pdWearerEmployment;

	/**
	 * Column order shared by bind and read; CREATE and LOAD are built from it, while STORE lists
	 * its columns again.
	 */
	static final String FIELDS = "PRIMARYID, SECONDARYID, BUSINESSUNIT_ID, PRODUCTLINK_ID, SIZEDEFINITIONLINK_ID, RELATEDCUSTOMER_ID, WEAREREMPLOYMENT_ID, RESVALUECHARGED, SYSTEMUSER_ID, TIMESTAMP";

	public PDRaggedItem() {
		// getParams(11) is the id plus the ten FIELDS columns.
		CREATE = "insert into RAGGEDITEM (RAGGEDITEM_ID, " + FIELDS + ") values (" + getParams(11) + ")";
		STORE = "update RAGGEDITEM set PRIMARYID = ?, SECONDARYID = ?, BUSINESSUNIT_ID = ?, PRODUCTLINK_ID = ?, SIZEDEFINITIONLINK_ID = ?, RELATEDCUSTOMER_ID = ?, WEAREREMPLOYMENT_ID = ?, RESVALUECHARGED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RAGGEDITEM_ID = ?";
		LOAD = "select RAGGEDITEM_ID, " + FIELDS + " from RAGGEDITEM where RAGGEDITEM_ID = ?";
		REMOVE = "delete from RAGGEDITEM where RAGGEDITEM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, RaggedItem po, long sysUserID) throws Exception {
		// A ragged item keeps the id of the unique item it was; a new id only when it has none.
		long id = po.getID() > 0 ? po.getID() : getTableNextID(Transaction.getConnection(), "RAGGEDITEM");
		// An id of 0 or below counts as none; the id is set on the object only after the insert.
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RaggedItem po, long sysUserID) throws Exception {
		// bind fills 1 to 10 and returns 11, the index of the id in STORE's where clause.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// An update of no row means the id is not in the table, reported as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Writes the ten FIELDS values from idx on and returns the next index; RESVALUECHARGED is
	 * bound as a double, and the user and timestamp come from the caller and the clock.
	 */
	private static int bind(PreparedStatement stmt, int idx, RaggedItem po, long sysUserID) throws SQLException {
		stmt.setString(idx++, po.getPrimaryID());
		stmt.setString(idx++, po.getSecondaryID());
		stmt.setObject(idx++, DbUtils.idOf(po.getBusinessUnit()));
		stmt.setObject(idx++, DbUtils.idOf(po.getProductLink()));
		stmt.setObject(idx++, DbUtils.idOf(po.getSizeDefinitionLink()));
		stmt.setObject(idx++, DbUtils.idOf(po.getRelatedCustomer()));
		stmt.setObject(idx++, DbUtils.idOf(po.getWearerEmployment()));
		stmt.setDouble(idx++, po.getResValueCharged());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, RaggedItem po) throws SQLException {
		po.setPrimaryID(rs.getString(idx++));
		po.setSecondaryID(rs.getString(idx++));
		// wasNull right after each getLong tells a missing reference from id 0; each reference
		// object is built from its id alone.
		long businessUnitID = rs.getLong(idx++);
		po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
		long productLinkID = rs.getLong(idx++);
		po.setProductLink(rs.wasNull() ? null : new ProductLink(productLinkID));
		long sizeDefinitionLinkID = rs.getLong(idx++);
		po.setSizeDefinitionLink(rs.wasNull() ? null : new SizeDefinitionLink(sizeDefinitionLinkID));
		long relatedCustomerID = rs.getLong(idx++);
		po.setRelatedCustomer(rs.wasNull() ? null : new Customer(relatedCustomerID));
		long wearerEmploymentID = rs.getLong(idx++);
		po.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(wearerEmploymentID));
		// A null RESVALUECHARGED reads as 0.
		po.setResValueCharged(rs.getDouble(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RaggedItem po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// LOAD puts the id first, so the fields are read from index 2.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<RaggedItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select RAGGEDITEM_ID, " + FIELDS + " from RAGGEDITEM" + (where == null ? "" : " where " + where) + " order by RAGGEDITEM_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<RaggedItem> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<RaggedItem> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Criteria values take the first placeholders and the params follow; the lookups below
			// pass null criteria, so their params start at 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				RaggedItem po = new RaggedItem(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Whether an item with the ID code (primary or secondary) was ragged. */
	public boolean isUniqueItemRagged(String idCode) throws ServerArchipelException {
		// True for any ragged item with the code, whatever its business unit or customer; it
		// relies on ragged item ids being above 0.
		return getUniqueItemID(idCode) > 0;
	}

	/** The id of the ragged item with the ID code (primary or secondary), -1 when there is none. */
	public long getUniqueItemID(String idCode) throws ServerArchipelException {
		// The code is matched against both columns, and max picks the highest id, the newest, when
		// several items were ragged with the same code.
		return DbUtils.queryLong(-1L, "select max(RAGGEDITEM_ID) from RAGGEDITEM where PRIMARYID = ? or SECONDARYID = ?", idCode, idCode);
	}

	/** The latest ragged item with the ID code that was ragged in the business unit, null when there is none. */
	public RaggedItem getRaggedItem(String idCode, long businessUnitID) throws ServerArchipelException {
		// Descending id order puts the newest first, which latest returns; with null criteria the
		// params fill the placeholders in order, the code twice and then the business unit.
		List<RaggedItem> items = query("select RAGGEDITEM_ID, " + FIELDS + " from RAGGEDITEM where (PRIMARYID = ? or SECONDARYID = ?) and BUSINESSUNIT_ID = ? order by RAGGEDITEM_ID desc",
				null, idCode, idCode, businessUnitID);
		return latest(items);
	}

	/** The latest ragged item with the ID code that belonged to the customer, null when there is none. */
	public RaggedItem getRaggedItemForCustomer(String idCode, long customerID) throws ServerArchipelException {
		// As getRaggedItem, but matched on the related customer instead of the business unit.
		List<RaggedItem> items = query("select RAGGEDITEM_ID, " + FIELDS + " from RAGGEDITEM where (PRIMARYID = ? or SECONDARYID = ?) and RELATEDCUSTOMER_ID = ? order by RAGGEDITEM_ID desc",
				null, idCode, idCode, customerID);
		return latest(items);
	}

	/** The ragged items that were made of the fabric charge (UNIQUEITEMFABRICCHARGE links item and charge). */
	public List<RaggedItem> getRaggedItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException {
		// The unique item ids in UNIQUEITEMFABRICCHARGE find ragged items because a ragged item
		// keeps the id of its unique item; the list is sorted by primary ID code.
		return query("select RAGGEDITEM_ID, " + FIELDS + " from RAGGEDITEM where RAGGEDITEM_ID in (select UNIQUEITEM_ID from UNIQUEITEMFABRICCHARGE where FABRICCHARGE_ID = ?) order by PRIMARYID",
				null, fabricChargeID);
	}

	/** The columns of the criteria properties of the garment views (productID, sizeID); others name their column. */
	@Override
	public String getDBColumnByProperty(String property) {
		// Only productID and sizeID are renamed; any other property is used as it stands, and a
		// null property throws, as a switch on a null String does.
		switch (property) {
		case "productID":
			return "PRODUCTLINK_ID";
		case "sizeID":
			return "SIZEDEFINITIONLINK_ID";
		default:
			return property;
		}
	}

	/** The first of the items, with the wearer and sequence number of its wearer employment (which the replacement of a ragged item reads); null when there is none. */
	private RaggedItem latest(List<RaggedItem> items) throws ServerArchipelException {
		try {
			// Only the first item's employment is loaded, and only when it has one; an empty list
			// skips the load.
			if (!items.isEmpty() && items.get(0).getWearerEmployment() != null) {
				pdWearerEmployment.loadInfo(items.get(0).getWearerEmployment(), false);
			}
		} catch (NoDataFoundException e) {
			// an employment that is gone keeps its id only
		}
		// The first item is the newest one, given the descending id order of the callers' queries.
		return items.isEmpty() ? null : items.get(0);
	}
}
