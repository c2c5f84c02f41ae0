/*
 * Saves the flags set on unique residential items and reads them back with a description in a
 * chosen language. create, store, loadInfo and remove address one flag row by its item ID and flag
 * ID. storeAll turns a list of pending changes into those calls. The readers share the SELECT text
 * and the private query, which also fills code and description.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence for UNIQUERESIDENTIALITEMFLAG, the flags on unique residential items (key
 * UNIQUERESIDENTIALITEM_ID, FLAG_ID; the object's ID is the flag's ID).
 */
@Repository
public class PDUniqueResidentialItemFlag extends PersistenceDelegate<UniqueResidentialItemFlag> {

	/**
	 * The two language placeholders come first in every query built on SELECT, so the first two
	 * query parameters are always the language IDs and any WHERE values follow them. The
	 * description falls back from the first language to the second, then to the flag's code.
	 * Callers passing -1 for both get the code unless a description is stored under language -1.
	 */
	private static final String SELECT = "select URIF.FLAG_ID, URIF.UNIQUERESIDENTIALITEM_ID, URIF.STARTDATE, URIF.FREETEXT, F.CODE, "
			+ "coalesce(FD.DESCRIPTION, FD1.DESCRIPTION, F.CODE) from UNIQUERESIDENTIALITEMFLAG URIF join FLAG F on F.FLAG_ID = URIF.FLAG_ID "
			+ "left outer join FLAG_DESC FD on FD.FLAG_ID = F.FLAG_ID and FD.LANGUAGE_ID = ? "
			+ "left outer join FLAG_DESC FD1 on FD1.FLAG_ID = F.FLAG_ID and FD1.LANGUAGE_ID = ? ";

	/**
	 * No REMOVE statement is set; remove issues its own delete.
	 */
	public PDUniqueResidentialItemFlag() {
		CREATE = "insert into UNIQUERESIDENTIALITEMFLAG (UNIQUERESIDENTIALITEM_ID, FLAG_ID, STARTDATE, FREETEXT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update UNIQUERESIDENTIALITEMFLAG set STARTDATE = ?, FREETEXT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUERESIDENTIALITEM_ID = ? and FLAG_ID = ?";
		LOAD = "select STARTDATE, FREETEXT, SYSTEMUSER_ID, TIMESTAMP from UNIQUERESIDENTIALITEMFLAG where UNIQUERESIDENTIALITEM_ID = ? and FLAG_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueResidentialItemFlag po, long sysUserID) throws Exception {
		// FLAG_ID is bound from po.getID() and nothing is generated, so the returned ID is the
		// flag ID the object already had.
		DbUtils.bind(stmt, po.getUniqueResidentialItemID(), po.getID(), po.getStartDate(), po.getFreeText(), sysUserID,
				new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueResidentialItemFlag po, long sysUserID) throws Exception {
		DbUtils.bind(stmt, po.getStartDate(), po.getFreeText(), sysUserID, new Timestamp(System.currentTimeMillis()),
				po.getUniqueResidentialItemID(), po.getID());
		// No updated row means the item does not have this flag. This is reported with vendor code
		// 1403, as loadInfo does for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueResidentialItemFlag po) throws Exception {
		// Binds the same two keys as the WHERE clause of STORE, item first.
		DbUtils.bind(stmt, po.getUniqueResidentialItemID(), po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Only the stored columns are read here. Code and description come only from query.
			po.setStartDate(rs.getDate(1));
			po.setFreeText(rs.getString(2));
			po.setSystemUserID(rs.getLong(3));
			po.setTimestamp(rs.getTimestamp(4));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Takes the flag off its item. */
	public void remove(UniqueResidentialItemFlag po) throws ServerArchipelException {
		DbUtils.update("delete from UNIQUERESIDENTIALITEMFLAG where UNIQUERESIDENTIALITEM_ID = ? and FLAG_ID = ?",
				po.getUniqueResidentialItemID(), po.getID());
	}

	/** The flag on the item, or null when the item does not have it. */
	public UniqueResidentialItemFlag getUniqueItemFlag(long uniqueResidentialItemID, long flagID) throws ServerArchipelException {
		// Both language IDs are -1, so the description falls back to the flag code unless one is
		// stored under language -1.
		List<UniqueResidentialItemFlag> list = query(SELECT + "where URIF.UNIQUERESIDENTIALITEM_ID = ? and URIF.FLAG_ID = ?", -1L, -1L,
				uniqueResidentialItemID, flagID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Inserts, updates or deletes the flags of the item as their DB flag ('I', 'U', 'D') says. */
	public void storeAll(long uniqueResidentialItemID, List<UniqueResidentialItemFlag> flagsToStore) throws ServerArchipelException {
		if (flagsToStore == null) {
			return;
		}
		for (UniqueResidentialItemFlag urif : flagsToStore) {
			// The item ID is set on every flag first, so flags built for a newly created item
			// carry its ID before they are written.
			urif.setUniqueResidentialItemID(uniqueResidentialItemID);
			// Flags whose DB flag is not 'I', 'U' or 'D' are left alone. Each change runs as its
			// own statement, in list order.
			if (urif.getDbFlag() == 'I') {
				create(urif);
			} else if (urif.getDbFlag() == 'U') {
				store(urif);
			} else if (urif.getDbFlag() == 'D') {
				remove(urif);
			}
		}
	}

	/** The flags of the item; with justActive only those that have started. */
	public List<UniqueResidentialItemFlag> loadAll(long uniqueResidentialItemID, boolean justActive) throws ServerArchipelException {
		// A flag starting today counts as active. A NULL start date never does, since a comparison
		// with NULL is not true.
		String sql = SELECT + "where URIF.UNIQUERESIDENTIALITEM_ID = ?" + (justActive ? " and URIF.STARTDATE <= current_date" : "")
				+ " order by F.PRIORITY, F.CODE";
		return query(sql, -1L, -1L, uniqueResidentialItemID);
	}

	/** The flags of the item, described in the web user's language, else the plant's. */
	public List<UniqueResidentialItemFlag> loadResidentialFlagsForWeb(long parentID, WebLanguagesDTO languages) throws ServerArchipelException {
		// languages must not be null. The web user's language is tried first, then the plant's.
		return query(SELECT + "where URIF.UNIQUERESIDENTIALITEM_ID = ? order by F.PRIORITY, F.CODE", languages.getWebUserLanguageID(),
				languages.getWebUserPlantLanguageID(), parentID);
	}

	/** All flags of all items (the criteria are not applied). */
	@Override
	public List<UniqueResidentialItemFlag> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(SELECT + "order by URIF.UNIQUERESIDENTIALITEM_ID", -1L, -1L);
	}

	private List<UniqueResidentialItemFlag> query(String sql, Object... params) throws ServerArchipelException {
		List<UniqueResidentialItemFlag> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Parameters bind in the order given and must match the placeholders: the two language
			// IDs first, then the WHERE values.
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The flag ID becomes the object's ID. Code and description come from the FLAG
				// join and the language fallback.
				UniqueResidentialItemFlag f = new UniqueResidentialItemFlag(rs.getLong(1));
				f.setUniqueResidentialItemID(rs.getLong(2));
				f.setStartDate(rs.getDate(3));
				f.setFreeText(rs.getString(4));
				f.setCode(rs.getString(5));
				f.setDescription(rs.getString(6));
				result.add(f);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle, and the statement and result set are
			// closed either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
