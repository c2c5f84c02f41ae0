/*
 * Maps GarmentDispenser objects to GARMENTDISPENSER rows for the inherited persistence flow. The
 * constructor sets the CREATE, STORE, LOAD and REMOVE statements. create, store and loadInfo then
 * bind or read their parameters in the column order of FIELDS. bindFields is shared by insert and
 * update, so both stay aligned with FIELDS. Lists are built by loading every ID one row at a time.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the garment dispensers at the customers' delivery points (GARMENTDISPENSER). */
@Repository
public class PDGarmentDispenser extends PersistenceDelegate<GarmentDispenser> {

	/**
	 * This column order fixes the parameter order in bindFields and the column order read in
	 * loadInfo; changing one needs the other two to follow.
	 */
	private static final String FIELDS = "CODE, DESCRIPTION, INTERFACEI, SEQUENCENUMBER, DELIVERYPOINT_ID";

	public PDGarmentDispenser() {
		CREATE = "insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?)";
		// The replace turns "A, B" into "A = ?, B = ?", so the five fields take parameters 1 to 5
		// and the ID takes the sixth.
		STORE = "update GARMENTDISPENSER set " + FIELDS.replace(",", " = ?,") + " = ? where GARMENTDISPENSER_ID = ?";
		LOAD = "select " + FIELDS + " from GARMENTDISPENSER where GARMENTDISPENSER_ID = ?";
		REMOVE = "delete from GARMENTDISPENSER where GARMENTDISPENSER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, GarmentDispenser po, long sysUserID) throws Exception {
		// The ID comes from the table's sequence on the transaction's connection before the
		// insert. It is given to the object only after executeUpdate returns, so a failed insert
		// leaves the object without it.
		long id = getTableNextID(Transaction.getConnection(), "GARMENTDISPENSER");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GarmentDispenser po, long sysUserID) throws Exception {
		// bindFields returns the next free index, here 6, which the WHERE ID takes.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		// No row updated means the ID is not in the table; this is reported as an SQLException
		// with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, GarmentDispenser po) throws SQLException {
		stmt.setString(i++, po.getCode());
		stmt.setString(i++, po.getDescription());
		stmt.setInt(i++, po.getInterfaceI());
		stmt.setByte(i++, po.getSequenceNumber());
		stmt.setObject(i++, DbUtils.idOf(po.getDeliveryPoint()));
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GarmentDispenser po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setCode(rs.getString(1));
			po.setDescription(rs.getString(2));
			po.setInterfaceI(rs.getInt(3));
			po.setSequenceNumber(rs.getByte(4));
			// getObject tells SQL NULL apart from an ID of 0, since getLong would return 0 for
			// both; a missing delivery point stays null.
			po.setDeliveryPoint(rs.getObject(5) == null ? null : new DeliveryPoint(rs.getLong(5)));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<GarmentDispenser> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return load(DbUtils.queryLongs("select GARMENTDISPENSER_ID from GARMENTDISPENSER order by GARMENTDISPENSER_ID"));
	}

	private List<GarmentDispenser> load(List<Long> ids) throws ServerArchipelException {
		List<GarmentDispenser> result = new ArrayList<>();
		for (long id : ids) {
			GarmentDispenser po = new GarmentDispenser(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	private GarmentDispenser first(List<Long> ids) throws ServerArchipelException {
		// Loads only the first ID of the list, so further matches are never read; an empty list
		// gives null.
		List<GarmentDispenser> list = load(ids.isEmpty() ? ids : ids.subList(0, 1));
		return list.isEmpty() ? null : list.get(0);
	}

	/** The dispenser of the customer's delivery point, or null. */
	public GarmentDispenser getGarmentDispenserForDeliveryPoint(long customerID, long deliveryPointID) throws ServerArchipelException {
		// The join on DELIVERYPOINT makes the result null when the delivery point belongs to
		// another customer.
		return first(DbUtils.queryLongs("select gd.GARMENTDISPENSER_ID from GARMENTDISPENSER gd, DELIVERYPOINT dp where dp.DELIVERYPOINT_ID = gd.DELIVERYPOINT_ID "
				+ "and gd.DELIVERYPOINT_ID = ? and dp.CUSTOMER_ID = ? order by gd.GARMENTDISPENSER_ID", deliveryPointID, customerID));
	}
}
