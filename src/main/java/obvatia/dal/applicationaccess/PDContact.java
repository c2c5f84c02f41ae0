package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

// Core CRUD and the plain queries. Callers still need (not written yet): getContactsForWeb,
// getDTOContactNotesDates, getContactsForRouteCheckIn, getCountForContactsTab, the "created/last
// updated by current user" counters,
// getContactsThatWillBeMarkedAsClosed, processAutoCloseContact, createWoOOSContact,
// updateContactForCancelStop, getLinkedContacts, getActiveCustomerDeliverySchemeChildren,
// isRouteCheckInUserManagerOrDriver, removeAllLinkedContacts, disconnectLinkedContactsAndDeleteContact,
// updateWearerContactForRejectedWearerTransferTransaction.
@Repository
public class PDContact extends PersistenceDelegate<Contact> {

	private static final String COLUMNS =
		"CONTACT_ID, CALLNUMBER, STATUS, PRIORITY, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, BUSINESSUNIT_ID,\n" +
		"       ACTIVITY_ID, CONTACTCATEGORY_ID, CONTACTCAUSE_ID, CONTACTRESOLUTION_ID, CONTACTPERSON_ID,\n" +
		"       CONTACTPERSONNAME, CREATEDBYWEBUSER_ID, FOLLOWUPBY_ID, FOLLOWUPDATE, CONTACTNOTES, FOLLOWUPNOTES,\n" +
		"       SYSTEMUSER_ID, TIMESTAMP\n";

	public PDContact() {
		CREATE = "insert into CONTACT (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE =
			"update CONTACT\n" +
			"   set CALLNUMBER = ?, STATUS = ?, PRIORITY = ?, CUSTOMER_LINK_ID = ?, DEPARTMENT_LINK_ID = ?, BUSINESSUNIT_ID = ?,\n" +
			"       ACTIVITY_ID = ?, CONTACTCATEGORY_ID = ?, CONTACTCAUSE_ID = ?, CONTACTRESOLUTION_ID = ?, CONTACTPERSON_ID = ?,\n" +
			"       CONTACTPERSONNAME = ?, CREATEDBYWEBUSER_ID = ?, FOLLOWUPBY_ID = ?, FOLLOWUPDATE = ?, CONTACTNOTES = ?,\n" +
			"       FOLLOWUPNOTES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
			" where CONTACT_ID = ?\n";
		LOAD = "select " + COLUMNS + "  from CONTACT\n where CONTACT_ID = ?\n";
		REMOVE = "delete from CONTACT where CONTACT_ID = ? ";
	}

	@Override
	public List<Contact> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Contact> al = null;

		try {
			String sqlStatement = "select " + COLUMNS + "  from CONTACT\n where 0 = 0\n";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			sqlStatement += " order by CALLNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				this.doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			al = new ArrayList<>();
			while (rs.next()) {
				Contact contact = new Contact(rs.getLong(1));
				readRow(rs, 2, contact);
				al.add(contact);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Contact contact) throws Exception {
		stmt.setLong(1, contact.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readRow(rs, 2, contact);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** Reads the columns after CONTACT_ID; a link whose ID is 0 (NULL) stays null. */
	private void readRow(ResultSet rs, int index, Contact contact) throws SQLException {
		long id;
		contact.setCallNumber(rs.getLong(index++));
		contact.setStatus(rs.getInt(index++));
		contact.setPriority(rs.getInt(index++));
		contact.setCustomerLink((id = rs.getLong(index++)) != 0 ? new CustomerLink(id) : null);
		contact.setDepartmentLink((id = rs.getLong(index++)) != 0 ? new DepartmentLink(id) : null);
		contact.setBusinessUnit((id = rs.getLong(index++)) != 0 ? new BusinessUnit(id) : null);
		contact.setActivity((id = rs.getLong(index++)) != 0 ? new Activity(id) : null);
		contact.setContactCategory((id = rs.getLong(index++)) != 0 ? new ContactCategory(id) : null);
		contact.setContactCause((id = rs.getLong(index++)) != 0 ? new ContactCause(id) : null);
		contact.setContactResolution((id = rs.getLong(index++)) != 0 ? new ContactResolution(id) : null);
		contact.setContactPerson((id = rs.getLong(index++)) != 0 ? new ContactPerson(id) : null);
		contact.setContactPersonName(rs.getString(index++));
		contact.setCreatedByWebUser((id = rs.getLong(index++)) != 0 ? new WEBUser(id) : null);
		contact.setFollowUpByUser((id = rs.getLong(index++)) != 0 ? new SysUserProfile(id) : null);
		contact.setFollowUpDate(rs.getTimestamp(index++));
		contact.setContactNotes(rs.getString(index++));
		contact.setFollowUpNotes(rs.getString(index++));
		contact.setSystemUserID(rs.getLong(index++));
		contact.setTimestamp(rs.getTimestamp(index));
	}

	private static void setID(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
		if (po == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, po.getID());
	}

	private long createOrStore(PreparedStatement stmt, Contact contact, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "CONTACT");
			stmt.setLong(index++, id);
			contact.setID(id);
		}
		stmt.setLong(index++, contact.getCallNumber());
		stmt.setInt(index++, contact.getStatus());
		stmt.setInt(index++, contact.getPriority());
		setID(stmt, index++, contact.getCustomerLink());
		setID(stmt, index++, contact.getDepartmentLink());
		setID(stmt, index++, contact.getBusinessUnit());
		setID(stmt, index++, contact.getActivity());
		setID(stmt, index++, contact.getContactCategory());
		setID(stmt, index++, contact.getContactCause());
		setID(stmt, index++, contact.getContactResolution());
		setID(stmt, index++, contact.getContactPerson());
		stmt.setString(index++, contact.getContactPersonName());
		setID(stmt, index++, contact.getCreatedByWebUser());
		setID(stmt, index++, contact.getFollowUpByUser());
		stmt.setTimestamp(index++, contact.getFollowUpDate());
		stmt.setString(index++, contact.getContactNotes());
		stmt.setString(index++, contact.getFollowUpNotes());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation)
			stmt.setLong(index, contact.getID());

		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, Contact po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, Contact po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equalsIgnoreCase(property))
			return "CONTACT_ID";
		if ("callNumber".equalsIgnoreCase(property))
			return "CALLNUMBER";
		if ("status".equalsIgnoreCase(property))
			return "STATUS";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/** Runs one update or delete with long parameters. */
	private int executeUpdate(String sql, long... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		int rows = 0;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				stmt.setLong(i + 1, values[i]);
			rows = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return rows;
	}

