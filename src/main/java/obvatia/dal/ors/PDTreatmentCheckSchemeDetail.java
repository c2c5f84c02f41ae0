/*
 * Reads and writes treatment check scheme details in table TREATMENTCHECKSCHEMEDETAIL: a check
 * percentage, an optional flag and treatment type, and a Y/N washes setting per row. create, store
 * and loadInfo bind and read through the shared bindColumns and readColumns. getCollection maps
 * the criteria property TCSD.TREATMENTCHECKSCHEME_ID to the TREATMENTCHECKSCHEME_ID column, which
 * is filtered on but never selected. It then runs the private select on the transaction's
 * connection.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.garment.Flag;
import obvatia.bl.ors.TreatmentCheckSchemeDetail;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link TreatmentCheckSchemeDetail} objects (table TREATMENTCHECKSCHEMEDETAIL).
 */
@Repository
public class PDTreatmentCheckSchemeDetail extends PersistenceDelegate<TreatmentCheckSchemeDetail> {

	/**
	 * Column 1 is the ID; the next six are bound and read in exactly this order, as CREATE and
	 * STORE list them.
	 */
	private static final String SELECT = "select TREATMENTCHECKSCHEMEDETAIL_ID, CHECKPERCENTAGE, FLAG_ID, TREATMENTTYPE_ID, VALIDFORNUMBEROFWASHES, SYSTEMUSER_ID, TIMESTAMP from TREATMENTCHECKSCHEMEDETAIL";

	public PDTreatmentCheckSchemeDetail() {
		TABLENAME = "TREATMENTCHECKSCHEMEDETAIL";
		TABLENAME_ID = "TREATMENTCHECKSCHEMEDETAIL_ID";
		LOAD = SELECT + " where TREATMENTCHECKSCHEMEDETAIL_ID = ?";
		CREATE = "insert into TREATMENTCHECKSCHEMEDETAIL (TREATMENTCHECKSCHEMEDETAIL_ID, CHECKPERCENTAGE, FLAG_ID, TREATMENTTYPE_ID, VALIDFORNUMBEROFWASHES, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update TREATMENTCHECKSCHEMEDETAIL set CHECKPERCENTAGE = ?, FLAG_ID = ?, TREATMENTTYPE_ID = ?, VALIDFORNUMBEROFWASHES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTCHECKSCHEMEDETAIL_ID = ?";
		REMOVE = "delete from TREATMENTCHECKSCHEMEDETAIL where TREATMENTCHECKSCHEMEDETAIL_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, TreatmentCheckSchemeDetail obj, long sysUserID, int idx) throws SQLException {
		stmt.setDouble(idx++, obj.getCheckPercentage());
		// If idOf yields null for an unset flag or treatment type, the explicit NUMERIC type makes
		// it bind as SQL NULL, and readColumns turns NULL back into an unset reference.
		stmt.setObject(idx++, DbUtils.idOf(obj.getFlag()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getTreatmentType()), Types.NUMERIC);
		// The boolean is stored as the text Y or N.
		stmt.setString(idx++, obj.isValidForNumberOfWashes() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, TreatmentCheckSchemeDetail obj) throws SQLException {
		// Reading starts at index 2, because select reads the ID in column 1 and loadInfo already
		// has it on the object.
		int idx = 2;
		obj.setCheckPercentage(rs.getDouble(idx++));
		long flagID = rs.getLong(idx++);
		// getLong gives 0 for NULL, so wasNull is what separates a missing flag from a flag with
		// ID 0; the same holds for the treatment type below.
		if (!rs.wasNull()) {
			obj.setFlag(new Flag(flagID));
		}
		long treatmentTypeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setTreatmentType(new TreatmentType(treatmentTypeID));
		}
		// Only an exact Y reads as true; NULL reads as false.
		obj.setValidForNumberOfWashes("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, TreatmentCheckSchemeDetail obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "TREATMENTCHECKSCHEMEDETAIL");
		stmt.setLong(1, id);
		obj.setID(id);
		// The six columns go to indexes 2 to 7 after the new ID at index 1, filling all seven
		// CREATE placeholders.
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TreatmentCheckSchemeDetail obj, long sysUserID) throws Exception {
		// The six SET columns take indexes 1 to 6, and the returned 7 is the where clause's ID
		// placeholder.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No matching row turns into an SQLException instead of a silent no-op.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentCheckSchemeDetail obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("TREATMENTCHECKSCHEMEDETAIL " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// SELECT does not contain TREATMENTCHECKSCHEME_ID, so this mapping is the only way
		// criteria can pick the details of one scheme; any other property maps to null.
		return "TCSD.TREATMENTCHECKSCHEME_ID".equals(property) ? "TREATMENTCHECKSCHEME_ID" : null;
	}

	@Override
	public List<TreatmentCheckSchemeDetail> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// sc is handed to select only together with a where clause that has its placeholders.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by TREATMENTCHECKSCHEMEDETAIL_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<TreatmentCheckSchemeDetail> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TreatmentCheckSchemeDetail> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Positional params start at index 1, where criteria would also bind, so callers use
			// one or the other.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				TreatmentCheckSchemeDetail obj = new TreatmentCheckSchemeDetail(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
