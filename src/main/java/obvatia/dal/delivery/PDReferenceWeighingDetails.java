/*
 * Maps ReferenceWeighingDetails objects to and from rows of REFERENCEWEIGHINGDETAILS through the
 * inherited persistence framework. The constructor fills the inherited LOAD, CREATE, STORE and
 * REMOVE strings, and the overridden create, store and loadInfo bind or read one object on a
 * statement they are handed. bindColumns and readColumns share the column order of SELECT, so the
 * two must change together with it. getCollection and select build lists from selection criteria
 * on the connection from Transaction.getConnection, and getPieceWeight looks up the latest piece
 * weight for a product and size.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link ReferenceWeighingDetails} objects (table REFERENCEWEIGHINGDETAILS).
 */
@Repository
public class PDReferenceWeighingDetails extends PersistenceDelegate<ReferenceWeighingDetails> {

	/**
	 * The column order here is the contract for readColumns and bindColumns: column 1 is the ID,
	 * and columns 2 to 7 follow in the order the helpers read and bind them.
	 */
	private static final String SELECT = "select REFERENCEWEIGHINGDETAILS_ID, REFERENCEWEIGHING_ID, PRODUCT_ID, SIZEDEFINITION_ID, PIECEWEIGHT, SYSTEMUSER_ID, TIMESTAMP from REFERENCEWEIGHINGDETAILS";

	public PDReferenceWeighingDetails() {
		// The ID column is first in CREATE and last in STORE, which is why create binds the other
		// columns from index 2 and store appends the ID after them.
		TABLENAME = "REFERENCEWEIGHINGDETAILS";
		TABLENAME_ID = "REFERENCEWEIGHINGDETAILS_ID";
		LOAD = SELECT + " where REFERENCEWEIGHINGDETAILS_ID = ?";
		CREATE = "insert into REFERENCEWEIGHINGDETAILS (REFERENCEWEIGHINGDETAILS_ID, REFERENCEWEIGHING_ID, PRODUCT_ID, SIZEDEFINITION_ID, PIECEWEIGHT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update REFERENCEWEIGHINGDETAILS set REFERENCEWEIGHING_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, PIECEWEIGHT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REFERENCEWEIGHINGDETAILS_ID = ?";
		REMOVE = "delete from REFERENCEWEIGHINGDETAILS where REFERENCEWEIGHINGDETAILS_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, ReferenceWeighingDetails obj, long sysUserID, int idx) throws SQLException {
		// Each reference is bound as the ID returned by DbUtils.idOf, with the NUMERIC type given
		// explicitly.
		stmt.setObject(idx++, DbUtils.idOf(obj.getReferenceWeighing()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getProduct()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getSizeDefinition()), Types.NUMERIC);
		stmt.setDouble(idx++, obj.getPieceWeight());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the time of this write, not a value taken from the object, so every
		// create and store restamps the row.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// Starting at 1, the six columns fill indexes 1 to 6 and 7 is returned, which is where
		// store binds the ID for its where clause.
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, ReferenceWeighingDetails obj) throws SQLException {
		// Starts at 2 because column 1 is the ID, which the caller already holds or reads itself.
		int idx = 2;
		long referenceWeighingID = rs.getLong(idx++);
		// getLong returns 0 for SQL NULL, so wasNull is what tells a missing reference apart; on
		// NULL the object's reference is left as it was.
		if (!rs.wasNull()) {
			obj.setReferenceWeighing(new ReferenceWeighing(referenceWeighingID));
		}
		long productID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setProduct(new Product(productID));
		}
		long sizeDefinitionID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		}
		obj.setPieceWeight(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, ReferenceWeighingDetails obj, long sysUserID) throws Exception {
		// The new ID is taken and set on the object before the insert runs, so the object keeps it
		// even if execute throws.
		long id = getTableNextID(Transaction.getConnection(), "REFERENCEWEIGHINGDETAILS");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ReferenceWeighingDetails obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// A count of 0 means no row has this ID; that case is reported as an SQLException carrying
		// vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReferenceWeighingDetails obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("REFERENCEWEIGHINGDETAILS " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			// Only the ResultSet is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ReferenceWeighingDetails> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The criteria are bound only when getSQLWhere produced a where clause, since otherwise
		// the statement has no placeholders for them.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by REFERENCEWEIGHINGDETAILS_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<ReferenceWeighingDetails> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ReferenceWeighingDetails> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				// Extra parameters are bound from index 1, so a caller passes either criteria or
				// parameters, not both.
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ReferenceWeighingDetails obj = new ReferenceWeighingDetails(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read before the failure are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The piece weight of the product and size in the latest reference weighing, or 0. */
	public double getPieceWeight(long productID, long sizeDefinitionID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select RWD.PIECEWEIGHT from REFERENCEWEIGHINGDETAILS RWD, REFERENCEWEIGHING RW"
				+ " where RW.REFERENCEWEIGHING_ID = RWD.REFERENCEWEIGHING_ID and RWD.PRODUCT_ID = ? and RWD.SIZEDEFINITION_ID = ? order by RW.WEIGHINGDATE desc",
				productID, sizeDefinitionID);
		// Rows come newest weighing first, so the first row's weight is the latest; with no row
		// the result is 0. Details sharing one weighing date come in no fixed order.
		return rows.isEmpty() ? 0 : DbUtils.asDouble(rows.get(0)[0]);
	}
}
