package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for WEAREREMPLOYMENT, the employments of a wearer (numbered by SEQUENCENUMBER). The
 * wearer whose employments are stored is handed in with setWearer before genericStoreAll.
 */
@Repository
public class PDWearerEmployment extends PersistenceDelegate<WearerEmployment> {

	private static final String COLUMNS = "WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, CARDNUMBER, DELIVERYPOINT_ID, DISPENSECREDIT, "
			+ "DISTRIBUTIONPOINT_ID, EXTERNALLOCKER_ID, FLAG_ID, FLAGSTARTDATE, GARMENTDISPENSER_ID, LOCKER_ID, WEARERFUNCTION_ID, SYSTEMUSER_ID, TIMESTAMP";

	private Wearer wearer;

	public PDWearerEmployment() {
		CREATE = "insert into WEAREREMPLOYMENT (" + COLUMNS + ") values (" + getParams(15) + ")";
		STORE = "update WEAREREMPLOYMENT set WEARER_ID = ?, SEQUENCENUMBER = ?, CARDNUMBER = ?, DELIVERYPOINT_ID = ?, DISPENSECREDIT = ?, "
				+ "DISTRIBUTIONPOINT_ID = ?, EXTERNALLOCKER_ID = ?, FLAG_ID = ?, FLAGSTARTDATE = ?, GARMENTDISPENSER_ID = ?, LOCKER_ID = ?, "
				+ "WEARERFUNCTION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_ID = ?";
		LOAD = "select " + COLUMNS + " from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = ?";
		REMOVE = "delete from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = ?";
	}

	/** The wearer whose employments are stored next. */
	public void setWearer(Wearer wearer) {
		this.wearer = wearer;
	}

	@Override
	public long create(PreparedStatement stmt, WearerEmployment po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WEAREREMPLOYMENT");
		stmt.setLong(1, id);
		setValues(stmt, po, 2, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WearerEmployment po, long sysUserID) throws Exception {
		stmt.setLong(setValues(stmt, po, 1, sysUserID), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int setValues(PreparedStatement stmt, WearerEmployment po, int idx, long sysUserID) throws SQLException {
		Wearer w = po.getWearer() != null ? po.getWearer() : wearer;
		stmt.setObject(idx++, w != null ? w.getID() : null);
		stmt.setShort(idx++, po.getSequenceNumber());
		stmt.setString(idx++, po.getCardNumber());
		stmt.setObject(idx++, id(po.getDeliveryPoint()));
		stmt.setInt(idx++, po.getDispenseCredit());
		stmt.setObject(idx++, id(po.getDistributionPoint()));
		stmt.setObject(idx++, id(po.getExternalLocker()));
		stmt.setObject(idx++, id(po.getFlag()));
		stmt.setTimestamp(idx++, po.getFlagStartDate() != null ? new Timestamp(po.getFlagStartDate().getTime()) : null);
		stmt.setObject(idx++, id(po.getGarmentDispenser()));
		stmt.setObject(idx++, id(po.getLocker()));
		stmt.setObject(idx++, id(po.getWearerFunction()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	private static Long id(PersistentObject po) {
		return po != null && po.getID() > 0 ? po.getID() : null;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerEmployment po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	private void read(ResultSet rs, WearerEmployment po) throws SQLException {
		po.setID(rs.getLong(1));
		po.setWearer(rs.getObject(2) != null ? new Wearer(rs.getLong(2)) : null);
		po.setSequenceNumber(rs.getShort(3));
		po.setCardNumber(rs.getString(4));
		po.setDeliveryPoint(rs.getObject(5) != null ? new DeliveryPoint(rs.getLong(5)) : null);
		po.setDispenseCredit(rs.getInt(6));
		po.setDistributionPoint(rs.getObject(7) != null ? new DistributionPoint(rs.getLong(7)) : null);
		po.setExternalLocker(rs.getObject(8) != null ? new Locker(rs.getLong(8)) : null);
		po.setFlag(rs.getObject(9) != null ? new Flag(rs.getLong(9)) : null);
		po.setFlagStartDate(rs.getTimestamp(10));
		po.setGarmentDispenser(rs.getObject(11) != null ? new GarmentDispenser(rs.getLong(11)) : null);
		po.setLocker(rs.getObject(12) != null ? new Locker(rs.getLong(12)) : null);
		po.setWearerFunction(rs.getObject(13) != null ? new WearerFunction(rs.getLong(13)) : null);
		po.setSystemUserID(rs.getLong(14));
		po.setTimestamp(rs.getTimestamp(15));
	}

	/** The wearer's employments in sequence order. */
	public ArrayList<WearerEmployment> getInfoCollection(Wearer wearer, boolean sortCustomer, Customer customer) throws ServerArchipelException {
		return loadEveryting(wearer.getID());
	}

	/** All employments of the wearer in sequence order. */
	public ArrayList<WearerEmployment> loadEveryting(long wearerID) throws ServerArchipelException {
		ArrayList<WearerEmployment> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from WEAREREMPLOYMENT where WEARER_ID = ? order by SEQUENCENUMBER");
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				WearerEmployment we = new WearerEmployment();
				read(rs, we);
				result.add(we);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** All rows (the criteria are not applied), each loaded with loadInfo. */
	@Override
	public List<WearerEmployment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<WearerEmployment> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT order by WEAREREMPLOYMENT_ID");
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(new WearerEmployment(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		for (WearerEmployment po : result) {
			loadInfo(po);
		}
		return result;
	}
}
