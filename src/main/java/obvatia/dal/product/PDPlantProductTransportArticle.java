package obvatia.dal.product;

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
import obvatia.bl.product.PlantProductTransportArticle;
import obvatia.bl.product.ProductTransportArticle;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for PLANTPRODUCTTRANSPORTARTICLE. */
@Repository
public class PDPlantProductTransportArticle extends PersistenceDelegate<PlantProductTransportArticle> {

	public PDPlantProductTransportArticle() {
		CREATE = "insert into PLANTPRODUCTTRANSPORTARTICLE (PLANTPRODUCTTRANSPORTARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update PLANTPRODUCTTRANSPORTARTICLE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPRODUCTTRANSPORTARTICLE_ID = ?";
		LOAD = "select PLANTPRODUCTTRANSPORTARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTTRANSPORTARTICLE where PLANTPRODUCTTRANSPORTARTICLE_ID = ?";
		REMOVE = "delete from PLANTPRODUCTTRANSPORTARTICLE where PLANTPRODUCTTRANSPORTARTICLE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PlantProductTransportArticle po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PLANTPRODUCTTRANSPORTARTICLE");
		po.setID(id);
		DbUtils.bind(stmt, id,

			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PlantProductTransportArticle po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,

			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantProductTransportArticle po) throws Exception {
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

	private static void read(ResultSet rs, PlantProductTransportArticle po) throws SQLException {

		po.setSystemUserID(rs.getLong(2));
		po.setTimestamp(rs.getTimestamp(3));
	}

	@Override
	public List<PlantProductTransportArticle> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select PLANTPRODUCTTRANSPORTARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTTRANSPORTARTICLE" + (where != null ? " where " + where : "") + " order by PLANTPRODUCTTRANSPORTARTICLE_ID", sc);
	}

	/** The rows of a select of all columns of PLANTPRODUCTTRANSPORTARTICLE (in the order of LOAD), the criteria bound when given. */
	private List<PlantProductTransportArticle> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<PlantProductTransportArticle> result = new ArrayList<>();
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
				PlantProductTransportArticle po = new PlantProductTransportArticle(rs.getLong(1));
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


	public List<ProductTransportArticle> getTransportArticlesPerPlantProduct(long plantID, long productID) throws ServerArchipelException {
		//BODY getTransportArticlesPerPlantProduct
		throw new UnsupportedOperationException("PDPlantProductTransportArticle.getTransportArticlesPerPlantProduct");
	}

	public void saveTransportArticlesPerPlantProduct(List<PlantProductTransportArticle> lines) throws ServerArchipelException {
		//BODY saveTransportArticlesPerPlantProduct
		throw new UnsupportedOperationException("PDPlantProductTransportArticle.saveTransportArticlesPerPlantProduct");
	}

	public boolean existsMaxCartTransportArticlesPerPlantProduct(long plantID, long productID) throws ServerArchipelException {
		//BODY existsMaxCartTransportArticlesPerPlantProduct
		throw new UnsupportedOperationException("PDPlantProductTransportArticle.existsMaxCartTransportArticlesPerPlantProduct");
	}
}