	public boolean hasSystemUserConnectedContacts(long systemUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean found = false;
		try {
			stmt = Transaction.getConnection().prepareStatement("select 1 from CONTACT where FOLLOWUPBY_ID = ? and ROWNUM < 2");
			stmt.setLong(1, systemUserID);
			rs = stmt.executeQuery();
			found = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return found;
	}

	public void updateContactStatusForRouteCheckIn(Contact contact) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("update CONTACT set STATUS = ?, TIMESTAMP = ? where CONTACT_ID = ?");
			stmt.setInt(1, contact.getStatus());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, contact.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void updateContactSetFollowUpBy(Contact contact) throws ServerArchipelException {
		executeUpdate("update CONTACT set FOLLOWUPBY_ID = ? where CONTACT_ID = ?",
			contact.getFollowUpByUser() != null ? contact.getFollowUpByUser().getID() : 0, contact.getID());
	}

	/** A web user closes a contact that he created himself (status 6, closed). */
	public void closeWebContact(long contactID, long webUserId) throws ServerArchipelException {
		executeUpdate("update CONTACT set STATUS = 6 where CONTACT_ID = ? and CREATEDBYWEBUSER_ID = ?", contactID, webUserId);
	}

	/** Loads the contact with its row values; used where the route check-in shows a contact. */
	public Contact getContactDetailsForRouteCheckIn(long contactID) throws ServerArchipelException {
		Contact contact = new Contact(contactID);
		loadInfo(contact);
		return contact;
	}

	public void loadDetails(Contact contact) throws ServerArchipelException {
		loadInfo(contact);
	}

	/** The code of the route stop of the contact's customer that is active today, or null. */
	public String getRouteStopCodeForContactID(long contactID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String code = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
				"select RS.CODE\n" +
				"  from ROUTESTOP RS\n" +
				"  join CONTACT C\n" +
				"    on RS.CUSTOMER_ID = C.CUSTOMER_LINK_ID\n" +
				" where C.CONTACT_ID = ?\n" +
				"   and RS.DATEACTIVE <= ?\n" +
				"   and RS.DATEINACTIVE > ?\n" +
				" order by RS.CODE");
			Timestamp now = Timestamp.valueOf(LocalDateTime.now());
			stmt.setLong(1, contactID);
			stmt.setTimestamp(2, now);
			stmt.setTimestamp(3, now);
			rs = stmt.executeQuery();
			if (rs.next())
				code = rs.getString(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return code;
	}

	/** Open contacts (status below 4, completed) to follow up by the current user, not yet due. */
	public int getNoOfNotOverdueFollowUpByCurrentUser() throws ServerArchipelException {
		return countFollowUpByCurrentUser(">=");
	}

	/** Open contacts to follow up by the current user whose follow-up date has passed. */
	public int getNoOfOverdueFollowUpByCurrentUser() throws ServerArchipelException {
		return countFollowUpByCurrentUser("<");
	}

	private int countFollowUpByCurrentUser(String dateComparison) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			stmt = Transaction.getConnection().prepareStatement(
				"select count(*) from CONTACT where FOLLOWUPBY_ID = ? and STATUS < 4 and FOLLOWUPDATE " + dateComparison + " ?");
			stmt.setLong(1, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			rs = stmt.executeQuery();
			if (rs.next())
				count = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return count;
	}
}
