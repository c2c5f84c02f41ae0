/*
 * Reads and writes the record of which revenue price band is currently active for each general
 * price list, and turns it into DTO rows for customers. The constructor puts the load, insert and
 * delete statements into the inherited fields. getRevenueBandsForCustomer and loadInfo left-join
 * the active band onto general price lists, so a list without an active band still comes back,
 * with null band fields. create binds one new active-band row, remove clears the rows of a price
 * list, and isActiveBandPrice checks whether a given band is the current one. Each data method
 * takes its connection from Transaction.getConnection() and closes its statement and result set in
 * finally.
 */
package obvatia.dal.price.band;

import obvatia.bl.price.band.ActiveRevenuePriceBand;
import obvatia.bl.price.band.GeneralPriceListRPBand;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.price.band.DTOCustomerChangeRPBand;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDActiveRevenuePriceBand extends PersistenceDelegate<ActiveRevenuePriceBand> {
	
	/**
	 * Sets the inherited statement fields. REMOVE is keyed only by GENERALPRICELIST_ID, so it
	 * deletes the active-band entry of a whole price list rather than of one band.
	 */
	public PDActiveRevenuePriceBand() {
		this.LOAD = getSQLLoad();
		this.CREATE = getSQLInsert();
		this.REMOVE = 
					"delete from ACTIVEREVENUEPRICEBAND "
							+ "where GENERALPRICELIST_ID = ?";
	}
	
	/**
	 * Builds the customer query with four placeholders: customer ID and date for the ACTIVEBAND
	 * subquery, then customer ID and date again for the outer query. The outer query returns the
	 * active general price lists assigned to the customer whose DATEINACTIVE is after the bound
	 * date and that have at least one active band. The left outer join leaves band code, lock
	 * date, change date and user name null when the list has no active-band row or that row's band
	 * is not active.
	 */
	private 
	static 
	String getSQLSelectAll() {
		return 
				"with ACTIVEBAND as\n" + 
				"         (select ARPB.GENERALPRICELIST_ID,\n" + 
				"                 ARPB.BANDCODE CURRENTBANDCODE,\n" + 
				"                 ARPB.LOCKEDUNTIL,\n" + 
				"                 ARPB.LASTBANDCHANGEDATE,\n" + 
				"                 (select SU.USERNAME\n" + 
				"                    from SYSTEMUSER SU\n" + 
				"                   where SU.SYSTEMUSER_ID = ARPB.SYSTEMUSER_ID) USERNAME\n" + 
				"            from ACTIVEREVENUEPRICEBAND ARPB\n" + 
				"            join GENERALPRICELISTRPBAND GPLB\n" + 
				"              on GPLB.GENERALPRICELIST_ID = ARPB.GENERALPRICELIST_ID\n" + 
				"             and GPLB.CODE = ARPB.BANDCODE\n" + 
				"            join PRICELISTPERCUSTOMER PLC\n" + 
				"              on PLC.GENERALPRICELIST_ID = GPLB.GENERALPRICELIST_ID\n" + 
				"           where PLC.CUSTOMER_ID = ?\n" + 
				"             and PLC.DATEINACTIVE > ?\n" + 
				"             and GPLB.ACTIVE = 'Y')\n" + 
				"        select GPL.GENERALPRICELIST_ID,\n" + 
				"               GPL.CODE                GPLCODE,\n" + 
				"               GPL.DESCRIPTION         GPLDESCRIPTION,\n" + 
				"               AB.CURRENTBANDCODE,\n" + 
				"               AB.LOCKEDUNTIL,\n" + 
				"               AB.LASTBANDCHANGEDATE,\n" + 
				"               AB.USERNAME\n" + 
				"          from PRICELISTPERCUSTOMER PLC\n" + 
				"          join GENERALPRICELIST GPL\n" + 
				"            on PLC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" + 
				"          left outer join ACTIVEBAND AB\n" + 
				"            on AB.GENERALPRICELIST_ID = PLC.GENERALPRICELIST_ID\n" + 
				"         where PLC.CUSTOMER_ID = ?\n" + 
				"           and GPL.ACTIVE = 'Y'\n" + 
				"           and PLC.DATEINACTIVE > ?\n" + 
				"           and exists\n" + 
				"         (select 1\n" + 
				"                  from GENERALPRICELISTRPBAND GR\n" + 
				"                 where GR.GENERALPRICELIST_ID = PLC.GENERALPRICELIST_ID\n" + 
				"                and GR.ACTIVE = 'Y')\n";
	}
	
	/**
	 * Same shape as the customer query, but keyed by one general price list ID that is bound
	 * twice: once inside ACTIVEBAND and once in the outer where. Because GENERALPRICELIST drives
	 * the query, a row comes back whenever the list exists, even if it is inactive or has no
	 * active band.
	 */
	private 
	static 
	String getSQLLoad() {
		return 
				"with ACTIVEBAND as\n" + 
				"     (select ARPB.GENERALPRICELIST_ID,\n" + 
				"             ARPB.BANDCODE CURRENTBANDCODE,\n" + 
				"             ARPB.LOCKEDUNTIL,\n" + 
				"             ARPB.LASTBANDCHANGEDATE,\n" + 
				"             (select SU.USERNAME\n" + 
				"                from SYSTEMUSER SU\n" + 
				"               where SU.SYSTEMUSER_ID = ARPB.SYSTEMUSER_ID) USERNAME\n" + 
				"        from ACTIVEREVENUEPRICEBAND ARPB\n" + 
				"        join GENERALPRICELISTRPBAND GPLB\n" + 
				"          on GPLB.GENERALPRICELIST_ID = ARPB.GENERALPRICELIST_ID AND GPLB.CODE = ARPB.BANDCODE\n" + 
				"       where GPLB.GENERALPRICELIST_ID = ?)\n" + 
				"    select GPL.GENERALPRICELIST_ID,\n" + 
				"           GPL.CODE                GPLCODE,\n" + 
				"           GPL.DESCRIPTION         GPLDESCRIPTION,\n" + 
				"           AB.CURRENTBANDCODE,\n" + 
				"           AB.LOCKEDUNTIL,\n" + 
				"           AB.LASTBANDCHANGEDATE,\n" + 
				"           AB.USERNAME\n" + 
				"      from GENERALPRICELIST GPL\n" + 
				"      left outer join ACTIVEBAND AB\n" + 
				"        on AB.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" + 
				"     where GPL.GENERALPRICELIST_ID = ?\n";
	}

	/**
	 * The column order here fixes the binding order in create, and getParams(6) is used for the
	 * values list of the six columns.
	 */
	private 
	static 
	String getSQLInsert() {
		return
				"insert into ACTIVEREVENUEPRICEBAND\n" + 
				"(GENERALPRICELIST_ID, BANDCODE, LOCKEDUNTIL, LASTBANDCHANGEDATE, SYSTEMUSER_ID, TIMESTAMP)\n" + 
				"values ( "+ getParams(6) +" )";
	}
	
	/**
	 * Returns one DTO per row of the customer query, with today's date as the cut-off for
	 * DATEINACTIVE; an empty list means no price list matched. If the exception handler returns
	 * instead of throwing, the rows read before the failure are still returned.
	 */
	public 
	List<DTOCustomerChangeRPBand> getRevenueBandsForCustomer(long customerID) 
															throws ServerArchipelException {	
		Connection con         = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs           = null;
		List<DTOCustomerChangeRPBand> list = new ArrayList<>();
		
		try {
			stmt = con.prepareStatement(getSQLSelectAll());
			int index = 1;
			stmt.setLong(index++, customerID);
			// Today's date is bound for both date placeholders, and because the comparison is a
			// strict >, a list that goes inactive today is already left out.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, customerID);
			stmt.setDate(index,   Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				// Columns are read by position in select order. The ID column feeds the
				// constructor, and the nullable band columns come back as null through getString
				// and getDate.
				DTOCustomerChangeRPBand customerRPBand = 
						new DTOCustomerChangeRPBand(rs.getLong(index++));
				customerRPBand.setGeneralPriceListCode       (rs.getString(index++));
				customerRPBand.setGeneralPriceListDescription(rs.getString(index++));			
				customerRPBand.setCurrentBandCode            (rs.getString(index++));
				customerRPBand.setLockedUntil                (rs.getDate(index++));
				customerRPBand.setLastBandChangedDate        (rs.getDate(index++));
				customerRPBand.setSystemUserName             (rs.getString(index  ));
				list.add(customerRPBand);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		} 
		return list;
	}

	/**
	 * Binds the six insert columns in order: price list ID, band code, lock date (SQL NULL when
	 * the object has none), today as the last band change date, the acting user and the current
	 * timestamp. It returns the object's own ID rather than any generated key.
	 */
	@Override
	public 
	long create(PreparedStatement stmt, ActiveRevenuePriceBand obj, long sysUserID) 
																			throws Exception {
		int index = 1;
		stmt.setLong(index++, obj.getGeneralPriceList().getID());
		stmt.setString(index++, obj.getCode());
		if (obj.getLockedUntil() != null) {
			stmt.setDate(index++, obj.getLockedUntil());
		} else {
			stmt.setNull(index++, Types.DATE);
		}
		stmt.setDate(index++, Date.valueOf(LocalDate.now()));
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		return obj.getID();
	} 

	/**
	 * Deletes by general price list ID, so every active-band row of that list is removed, whatever
	 * its band code.
	 */
	@Override
	public 
	void remove(long generalPriceListID) 
					     throws ServerArchipelException {
	
		Connection con         = Transaction.getConnection();
		PreparedStatement stmt = null; 
		
    	try {
    		stmt = con.prepareStatement(REMOVE);   	    	
    		stmt.setLong(1, generalPriceListID);    		    		    	    	    	
			stmt.executeUpdate();
    	} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
    	} finally {
    		DbUtils.close(stmt);
    	}
	}

	/**
	 * Always returns a new empty list; the selection criteria are not applied.
	 */
	@Override
	public 
	List<ActiveRevenuePriceBand> getCollection(SelectionCriteria sc) 
													throws ServerArchipelException {
		return new ArrayList<>();
	}

	protected 
	void store(PreparedStatement stmt, long parentID, ActiveRevenuePriceBand po, long sysUserID) 
																					throws Exception {
		// nothing to do here		
	}
	
	/**
	 * True when the active-band table holds a row for the band's price list with the same band
	 * code; false when no row matches.
	 */
	public 
	boolean isActiveBandPrice(GeneralPriceListRPBand band) 
																		throws ServerArchipelException {
		Connection con    = Transaction.getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs      = null;
		
		try {
			String sqlStatement = 
							"select 1\n" +
							"       from ACTIVEREVENUEPRICEBAND ARPB\n" + 
							"      where ARPB.GENERALPRICELIST_ID = ?\n" +
							"        and ARPB.BANDCODE = ?\n";
						
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, band.getGeneralPriceList().getID());
			stmt.setString(index, band.getCode());
			rs = stmt.executeQuery();
			return rs.next();
			
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		} 
		
		// Reached only when the query failed and the handler returned without throwing.
		return false;		
	}
	
	/**
	 * Runs the load query for one price list and maps its first row into a DTO. Returns null when
	 * the ID has no GENERALPRICELIST row, and a DTO with null band fields when the list exists but
	 * has no active band.
	 */
	public 
	DTOCustomerChangeRPBand loadInfo(long generalPriceListID) 
															throws ServerArchipelException {
		Connection con    = Transaction.getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs      = null;
		
		try {							
			// getSQLLoad() builds the same text that the constructor stored in LOAD.
			stmt = con.prepareStatement(getSQLLoad());
			int index = 1;
			stmt.setLong(index++, generalPriceListID);
			stmt.setLong(index,   generalPriceListID);
			rs = stmt.executeQuery();			
			if (!rs.next()) {
				return null;
			} 
			index = 1;
			DTOCustomerChangeRPBand customerChangeRPBand = 
					new DTOCustomerChangeRPBand(rs.getLong(index++));
			customerChangeRPBand.setGeneralPriceListCode       (rs.getString(index++));
			customerChangeRPBand.setGeneralPriceListDescription(rs.getString(index++));			
			customerChangeRPBand.setCurrentBandCode            (rs.getString(index++));
			customerChangeRPBand.setLockedUntil                (rs.getDate(index++));
			customerChangeRPBand.setLastBandChangedDate        (rs.getDate(index++));
			customerChangeRPBand.setSystemUserName             (rs.getString(index++));
			return customerChangeRPBand;
			
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		} 
		
		// Reached only when the handler returned after a failure.
		return null;		
	}

	@Override
	public 
	void loadInfo(PreparedStatement stmt, ActiveRevenuePriceBand obj) 
																	throws Exception { 
		// nothing to do here
	}

	@Override
	public 
	void store(PreparedStatement stmt, ActiveRevenuePriceBand obj, long sysUserID) 
																	throws Exception {
		// nothing to do here
	}
}
