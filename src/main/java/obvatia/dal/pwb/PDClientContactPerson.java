/*
 * Maps ClientContactPerson objects to CLIENTCONTACTPERSON rows, each with its own generated
 * CLIENTCONTACTPERSON_ID and an optional link to a client. The constructor sets the SQL that the
 * inherited delegate prepares for create, store and loadInfo, which bind values in column order.
 * read is shared by loadInfo and the private query. query runs any select that has LOAD's column
 * list; getCollection builds it from SelectionCriteria, and getContactPersonForType builds it by
 * rewriting LOAD's where clause. getMaxCPNumber reports the highest CPNUMBER per client.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.Client;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for CLIENTCONTACTPERSON. */
@Repository
public class PDClientContactPerson extends PersistenceDelegate<ClientContactPerson> {

	/**
	 * CREATE binds 9 values with the ID first, while STORE puts the ID last for its where clause.
	 * The bind lists in create and store follow these orders.
	 */
	public PDClientContactPerson() {
		CREATE = "insert into CLIENTCONTACTPERSON (CLIENTCONTACTPERSON_ID, SENDINVOICEBY, CLIENT_ID, CPNUMBER, NAME, CONTACTTYPE, EMAIL, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update CLIENTCONTACTPERSON set SENDINVOICEBY = ?, CLIENT_ID = ?, CPNUMBER = ?, NAME = ?, CONTACTTYPE = ?, EMAIL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTCONTACTPERSON_ID = ?";
		LOAD = "select CLIENTCONTACTPERSON_ID, SENDINVOICEBY, CLIENT_ID, CPNUMBER, NAME, CONTACTTYPE, EMAIL, SYSTEMUSER_ID, TIMESTAMP from CLIENTCONTACTPERSON where CLIENTCONTACTPERSON_ID = ?";
		REMOVE = "delete from CLIENTCONTACTPERSON where CLIENTCONTACTPERSON_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ClientContactPerson po, long sysUserID) throws Exception {
		// The new key comes from getTableNextID on the current transaction's connection before
		// anything is bound. It is set on the object, so the caller sees the new ID.
		long id = getTableNextID(Transaction.getConnection(), "CLIENTCONTACTPERSON");
		po.setID(id);
		// A contact person without a client is stored with a NULL CLIENT_ID. SYSTEMUSER_ID and
		// TIMESTAMP always come from the acting user and the current server time.
		DbUtils.bind(stmt, id,
			po.getSendInvoiceBy(),
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getCpNumber(),
			po.getName(),
			po.getContactType(),
			po.getEmail(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ClientContactPerson po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getSendInvoiceBy(),
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getCpNumber(),
			po.getName(),
			po.getContactType(),
			po.getEmail(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// Zero updated rows means no row has this ID. This raises the same SQLException with code
		// 1403 that loadInfo uses for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientContactPerson po) throws Exception {
		// The statement is the prepared LOAD, with the ID as its only parameter. Only the result
		// set is closed here; the statement stays with the caller.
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

	/**
	 * Column 1 is skipped because the ID is already on the object, either from loadInfo's caller
	 * or from the constructor in query. A NULL CLIENT_ID is detected with getObject. CPNUMBER and
	 * CONTACTTYPE are read with getInt, so NULL becomes 0.
	 */
	private static void read(ResultSet rs, ClientContactPerson po) throws SQLException {
		po.setSendInvoiceBy(rs.getInt(2));
		po.setClient(rs.getObject(3) != null ? new Client(rs.getLong(3)) : null);
		po.setCpNumber(rs.getInt(4));
		po.setName(rs.getString(5));
		po.setContactType(rs.getInt(6));
		po.setEmail(rs.getString(7));
		po.setSystemUserID(rs.getLong(8));
		po.setTimestamp(rs.getTimestamp(9));
	}

	@Override
	public List<ClientContactPerson> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With no criteria, or criteria that yield no where clause, all rows are returned, ordered
		// by ID.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select CLIENTCONTACTPERSON_ID, SENDINVOICEBY, CLIENT_ID, CPNUMBER, NAME, CONTACTTYPE, EMAIL, SYSTEMUSER_ID, TIMESTAMP from CLIENTCONTACTPERSON" + (where != null ? " where " + where : "") + " order by CLIENTCONTACTPERSON_ID", sc);
	}

	/** The rows of a select of all columns of CLIENTCONTACTPERSON (in the order of LOAD), the criteria bound when given. */
	private List<ClientContactPerson> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ClientContactPerson> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Positional params occupy the first indexes, so criteria variables are bound from
			// params.length + 1 onward. For getCollection that is index 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientContactPerson po = new ClientContactPerson(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}



	/**
	 * Returns the client's highest CPNUMBER; for example, numbers 1, 2 and 5 give 5. 0 is passed
	 * as the default for a client with no contact persons, and the result is cast to int.
	 */
	public int getMaxCPNumber(long clientID) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0, "select max(CPNUMBER) from CLIENTCONTACTPERSON where CLIENT_ID = ?", clientID);
	}

	public ClientContactPerson getContactPersonForType(long clientID, int contactType) throws ServerArchipelException {
		// The client's first contact person of the type (of any type when contactType < 0), or null.
		List<ClientContactPerson> list = query(LOAD.replace("where CLIENTCONTACTPERSON_ID = ?", "where CLIENT_ID = ? and (? < 0 or CONTACTTYPE = ?) order by CPNUMBER"), null,
				clientID, contactType, contactType);
		// contactType is bound twice because the rewritten where clause uses it in both "? < 0"
		// and "CONTACTTYPE = ?". For example, -1 makes the first test true for every row, while 2
		// keeps only type 2. Rows are ordered by CPNUMBER, so the element returned is the
		// lowest-numbered match.
		return list.isEmpty() ? null : list.get(0);
	}
}
