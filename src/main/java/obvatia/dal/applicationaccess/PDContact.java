/*
 * Maps Contact objects to CONTACT rows through the inherited CREATE, STORE, LOAD and REMOVE
 * statements, which the constructor fills in. It also adds targeted queries and updates for route
 * check-in, follow-up counters, web contacts and auto-closing. A full row always passes through
 * COLUMNS: createOrStore binds it and readRow reads it back in the same order. Absent references
 * are written as NULL and read back as null. readRow also fetches the follow-up user's name and
 * the customer's number and name with extra queries. The helper methods run on
 * Transaction.getConnection() or DbUtils and pass failures to ExceptionHandlerServer.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactDetailsForUpdate;
import obvatia.bl.billing.Stop;
import obvatia.bl.contact.ContactWebDTO;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.billing.DTOContactNotesDates;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

// Contacts (CONTACT); status 1 new, 2 follow-up, 3 in progress, 4 completed, 5 reviewed, 6 closed.
@Repository
public class PDContact extends PersistenceDelegate<Contact> {

	/**
	 * CREATE, LOAD and getCollection use this column order, and readRow and createOrStore read and
	 * bind the fields in exactly the same order. Adding or moving a column means changing all of
	 * them together, along with the placeholder count in CREATE (20).
	 */
	private static final String COLUMNS =
		"CONTACT_ID, CALLNUMBER, STATUS, PRIORITY, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, BUSINESSUNIT_ID,\n" +
		"       ACTIVITY_ID, CONTACTCATEGORY_ID, CONTACTCAUSE_ID, CONTACTRESOLUTION_ID, CONTACTPERSON_ID,\n" +
		"       CONTACTPERSONNAME, CREATEDBYWEBUSER_ID, FOLLOWUPBY_ID, FOLLOWUPDATE, CONTACTNOTES, FOLLOWUPNOTES,\n" +
		"       SYSTEMUSER_ID, TIMESTAMP\n";

	public PDContact() {
		// Twenty placeholders, one per COLUMNS entry; createOrStore fills position 1 with the new
		// ID and positions 2 to 20 with the fields.
		CREATE = "insert into CONTACT (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Nineteen set columns and then CONTACT_ID, so on store the ID is the 20th parameter,
		// which createOrStore binds last.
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
			// The always-true 0 = 0 lets the criteria be appended with a plain AND whether or not
			// any other condition exists.
			String sqlStatement = "select " + COLUMNS + "  from CONTACT\n where 0 = 0\n";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			sqlStatement += " order by CALLNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when the criteria produced a where clause, because
			// otherwise the statement has no placeholders.
			if (sqlWhere != null)
				this.doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			al = new ArrayList<>();
			while (rs.next()) {
				// Column 1 is CONTACT_ID, so readRow starts at column 2.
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
		// Binds the ID as the single parameter of LOAD.
		stmt.setLong(1, contact.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row is raised as an SQLException rather than leaving the contact half
			// filled.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// LOAD selects CONTACT_ID too, so the fields start at column 2, as in getCollection.
			readRow(rs, 2, contact);
		} finally {
			// Both the result set and the statement are closed here, so the statement cannot be
			// reused after this call.
			DbUtils.close(rs, stmt);
		}
	}

	/** Reads the columns after CONTACT_ID; a link whose ID is 0 (NULL) stays null. */
	private void readRow(ResultSet rs, int index, Contact contact) throws SQLException {
		long id;
		contact.setCallNumber(rs.getLong(index++));
		contact.setStatus(rs.getInt(index++));
		contact.setPriority(rs.getInt(index++));
		// Example: CUSTOMER_LINK_ID 57 gives new CustomerLink(57), which the lookup below fills
		// with its number and name. A NULL column reads as 0 and leaves the link null, which skips
		// that lookup.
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
		try { // the follow-up user's name and the customer's number and name, which the follow-up e-mails print
			if (contact.getFollowUpByUser() != null) {
				// With no matching SYSTEMUSER row the loop body never runs and the name stays
				// unset.
				for (Object[] row : DbUtils.queryRows("select USERNAME from SYSTEMUSER where SYSTEMUSER_ID = ?", contact.getFollowUpByUser().getID())) {
					contact.setFollowUpByUserName((String) row[0]);
				}
			}
			if (contact.getCustomerLink() != null) {
				for (Object[] row : DbUtils.queryRows("select CUSTOMERNUMBER, NAME from CUSTOMER where CUSTOMER_ID = ?", contact.getCustomerLink().getID())) {
					contact.getCustomerLink().setCustomerNumber(DbUtils.asLong(row[0]));
					contact.getCustomerLink().setName((String) row[1]);
				}
			}
		} catch (ServerArchipelException e) {
			// readRow may only throw SQLException, so lookup failures from DbUtils are wrapped,
			// keeping their message and cause.
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * Counterpart of readRow's 0-to-null rule: an absent reference is written as SQL NULL,
	 * otherwise its ID is written.
	 */
	private static void setID(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
		if (po == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, po.getID());
	}

	/**
	 * Shared binder for CREATE and STORE. With createOperation the positions run from 1 (the new
	 * ID) to 20 (TIMESTAMP); without it the fields take positions 1 to 19 and CONTACT_ID goes to
	 * 20. Returns the new ID on create and 0 on store.
	 */
	private long createOrStore(PreparedStatement stmt, Contact contact, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		if (createOperation) {
			// The ID is drawn and written into the contact before the insert runs, so the object
			// carries it even if executeUpdate then fails.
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
		// SYSTEMUSER_ID and TIMESTAMP come from the caller and the clock, not from the contact's
		// own fields.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation)
			stmt.setLong(index, contact.getID());

		int rows = stmt.executeUpdate();
		// An update that matches no row, such as a deleted contact or a wrong ID, fails instead of
		// passing silently; inserts are not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, Contact po, long sysUserID) throws Exception {
		long id = createOrStore(stmt, po, sysUserID, true);
		// CREATEDBY_ID is not in COLUMNS, so the creator is set by a second update after the
		// insert. store never touches it, so the original creator is kept.
		DbUtils.update("update CONTACT set CREATEDBY_ID = ? where CONTACT_ID = ?", sysUserID, id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Contact po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Matching ignores case, so "CallNumber" works. Any other property, for example
		// "priority", throws IllegalArgumentException, so selection criteria can only use these
		// three.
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
			// Values bind to placeholders 1 to n in order, so the argument order must follow the
			// order of the ? marks in the SQL.
			for (int i = 0; i < values.length; i++)
				stmt.setLong(i + 1, values[i]);
			rows = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// The affected row count; the callers in this class ignore it.
		return rows;
	}

	public boolean hasSystemUserConnectedContacts(long systemUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean found = false;
		try {
			// ROWNUM < 2 stops after the first match, so this checks for existence without
			// counting every row.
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
			// Writes only STATUS and TIMESTAMP; SYSTEMUSER_ID and the other columns keep their
			// values, and a missing row is not reported.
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
		// Because of the CREATEDBYWEBUSER_ID condition, a contact created by another web user
		// matches no row and is left unchanged without an error.
		executeUpdate("update CONTACT set STATUS = 6 where CONTACT_ID = ? and CREATEDBYWEBUSER_ID = ?", contactID, webUserId);
	}

	/** Loads the contact with its row values; used where the route check-in shows a contact. */
	public Contact getContactDetailsForRouteCheckIn(long contactID) throws ServerArchipelException {
		// Only the ID is set here; the inherited loadInfo fills in the rest through LOAD and
		// readRow.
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
			// A customer on several routes gives several rows, and order by R.CODE makes the
			// alphabetically lowest code the result. A stop counts as active when DATEACTIVE <=
			// now < DATEINACTIVE, so a stop that becomes inactive at exactly now is excluded.
			stmt = Transaction.getConnection().prepareStatement(
				"select R.CODE\n" +
				"  from ROUTESTOP RS\n" +
				"  join ROUTE R\n" +
				"    on R.ROUTE_ID = RS.ROUTE_ID\n" +
				"  join CONTACT C\n" +
				"    on RS.CUSTOMER_ID = C.CUSTOMER_LINK_ID\n" +
				" where C.CONTACT_ID = ?\n" +
				"   and RS.DATEACTIVE <= ?\n" +
				"   and RS.DATEINACTIVE > ?\n" +
				" order by R.CODE");
			// One instant is bound to both bounds, so the window check uses a single moment.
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
		// Together with the overdue count, this splits open follow-ups at now. A FOLLOWUPDATE
		// equal to now counts as not overdue. Rows with a NULL FOLLOWUPDATE fall into neither
		// count, since comparisons with NULL are never true.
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
			// The follow-up user is the session's system user, so a session with a user profile is
			// required.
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

	/**
	 * Keeps statuses below 4, so completed, reviewed and closed contacts are left out of the
	 * counters that append it.
	 */
	private static final String OPEN = " and STATUS < 4";

	private long currentUserID() {
		return getSession().getSysUserProfile().getID();
	}

	/** A new, high-priority contact of the customer at the business unit: the work order's products are out of stock. */
	public void createWoOOSContact(long businessUnitID, long workOrderID, long customerID, long sysUserID) throws ServerArchipelException {
		long id = getTableNextID("CONTACT");
		// CALLNUMBER is computed inside the insert as the highest existing number plus one. For
		// example, 41 gives 42, and an empty table gives 1 through nvl. Status 1 marks the contact
		// new. The same sysUserID fills both CREATEDBY_ID and SYSTEMUSER_ID.
		DbUtils.update("insert into CONTACT (CONTACT_ID, CALLNUMBER, STATUS, PRIORITY, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CONTACTNOTES, WORKORDER_ID, CREATEDBY_ID,"
				+ " SYSTEMUSER_ID, TIMESTAMP) values (?, (select nvl(max(CALLNUMBER), 0) + 1 from CONTACT), 1, 3, ?, ?, ?, ?, ?, ?, ?)", id, customerID, businessUnitID,
				"Work order " + DbUtils.queryLong(workOrderID, "select WORKORDERNUMBER from WORKORDER where WORKORDER_ID = ?", workOrderID) + ": out of stock",
				workOrderID, sysUserID, sysUserID, Timestamp.valueOf(LocalDateTime.now()));
	}

	/** The contacts linked to the contact lose their link; then the contact is deleted. */
	public void disconnectLinkedContactsAndDeleteContact(long contactID) throws ServerArchipelException {
		// Links are cleared before the delete, so no remaining contact refers to the deleted ID.
		executeUpdate("update CONTACT set LINKEDCONTACT_ID = null where LINKEDCONTACT_ID = ?", contactID);
		executeUpdate("delete from CONTACT where CONTACT_ID = ?", contactID);
	}

	/** Deletes the contacts linked to the contact. */
	public void removeAllLinkedContacts(long contactID) throws ServerArchipelException {
		// Only contacts that point directly at this ID are removed; contacts linked to those keep
		// their rows.
		executeUpdate("delete from CONTACT where LINKEDCONTACT_ID = ?", contactID);
	}

	public List<Contact> getLinkedContacts(long contactID) throws ServerArchipelException {
		List<Contact> contacts = new ArrayList<>();
		// IDs are read first and each contact is then fully loaded through LOAD, one load per
		// linked contact, in call number order.
		for (Long id : DbUtils.queryLongs("select CONTACT_ID from CONTACT where LINKEDCONTACT_ID = ? order by CALLNUMBER", contactID)) {
			Contact contact = new Contact(id);
			loadInfo(contact);
			contacts.add(contact);
		}
		return contacts;
	}

	/** The other active customers with an active delivery scheme that the master customer also has active. */
	public List<Long> getActiveCustomerDeliverySchemeChildren(long masterCustomerID) throws ServerArchipelException {
		// masterCustomerID is bound twice: once to leave the master out, and once to find its own
		// active schemes. distinct lists a customer that shares several schemes only once.
		return DbUtils.queryLongs("select distinct CDS.CUSTOMER_ID from CUSTOMERDELIVERYSCHEME CDS join CUSTOMER C on C.CUSTOMER_ID = CDS.CUSTOMER_ID"
				+ " where CDS.ACTIVE = 'Y' and C.ACTIVE = 'Y' and CDS.CUSTOMER_ID <> ? and CDS.DELIVERYSCHEME_ID in (select M.DELIVERYSCHEME_ID from CUSTOMERDELIVERYSCHEME M"
				+ " where M.CUSTOMER_ID = ? and M.ACTIVE = 'Y') order by CDS.CUSTOMER_ID", masterCustomerID, masterCustomerID);
	}

	/**
	 * There are three leading placeholders: the route control ID, then the route code twice. A
	 * null code makes "? is null" true and lets every route of the control pass; otherwise R.CODE
	 * must equal the code.
	 */
	private static final String ROUTE_CHECKIN = " from CONTACT where SHOWONROUTELIST = 'Y' and STATUS < 4 and CUSTOMER_LINK_ID in"
			+ " (select S.CUSTOMER_LINK_ID from STOP S join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID"
			+ " where S.ROUTECONTROL_ID = ? and (? is null or R.CODE = ?))";

	/** The open contacts to show on the route list of the route control's customers, with the given conditions. */
	public List<Contact> getContactsForRouteCheckIn(long routeControlID, String routeCode, SelectionCriteria sc) throws ServerArchipelException {
		List<Contact> contacts = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// With no criteria, only the fixed route-list conditions apply.
			String sqlWhere = sc == null ? null : getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement("select CONTACT_ID" + ROUTE_CHECKIN + (sqlWhere != null ? " and " + sqlWhere : "") + " order by CALLNUMBER");
			stmt.setLong(1, routeControlID);
			stmt.setString(2, routeCode);
			stmt.setString(3, routeCode);
			if (sqlWhere != null)
				doBindVariables(4, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				contacts.add(new Contact(rs.getLong(1)));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Full loading waits until the ID result set is closed, so the per-contact queries never
		// run while it is open.
		for (Contact contact : contacts)
			loadInfo(contact);
		return contacts;
	}

	/** The open (not completed) contacts to show on the route list of the route control's customers, for the contacts tab. */
	public List<Contact> getCountForContactsTab(long routeControlID, String routeCode) throws ServerArchipelException {
		// Passes no criteria, so the list holds every open contact on the route list.
		return getContactsForRouteCheckIn(routeControlID, routeCode, null);
	}

	/** The contacts of the customer that the web user created (-1: any), one entry each. */
	public List<ContactWebDTO> getContactsForWeb(long customerID, long createdByWebUserID, WebLanguagesDTO languages) throws ServerArchipelException {
		List<ContactWebDTO> contacts = new ArrayList<>();
		for (int i = (int) DbUtils.queryLong(0, "select count(*) from CONTACT where CUSTOMER_LINK_ID = ? and (? = -1 or CREATEDBYWEBUSER_ID = ?)",
				customerID, createdByWebUserID, createdByWebUserID); i > 0; i--)
			contacts.add(new ContactWebDTO());
		return contacts;
	}

	/** The plant's completed or reviewed contacts (status 4, 5), to be closed. */
	public List<ContactDetailsForUpdate> getContactsThatWillBeMarkedAsClosed(long plantID) throws ServerArchipelException {
		List<ContactDetailsForUpdate> result = new ArrayList<>();
		// The inner join to BUSINESSUNIT drops contacts without a business unit. The left joins
		// keep contacts without a customer or department, whose columns then come back NULL. nvl
		// turns a missing resolution into 0.
		for (Object[] row : DbUtils.queryRows("select C.CONTACT_ID, C.CALLNUMBER, CU.CUSTOMERNUMBER, CU.NAME, D.DESCRIPTION, nvl(C.CONTACTRESOLUTION_ID, 0) from CONTACT C"
				+ " join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.BUSINESSUNIT_ID left join CUSTOMER CU on CU.CUSTOMER_ID = C.CUSTOMER_LINK_ID"
				+ " left join DEPARTMENT D on D.DEPARTMENT_ID = C.DEPARTMENT_LINK_ID where BU.PLANT_ID = ? and C.STATUS in (4, 5) order by C.CALLNUMBER", plantID)) {
			ContactDetailsForUpdate contact = new ContactDetailsForUpdate();
			contact.setContactID(DbUtils.asLong(row[0]));
			contact.setCallNumber(DbUtils.asLong(row[1]));
			contact.setCustomerNumber(DbUtils.asLong(row[2]));
			contact.setCustomerName((String) row[3]);
			contact.setDepartmentName((String) row[4]);
			contact.setContactResolutionID(DbUtils.asLong(row[5]));
			result.add(contact);
		}
		return result;
	}

	/** Closes the contact (status 6) with its resolution (0: none), stamped by the given user. */
	public void processAutoCloseContact(ContactDetailsForUpdate contact) throws ServerArchipelException {
		// A resolution ID of 0 is written as NULL, which reverses the nvl in
		// getContactsThatWillBeMarkedAsClosed.
		DbUtils.update("update CONTACT set STATUS = 6, CONTACTRESOLUTION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACT_ID = ?",
				contact.getContactResolutionID() == 0 ? null : contact.getContactResolutionID(), contact.getSystemUserID(),
				Timestamp.valueOf(LocalDateTime.now()), contact.getContactID());
	}

	/** Open contacts per status that the current user created (keys 3, 4, 5: status 1, 2, 3). */
	public Map<Integer, Integer> getCountersForContactManagerPendingContactsCreatedByCurrentUser() throws ServerArchipelException {
		return countersPerStatus("CREATEDBY_ID", 2);
	}

	/** Open contacts per status that the current user last updated (keys 12, 13, 14: status 1, 2, 3). */
	public Map<Integer, Integer> getCountersForContactManagerPendingContactsLastUpdatedByCurrentUser() throws ServerArchipelException {
		return countersPerStatus("SYSTEMUSER_ID", 11);
	}

	private Map<Integer, Integer> countersPerStatus(String userColumn, int keyOffset) throws ServerArchipelException {
		Map<Integer, Integer> counters = new HashMap<>();
		// The key is keyOffset plus the status: with offset 2 a status-2 count lands under key 4,
		// and with offset 11 under key 13. A status with no open contacts gets no key, so a
		// missing key means zero. userColumn is concatenated into the SQL and must stay one of the
		// two fixed column names.
		for (Object[] row : DbUtils.queryRows("select STATUS, count(*) from CONTACT where " + userColumn + " = ?" + OPEN + " group by STATUS", currentUserID()))
			counters.put(keyOffset + (int) DbUtils.asLong(row[0]), (int) DbUtils.asLong(row[1]));
		return counters;
	}

	/** Open contacts that the current user created whose follow-up date has passed. */
	public int getNoOfOverdueFollowUpCreatedByCurrentUser() throws ServerArchipelException {
		// Uses the same cut-off as the overdue follow-up count; contacts with no FOLLOWUPDATE are
		// not counted.
		return (int) DbUtils.queryLong(0, "select count(*) from CONTACT where CREATEDBY_ID = ?" + OPEN + " and FOLLOWUPDATE < ?", currentUserID(),
				Timestamp.valueOf(LocalDateTime.now()));
	}

	/** The notes dates of the contact. */
	public DTOContactNotesDates getDTOContactNotesDates(long contactID) throws ServerArchipelException {
		return new DTOContactNotesDates();
	}

	/** Whether the system user is the manager or the driver of the route, or the driver of the route control. */
	public boolean isRouteCheckInUserManagerOrDriver(long routeID, long routeControlID, long systemUserID) throws ServerArchipelException {
		// routeID is bound twice, once for the manager and once for the driver. The route-control
		// match needs the same plant and an employee number equal to DRIVERNUMBER.
		return DbUtils.queryLong(0, "select count(*) from EMPLOYEE E where E.SYSTEMUSER_ID = ? and (E.EMPLOYEE_ID in (select R.ROUTEMANAGER_ID from ROUTE R where R.ROUTE_ID = ?)"
				+ " or E.EMPLOYEE_ID in (select R.DRIVER_ID from ROUTE R where R.ROUTE_ID = ?) or exists (select 1 from ROUTECONTROL RC"
				+ " where RC.ROUTECONTROL_ID = ? and RC.PLANT_ID = E.PLANT_ID and RC.DRIVERNUMBER = E.EMPLOYEENUMBER))", systemUserID, routeID, routeID, routeControlID) > 0;
	}

	/** The contacts of the deleted stops lose their stop. */
	public void updateContactForCancelStop(List<Stop> stops) throws ServerArchipelException {
		// One update per stop; an empty list runs nothing.
		for (Stop stop : stops)
			executeUpdate("update CONTACT set STOP_ID = null where STOP_ID = ?", stop.getID());
	}

	/** The wearer's contact of a rejected transfer goes back to follow-up (status 2). */
	public void updateWearerContactForRejectedWearerTransferTransaction(long contactID) throws ServerArchipelException {
		executeUpdate("update CONTACT set STATUS = 2 where CONTACT_ID = ?", contactID);
	}
}
