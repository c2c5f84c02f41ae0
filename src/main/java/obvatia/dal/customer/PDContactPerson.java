/*
 * Maps contact persons between ContactPerson objects and the CONTACTPERSON table. Each contact
 * hangs under either a customer or a supplier. The constructor hands the insert, update and delete
 * SQL to PDPOChild and sets LOAD. Every create and store overload binds fields in exactly the
 * order those strings name the columns. load fills one object from a row and then calls
 * loadDetails, which adds function data and, when a web portal module is enabled, web user login
 * names. The query methods build SQL as strings, map rows onto partly filled ContactPerson objects
 * and pass failures to ExceptionHandlerServer; most then return null, false, zero, an empty string
 * or whatever they had collected so far.
 */
package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ContactPersonDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean for ContactPerson rows. Through getParentID, the parent ID used by
 * PDPOChild is the supplier ID when a supplier is set and the customer ID otherwise.
 */
@SuppressWarnings("unused")
@Repository
public class PDContactPerson extends PDPOChild<ContactPerson> {

	/**
	 * The insert lists 23 columns and getParams(23) supplies the matching count of placeholders.
	 * The update sets 22 columns and binds the ID last as its 23rd parameter. Any column added
	 * here must also be added, in the same position, to every create and store overload, to LOAD
	 * and to load.
	 */
	public PDContactPerson() {
		super("insert into CONTACTPERSON (contactperson_id, customer_id, contactpersonnumber, contactpersonfunction_id, name, phone "
				+ " , salutation, firstname, middlename, lastname, suffix, title "
				+ "\t, mobilephone, email, invoicecontactperson, fax, systemuser_id, timestamp, supplier_id, active, podcontact, statementcontactperson, externalwebportalaccess) values ("
				+ getParams(23) + ")",
				"update CONTACTPERSON set customer_id = ?, contactpersonnumber = ?, contactpersonfunction_id = ?, name = ?, phone = ?, "
						+ " salutation = ?, firstname = ?, middlename = ?, lastname = ?, suffix = ?, title = ?, "
						+ "\t mobilephone = ?, email = ?, invoicecontactperson = ?, fax = ?, systemuser_id = ?, "
						+ "\ttimestamp=?, supplier_id=?, active = ?, podcontact = ?, statementcontactperson = ?, externalwebportalaccess = ? "
						+ "  where contactperson_id = ? ",
				"delete from CONTACTPERSON where contactperson_id = ?");
		// Column 1 is the ID that load binds as the parameter. load reads this row starting at
		// column 2 because its index has already moved past that parameter.
		LOAD = "select contactperson_id, customer_id, contactpersonnumber, contactpersonfunction_id, name, phone "
				+ " , salutation, firstname, middlename, lastname, suffix, title "
				+ "\t, mobilephone, email, invoicecontactperson, fax, systemuser_id, timestamp, supplier_id, active, podcontact, statementcontactperson, externalwebportalaccess "
				+ "from CONTACTPERSON where contactperson_id = ? ";

	}
	
	/**
	 * Consulted for the portal module checks in loadDetails and for the MULTIPLEINVANDSTMCONTACTS
	 * setting. It is not assigned anywhere in this class.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Binds the update statement from the object's own customer and supplier links, so both
	 * parents can be written as set on the object. Parameters 1 to 22 follow the SET list and
	 * parameter 23 is the WHERE ID.
	 */
	@Override
	public void store(PreparedStatement stmt, ContactPerson obj, long sysUserID) throws Exception {

		ContactPerson cp = obj;
		int idx = 1;

		// A contact without a customer stores NULL here. Such contacts are the supplier-owned ones
		// that load later marks as type 2.
		if (cp.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, cp.getCustomer().getID());
		}
		stmt.setInt(idx++, cp.getContactPersonNumber());
		// The contact person function is mandatory: getContactPersonFunction() must be non-null or
		// this dereference fails before the update runs.
		stmt.setLong(idx++, cp.getContactPersonFunction().getID());
		stmt.setString(idx++, cp.getName());
		stmt.setString(idx++, cp.getPhone());
		
		stmt.setString(idx++, cp.getSalutation());
		stmt.setString(idx++, cp.getFirstName());
		stmt.setString(idx++, cp.getMiddleName());
		stmt.setString(idx++, cp.getLastName());
		stmt.setString(idx++, cp.getSuffix());
		stmt.setString(idx++, cp.getTitle());
		
		stmt.setString(idx++, cp.getMobilePhone());
		
		stmt.setString(idx++, cp.getEMail());
		// Boolean flags are persisted as the strings "Y" and "N". Every reader in this class
		// treats only an exact "Y" as true, and getContactPersonsForRA accepts it in any case.
		stmt.setString(idx++, cp.isInvoiceContactPerson() ? "Y" : "N");
		stmt.setString(idx++, cp.getFax());
		// Every write stamps the acting system user and the current wall-clock time. The values on
		// the object are ignored, so those audit columns always reflect the latest save.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

