/*
 * Stores the special-charge percentage applied for a customer and lists the records that no
 * invoice has taken up yet. The constructor fills the inherited SQL strings, including a delete by
 * ID and a select that locks the row. create and store share createOrStore, whose binding order
 * must follow the column lists in getSQLInsert and getSQLUpdate. getLinesToInvoice reads
 * uninvoiced rows for one customer into LastSpecialChargePercUsed objects. The percentage travels
 * in the entity's price field in both directions.
 */
package obvatia.dal.price;

import obvatia.bl.price.AbstractLastPriceUsed;
import obvatia.bl.price.LastSpecialChargePercUsed;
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
public class PDLastSpecialChargePercUsed extends PDAbstractLastPriceUsed<LastSpecialChargePercUsed>{
    public PDLastSpecialChargePercUsed() {
    	CREATE = getSQLInsert();
    	STORE = getSQLUpdate();
    	REMOVE = " delete from LASTSPECIALCHARGEPERCUSED where LASTSPECIALCHARGEPERCUSED_ID = ? ";
    	LOAD = getSQLSelectOneRecord();
    	// FOR UPDATE holds the row lock while the user and timestamp written by createOrStore are
    	// read.
    	LOCK_AND_GET_UPD_INFO = " select SYSTEMUSER_ID, TIMESTAMP from LASTSPECIALCHARGEPERCUSED where LASTSPECIALCHARGEPERCUSED_ID = ? for update ";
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
    	// Returned empty when no uninvoiced row exists for the customer.
    	ArrayList<AbstractLastPriceUsed> al = new ArrayList<AbstractLastPriceUsed>();
    	try {
	    	// INVOICEHEADER_ID is null marks rows not yet invoiced. The reads below go by
	    	// position, so keep this column order aligned with them.
	    	sqlStatement = "select LASTSPECIALCHARGEPERCUSED_ID, PERCENTAGE, GENERALPRICELIST_ID, PRICELISTTYPE, SPECIALCHARGE_ID, CREATIONINVOICEHEADER_ID\n" +
	    			"from LASTSPECIALCHARGEPERCUSED\n" +
	    			"where CUSTOMER_LINK_ID = ?  and INVOICEHEADER_ID is null\n";
	    	stmt	= conn.prepareStatement(sqlStatement);
	    	int idx = 1;
	    	stmt.setLong(idx++, customerId);
	    	rs = stmt.executeQuery();
	    	LastSpecialChargePercUsed lastPriceUsed;
	    	while (rs.next()) {
	    		idx=1;
	    		lastPriceUsed = new LastSpecialChargePercUsed();
	    		lastPriceUsed.setID(rs.getLong(idx++));
	    		// PERCENTAGE is the second column and is stored through setPrice, since the entity
	    		// carries it in its price field.
	    		lastPriceUsed.setPrice(rs.getDouble(idx++));
	    		lastPriceUsed.setGeneralPriceListId(rs.getLong(idx++));
	    		// This must directly follow the GENERALPRICELIST_ID read, because wasNull reports
	    		// on the last column read. A NULL there is turned into -1.
	    		if (rs.wasNull()) {
	    			lastPriceUsed.setGeneralPriceListId(-1);
	    		}
	    		lastPriceUsed.setPriceListType(rs.getInt(idx++));
	    		lastPriceUsed.setSpecialChargeId(rs.getLong(idx++));
	    		lastPriceUsed.setCreationInvoiceHeaderId(rs.getLong(idx));
	    		// The header is null by the WHERE clause, and the customer id comes from the
	    		// argument rather than the row.
	    		lastPriceUsed.setInvoiceHeader(null);
	    		lastPriceUsed.setCustomerLinkId(customerId);
	    		lastPriceUsed.setDbFlag('X');
	    		al.add(lastPriceUsed);
	    	}
    	} catch (SQLException e) {
       		ExceptionHandlerServer.handle(e);
    	} finally {
	    	// Closes only the result set and statement; the connection from Transaction is left
	    	// open.
	    	DbUtils.close(rs, stmt);
    	}
    	return al;
    }
  
    
    
    
    
    
    
    
	@Override
	public void loadInfo(PreparedStatement stmt, LastSpecialChargePercUsed lastSpecialChargePercUsed) throws SQLException {
		throw new SQLException("LASTSPECIALCHARGEPERCUSED.loadInfo not implemented!", "", 1403);
	}


