/*
 * Saves the special-charge price applied for a customer and lists the records still waiting for an
 * invoice. The constructor fills the inherited SQL strings for insert, update, delete by ID,
 * single-row load and a locking select. create and store delegate to createOrStore, which binds
 * values in the order fixed by getSQLInsert and getSQLUpdate. getLinesToInvoice builds one
 * LastSpecialChargePriceUsed per uninvoiced row of the given customer, turning a NULL general
 * price list into -1.
 */
package obvatia.dal.price;

import obvatia.bl.price.AbstractLastPriceUsed;
import obvatia.bl.price.LastSpecialChargePriceUsed;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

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

@Repository
public class PDLastSpecialChargePriceUsed extends PDAbstractLastPriceUsed<LastSpecialChargePriceUsed>{
    public PDLastSpecialChargePriceUsed() {
    	CREATE = getSQLInsert();
    	STORE  = getSQLUpdate();
    	REMOVE = " delete from LASTSPECIALCHARGEPRICEUSED where LASTSPECIALCHARGEPRICEUSED_ID = ? ";
    	LOAD = getSQLSelectOneRecord();
    	// FOR UPDATE keeps the row locked while the stored user and timestamp are read.
    	LOCK_AND_GET_UPD_INFO = " select SYSTEMUSER_ID, TIMESTAMP from LASTSPECIALCHARGEPRICEUSED where LASTSPECIALCHARGEPRICEUSED_ID = ? for update ";
    }

    /**
     * 
     * @param customerId id dello stakeholder cliente per il quale estrarre i last unsed prices
     * @return
     * @throws ServerArchipelException
     */
    public List<AbstractLastPriceUsed> getLinesToInvoice(long customerId) throws ServerArchipelException {
    	Connection conn = Transaction.getConnection();
    	PreparedStatement stmt	= null;
    	ResultSet rs			= null;
    	String    sqlStatement	= null;
    	// Comes back empty when the customer has no uninvoiced rows.
    	ArrayList<AbstractLastPriceUsed> al = new ArrayList<AbstractLastPriceUsed>();
    	try {
	    	// A null INVOICEHEADER_ID selects rows not yet invoiced. The fields are read by
	    	// position below, so this column order must stay in step with them.
	    	sqlStatement = " select LASTSPECIALCHARGEPRICEUSED_ID, PRICE, GENERALPRICELIST_ID, PRICELISTTYPE, SPECIALCHARGE_ID, CREATIONINVOICEHEADER_ID \n\r" +
	    			" from LASTSPECIALCHARGEPRICEUSED \n\r" +
	    			" where CUSTOMER_LINK_ID = ?  and INVOICEHEADER_ID is null ";
	    	stmt	= conn.prepareStatement(sqlStatement);
	    	int idx = 1;
	    	stmt.setLong(idx++, customerId);
	    	rs = stmt.executeQuery();
	    	LastSpecialChargePriceUsed lastPriceUsed;
	    	while (rs.next()) {
	    		idx=1;
	    		lastPriceUsed = new LastSpecialChargePriceUsed();
	    		lastPriceUsed.setID(rs.getLong(idx++));
	    		lastPriceUsed.setPrice(rs.getDouble(idx++));
	    		lastPriceUsed.setGeneralPriceListId(rs.getLong(idx++));
	    		// wasNull tests the most recent read, so it has to come right after the
	    		// GENERALPRICELIST_ID read. A NULL is turned into -1.
	    		if (rs.wasNull()) {
	    			lastPriceUsed.setGeneralPriceListId(-1);
	    		}
	    		lastPriceUsed.setPriceListType(rs.getInt(idx++));
	    		lastPriceUsed.setSpecialChargeId(rs.getLong(idx++));
	    		lastPriceUsed.setCreationInvoiceHeaderId(rs.getLong(idx));
	    		// The WHERE clause guarantees no header, and the customer id comes from the
	    		// argument rather than the row.
	    		lastPriceUsed.setInvoiceHeader(null);
	    		lastPriceUsed.setCustomerLinkId(customerId);
	    		lastPriceUsed.setDbFlag('X');
	    		al.add(lastPriceUsed);
	    	}
    	} catch (SQLException e) {
       		ExceptionHandlerServer.handle(e);
    	} finally {
	    	// Closes the result set and statement only; the connection from Transaction is not
	    	// closed here.
	    	DbUtils.close(rs, stmt);
    	}
    	return al;
    }
    @Override
	public void loadInfo(PreparedStatement stmt, LastSpecialChargePriceUsed entity) throws SQLException {
		throw new SQLException("LASTSPECIALCHARGEPRICEUSED.loadInfo not implemented!", "", 1403);
	}

