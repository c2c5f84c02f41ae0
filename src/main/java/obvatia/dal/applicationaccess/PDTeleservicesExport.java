/*
 * Maps TELESERVICESEXPORT queue rows to TeleservicesExport objects. Each load also builds the
 * export's Contact and, when one exists, its ContactTeleservices, all from a single joined query.
 * SELECT is shared by LOAD and getCollection, and readRow reads its columns. create and store both
 * go through createOrStore, whose two paths differ only in the leading ID for insert and the
 * trailing ID for update.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactTeleservices;
import obvatia.bl.applicationaccess.TeleservicesExport;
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

/**
 * The teleservices export queue. Loading an export also loads its contact (call number, customer
 * link, notes) and the contact's teleservices e-mail subject, which the export mail uses.
 */
@Repository
public class PDTeleservicesExport extends PersistenceDelegate<TeleservicesExport> {

	/**
	 * The inner join drops any export whose contact row is missing. The left join leaves the CT
	 * columns NULL when the contact has no teleservices row. Columns 1 to 11 are what readRow
	 * reads.
	 */
	private static final String SELECT =
		"select TE.TELESERVICESEXPORT_ID, TE.STATUS, TE.EMAILSENTTIMESTAMP, TE.SYSTEMUSER_ID, TE.TIMESTAMP,\n" +
		"       C.CONTACT_ID, C.CALLNUMBER, C.CONTACTNOTES, C.FOLLOWUPNOTES,\n" +
		"       CT.CONTACTTELESERVICES_ID, CT.SUBJECTEMAIL\n" +
		"  from TELESERVICESEXPORT TE\n" +
		"  join CONTACT C\n" +
		"    on TE.CONTACT_ID = C.CONTACT_ID\n" +
		"  left join CONTACTTELESERVICES CT\n" +
		"    on CT.CONTACT_ID = C.CONTACT_ID\n";

	public PDTeleservicesExport() {
		CREATE =
			"insert into TELESERVICESEXPORT (TELESERVICESEXPORT_ID, CONTACT_ID, STATUS, EMAILSENTTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP)\n" +
			"values (?, ?, ?, ?, ?, ?)\n";
		STORE =
			"update TELESERVICESEXPORT\n" +
			"   set CONTACT_ID = ?, STATUS = ?, EMAILSENTTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
			" where TELESERVICESEXPORT_ID = ?\n";
		// The LOAD statement binds a single parameter, the export ID.
		LOAD = SELECT + " where TE.TELESERVICESEXPORT_ID = ?\n";
		REMOVE = "delete from TELESERVICESEXPORT where TELESERVICESEXPORT_ID = ? ";
	}

	@Override
	public List<TeleservicesExport> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TeleservicesExport> al = null;
		try {
			// 0 = 0 lets the criteria be added with AND, or not added at all.
			String sqlStatement = SELECT + " where 0 = 0\n";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			sqlStatement += " order by TE.TELESERVICESEXPORT_ID";
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				this.doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList<>();
			while (rs.next()) {
				// The ID comes from column 1, and readRow starts at column 2.
				TeleservicesExport export = new TeleservicesExport(rs.getLong(1));
				readRow(rs, export);
				al.add(export);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TeleservicesExport export) throws Exception {
		stmt.setLong(1, export.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readRow(rs, export);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	private void readRow(ResultSet rs, TeleservicesExport export) throws SQLException {
		// Column 1, the ID, is already on the object, so reading starts at 2.
		int index = 2;
		export.setStatus(rs.getInt(index++));
		export.setEmailSentTimestamp(rs.getTimestamp(index++));
		export.setSystemUserID(rs.getLong(index++));
		export.setTimestamp(rs.getTimestamp(index++));
		Contact contact = new Contact(rs.getLong(index++));
		contact.setCallNumber(rs.getLong(index++));
		contact.setContactNotes(rs.getString(index++));
		contact.setFollowUpNotes(rs.getString(index++));
		long teleservicesID = rs.getLong(index++);
		// wasNull on CONTACTTELESERVICES_ID shows whether the left join found a row; only then is
		// the subject in column 11 read.
		if (!rs.wasNull()) {
			ContactTeleservices contactTeleservices = new ContactTeleservices(teleservicesID);
			contactTeleservices.setSubjectEmail(rs.getString(index));
			contact.setContactTeleservices(contactTeleservices);
		}
		export.setContact(contact);
	}

	/**
	 * One body for both writes. For create, the parameters are ID, contact, status, sent time,
	 * user and time at 1 to 6. For store, the same five values take 1 to 5 and the ID goes at 6.
	 */
	private long createOrStore(PreparedStatement stmt, TeleservicesExport export, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		if (createOperation) {
			// The ID is set on the export before the insert runs.
			id = getTableNextID(Transaction.getConnection(), "TELESERVICESEXPORT");
			stmt.setLong(index++, id);
			export.setID(id);
		}
		// The export must have a contact, because getContact() is used without a check.
		stmt.setLong(index++, export.getContact().getID());
		stmt.setInt(index++, export.getStatus());
		stmt.setTimestamp(index++, export.getEmailSentTimestamp());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation)
			stmt.setLong(index, export.getID());
		int rows = stmt.executeUpdate();
		// Only store checks the row count; no updated row throws an SQLException with vendor code
		// 1403.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		// Store gets 0 here and ignores it.
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, TeleservicesExport po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, TeleservicesExport po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equalsIgnoreCase(property))
			return "TE.TELESERVICESEXPORT_ID";
		if ("status".equalsIgnoreCase(property))
			return "TE.STATUS";
		// Only id and status, in any case, can be used in criteria; any other property throws.
		throw new IllegalArgumentException("Wrong property : " + property);
	}
}
