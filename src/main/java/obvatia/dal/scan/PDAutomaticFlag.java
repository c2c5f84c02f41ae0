/*
 * Reads and writes rows of the AUTOMATICFLAG table as AutomaticFlag objects and answers lookups
 * that link automatic flags to FLAG rows, flag options and item flag tables. The constructor fills
 * the CREATE, STORE, LOAD and REMOVE statements, and create, store (through createOrStore) and
 * loadInfo bind their placeholders in exactly those column orders, so a column added to one string
 * must be bound at the same position in the matching method. Every query runs on the connection
 * from Transaction.getConnection, which stays open; each method closes only its own statement and
 * result set through DbUtils. Errors go to ExceptionHandlerServer: the lookups that log only fall
 * back to -1 or false, and the others pass the exception to handle.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.PlantFlagOptions;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDFlagOptions;
import obvatia.dal.garment.PDPlantFlagOptions;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean that maps AutomaticFlag objects to AUTOMATICFLAG rows and uses three
 * further delegates for the linked flag and its options.
 */
@Repository
public class PDAutomaticFlag extends PersistenceDelegate<AutomaticFlag> {
    
    /**
     * Used by getCollection to load flag details for many IDs in one call, and by
     * actionsAfterStorePO to set single columns on the linked FLAG row.
     */
    private PDFlag pdFlag;
    /**
     * Read in actionsAfterStorePO to fetch the general flag options of the linked flag.
     */
    private PDFlagOptions pdFlagOptions;
    /**
     * Read in actionsAfterStorePO to fetch the plant-specific flag options of the linked flag.
     */
    private PDPlantFlagOptions pdPlantFlagOptions;

    public PDAutomaticFlag() {
        // getParams(9) yields nine comma-separated question marks, one per listed column; create
        // binds them in this same order, starting with the new automaticflag_id.
        CREATE = "INSERT INTO automaticflag(automaticflag_id, event, flag_id, systemuser_id, timestamp, selectable, deletable, transferable, flagtype) VALUES("+getParams(9)+")";
        // Seven column placeholders come first and the key is the eighth and last; createOrStore
        // appends the ID after flagtype for this reason. selectable is not in the SET list, so a
        // store never changes it.
        STORE = "update AUTOMATICFLAG set event = ?, flag_id = ?, systemuser_id = ?, timestamp = ?, deletable = ?, transferable = ?, flagtype = ?   where automaticflag_id = ?";
        // The key is selected as the first column even though it is already known, which is why
        // loadInfo starts reading at column 2.
        LOAD = "select automaticflag_id, event, flag_id, systemuser_id, timestamp, deletable, transferable, flagtype from AUTOMATICFLAG where automaticflag_id = ? ";
        REMOVE = "delete from AUTOMATICFLAG where automaticflag_id = ?";
    }