    /**
     * On create, the fresh ID is bound at index 1 and the nine data columns at 2..10. On store,
     * the nine columns take 1..9 and the ID takes 10 for the WHERE. It returns the new ID on
     * create and 0 on store.
     */
    private long createOrStore(PreparedStatement stmt, LastSpecialChargePercUsed lastSpecialChargePercUsed, long sysUserID, boolean createOperation) throws SQLException {
    	long id = 0;
    	int index = 1;
    	int rows;
    	
		if (createOperation) {
			try {
				// The entity receives its ID before the insert runs, so it keeps that ID even when
				// executeUpdate fails.
				id = getTableNextID("LASTSPECIALCHARGEPERCUSED");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			lastSpecialChargePercUsed.setID(id);
			stmt.setLong(index++, lastSpecialChargePercUsed.getID());
		}
		stmt.setLong(index++, lastSpecialChargePercUsed.getCustomerLinkId());
		stmt.setLong(index++, lastSpecialChargePercUsed.getSpecialChargeId());
		// getPrice holds the percentage; it fills the PERCENTAGE column.
		stmt.setDouble(index++, lastSpecialChargePercUsed.getPrice());
		
		// questo puo' essere null
		if (lastSpecialChargePercUsed.getGeneralPriceListId() == -1) {
			stmt.setString(index++, null);
		} else {
			stmt.setLong(index++, lastSpecialChargePercUsed.getGeneralPriceListId());
		}
		stmt.setInt(index++, lastSpecialChargePercUsed.getPriceListType());

    	// can be null
    	if (lastSpecialChargePercUsed.getInvoiceHeader() == null) { 
    		stmt.setNull(index++, Types.NUMERIC);
    	} else {
    		stmt.setLong(index++, lastSpecialChargePercUsed.getInvoiceHeader().getID());
    	}
    	stmt.setLong(index++, lastSpecialChargePercUsed.getCreationInvoiceHeaderId());
		stmt.setLong(index++,sysUserID);
		// The timestamp is the local clock at the moment of binding.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation)
			stmt.setLong(index, lastSpecialChargePercUsed.getID());
		
		rows = stmt.executeUpdate();
		
		// Zero rows touched by an update raise a SQLException with vendor code 1403 instead of
		// being ignored.
		if (!createOperation && rows == 0) { //concurrent error
			throw new SQLException("", "", 1403);
		}
		return (id);
    }

	@Override
	public long create(PreparedStatement stmt, LastSpecialChargePercUsed lastSpecialChargePercUsed, long sysUserID) throws SQLException {
		return createOrStore(stmt, lastSpecialChargePercUsed, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, LastSpecialChargePercUsed lastSpecialChargePercUsed, long sysUserID) throws SQLException {
		createOrStore(stmt, lastSpecialChargePercUsed, sysUserID, false);
	}

	private static String getSQLSelectOneRecord() {
    	return " select LASTSPECIALCHARGEPERCUSED_ID, CUSTOMER_LINK_ID, SPECIALCHARGE_ID, PERCENTAGE, GENERALPRICELIST_ID, PRICELISTTYPE, INVOICEHEADER_ID, CREATIONINVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP " +
				" from LASTSPECIALCHARGEPERCUSED " +
				" where LASTSPECIALCHARGEPERCUSED_ID = ? ";
	}

	/**
	 * The column order here sets the binding order in the create branch of createOrStore.
	 */
	private static String getSQLInsert() {
		
		return " insert into LASTSPECIALCHARGEPERCUSED " +
				" (LASTSPECIALCHARGEPERCUSED_ID, CUSTOMER_LINK_ID, SPECIALCHARGE_ID, PERCENTAGE, GENERALPRICELIST_ID, PRICELISTTYPE, INVOICEHEADER_ID, CREATIONINVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP ) " +
				" values ( " + getParams(10) + " )";

	}

	/**
	 * The SET columns follow createOrStore without the leading ID, and the ID is bound last for
	 * the WHERE.
	 */
	private static String getSQLUpdate() {
		
		return " update LASTSPECIALCHARGEPERCUSED " +
				" set CUSTOMER_LINK_ID = ?, SPECIALCHARGE_ID = ?, PERCENTAGE = ?, GENERALPRICELIST_ID = ?, PRICELISTTYPE = ?, INVOICEHEADER_ID = ?, CREATIONINVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				" where LASTSPECIALCHARGEPERCUSED_ID = ?";
	}   
}
