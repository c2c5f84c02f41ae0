/*
 * Reads and writes packing family rows in the PACKINGFAMILY table, together with their
 * per-language descriptions. The constructor builds the insert, update, delete, single-row select
 * and lock statements once and hands them to the inherited persistence base. The description
 * helper is set up for PACKINGFAMILY_DESC after construction. Every load and save then goes
 * through it, keyed by the packing family ID. Other queries supply combo-box lists, a count of
 * linked rows in other tables, and quick checks for whether a family is active or in use in a
 * product group.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.PackingFamily;
import obvatia.bl.product.PackingFamilyLinkedRecordsDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingFamily extends PersistenceDelegate<PackingFamily> {

	/**
	 * Loads and stores the description texts of a packing family, always keyed by its
	 * PACKINGFAMILY_ID.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDPackingFamily(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		// The statements are built once per instance. Their column order must match the bind order
		// used in createOrStore and loadInfo.
		this.TABLE_FIELDS = getTableFieldsInfo();
		this.CREATE = getSQLInsert();
		this.STORE = getSQLUpdate();
		this.REMOVE = getSQLDelete();
		this.LOAD = getSQLSelectOneRecord();
		this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@PostConstruct
	public void postConstruct() {
		// Runs once after injection, so the helper knows its description table before the
		// repository serves any load or save.
		pdDescriptionObject.initialize("PACKINGFAMILY_DESC");
	}

	@Override
	public List<PackingFamily> getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = obvatia.dal.Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingFamily> al = null;

		try {
			// The always-true "0 = 0" lets optional criteria be appended with " AND " whether or
			// not any exist.
			String sqlStatement = "select PF.PACKINGFAMILY_ID,\r\n"
					+ "       PF.CODE,\r\n"
					+ "       PF.ACTIVE,\r\n"
					+ "       PF.CREATIONSYSTEMUSER_ID,\r\n"
					+ "       PF.CREATIONTIMESTAMP,\r\n"
					+ "       PF.SYSTEMUSER_ID,\r\n"
					+ "       PF.TIMESTAMP\r\n"
					+ "  from PACKINGFAMILY PF\r\n"
					+ " where 0 = 0 ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			sqlStatement += " order by PF.CODE";

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				// Binding starts at parameter 1 because the base query has no placeholders of its
				// own. It is skipped when the criteria produced no where clause.
				doBindVariables(1, stmt, sc);
			}
			rs = stmt.executeQuery();

			al = new ArrayList<>();

			while (rs.next()) {
				int index = 1;
				PackingFamily packingFamily = new PackingFamily();

				packingFamily.setID(rs.getLong(index++));
				packingFamily.setCode(rs.getString(index++));
				// ACTIVE holds Y or N. The case-insensitive match means a NULL column reads as
				// inactive.
				packingFamily.setActive("Y".equalsIgnoreCase(rs.getString(index++)));
				packingFamily.setCreationSystemUserID(rs.getLong(index++));
				packingFamily.setCreationTimestamp(rs.getTimestamp(index++));
				packingFamily.setSystemUserID(rs.getLong(index++));
				packingFamily.setTimestamp(rs.getTimestamp(index));

				// Each row costs one extra description query.
				packingFamily.setAllDescriptions(pdDescriptionObject.loadDescriptions(packingFamily.getID()));

				al.add(packingFamily);
			}
		} catch (Exception e) {
			// If the handler returns without throwing, the caller gets null when the failure came
			// before the list was created, and otherwise a partly filled list.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingFamily packingFamily) throws Exception {
		ResultSet rs = null;

		try {
			int index = 1;

			// The LOAD statement's only placeholder is the ID already set on the object.
			stmt.setLong(1, packingFamily.getID());

			rs = stmt.executeQuery();

			if (!rs.next()) {
				// vendor code 1403: no data found
				throw new SQLException("", "", 1403);
			}

			// Column 1 is the ID, which the caller already supplied, so reading starts at column
			// 2.
			index = 2;

			packingFamily.setCode(rs.getString(index++));
			packingFamily.setActive("Y".equalsIgnoreCase(rs.getString(index++)));
			packingFamily.setCreationSystemUserID(rs.getLong(index++));
			packingFamily.setCreationTimestamp(rs.getTimestamp(index++));
			packingFamily.setSystemUserID(rs.getLong(index++));
			packingFamily.setTimestamp(rs.getTimestamp(index));

			packingFamily.setAllDescriptions(pdDescriptionObject.loadDescriptions(packingFamily.getID()));
			// Copies the text for the session language into the plain description field. The field
			// is left unchanged when no description exists in that language.
			if (packingFamily.getDescription(getSession().getCurrentLanguage()) != null) {
				packingFamily.setDescription(packingFamily.getDescription(getSession().getCurrentLanguage()).getDescription());
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds the insert or update parameters. Insert order: ID 1, CODE 2, ACTIVE 3, creation user
	 * 4, creation time 5, user 6, time 7. Update order: CODE 1 up to time 6, then the ID at 7 for
	 * the WHERE. It returns the new ID on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, PackingFamily packingFamily, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;

		if (createOperation) {
			try {
				// The new ID is fetched and set on the object before the insert, so the
				// descriptions saved below are stored under that ID.
				id = getTableNextID(Transaction.getConnection(), "PACKINGFAMILY");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			packingFamily.setID(id);
			stmt.setLong(1, packingFamily.getID());
			index++;
		}

		stmt.setString(index++, packingFamily.getCode());
		stmt.setString(index++, packingFamily.isActive() ? "Y" : "N");
		// A create stamps the creator now. A store writes back the creation user and time held on
		// the object, so the object must carry the values read by a load, or they are overwritten.
		if (createOperation) {
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		} else {
			stmt.setLong(index++, packingFamily.getCreationSystemUserID());
			stmt.setTimestamp(index++, packingFamily.getCreationTimestamp());
		}
		stmt.setLong(index++, sysUserID);
		// This is a second call to now(), so on create the creation and modification times can
		// differ slightly.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// The update's seventh placeholder is the WHERE key.
			stmt.setLong(index, packingFamily.getID());
		}

		int rows = stmt.executeUpdate();

		if (!createOperation) {
			// No updated row means no row with this ID exists, which is reported with the same
			// 1403 vendor code as loadInfo.
			if (rows == 0) {
				throw new SQLException("", "", 1403);
			}
		}

		// On both paths the descriptions are written after the main row.
		pdDescriptionObject.storeDescriptions(packingFamily.getID(), sysUserID, packingFamily.getAllDescriptions());
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, PackingFamily packingFamily, long sysUserID) throws Exception {
		return createOrStore(stmt, packingFamily, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PackingFamily packingFamily, long sysUserID) throws Exception {
		createOrStore(stmt, packingFamily, sysUserID, false);
	}

	/**
	 * This query uses the alias P, so the PF column expressions from getDBColumnByPropertyName do
	 * not fit it.
	 */
	private static String getSQLSelectOneRecord() {
		return "select P.PACKINGFAMILY_ID,\r\n"
				+ "       P.CODE,\r\n"
				+ "       P.ACTIVE,\r\n"
				+ "       P.CREATIONSYSTEMUSER_ID,\r\n"
				+ "       P.CREATIONTIMESTAMP,\r\n"
				+ "       P.SYSTEMUSER_ID,\r\n"
				+ "       P.TIMESTAMP\r\n"
				+ "  from PACKINGFAMILY P\r\n"
				+ " where P.PACKINGFAMILY_ID = ?\r\n";
	}

	private static String getSQLInsert() {
		// The count 7 matches the seven columns listed.
		return "insert into PACKINGFAMILY (PACKINGFAMILY_ID, CODE, ACTIVE, CREATIONSYSTEMUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(7) + " )";
	}

	private static String getSQLUpdate() {
		return "update PACKINGFAMILY\r\n"
				+ "   set CODE                  = ?,\r\n"
				+ "       ACTIVE                = ?,\r\n"
				+ "       CREATIONSYSTEMUSER_ID = ?,\r\n"
				+ "       CREATIONTIMESTAMP     = ?,\r\n"
				+ "       SYSTEMUSER_ID         = ?,\r\n"
				+ "       TIMESTAMP             = ?\r\n"
				+ " where PACKINGFAMILY_ID = ?\r\n";
	}

	private static String getSQLDelete() {
		return "delete from PACKINGFAMILY where PACKINGFAMILY_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// Locks the row until the transaction ends and returns the last modifier and timestamp.
		return "select SYSTEMUSER_ID, TIMESTAMP from PACKINGFAMILY where PACKINGFAMILY_ID = ? for update ";
	}

	private static String getTableFieldsInfo() {
		return "PACKINGFAMILY_ID, CODE, ACTIVE, CREATIONSYSTEMUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";
	}

	/**
	 * Maps a sort or filter property to an SQL expression over the PF alias. "description" becomes
	 * a subselect in the session language. Any other name throws IllegalArgumentException.
	 */
	public String getDBColumnByPropertyName(String property) {
		if (property.equals("active")) {
			return "PF.ACTIVE";
		} else if (property.equals("code")) {
			return "PF.CODE";
		} else if (property.equals("description")) {
			return this.getCFsDescriptionSubSelect("PF.PACKINGFAMILY_ID", "PACKINGFAMILY", String.valueOf(getSession().getCurrentLanguage().getID()));
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		return getDBColumnByPropertyName(property);
	}

	public List<PackingFamily> getPackingFamiliesForComboBox(boolean onlyActive) throws ServerArchipelException {
		Connection con = obvatia.dal.Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PackingFamily> al = null;

		try {
			// The fourth column is the description subselect for the session language. There is no
			// ORDER BY, unlike getCollection.
			String sqlStatement = "select PF.PACKINGFAMILY_ID,\r\n"
					+ "				PF.CODE,\r\n"
					+ "				PF.ACTIVE,\r\n"
					+ getCFsDescriptionSubSelect("PF.PACKINGFAMILY_ID", "PACKINGFAMILY", String.valueOf(getSession().getCurrentLanguage().getID()))
					+ "  from PACKINGFAMILY PF\r\n"
					+ (onlyActive ? " where PF.ACTIVE = 'Y'" : "");

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			rs = stmt.executeQuery();

			al = new ArrayList<>();

			while (rs.next()) {
				index = 1;

				PackingFamily packingFamily = new PackingFamily();

				packingFamily.setID(rs.getLong(index++));
				packingFamily.setCode(rs.getString(index++));
				// The match is case-sensitive here, so a lowercase y reads as inactive.
				packingFamily.setActive("Y".equals(rs.getString(index++)));

				String packingFamilyDesc = rs.getString(index);
				packingFamily.setDescription(packingFamilyDesc);
				
				// Only the session language's description is attached, built from the subselect
				// value, which may be null.
				packingFamily.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), packingFamilyDesc));

				al.add(packingFamily);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	public boolean hasProductWithPackingFamilyInGroup(long productGroupID) throws ServerArchipelException {
		Connection con = obvatia.dal.Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {

			// count(1) always returns exactly one row, so the result is true only when at least
			// one product in the group has a packing family.
			sqlStatement = "select count(1)\r\n"
					+ "  from PRODUCT P\r\n"
					+ " where P.PRODUCTGROUP_ID = ?\r\n"
					+ "   and P.PACKINGFAMILY_ID is not null\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productGroupID);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			}
			return rs.getInt(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public PackingFamilyLinkedRecordsDTO getPackingFamilyLinkedRecords(long packingFamilyID) throws ServerArchipelException {
		Connection con = obvatia.dal.Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			// The three counts come out in the order products, machine links, plant product
			// settings. The DTO constructor receives them as arguments 1, 2 and 3.
			sqlStatement = "select (select count(1)\r\n"
					+ "          from PRODUCT P\r\n"
					+ "         where P.PACKINGFAMILY_ID = PF.PACKINGFAMILY_ID) PROD,\r\n"
					+ "       (select count(1)\r\n"
					+ "          from MACHINEPACKINGFAMILY MPF\r\n"
					+ "         where MPF.PACKINGFAMILY_ID = PF.PACKINGFAMILY_ID) MACHINE,\r\n"
					+ "       (select count(1)\r\n"
					+ "          from PLANTPRODUCTSETTINGS PPS\r\n"
					+ "         where PPS.PACKINGFAMILY_ID = PF.PACKINGFAMILY_ID) PLANTPRODUCTS\r\n"
					+ "  from PACKINGFAMILY PF\r\n"
					+ " where PF.PACKINGFAMILY_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingFamilyID);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				// Returns null when no packing family has this ID. Null also comes back if the
				// handler returns after a failure.
				return null;
			}
			return new PackingFamilyLinkedRecordsDTO(rs.getInt(1), rs.getInt(2), rs.getInt(3));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	public boolean isPackingFamilyActive(long packingFamilyID) throws ServerArchipelException {
		Connection con = obvatia.dal.Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select PF.ACTIVE from PACKINGFAMILY PF where PF.PACKINGFAMILY_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingFamilyID);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				// A missing row returns false, the same as an inactive family.
				return false;
			}
			return "Y".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

}
