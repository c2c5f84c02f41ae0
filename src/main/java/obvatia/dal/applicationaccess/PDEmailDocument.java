/*
 * Maps queued e-mails to EMAILDOCUMENT rows with their addresses, subject, body, source and
 * status, plus an optional plant, e-mail setting and customer link. create and store share bind
 * for every column but the ID, and every read goes through read over the COLUMNS order. select is
 * protected and binds caller parameters before criteria, so subclasses can run their own queries
 * over the same columns. getDBColumnByProperty names the columns that selection criteria may use.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.EmailDocument;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.Plant;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for EMAILDOCUMENT rows: the e-mails queued to be sent (STATUS 1 ready to send), with their addresses, texts, e-mail setting and customer. */
@Repository
public class PDEmailDocument extends PersistenceDelegate<EmailDocument> {

	/**
	 * Queries must alias EMAILDOCUMENT as T to use these columns.
	 */
	protected static final String COLUMNS = "T.EMAILDOCUMENT_ID, T.PLANT_ID, T.FROMADDRESS, T.TOADDRESS, T.CCADDRESS, T.BCCADDRESS, T.EMAILSETTING_ID, T.STATUS, T.SUBJECT, T.BODY, T.SOURCE, T.CUSTOMER_LINK_ID, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDEmailDocument() {
		CREATE = "insert into EMAILDOCUMENT (EMAILDOCUMENT_ID, PLANT_ID, FROMADDRESS, TOADDRESS, CCADDRESS, BCCADDRESS, EMAILSETTING_ID, STATUS, SUBJECT, BODY, SOURCE, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(14) + ")";
		STORE = "update EMAILDOCUMENT set PLANT_ID = ?, FROMADDRESS = ?, TOADDRESS = ?, CCADDRESS = ?, BCCADDRESS = ?, EMAILSETTING_ID = ?, STATUS = ?, SUBJECT = ?, BODY = ?, SOURCE = ?, CUSTOMER_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMAILDOCUMENT_ID = ?";
		LOAD = "select " + COLUMNS + " from EMAILDOCUMENT T where T.EMAILDOCUMENT_ID = ?";
		REMOVE = "delete from EMAILDOCUMENT where EMAILDOCUMENT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, EmailDocument po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "EMAILDOCUMENT");
		stmt.setLong(1, id);
		// bind fills placeholders 2 to 14 after the new ID.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, EmailDocument po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// A count of zero means no row has the ID, and this is raised as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the thirteen non-ID columns starting at index and returns the next index: starting at
	 * 1 it fills 1 to 13 and returns 14, where store puts the ID. The optional references go
	 * through DbUtils.idOf, and the TIMESTAMP column always gets the current time.
	 */
	private int bind(PreparedStatement stmt, int index, EmailDocument po, long sysUserID) throws SQLException {
		stmt.setObject(index++, DbUtils.idOf(po.getPlant()));
		stmt.setString(index++, po.getFromAddress());
		stmt.setString(index++, po.getToAddress());
		stmt.setString(index++, po.getCcAddress());
		stmt.setString(index++, po.getBccAddress());
		stmt.setObject(index++, DbUtils.idOf(po.getEmailSetting()));
		stmt.setInt(index++, po.getStatus());
		stmt.setString(index++, po.getSubject());
		stmt.setString(index++, po.getBody());
		stmt.setString(index++, po.getSource());
		stmt.setObject(index++, DbUtils.idOf(po.getCustomerLink()));
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmailDocument po) throws Exception {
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
	}

	/** Reads the columns of COLUMNS after the ID into the object. */
	protected void read(ResultSet rs, EmailDocument po) throws SQLException {
		// An ID of 0 and a NULL column both give a null reference, since getLong returns 0 for
		// NULL; the same holds for the e-mail setting and the customer link.
		po.setPlant(rs.getLong(2) == 0 ? null : new Plant(rs.getLong(2)));
		po.setFromAddress(rs.getString(3));
		po.setToAddress(rs.getString(4));
		po.setCcAddress(rs.getString(5));
		po.setBccAddress(rs.getString(6));
		po.setEmailSetting(rs.getLong(7) == 0 ? null : new EmailSetting(rs.getLong(7)));
		po.setStatus(rs.getInt(8));
		po.setSubject(rs.getString(9));
		po.setBody(rs.getString(10));
		po.setSource(rs.getString(11));
		po.setCustomerLink(rs.getLong(12) == 0 ? null : new CustomerLink(rs.getLong(12)));
		po.setSystemUserID(rs.getLong(13));
		po.setTimestamp(rs.getTimestamp(14));
	}

	@Override
	public List<EmailDocument> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Criteria are turned into SQL only when given; with no criteria or no clause, every row
		// is selected.
		String where = sc == null ? null : getSQLWhere(sc);
		return select("select " + COLUMNS + " from EMAILDOCUMENT T" + (where == null ? "" : " where " + where) + " order by T.EMAILDOCUMENT_ID", sc);
	}

	/** The objects of the query (its columns: COLUMNS), binding the criteria's values after the params. */
	protected List<EmailDocument> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<EmailDocument> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// The caller's parameters take positions 1 to params.length, so their placeholders
			// must come before the criteria's in the SQL; with 2 params, the criteria start at
			// position 3. Criteria that give no clause bind nothing.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 gives the ID for the constructor, and read fills the rest.
				EmailDocument po = new EmailDocument(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "id": return "T.EMAILDOCUMENT_ID";
		case "plant": return "T.PLANT_ID";
		case "fromAddress": return "T.FROMADDRESS";
		case "toAddress": return "T.TOADDRESS";
		case "ccAddress": return "T.CCADDRESS";
		case "bccAddress": return "T.BCCADDRESS";
		case "emailSetting": return "T.EMAILSETTING_ID";
		case "status": return "T.STATUS";
		case "subject": return "T.SUBJECT";
		case "body": return "T.BODY";
		case "source": return "T.SOURCE";
		case "customerLink": return "T.CUSTOMER_LINK_ID";
		// An unlisted property maps to null rather than to a guessed column.
		default: return null;
		}
	}
}

