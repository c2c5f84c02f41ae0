/*
 * Maps MRPCode objects to MRPCODE rows. The constructor fills the inherited statements, create and
 * store bind values in the order of their placeholders, and read fills an object from a row for
 * both loadInfo and the list query. The remaining methods answer questions about codes: which
 * products carry a code, whether another code uses the same text, and whether products still refer
 * to it.
 */
package obvatia.dal.product;

import java.util.LinkedHashMap;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.util.List;
import java.util.Map;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for MRPCODE. */
@Repository
public class PDMRPCode extends PersistenceDelegate<MRPCode> {

	public PDMRPCode() {
		CREATE = "insert into MRPCODE (MRPCODE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update MRPCODE set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MRPCODE_ID = ?";
		LOAD = "select MRPCODE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from MRPCODE where MRPCODE_ID = ?";
		REMOVE = "delete from MRPCODE where MRPCODE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, MRPCode po, long sysUserID) throws Exception {
		// The ID is taken from the table and set on the object before the insert, and bound first
		// to match MRPCODE_ID in CREATE.
		long id = getTableNextID(Transaction.getConnection(), "MRPCODE");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getCode(),
			po.getDescription(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MRPCode po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getCode(),
			po.getDescription(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// When no row was updated, an SQLException with vendor code 1403 is thrown.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MRPCode po) throws Exception {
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
	 * Column 1, the ID, is not read here; loadInfo's object already has it, and query passes it to
	 * the constructor.
	 */
	private static void read(ResultSet rs, MRPCode po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setDescription(rs.getString(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<MRPCode> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select MRPCODE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from MRPCODE" + (where != null ? " where " + where : "") + " order by MRPCODE_ID", sc);
	}

	/** The rows of a select of all columns of MRPCODE (in the order of LOAD), the criteria bound when given. */
	private List<MRPCode> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<MRPCode> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				// Criteria variables follow any params; getCollection passes none, so they start
				// at 1.
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				MRPCode po = new MRPCode(rs.getLong(1));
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



	public Map<MRPCode, List<Product>> getExtendedDTOMRPCode(long id) throws ServerArchipelException {
		// The MRP code with the products that have it.
		MRPCode code = new MRPCode(id);
		// The code is loaded by its ID before its products are read.
		load(code);
		List<Product> products = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select PRODUCT_ID, CODE from PRODUCT where MRPCODE_ID = ? order by CODE", id)) {
			// Each product gets only its ID and code, in code order; a code with no products maps
			// to an empty list.
			Product p = new Product(((Number) row[0]).longValue());
			p.setCode((String) row[1]);
			products.add(p);
		}
		// The map always holds exactly one entry: the loaded code with its products.
		Map<MRPCode, List<Product>> result = new LinkedHashMap<>();
		result.put(code, products);
		return result;
	}

	/**
	 * Excluding the code's own ID lets an unchanged code be stored again without counting itself.
	 */
	public boolean existsMRPCode(MRPCode code) throws ServerArchipelException {
		// Another MRP code with the same code.
		return DbUtils.queryLong(0, "select count(*) from MRPCODE where CODE = ? and MRPCODE_ID <> ?", code.getCode(), code.getID()) > 0;
	}

	public boolean existsProductsHavingThisMRPCode(long mrpCodeID, boolean checkForActive) throws ServerArchipelException {
		// With checkForActive, only products with ACTIVE 'Y' count, so a code used only by
		// inactive products reports false.
		return DbUtils.queryLong(0, "select count(*) from PRODUCT where MRPCODE_ID = ?" + (checkForActive ? " and ACTIVE = 'Y'" : ""), mrpCodeID) > 0;
	}
}
