package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.List;
import obvatia.bl.pwb.ClientRentAdjustment;
import obvatia.bl.pwb.ClientRentAdjustmentView;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for CLIENTRENTADJUSTMENT. */
@Repository
public class PDClientRentAdjustment extends PersistenceDelegate<ClientRentAdjustment> {

	public PDClientRentAdjustment() {
		CREATE = "insert into CLIENTRENTADJUSTMENT (CLIENTRENTADJUSTMENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update CLIENTRENTADJUSTMENT set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTRENTADJUSTMENT_ID = ?";
		LOAD = "select CLIENTRENTADJUSTMENT_ID, SYSTEMUSER_ID, TIMESTAMP from CLIENTRENTADJUSTMENT where CLIENTRENTADJUSTMENT_ID = ?";
		REMOVE = "delete from CLIENTRENTADJUSTMENT where CLIENTRENTADJUSTMENT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ClientRentAdjustment po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CLIENTRENTADJUSTMENT");
		po.setID(id);
		DbUtils.bind(stmt, id,

			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ClientRentAdjustment po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,

			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientRentAdjustment po) throws Exception {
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

	private static void read(ResultSet rs, ClientRentAdjustment po) throws SQLException {

		po.setSystemUserID(rs.getLong(2));
		po.setTimestamp(rs.getTimestamp(3));
	}

	@Override
	public List<ClientRentAdjustment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select CLIENTRENTADJUSTMENT_ID, SYSTEMUSER_ID, TIMESTAMP from CLIENTRENTADJUSTMENT" + (where != null ? " where " + where : "") + " order by CLIENTRENTADJUSTMENT_ID", sc);
	}

	/** The rows of a select of all columns of CLIENTRENTADJUSTMENT (in the order of LOAD), the criteria bound when given. */
	private List<ClientRentAdjustment> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ClientRentAdjustment> result = new ArrayList<>();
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
				ClientRentAdjustment po = new ClientRentAdjustment(rs.getLong(1));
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


	public List<ClientRentAdjustmentView> loadAllForClientScreen(long clientID) throws ServerArchipelException {
		//BODY loadAllForClientScreen
		throw new UnsupportedOperationException("PDClientRentAdjustment.loadAllForClientScreen");
	}

	public List<ClientRentAdjustment> loadAllForClientRentAdjustmentsScreen(long clientID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
		//BODY loadAllForClientRentAdjustmentsScreen
		throw new UnsupportedOperationException("PDClientRentAdjustment.loadAllForClientRentAdjustmentsScreen");
	}

	public boolean existsClientRentAdjustment(long customerID, long productID, long sizeID, long finMethodID) throws ServerArchipelException {
		//BODY existsClientRentAdjustment
		throw new UnsupportedOperationException("PDClientRentAdjustment.existsClientRentAdjustment");
	}

	public ClientRentAdjustmentView loadClientRentAdjustmentView(long id) throws ServerArchipelException {
		//BODY loadClientRentAdjustmentView
		throw new UnsupportedOperationException("PDClientRentAdjustment.loadClientRentAdjustmentView");
	}

	public boolean verifyNegativeRent(long clientID, long productID, long sizeID, long finMethodID, Date date5, long clientRentAdjID, int qty) throws ServerArchipelException {
		//BODY verifyNegativeRent
		throw new UnsupportedOperationException("PDClientRentAdjustment.verifyNegativeRent");
	}

	public ClientRentAdjustment loadClientRentAdjustment(long id) throws ServerArchipelException {
		//BODY loadClientRentAdjustment
		throw new UnsupportedOperationException("PDClientRentAdjustment.loadClientRentAdjustment");
	}

	public double findPriceForClientRentAdjustment(long productID, long sizeID, long finishMethID, long customerID) throws ServerArchipelException {
		//BODY findPriceForClientRentAdjustment
		throw new UnsupportedOperationException("PDClientRentAdjustment.findPriceForClientRentAdjustment");
	}

	public List<ClientRentAdjustmentView> loadAllForProductSizeFM(long prodID, long sizeID, long fmID) throws ServerArchipelException {
		//BODY loadAllForProductSizeFM
		throw new UnsupportedOperationException("PDClientRentAdjustment.loadAllForProductSizeFM");
	}

	public double getPriceForClientRentAdjustmentView(long productID, long sizeDefinitionID, long finishingMethodID, long customerID) throws ServerArchipelException {
		//BODY getPriceForClientRentAdjustmentView
		throw new UnsupportedOperationException("PDClientRentAdjustment.getPriceForClientRentAdjustmentView");
	}
}
