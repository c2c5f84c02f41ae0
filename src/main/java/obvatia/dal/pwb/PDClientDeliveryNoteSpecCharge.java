/*
 * Maps rows of CLIENTDELIVERYNOTESPECCHARGE, the special charges attached to a client delivery
 * note, to and from ClientDeliveryNoteSpecCharge objects through JDBC. Every method takes its
 * connection from Transaction.getConnection, so commit and rollback belong to the caller's
 * transaction, and caught exceptions go to ExceptionHandlerServer. Reads go through
 * getFieldsFromRS, which expects a fixed nine-column order that the select statements must follow.
 * Writes go through createOrStore, whose bind order must match the insert and update strings
 * handed to PDPOChild by the constructor. For invoicing, getLinesToInvoice selects the charges due
 * on a customer's delivery notes in a date range, and setLinesToInvoiced later writes back each
 * charge's invoice line and price.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientDeliveryNoteSpecCharge extends PDPOChild<ClientDeliveryNoteSpecCharge> {
	/**
	 * The insert, update and delete SQL passed here are run by the parent with statements filled
	 * by create and store, so their placeholder order must stay in step with createOrStore.
	 */
	public PDClientDeliveryNoteSpecCharge() {
		super (getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	/**
	 * Reads the first nine columns in the order of getSQLSelectOneRecord and getSQLSelectAll. It
	 * returns the next unread column index, 10, so callers can read any joined columns that
	 * follow.
	 */
	private int getFieldsFromRS (ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge, ResultSet rs) 	throws SQLException {
		//Here the code for retrieving the necessary resultset's field has been
		//delegated. This is done in order to reduce duplicated code
		int index = 1;
		clientdeliverynotespeccharge.setID(rs.getLong(index++));
		clientdeliverynotespeccharge.setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(index++)));
		// The three nullable columns are checked with wasNull after reading, because getLong and
		// getDouble return 0 for SQL NULL. That keeps a missing special charge, delivery-note
		// price or invoice line as null instead of an object with ID 0 or a price of 0.
		long id = rs.getLong(index++);
		if (rs.wasNull())
			clientdeliverynotespeccharge.setSpecialCharge(null);
		else
			clientdeliverynotespeccharge.setSpecialCharge(new SpecialCharge (id));
		clientdeliverynotespeccharge.setQuantity(rs.getInt(index++));
		clientdeliverynotespeccharge.setPrice(rs.getDouble(index++));
		double priceOnDelNote = rs.getDouble(index++);
		if (rs.wasNull())
			clientdeliverynotespeccharge.setPriceOnDelNote (null);
		else
			clientdeliverynotespeccharge.setPriceOnDelNote (priceOnDelNote);
		id = rs.getLong(index++);
		if (rs.wasNull())
			clientdeliverynotespeccharge.setInvoiceLine (null);
		else
			clientdeliverynotespeccharge.setInvoiceLine(new InvoiceLineProduct(id));
		clientdeliverynotespeccharge.setSystemUserID(rs.getLong(index++));
		clientdeliverynotespeccharge.setTimestamp(rs.getTimestamp(index++));
		return index;
	} 
	/**
	 * Returns every charge of one delivery note. Invoice header ID, line number, invoice number
	 * and date come from the outer join and are read only when the row has an invoice line.
	 */
	@Override
	public ArrayList<ClientDeliveryNoteSpecCharge> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<ClientDeliveryNoteSpecCharge> al = null;
		try {
			String loadAll = getSQLSelectAll();
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			// One shared ClientDeliveryNote holding only the parent ID replaces the ID-only note
			// built by getFieldsFromRS, so all loaded charges point to the same instance.
			ClientDeliveryNote cdn = new ClientDeliveryNote (parentID);
			long id = -1;
			int index = 1;
			al = new ArrayList<ClientDeliveryNoteSpecCharge>();
			while (rs.next()) {
				ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = new ClientDeliveryNoteSpecCharge();
				index = getFieldsFromRS(clientdeliverynotespeccharge, rs);
				if (clientdeliverynotespeccharge.getSpecialCharge() != null)
					genericLoadInfo(clientdeliverynotespeccharge.getSpecialCharge());
				if (clientdeliverynotespeccharge.getInvoiceLine() != null) {
					// Columns 10 to 13 follow the nine base columns; index is 10 here because
					// getFieldsFromRS returned it.
					clientdeliverynotespeccharge.getInvoiceLine().setInvoiceHeader(new InvoiceHeader(rs.getLong(index++)));
					clientdeliverynotespeccharge.getInvoiceLine().setLineNumber(rs.getInt(index++));
					clientdeliverynotespeccharge.getInvoiceLine().getInvoiceHeader().setInvoiceNumber(rs.getLong(index++));
					clientdeliverynotespeccharge.getInvoiceLine().getInvoiceHeader().setInvoiceDate(rs.getDate(index++));
				}
				clientdeliverynotespeccharge.setClientDeliveryNote(cdn);
				al.add(clientdeliverynotespeccharge);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}
	@Override
	public void load(ClientDeliveryNoteSpecCharge po) throws ServerArchipelException {
		int index = 1;
		ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = po;
		Connection con = Transaction.getConnection();
		long sysUserID = getSysUserID();
		PreparedStatement stmt =null;
		ResultSet rs = null;
		
		try {
			String sqlStatement;
			sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientdeliverynotespeccharge.getID());
			index++;
			rs = stmt.executeQuery();
			if (rs.next()) {
				getFieldsFromRS(clientdeliverynotespeccharge, rs);
			}
			else
			{
				// No row for the ID raises an SQLException with vendor code 1403, which the catch
				// below hands to ExceptionHandlerServer.
				throw new SQLException("", "", 1403);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		
	}
	/**
	 * Shared body of create and store. For an insert the new ID takes placeholder 1 and the fields
	 * start at 2, ending with the timestamp at 9. For an update the fields start at 1, the
	 * timestamp lands at 8 and the row ID is bound last at 9 for the where clause. Returns the new
	 * ID on create and 0 on store.
	 */
	private long createOrStore (PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException
	{
		long id = 0;
		ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = (ClientDeliveryNoteSpecCharge)po;
		int index = 1;
		if (createOperation)
		{
			try
			{
				// The ID is fetched from the parent's getTableNextID and written into the object
				// before binding, so the caller's object carries its database key once the insert
				// succeeds.
				id = this.getTableNextID(Transaction.getConnection(), "CLIENTDELNOTESPECCHARGE");
			}
			catch (Exception ex)
			{
				throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			clientdeliverynotespeccharge.setID(id);
			stmt.setLong(1, clientdeliverynotespeccharge.getID());
			index++;
		}
		
			// The parent ID from the caller is written to CLIENTDELIVERINOTE_ID, not the ID of the
			// object's own ClientDeliveryNote.
			stmt.setLong(index++, parentID);
			if (clientdeliverynotespeccharge.getSpecialCharge()==null)
				stmt.setNull(index, java.sql.Types.NUMERIC);
			else
				stmt.setLong(index, clientdeliverynotespeccharge.getSpecialCharge().getID());
			index++;
			stmt.setInt(index++, clientdeliverynotespeccharge.getQuantity());
			stmt.setDouble(index++, clientdeliverynotespeccharge.getPrice());
			if (clientdeliverynotespeccharge.getPriceOnDelNote() == null)
				stmt.setNull(index, java.sql.Types.NUMERIC);
			else
				stmt.setDouble(index, clientdeliverynotespeccharge.getPriceOnDelNote().doubleValue());
			index++;
			
			if (clientdeliverynotespeccharge.getInvoiceLine()==null)
				stmt.setNull(index, java.sql.Types.NUMERIC);
			else
				stmt.setLong(index, clientdeliverynotespeccharge.getInvoiceLine().getID());
			index++;
			stmt.setLong(index++, sysUserID);
			// Each insert or update writes the current server time as the row timestamp, with the
			// given system user.
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			
			if (!createOperation)
				stmt.setLong(index++, po.getID());

			int rows = stmt.executeUpdate();
			// On create any executeUpdate result passes. On store, an update that matched no row
			// throws an SQLException with vendor code 1403.
			if (createOperation || rows > 0)
			{
				;
			}
			else
			{
				throw new SQLException("", "", 1403);
			}
		
		return id;
	}
	@Override
	public long create(PreparedStatement stmt, long parentID, ClientDeliveryNoteSpecCharge po, long sysUserID) throws SQLException
	{
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}
	@Override
	public void store(PreparedStatement stmt, long parentID, ClientDeliveryNoteSpecCharge po, long sysUserID) throws SQLException
	{
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	@Override
	public long getParentID(PersistentObject po) {
		ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = (ClientDeliveryNoteSpecCharge) po;
		if (clientdeliverynotespeccharge.getClientDeliveryNote() == null)
			return -1;
		else 
			return clientdeliverynotespeccharge.getClientDeliveryNote().getID();
	} 
	private static String getSQLSelectAll()
	{
		// The inner join of INVOICELINE to INVOICEHEADER is nested inside the left outer join. A
		// charge without an invoice line, or whose line has no header, still comes back, with
		// nulls in the last four columns.
		return "select cdnsc.CLIENTDELNOTESPECCHARGE_ID, cdnsc.CLIENTDELIVERINOTE_ID, cdnsc.SPECIALCHARGE_ID,  cdnsc.QUANTITY, cdnsc.PRICE, cdnsc.PRICEONDELNOTE, cdnsc.INVOICELINE_ID, cdnsc.SYSTEMUSER_ID,  cdnsc.TIMESTAMP, il.INVOICEHEADER_ID, il.LINENUMBER, ih.INVOICENUMBER, ih.INVOICEDATE from CLIENTDELIVERYNOTESPECCHARGE cdnsc " + 
				"          left outer join INVOICELINE il join INVOICEHEADER ih " + 
				"                     on il.INVOICEheader_id = ih.INVOICEHEADER_ID " + 
				"          on cdnsc.INVOICELINE_ID = il.INVOICELINE_ID where cdnsc.CLIENTDELIVERINOTE_ID = ? " ;
	}
	
	private static String getSQLSelectOneRecord()
	{
		return "select CLIENTDELNOTESPECCHARGE_ID, CLIENTDELIVERINOTE_ID, SPECIALCHARGE_ID,  QUANTITY, PRICE, PRICEONDELNOTE, INVOICELINE_ID, SYSTEMUSER_ID,  TIMESTAMP from CLIENTDELIVERYNOTESPECCHARGE  where CLIENTDELNOTESPECCHARGE_ID = ? " ;
	}
	private static String getSQLInsert()
	{
		return "insert into CLIENTDELIVERYNOTESPECCHARGE " +
			"(CLIENTDELNOTESPECCHARGE_ID,  CLIENTDELIVERINOTE_ID, SPECIALCHARGE_ID, QUANTITY, PRICE, PRICEONDELNOTE,  INVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP ) " +
			"values ( " +  getParams(9) +" )";
	}
	private static String getSQLUpdate()
	{
		return "update CLIENTDELIVERYNOTESPECCHARGE set " +
			"CLIENTDELIVERINOTE_ID = ?, SPECIALCHARGE_ID = ?, QUANTITY = ?, PRICE = ?, " +
			"PRICEONDELNOTE = ?, INVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
			" where CLIENTDELNOTESPECCHARGE_ID = ? " ;
	}
	private static String getSQLDelete()
	{
		return "delete from CLIENTDELIVERYNOTESPECCHARGE where CLIENTDELNOTESPECCHARGE_ID = ? ";
	}
	
	
	/**
	 * Selects the last writer and timestamp of one row and locks it with FOR UPDATE until the
	 * current transaction ends.
	 */
	private static String getLockAndGetUpdateInfo()
	{
		return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTESPECCHARGE " +
			"where CLIENTDELNOTESPECCHARGE_ID = ? for update ";
	}
	/**
	 * Deletes every charge row of one delivery note in a single statement; a note with no charges
	 * deletes nothing and raises no error.
	 */
	public void deleteAll(long clientDeliveryNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			String sqlStatement;
			sqlStatement = "delete from CLIENTDELIVERYNOTESPECCHARGE where CLIENTDELIVERINOTE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientDeliveryNoteID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try	{ DbUtils.close(stmt); }	catch (Exception e)	{ ExceptionHandlerServer.handle(e);	}
		}
	}

	/**
	 * First takes the charges on delivery notes that have lines or print-queue items. When
	 * invoiceEmptyCDN is set, it appends those on notes that have neither, using the same filters.
	 * The two sets cannot overlap because the exists and not-exists conditions exclude each other.
	 */
	public ArrayList<ClientDeliveryNoteSpecCharge> getLinesToInvoice(BusinessUnit invoiceBU, boolean tgForecastGen, int invoiceTO, boolean invoiceEmptyCDN, long customerID, long clientID, Date startDate, Date endDate, int clientInvoicedBasedOn) throws ServerArchipelException {
		ArrayList<ClientDeliveryNoteSpecCharge> retList;
		retList = getCDNLinesToInvoice(invoiceBU, tgForecastGen, invoiceTO, false, customerID, clientID, startDate, endDate, clientInvoicedBasedOn);
		if (invoiceEmptyCDN)
			retList.addAll (getCDNLinesToInvoice(invoiceBU, tgForecastGen, invoiceTO, invoiceEmptyCDN, customerID, clientID, startDate, endDate, clientInvoicedBasedOn));
		return retList;
	}

	/**
	 * Binds the statement once per line that has an invoice line and executes it; lines without an
	 * invoice line are skipped and an empty or null list returns at once. All rows get the same
	 * timestamp, taken before the loop.
	 */
	public void setLinesToInvoiced(List clDelNoteSpChLines) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		try {
			if (clDelNoteSpChLines == null || clDelNoteSpChLines.isEmpty())
				return;
			String sqlStatement;
			sqlStatement =	"update CLIENTDELIVERYNOTESPECCHARGE set " + 
            		"INVOICELINE_ID = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +  
            		"where CLIENTDELNOTESPECCHARGE_ID = ? ";
           	stmt = con.prepareStatement(sqlStatement);
           	Iterator it = clDelNoteSpChLines.iterator();
           	ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge;
           	while (it.hasNext()){
           		clientdeliverynotespeccharge = (ClientDeliveryNoteSpecCharge)it.next();
           		if (clientdeliverynotespeccharge.getInvoiceLine() != null) {
           			stmt.setLong(1, clientdeliverynotespeccharge.getInvoiceLine().getID());
           			// PRICE is written back as well, so a price changed on the object during
           			// invoicing is stored with the invoice link.
           			stmt.setDouble(2, clientdeliverynotespeccharge.getPrice());
           			stmt.setLong(3, getSysUserID());
           			stmt.setTimestamp(4, timestamp);
					stmt.setLong(5, clientdeliverynotespeccharge.getID());
					stmt.executeUpdate();
				}
           	}		
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public long getUnique(ClientDeliveryNoteSpecCharge po) throws ServerArchipelException {
		if (po == null || po.getSpecialCharge() == null || po.getClientDeliveryNote() == null){
			return -1;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;	
		try {
			String sqlStatement =	"select CLIENTDELNOTESPECCHARGE_ID from CLIENTDELIVERYNOTESPECCHARGE " + 
           		"where CLIENTDELIVERINOTE_ID = ? and SPECIALCHARGE_ID = ?";
           	stmt = con.prepareStatement(sqlStatement);
           	stmt.setLong(1, po.getClientDeliveryNote().getID());
			stmt.setLong(2, po.getSpecialCharge().getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				return -1;
			return rs.getLong(1);
		}			
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
		return -1;
	}

	/**
	 * Looks up a note's charge only when the note's client billing category also lists that
	 * special charge. With several matching rows the last one read is returned; with none the
	 * result is null.
	 */
	public ClientDeliveryNoteSpecCharge getClientDeliveryNoteSpecialCharge(long clientDeliveryNoteID, long specialChargeID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ClientDeliveryNoteSpecCharge clientDeliveryNoteSpecCharge = null;
		try {
			String sqlStatement =	"select CDNSC.CLIENTDELNOTESPECCHARGE_ID,\r\n" + 
					"       CDNSC.QUANTITY,\r\n" + 
					"       CDNSC.PRICE,\r\n" + 
					"       CDNSC.PRICEONDELNOTE\r\n" + 
					"  from CLIENTDELIVERYNOTE           CDN,\r\n" + 
					"       CLIENTDELIVERYNOTESPECCHARGE CDNSC,\r\n" + 
					"       CLIENTBILLINGINFO            CBI,\r\n" + 
					"       CLIENTINVOICECATEGORYCHARGE  CICC,\r\n" + 
					"       SPECIALCHARGE                SC\r\n" + 
					" where CDN.CLIENTDELIVERYNOTE_ID = CDNSC.CLIENTDELIVERINOTE_ID\r\n" + 
					"   and CBI.CLIENT_ID = CDN.CLIENT_LINK_ID\r\n" + 
					"   and CBI.CLIENTINVOICECATEGORY_ID = CICC.CLIENTINVOICECATEGORY_ID\r\n" + 
					"   and CICC.SPECIALCHARGE_ID = CDNSC.SPECIALCHARGE_ID\r\n" + 
					"   and CICC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID\r\n" + 
					"   and CDN.CLIENTDELIVERYNOTE_ID = ?\r\n" + 
					"   and CICC.SPECIALCHARGE_ID = ?";
           	stmt = con.prepareStatement(sqlStatement);
           	int index = 1;
           	stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index, specialChargeID);
			rs = stmt.executeQuery();
			while(rs.next()) {
				index = 1;
				clientDeliveryNoteSpecCharge = new ClientDeliveryNoteSpecCharge(rs.getLong(index++));
				clientDeliveryNoteSpecCharge.setQuantity(rs.getInt(index++));
				clientDeliveryNoteSpecCharge.setPrice(rs.getDouble(index++));
				// Unlike getFieldsFromRS, no wasNull check is made, so a NULL PRICEONDELNOTE is
				// set as 0.0.
				clientDeliveryNoteSpecCharge.setPriceOnDelNote(rs.getDouble(index));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return clientDeliveryNoteSpecCharge;
	}


	/**
	 * Builds the invoicing query from the flags. clientInvoicedBasedOn 1 filters by the batch date
	 * of the note's BATCH and returns batch date, year and week. Other values filter by delivery
	 * date, also admitting notes with the ORIGIN bound below. tgForecastGen true drops the test
	 * that INVOICELINE_ID is empty, NVL mapping null to 0, so charges already on an invoice line
	 * are returned too. Results are ordered by special charge code.
	 */
	public ArrayList<ClientDeliveryNoteSpecCharge> getCDNLinesToInvoice(BusinessUnit invoiceBU, boolean tgForecastGen, int invoiceTO, boolean invoiceEmptyCDN, long customerID, long clientID, Date startDate, Date endDate, int clientInvoicedBasedOn) 	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList lines = new ArrayList();
		// Only used in the exists branch, limiting delivery-note lines and print-queue items to
		// the invoicing business unit when one is given.
		String alreadyInvoicedCDL = (invoiceBU != null ? " and CDL.INVOICEBUSINESSUNIT_ID = ?" : "");
		String alreadyInvoicedPRI = (invoiceBU != null ? " and PRI.INVOICEBUSINESSUNIT_ID = ?" : "");
		try {
			String sqlStatement =	"select CDNSC.CLIENTDELNOTESPECCHARGE_ID, CDNSC.SPECIALCHARGE_ID, CDNSC.PRICE, " +
					"CDNSC.QUANTITY, CICSC.SPECIALCHARGE_ID,\r\n" + 
					"       CICSC.OVERRULED, CICSC.STARTDATE, CICSC.OLDAMOUNT, CICSC.NEWAMOUNT, " + 
					"\t\t\t\tCDN.CLIENTDELIVERYNOTE_ID, CDN.CLIENT_LINK_ID, CDN.DELIVERYDATE, CDN.CLIENTDELIVERYNOTENUMBER, CDN.PROCESSBUSINESSUNIT_ID "+
					(clientInvoicedBasedOn == 1 ? ", B.BATCHDATE, B.YEAR, B.WEEK " : "") +
          			"  from CLIENTDELIVERYNOTE CDN, CLIENTDELIVERYNOTESPECCHARGE CDNSC, SPECIALCHARGE SC, CLIENTINVOICECATEGORYCHARGE CICSC," +
          			"       CLIENTINVOICECATEGORY CIC, CLIENTBILLINGINFO CBI" + 
          			(clientInvoicedBasedOn == 1 ? ", BATCH B " : "") +
          			" where CDNSC.CLIENTDELIVERINOTE_ID = CDN.CLIENTDELIVERYNOTE_ID" +
          			(tgForecastGen ? "" : "   and NVL(CDNSC.INVOICELINE_ID, 0) = 0") +
          			"   and CDNSC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID" + 
          			"   and CICSC.INVOICETO = ?" + 
          			"   and CICSC.CLIENTINVOICECATEGORY_ID = CIC.CLIENTINVOICECATEGORY_ID" + 
          			"   and CIC.CUSTOMER_ID = CDN.CUSTOMER_LINK_ID" +
          			"   and CDN.CLIENT_LINK_ID = CBI.CLIENT_ID" +
          			"   and CBI.CLIENTINVOICECATEGORY_ID = CIC.CLIENTINVOICECATEGORY_ID" +
          			"   and CICSC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID" + 
          			"   and CDN.CLOSINGDATE is not null" + 
          			"   and CDN.STATUS <> ?" + 
          			(clientInvoicedBasedOn == 1 ? 
          					" and B.BATCHDATE >= ? " : " and (CDN.ORIGIN = ? or CDN.DELIVERYDATE >=?)") +
          			(clientInvoicedBasedOn == 1 ? 
          					" and CDN.BATCH_ID = B.BATCH_ID and B.BATCHDATE <= ?" : " and CDN.DELIVERYDATE <= ?") +
          			(clientID > 0 ? " and CDN.CLIENT_LINK_ID = ? " : "") +
          			"   and CDN.CUSTOMER_LINK_ID = ?" + 
          			" and (" + (invoiceEmptyCDN ? 
          				" (not exists (select 1 from CLIENTDELIVERYNOTELINE CDL where CDL.CLIENTDELIVERINOTE_ID = CDNSC.CLIENTDELIVERINOTE_ID) and " + 
            			"\t\t\tnot exists (select 1 from PRINTQUEUERESIDENTIALITEM PRI where PRI.CLIENTDELIVERYNOTE_ID = CDNSC.CLIENTDELIVERINOTE_ID) ) " :
            			" exists (select 1 from CLIENTDELIVERYNOTELINE CDL where CDL.CLIENTDELIVERINOTE_ID = CDNSC.CLIENTDELIVERINOTE_ID" +
            			alreadyInvoicedCDL + ") " +
            			" or exists (select 1 from PRINTQUEUERESIDENTIALITEM PRI where PRI.CLIENTDELIVERYNOTE_ID = CDNSC.CLIENTDELIVERINOTE_ID" +
            			alreadyInvoicedPRI +")") + 
		    		" ) ORDER BY SC.CODE ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Placeholders are bound in SQL order. Example with clientInvoicedBasedOn 0, a
			// clientID, a business unit and invoiceEmptyCDN false: 1 invoiceTO, 2 status 1, 3
			// origin 8, 4 startDate, 5 endDate, 6 clientID, 7 customerID, 8 and 9 the
			// business-unit ID.
			stmt.setInt(index++, invoiceTO);
			stmt.setInt(index++, 1);
			if (clientInvoicedBasedOn == 0)
					stmt.setInt(index++, 8);
			stmt.setDate(index++, startDate);    	
			stmt.setDate(index++, endDate);    	
			if (clientID > 0)
				stmt.setLong(index++, clientID);
			stmt.setLong(index++, customerID);
			// The business-unit placeholders exist only in the exists branch, so they are bound
			// only when invoiceEmptyCDN is false.
			if (! invoiceEmptyCDN && invoiceBU != null){
				stmt.setLong(index++, invoiceBU.getID());	
				stmt.setLong(index++, invoiceBU.getID());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = new ClientDeliveryNoteSpecCharge(rs.getLong(idx++));
				clientdeliverynotespeccharge.setSpecialCharge(new SpecialCharge(rs.getLong(idx++)));
				genericLoadInfo(clientdeliverynotespeccharge.getSpecialCharge());
				clientdeliverynotespeccharge.setPrice(rs.getDouble(idx++));
				clientdeliverynotespeccharge.setQuantity(rs.getInt(idx++));
				// Column 5 is read only for its null flag; the category charge's special charge ID
				// itself is not kept.
				rs.getLong(idx++); //read only to check the category charge for null
				if (!rs.wasNull()) {
					String overrulled = rs.getString(idx++);
					// Only an overruled category charge copies its start date, old and new amount
					// onto the special charge. Otherwise the price is flagged as coming from the
					// customer's special charge price.
					if ("Y".equals(overrulled)) {
						clientdeliverynotespeccharge.getSpecialCharge().setStartDate(rs.getDate(idx++));
						clientdeliverynotespeccharge.getSpecialCharge().setOldAmount(rs.getDouble(idx++));
						clientdeliverynotespeccharge.getSpecialCharge().setNewAmount(rs.getDouble(idx++));				
					}
					else {
						// Skips columns 7 to 9, so idx moves from 7 to 10, the same position the
						// overruled branch reaches after reading them.
						idx+=3;
						clientdeliverynotespeccharge.setPriceFromCustomerSpecialChargePrice(true);
					}		
				}
				else {
					idx++;
				}
				// Columns 10 to 14 fill an ID-level delivery note with client, delivery date, note
				// number and process business unit. The batch columns 15 to 17 exist only when
				// clientInvoicedBasedOn is 1.
				ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(idx++));
				cdn.setClient(new Client(rs.getLong(idx++)));
				cdn.setDeliveryDate(rs.getDate(idx++));
				cdn.setNoteNumber(rs.getLong(idx++));
				cdn.setProcessBU(new BusinessUnit(rs.getLong(idx++)));
				if (clientInvoicedBasedOn == 1) {
					Batch b = new Batch();
					cdn.setBatch(b);
					cdn.getBatch().setBatchDate(rs.getDate(idx++));
					cdn.getBatch().setYear(rs.getInt(idx++));
					cdn.getBatch().setWeek(rs.getInt(idx++));
				}
				clientdeliverynotespeccharge.setClientDeliveryNote(cdn);
				lines.add(clientdeliverynotespeccharge);
			}
			rs.close();
			return lines;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when an exception was caught and ExceptionHandlerServer returned without
		// throwing.
		return null;
	}
}
