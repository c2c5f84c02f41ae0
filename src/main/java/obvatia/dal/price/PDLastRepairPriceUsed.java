/*
 * Persists the repair price used for a customer and reads back the records that are not yet tied
 * to an invoice. The constructor fills the inherited SQL strings for insert, update, delete,
 * single-row select and a locking select. create and store both route through createOrStore, which
 * binds parameters in the exact column order of those strings. getLinesToInvoice runs its own
 * query on the connection from Transaction and builds one LastRepairPriceUsed per row. A missing
 * general price list is NULL in the table and -1 in the object.
 */
package obvatia.dal.price;

import obvatia.bl.price.AbstractLastPriceUsed;
import obvatia.bl.price.LastRepairPriceUsed;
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
public class PDLastRepairPriceUsed extends PDAbstractLastPriceUsed<LastRepairPriceUsed> {

        public PDLastRepairPriceUsed() {
    	CREATE = getSQLInsert();
    	STORE = getSQLUpdate();
    	REMOVE = "delete from LASTREPAIRPRICEUSED where LASTREPAIRPRICEUSED_ID = ? ";
    	LOAD = getSQLSelectOneRecord();
    	// FOR UPDATE locks the row while reading the user and timestamp that createOrStore writes
    	// on every insert or update.
    	LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LASTREPAIRPRICEUSED where LASTREPAIRPRICEUSED_ID = ? for update ";
    }

    @Override
    public void loadInfo(PreparedStatement stmt, LastRepairPriceUsed lastRepairPriceUsed) throws SQLException {
    	throw new SQLException("LASTREPAIRPRICEUSED.loadInfo not implemented!", "", 1403);
    	
    }

    /**
     * One binding sequence serves both SQL strings. On create, the new ID goes at index 1 and the
     * nine data columns at 2..10. On store, the same nine go at 1..9 and the ID at 10 for the
     * WHERE clause. It returns the new ID on create and 0 on store.
     */
    private long createOrStore(PreparedStatement stmt, LastRepairPriceUsed lastRepairPriceUsed, long sysUserID, boolean createOperation) throws SQLException {
    	long id = 0; 
    	int index = 1; 
    	int rows; 
	if (createOperation) {  
		try {
			// The ID is set on the entity before the insert runs, so the entity keeps it even if
			// executeUpdate then fails.
			id = getTableNextID("LASTREPAIRPRICEUSED");
		} catch (Exception ex) {
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
		}
		lastRepairPriceUsed.setID(id);
		stmt.setLong(index++, lastRepairPriceUsed.getID());
	}
	stmt.setLong(index++, lastRepairPriceUsed.getCustomerLinkId());
	stmt.setLong(index++, lastRepairPriceUsed.getRepairTypeId());
	stmt.setDouble(index++, lastRepairPriceUsed.getPrice());
	
	// eventually can be null.
	if (lastRepairPriceUsed.getGeneralPriceListId() <=0) {
		stmt.setNull(index++, Types.NUMERIC);
	} else {
		stmt.setLong(index++, lastRepairPriceUsed.getGeneralPriceListId());
	}
	
	stmt.setInt(index++, lastRepairPriceUsed.getPriceListType());
	
	// eventually can be null.
	if (lastRepairPriceUsed.getInvoiceHeader() == null) {
		stmt.setNull(index++, Types.NUMERIC);
	} else {
		stmt.setLong(index++, lastRepairPriceUsed.getInvoiceHeader().getID());
	}
	stmt.setLong(index++, lastRepairPriceUsed.getCreationInvoiceHeaderId());
	stmt.setLong(index++, sysUserID);
	// The stamp is the server's local clock at bind time.
	stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
	
	if (!createOperation) {
	    stmt.setLong(index, lastRepairPriceUsed.getID());
	}
	rows = stmt.executeUpdate();

	// An update that matches no row is not allowed to pass silently; it raises a SQLException with
	// an empty message and vendor code 1403.
	if (!createOperation && rows == 0) {
	    // Concurrent error
	    throw new SQLException("", "", 1403);
	}
	return id;
    }
    /**
     * 
     * @param customerId id dello stakeholder cliente per il quale estrarre i last unsed prices
     * @return
     * @throws ServerArchipelException
     */
    public List<AbstractLastPriceUsed> getLinesToInvoice(long customerId)  throws ServerArchipelException  {
    	Connection conn = Transaction.getConnection();
    	PreparedStatement stmt	= null;
    	ResultSet rs		= null;
    	String    sqlStatement	= null;
    	
    	
    	// Stays empty when the customer has no uninvoiced rows.
    	ArrayList<AbstractLastPriceUsed> al = new ArrayList<AbstractLastPriceUsed>();
    	try {
	    	// Only rows without an invoice header are picked. Columns are read by position below,
	    	// so this select order must match those reads.
	    	sqlStatement = "select LASTREPAIRPRICEUSED_ID, PRICE, GENERALPRICELIST_ID, PRICELISTTYPE, REPAIRTYPE_ID, CREATIONINVOICEHEADER_ID \n" +    	
 	    			"from LASTREPAIRPRICEUSED \n" +
 	    			"where CUSTOMER_LINK_ID = ? and INVOICEHEADER_ID is null";
	    	stmt	= conn.prepareStatement(sqlStatement);
	    	int idx = 1;
	    	stmt.setLong(idx++, customerId);
	    	rs = stmt.executeQuery();
	    	LastRepairPriceUsed lastPriceUsed;
	    	while (rs.next()) {
	    		idx=1;
	    		lastPriceUsed = new LastRepairPriceUsed();
	    		lastPriceUsed.setID(rs.getLong(idx++));
	    		lastPriceUsed.setPrice(rs.getDouble(idx++));
	    		lastPriceUsed.setGeneralPriceListId(rs.getLong(idx++));
	    		// wasNull refers to the column just read, so this check must directly follow the
	    		// GENERALPRICELIST_ID read. A NULL becomes -1 because getLong returns 0 for it.
	    		if (rs.wasNull()) {
	    			lastPriceUsed.setGeneralPriceListId(-1);
	    		}
	    		lastPriceUsed.setPriceListType(rs.getInt(idx++));
	    		lastPriceUsed.setRepairTypeId(rs.getLong(idx++));
	    		lastPriceUsed.setCreationInvoiceHeaderId(rs.getLong(idx));
	    		
	    		// The customer comes from the argument and the header is null by the WHERE clause,
	    		// so neither needs to be selected.
	    		lastPriceUsed.setCustomerLinkId(customerId);
	    		lastPriceUsed.setInvoiceHeader(null);
	    		lastPriceUsed.setDbFlag('X');
	    		al.add(lastPriceUsed);
	    	}
    	} catch (SQLException e) {
       		ExceptionHandlerServer.handle(e);
    	} finally {
	    	// Only the result set and statement are closed here; the connection from Transaction
	    	// stays open.
	    	DbUtils.close(rs, stmt);
    	}
    	return al;
    }

