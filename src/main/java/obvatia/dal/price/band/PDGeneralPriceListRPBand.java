/*
 * Persists the revenue price bands of a general price list, each identified by the pair of price
 * list ID and band code. The constructor hands insert, update and delete statements to the
 * PDPOChild base and sets LOAD. create and store bind parameters into statements prepared from
 * those, while loadAll, load and getBandsPerGeneralPriceList read bands back. Each band read here
 * carries a GeneralPriceList built from the ID alone, and the ACTIVE column holds 'Y' or 'N'.
 * getPriceListRPBandToProcess joins bands with the active-band table and customer data, listing
 * band, customer and period settings in one pass.
 */
package obvatia.dal.price.band;

import obvatia.bl.PersistentObject;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.band.GeneralPriceListRPBand;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.price.band.DTOPriceListRPBand;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralPriceListRPBand extends PDPOChild<GeneralPriceListRPBand> {
	
	/**
	 * The delete is keyed by both price list ID and code, so it removes a single band. LOAD
	 * selects the remaining columns for that same composite key.
	 */
	public PDGeneralPriceListRPBand() { 
		
		super(
				PDGeneralPriceListRPBand.getSQLInsert(), 
				PDGeneralPriceListRPBand.getSQLUpdate(),
				"delete from GENERALPRICELISTRPBAND where GENERALPRICELIST_ID = ? and CODE = ?");
		
		this.LOAD = 
				"select DESCRIPTION, DAILYREVENUETHRESHOLD, ACTIVE, SYSTEMUSER_ID, TIMESTAMP\n" + 
				"\tfrom GENERALPRICELISTRPBAND\n" + 
				" where GENERALPRICELIST_ID = ? and CODE = ?\n";
	}
	
	/**
	 * Reads all bands of one price list, active or not. Each band gets a fresh GeneralPriceList
	 * holding only parentId, so callers that need the list's own fields must load it separately.
	 * Returns an empty list when the price list has no bands.
	 */
	@Override
	public 
	List<GeneralPriceListRPBand> loadAll(long parentId) 
													throws ServerArchipelException {
		Connection con         = Transaction.getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs           = null;
		GeneralPriceListRPBand band;
		ArrayList<GeneralPriceListRPBand> al = new ArrayList<>();
		
		try {
			stmt = con.prepareStatement(PDGeneralPriceListRPBand.getSQLSelectAll());
			int index = 1;
			stmt.setLong(index, parentId);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				index = 1;
				band = new GeneralPriceListRPBand();
				band.setGeneralPriceList(new GeneralPriceList(parentId));
				band.setCode(rs.getString(index++));
				band.setDescription(rs.getString(index++));
				band.setDailyRevenueThreshold(rs.getDouble(index++));
				// Anything other than exactly 'Y', including NULL, maps to inactive.
				band.setActive("Y".equals(rs.getString(index++)));
				band.setSystemUserID(rs.getLong(index++));
				band.setTimestamp(rs.getTimestamp(index));
				al.add(band);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Delegates with the band's own price list ID as the parent key, so the band must already
	 * reference its GeneralPriceList.
	 */
	@Override
	public 
	void store(PreparedStatement stmt, GeneralPriceListRPBand obj, long sysUserID) 
																						throws Exception { 
		store(stmt, obj.getGeneralPriceList().getID(), obj, sysUserID);		
	}

	/**
	 * Binds the update statement: the five SET values first, then the WHERE key of price list ID
	 * and code, in that order.
	 */
	@Override
	public 
	void store(PreparedStatement stmt, long parentID, GeneralPriceListRPBand obj, long sysUserID) 
																													throws SQLException {
		GeneralPriceListRPBand generalPriceListRPBand = obj;
		int index = 1;
		stmt.setString(index++, generalPriceListRPBand.getDescription());
		stmt.setDouble(index++, generalPriceListRPBand.getDailyRevenueThreshold());
		stmt.setString(index++, generalPriceListRPBand.isActive() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(index++, parentID);
		stmt.setString(index, generalPriceListRPBand.getCode());
		int rows = stmt.executeUpdate();
		// Zero updated rows means no band matched the key. Raising an SQLException with vendor
		// code 1403 turns an update of a missing band into an error instead of a silent no-op.
		if (rows == 0) {
			// 1403: no data found
			throw new SQLException("", "", 1403);	
		}
	}

	/**
	 * Ignores parentID and takes the price list from the band itself, through the three-argument
	 * create.
	 */
	@Override
	protected 
	long create(PreparedStatement stmt, long parentID, GeneralPriceListRPBand obj, long sysUserID) 
																															throws Exception {
		return create(stmt, obj, sysUserID);
	}

	/**
	 * Binds the seven insert columns in declaration order and returns the price list ID, since the
	 * row is keyed by that ID plus the code.
	 */
	@Override
	public 
	long create(PreparedStatement stmt, GeneralPriceListRPBand band, long sysUserID) 
																							throws Exception {
		int index = 1;
		stmt.setLong(index++, band.getGeneralPriceList().getID());
		stmt.setString(index++, band.getCode());
		stmt.setString(index++, band.getDescription());
		stmt.setDouble(index++, band.getDailyRevenueThreshold());
		stmt.setString(index++, band.isActive() ? "Y" : "N");		
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
		stmt.execute();
		return band.getGeneralPriceList().getID();
	}

	/**
	 * Fills the given band in place from the row that matches its price list ID and code. A
	 * missing row raises SQLException 1403, which goes to the same handler as database errors.
	 */
	@Override
	public 
	void load(GeneralPriceListRPBand band)  
									throws ServerArchipelException {
		
		Connection conn        = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs           = null;
		
		try {
			stmt = conn.prepareStatement(LOAD);
			int index = 1;
			stmt.setLong(index++, band.getGeneralPriceList().getID());
			stmt.setString(index, band.getCode());
			rs = stmt.executeQuery();	
			if (!rs.next()) {				
				throw new SQLException("", "", 1403);	
			}			
			index = 1;
			band.setDescription(rs.getString(index++));
			band.setDailyRevenueThreshold(rs.getDouble(index++));
			band.setActive("Y".equals(rs.getString(index++)));
			band.setSystemUserID(rs.getLong(index++));
			band.setTimestamp(rs.getTimestamp(index));	
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Lists every active band that is the current active band of its price list, once for each
	 * customer assigned to that list whose extra info has more than zero periods and whose master
	 * account equals one of the two formatted values. The statement has no bind parameters: the
	 * values 1 and 2 are written into the text.
	 */
	public
	List<DTOPriceListRPBand> getPriceListRPBandToProcess() 
																							throws ServerArchipelException {
		final String sqlStatement = 
				"      with cust as\n" + 
				"       (select C.CUSTOMER_ID, CX.NUMBEROFPERIODS, CX.REVENUECALCMETHOD\n" + 
				"          from CUSTOMER C join CUSTOMEREXTRAINFO CX on CX.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
				"         where (C.MASTERACCOUNT = %d\n" +
				"            or C.MASTERACCOUNT = %d)\n" +
				"           \tand CX.NUMBEROFPERIODS > 0)\n" + 
				"      select GB.GENERALPRICELIST_ID,\n" + 
				"             GB.CODE,\n" + 
				"             (select GPL.CODE\n" + 
				"                from GENERALPRICELIST GPL\n" + 
				"               where GPL.GENERALPRICELIST_ID = GB.GENERALPRICELIST_ID),\n" + 
				"             (select GPL.DESCRIPTION\n" + 
				"                from GENERALPRICELIST GPL\n" + 
				"               where GPL.GENERALPRICELIST_ID = GB.GENERALPRICELIST_ID),\n" + 
				"             GB.DAILYREVENUETHRESHOLD,\n" + 
				"             PLC.CUSTOMER_ID,\n" + 
				"             (select C.CUSTOMERNUMBER\n" + 
				"                from CUSTOMER C\n" + 
				"               where C.CUSTOMER_ID = PLC.CUSTOMER_ID),\n" + 
				"             (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = PLC.CUSTOMER_ID),\n" + 
				"             ACB.LOCKEDUNTIL,\n" + 
				"             C.NUMBEROFPERIODS,\n" + 
				"             C.REVENUECALCMETHOD\n" + 
				"        from GENERALPRICELISTRPBAND GB\n" + 
				"        join ACTIVEREVENUEPRICEBAND ACB\n" + 
				"          on GB.GENERALPRICELIST_ID = ACB.GENERALPRICELIST_ID and GB.CODE = ACB.BANDCODE\n" + 
				"        join PRICELISTPERCUSTOMER PLC\n" + 
				"          on PLC.GENERALPRICELIST_ID = GB.GENERALPRICELIST_ID\n" + 
				"        join CUST C\n" + 
				"          on C.CUSTOMER_ID = PLC.CUSTOMER_ID\n" + 
				"       where GB.ACTIVE = 'Y'\n";		
		// formatted replaces the two %d markers in order, so no placeholders are left in the
		// prepared text.
		final String newSqlStatement = sqlStatement.formatted(1, 2);
		Connection con         = Transaction.getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs           = null;
		DTOPriceListRPBand generalPriceListRPBand;
		List<DTOPriceListRPBand> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement(newSqlStatement);
			int index = 1;
			rs = stmt.executeQuery();
			// Eleven columns are read by position in select order: list ID, band code, list code,
			// list description, threshold, customer ID, customer number, customer name, lock date,
			// number of periods and calculation method.
			while (rs.next()) {
				index = 1;
				generalPriceListRPBand = new DTOPriceListRPBand();
				generalPriceListRPBand.setGeneralPriceListID(rs.getLong(index++));
				generalPriceListRPBand.setCode(rs.getString(index++));
				generalPriceListRPBand.setGplCode(rs.getString(index++));
				generalPriceListRPBand.setGplDesc(rs.getString(index++));
				generalPriceListRPBand.setDailyRevenueThreshold(rs.getDouble(index++));
				generalPriceListRPBand.setCustomerID(rs.getLong(index++));
				generalPriceListRPBand.setCustNr(rs.getInt(index++));
				generalPriceListRPBand.setCustName(rs.getString(index++));
				generalPriceListRPBand.setLockdedUntil(rs.getDate(index++));
				generalPriceListRPBand.setNumberOfPeriods(rs.getInt(index++));
				generalPriceListRPBand.setRevenueCalcMethod(rs.getInt(index));
				list.add(generalPriceListRPBand);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Parent key for the PDPOChild base; the cast throws ClassCastException for any other
	 * PersistentObject.
	 */
	@Override
	protected 
	long getParentID(PersistentObject po) {
		GeneralPriceListRPBand band = (GeneralPriceListRPBand) po; 
		return band.getGeneralPriceList().getID();
	}
	
	/**
	 * The text ends with a newline, so a caller can append a further condition, as
	 * getBandsPerGeneralPriceList does with its active filter.
	 */
	private static 
	String getSQLSelectAll() {
		return
				"select CODE, DESCRIPTION, DAILYREVENUETHRESHOLD, ACTIVE, SYSTEMUSER_ID, TIMESTAMP\n" + 
				"    from GENERALPRICELISTRPBAND\n" + 
				"   where GENERALPRICELIST_ID = ?\n";
	}
	
	private static 
	String getSQLInsert() {
		return
				" insert into GENERALPRICELISTRPBAND\n" + 
				" (GENERALPRICELIST_ID, CODE, DESCRIPTION, DAILYREVENUETHRESHOLD, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)\n" + 
				" values ("+ getParams(7) +" )";
	}
	
	/**
	 * The placeholder order here must match store: five SET values, then price list ID and code.
	 */
	private 
	static 
	String getSQLUpdate() {
		return 
				"update GENERALPRICELISTRPBAND\n" + 
				"   set DESCRIPTION = ?, DAILYREVENUETHRESHOLD = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" + 
				" where GENERALPRICELIST_ID = ? and CODE = ?\n";
	}
	
	/**
	 * Same mapping as loadAll, with onlyActive narrowing the result to ACTIVE = 'Y'. For example,
	 * with band A marked Y and band B marked N, onlyActive true returns only A, and false returns
	 * both.
	 */
	public 
	List<GeneralPriceListRPBand> getBandsPerGeneralPriceList (long generalPriceListID, boolean onlyActive) 
															throws ServerArchipelException {
		Connection con         = Transaction.getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs           = null;
		GeneralPriceListRPBand band;
		ArrayList<GeneralPriceListRPBand> al = new ArrayList<>();
		
		try {
			String sqlStatement = PDGeneralPriceListRPBand.getSQLSelectAll();
			// Appended after the newline that ends the base query, giving "where
			// GENERALPRICELIST_ID = ?\nand ACTIVE = 'Y'".
			if (onlyActive) {
				sqlStatement += "and ACTIVE = 'Y'";
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index, generalPriceListID);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				index = 1;
				band = new GeneralPriceListRPBand();
				band.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
				band.setCode(rs.getString(index++));
				band.setDescription(rs.getString(index++));
				band.setDailyRevenueThreshold(rs.getDouble(index++));
				band.setActive("Y".equals(rs.getString(index++)));
				band.setSystemUserID(rs.getLong(index++));
				band.setTimestamp(rs.getTimestamp(index));
				al.add(band);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
	
	/**
	 * True when the customer has at least one price list assignment of the price type formatted
	 * into the query, still active after today, whose list has an active band.
	 */
	public
	boolean existActiveBandsForCustomer(long customerID) 
																	throws ServerArchipelException {
		Connection con         = Transaction.getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs           = null;
						
		try {
			String sqlStatement = 
							"         select 1\n" +
							"           from PRICELISTPERCUSTOMER PLPC\n" +
							"          where PLPC.CUSTOMER_ID = ?\n" +
							"            and PLPC.PRICETYPE = %d\n" +
							"            and PLPC.DATEINACTIVE > ?\n" +
							"            and exists (select 1\n" +
							"               \t\t\tfrom GENERALPRICELISTRPBAND GPLB\n" + 
							"              \t\t where GPLB.GENERALPRICELIST_ID = PLPC.GENERALPRICELIST_ID\n" + 
							"                \t\tand GPLB.ACTIVE = 'Y')\n";
			final String newSqlStatement = sqlStatement.formatted(1);
			stmt = con.prepareStatement(newSqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			// Today's date is compared with a strict >, so an assignment that ends today does not
			// count.
			stmt.setDate(index,   Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();	
			return rs.next();
			
		} catch (SQLException e) {
			// Only SQLException is caught here; any other exception propagates to the caller.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		} 
		
		return false;		
	}
	
	/**
	 * Deletes exactly one row, binding the band's price list ID and then its code into REMOVE.
	 */
	public 
	void removeBand(GeneralPriceListRPBand band) 
																	  throws ServerArchipelException {
	
		Connection con         = Transaction.getConnection();
		PreparedStatement stmt = null; 	
    	
		try {
    		stmt = con.prepareStatement(REMOVE);
    		int index = 1;
    		stmt.setLong(index++, band.getGeneralPriceList().getID());
    		stmt.setString(index, band.getCode());
			stmt.executeUpdate();
			
    	} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
    	} finally {
    		DbUtils.close(stmt);
    	}
	}
}