    /**
     * For create, the new ID is bound at index 1 and the nine data columns at 2..10. For store,
     * the nine columns use 1..9 and the ID sits at 10 in the WHERE. The result is the new ID on
     * create and 0 on store.
     */
    private long createOrStore(PreparedStatement stmt, LastSpecialChargePriceUsed entity, long sysUserID, boolean createOperation) throws SQLException {
    	long id = 0;
    	int index = 1;
    	int rows;
	
		if (createOperation) {
			try {
				// The entity gets its ID before the insert runs, so it still holds it if
				// executeUpdate throws.
				id = getTableNextID("LASTSPECIALCHARGEPRICEUSED");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			entity.setID(id);
			stmt.setLong(index++, entity.getID());
		}
		stmt.setLong(index++, entity.getCustomerLinkId());
		stmt.setLong(index++, entity.getSpecialChargeId());
		stmt.setDouble(index++, entity.getPrice());
		
		// questo puo' essere null
		if (entity.getGeneralPriceListId() == -1) {
			stmt.setString(index++, null);
		} else {
			stmt.setLong(index++, entity.getGeneralPriceListId());
		}
		stmt.setInt(index++, entity.getPriceListType());

    	// this can be null
    	if (entity.getInvoiceHeader() == null) { 
    		stmt.setNull(index++, Types.NUMERIC);
    	} else {
    		stmt.setLong(index++, entity.getInvoiceHeader().getID());
    	}
    	stmt.setLong(index++, entity.getCreationInvoiceHeaderId());
		stmt.setLong(index++,sysUserID);
		// The timestamp comes from the local clock when the parameters are bound.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation)
			stmt.setLong(index, entity.getID());
		
		rows = stmt.executeUpdate();
		
		// An update that touched no row becomes a SQLException with vendor code 1403 instead of
		// passing unnoticed.
		if (!createOperation && rows == 0) { //concurrent error
			throw new SQLException("", "", 1403);
		}
		return (id);
    }

	@Override
	public long create(PreparedStatement stmt, LastSpecialChargePriceUsed entity, long sysUserID) throws SQLException {
		return createOrStore(stmt, entity, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, LastSpecialChargePriceUsed entity, long sysUserID) throws SQLException {
		createOrStore(stmt, entity, sysUserID, false);
	}

	private static String getSQLSelectOneRecord() {
    	return " select LASTSPECIALCHARGEPRICEUSED_ID, CUSTOMER_LINK_ID, SPECIALCHARGE_ID, PRICE, GENERALPRICELIST_ID, PRICELISTTYPE, INVOICEHEADER_ID, CREATIONINVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP " +
				" from LASTSPECIALCHARGEPRICEUSED " +
				" where LASTSPECIALCHARGEPRICEUSED_ID = ? ";
	}

	/**
	 * This column order dictates the binding order in the create branch of createOrStore.
	 */
	private static String getSQLInsert() {
		
		return " insert into LASTSPECIALCHARGEPRICEUSED " +
				" (LASTSPECIALCHARGEPRICEUSED_ID, CUSTOMER_LINK_ID, SPECIALCHARGE_ID, PRICE, GENERALPRICELIST_ID, PRICELISTTYPE, INVOICEHEADER_ID, CREATIONINVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP ) " +
				" values ( " + getParams(10) + " )";

	}

	/**
	 * The SET list follows createOrStore without the leading ID, and the ID goes last into the
	 * WHERE.
	 */
	private static String getSQLUpdate() {
		
		return " update LASTSPECIALCHARGEPRICEUSED " +
				" set CUSTOMER_LINK_ID = ?, SPECIALCHARGE_ID = ?, PRICE = ?, GENERALPRICELIST_ID = ?, PRICELISTTYPE = ?, INVOICEHEADER_ID = ?, CREATIONINVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				" where LASTSPECIALCHARGEPRICEUSED_ID = ?";
	}   
}