	@Override
	public long create(PreparedStatement stmt, LastRepairPriceUsed lastRepairPriceUsed, long sysUserID) throws SQLException {
		return createOrStore(stmt, lastRepairPriceUsed, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, LastRepairPriceUsed lastRepairPriceUsed, long sysUserID) throws SQLException {
		createOrStore(stmt, lastRepairPriceUsed, sysUserID, false);
	}
	private static String getSQLSelectOneRecord() {
    	return " select LASTREPAIRPRICEUSED_ID, CUSTOMER_LINK_ID, REPAIRTYPE_ID, PRICE, GENERALPRICELIST_ID, PRICELISTTYPE, INVOICEHEADER_ID, CREATIONINVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP " +
    			" from LASTREPAIRPRICEUSED " +
    			" where LASTREPAIRPRICEUSED_ID = ? ";
    }
    

	/**
	 * This column order fixes the bind order in the create branch of createOrStore.
	 */
	private static String getSQLInsert() {
		return " insert into LASTREPAIRPRICEUSED " +
				" (LASTREPAIRPRICEUSED_ID, CUSTOMER_LINK_ID, REPAIRTYPE_ID, PRICE, GENERALPRICELIST_ID, PRICELISTTYPE, INVOICEHEADER_ID, CREATIONINVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP ) " +
				" values ( " + getParams(10) + " )";
	}

	/**
	 * The SET order matches createOrStore without the leading ID, and the ID is bound last for the
	 * WHERE.
	 */
	private static String getSQLUpdate() {
    	return " update LASTREPAIRPRICEUSED "+
    			" set CUSTOMER_LINK_ID = ?, REPAIRTYPE_ID = ?, PRICE = ?, GENERALPRICELIST_ID = ?, PRICELISTTYPE = ?, INVOICEHEADER_ID = ?, CREATIONINVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
    			" where LASTREPAIRPRICEUSED_ID = ?";
    }

	
}
