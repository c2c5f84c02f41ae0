/*
 * Maps Locker objects to LOCKER rows and finds lockers by customer, status, bank and locker code,
 * or wearer employment. Single-locker lookups get an ID with a query and load it through
 * loadLockerInfo, and first turns a missing or non-positive ID into null. The free or in-use
 * status is kept apart from the wearer employments that point at a locker. For that reason,
 * makeLockerAvailable checks those employments before it frees a locker.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.Locker;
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

/**
 * Persistence for the lockers of the customers (LOCKER): a bank and locker code at a delivery
 * point, status 1 free and 2 in use; a wearer employment holds its locker in LOCKER_ID.
 */
@Repository
public class PDLocker extends PersistenceDelegate<Locker> {

	private static final String FIELDS = "BANK, CUSTOMER_ID, DELIVERYPOINT_ID, LOCKER, LOCKERSTATUS";

	public PDLocker() {
		CREATE = "insert into LOCKER (LOCKER_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?)";
		// Expands to "BANK = ?, CUSTOMER_ID = ?, DELIVERYPOINT_ID = ?, LOCKER = ?, LOCKERSTATUS =
		// ?", so the ID takes parameter 6.
		STORE = "update LOCKER set " + FIELDS.replace(",", " = ?,") + " = ? where LOCKER_ID = ?";
		LOAD = "select " + FIELDS + " from LOCKER where LOCKER_ID = ?";
		REMOVE = "delete from LOCKER where LOCKER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Locker po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "LOCKER");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Locker po, long sysUserID) throws Exception {
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, Locker po) throws SQLException {
		stmt.setString(i++, po.getBank());
		stmt.setObject(i++, DbUtils.idOf(po.getCustomer()));
		stmt.setObject(i++, DbUtils.idOf(po.getDeliveryPoint()));
		stmt.setString(i++, po.getLocker());
		stmt.setShort(i++, po.getLockerStatus());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Locker po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setBank(rs.getString(1));
			// getObject tells a NULL customer or delivery point apart from ID 0, so missing links
			// load as null references.
			po.setCustomer(rs.getObject(2) == null ? null : new Customer(rs.getLong(2)));
			po.setDeliveryPoint(rs.getObject(3) == null ? null : new DeliveryPoint(rs.getLong(3)));
			po.setLocker(rs.getString(4));
			po.setLockerStatus(rs.getShort(5));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<Locker> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Without a customer criterion the value is -1, which makes "? = -1" true and lists every
		// locker.
		long customerID = DbUtils.conditionLong(sc, "customer", -1);
		List<Locker> result = new ArrayList<>();
		// Ordered by bank, then by locker code, with a separate load for each row.
		for (long id : DbUtils.queryLongs("select LOCKER_ID from LOCKER where (? = -1 or CUSTOMER_ID = ?) order by BANK, LOCKER", customerID, customerID)) {
			result.add(loadLockerInfo(id));
		}
		return result;
	}

	public Locker loadLockerInfo(long lockerID) throws ServerArchipelException {
		Locker locker = new Locker(lockerID);
		loadInfo(locker);
		return locker;
	}

	/**
	 * Takes the first ID the query yields; -1 when there is none, like any ID of 0 or below,
	 * becomes null.
	 */
	private Locker first(String sql, Object... params) throws ServerArchipelException {
		long id = DbUtils.queryLong(-1, sql, params);
		return id <= 0 ? null : loadLockerInfo(id);
	}

	/** The customer's first locker (by bank and locker) with the status, or null. */
	public Locker getFirstLockerFromCustomerByStatus(long customerID, int status) throws ServerArchipelException {
		// Ordered by bank first, so with bank A locker 02 and bank B locker 01 both matching, A's
		// locker 02 is returned.
		return first("select LOCKER_ID from LOCKER where CUSTOMER_ID = ? and LOCKERSTATUS = ? order by BANK, LOCKER", customerID, status);
	}

	public final Locker getLockerByBankAndLocker(long customerID, String bank, String locker) throws ServerArchipelException {
		return first("select LOCKER_ID from LOCKER where CUSTOMER_ID = ? and BANK = ? and LOCKER = ?", customerID, bank, locker);
	}

	public final Locker getLockerForWearerEmploymentID(long wearerEmploymentID) throws ServerArchipelException {
		// Reads the employment's LOCKER_ID and loads that locker; an employment without one gives
		// null.
		return first("select LOCKER_ID from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = ? and LOCKER_ID is not null", wearerEmploymentID);
	}

	/** The locker of the wearer's employment, or -1. */
	public long getLockerIDForWearer(long wearerID) throws ServerArchipelException {
		// max picks the highest locker ID when several employments of the wearer hold one.
		return DbUtils.queryLong(-1, "select max(LOCKER_ID) from WEAREREMPLOYMENT where WEARER_ID = ?", wearerID);
	}

	/** Frees the locker, unless another wearer employment than the given one still uses it. */
	public void makeLockerAvailable(long lockerID, long wearerEmploymentID) throws ServerArchipelException {
		// Sets status 1 only when no employment other than the given one still refers to the
		// locker. Example: locker 7 is held by employments 10 and 11, so freeing it for 10 changes
		// nothing because 11 still points to it. The employment's own LOCKER_ID is not cleared
		// here.
		DbUtils.update("update LOCKER set LOCKERSTATUS = 1 where LOCKER_ID = ? and not exists (select 1 from WEAREREMPLOYMENT where LOCKER_ID = ? "
				+ "and WEAREREMPLOYMENT_ID <> ?)", lockerID, lockerID, wearerEmploymentID);
	}
}
