package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemFlag;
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
import java.util.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for UNIQUEITEMFLAG, the flags on unique items (key UNIQUEITEM_ID, FLAG_ID; the
 * object's ID is the flag's ID).
 */
@Repository
public class PDUniqueItemFlag extends PersistenceDelegate<UniqueItemFlag> {

	/** The unique items of a wearer of the customer (through their employments). */
	private static final String WEARER_ITEMS = "select UIN.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UIN, WEAREREMPLOYMENT WE, WEARER W "
			+ "where WE.WEAREREMPLOYMENT_ID = UIN.WEAREREMPLOYMENT_ID and W.WEARER_ID = WE.WEARER_ID and W.CUSTOMER_ID = ? and W.WEARER_ID = ?";

	public PDUniqueItemFlag() {
		CREATE = "insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXTITEM, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update UNIQUEITEMFLAG set STARTDATE = ?, FREETEXTITEM = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ? and FLAG_ID = ?";
		LOAD = "select STARTDATE, FREETEXTITEM, SYSTEMUSER_ID, TIMESTAMP from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID = ?";
		REMOVE = "delete from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemFlag po, long sysUserID) throws Exception {
		stmt.setLong(1, po.getUniqueItemID());
		stmt.setLong(2, po.getID());
		stmt.setTimestamp(3, po.getStartDate() != null ? new Timestamp(po.getStartDate().getTime()) : null);
		stmt.setString(4, po.getFreeText());
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemFlag po, long sysUserID) throws Exception {
		stmt.setTimestamp(1, po.getStartDate() != null ? new Timestamp(po.getStartDate().getTime()) : null);
		stmt.setString(2, po.getFreeText());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(5, po.getUniqueItemID());
		stmt.setLong(6, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemFlag po) throws Exception {
		stmt.setLong(1, po.getUniqueItemID());
		stmt.setLong(2, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setStartDate(rs.getTimestamp(1));
			po.setFreeText(rs.getString(2));
			po.setSystemUserID(rs.getLong(3));
			po.setTimestamp(rs.getTimestamp(4));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Whether the unique item has the flag. */
	public boolean existsFlagForUniqueItem(long flagID, long uniqueItemID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select 1 from UNIQUEITEMFLAG where FLAG_ID = ? and UNIQUEITEM_ID = ?");
			stmt.setLong(1, flagID);
			stmt.setLong(2, uniqueItemID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/** Takes the flag off the unique item. */
	public void removeUniqueItemFlagForFlag(long uniqueItemID, long flagID) throws ServerArchipelException {
		execute("delete from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID = ?", uniqueItemID, flagID);
	}

	/**
	 * Puts the flag on every unique item of the wearer (only those of the given employments when
	 * the list of employment IDs is not null): existing flags get the new start date and remark.
	 */
	public void createOrUpdateUniqueItemFlag(long customerID, long wearerID, long flagID, Date startDate, String remark,
			List<?> wearerEmploymentIDs) throws ServerArchipelException {
		if (flagID <= 0) {
			return;
		}
		StringBuilder items = new StringBuilder(WEARER_ITEMS);
		if (wearerEmploymentIDs != null) {
			items.append(" and WE.WEAREREMPLOYMENT_ID in (").append(getParams(wearerEmploymentIDs.size())).append(")");
		}
		Object[] itemParams = new Object[2 + (wearerEmploymentIDs != null ? wearerEmploymentIDs.size() : 0)];
		itemParams[0] = customerID;
		itemParams[1] = wearerID;
		for (int i = 2; i < itemParams.length; i++) {
			itemParams[i] = wearerEmploymentIDs.get(i - 2);
		}
		Timestamp start = startDate != null ? new Timestamp(startDate.getTime()) : null;
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		long sysUserID = getSysUserID();
		execute("update UNIQUEITEMFLAG set STARTDATE = ?, FREETEXTITEM = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FLAG_ID = ? and UNIQUEITEM_ID in ("
				+ items + ")", concat(new Object[] { start, remark, sysUserID, now, flagID }, itemParams));
		execute("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXTITEM, SYSTEMUSER_ID, TIMESTAMP) select I.UNIQUEITEM_ID, ?, ?, ?, ?, ? from ("
				+ items + ") I where not exists (select 1 from UNIQUEITEMFLAG F where F.UNIQUEITEM_ID = I.UNIQUEITEM_ID and F.FLAG_ID = ?)",
				concat(concat(new Object[] { flagID, start, remark, sysUserID, now }, itemParams), new Object[] { flagID }));
	}

	private static Object[] concat(Object[] a, Object[] b) {
		Object[] r = new Object[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private void execute(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** All flags of all unique items (the criteria are not applied). */
	@Override
	public List<UniqueItemFlag> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<UniqueItemFlag> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement("select FLAG_ID, UNIQUEITEM_ID, STARTDATE, FREETEXTITEM, SYSTEMUSER_ID, TIMESTAMP from UNIQUEITEMFLAG"
					+ (where == null ? "" : " where " + where));
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItemFlag f = new UniqueItemFlag(rs.getLong(1));
				f.setUniqueItemID(rs.getLong(2));
				f.setStartDate(rs.getTimestamp(3));
				f.setFreeText(rs.getString(4));
				f.setSystemUserID(rs.getLong(5));
				f.setTimestamp(rs.getTimestamp(6));
				result.add(f);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
