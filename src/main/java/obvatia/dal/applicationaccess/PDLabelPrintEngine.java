/*
 * Maps LabelPrintEngine objects to LABELPRINTENGINE rows and lists engines, optionally leaving out
 * the engine whose code is SPARK. create and store bind each column directly, without a shared
 * helper. read also sets the ID, because getLabelPrinterEngines builds objects with the
 * no-argument constructor. countSparkPrinterEngines joins printers to their engine to count a
 * plant's active printers driven by that engine.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LabelPrintEngine;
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the engines that drive the label printers (LABELPRINTENGINE). The Spark engine
 * (code SPARK) is offered only where the caller has it.
 */
@Repository
public class PDLabelPrintEngine extends PersistenceDelegate<LabelPrintEngine> {

	private static final String SPARK = "SPARK";

	private static final String COLUMNS = "T.LABELPRINTENGINE_ID, T.CODE, T.DESCRIPTION, T.ACTIVE, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDLabelPrintEngine() {
		CREATE = "insert into LABELPRINTENGINE (LABELPRINTENGINE_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update LABELPRINTENGINE set CODE = ?, DESCRIPTION = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LABELPRINTENGINE_ID = ?";
		LOAD = "select " + COLUMNS + " from LABELPRINTENGINE T where T.LABELPRINTENGINE_ID = ?";
		REMOVE = "delete from LABELPRINTENGINE where LABELPRINTENGINE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, LabelPrintEngine po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "LABELPRINTENGINE");
		stmt.setLong(1, id);
		stmt.setString(2, po.getCode());
		stmt.setString(3, po.getDescription());
		stmt.setString(4, po.isActive() ? "Y" : "N");
		stmt.setLong(5, sysUserID);
		// The audit timestamp is the current local time; the object keeps its previous timestamp.
		stmt.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LabelPrintEngine po, long sysUserID) throws Exception {
		stmt.setString(1, po.getCode());
		stmt.setString(2, po.getDescription());
		stmt.setString(3, po.isActive() ? "Y" : "N");
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
		// The ID goes last, into the sixth placeholder, which is STORE's where clause.
		stmt.setLong(6, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LabelPrintEngine po) throws Exception {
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

	private void read(ResultSet rs, LabelPrintEngine po) throws SQLException {
		po.setID(rs.getLong(1));
		po.setCode(rs.getString(2));
		po.setDescription(rs.getString(3));
		// Any value but 'N', including NULL, reads as active.
		po.setActive(!"N".equals(rs.getString(4)));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<LabelPrintEngine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Passing true adds no code filter, so every engine meeting the criteria is listed.
		return getLabelPrinterEngines(sc, true);
	}

	/** The engines that meet the criteria; the Spark engine only when hasSpark. */
	public List<LabelPrintEngine> getLabelPrinterEngines(SelectionCriteria sc, boolean hasSpark) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		// Rows with a NULL code are kept explicitly, because T.CODE <> ? alone is not true for
		// NULL in SQL.
		String spark = hasSpark ? null : "(T.CODE is null or T.CODE <> ?)";
		// Example: criteria giving "T.ACTIVE = ?" with hasSpark false yield "T.ACTIVE = ? and
		// (T.CODE is null or T.CODE <> ?)". With neither, cond is null and no where clause is
		// written.
		String cond = where == null ? spark : (spark == null ? where : where + " and " + spark);
		List<LabelPrintEngine> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from LABELPRINTENGINE T"
					+ (cond == null ? "" : " where " + cond) + " order by T.CODE");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			if (spark != null) {
				// The code filter is always the last term, so its placeholder is the last
				// parameter. In the example above that is parameter 2, after the criteria's value
				// at 1.
				stmt.setString(stmt.getParameterMetaData().getParameterCount(), SPARK);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				LabelPrintEngine po = new LabelPrintEngine();
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle; if it returns, the engines read so far
			// are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The number of active label printers of the plant that the Spark engine drives. */
	public int countSparkPrinterEngines(long plantID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select count(*) from LABELPRINTER P join LABELPRINTENGINE T"
					+ " on T.LABELPRINTENGINE_ID = P.LABELPRINTENGINE_ID where P.PLANT_ID = ? and T.CODE = ? and (P.ACTIVE is null or P.ACTIVE <> 'N')");
			stmt.setLong(1, plantID);
			stmt.setString(2, SPARK);
			rs = stmt.executeQuery();
			// count(*) returns one row even when nothing matches. The 0 fallbacks cover a missing
			// row and a failure that handle did not rethrow.
			return rs.next() ? rs.getInt(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
