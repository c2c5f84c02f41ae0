/*
 * Maps contact resolutions to CONTACTRESOLUTION rows and keeps their per-language texts in
 * CONTACTRESOLUTION_DESC through the injected DescriptionObjectPDHelper. The base class prepares a
 * statement from the SQL strings set in the constructor and passes it to create, store or
 * loadInfo. These bind or read the columns in COLUMNS order through the shared bind and read
 * helpers. The description helper must be initialised with its table in postConstruct before any
 * of them run, and each write or load handles the descriptions right after the main row.
 */
package obvatia.dal.applicationaccess;

import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/** Persistence for CONTACTRESOLUTION (the resolutions of contacts) and their descriptions (CONTACTRESOLUTION_DESC). */
@Repository
public class PDContactResolution extends PersistenceDelegate<ContactResolution> {

	/**
	 * Column order shared by CREATE and LOAD; bind and read rely on these positions, so a change
	 * here must be matched in both.
	 */
	private static final String COLUMNS = "CONTACTRESOLUTION_ID, CODE, DEFAULTCONTACTRESOLUTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDContactResolution(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		CREATE = "insert into CONTACTRESOLUTION (" + COLUMNS + ") values (" + getParams(6) + ")";
		STORE = "update CONTACTRESOLUTION set CODE = ?, DEFAULTCONTACTRESOLUTION = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTRESOLUTION_ID = ?";
		LOAD = "select " + COLUMNS + " from CONTACTRESOLUTION where CONTACTRESOLUTION_ID = ?";
		REMOVE = "delete from CONTACTRESOLUTION where CONTACTRESOLUTION_ID = ?";
	}

	@PostConstruct
	public void postConstruct() {
		pdDescriptionObject.initialize("CONTACTRESOLUTION_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, ContactResolution po, long sysUserID) throws Exception {
		// The new ID is taken before binding because it fills the first placeholder and is also
		// the key under which the descriptions are stored.
		long id = getTableNextID(Transaction.getConnection(), "CONTACTRESOLUTION");
		stmt.setLong(1, id);
		// bind fills placeholders 2 to 6, matching COLUMNS after the ID.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		pdDescriptionObject.storeDescriptions(id, sysUserID, po.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContactResolution po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// No row updated means no row has this ID; the error is raised before the descriptions are
		// written, so none are stored for a missing resolution.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
	}

	/**
	 * Binds the code, the two flags as 'Y'/'N', the user and the current time starting at index,
	 * and returns the next free index: starting at 1 it fills 1 to 5 and returns 6, where store
	 * puts the ID.
	 */
	private static int bind(PreparedStatement stmt, int index, ContactResolution po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.isDefaultContactResolution() ? "Y" : "N");
		stmt.setString(index++, po.isActive() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContactResolution po) throws Exception {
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
		// Runs only after the result set is closed and only when the main row was found, since a
		// missing row throws above.
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	/**
	 * Column 1, the ID, is not read because the caller's object already carries it. A missing
	 * default flag reads as false, but a missing ACTIVE reads as true, which matches the 'ACTIVE
	 * is null' test in getDefaultContactResolution.
	 */
	private static void read(ResultSet rs, ContactResolution po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setDefaultContactResolution("Y".equals(rs.getString(3)));
		po.setActive(!"N".equals(rs.getString(4)));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	/** The active default resolution with its descriptions (the description in the session's language), or null. */
	public ContactResolution getDefaultContactResolution() throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContactResolution po = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from CONTACTRESOLUTION "
					+ "where DEFAULTCONTACTRESOLUTION = 'Y' and (ACTIVE is null or ACTIVE <> 'N') order by CONTACTRESOLUTION_ID");
			rs = stmt.executeQuery();
			// Only the first row is used, so if several active rows are marked default, the one
			// with the lowest ID wins.
			if (rs.next()) {
				po = new ContactResolution(rs.getLong(1));
				read(rs, po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If the query failed and the handler returned, po is still null and null is returned.
		if (po != null) {
			po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
			if (getSession() != null && getSession().getCurrentLanguage() != null) {
				po.setDescription(pdDescriptionObject.getDescription(po.getID(), getSession().getCurrentLanguage().getID()));
			}
		}
		return po;
	}

	@Override
	public List<ContactResolution> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<ContactResolution> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only IDs are selected here; each object is filled afterwards by load, outside the
			// try, once this result set and statement are closed.
			stmt = Transaction.getConnection().prepareStatement("select CONTACTRESOLUTION_ID from CONTACTRESOLUTION" + (where == null ? "" : " where " + where) + " order by CONTACTRESOLUTION_ID");
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new ContactResolution(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		for (ContactResolution po : list) {
			load(po);
		}
		return list;
	}
}
