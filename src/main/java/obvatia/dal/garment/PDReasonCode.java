package obvatia.dal.garment;

import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for REASONCODE, the reasons of garment and linen transactions. */
@Repository
public class PDReasonCode extends PersistenceDelegate<ReasonCode> {

	public PDReasonCode() {
		CREATE = "insert into REASONCODE (REASONCODE_ID, CODE, CHARGERESIDUALINSURANCE, INVOICECATEGORY, FIRSTISSUE) values (?, ?, ?, ?, ?)";
		STORE = "update REASONCODE set CODE = ?, CHARGERESIDUALINSURANCE = ?, INVOICECATEGORY = ?, FIRSTISSUE = ? where REASONCODE_ID = ?";
		LOAD = "select REASONCODE_ID, CODE, CHARGERESIDUALINSURANCE, INVOICECATEGORY, FIRSTISSUE from REASONCODE where REASONCODE_ID = ?";
		REMOVE = "delete from REASONCODE where REASONCODE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ReasonCode po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "REASONCODE");
		stmt.setLong(1, id);
		setValues(stmt, po, 2);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ReasonCode po, long sysUserID) throws Exception {
		stmt.setLong(setValues(stmt, po, 1), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int setValues(PreparedStatement stmt, ReasonCode po, int idx) throws SQLException {
		stmt.setString(idx++, po.getCode());
		stmt.setInt(idx++, po.getChargeResidualInsurance());
		stmt.setInt(idx++, po.getInvoiceCategory());
		stmt.setString(idx++, po.isFirstIssue() ? "Y" : "N");
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReasonCode po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setCode(rs.getString(2));
			po.setChargeResidualInsurance(rs.getInt(3));
			po.setInvoiceCategory(rs.getInt(4));
			po.setFirstIssue("Y".equals(rs.getString(5)));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The reason code given to labels printed without one: new items are labelled for their first
	 * issue, so the first (lowest ID) first-issue reason code; -1 when there is none.
	 */
	public long getDefaultReasonForLabeling() throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select min(REASONCODE_ID) from REASONCODE where FIRSTISSUE = ?");
			stmt.setString(1, "Y");
			rs = stmt.executeQuery();
			if (rs.next() && rs.getObject(1) != null) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/** The reason code with the code, or null. */
	public ReasonCode getReasonCodeForCode(String code) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			stmt = Transaction.getConnection().prepareStatement("select REASONCODE_ID from REASONCODE where CODE = ?");
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		if (id == -1) {
			return null;
		}
		ReasonCode rc = new ReasonCode(id);
		loadInfo(rc);
		return rc;
	}

	/** All rows (the criteria are not applied), each loaded with loadInfo. */
	@Override
	public List<ReasonCode> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<ReasonCode> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select REASONCODE_ID from REASONCODE order by REASONCODE_ID");
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(new ReasonCode(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		for (ReasonCode po : result) {
			loadInfo(po);
		}
		return result;
	}
}
