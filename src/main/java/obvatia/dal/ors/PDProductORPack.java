package obvatia.dal.ors;

import obvatia.bl.garment.LabelLayout;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link ProductORPack} objects (table PRODUCTORPACK).
 */
@Repository
public class PDProductORPack extends PersistenceDelegate<ProductORPack> {

	private static final String SELECT = "select PRODUCT_ID, SUPPLIER_ID, TREATMENTTYPE_ID, ASSEMBLYLABELLAYOUT_ID, STERILE, SYSTEMUSER_ID, TIMESTAMP from PRODUCTORPACK";

	public PDProductORPack() {
		TABLENAME = "PRODUCTORPACK";
		TABLENAME_ID = "PRODUCT_ID";
		LOAD = SELECT + " where PRODUCT_ID = ?";
		CREATE = "insert into PRODUCTORPACK (PRODUCT_ID, SUPPLIER_ID, TREATMENTTYPE_ID, ASSEMBLYLABELLAYOUT_ID, STERILE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update PRODUCTORPACK set SUPPLIER_ID = ?, TREATMENTTYPE_ID = ?, ASSEMBLYLABELLAYOUT_ID = ?, STERILE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?";
		REMOVE = "delete from PRODUCTORPACK where PRODUCT_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, ProductORPack obj, long sysUserID, int idx) throws SQLException {
		if (obj.getSupplier() != null) {
			stmt.setLong(idx++, obj.getSupplier().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getTreatmentType() != null) {
			stmt.setLong(idx++, obj.getTreatmentType().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getAssemlyLabelLayout() != null) {
			stmt.setLong(idx++, obj.getAssemlyLabelLayout().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, obj.getSterile());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, ProductORPack obj) throws SQLException {
		int idx = 2;
		long supplierID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSupplier(new Supplier(supplierID));
		}
		long treatmentTypeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setTreatmentType(new TreatmentType(treatmentTypeID));
		}
		long assemlyLabelLayoutID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setAssemlyLabelLayout(new LabelLayout(assemlyLabelLayoutID));
		}
		obj.setSterile(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, ProductORPack obj, long sysUserID) throws Exception {
		long id = obj.getID();
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductORPack obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductORPack obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("PRODUCTORPACK " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ProductORPack> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PRODUCT_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<ProductORPack> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductORPack> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProductORPack obj = new ProductORPack(rs.getLong(1));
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

	/** The first column of the first row of the query with the given parameters, or null. */
	private Object queryValue(String sqlStatement, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Whether the OR pack has cooled down: none of its sterilizations has a cool-down end time that
	 * is still to come.
	 */
	public boolean isORPackCooledDown(long uniqueORPackID) throws ServerArchipelException {
		Object count = queryValue("select count(*) from UNIQUEORPACKSTERILE UOS join STERILIZATIONRUN SR on SR.STERILIZATIONRUN_ID = UOS.STERILIZATIONRUN_ID"
				+ " where UOS.UNIQUEITEM_ID = ? and SR.COOLDOWNENDTIME > ?", uniqueORPackID, Timestamp.valueOf(LocalDateTime.now()));
		return count == null || ((Number) count).intValue() == 0;
	}

	/** The ID of the assembly label layout of the OR pack product, or -1. */
	public long getAssemblyLabelLayoutIDFromProductORPack(long productID) throws ServerArchipelException {
		Object id = queryValue("select ASSEMBLYLABELLAYOUT_ID from PRODUCTORPACK where PRODUCT_ID = ?", productID);
		return id == null ? -1 : ((Number) id).longValue();
	}
}