    /**
     * Sets flag_id to null for all selectable automatic flags linked with the given flag
     * @param flagID - id of flag to set all automaticflags which are linked with it to null
     * @throws ServerArchipelException
     */
    public void unlinkFlag_idFromAutomaticFlags(long flagID) throws ServerArchipelException {
        // The connection belongs to the running transaction; only the statement is closed in the
        // finally block below.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = "";
        try {
            sqlStatement =
                    "update AUTOMATICFLAG set flag_id = ? where flag_id = ? and selectable = 'Y'";
            stmt = con.prepareStatement(sqlStatement);
            // The new value is SQL NULL, so setNull needs an SQL type; rows whose selectable is
            // not 'Y' keep their flag_id.
            stmt.setNull(1, Types.NUMERIC);
            stmt.setLong(2, flagID);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            // Failures are only logged, so the caller cannot tell a failed update from one that
            // matched no rows.
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        finally {
            try {
                DbUtils.close(stmt);
            }
            catch (Exception ee) {
                ExceptionHandlerServer.handle(ee);
            }
        }
    }   // unlinkFlag_idFromAutomaticFlags

    /**
     * Builds the base query, adds the filter from the selection criteria, maps each row, and then
     * swaps each ID-only Flag for a fully loaded one in a single batch load.
     */
    @Override
	public List<AutomaticFlag> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<AutomaticFlag> automaticFlags = null;

        try {
            String sqlStatement = 
					"select AUTOMATICFLAG_ID,\r\n" + 
					"       EVENT,\r\n" + 
					"       FLAG_ID,\r\n" + 
					"       SYSTEMUSER_ID,\r\n" + 
					"       timestamp,\r\n" + 
					"       SELECTABLE,\r\n" + 
					"       DELETABLE,\r\n" + 
					"       TRANSFERABLE,\r\n" + 
					"       FLAGTYPE\r\n" + 
					"  from AUTOMATICFLAG\r\n" + 
					" where 0 = 0";

            // A null clause means no filter; the always-true "0 = 0" lets any extra clause be
            // appended with a leading AND.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            // Binding only happens when a clause was added, because without it the statement has
            // no placeholders.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list grows as rows are added.
            automaticFlags = new ArrayList<AutomaticFlag>(rs.getFetchSize());
            AutomaticFlag automaticFlag;
            int index;
            long flagId, id;
            // Collects each distinct flag ID, so rows pointing at flags 5, 5 and 9 lead to one
            // load of {5, 9}.
            Set<Long> uniqueFlagIds = new HashSet<>();
            while (rs.next()) {
                index = 1;
                automaticFlag = new AutomaticFlag(id = rs.getLong(index++));
                automaticFlag.setEvent(rs.getString(index++));
                flagId = rs.getLong(index++);
                // getLong returns 0 for NULL, so wasNull is the only way to tell an unlinked row
                // from flag ID 0.
                if (rs.wasNull()) {
                	automaticFlag.setFlag(null);
                } else {
                	automaticFlag.setFlag(new Flag(flagId));
                	uniqueFlagIds.add(flagId);
                }
                automaticFlag.setSystemUserID(rs.getLong(index++));
                automaticFlag.setTimestamp(rs.getTimestamp(index++));
                // SELECTABLE must be exactly "Y", while the next two columns are compared ignoring
                // case: a stored "y" yields false here but true for deletable and transferable.
                automaticFlag.setSelectable("Y".equals(rs.getString(index++)));
                automaticFlag.setDeletable("Y".equalsIgnoreCase(rs.getString(index++)));
                automaticFlag.setTransferable("Y".equalsIgnoreCase(rs.getString(index++)));
                // Last column (9), so index is not incremented.
                automaticFlag.setFlagType(rs.getInt(index));
                automaticFlags.add(automaticFlag);
            }
            
			// Now load the flag details for the loaded automatic flags ...
            List<Flag> loadedFlags = pdFlag.loadInfoForFlagList(uniqueFlagIds);
            // Keys the loaded flags by ID so each automatic flag can find its loaded flag in
            // constant time.
            Map<Long, Flag> flagsMap = loadedFlags.stream().collect(
            		Collectors.toMap(PersistentObject::getID, Function.identity()));
            // Rows with no linked flag are skipped; each other row has its placeholder Flag
            // replaced by the entry with the same ID.
            automaticFlags.stream().filter(af -> af.getFlag() != null).forEach(af -> af.setFlag(flagsMap.get(af.getFlag().getID())));
        }
        catch (Exception e) {
            // If handle returns instead of throwing, the method returns the list built so far, or
            // null if the failure came before the query ran.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return automaticFlags;
    }
    
    
    /**
     * Binds the key into the LOAD statement prepared by the caller and fills the given object in
     * place; the linked flag is left as an ID-only Flag for loadDetails.
     */
    @Override
	public void loadInfo(PreparedStatement stmt, AutomaticFlag po) throws Exception {
        ResultSet rs = null;
        long flagId;
        try {
            int index = 1;
            AutomaticFlag automaticflag = po;
            stmt.setLong(index++, automaticflag.getID());
            rs = stmt.executeQuery();

            if (rs.next()) 
            {
                // Column 1 is the key that was just bound, so reading starts at column 2.
                index = 2;
                automaticflag.setEvent(rs.getString(index++));
                flagId = rs.getLong(index++);
                // NULL flag_id becomes a null flag rather than a Flag with ID 0, the same as in
                // getCollection.
                automaticflag.setFlag(rs.wasNull() ? null : new Flag(flagId));
                automaticflag.setSystemUserID(rs.getLong(index++));
                automaticflag.setTimestamp(rs.getTimestamp(index++));
                automaticflag.setDeletable("Y".equalsIgnoreCase(rs.getString(index++)));
                automaticflag.setTransferable("Y".equalsIgnoreCase(rs.getString(index++)));
                automaticflag.setFlagType(rs.getInt(index));
            }
            else 
            {
                // A missing row is reported as an SQLException with vendor code 1403, the same
                // code createOrStore uses when an update touches no row.
                throw new SQLException("", "", 1403);
            }
        }
        finally 
        {
            DbUtils.close(rs);
        }
    } 
    
    
    /**
     * Fills the linked flag with its full data; it expects loadInfo or a query to have set at
     * least the flag ID, and does nothing when no flag is linked.
     */
    @Override
	public void loadDetails(AutomaticFlag po) throws ServerArchipelException {
		AutomaticFlag af = po;
		if (af.getFlag() != null)
			genericLoadInfo(af.getFlag());
	}    

    /**
     * Binds the STORE statement in its column order and runs it; when createOperation is false the
     * key is appended as the last parameter. The returned value is the local id, which stays 0 on
     * both paths, and store ignores it.
     */
    private long createOrStore(PreparedStatement stmt, AutomaticFlag po, long sysUserID, boolean createOperation) throws Exception {
		
		int index;
		long id = 0;

		index = 1;
		AutomaticFlag automaticflag = po;
		// Order here must follow STORE: event, flag_id, systemuser_id, timestamp, deletable,
		// transferable, flagtype, then the key.
		stmt.setString(index++, automaticflag.getEvent());

		if (automaticflag.getFlag() != null) {
			stmt.setLong(index++, automaticflag.getFlag().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		// systemuser_id comes from the caller and timestamp from the current clock, not from the
		// values held on the object.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, automaticflag.isDeletable() ? "Y" : "N");
		stmt.setString(index++, automaticflag.isTransferable() ? "Y" : "N");
		stmt.setInt(index++, automaticflag.getFlagType());

		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();
		// An update that matches zero rows means the key is not in the table, which is reported
		// the same way as a failed load.
		if (!createOperation) {
			if (rows == 0) {
				throw new SQLException("", "", 1403);
			}
			return id;
		}
		return id;
	}

    @Override
	public long create(PreparedStatement stmt, AutomaticFlag po, long sysUserID) throws Exception {
		int col; // column in the SQLstatement
		AutomaticFlag flag = po;
		long id = 0;

		id = getTableNextID(Transaction.getConnection(), "AUTOMATICFLAG");
		col = 1;
		stmt.setLong(col++, id);         // automaticflag_id
		po.setID(id);

		stmt.setString(col++, flag.getEvent()); // Event
		// Unlike createOrStore, this dereferences getFlag() directly, so create requires a linked
		// flag.
		stmt.setLong(col++, flag.getFlag().getID()); // flag_id
		stmt.setLong(col++, sysUserID);    // sysUserID
		stmt.setTimestamp(col++, Timestamp.valueOf(LocalDateTime.now())); // timestamp
		stmt.setString(col++, flag.isSelectable() ?  "Y" : "N");
		stmt.setString(col++, flag.isDeletable() ?  "Y" : "N");
		stmt.setString(col++, flag.isTransferable() ?  "Y" : "N");
		stmt.setInt(col++, flag.getFlagType());  // flagtype
		stmt.execute();
		return id;
    }
    
    /**
     * Updates through createOrStore in update mode, so a missing row raises the 1403 SQLException.
     */
    @Override
	public void store(PreparedStatement stmt, AutomaticFlag po,long sysUserID) throws Exception{
		
		createOrStore(stmt, po, sysUserID, false);
	}

    /**
     * Maps selection-criteria property names to columns; only "id" and "flagtype" are known, and
     * any other name throws IllegalArgumentException.
     */
    @Override
	public String getDBColumnByProperty(String property) {
        if("id".equals(property))
            return "AUTOMATICFLAG_ID";
        if("flagtype".equals(property))
            return "FLAGTYPE";
        throw new IllegalArgumentException("Wrong property : " + property);
    }
    
    /**
     * Returns the flag_id of the given automatic flag, or -1 when the row is missing, its flag_id
     * is NULL, or the query failed and was only logged.
     */
    public long getFlagID_LinkedToAutomaticFlag(long automatFlagID) throws ServerArchipelException {
        
       Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       String sqlStatement = "";
       long result = -1;
       try {
           sqlStatement = "select AF.FLAG_ID from AUTOMATICFLAG AF where AF.AUTOMATICFLAG_ID = ? ";
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, automatFlagID);
           rs = stmt.executeQuery();           
           if (rs.next()) {
               long id = rs.getLong(1);
               // wasNull separates a NULL link, which gives -1, from a stored value.
               if (!rs.wasNull()) {
                   result = id;
                } else {
                   result = -1;
                }
            } else {
                result = -1;
            }
        }
       catch (Exception e) {
           ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        finally {
            DbUtils.close(rs,stmt);
        }
        return result;
        
    }   // getFlagID_LinkedToAutomaticFlag
    
    
    /**
     * Counts references to the flag in four item tables in turn and returns true at the first
     * nonzero count, so later tables are not queried once a match is found.
     */
    public boolean existsItemsLinkedToFlag(long flagID) throws ServerArchipelException {
      
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "";
            sqlStatement = "select count(*) from UNIQUEITEMFLAG UIF where UIF.FLAG_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, flagID);
            rs = stmt.executeQuery();
            // count(*) always returns exactly one row, so the result of next() is not checked.
            rs.next();
            long cnt = rs.getLong(1);
            if (cnt > 0) {
                return true;
            }
            // The previous statement is closed before the variables are reused, because the
            // finally block closes only the last pair.
            DbUtils.close(rs,stmt);
            sqlStatement = "select count(*) from NONUNIQUEITEM NUI where NUI.FLAG_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, flagID);
            rs = stmt.executeQuery();
            rs.next();
            cnt = rs.getLong(1);
            if (cnt > 0) {
                return true;
            }
            DbUtils.close(rs,stmt);
            sqlStatement = "select count(*) from UNIQUERESIDENTIALITEMFLAG URIF where URIF.FLAG_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, flagID);
            rs = stmt.executeQuery();
            rs.next();
            cnt = rs.getLong(1);
            if (cnt > 0) {
                return true;
            }
            DbUtils.close(rs,stmt);
            sqlStatement = "select count(*) from CONTAINERFLAG CF where CF.FLAG_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, flagID);
            rs = stmt.executeQuery();
            rs.next();
            cnt = rs.getLong(1);
            if (cnt > 0) {
                return true;
            }
            // No items are linked to the flag.
            return false;
        }
        catch (Exception e) {
            // After a handled failure the method falls through and returns false.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs,stmt);
        }
        return false;
        
    }   // existsItemsLinkedToFlag
    
    /**
     * Returns the first automatic flag linked to the given flag ID, or null when there is none;
     * selectable and flagtype are not read, and the flag is an ID-only Flag built from the
     * argument.
     */
    public PersistentObject getAutomaticFlagForFlagID(long flagID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        AutomaticFlag autoFlag = null;
        try {
            String sqlStatement = "select automaticflag_id, event, systemuser_id, timestamp, deletable, transferable from AUTOMATICFLAG where flag_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, flagID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;
                autoFlag = new AutomaticFlag(rs.getLong(index++));
                autoFlag.setEvent(rs.getString(index++));
                autoFlag.setSystemUserID(rs.getLong(index++));
                autoFlag.setTimestamp(rs.getTimestamp(index++));
                autoFlag.setDeletable("Y".equalsIgnoreCase(rs.getString(index++)));
                autoFlag.setTransferable("Y".equalsIgnoreCase(rs.getString(index++)));
                autoFlag.setFlag(new Flag(flagID));
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs,stmt);
        }
        return autoFlag;       
    }
    
    
    /**
     * Builds a placeholder list for SQL: 3 gives "?,?,?", 1 gives "?" and 0 gives an empty string.
     */
    public static String getParams(int noParams) {
    	
    	if (noParams == 0) {
    		return "";
    	}
    	
		StringBuilder parameterPlaceholders = new StringBuilder("?");
		
		for(int i = 1; i < noParams; i++) {
			ABSStringUtils.concatenateStringsToStringBuilder(parameterPlaceholders, ",?");
		}
    	
		return parameterPlaceholders.toString();
    }
    
    /**
     * @param automaticFlagID id of AutomaticFlag
     * @param businessUnitID id of current BusinessUnit
     * @return true if the first found CheckPointScan option (plant flag option for the plant of the
     * given business unit, or general flag option) of the linked flag is selectable, otherwise false
     * @throws ServerArchipelException if there was an error in Persistence Layer or sql
     */
    public boolean hasAutoFlagForCheckpointScan(int automaticFlagID, long businessUnitID) throws ServerArchipelException {
        // The automatic flag ID is written into the SQL text, so only three placeholders remain:
        // dialog code, business unit, dialog code.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The first branch reads the plant-specific options of the business unit's plant; the
        // second reads the general options. Only the first row returned is examined. The second
        // column ranks the branches so that the plant-specific row comes first.
        String sqlStatement =  
               "SELECT FO.SELECTABLE, 1 AS PRIO\n" +
				"  FROM AUTOMATICFLAG AF, FLAG F, PLANTFLAGOPTIONS FO, DIALOGS D\n" +
				" WHERE AF.AUTOMATICFLAG_ID = \n" + automaticFlagID + 
				"   AND AF.FLAG_ID = F.FLAG_ID\n" +
				"   AND F.FLAG_ID = FO.FLAG_ID\n" +
				"   AND FO.DIALOG_ID = D.DIALOG_ID\n" +
				"   AND D.CODE = ?\n" +
				"   AND FO.PLANT_ID = (SELECT BU.PLANT_ID FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = ?)\n" +
				"   UNION\n" +
				"   SELECT FO.SELECTABLE, 2 AS PRIO\n" +
				"  FROM AUTOMATICFLAG AF, FLAG F, FLAGOPTIONS FO, DIALOGS D\n" +
				" WHERE AF.AUTOMATICFLAG_ID = \n" + automaticFlagID + 
				"   AND AF.FLAG_ID = F.FLAG_ID\n" +
				"   AND F.FLAG_ID = FO.FLAG_ID\n" +
				"   AND FO.DIALOG_ID = D.DIALOG_ID\n" +
				"   AND D.CODE = ?\n" +
				" ORDER BY 2";
        try {
            stmt = conn.prepareStatement(sqlStatement);
            // Bind order follows the placeholders: the plant branch takes the code and then the
            // business unit, and the general branch takes the code again.
            stmt.setString(1, "CheckPointScan");		
            stmt.setLong(2, businessUnitID);
            stmt.setString(3, "CheckPointScan");
            rs = stmt.executeQuery();
            if (rs.next()) {
                String val = rs.getString(1);
                // Only the highest-ranked row counts; a NULL or any value other than "Y" in any
                // case yields false.
                return "Y".equalsIgnoreCase(val);
            } else {
                return false;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs,stmt);
        }
        return false;
    }
    
    
    /**
     * Turns the event type into its stored event string through AutomaticFlag.getEvent and returns
     * the flag_id of the first matching row, or -1 when there is no row, the link is NULL, or the
     * query failed.
     */
    public long getFlagIDForEventType(int eventType) throws ServerArchipelException {
    	
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	String sqlStatement = "";
    	long result = -1;
    	try {
    		sqlStatement = "select af.flag_id from automaticflag af\r\n" + 
    				"where af.event = ?";
    		
    		stmt = con.prepareStatement(sqlStatement);
    		stmt.setString(1, AutomaticFlag.getEvent(eventType));
    		
    		rs = stmt.executeQuery();           
    		if (rs.next()) {
    			long id = rs.getLong(1);
    			
    			if (!rs.wasNull()) {
    				result = id;
    			} else {
    				result = -1;
    			}
    		} else {
    			result = -1;
    		}	
    	}
    	catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "");
    	}
    	finally {
    		DbUtils.close(rs,stmt);
    	}
    	return result;
    }
    
    
    
    /**
     * Runs on the automatic flag that was just stored and returns at once when no flag is linked;
     * for automatic flags 4, 7, 12 and 16 it sets PROHIBITDELIVERY on the linked flag and adjusts
     * its options for the listed screens.
     */
    @Override
	protected void actionsAfterStorePO(AutomaticFlag af) throws ServerArchipelException {
    	
    	Flag flag = af.getFlag();
    	if (flag==null)
    		return;
    	
    	// check if linked flag needs to be stored as prohibit delivery
		if (af.getID() == 4 || af.getID() == 7
				|| af.getID() == 12
				|| af.getID() == 16) {
			
			// Writes 'Y' to the PROHIBITDELIVERY column of the linked FLAG row.
			pdFlag.updateColumn("FLAG", "PROHIBITDELIVERY", flag.getID(), "Y");
			
			ArrayList<FlagOptions> alFlagOptions = pdFlagOptions.getFlagOptionsForFlag(af.getFlag().getID());
			for (FlagOptions fo : alFlagOptions) {
				// Each general option is checked against its own dialog.
				adjustFlagOptionForOutscanScreens(fo, fo.getDialogs());
			}
			
			ArrayList<PlantFlagOptions> alPlantFlagOptions = pdPlantFlagOptions.getPlantFlagOptionsForFlag(af.getFlag().getID());
			for (PlantFlagOptions pfo : alPlantFlagOptions) {
				// PlantFlagOptions objects are passed where FlagOptions is expected, so the same
				// adjustment and store apply to plant-specific options.
				adjustFlagOptionForOutscanScreens(pfo, pfo.getDialogs());
			}
		}
		
		// automatic flags 33 to 40 mark the linked flag as lost and found
		if (af.getID()>=33 && af.getID()<=40) {
			pdFlag.updateColumn("FLAG", "LOSTANDFOUND", flag.getID(), "Y");
		}
    	
    }

	/**
	 * For options whose dialog code is one of the eight listed codes, makes sure the option is
	 * shown and not removed; options with no dialog or another code are left alone.
	 */
	private void adjustFlagOptionForOutscanScreens(FlagOptions fo, Dialogs dialogs) throws ServerArchipelException {
		if (dialogs != null) {
			if ("OutScan".equals(dialogs.getCode()) || "OutScanSortBatch".equals(dialogs.getCode()) || "DeliveryNote".equals(dialogs.getCode())
					|| "OutscanBulkPutUpByRoute".equals(dialogs.getCode()) || "BundleSortScan".equals(dialogs.getCode()) || "UniqueBundle".equals(dialogs.getCode())
					|| "OutscanMultiRead".equals(dialogs.getCode()) || "CleanScanSingleRead".equals(dialogs.getCode())) {
		
				// Stores only when something changes: show=false and remove=false becomes
				// show=true and is stored, while show=true and remove=false causes no write.
				if (!fo.isShow() || fo.isRemove()) {
					fo.setShow(true);
					fo.setRemove(false);
					genericStore(fo);
				}
			}
		}
    }

    /**
     * Returns true when automatic flag 29 is linked to a flag whose useinwebapplication is 'Y'; a
     * missing link or a failed query gives false.
     */
    public boolean existsAutoFlagForRepairWEB() throws ServerArchipelException {
    
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "select af.automaticflag_id\r\n" + 
        		"  from AUTOMATICFLAG af, flag f\r\n" + 
        		" where af.automaticflag_id = ?\r\n" + 
        		"   and f.flag_id = af.flag_id\r\n" + 
        		"   and f.useinwebapplication = 'Y' ";

        try {
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setInt(1, 29);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs,stmt);
        }
        return false;

    }   // existsAutoFlagForRepairWEB
    
    
    /**
     * As existsAutoFlagForRepairWEB, but also requires a UNIQUEITEMFLAG row that puts the linked
     * flag on the given unique item.
     */
    public boolean hasAutoFlagForRepairWEB(long uniqueID) throws ServerArchipelException {
        
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "select af.automaticflag_id\r\n" + 
        		"  from automaticflag af, flag f, uniqueitemflag unf\r\n" + 
        		" where af.automaticflag_id = ?\r\n" + 
        		"   and f.flag_id = af.flag_id\r\n" + 
        		"   and f.useinwebapplication = 'Y'\r\n" + 
        		"   and unf.flag_id = f.flag_id\r\n" + 
        		"   and unf.uniqueitem_id = ? ";

        try {
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setInt(1, 29);
            stmt.setLong(2, uniqueID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs,stmt);
        }
        return false;
        
    }   // hasAutoFlagForRepairWEB
    
    

    /**
     * Inserts a UNIQUEITEMFLAG row for the item through INSERT ... SELECT, so when automatic flag
     * 29 has no web-enabled linked flag the select is empty, no row is inserted and no error is
     * raised.
     */
    public void storeAutoFlagForRepairWEB(long uniqueID, String remark) throws ServerArchipelException {
        
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "insert into uniqueitemflag\r\n" + 
        		"  (uniqueitem_id,\r\n" + 
        		"   flag_id,\r\n" + 
        		"   startdate,\r\n" + 
        		"   TIMESTAMP,\r\n" + 
        		"   systemuser_id,\r\n" + 
        		"   freetextitem)\r\n" + 
        		"  (select ?, f.flag_id, ? , ? , ? , ?\r\n" + 
        		"     from automaticflag af, flag f\r\n" + 
        		"    where af.automaticflag_id = ?\r\n" + 
        		"      and f.flag_id = af.flag_id\r\n" + 
        		"      and f.useinwebapplication = 'Y')";

        try {
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            // Bind order: item ID, today's start date, current timestamp, session user, remark,
            // then the automatic flag ID used in the subquery.
            stmt.setLong(index++, uniqueID);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            // The user comes from the current session, unlike create and store, which receive the
            // user ID as a parameter.
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setString(index++, remark);
            stmt.setInt(index++, 29);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs,stmt);
        }      

    } // storeAutoFlagForRepairWEB
    
    
    /**
     * Collects the flag IDs linked to events 33 to 40, whose event strings are written as literals
     * into the IN list. The query has no ORDER BY, so array positions follow the database's row
     * order rather than the event numbers.
     */
    public long[] getLostItemFlags() throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        Statement stmt = null;
        long[] lostItemFlagIDs = new long[8];
        String sqlStatement = "select AF.FLAG_ID from AUTOMATICFLAG AF where AF.EVENT IN ('"
            + AutomaticFlag.getEvent(33) + "', '"
            + AutomaticFlag.getEvent(34) + "', '"
            + AutomaticFlag.getEvent(35) + "', '"
            + AutomaticFlag.getEvent(36) + "', '"
            + AutomaticFlag.getEvent(37) + "', '"
            + AutomaticFlag.getEvent(38) + "', '"
            + AutomaticFlag.getEvent(39) + "', '"
            + AutomaticFlag.getEvent(40) + "')";
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sqlStatement);
            // Reads exactly eight rows into the fixed eight-element array.
            for (int i = 0; i < 8; i++) {
                rs.next();
                lostItemFlagIDs[i] = rs.getLong(1);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs,stmt);
        }
        return lostItemFlagIDs;
    }   // getLostItemFlags

    
    /**
     * Like getFlagID_LinkedToAutomaticFlag, but the row must also have FLAGTYPE 4; otherwise the
     * result is -1.
     */
    public long getFlagIDLinkedToAutomaticFlagForResidential(long automatFlagID) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        long result = -1;
        
        try {
            sqlStatement =
                    "select AF.FLAG_ID\r\n" + 
                    "  from AUTOMATICFLAG AF\r\n" + 
                    " where AF.AUTOMATICFLAG_ID = ?\r\n" + 
                    "   and AF.FLAGTYPE = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, automatFlagID);
            // index is 2 here, so this binds the FLAGTYPE placeholder.
            stmt.setInt(index, 4);

            rs = stmt.executeQuery();
            
            if (rs.next()) {
                long id = rs.getLong(1);
                
                if (!rs.wasNull()) {
                    result = id;
                }
                else {
                    result = -1;
                }
            }
            else {
                result = -1;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        finally {
            DbUtils.close(rs,stmt);
        }
        return result;
        
    }   // getFlagIDLinkedToAutomaticFlagForResidential

    
    /**
     * Returns automatic flags 47 and 48 with FLAGTYPE 3, each holding only its ID, its flag ID and
     * the flag code; every other field keeps its default.
     */
    public List<AutomaticFlag> getFlagsLinkedToAutomaticFlagForContainerReTare() throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = 
          "          select AF.AUTOMATICFLAG_ID, AF.FLAG_ID, F.CODE\n" +
                  "            from AUTOMATICFLAG AF\n" +
                  "            join FLAG F\n" +
                  "              on F.FLAG_ID = AF.FLAG_ID\n" +
                  "           where AF.AUTOMATICFLAG_ID in (%d, %d)\n" +
                  "             and AF.FLAGTYPE = %d\n";

        // The three numbers are formatted into the SQL text, so the statement has no placeholders
        // to bind.
        sqlStatement = String.format(sqlStatement, 47, 48, 3);
        
        List<AutomaticFlag> flags = new ArrayList<>();
        
        try {
            stmt = con.prepareStatement(sqlStatement);            
            rs = stmt.executeQuery();
            AutomaticFlag flag;
            int index;
            
            while (rs.next()) {
                index = 1;
                flag = new AutomaticFlag(rs.getLong(index++));
                // The inner join drops rows whose flag_id is NULL, so there is no wasNull check
                // here.
                flag.setFlag(new Flag(rs.getLong(index++)));
                flag.getFlag().setCode(rs.getString(index));
                flags.add(flag);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs,stmt);
        }
        return flags;   
    }   // getFlagsLinkedToAutomaticFlagForContainerReTare
    
}
