package obvatia.dal.pwb;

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

	public PDClientContactPerson() {
		CREATE = "insert into CLIENTCONTACTPERSON (CLIENTCONTACTPERSON_ID, SENDINVOICEBY, EMAIL, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update CLIENTCONTACTPERSON set SENDINVOICEBY = ?, EMAIL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTCONTACTPERSON_ID = ?";
		LOAD = "select CLIENTCONTACTPERSON_ID, SENDINVOICEBY, EMAIL, SYSTEMUSER_ID, TIMESTAMP from CLIENTCONTACTPERSON where CLIENTCONTACTPERSON_ID = ?";
		REMOVE = "delete from CLIENTCONTACTPERSON where CLIENTCONTACTPERSON_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ClientContactPerson po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CLIENTCONTACTPERSON");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getSendInvoiceBy(),
			po.getEmail(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ClientContactPerson po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getSendInvoiceBy(),
			po.getEmail(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientContactPerson po) throws Exception {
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

	private static void read(ResultSet rs, ClientContactPerson po) throws SQLException {
		po.setSendInvoiceBy(rs.getInt(2));
		po.setEmail(rs.getString(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<ClientContactPerson> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select CLIENTCONTACTPERSON_ID, SENDINVOICEBY, EMAIL, SYSTEMUSER_ID, TIMESTAMP from CLIENTCONTACTPERSON" + (where != null ? " where " + where : "") + " order by CLIENTCONTACTPERSON_ID", sc);
	}

	/** The rows of a select of all columns of CLIENTCONTACTPERSON (in the order of LOAD), the criteria bound when given. */
	private List<ClientContactPerson> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ClientContactPerson> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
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


	public int getMaxCPNumber(long clientID) throws ServerArchipelException {
		//BODY getMaxCPNumber
		throw new UnsupportedOperationException("PDClientContactPerson.getMaxCPNumber");
	}

	public ClientContactPerson getContactPersonForType(long clientID, int number2) throws ServerArchipelException {
		//BODY getContactPersonForType
		throw new UnsupportedOperationException("PDClientContactPerson.getContactPersonForType");
	}
}
