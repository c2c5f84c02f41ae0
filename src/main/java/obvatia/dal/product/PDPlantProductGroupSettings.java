/*
 * Maps PlantProductGroupSettings objects to PLANTPRODUCTGROUPSETTINGS rows, each linking a plant
 * to a product group. The constructor sets the inherited statements. create, store and loadInfo
 * bind or read values in their column order, storing the plant and the product group as their IDs.
 * read rebuilds both references as objects holding only an ID, and is shared by loadInfo and the
 * private query behind getCollection.
 */
package obvatia.dal.product;

import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductGroup;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.bl.product.PlantProductGroupSettings;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

/** Persistence for PLANTPRODUCTGROUPSETTINGS. */
@Repository
public class PDPlantProductGroupSettings extends PersistenceDelegate<PlantProductGroupSettings> {

	/**
	 * Column order is the same in every statement and must stay aligned with the binds and read.
	 */
	public PDPlantProductGroupSettings() {
		CREATE = "insert into PLANTPRODUCTGROUPSETTINGS (PLANTPRODUCTGROUPSETTINGS_ID, PLANT_ID, PRODUCTGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update PLANTPRODUCTGROUPSETTINGS set PLANT_ID = ?, PRODUCTGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPRODUCTGROUPSETTINGS_ID = ?";
		LOAD = "select PLANTPRODUCTGROUPSETTINGS_ID, PLANT_ID, PRODUCTGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTGROUPSETTINGS where PLANTPRODUCTGROUPSETTINGS_ID = ?";
		REMOVE = "delete from PLANTPRODUCTGROUPSETTINGS where PLANTPRODUCTGROUPSETTINGS_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PlantProductGroupSettings po, long sysUserID) throws Exception {
		// The new key is set on po before the insert, so the object matches what is written.
		long id = getTableNextID(Transaction.getConnection(), "PLANTPRODUCTGROUPSETTINGS");
		po.setID(id);
		// A missing plant or product group is bound as SQL null instead of calling getID on null.
		DbUtils.bind(stmt, id,
			po.getPlant() != null ? (Object) po.getPlant().getID() : null,
			po.getProductGroup() != null ? (Object) po.getProductGroup().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PlantProductGroupSettings po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getPlant() != null ? (Object) po.getPlant().getID() : null,
			po.getProductGroup() != null ? (Object) po.getProductGroup().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// Zero updated rows means the key is unknown; this is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantProductGroupSettings po) throws Exception {
		// The result set is closed even when no row is found and the SQLException is thrown.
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

	private static void read(ResultSet rs, PlantProductGroupSettings po) throws SQLException {
		// Nulls are tested with getObject, so a null column gives a null reference rather than an
		// object with ID 0; the rebuilt references carry only their IDs.
		po.setPlant(rs.getObject(2) != null ? new Plant(rs.getLong(2)) : null);
		po.setProductGroup(rs.getObject(3) != null ? new ProductGroup(rs.getLong(3)) : null);
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<PlantProductGroupSettings> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With no criteria, all rows come back, ordered by key.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select PLANTPRODUCTGROUPSETTINGS_ID, PLANT_ID, PRODUCTGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTGROUPSETTINGS" + (where != null ? " where " + where : "") + " order by PLANTPRODUCTGROUPSETTINGS_ID", sc);
	}

	/** The rows of a select of all columns of PLANTPRODUCTGROUPSETTINGS (in the order of LOAD), the criteria bound when given. */
	private List<PlantProductGroupSettings> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<PlantProductGroupSettings> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Criteria values follow any positional params at params.length + 1; getCollection
			// passes none, so they start at 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PlantProductGroupSettings po = new PlantProductGroupSettings(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			// If the handler returns, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


}
