/*
 * Keeps contact causes as CONTACTCAUSE rows that hold only audit columns. Their texts per language
 * go through the injected DescriptionObjectPDHelper, which postConstruct binds to
 * CONTACTCAUSE_DESC. create and store write the row first and then the descriptions under the same
 * ID, while loadInfo and getCollection read the row first and then load the descriptions. The web
 * queries read CONTACTCAUSE and CONTACTCAUSE_DESC directly.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence for CONTACTCAUSE rows (the causes of customer contacts, with their texts per
 * language in CONTACTCAUSE_DESC); SHOWONWEBPORTAL and ACTIVE decide which the web portal offers.
 */
@Repository
public class PDContactCause extends PersistenceDelegate<ContactCause> {

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDContactCause(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		CREATE = "insert into CONTACTCAUSE (CONTACTCAUSE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?)";
		STORE = "update CONTACTCAUSE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTCAUSE_ID = ?";
		LOAD = "select SYSTEMUSER_ID, TIMESTAMP from CONTACTCAUSE where CONTACTCAUSE_ID = ?";
		REMOVE = "delete from CONTACTCAUSE where CONTACTCAUSE_ID = ?";
	}

	@PostConstruct
	public void postConstruct() {
		// Binds the shared helper to this table's description table; create, store and the loads
		// all depend on it.
		pdDescriptionObject.initialize("CONTACTCAUSE_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, ContactCause po, long sysUserID) throws Exception {
		// The ID is drawn first because it is both the row key and the key of the description rows
		// stored after the insert.
		long id = getTableNextID(Transaction.getConnection(), "CONTACTCAUSE");
		stmt.setLong(1, id);
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		po.setID(id);
		pdDescriptionObject.storeDescriptions(id, sysUserID, po.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContactCause po, long sysUserID) throws Exception {
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, po.getID());
		// A missing row fails before any descriptions are written, so no texts are stored for a
		// cause that does not exist.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContactCause po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setSystemUserID(rs.getLong(1));
			po.setTimestamp(rs.getTimestamp(2));
		} finally {
			// Only the result set is closed here, and the descriptions are loaded after it is
			// closed.
			DbUtils.close(rs);
		}
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	@Override
	public List<ContactCause> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<ContactCause> list = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select CONTACTCAUSE_ID, SYSTEMUSER_ID, TIMESTAMP from CONTACTCAUSE order by CONTACTCAUSE_ID")) {
			ContactCause cause = new ContactCause(DbUtils.asLong(row[0]));
			cause.setSystemUserID(DbUtils.asLong(row[1]));
			cause.setTimestamp((Timestamp) row[2]);
			// Each listed cause costs one more query for its descriptions.
			cause.setAllDescriptions(pdDescriptionObject.loadDescriptions(cause.getID()));
			list.add(cause);
		}
		return list;
	}

	public boolean existsContactCauseVisibleOnWeb() throws ServerArchipelException {
		// The flags are bound as parameters; any single active cause flagged for the portal makes
		// this true.
		return DbUtils.queryLong(0, "select count(*) from CONTACTCAUSE where SHOWONWEBPORTAL = ? and ACTIVE = ?", "Y", "Y") > 0;
	}

	/** The active causes shown on the web portal, each with its text in the web user's language (else the plant's, else any). */
	public List<ContactCause> getContactCausesForWeb(WEBUser webUser) throws ServerArchipelException {
		// Example: a cause has texts in languages 3 and 7, the web user's language is 7 and the
		// plant's is 3. Language 7 ranks 1, so its text is returned; with neither language
		// present, the lowest LANGUAGE_ID wins. The inner join leaves out causes with no text at
		// all, and the list is sorted by the chosen text.
		String sql = "select CONTACTCAUSE_ID, DESCRIPTION from (select C.CONTACTCAUSE_ID, D.DESCRIPTION, "
				+ "ROW_NUMBER() OVER(partition by D.CONTACTCAUSE_ID order by case D.LANGUAGE_ID when ? then 1 when ? then 2 else 3 end, D.LANGUAGE_ID) ROWNUMBER "
				+ "from CONTACTCAUSE C join CONTACTCAUSE_DESC D on C.CONTACTCAUSE_ID = D.CONTACTCAUSE_ID "
				+ "where C.SHOWONWEBPORTAL = ? and C.ACTIVE = ?) where ROWNUMBER = 1 order by DESCRIPTION";
		List<ContactCause> list = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows(sql, webUser.getLanguage().getID(), webUser.getPlant().getLanguage().getID(), "Y", "Y")) {
			ContactCause cause = new ContactCause(DbUtils.asLong(row[0]));
			cause.setDescription((String) row[1]);
			list.add(cause);
		}
		return list;
	}
}
