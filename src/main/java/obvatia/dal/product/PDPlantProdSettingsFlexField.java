/*
 * Persists rows that tie one plant to one product, the owners of a set of flex-field values. The
 * constructor hands the insert, update, delete, single-row select and lock statements to the
 * inherited persistence base. The create and store paths share one binding routine. The
 * after-create and after-store hooks then write the flex-field values through the dialog helper
 * under the key "PlantProductSettings". The same helper and key load them in loadDetails. Those
 * values are loaded only for the plant-and-product lookup, not for collection results.
 */
package obvatia.dal.product;

import obvatia.bl.plant.Plant;
import obvatia.bl.product.PlantProdSettingsFlexField;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantProdSettingsFlexField extends PersistenceDelegate<PlantProdSettingsFlexField> {

	/**
	 * Reads and writes the flex-field values, always with the key "PlantProductSettings".
	 */
	private PDDialogFlexFieldHelper<PlantProdSettingsFlexField> dialogFlexFieldPDHelper;

	public PDPlantProdSettingsFlexField() {
		this.CREATE = getSQLInsert();
		this.STORE = getSQLUpdate();
		this.REMOVE = " delete from PLANTPRODSETTINGSFLEXFIELD where PLANTPRODSETTINGSFLEXFIELD_ID = ? ";
		this.LOAD = getSQLSelectOneRecord();
		this.LOCK_AND_GET_UPD_INFO = " select SYSTEMUSER_ID, TIMESTAMP from PLANTPRODSETTINGSFLEXFIELD where PLANTPRODSETTINGSFLEXFIELD_ID = ? for update ";
	}

	@Override
	public List<PlantProdSettingsFlexField> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = obvatia.dal.Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PlantProdSettingsFlexField> al = null;

		try {
			// The select ends in "where 0 = 0", so criteria can be appended with " AND ".
			String sqlStatement = getSQLSelectAll();

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity; the list starts empty and
			// grows as rows are added.
			al = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {
				int index = 1;
				// No flex-field values are loaded here, only the row's own columns.
				PlantProdSettingsFlexField plantprodSettingsFlexField = new PlantProdSettingsFlexField(rs.getLong(index++));

				// Plant and product are built from their IDs alone.
				plantprodSettingsFlexField.setPlant(new Plant(rs.getLong(index++)));
				plantprodSettingsFlexField.setProduct(new Product(rs.getLong(index++)));

				plantprodSettingsFlexField.setSystemUserID(rs.getLong(index++));
				plantprodSettingsFlexField.setTimestamp(rs.getTimestamp(index));

				al.add(plantprodSettingsFlexField);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantProdSettingsFlexField plantprodSettingsFlexField) throws SQLException {
		int index = 1;
		ResultSet rs = null;

		try {
			stmt.setLong(1, plantprodSettingsFlexField.getID());

			rs = stmt.executeQuery();

			if (!rs.next()) {
				// vendor code 1403: no data found
				throw new SQLException("", "", 1403);
			}

			// Column 1 is the ID already on the object, so reading starts at column 2.
			index = 2;

			plantprodSettingsFlexField.setPlant(new Plant(rs.getLong(index++)));
			plantprodSettingsFlexField.setProduct(new Product(rs.getLong(index++)));

			plantprodSettingsFlexField.setSystemUserID(rs.getLong(index++));
			plantprodSettingsFlexField.setTimestamp(rs.getTimestamp(index));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(PlantProdSettingsFlexField plantprodSettingsFlexField) throws ServerArchipelException {
		dialogFlexFieldPDHelper.loadFlexFields(plantprodSettingsFlexField, "PlantProductSettings");
	}

	/**
	 * Both paths bind ID 1, plant 2, product 3, user 4 and time 5. A store also binds the ID at 6
	 * for the WHERE, because the update's SET clause rewrites the ID to the same value. It returns
	 * the new ID on create and 0 on store.
	 */
	private long createOrStore(PreparedStatement stmt, PlantProdSettingsFlexField plantprodSettingsFlexField, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;

		if (createOperation) {
			try {
				id = getTableNextID("PLANTPRODSETTINGSFLEXFIELD");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			plantprodSettingsFlexField.setID(id);
		}

		stmt.setLong(index++, plantprodSettingsFlexField.getID());
		stmt.setLong(index++, plantprodSettingsFlexField.getPlant().getID());
		stmt.setLong(index++, plantprodSettingsFlexField.getProduct().getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(index, plantprodSettingsFlexField.getID());
		}

		int rows = stmt.executeUpdate();

		if (!createOperation) {
			// No updated row means the ID does not exist, which is reported with vendor code 1403.
			if (rows == 0) {
				throw new SQLException("", "", 1403);
			}
		}

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, PlantProdSettingsFlexField plantprodSettingsFlexField, long sysUserID) throws SQLException {
		return createOrStore(stmt, plantprodSettingsFlexField, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PlantProdSettingsFlexField plantprodSettingsFlexField, long sysUserID) throws SQLException {
		createOrStore(stmt, plantprodSettingsFlexField, sysUserID, false);
	}

	@Override
	protected void actionsAfterCreatePO(PlantProdSettingsFlexField plantprodSettingsFlexField) throws ServerArchipelException {
		// The flex-field values are saved after the row itself has been written.
		dialogFlexFieldPDHelper.storeFlexFields(plantprodSettingsFlexField, "PlantProductSettings");
	}

	@Override
	protected void actionsAfterStorePO(PlantProdSettingsFlexField plantprodSettingsFlexField) throws ServerArchipelException {
		dialogFlexFieldPDHelper.storeFlexFields(plantprodSettingsFlexField, "PlantProductSettings");
	}

	public PlantProdSettingsFlexField getPlantProdSettingsFlexFieldForPlantProduct(long plantID, long productID) throws ServerArchipelException {
		Connection con = obvatia.dal.Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PlantProdSettingsFlexField plantprodSettingsFlexField = null;

		try {
			// If several rows match the plant and product pair, only the first is read. The result
			// is null when none match, or if the handler returns after a failure.
			String sqlStatement = " select PLANTPRODSETTINGSFLEXFIELD_ID, PLANT_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP  from PLANTPRODSETTINGSFLEXFIELD  where PLANT_ID = ? and PRODUCT_ID = ?  ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				int index = 1;
				plantprodSettingsFlexField = new PlantProdSettingsFlexField(rs.getLong(index++));

				plantprodSettingsFlexField.setPlant(new Plant(rs.getLong(index++)));
				plantprodSettingsFlexField.setProduct(new Product(rs.getLong(index++)));

				plantprodSettingsFlexField.setSystemUserID(rs.getLong(index++));
				plantprodSettingsFlexField.setTimestamp(rs.getTimestamp(index));

				// Only this lookup fills in the flex-field values.
				loadDetails(plantprodSettingsFlexField);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return plantprodSettingsFlexField;
	}

	private static String getSQLSelectAll() {
		return " select PLANTPRODSETTINGSFLEXFIELD_ID, PLANT_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP  from PLANTPRODSETTINGSFLEXFIELD  where 0 = 0 ";
	}

	private static String getSQLSelectOneRecord() {
		return " select PLANTPRODSETTINGSFLEXFIELD_ID, PLANT_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP  from PLANTPRODSETTINGSFLEXFIELD  where PLANTPRODSETTINGSFLEXFIELD_ID = ?  ";
	}

	private static String getSQLInsert() {
		return " insert into PLANTPRODSETTINGSFLEXFIELD  (PLANTPRODSETTINGSFLEXFIELD_ID, PLANT_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP )  values ( " + getParams(5) + " )";
	}

	private static String getSQLUpdate() {
		return " update PLANTPRODSETTINGSFLEXFIELD  set  PLANTPRODSETTINGSFLEXFIELD_ID = ?, PLANT_ID = ?, PRODUCT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PLANTPRODSETTINGSFLEXFIELD_ID = ?  ";
	}

}
