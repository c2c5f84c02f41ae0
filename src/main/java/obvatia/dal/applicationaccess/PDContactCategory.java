/*
 * Reads and writes contact categories in the CONTACTCATEGORY table, together with their language
 * descriptions and, when a route-assistant module is present, their route-assistant texts.
 * Booleans are stored as 'Y'/'N' strings and read back by comparing with "Y". The constructor's
 * SQL strings must keep the same column and placeholder order that createOrStore binds and that
 * loadInfo and getCollection read. After every create or store, the hooks make sure at most this
 * category keeps the default flag by clearing it on all others. Extra queries return lighter
 * objects for the web portal, for mobile clients and for lookup by description.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring repository whose description helpers are injected through the constructor and initialized
 * only after construction, in postConstruct.
 */
@Repository
public class PDContactCategory
		extends
			PersistenceDelegate<ContactCategory> {

	/**
	 * Helper for the CONTACTCATEGORY_DESC descriptions, bound to that table in postConstruct.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	/**
	 * Helper for the CONTACTCATEGORYRATEXT_DESC texts, used only when hasAnyRouteAssistantModule
	 * is true.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObjectRA;

	/**
	 * Consulted by hasAnyRouteAssistantModule to decide whether route-assistant texts are read and
	 * written.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Autowired
	public PDContactCategory(DescriptionObjectPDHelper pdDescriptionObject, DescriptionObjectPDHelper pdDescriptionObjectRA) {
		this.pdDescriptionObject = pdDescriptionObject;
		this.pdDescriptionObjectRA = pdDescriptionObjectRA;

		// CREATE binds CONTACTCATEGORY_ID first, so createOrStore sets the new id before the data
		// columns.
		CREATE = 
			"insert into CONTACTCATEGORY\n" + 
			"  (CONTACTCATEGORY_ID, CODE, DEFAULTCONTACTCATEGORY, SHOWONWEBPORTAL, HANDLEDBYBUSINESSUNITTYPE,\n" + 
			"   ALLOWCOMPLETEONRA, SELECTABLEONRA, ACTIVE, CUSTOMERCOMMUNICATION, CREDITHOLD, SYSTEMUSER_ID, TIMESTAMP)\n" + 
			"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n";
		
		// STORE binds the id last for the where clause; createOrStore adds it only for updates,
		// after the timestamp.
		STORE = 
			"update CONTACTCATEGORY\n" + 
			"   set CODE                      = ?, DEFAULTCONTACTCATEGORY    = ?, SHOWONWEBPORTAL           = ?, HANDLEDBYBUSINESSUNITTYPE = ?,\n" + 
			"       ALLOWCOMPLETEONRA         = ?, SELECTABLEONRA            = ?, ACTIVE                    = ?, CUSTOMERCOMMUNICATION = ?, CREDITHOLD = ?,\n" + 
			"       SYSTEMUSER_ID             = ?, TIMESTAMP                 = ?\n" + 
			" where CONTACTCATEGORY_ID = ?\n";
		
		// loadInfo binds the id as parameter 1 and then reads from column 2, so the selected id
		// column is never read back.
		LOAD = 
			"select CONTACTCATEGORY_ID, CODE, DEFAULTCONTACTCATEGORY, SHOWONWEBPORTAL,\n" + 
			"       HANDLEDBYBUSINESSUNITTYPE, ALLOWCOMPLETEONRA, SELECTABLEONRA, ACTIVE,\n" + 
			"       CUSTOMERCOMMUNICATION, CREDITHOLD, SYSTEMUSER_ID, TIMESTAMP\n" + 
			"  from CONTACTCATEGORY\n" + 
			" where CONTACTCATEGORY_ID = ?\n";
		
		REMOVE = "delete from CONTACTCATEGORY where CONTACTCATEGORY_ID = ? ";
	}
	
	@PostConstruct
	public void postConstruct() {
		// Both helpers must be initialized before any load or store, since they are shared by
		// every method below.
		pdDescriptionObject.initialize("CONTACTCATEGORY_DESC");
		pdDescriptionObjectRA.initialize("CONTACTCATEGORYRATEXT_DESC");
	}

	@Override
	protected void actionsAfterCreatePO(ContactCategory obj) throws ServerArchipelException {
		// A create runs the same default-flag cleanup as a store.
		actionsAfterStorePO(obj);
	}

	@Override
	protected void actionsAfterStorePO(ContactCategory po) throws ServerArchipelException {
		ContactCategory contactCategory = po;
		// Only a category saved as default can displace another default, so other saves skip the
		// extra query.
		if (!contactCategory.isDefaultContactCategory())
			return;

		// all categories other than this one
		SelectionCriteria sc = new SelectionCriteria();
		// The numeric arguments are passed as they are; the existing note says the criteria
		// exclude this category's own id.
		sc.addCondition("id", 2, Long.valueOf(contactCategory.getID()), 9);

		List<ContactCategory> contactCategories = getCollection(sc);
		if (contactCategories == null || contactCategories.isEmpty())
			return;

		Iterator<ContactCategory> it = contactCategories.iterator();
		while (it.hasNext()) {
			ContactCategory cm = it.next();
			if (cm.isDefaultContactCategory()) {
				cm.setDefaultContactCategory(false);
				// If store runs this hook again for cm, the hook returns at once because cm is no
				// longer default, so no recursion follows.
				this.store(cm);
			}
		}
	}

	@Override
	public List<ContactCategory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContactCategory> al = null;

		try {
			// The always-true "where 0 = 0" lets optional criteria be appended with " AND "
			// without checking for a first condition.
			String sqlStatement =
				"select CONTACTCATEGORY_ID,\n" + 
				"       CODE,\n" + 
				"       DEFAULTCONTACTCATEGORY,\n" + 
				"       SHOWONWEBPORTAL,\n" + 
				"       HANDLEDBYBUSINESSUNITTYPE,\n" + 
				"       ALLOWCOMPLETEONRA,\n" + 
				"       SELECTABLEONRA,\n" + 
				"       ACTIVE,\n" + 
				"       CUSTOMERCOMMUNICATION,\n" + 
				"       CREDITHOLD,\n" + 
				"       SYSTEMUSER_ID,\n" + 
				"       TIMESTAMP\n" + 
				"  from CONTACTCATEGORY\n" + 
				" where 0 = 0\n";
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			// Descending order on the 'Y'/'N' flag puts the default category first, then the rest
			// by code.
			sqlStatement += " order by DEFAULTCONTACTCATEGORY desc, CODE asc";
			stmt = con.prepareStatement(sqlStatement);

			// Bind variables only exist when criteria produced a where clause, so binding without
			// one would target missing placeholders.
			if (sqlWhere != null)
				this.doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			al = new ArrayList<ContactCategory>();
			while (rs.next()) {
				int index = 1;
				ContactCategory contactcategory = new ContactCategory(rs.getLong(index++));
				contactcategory.setCode(rs.getString(index++));
				// A null column compares unequal to "Y", so a missing flag reads as false.
				contactcategory.setDefaultContactCategory("Y".equals(rs.getString(index++)));
				contactcategory.setShowOnWebPortal("Y".equals(rs.getString(index++)));
				contactcategory.setHandledByBusinessUnitType(rs.getInt(index++));
				contactcategory.setAllowCompleteOnRA("Y".equals(rs.getString(index++)));
				contactcategory.setSelectableOnRA("Y".equals(rs.getString(index++)));
				contactcategory.setActive("Y".equals(rs.getString(index++)));
				contactcategory.setCustomerCommunication("Y".equals(rs.getString(index++)));
				contactcategory.setCreditHold(rs.getInt(index++));
				contactcategory.setSystemUserID(rs.getLong(index++));
				// Timestamp is the last column, so index is not advanced here.
				contactcategory.setTimestamp(rs.getTimestamp(index));

				// Only the normal descriptions are loaded here; route-assistant texts are loaded
				// by loadInfo alone.
				contactcategory.setAllDescriptions(pdDescriptionObject.loadDescriptions(contactcategory.getID()));
				al.add(contactcategory);
			}
		} catch (Exception e) {
			// Exceptions go to the handler, and al is still null if preparing or executing failed
			// before the list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContactCategory po) throws Exception {
		ContactCategory contactcategory = po;
		int index = 1;
		stmt.setLong(index++, contactcategory.getID());
		ResultSet rs = null;

		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the id is reported as an SQLException with vendor code 1403 instead
				// of leaving the object half-filled.
				throw new SQLException("", "", 1403);
			}

			contactcategory.setCode(rs.getString(index++));
			contactcategory.setDefaultContactCategory("Y".equals(rs.getString(index++)));
			contactcategory.setShowOnWebPortal("Y".equals(rs.getString(index++)));
			contactcategory.setHandledByBusinessUnitType(rs.getInt(index++));
			contactcategory.setAllowCompleteOnRA("Y".equals(rs.getString(index++)));
			contactcategory.setSelectableOnRA("Y".equals(rs.getString(index++)));
			contactcategory.setActive("Y".equals(rs.getString(index++)));
			contactcategory.setCustomerCommunication("Y".equals(rs.getString(index++)));
			contactcategory.setCreditHold(rs.getInt(index++));
			contactcategory.setSystemUserID(rs.getLong(index++));
			contactcategory.setTimestamp(rs.getTimestamp(index));

			contactcategory.setAllDescriptions(pdDescriptionObject.loadDescriptions(contactcategory.getID()));
			// Route-assistant texts are read only when such a module is active, matching what
			// createOrStore writes.
			if (hasAnyRouteAssistantModule())
				contactcategory.setAllTextShownOnRAIfOpen(pdDescriptionObjectRA.loadDescriptions(contactcategory.getID()));
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {long id = 0;
			// On create the id starts at 0 and is replaced below; on store it stays 0 and is
			// returned as 0.
			ContactCategory contactCategory = (ContactCategory) po;
			int index = 1;
			if (createOperation) {
				// The new id is fetched from the table's sequence helper, bound as parameter 1 and
				// written back into the object so callers and the description rows share it.
				id = getTableNextID(Transaction.getConnection(), "CONTACTCATEGORY");
				stmt.setLong(index++, id);
				po.setID(id);
			}

			stmt.setString(index++, contactCategory.getCode());
			stmt.setString(index++, contactCategory.isDefaultContactCategory() ? "Y" : "N");
			stmt.setString(index++, contactCategory.isShowOnWebPortal() ? "Y" : "N");
			stmt.setInt(index++, contactCategory.getHandledByBusinessUnitType());
			stmt.setString(index++, contactCategory.isAllowCompleteOnRA() ? "Y" : "N");
			stmt.setString(index++, contactCategory.isSelectableOnRA() ? "Y" : "N");
			stmt.setString(index++, contactCategory.isActive() ? "Y" : "N");
			stmt.setString(index++, contactCategory.isCustomerCommunication() ? "Y" : "N");
			stmt.setInt(index++, contactCategory.getCreditHold());
			stmt.setLong(index++, sysUserID);
			// The row timestamp is taken from the server clock at save time, not from the object.
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

			if (!createOperation) {
				// For an update, index is now 12, the where-clause placeholder after SYSTEMUSER_ID
				// and TIMESTAMP.
				stmt.setLong(index, po.getID());
			}

			int rows = stmt.executeUpdate();
			// An update that matched no row means the category no longer exists, so it fails with
			// the same 1403 code loadInfo uses.
			if (!createOperation && rows == 0) {
				throw new SQLException("", "", 1403);
			}

			if (createOperation) {
				// Descriptions are saved only after the main row is written, keyed by the newly
				// assigned id.
				pdDescriptionObject.storeDescriptions(id, sysUserID, contactCategory.getAllDescriptions());
				if (hasAnyRouteAssistantModule())
					pdDescriptionObjectRA.storeDescriptions(id, sysUserID, contactCategory.getAllTextShownOnRAIfOpen());
			} else {
				pdDescriptionObject.storeDescriptions(contactCategory.getID(), sysUserID, contactCategory.getAllDescriptions());
				if (hasAnyRouteAssistantModule())
					pdDescriptionObjectRA.storeDescriptions(contactCategory.getID(), sysUserID, contactCategory.getAllTextShownOnRAIfOpen());
			}

			return id;
	}

	@Override
	public long create(PreparedStatement stmt, ContactCategory po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ContactCategory po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only "id" and "active" map to columns, case-insensitively; any other property throws
		// IllegalArgumentException.
		if ("id".equalsIgnoreCase(property))
			return "CONTACTCATEGORY_ID";
		if ("active".equalsIgnoreCase(property))
			return "ACTIVE";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// The description rows are deleted before the category row, which is removed by the
			// REMOVE statement.
			String sqlStatement =
				"delete from CONTACTCATEGORY_DESC where CONTACTCATEGORY_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the category whose description exactly equals the given text, lowest id first among
	 * matches; otherwise the category with the lowest id that has any description row. It returns
	 * null when no category has a description or the query fails.
	 */
	public ContactCategory getContactCategoryByDescriptionOrMinCategory(String description) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContactCategory contactCategory = null;
		int index = 1;

		try {
			// The inner query ranks matching descriptions 0 and others 1, orders by that rank then
			// id, and the outer ROWNUM < 2 keeps only the first row.
			String sqlStatement = 
				"select *\r\n" + 
				"  from (select C.CONTACTCATEGORY_ID,\r\n" + 
				"               C.CODE,\r\n" + 
				"               C.DEFAULTCONTACTCATEGORY,\r\n" + 
				"               case\r\n" + 
				"                 when CD.DESCRIPTION = ? then\r\n" + 
				"                  0\r\n" + 
				"                 else\r\n" + 
				"                  1\r\n" + 
				"               end CATEGORYDESC\r\n" + 
				"          from CONTACTCATEGORY C, CONTACTCATEGORY_DESC CD\r\n" + 
				"         where C.CONTACTCATEGORY_ID = CD.CONTACTCATEGORY_ID\r\n" + 
				"         order by CATEGORYDESC, C.CONTACTCATEGORY_ID)\r\n" + 
				" where ROWNUM < 2\r\n";
			stmt = con.prepareStatement(sqlStatement);
			// The description is the only parameter; index stays 1 so it can be reused for reading
			// columns 1 to 3.
			stmt.setString(index, description);

			rs = stmt.executeQuery();
			if (rs.next()) {
				contactCategory = new ContactCategory(rs.getLong(index++));
				contactCategory.setCode(rs.getString(index++));
				// Only id, code and default flag are filled; all other properties keep their
				// constructor defaults.
				contactCategory.setDefaultContactCategory("Y".equals(rs.getString(index)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contactCategory;
	}

	public List<ContactCategory> getContactCategoriesForWeb(WEBUser webUser) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContactCategory> contactCategoryList = new ArrayList<>();

		try {
			// ROW_NUMBER gives each category's descriptions a rank: 1 for the user's language, 2
			// for the plant's language, 3 for any other, so ROWNUMBER = 1 keeps one best
			// description per category.
			String sqlStatement = 
				"select CONTACTCATEGORY_ID, CODE, DESCRIPTION, HANDLEDBYBUSINESSUNITTYPE \r\n" + 
				"  from (select CC.CONTACTCATEGORY_ID, \r\n" + 
				"               CC.CODE, \r\n" + 
				"               CCD.DESCRIPTION, \r\n" + 
				"               CC.HANDLEDBYBUSINESSUNITTYPE,\r\n" + 
				"               ROW_NUMBER() OVER(partition by CCD.CONTACTCATEGORY_ID \r\n" + 
				"                               order by case CCD.LANGUAGE_ID when ? then 1\r\n" + 
				"                                                             when ? then 2\r\n" + 
				"                                                             else 3 end) ROWNUMBER\r\n" + 
				"          from CONTACTCATEGORY CC\r\n" + 
				"          join CONTACTCATEGORY_DESC CCD\r\n" + 
				"            on CC.CONTACTCATEGORY_ID = CCD.CONTACTCATEGORY_ID" + 
				"         where CC.SHOWONWEBPORTAL = ?" + 
				"           and CC.ACTIVE = ?) \r\n" + 
				"  where ROWNUMBER = 1" +
				"  order by DESCRIPTION";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The first parameter is the user's own language and the second the plant's language,
			// matching ranks 1 and 2.
			stmt.setLong(index++, webUser.getLanguage().getID());
			stmt.setLong(index++, webUser.getPlant().getLanguage().getID());
			// Only categories both shown on the web portal and active are returned.
			stmt.setString(index++, "Y");
			stmt.setString(index, "Y");

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				ContactCategory cc = new ContactCategory(rs.getLong(index++));
				cc.setCode(rs.getString(index++));
				cc.setDescription(rs.getString(index++));
				cc.setHandledByBusinessUnitType(rs.getInt(index));

				contactCategoryList.add(cc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contactCategoryList;
	}

	/**
	 * Returns every category, active or not, with a single description already resolved for the
	 * session's language, falling back to the plant's language.
	 */
	public List<ContactCategory> getCollectionForPDA() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContactCategory> al = null;

		try {
			String sqlRATextToShow = "";
			// The route-assistant subqueries X and Y are inserted before SYSTEMUSER_ID, shifting
			// every later column by two.
			if (hasAnyRouteAssistantModule()) {
				sqlRATextToShow =
					"\t(select DD.DESCRIPTION\n" + 
					"   from CONTACTCATEGORYRATEXT_DESC DD\n" + 
					"  where DD.CONTACTCATEGORY_ID = CC.CONTACTCATEGORY_ID\n" + 
					"    and DD.LANGUAGE_ID = ?) X,\n" + 
					"(select DD.DESCRIPTION\n" + 
					"   from CONTACTCATEGORYRATEXT_DESC DD, PLANT P\n" + 
					"  where DD.CONTACTCATEGORY_ID = CC.CONTACTCATEGORY_ID\n" + 
					"    and DD.LANGUAGE_ID = P.LANGUAGE_ID\n" + 
					"    and P.PLANT_ID = ?) Y,\n";
			}

			String sqlStatement =
				"select CC.CONTACTCATEGORY_ID,\n" + 
				"   CODE,\n" + 
				"   DEFAULTCONTACTCATEGORY,\n" + 
				"   SHOWONWEBPORTAL,\n" + 
				"   HANDLEDBYBUSINESSUNITTYPE,\n" + 
				"   ALLOWCOMPLETEONRA,\n" + 
				"   SELECTABLEONRA,\n" + 
				"   ACTIVE,\n" + 
				"   CREDITHOLD,\n" + 
				sqlRATextToShow +
				"       CC.SYSTEMUSER_ID,\n" + 
				"       CC.TIMESTAMP,\n" + 
				"       (select DD.DESCRIPTION\n" + 
				"          from CONTACTCATEGORY_DESC DD\n" + 
				"         where DD.CONTACTCATEGORY_ID = CC.CONTACTCATEGORY_ID\n" + 
				"           and LANGUAGE_ID = ?) Z,\n" + 
				"       (select DD.DESCRIPTION\n" + 
				"          from CONTACTCATEGORY_DESC DD, PLANT P\n" + 
				"         where DD.CONTACTCATEGORY_ID = CC.CONTACTCATEGORY_ID\n" + 
				"           and DD.LANGUAGE_ID = P.LANGUAGE_ID\n" + 
				"           and P.PLANT_ID = ?) T\n" + 
				"  from CONTACTCATEGORY CC\n" + 
				" order by DEFAULTCONTACTCATEGORY desc, CODE asc\n";
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			if (hasAnyRouteAssistantModule()) {
				// Parameters follow the subqueries' order in the select list: X language, Y plant,
				// then Z language, T plant; without the module Z and T take parameters 1 and 2.
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
				stmt.setLong(index++, getSession().getCurrentPlantID());
			}
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentPlantID());

			rs = stmt.executeQuery();
			al = new ArrayList<ContactCategory>();
			while (rs.next()) {
				index = 1;
				ContactCategory contactcategory = new ContactCategory(rs.getLong(index++));
				contactcategory.setCode(rs.getString(index++));
				contactcategory.setDefaultContactCategory("Y".equals(rs.getString(index++)));
				contactcategory.setShowOnWebPortal("Y".equals(rs.getString(index++)));
				contactcategory.setHandledByBusinessUnitType(rs.getInt(index++));
				contactcategory.setAllowCompleteOnRA("Y".equals(rs.getString(index++)));
				contactcategory.setSelectableOnRA("Y".equals(rs.getString(index++)));
				contactcategory.setActive("Y".equals(rs.getString(index++)));
				contactcategory.setCreditHold(rs.getInt(index++));

				if (hasAnyRouteAssistantModule()) {
					String textShownOnRAIfOpen = rs.getString(index++);

					// Show the text in the current language if it exists,
					// otherwise the text in the current plant's language
					if ((rs.wasNull() || textShownOnRAIfOpen == null || "".equals(textShownOnRAIfOpen.trim())))
						textShownOnRAIfOpen = rs.getString(index++);
					else
						index++;

					contactcategory.setTextShownOnRAIfOpen(textShownOnRAIfOpen);
				}

				contactcategory.setSystemUserID(rs.getLong(index++));
				contactcategory.setTimestamp(rs.getTimestamp(index++));

				String descr = rs.getString(index++);
				// The same fallback applies to the description: Z in the session language, else T
				// in the plant's language, which may also be null.
				if (rs.wasNull() || descr == null || "".equals(descr.trim()))
					descr = rs.getString(index);

				contactcategory.setDescription(descr);
				al.add(contactcategory);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	private boolean hasAnyRouteAssistantModule() {
		// True when either of the two route-assistant modules is present.
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT) || systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTEU);
	}
}