		// The supplier link is optional and written as NULL when absent, mirroring the customer
		// handling above.
		if (cp.getSupplier() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, cp.getSupplier().getID());
		}
		stmt.setString(idx++, cp.isActive() ? "Y" : "N");
		stmt.setInt(idx++, cp.getProofOfDeliveryContact());
		stmt.setString(idx++, cp.isStatementContactPerson() ? "Y" : "N");
		stmt.setString(idx++, cp.isExternalWebPortalAccess() ? "Y" : "N");

		// No increment here, because this is the final placeholder: the contactperson_id in the
		// WHERE clause.
		stmt.setLong(idx, obj.getID());
		// Zero affected rows means no row has this ID. That case is raised as an SQLException with
		// vendor code 1403, the same code load uses for a missing row.
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", 1403);
	}

	/**
	 * Same update as the other store, but the parent comes from parentID and the object's type.
	 * Type 1 writes parentID as customer_id with a NULL supplier_id; any other type writes it as
	 * supplier_id with a NULL customer_id. For example, type 2 with parentID 500 stores
	 * customer_id NULL and supplier_id 500.
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID, ContactPerson obj, long sysUserID) throws Exception {
		ContactPerson cp = obj;
		long customerID = -1;
		long supplierID = -1;
		if (cp.getType() == 1) {
			customerID = parentID;
		} else {
			supplierID = parentID;
		}
		int idx = 1;

		// The -1 default, or any non-positive parentID, turns into NULL. The parent column not
		// chosen by the type is therefore always cleared.
		if (customerID > 0) {
			stmt.setLong(idx++, customerID);
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}

		stmt.setInt(idx++, cp.getContactPersonNumber());
		stmt.setLong(idx++, cp.getContactPersonFunction().getID());
		stmt.setString(idx++, cp.getName());
		stmt.setString(idx++, cp.getPhone());
		
		stmt.setString(idx++, cp.getSalutation());
		stmt.setString(idx++, cp.getFirstName());
		stmt.setString(idx++, cp.getMiddleName());
		stmt.setString(idx++, cp.getLastName());
		stmt.setString(idx++, cp.getSuffix());
		stmt.setString(idx++, cp.getTitle());
		
		stmt.setString(idx++, cp.getMobilePhone());
		stmt.setString(idx++, cp.getEMail());
		stmt.setString(idx++, cp.isInvoiceContactPerson() ? "Y" : "N");
		stmt.setString(idx++, cp.getFax());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

		if (supplierID > 0) {
			stmt.setLong(idx++, supplierID);
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setString(idx++, cp.isActive() ? "Y" : "N");
		stmt.setInt(idx++, cp.getProofOfDeliveryContact());
		stmt.setString(idx++, cp.isStatementContactPerson() ? "Y" : "N");
		stmt.setString(idx++, cp.isExternalWebPortalAccess() ? "Y" : "N");

		// Again the WHERE parameter, position 23, which is why idx is not incremented.
		stmt.setLong(idx, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", 1403);
	}

	/**
	 * Reads one row by ID into the given object in place. Type is set to 1 when customer_id is
	 * present and to 2 when it is NULL. The customer, supplier and function are attached as
	 * ID-only stubs, and loadDetails then enriches the function.
	 */
	@Override
	public void load(ContactPerson obj) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);

			ContactPerson cp = obj;
			int idx = 1;

			// idx becomes 2 after binding the ID. Reading the result therefore starts at column 2
			// (customer_id) and skips column 1, which is the ID already on the object.
			stmt.setLong(idx++, cp.getID());

			rs = stmt.executeQuery();
			if (rs.next()) {
				long customerID = rs.getLong(idx++);
				// Type defaults to customer (1) and is switched to supplier (2) below only when
				// customer_id is NULL. wasNull has to be checked right after getLong, because
				// getLong returns 0 for NULL.
				cp.setType(1);

				if (rs.wasNull()) {
					cp.setCustomer(null);
					cp.setType(2);
				} else {
					cp.setCustomer(new Customer(customerID));
				}

				cp.setContactPersonNumber(rs.getInt(idx++));
				cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(idx++)));
				cp.setName(rs.getString(idx++));
				cp.setPhone(rs.getString(idx++));

				cp.setSalutation(rs.getString(idx++));
				cp.setFirstName(rs.getString(idx++));
				cp.setMiddleName(rs.getString(idx++));
				cp.setLastName(rs.getString(idx++));
				cp.setSuffix(rs.getString(idx++));
				cp.setTitle(rs.getString(idx++));

				cp.setMobilePhone(rs.getString(idx++));
				
				cp.setEMail(rs.getString(idx++));
				cp.setInvoiceContactPerson("Y".equals(rs.getString(idx++)));
				cp.setFax(rs.getString(idx++));
				// System user and timestamp come from the row's last writer; store and create
				// overwrite them on the next save.
				cp.setSystemUserID(rs.getLong(idx++));
				cp.setTimestamp(rs.getTimestamp(idx++));
				// The same wasNull pattern as for the customer, so a NULL supplier_id stays null
				// instead of becoming a Supplier with ID 0.
				long supplierID = rs.getLong(idx++);
				if (rs.wasNull()) {
					cp.setSupplier(null);
				} else {
					cp.setSupplier(new Supplier(supplierID));
				}
				cp.setActive("Y".equals(rs.getString(idx++)));
				cp.setProofOfDeliveryContact(rs.getInt(idx++));
				cp.setStatementContactPerson("Y".equals(rs.getString(idx++)));
				cp.setExternalWebPortalAccess("Y".equals(rs.getString(idx++)));
				// Runs only for a found row, so a missing ID never triggers the detail queries.
				loadDetails(cp);
			} else {
				// A missing row raises this exception inside the try, so it reaches
				// ExceptionHandlerServer like any database error instead of leaving the object
				// silently unfilled.
				throw new SQLException("", "", 1403);
			}
		} catch (Exception ex) {
			// Failures are delegated here. Whether the caller sees a ServerArchipelException
			// depends on that handler, which the method's throws clause allows.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Completes a loaded contact. It loads info for its function through genericLoadInfo and, only
	 * if at least one of the three internet modules is active, replaces the web user login list
	 * with one fresh query.
	 */
	@Override
	public void loadDetails(ContactPerson cp) throws ServerArchipelException {
		genericLoadInfo(cp.getContactPersonFunction());
		
		
		// The web user lookup is skipped entirely when none of these modules is present, which
		// saves one query per contact.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.LVMINTERNET)
				|| systemSettingsAndModulesMgr.hasModule(ABSModules.BKLINTERNET)
				|| systemSettingsAndModulesMgr.hasModule(ABSModules.PWBINTERNET)) {
			cp.setWebUserLoginNameList(getWebUserLoginNameList(cp.getID()));
		}
		
	}

	/**
	 * Allocates a new ID from the CONTACTPERSON sequence helper, binds it as parameter 1 and then
	 * binds the same 22 columns as store in the same order, for 23 parameters in total.
	 */
	@Override
	public long create(PreparedStatement stmt, ContactPerson obj, long sysUserID) throws Exception {

		long id = 0;
		ContactPerson cp = obj;
		id = getTableNextID(Transaction.getConnection(), "CONTACTPERSON");
		int idx = 1;
		stmt.setLong(idx++, id);
		// The ID is written onto the object before the insert runs, so the object carries it even
		// if execute later fails.
		obj.setID(id);

		if (cp.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, cp.getCustomer().getID());
		}
		stmt.setInt(idx++, cp.getContactPersonNumber());
		stmt.setLong(idx++, cp.getContactPersonFunction().getID());
		stmt.setString(idx++, cp.getName());
		stmt.setString(idx++, cp.getPhone());
		
		stmt.setString(idx++, cp.getSalutation());
		stmt.setString(idx++, cp.getFirstName());
		stmt.setString(idx++, cp.getMiddleName());
		stmt.setString(idx++, cp.getLastName());
		stmt.setString(idx++, cp.getSuffix());
		stmt.setString(idx++, cp.getTitle());
		
		stmt.setString(idx++, cp.getMobilePhone());
		
		stmt.setString(idx++, cp.getEMail());
		stmt.setString(idx++, cp.isInvoiceContactPerson() ? "Y" : "N");
		stmt.setString(idx++, cp.getFax());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

		if (cp.getSupplier() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, cp.getSupplier().getID());
		}
		stmt.setString(idx++, cp.isActive() ? "Y" : "N");
		stmt.setInt(idx++, cp.getProofOfDeliveryContact());
		stmt.setString(idx++, cp.isStatementContactPerson() ? "Y" : "N");
		// The last of the 23 parameters, so idx is not advanced.
		stmt.setString(idx, cp.isExternalWebPortalAccess() ? "Y" : "N");

		// The new ID is returned even though execute's result is not checked; a failed insert
		// surfaces only as an exception.
		stmt.execute();

		return id;
	}

	/**
	 * Insert counterpart of the parent-aware store. The ID comes from the table sequence, and type
	 * 1 sends parentID to customer_id, anything else to supplier_id. Failure to obtain an ID is
	 * rethrown as an SQLException with a localized message.
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, ContactPerson obj, long sysUserID) throws SQLException {
		ContactPerson cp = obj;
		long id = 0;
		try {
			// Only this call is wrapped, because getTableNextID may throw a checked exception that
			// this signature, which declares only SQLException, could not otherwise pass on.
			id = getTableNextID(Transaction.getConnection(), "CONTACTPERSON");
		} catch (Exception ex) {
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
		}
		int idx = 1;
		stmt.setLong(idx++, id);
		obj.setID(id);

		long customerID = -1;
		long supplierID = -1;
		// Same routing as the parent-aware store. A customer contact with parentID 42 binds 42 at
		// position 2 and NULL at position 19.
		if (cp.getType() == 1) {
			customerID = parentID;
		} else {
			supplierID = parentID;
		}

		if (customerID > 0) {
			stmt.setLong(idx++, customerID);
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}

		stmt.setInt(idx++, cp.getContactPersonNumber());
		stmt.setLong(idx++, cp.getContactPersonFunction().getID());
		stmt.setString(idx++, cp.getName());
		stmt.setString(idx++, cp.getPhone());
		
		stmt.setString(idx++, cp.getSalutation());
		stmt.setString(idx++, cp.getFirstName());
		stmt.setString(idx++, cp.getMiddleName());
		stmt.setString(idx++, cp.getLastName());
		stmt.setString(idx++, cp.getSuffix());
		stmt.setString(idx++, cp.getTitle());
		
		stmt.setString(idx++, cp.getMobilePhone());
		
		stmt.setString(idx++, cp.getEMail());
		stmt.setString(idx++, cp.isInvoiceContactPerson() ? "Y" : "N");
		stmt.setString(idx++, cp.getFax());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

		if (supplierID > 0) {
			stmt.setLong(idx++, supplierID);
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}

		stmt.setString(idx++, cp.isActive() ? "Y" : "N");
		stmt.setInt(idx++, cp.getProofOfDeliveryContact());
		stmt.setString(idx++, cp.isStatementContactPerson() ? "Y" : "N");
		stmt.setString(idx, cp.isExternalWebPortalAccess() ? "Y" : "N");
		stmt.execute();

		return id;
	}
	
	/**
	 * Before any update, enforces the single invoice/statement contact rule through the shared
	 * helper.
	 */
	@Override
	protected void actionsBeforeStore(ContactPerson obj) throws ServerArchipelException {
		uncheckAllOtherInvoiceOrStatementContactPersons(obj);
	}
	
	/**
	 * Same rule for inserts. When this runs, the new object may not have its final ID yet, and in
	 * that case the clearing updates exclude no existing row.
	 */
	@Override
	protected void actionsBeforeCreate(ContactPerson obj) throws ServerArchipelException {
		uncheckAllOtherInvoiceOrStatementContactPersons(obj);
	}
	
	/**
	 * Unless MULTIPLEINVANDSTMCONTACTS is 1, a customer may have only one invoice contact and one
	 * statement contact. Saving a contact with either flag set first clears that flag on every
	 * other contact of the same customer. It reads the customer's ID, so a flagged contact must
	 * have a customer.
	 */
	private void uncheckAllOtherInvoiceOrStatementContactPersons(ContactPerson obj) throws ServerArchipelException {
		// A value of 1 allows many invoice and statement contacts per customer, so nothing is
		// cleared.
		if (systemSettingsAndModulesMgr.getIntSettingValue("MULTIPLEINVANDSTMCONTACTS") == 1) {
			return;
		}
		ContactPerson cp = obj;
		if (cp.isInvoiceContactPerson()) {
			// Each flag is handled on its own: a contact that is only an invoice contact leaves
			// the other statement contacts untouched.
			uncheckAllOtherInvoiceContactPersons(cp.getCustomer().getID(), cp.getID());
		}
		if (cp.isStatementContactPerson()) {
			uncheckAllOtherStatementContactPersons(cp.getCustomer().getID(), cp.getID());
		}
	}

	/**
	 * Generic criteria queries are not supported for contacts; callers use getInfoCollection or
	 * the other named queries.
	 */
	@Override
	public List<ContactPerson> getCollection(
			SelectionCriteria obj) throws ServerArchipelException {
		throw new UnsupportedOperationException("Method getCollection() not yet implemented.");
	}
	
	/**
	 * Shortcut that returns active and inactive contacts without web user login names.
	 */
	public List<ContactPerson> getInfoCollection(long customerID, long supplierID) throws ServerArchipelException {
		return getInfoCollection(customerID, supplierID, false);
	}

	/**
	 * Shortcut that never loads web user login names.
	 */
	public List<ContactPerson> getInfoCollection(long customerID, long supplierID, boolean showActiveOnly) throws ServerArchipelException {
		return getInfoCollection(customerID, supplierID, showActiveOnly, false);
	}
	
	/**
	 * Lists the contacts of one customer or supplier. If customerID is positive it filters by
	 * customer, otherwise by supplierID. The function description is loaded in the session's
	 * current language. With loadWebUsers, login names are joined in and merged per contact.
	 * Returns null only if the query fails before the list is created.
	 */
	public List<ContactPerson> getInfoCollection(long customerID, long supplierID, boolean showActiveOnly, boolean loadWebUsers) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContactPerson> al = null;
		try {
			// Column order matters: rows are read by position, with 1 to 19 being the plain
			// fields, 20 the function description, 21 the statement flag, 22 the login name only
			// when loadWebUsers is set, and the portal access flag last.
			String sqlStatement = "select CONTACTPERSON.CONTACTPERSON_ID,\r\n"
								+ "       CONTACTPERSON.CONTACTPERSONNUMBER,\r\n"
								+ "       CONTACTPERSON.NAME,\r\n"
								+ "       CONTACTPERSON.CONTACTPERSONFUNCTION_ID,\r\n"
								+ "       CONTACTPERSON.PHONE,\r\n";
			
			sqlStatement += ""
					+ "       CONTACTPERSON.SALUTATION,\r\n" 	
				    + "       CONTACTPERSON.FIRSTNAME,\r\n" 	
					+ "       CONTACTPERSON.MIDDLENAME,\r\n" 	
				    + "       CONTACTPERSON.LASTNAME,\r\n" 	
				    + "       CONTACTPERSON.SUFFIX,\r\n"   	
				    + "       CONTACTPERSON.TITLE,\r\n"
					+ "       CONTACTPERSON.MOBILEPHONE,\r\n"
			
			+ "       CONTACTPERSON.EMAIL,\r\n" 
			+ "       CONTACTPERSON.INVOICECONTACTPERSON,\r\n"
			+ "       CONTACTPERSON.FAX,\r\n"
			+ "       CONTACTPERSON.ACTIVE,\r\n" 
			+ "       CONTACTPERSON.PODCONTACT,\r\n" 
			+ "       CONTACTPERSON.SYSTEMUSER_ID,\r\n"		
			+ "       CONTACTPERSON.TIMESTAMP,\r\n"

			+ "       (select CPD.DESCRIPTION\r\n"
			+ "          from CONTACTPERSONFUNCTION_DESC CPD\r\n"
			+ "         where CPD.CONTACTPERSONFUNCTION_ID =\r\n"
			+ "               CONTACTPERSON.CONTACTPERSONFUNCTION_ID\r\n"
			+ "           and CPD.LANGUAGE_ID = ?),\r\n"
			+ "       STATEMENTCONTACTPERSON, \r\n"
					+ (loadWebUsers ? "       WU.LOGINNAME,\r\n" : "") //Ucitaju se imena Web User-a (mogu, a i ne moraju postojati)
			+ "       CONTACTPERSON.EXTERNALWEBPORTALACCESS\r\n" 
			+ "  from CONTACTPERSON ";
			
			// Left joins keep contacts that have no web user. A contact with several web users
			// comes back as several rows that differ only in the login name.
			if (loadWebUsers) {
				sqlStatement = sqlStatement
				+ "  left join WEBUSERCUSTOMER WUC\r\n"
				+ "    on WUC.CUSTOMER_ID = CONTACTPERSON.CUSTOMER_ID\r\n"
				+ "   and WUC.CONTACTPERSON_ID = CONTACTPERSON.CONTACTPERSON_ID\r\n"
				+ "  left join WEBUSER WU\r\n"
				+ "    on WUC.WEBUSER_ID = WU.WEBUSER_ID ";
			}

			// A constant true condition, so each filter below can start with AND no matter which
			// ones are appended.
			sqlStatement += " WHERE 1 = 1 ";

			// customerID takes priority: when both IDs are positive, supplierID is ignored.
			if (customerID > 0) {
				sqlStatement += " AND CONTACTPERSON.CUSTOMER_ID = ? ";
			} else {
				sqlStatement += " AND CONTACTPERSON.SUPPLIER_ID = ? ";
			}

			if (showActiveOnly) {
				sqlStatement += " AND CONTACTPERSON.ACTIVE = ?";
			}
			
			if (loadWebUsers) {//Redovi iste kontakt osobe moraju biti jedan za drugim
				sqlStatement += " order by CONTACTPERSON.CONTACTPERSON_ID asc";
			}

			stmt = con.prepareStatement(sqlStatement);
			// Parameter 1 is always the language for the description subquery, parameter 2 the
			// customer or supplier ID, and parameter 3 exists only when showActiveOnly is set.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());

			if (customerID > 0) {
				stmt.setLong(2, customerID);
			} else {
				stmt.setLong(2, supplierID);
			}

			if (showActiveOnly) {
				stmt.setString(3, "Y");
			}

			rs = stmt.executeQuery();
			al = new ArrayList<ContactPerson>();
			int idx = 1;
			
			ContactPerson previousContactPerson = null;
			
			// Rows come ordered by ID when web users are joined, so all rows of one contact arrive
			// back to back. Only the first builds the object; later ones just add their login name
			// to it. Without web users each ID appears once and every row builds a new contact.
			while (rs.next()) {
				idx = 1;
				// Example: a contact with two web users gives two rows with the same ID. The
				// second row matches previousContactPerson and contributes only column 22.
				long contactPersonID = rs.getLong(idx++);
				if (previousContactPerson != null && contactPersonID == previousContactPerson.getID()) { //Isti contact person sa jos jednim Web User-om
					idx = 22; //Index za kolonu WU.LOGINNAME u result set-u
					previousContactPerson.getWebUserLoginNameList().add(rs.getString(idx));
				} else {
					ContactPerson cp = new ContactPerson(contactPersonID);

					// Parent and type are taken from the arguments, not from the row: customer
					// lists give type 1 and supplier lists give type 2.
					if (customerID > 0) {
						cp.setType(1);
						cp.setCustomer(new Customer(customerID));
					} else {
						cp.setSupplier(new Supplier(supplierID));
						cp.setType(2);
					}
					cp.setContactPersonNumber(rs.getInt(idx++));
					cp.setName(rs.getString(idx++));
					cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(idx++)));
					cp.setPhone(rs.getString(idx++));

					cp.setSalutation(rs.getString(idx++));
					cp.setFirstName(rs.getString(idx++));
					cp.setMiddleName(rs.getString(idx++));
					cp.setLastName(rs.getString(idx++));
					cp.setSuffix(rs.getString(idx++));
					cp.setTitle(rs.getString(idx++));
					
					cp.setMobilePhone(rs.getString(idx++));
					
					cp.setEMail(rs.getString(idx++));
					cp.setInvoiceContactPerson("Y".equals(rs.getString(idx++)));
					cp.setFax(rs.getString(idx++));
					cp.setActive("Y".equals(rs.getString(idx++)));
					cp.setProofOfDeliveryContact(rs.getInt(idx++));
					cp.setSystemUserID(rs.getLong(idx++));
					cp.setTimestamp(rs.getTimestamp(idx++));

					// Column 20 holds the function description, which is added to the function for
					// the session language.
					cp.getContactPersonFunction().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
					cp.setStatementContactPerson("Y".equals(rs.getString(idx++)));
					// The login name occupies column 22 only in this mode; without it the portal
					// access flag moves from column 23 to 22.
					if (loadWebUsers) {
						cp.getWebUserLoginNameList().add(rs.getString(idx++));
					}
					cp.setExternalWebPortalAccess("Y".equals(rs.getString(idx)));
					previousContactPerson = cp;
					al.add(cp);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Returns invoice contacts of the customer that receives the invoices: the customer itself, or
	 * its debtor when a different debtor exists and SENDINVOICETO is not 0. Active contacts are
	 * listed first. Each contact carries the function ID and code but not the function
	 * description.
	 */
	public List<ContactPerson> getInvoiceContactPersons(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContactPerson> result = new ArrayList<>();
		int index = 1;
		try {
			// For example, customer 10 with DEBTOR_ID 20 and SENDINVOICETO 1 resolves to 20, so
			// the debtor's contacts are returned. With SENDINVOICETO 0, or with DEBTOR_ID equal to
			// 10, customer 10's own contacts are returned.
			String sqlStatement = "with CUSTINFO as "
					+ "(select case "
					+ "when C.CUSTOMER_ID = C.DEBTOR_ID or C.SENDINVOICETO = 0 "
					+ "then C.CUSTOMER_ID else C.DEBTOR_ID end CUSTID from CUSTOMER C "
					+ "where C.CUSTOMER_ID = ?) "
					+ "select CP.CONTACTPERSON_ID, CP.CONTACTPERSONNUMBER, CP.NAME, CP.CONTACTPERSONFUNCTION_ID, "
					+ "CP.PHONE, CP.MOBILEPHONE, CP.EMAIL, CP.INVOICECONTACTPERSON, CP.FAX, CP.ACTIVE, CPF.CODE "
					+ "from CONTACTPERSON CP join CUSTINFO on CP.CUSTOMER_ID = CUSTINFO.CUSTID "
					+ "join CONTACTPERSONFUNCTION CPF on CP.CONTACTPERSONFUNCTION_ID = CPF.CONTACTPERSONFUNCTION_ID "
					+ "where CP.INVOICECONTACTPERSON = 'Y' "
					+ "order by CP.ACTIVE desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index, customerID);
			rs = stmt.executeQuery();
			// Sorting ACTIVE descending puts 'Y' before 'N', so active invoice contacts come first
			// in the list.
			while (rs.next()) {
				index = 1;
				ContactPerson cp = new ContactPerson(rs.getLong(index++));
				cp.setContactPersonNumber(rs.getInt(index++));
				cp.setName(rs.getString(index++));
				cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(index++)));
				cp.setPhone(rs.getString(index++));
				cp.setMobilePhone(rs.getString(index++));
				cp.setEMail(rs.getString(index++));
				cp.setInvoiceContactPerson("Y".equals(rs.getString(index++)));
				cp.setFax(rs.getString(index++));
				cp.setActive("Y".equals(rs.getString(index++)));
				// Column 11 is the function code from the joined CONTACTPERSONFUNCTION row, which
				// is why that join is an inner join and a contact needs a valid function to
				// appear.
				cp.getContactPersonFunction().setCode(rs.getString(index));
				result.add(cp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Returns the first entry of getInvoiceContactPersons, which is an active one whenever any
	 * exists, or null when there is none.
	 */
	public ContactPerson getFirstInvoiceContactPerson(long customerID) throws ServerArchipelException {
		List<ContactPerson> invoiceContactPersons = getInvoiceContactPersons(customerID);
		return ABSCollectionsUtils.isEmpty(invoiceContactPersons) ? null : invoiceContactPersons.get(0);
	}
	
	/**
	 * @return Sve invoice contact person-e koje su definisane za odredjeni Customer.
	 * Razlika u odnosu na getInvoiceContactPersons je u tome sto ova metoda ne gleda
	 * da li ima Customer koji nije jednak Debtor.
	 */
	public List<ContactPerson> getCustomerInvoiceContactPersons(final long customerID, final boolean activeOnly) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContactPerson> result = new ArrayList<>();
		int index = 1;
		try {
			String sqlStatement = "select CP.CONTACTPERSON_ID, CP.CONTACTPERSONNUMBER, CP.NAME, CP.CONTACTPERSONFUNCTION_ID, "
					+ "  CP.PHONE, CP.MOBILEPHONE, CP.EMAIL, CP.INVOICECONTACTPERSON, CP.FAX, CP.ACTIVE, CPF.CODE "
					+ " from CONTACTPERSON CP "
					+ " join CONTACTPERSONFUNCTION CPF on CP.CONTACTPERSONFUNCTION_ID = CPF.CONTACTPERSONFUNCTION_ID "
					+ "where CP.CUSTOMER_ID = ? "
					+ "and CP.INVOICECONTACTPERSON = 'Y'";
			// The active filter is appended only on request; without it inactive invoice contacts
			// are included too. No ORDER BY is applied, so row order is up to the database.
			if (activeOnly) {
				sqlStatement += " and ACTIVE = 'Y'";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				ContactPerson cp = new ContactPerson(rs.getLong(index++));
				cp.setContactPersonNumber(rs.getInt(index++));
				cp.setName(rs.getString(index++));
				cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(index++)));
				cp.setPhone(rs.getString(index++));
				cp.setMobilePhone(rs.getString(index++));
				cp.setEMail(rs.getString(index++));
				cp.setInvoiceContactPerson("Y".equals(rs.getString(index++)));
				cp.setFax(rs.getString(index++));
				cp.setActive("Y".equals(rs.getString(index++)));
				cp.getContactPersonFunction().setCode(rs.getString(index));
				result.add(cp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Statement contacts of exactly this customer, with no debtor redirection. activeOnly limits
	 * them to active rows, and active rows sort first in any case. loadDetails runs for every row,
	 * so this costs extra queries per contact.
	 */
	public List<ContactPerson> getStatementContactPersons(long customerID, boolean activeOnly) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContactPerson> result = new ArrayList<>();
		try {
			String sqlStatement = "select C.CONTACTPERSON_ID, C.CONTACTPERSONNUMBER, C.NAME, C.CONTACTPERSONFUNCTION_ID,\n" + 
					"C.PHONE, C.MOBILEPHONE, C.EMAIL, C.INVOICECONTACTPERSON, C.FAX, C.ACTIVE, C.STATEMENTCONTACTPERSON\n" + 
					" from CONTACTPERSON C\n" + 
					" where C.CUSTOMER_ID = ? and C.STATEMENTCONTACTPERSON = 'Y'";
			if (activeOnly) {
				sqlStatement += " and ACTIVE = 'Y'";
			}
			// 'Y' sorts above 'N' in descending order, so the first element is an active contact
			// whenever one exists.
			sqlStatement += " order by C.ACTIVE desc";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				ContactPerson cp = new ContactPerson(rs.getLong(idx++));
				cp.setContactPersonNumber(rs.getInt(idx++));
				cp.setName(rs.getString(idx++));
				cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(idx++)));
				cp.setPhone(rs.getString(idx++));
				cp.setMobilePhone(rs.getString(idx++));
				cp.setEMail(rs.getString(idx++));
				cp.setInvoiceContactPerson("Y".equals(rs.getString(idx++)));
				cp.setFax(rs.getString(idx++));
				cp.setActive("Y".equals(rs.getString(idx++)));
				cp.setStatementContactPerson("Y".equals(rs.getString(idx)));
				// Each row is enriched separately: function info always, and web user names when a
				// portal module is active.
				loadDetails(cp);
				result.add(cp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	/**
	 * Shortcut that includes inactive statement contacts.
	 */
	public List<ContactPerson> getStatementContactPersons(long customerID) throws ServerArchipelException {
		return getStatementContactPersons(customerID, false);
	}
	
	/**
	 * Picks the first statement contact, which is active first by the ordering of
	 * getStatementContactPersons. If the customer has none at all, it falls back to an invoice
	 * contact.
	 */
	public ContactPerson getContactPersonToUseAsStatementContact(long customerID) throws ServerArchipelException {
		List<ContactPerson> statementContactPersons = getStatementContactPersons(customerID);
		if (ABSCollectionsUtils.isEmpty(statementContactPersons)) {
			return getInvoiceCPWhenStatementCPNotFound(customerID);
		}
		return statementContactPersons.get(0);
	}
	
	/**
	 * Returns one invoice contact of the customer with details loaded, or null if there is none.
	 * The query has no ORDER BY, so with several invoice contacts the one returned is whichever
	 * row the database yields first.
	 */
	public ContactPerson getInvoiceCPWhenStatementCPNotFound(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContactPerson cp = null;
		try {
			String sqlStatement = "SELECT  CONTACTPERSON_ID, CONTACTPERSONNUMBER, NAME, CONTACTPERSONFUNCTION_ID, PHONE, MOBILEPHONE, EMAIL, INVOICECONTACTPERSON, FAX, ACTIVE, STATEMENTCONTACTPERSON FROM CONTACTPERSON WHERE CUSTOMER_ID = ? AND INVOICECONTACTPERSON = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// Only the first row is used. Positions 1 to 10 are read by fixed column number, and
			// the statement flag in column 11 is not read.
			if (rs.next()) {
				cp = new ContactPerson(rs.getLong(1));
				cp.setContactPersonNumber(rs.getInt(2));
				cp.setName(rs.getString(3));
				cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(4)));
				cp.setPhone(rs.getString(5));
				cp.setMobilePhone(rs.getString(6));
				cp.setEMail(rs.getString(7));
				cp.setInvoiceContactPerson("Y".equals(rs.getString(8)));
				cp.setFax(rs.getString(9));
				cp.setActive("Y".equals(rs.getString(10)));
				loadDetails(cp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cp;
	}
	
	/**
	 * Loads every contact of a customer, active or not, without web user names. It goes through
	 * getInfoCollection with no supplier.
	 */
	@Override
	public List<ContactPerson> loadAll(long customerID) throws ServerArchipelException {
		return getInfoCollection(customerID, -1);
	}

	/**
	 * The supplier wins when set; otherwise the customer ID is returned. A contact with neither
	 * parent would fail on getCustomer().
	 */
	@Override
	protected long getParentID(PersistentObject po) {
		ContactPerson cp = (ContactPerson) po;
		if(cp.getSupplier() == null) {
			return cp.getCustomer().getID();
		}
		return cp.getSupplier().getID();
	}

	/**
	 * Supplier counterpart of loadAll: with customerID -1, getInfoCollection filters on
	 * SUPPLIER_ID.
	 */
	public List<ContactPerson> loadAllForSupplier(long supplierID) throws ServerArchipelException {
		return getInfoCollection(-1, supplierID);
	}

	/**
	 * Returns the customer's contact with the lowest contact person number as an object holding
	 * only ID, number and name, or null if the customer has no contacts.
	 */
	public ContactPerson getFirstContactPersonForCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContactPerson cp = null;
		try {
			// The correlated subquery finds the minimum number for the same customer. If two
			// contacts share that number, only the first returned row is used.
			String sqlStatement	= "select cps.contactperson_id, cps.contactpersonnumber, cps.name "
								+ "from contactperson cps "
								+ "where cps.customer_id = ? "//1. 
								+ "      and cps.contactpersonnumber = (select MIN(cp.contactpersonnumber) "
								+ "                                     from contactperson cp "
								+ "                                     where cp.customer_id = cps.customer_id) ";					

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				cp = new ContactPerson(rs.getLong(1));
				cp.setContactPersonNumber(rs.getInt(2));
				cp.setName(rs.getString(3));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cp;
	}	
	
	/**
	 * Mirror of getFirstContactPersonForCustomer that uses the highest contact person number.
	 */
	public ContactPerson getLastContactPersonForCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContactPerson cp = null;
		try {
			String sqlStatement	= "select cps.contactperson_id, cps.contactpersonnumber, cps.name "
								+ "from contactperson cps "
								+ "where cps.customer_id = ? "//1. 
								+ "      and cps.contactpersonnumber = (select MAX(cp.contactpersonnumber) "
								+ "                                     from contactperson cp "
								+ "                                     where cp.customer_id = cps.customer_id) ";					

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				cp = new ContactPerson(rs.getLong(1));
				cp.setContactPersonNumber(rs.getInt(2));
				cp.setName(rs.getString(3));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cp;
	}
	
	/**
	 * Builds the statement shared by the overview list and the existence check. custType chooses
	 * how related customers are found: 2 through a shared debtor, 3 through a shared master
	 * account, 1 through a shared common customer. selectOnly returns full rows; otherwise a bare
	 * existence probe is built. Errors go to the handler and null is returned.
	 */
	private PreparedStatement prepContactPersonOverviewStmt(long customerNumber, int custType, boolean selectOnly) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " ";
			// In probe mode the query is wrapped as select 1 from dual where exists (...), and it
			// is closed by the parenthesis appended at the end.
			if(!selectOnly) {
				sqlStatement = "select 1 from dual where exists ( ";
			}
			// Example: customer number 7001 whose debtor is D lists the contacts of every customer
			// whose debtor is also D. The business unit table is joined only when full rows are
			// wanted.
			if(custType == 2) {
				sqlStatement +=
						"select " + (selectOnly ?
								"cp.contactpersonnumber, cp.name, b.code, cp.contactperson_id, c.customer_id, b.businessunit_id, c1.customernumber, b.description " : " 1 ") + 
						
						"  from contactperson cp, customer c, customer debt, customer c1 " +
						(selectOnly ? ", businessunit b " : "") +
						" where c.debtor_id = debt.customer_id " +
						"   and c1.debtor_id = debt.customer_id " +
						"   and c1.customer_id = cp.customer_id " +
						"   and c.customernumber = ? " +
						(selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
			}
			// The same shape as the debtor case, grouped by MASTERACCOUNT_ID instead.
			if(custType == 3) {
				sqlStatement +=
						"select " + (selectOnly ?
								"cp.contactpersonnumber, cp.name, b.code, cp.contactperson_id, c1.customer_id, b.businessunit_id, c1.customernumber, b.description " : " 1 ") + 
						
						"  from contactperson cp, customer c, customer ma, customer c1 " +
						(selectOnly ? ", businessunit b " : "") +
						" where c.masteraccount_id = ma.customer_id " +
						"   and c1.masteraccount_id = ma.customer_id " +
						"   and c1.customer_id = cp.customer_id " +
						"   and c.customernumber = ? " +
						(selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
			}
			// Two branches joined with union all. The first takes contacts of the common customer
			// itself; the second takes contacts of every customer that points to the same common
			// customer. The nvl condition drops the first branch when the common customer points
			// to itself, because the second branch already returns those rows.
			if(custType == 1) {
				sqlStatement +=
						" select " + (selectOnly ?
								"cp.contactpersonnumber, cp.name, b.code, cp.contactperson_id, cc.customer_id, b.businessunit_id, cc.customernumber, b.description " : " 1 ") + 
						
						"  from contactperson cp, customer c, customer cc " +
						(selectOnly ? ", businessunit b " : "") +
						" where c.customernumber = ? " +
						" and c.commoncustomer_id = cc.customer_id " +
						" and cc.customer_id = cp.customer_id " +
						" and (nvl(cc.commoncustomer_id, 0) = 0 or cc.commoncustomer_id <> cc.customer_id) " +
						(selectOnly ? "   and cc.defaultbusinessunit_id = b.businessunit_id " : "") +
						
						"union all select " + (selectOnly ?
								"cp.contactpersonnumber, cp.name, b.code, cp.contactperson_id, c1.customer_id, b.businessunit_id, c1.customernumber, b.description " : " 1 ") + 
						
						"  from contactperson cp, customer c, customer cc, customer c1 " +
						(selectOnly ? ", businessunit b " : "") +
						" where c.commoncustomer_id = cc.customer_id " +
						"   and c1.commoncustomer_id = cc.customer_id " +
						"   and c1.customer_id = cp.customer_id " +
						"   and c.customernumber = ? " +
						(selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
			}
			// Full rows are sorted by column 2 (name) and then column 7 (customer number). Probe
			// mode closes the exists parenthesis instead.
			sqlStatement += (selectOnly ? " order by 2, 7  " : " ) ");			
	
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if(custType == 2) {
				stmt.setLong(index++, customerNumber);
			}
			if(custType == 3) {
				stmt.setLong(index++, customerNumber);
			}
			// The common customer query has one customer number placeholder per union branch, so
			// the same value is bound twice. The other types bind it once.
			if(custType == 1) {
				stmt.setLong(index++, customerNumber);
				stmt.setLong(index++, customerNumber);
			}	
			return stmt;
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}
	
	/**
	 * Lists the related contacts found by prepContactPersonOverviewStmt. Each carries a customer
	 * stub with number and default business unit (ID, code, description). The result is null, not
	 * an empty list, when no row matches or the statement could not be built.
	 */
	public List<ContactPerson> getContactPersonOverview(long customerNumber, int custType) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContactPerson> cc = null;
		
		try {
			stmt = prepContactPersonOverviewStmt(customerNumber, custType, true);
			if(stmt == null) {
				return null;
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ContactPerson cp = new ContactPerson(rs.getLong(4));
				cp.setContactPersonNumber(rs.getInt(1));
				cp.setName(rs.getString(2));
				cp.setCustomer(new Customer(rs.getLong(5)));
				cp.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(6)));
				cp.getCustomer().getDefaultBU().setCode(rs.getString(3));
				cp.getCustomer().getDefaultBU().setDescription(rs.getString(8));
				cp.getCustomer().setNumber(rs.getLong(7));
				// The list is created only on the first row, which is why a query with no matches
				// returns null.
				if(cc == null) {
					cc = new ArrayList<ContactPerson>();
				}
				cc.add(cp);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cc;
	}
	
	/**
	 * Runs the exists probe for the same grouping rules, returning true when at least one related
	 * contact exists. It returns false when there is none, when the statement could not be built,
	 * or on a handled error.
	 */
	public boolean existsContactPersonOverview(long customerNumber, int custType) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = prepContactPersonOverviewStmt(customerNumber, custType, false);
			if(stmt == null) {
				return false;
			}
			rs = stmt.executeQuery();
			if(!rs.next()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns the contact data of the customer's contact whose number is 99 (ID, phone, mobile,
	 * fax and e-mail only), or null when no such contact exists.
	 */
	public ContactPerson getContactPersonForPHSFibuExport(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ContactPerson cp = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStmt = "select cp.contactperson_id, cp.phone, cp.mobilephone, cp.fax, cp.email \n" + 
			"from contactperson cp \n" + 
			"where cp.customer_id = ? \n" + //1
			"      and cp.contactpersonnumber = 99 ";
			
			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				int idx = 1;
				cp = new ContactPerson(rs.getLong(idx++));
				cp.setPhone(rs.getString(idx++));
				cp.setMobilePhone(rs.getString(idx++));
				cp.setFax(rs.getString(idx++));
				cp.setEMail(rs.getString(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cp;
	}
	
	/**
	 * Checks whether the contact is referenced for consignment notes at the level configured on
	 * its customer. Level 1 is the customer's own consignment contact, level 2 a department and
	 * level 3 a delivery point, the last two only where e-mailing the note is enabled. It returns
	 * true only when that reference exists.
	 */
	public boolean canInactivateContactPerson(long contactPersonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// The CASE yields 1, 2 or 3 when a matching reference exists and NULL otherwise,
			// including for any other level value.
			String sqlStatement = "SELECT (CASE C.CONSIGNMENTNOTELEVEL "
					+ "WHEN 1 THEN (SELECT 1 FROM CONTACTPERSON CP1 WHERE C.CONSIGNMENTCONTACTPERSON_ID = CP1.CONTACTPERSON_ID AND CP1.CONTACTPERSON_ID = CP.CONTACTPERSON_ID) "
					+ "WHEN 2 THEN (SELECT 2 FROM DEPARTMENT DT WHERE DT.CUSTOMER_ID = C.CUSTOMER_ID AND DT.CONSIGNMENTNOTETOEMAIL='Y' AND CP.CONTACTPERSON_ID = DT.CONTACTPERSON_ID) "
					+ "WHEN 3 THEN (SELECT 3 FROM DELIVERYPOINT DP WHERE DP.CUSTOMER_ID = C.CUSTOMER_ID AND DP.CONSIGNMENTNOTETOEMAIL='Y' AND CP.CONTACTPERSON_ID = DP.CONTACTPERSON_ID) END ) A "
					+ "FROM CONTACTPERSON CP "
					+ "JOIN CUSTOMER C ON CP.CUSTOMER_ID = C.CUSTOMER_ID "
					+ "WHERE CP.CONTACTPERSON_ID  = ? ";
		
			stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contactPersonID);
            
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				// getInt maps NULL to 0, so an unreferenced contact gives false; a missing contact
				// row also leaves result false.
				result = rs.getInt(1) > 0;
			}
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Updates the invoice flag and phone of one contact, and its name only when cpName is
	 * non-null. invoiceCP is written exactly as passed, so callers must supply the flag string
	 * themselves. The session's system user and the current time are stamped.
	 */
	public void updateContactPerson(long contactpersonID, String invoiceCP, String cpPhone, String cpName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The optional name clause shifts every later placeholder. With a name, invoiceCP is
			// parameter 2 and the ID parameter 6; without one, they are 1 and 5.
			String sqlStatement = "update contactperson set "
					+ (cpName != null ? " name = ?, " : "") 
					+ "invoicecontactperson = ?, phone = ?, systemuser_id = ?, timestamp = ? "
					+ "where contactperson_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			if (cpName != null) {
				stmt.setString(idx++, cpName);
			}
			stmt.setString(idx++, invoiceCP);
			stmt.setString(idx++, cpPhone);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

			stmt.setLong(idx++, contactpersonID);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		
	}

	/**
	 * Turns a search field's criteria into a lookup by contact number and customer ID. It removes
	 * both conditions from the passed criteria object, so the caller's criteria change. It returns
	 * a one-element list, or null when nothing matches.
	 */
	@Override
	public List<ContactPerson> getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
		int contactNumber = -1;
		SelectionCriteria.ConditionObject co = sc.getConditionForField("contactPerson");
		if (co != null) {
			// The contactPerson condition value must be an Integer and customer_ID a Long; other
			// types fail at these casts. A missing condition leaves the default -1.
			contactNumber =  (Integer)co.getValue();
			sc.removeCondition(co);
		}
		long customerID = -1;
		co = sc.getConditionForField("customer_ID");
		if (co != null) {
			customerID =  (Long)co.getValue();
			sc.removeCondition(co);
		}

		ContactPerson contactPerson = loadContactPersonByNumber(contactNumber, customerID);
		
		return contactPerson != null ? Arrays.asList(contactPerson) : null;
	}
	
	/**
	 * Finds the ID for a contact number within a customer and then runs the full load on it, so
	 * function info and portal login names come with it. Null means no match or a handled error.
	 */
	public ContactPerson loadContactPersonByNumber(int contactNumber, long customerID) throws ServerArchipelException {	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select contactperson_id from  CONTACTPERSON where contactpersonnumber = ? "
								+" and customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, contactNumber);
			stmt.setLong(2, customerID);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			ContactPerson obj = new ContactPerson(rs.getLong(1));
			// If several contacts share the number within the customer, only the first returned
			// row is loaded.
			load(obj);
			return obj;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Looks up a customer-owned contact (supplier_id NULL) by the public customer number rather
	 * than the customer ID. It fully loads it, copies the customer number onto the customer stub,
	 * and loads the function completely.
	 */
	public ContactPerson getContactPersonForContactPersonNumberAndCustomerNumber(long contactPersonNumber, long customerNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = " select cp.contactperson_id "
					+ "  from contactperson cp, customer c "
					+ " where cp.supplier_id is null "
					+ "   and cp.customer_id = c.customer_id "
					+ "   and cp.supplier_id is null "
					+ "   and c.customernumber = ? " //1.
					+ " and cp.contactpersonnumber = ? ";//2.
		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerNumber);
			stmt.setLong(2, contactPersonNumber);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			ContactPerson cp = new ContactPerson(rs.getLong(1));
			load(cp);
			// load sets the customer only as an ID stub, so the number already known from the
			// arguments is filled in here.
			if(cp.getCustomer() != null) {
				cp.getCustomer().setNumber(customerNumber);
			}
			// A full genericLoad replaces the lighter function info that loadDetails fetched
			// during load.
			genericLoad(cp.getContactPersonFunction());

			return cp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	//Uncheck-uje sve druge invoice kontakt osobe customer-a osim konkretno ove
	public void uncheckAllOtherInvoiceContactPersons(long customerID, long contactPersonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Clears the invoice flag on every other invoice contact of the customer and stamps
			// them with the session user and time. The contact given by contactPersonID keeps its
			// flag, and rows already at 'N' are not touched.
			String sqlStatement = " update CONTACTPERSON CP "
					+ "  set CP.INVOICECONTACTPERSON = 'N' "
					+ ", CP.SYSTEMUSER_ID = ?, CP.TIMESTAMP = ? "
					+ " where CP.CUSTOMER_ID = ? "
					+ "  and CP.CONTACTPERSON_ID <> ? "
					+ "  and CP.INVOICECONTACTPERSON = 'Y'";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, customerID);
			stmt.setLong(index, contactPersonID);
			stmt.executeUpdate();			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/*
	* Uncheck-uje sve other statement CPs customer-a osim current CP
	*/
	public void uncheckAllOtherStatementContactPersons(long customerID, long contactPersonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 1;
		try {
			// The statement counterpart of the invoice clearing update: same exclusion of the
			// given contact and same audit stamping.
			String sqlStatement = " update CONTACTPERSON CP "
					+ "  set CP.STATEMENTCONTACTPERSON = 'N', "
					+ "CP.SYSTEMUSER_ID = ?, CP.TIMESTAMP = ? "
					+ " where CP.CUSTOMER_ID = ? "
					+ "  and CP.CONTACTPERSON_ID <> ? "
					+ "  and CP.STATEMENTCONTACTPERSON = 'Y'";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx, contactPersonID);
			stmt.executeUpdate();			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Builds flat DTOs for the given customers, ordered by contact person number. A null or empty
	 * ID list returns null without querying. The customer IDs go into the SQL text through
	 * prepareConditionsForSqlInSplitted, since no parameters are bound.
	 */
	public List<ContactPersonDTO> getContactPersonsForRA(List<Long> customerIDList) throws ServerArchipelException {
		if (customerIDList == null || customerIDList.isEmpty()) {
			return null;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContactPersonDTO> al = null;
		try {
			String sqlStatement = "select CP.CONTACTPERSON_ID,\r\n" + 
					"       CP.CUSTOMER_ID,\r\n" + 
					"       CP.CONTACTPERSONNUMBER,\r\n" + 
					"       CP.NAME,\r\n" + 
					"       CP.PHONE,\r\n" + 
					"       CP.MOBILEPHONE,\r\n" + 
					"       CP.EMAIL,\r\n" + 
					"       CP.ACTIVE,\r\n" + 
					"       CP.CONTACTPERSONFUNCTION_ID,\r\n" + 
					"\t\t\t\tCP.INVOICECONTACTPERSON\r\n" + 
					"  from CONTACTPERSON CP\r\n" + 
					" where "+prepareConditionsForSqlInSplitted("CP.CUSTOMER_ID", customerIDList, customerIDList.size())
					+ " order by CP.CONTACTPERSONNUMBER\r\n";
			
			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint for the list; the list grows as rows are
			// added.
			al = new ArrayList<ContactPersonDTO>(rs.getFetchSize());

			while (rs.next()) {
				int idx = 1;
				ContactPersonDTO cpDTO = new ContactPersonDTO();
				cpDTO.setOriginalID(rs.getLong(idx++));
				cpDTO.setCustomerID(rs.getLong(idx++));
				cpDTO.setNumber(rs.getInt(idx++));
				
				cpDTO.setName(rs.getString(idx++));
				cpDTO.setPhoneNumber(rs.getString(idx++));
				cpDTO.setMobileNumber(rs.getString(idx++));
				cpDTO.setEmail(rs.getString(idx++));
				// Here the flags are compared case-insensitively, unlike in the other readers in
				// this class.
				cpDTO.setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
				
				cpDTO.setContactPersonFunctionID(rs.getLong(idx++));
				cpDTO.setInvoiceContactPerson("Y".equalsIgnoreCase(rs.getString(idx++)));
				al.add(cpDTO);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Returns the e-mail of the first invoice contact the database returns for this customer. It
	 * returns an empty string when there is none or on a handled error, and can return null when
	 * that contact's EMAIL column is NULL.
	 */
	public String getEmailForInvoiceContactPerson(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select CP.EMAIL from CONTACTPERSON CP "
					+ "where CP.CUSTOMER_ID = ? "
					+ "and CP.INVOICECONTACTPERSON = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setString(idx, "Y");
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return "";
			}
			return rs.getString(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return "";

	}
	
	/**
	 * Collects the non-empty e-mail addresses of all invoice contacts of the customer.
	 */
	public List<String> getEmailsForInvoiceContactPersons(long customerID) throws ServerArchipelException {
		return getEmailsForInvoiceOrStatementContactPersons(customerID, true);
	}

	public List<String> getEmailsForStatementContactPersons(long customerID) throws ServerArchipelException {
		return getEmailsForInvoiceOrStatementContactPersons(customerID, false);
	}
	
	/**
	 * invoice true filters on the invoice flag and false on the statement flag. Addresses that
	 * ABSStringUtils.isEmpty rejects are skipped, so the list holds only usable addresses. It is
	 * empty, never null, when there are none.
	 */
	private List<String> getEmailsForInvoiceOrStatementContactPersons(long customerID, boolean invoice) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> emails = new ArrayList<>();
		try {
			// Only one of two fixed column names is inserted into the SQL, chosen by the boolean;
			// the customer ID stays a bound parameter.
			String sqlStatement = "select CP.EMAIL from CONTACTPERSON CP where CP.CUSTOMER_ID = ? and "
					+ (invoice ? "CP.INVOICECONTACTPERSON" : "CP.STATEMENTCONTACTPERSON") + " = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				String email = rs.getString(1); 
				if (!ABSStringUtils.isEmpty(email)) {
					emails.add(email);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return emails;
	}
	
	/**
	 * Picks an active contact for one-off ordering as an ID-only stub. Invoice contacts ('Y' sorts
	 * first when descending) are preferred, and the lowest ID breaks ties; null is returned if no
	 * contact is active.
	 */
	public ContactPerson getContactPersonForOneOffOrdering(final long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select CP.CONTACTPERSON_ID\r\n" + 
					"  from CONTACTPERSON CP\r\n" + 
					" where CP.CUSTOMER_ID = ?\r\n" + 
					"   and CP.ACTIVE = ?\r\n" + 
					" order by CP.INVOICECONTACTPERSON desc, CP.CONTACTPERSON_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setString(2, "Y");
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return new ContactPerson(rs.getLong(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Returns the contact that a web user is linked to for a given customer through
	 * WEBUSERCUSTOMER, filled with ID and name only, or null when there is no link.
	 */
	public ContactPerson getContactPersonForWebContact(long webUserID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContactPerson contactPerson = null;
		try {
			String sqlStatement = "select WUC.CONTACTPERSON_ID, CP.NAME\r\n" + 
					"  from WEBUSERCUSTOMER WUC, CONTACTPERSON CP\r\n" + 
					" where WUC.CONTACTPERSON_ID = CP.CONTACTPERSON_ID\r\n" + 
					"   and WUC.WEBUSER_ID = ?\r\n" + 
					"   and WUC.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, webUserID);
			stmt.setLong(index, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				contactPerson = new ContactPerson(rs.getLong(index++));
				contactPerson.setName(rs.getString(index));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contactPerson;
	}
	
	/**
	 * Lists the login names of web users linked to the contact through WEBUSERCUSTOMER.
	 * loadDetails uses it; the list is empty rather than null when there are none or an error was
	 * handled.
	 */
	public List<String> getWebUserLoginNameList(long contactPersonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> webUserLoginNameList = new ArrayList<>();
		try {
			String sqlStatement = "select WU.LOGINNAME\r\n" + 
					"  from WEBUSER WU\r\n" + 
					"  left outer join WEBUSERCUSTOMER WUC\r\n" + 
					"    on WUC.WEBUSER_ID = WU.WEBUSER_ID\r\n" + 
					" where WUC.CONTACTPERSON_ID = ?\r\n" ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contactPersonID);
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				webUserLoginNameList.add(rs.getString(1));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return webUserLoginNameList;
	}

	//*** Load minimum contact person information for given 'ID'. 
	public ContactPerson getContactPersonMinInfo(long contactPersonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContactPerson cp = null;
		try {
			String sqlStatement = "       select CP.CONTACTPERSONNUMBER, CP.NAME, CP.ACTIVE\n" +
					"         from CONTACTPERSON CP\n" + 
					"        where CP.CONTACTPERSON_ID = ?\n"; //1.
			stmt = con.prepareStatement(sqlStatement);
			// idx stays 1 after binding the only parameter, so reading begins at column 1: number,
			// name and then the active flag.
			int idx = 1;
			stmt.setLong(idx, contactPersonID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				cp = new ContactPerson(contactPersonID);
				cp.setContactPersonNumber(rs.getInt(idx++));
				cp.setName(rs.getString(idx++));
				cp.setActive("Y".equals(rs.getString(idx)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cp;
	}
	
	
	/**
	 * Lists contacts to notify for a route. The CTE takes the distinct contacts of route stops
	 * valid today (DATEACTIVE on or before today and DATEINACTIVE after today), and
	 * getContactPersonList adds the e-mail and customer filters.
	 */
	public List<ContactPerson> getContactPersonListForRoute(long routeID) throws ServerArchipelException {
		  String sqlWith = """
				with RSCONTATCPERSON as
				 (select distinct RS.CONTACTPERSON_ID
				    from ROUTESTOP RS
				   where RS.ROUTE_ID = ?
				  	 and RS.DATEACTIVE <= ?
				  	 and RS.DATEINACTIVE > ?
				     and RS.CONTACTPERSON_ID is not null)
				""";

		  return getContactPersonList(sqlWith, routeID, true);
	 }
		   
	/**
	 * Like the route variant, but it takes contacts from stops of a route control whose STATUS is
	 * not 1 or 2. That CTE has a single placeholder and no date bounds.
	 */
	public List<ContactPerson> getContactPersonListForRSC(long routeStatusControlID) throws ServerArchipelException {		 
		  String sqlWith = """
				with RSCONTATCPERSON as
				  (select distinct RS.CONTACTPERSON_ID
				    from ROUTESTOP RS
				    join STOP S
				      on S.ROUTESTOP_ID = RS.ROUTESTOP_ID
				   where S.ROUTECONTROL_ID = ?
				     and S.STATUS not in (%d, %d)
				     and RS.CONTACTPERSON_ID is not null)
				""".formatted(1, 2);

		  return getContactPersonList(sqlWith, routeStatusControlID, false);
	}

	/**
	 * Prepends the given CTE to a shared select and binds the ID, plus today's date twice for
	 * route CTEs. It returns each contact with e-mail, a customer stub and that customer's
	 * language. Only contacts with an e-mail whose customer has DRIVERCHANGEMESSAGE 1 in
	 * CUSTOMEREXTRAINFO are included.
	 */
	private static List<ContactPerson> getContactPersonList(String sqlSelectRS, long id, boolean isForRoute) throws ServerArchipelException {
		// A non-positive ID short-circuits to an empty list without touching the database.
		if (id <= 0) {
			return new ArrayList<>();
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContactPerson> cpList = new ArrayList<>(); 
		try {
			String sqlSelectCP = """
					    		select CP.CONTACTPERSON_ID,
           		 				CP.EMAIL,
           		 				CP.CUSTOMER_ID,
           		 				(select C.LANGUAGE_ID
           		 					from CUSTOMER C
           		 				 where C.CUSTOMER_ID = CP.CUSTOMER_ID)
      							from CONTACTPERSON CP
      							join RSCONTATCPERSON RSCP
        							on CP.CONTACTPERSON_ID = RSCP.CONTACTPERSON_ID
         						where CP.EMAIL is not null
        							 and exists (select 1
        									from CUSTOMEREXTRAINFO CEI
             								where CEI.CUSTOMER_ID = CP.CUSTOMER_ID
               									and CEI.DRIVERCHANGEMESSAGE = %d)
								""".formatted(1);
		
			// The CTE must come first and define RSCONTATCPERSON, because the select joins that
			// name. Its placeholders are therefore numbered before anything in the select.
			stmt = con.prepareStatement(sqlSelectRS + sqlSelectCP);
			
			int idx = 1;
			stmt.setLong(idx++, id);
			// Route CTEs have three placeholders (route ID and two dates), while route control
			// CTEs have only the ID; isForRoute must match the CTE passed in.
			if (isForRoute) {
				stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
				stmt.setDate(idx, Date.valueOf(LocalDate.now()));
			}
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				ContactPerson cp = new ContactPerson(rs.getLong(idx++));
				cp.setEMail(rs.getString(idx++));
				Customer c = new Customer(rs.getLong(idx++));
				c.setLanguage(new Language(rs.getLong(idx)));
				cp.setCustomer(c);
				cpList.add(cp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return cpList;
	}
	
	/**
	 * Counts the contacts getContactPersonListForRoute would return for the same route on the same
	 * day, using an identical CTE and filters.
	 */
	public int getNumberOfMessagesToSendForRoute(final long routeID) throws ServerArchipelException {
		final String sqlWith = """
				with RSCONTATCPERSON as
				 (select distinct RS.CONTACTPERSON_ID
				    from ROUTESTOP RS
				   where RS.ROUTE_ID = ?
				   	 and RS.DATEACTIVE <= ?
				   	 and RS.DATEINACTIVE > ?
				     and RS.CONTACTPERSON_ID is not null)
				""";
		
		 return getNumberOfMessagesToSend(sqlWith, routeID, true);
	}
	
	/**
	 * Count counterpart of getContactPersonListForRSC, with the same CTE, so it has one
	 * placeholder and no date binding.
	 */
	public int getNumberOfMessagesToSendForRSC(final long routeStatusControlID) throws ServerArchipelException {
		final String sqlWith = """ 
				with RSCONTATCPERSON as
				  (select distinct RS.CONTACTPERSON_ID
				    from ROUTESTOP RS
				    join STOP S
				      on S.ROUTESTOP_ID = RS.ROUTESTOP_ID
				   where S.ROUTECONTROL_ID = ?
				     and S.STATUS not in (%d, %d)
				     and RS.CONTACTPERSON_ID is not null)
				""".formatted(1, 2);
		
		return getNumberOfMessagesToSend(sqlWith, routeStatusControlID, false);
	}

	/**
	 * Runs the count over the same join and filters as getContactPersonList. Unlike that method,
	 * it does not short-circuit on a non-positive ID. It returns 0 when there is no row or on a
	 * handled error.
	 */
	private static int getNumberOfMessagesToSend(String sqlSelectRS, long id, boolean isForRoute) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlSelectCP = """
					select count(CP.CONTACTPERSON_ID)
				  		from CONTACTPERSON CP
				  		join RSCONTATCPERSON RSCP
				    		on CP.CONTACTPERSON_ID = RSCP.CONTACTPERSON_ID
				 		where CP.EMAIL is not null
				   		and exists (select 1
				          			from CUSTOMEREXTRAINFO CEI
				         			where CEI.CUSTOMER_ID = CP.CUSTOMER_ID
				         				and CEI.DRIVERCHANGEMESSAGE = %d)
				""".formatted(1);
			
			stmt = con.prepareStatement(sqlSelectRS + sqlSelectCP);
			int idx = 1;
			stmt.setLong(idx++, id);
			if (isForRoute) {
				stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
				stmt.setDate(idx, Date.valueOf(LocalDate.now()));
			}
			
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return 0;
	}

	/*
	* Set the selected contact persons to be invoice contact persons and un-set the ones in the available group.
	*/
	public void updateInvoiceContactPersons(List<ContactPerson> selectedContactPersons, List<ContactPerson> availableContactPersons) throws ServerArchipelException {
		// Selected contacts are set first and available ones cleared afterwards. A contact present
		// in both lists therefore ends up unflagged. Both lists must be non-null, because the
		// for-each loops need them.
		updateSelectedContactPersons("INVOICECONTACTPERSON", selectedContactPersons);
		updateAvailableContactPersons("INVOICECONTACTPERSON", availableContactPersons);
	}

	/*
	* Set the selected contact persons to be statement contact persons and un-set the ones in the available group.
	*/
	public void updateStatementContactPersons(List<ContactPerson> selectedContactPersons, List<ContactPerson> availableContactPersons) throws ServerArchipelException {
		// The same two-step update applied to the statement flag column.
		updateSelectedContactPersons("STATEMENTCONTACTPERSON", selectedContactPersons);
		updateAvailableContactPersons("STATEMENTCONTACTPERSON", availableContactPersons);
	}

	/**
	 * One updateColumn call per contact, each setting the given column to TRUE. No batching, and
	 * no clearing of other contacts is done here.
	 */
	private void updateSelectedContactPersons(String targetColumn, List<ContactPerson> selectedContactPersons) throws ServerArchipelException {
		for (ContactPerson contactPerson : selectedContactPersons) {
			updateColumn("CONTACTPERSON", targetColumn, contactPerson.getID(), Boolean.TRUE);
		}
	}

	/**
	 * Sets the given column to FALSE for each listed contact, one update per contact.
	 */
	private void updateAvailableContactPersons(String targetColumn, List<ContactPerson> availableContactPersons) throws ServerArchipelException {
		for (ContactPerson contactPerson : availableContactPersons) {
			updateColumn("CONTACTPERSON", targetColumn, contactPerson.getID(), Boolean.FALSE);
		}
	}

}
