/*
 * Maps rows of the LAUNDRYBAGDELIVERYCONTENTS table to LaundryBagDeliveryContents objects and back
 * through the PersistenceDelegate base. The constructor stores the SQL texts built by the static
 * helpers in inherited fields, and the row hooks (loadInfo, create, store) bind parameters by
 * position, so each hook's binding order must match its SQL's column order. Referenced delivery,
 * product, size and finishing records start as ID-only objects that loadDetails fills. Writes
 * stamp the acting user and the current time.
 */
package obvatia.dal.bag;

import obvatia.bl.bag.LaundryBagDelivery;
import obvatia.bl.bag.LaundryBagDeliveryContents;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDLaundryBagDeliveryContents extends PersistenceDelegate<LaundryBagDeliveryContents> {
	
	@Autowired
	public PDLaundryBagDeliveryContents() {
		// The binding order in loadInfo and createOrStore is written against these exact texts, so
		// a change to one builder needs the matching change there.
		TABLE_FIELDS = getTableFieldsInfo();
    	CREATE = getSQLInsert();
    	STORE = getSQLUpdate();
    	REMOVE = getSQLDelete();
    	LOAD = getSQLSelectOneRecord();
    	LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

	@Override
	public ArrayList<LaundryBagDeliveryContents> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt =null;
		ResultSet rs = null;

		ArrayList<LaundryBagDeliveryContents> al = null;
		String sqlStatement;
		try {
			// The always-true 0 = 0 lets the criteria clause be appended with a plain AND without
			// checking whether the where already has a condition.
			sqlStatement = "select LBDC.LAUNDRYBAGDELIVERYCONTENTS_ID,\r\n" + 
					"       LBDC.LAUNDRYBAGDELIVERY_ID,\r\n" + 
					"       LBDC.PRODUCT_ID,\r\n" + 
					"       LBDC.SIZEDEFINITION_ID,\r\n" + 
					"       LBDC.FINISHINGMETHOD_ID,\r\n" + 
					"       LBDC.THEORETICALWEIGHT,\r\n" + 
					"       LBDC.SYSTEMUSER_ID,\r\n" + 
					"       LBDC.TIMESTAMP\r\n" + 
					"  from LAUNDRYBAGDELIVERYCONTENTS LBDC\r\n" + 
					" where 0 = 0\r\n";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				// Binding starts at parameter 1 because the base query has no placeholders of its
				// own; when getSQLWhere returns null nothing is bound.
				doBindVariables(1, stmt, sc);
			}

			rs = stmt.executeQuery();
			al = new ArrayList<LaundryBagDeliveryContents>();
			while (rs.next()) {
				int index = 1;
				LaundryBagDeliveryContents laundryBagDeliveryContents = new LaundryBagDeliveryContents();
				// Columns are read by position in select order, so reordering the select means
				// reordering these reads; related entities get only their ID here.
				laundryBagDeliveryContents.setID(rs.getLong(index++));
				laundryBagDeliveryContents.setLaundryBagDelivery(new LaundryBagDelivery(rs.getLong(index++)));
				laundryBagDeliveryContents.setProduct(new Product(rs.getLong(index++)));
				laundryBagDeliveryContents.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				laundryBagDeliveryContents.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				laundryBagDeliveryContents.setTheoreticalWeight(rs.getDouble(index++));
				laundryBagDeliveryContents.setSystemUserID(rs.getLong(index++));
				laundryBagDeliveryContents.setTimestamp(rs.getTimestamp(index));
				al.add(laundryBagDeliveryContents);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@Override
	public void loadInfo(PreparedStatement stmt, LaundryBagDeliveryContents laundryBagDeliveryContents) throws Exception {
		ResultSet rs = null;
		try {
			int index = 1;
			// The LOAD text has one placeholder, the contents ID, so the object must already carry
			// its ID.
			stmt.setLong(index, laundryBagDeliveryContents.getID());
			rs = stmt.executeQuery();			
			if (!rs.next()) {
				// A missing row is reported as an SQLException with vendor code 1403, the same
				// code store uses when an update touches no row.
				throw new SQLException("", "", 1403);
			}
			// Reading starts at column 2 because column 1 is the ID that was just bound and is
			// already on the object.
			index = 2;			
			laundryBagDeliveryContents.setLaundryBagDelivery(new LaundryBagDelivery(rs.getLong(index++)));
			laundryBagDeliveryContents.setProduct(new Product(rs.getLong(index++)));
			laundryBagDeliveryContents.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
			laundryBagDeliveryContents.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
			laundryBagDeliveryContents.setTheoreticalWeight(rs.getDouble(index++));
			laundryBagDeliveryContents.setSystemUserID(rs.getLong(index++));
			laundryBagDeliveryContents.setTimestamp(rs.getTimestamp(index));
		} finally {
			DbUtils.close(rs);
		}
	}	
	
	@Override
	public void loadDetails(LaundryBagDeliveryContents laundryBagDeliveryContents) throws ServerArchipelException {
		// Each reference holds only an ID after loadInfo or getCollection; these four lookups fill
		// in the full records, one load each.
		genericLoadInfo(laundryBagDeliveryContents.getLaundryBagDelivery());
		genericLoadInfo(laundryBagDeliveryContents.getProduct());
		genericLoadInfo(laundryBagDeliveryContents.getSizeDefinition());
		genericLoadInfo(laundryBagDeliveryContents.getFinishingMethod());		
	}	

	@Override
	public long create(PreparedStatement stmt, LaundryBagDeliveryContents laundryBagDeliveryContents, long sysUserID) throws Exception {
		return createOrStore(stmt, laundryBagDeliveryContents, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, LaundryBagDeliveryContents laundryBagDeliveryContents, long sysUserID) throws Exception {
		createOrStore(stmt, laundryBagDeliveryContents, sysUserID, false);
	}

	/**
	 * Create and store share the same seven values in the same order; only the ID moves, bound
	 * first for the insert and last for the update's where clause. Example: on create the delivery
	 * ID binds at 2 and the timestamp at 8; on store the delivery ID binds at 1, the timestamp at
	 * 7 and the contents ID at 8.
	 */
	public long createOrStore(PreparedStatement stmt, LaundryBagDeliveryContents laundryBagDeliveryContents, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		if (createOperation) {
			try {
				// The new key is written back onto the object, so after create the caller's object
				// carries its database ID; a failure is rethrown with the localized
				// msgFail_to_get_nextID message and the original cause.
				id = getTableNextID(Transaction.getConnection(), "LAUNDRYBAGDELIVERYCONTENTS");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
        	laundryBagDeliveryContents.setID(id);
        	stmt.setLong(index, laundryBagDeliveryContents.getID());
        	index++;
        }
		stmt.setLong(index++, laundryBagDeliveryContents.getLaundryBagDelivery().getID());
		stmt.setLong(index++, laundryBagDeliveryContents.getProduct().getID());
		stmt.setLong(index++, laundryBagDeliveryContents.getSizeDefinition().getID());
		stmt.setLong(index++, laundryBagDeliveryContents.getFinishingMethod().getID());
		stmt.setDouble(index++, laundryBagDeliveryContents.getTheoreticalWeight());
		stmt.setLong(index++, sysUserID);
    	// The row gets the current server time, not the object's own timestamp, and the object's
    	// timestamp is left unchanged.
    	stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        if (!createOperation) {
        	stmt.setLong(index, laundryBagDeliveryContents.getID());
        }
        int rows = stmt.executeUpdate();
        // Only store checks the row count: zero rows means no record with that ID, reported with
        // vendor code 1403; store discards the 0 returned here.
        if (!createOperation && rows == 0) {
        	throw new SQLException("", "", 1403);
        }
        return id;		
	}
	
	private static final String getTableFieldsInfo() {
		return "LAUNDRYBAGDELIVERYCONTENTS_ID, LAUNDRYBAGDELIVERY_ID, PRODUCT_ID, SIZEDEFINITION_ID,\r\n" + 
				"FINISHINGMETHOD_ID, THEORETICALWEIGHT, SYSTEMUSER_ID, TIMESTAMP";
	}	

	private static final String getSQLInsert() {
		// The count passed to getParams must stay equal to the eight listed columns and to the
		// eight values createOrStore binds on create.
		return "insert into LAUNDRYBAGDELIVERYCONTENTS (LAUNDRYBAGDELIVERYCONTENTS_ID, LAUNDRYBAGDELIVERY_ID, PRODUCT_ID, SIZEDEFINITION_ID, \r\n" +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFINISHINGMETHOD_ID, THEORETICALWEIGHT, SYSTEMUSER_ID, TIMESTAMP) \t\t" +
				"values ( " + getParams(8) + " )"; 
	}

	private static final String getSQLUpdate() {
		return "update LAUNDRYBAGDELIVERYCONTENTS\r\n" + 
				"   set LAUNDRYBAGDELIVERY_ID = ?,\r\n" + 
				"       PRODUCT_ID            = ?,\r\n" + 
				"       SIZEDEFINITION_ID     = ?,\r\n" + 
				"       FINISHINGMETHOD_ID    = ?,\r\n" + 
				"       THEORETICALWEIGHT     = ?,\r\n" + 
				"       SYSTEMUSER_ID         = ?,\r\n" + 
				"       TIMESTAMP             = ?\r\n" + 
				" where LAUNDRYBAGDELIVERYCONTENTS_ID = ?\r\n";
	}
	
	private static final String getSQLDelete() {
		return "delete from LAUNDRYBAGDELIVERYCONTENTS where LAUNDRYBAGDELIVERYCONTENTS_ID = ? ";
	}
	
	private static final String getSQLSelectOneRecord() {
		return "select LBDC.LAUNDRYBAGDELIVERYCONTENTS_ID,\r\n" + 
				"       LBDC.LAUNDRYBAGDELIVERY_ID,\r\n" + 
				"       LBDC.PRODUCT_ID,\r\n" + 
				"       LBDC.SIZEDEFINITION_ID,\r\n" + 
				"       LBDC.FINISHINGMETHOD_ID,\r\n" + 
				"       LBDC.THEORETICALWEIGHT,\r\n" + 
				"       LBDC.SYSTEMUSER_ID,\r\n" + 
				"       LBDC.TIMESTAMP\r\n" + 
				"  from LAUNDRYBAGDELIVERYCONTENTS LBDC\r\n" + 
				" where LBDC.LAUNDRYBAGDELIVERYCONTENTS_ID = ?\r\n";
	}
	
	private static final String getLockAndGetUpdateInfo() {
		// FOR UPDATE locks the row until the transaction ends while returning who last wrote it
		// and when.
		return "select SYSTEMUSER_ID, TIMESTAMP from LAUNDRYBAGDELIVERYCONTENTS where LAUNDRYBAGDELIVERYCONTENTS_ID = ? for update ";
	}
	
	@Override
	public String getDBColumnByProperty(String property) {
		// The getCollection query aliases the table as LBDC, so this property maps to the
		// alias-qualified column; other properties go to the base mapping, and a null property
		// throws NullPointerException here.
		if(property.equals("LAUNDRYBAGDELIVERY_ID")) {
			return "LBDC.LAUNDRYBAGDELIVERY_ID";
		}
		return super.getDBColumnByProperty(property);
	}
}
