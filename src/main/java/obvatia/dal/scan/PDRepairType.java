/*
 * Maps repair types between the REPAIRTYPE table, its REPAIRTYPE_DESC description rows and
 * RepairType objects, and runs the lookups used for combos, scanning, the repair pointer and
 * service charges. The constructor fixes the column list and SQL that the base delegate uses to
 * load, create, store and remove. readDataIntoObject reads those columns and createOrStore binds
 * them in the same order, so the three must change together. Most queries take their connection
 * from Transaction, close result set and statement in finally, and pass failures to
 * ExceptionHandlerServer.handle. Descriptions come from a per-row helper call, a language
 * subselect, or, in getAllRepairTypes, one bulk read of the description table.
 */
package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Image;
import obvatia.bl.product.Activity;
import obvatia.bl.scan.PlantRepairTypeSettings;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.RepairTypeGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dto.rere.RepairTypeDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.RepairTypeHistoryInfo;
import obvatia.rest.client.entities.RepairTypeResource;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDRepairType extends PersistenceDelegate<RepairType>
{
	
	/**
	 * Reads and writes the multilingual descriptions of a repair type; postConstruct points it at
	 * REPAIRTYPE_DESC before any load or store relies on it.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	/**
	 * Counts the repair types linked to a business unit, so getAllAutoAddRepairTypes can decide
	 * whether to restrict its result to that unit.
	 */
	private PDRepairTypesPerBU pdRepairTypesPerBU;
	/**
	 * Loads and stores the dialog flex fields of a repair type under the key RepairType, from
	 * loadDetails and actionsAfterStorePO.
	 */
	private PDDialogFlexFieldHelper<RepairType> dialogFlexFieldPDHelper;
	
	@Autowired
	public PDRepairType( DescriptionObjectPDHelper pdDescriptionObject )
	{
		this.pdDescriptionObject = pdDescriptionObject;

		// This column order, ID first, is the order readDataIntoObject reads. LOAD and
		// retrieveRepairTypeMap select through it, so a new column needs a matching read there and
		// a bind in createOrStore.
		TABLE_FIELDS = " REPAIRTYPE_ID, CODE, ACTIVE, DEFAULTFOR, DEFAULTTIME, LEGACYCODE "
								+ ", SYSTEMUSER_ID, TIMESTAMP, "
								+" AUTOADDONREPAIRSCAN, CATEGORY, SELECTABLEFOR, ACTIVITY_ID, REPAIRPOINTERSELECTABLE, REPAIRPOINTERSEQUENCE, "
								+" REPAIRUSAGE, ALLOWMANUALPRICE, IMAGE_ID, SEQUENCENUMBER, REPAIRTYPEGROUP_ID, COLOR ";

		// Twenty placeholders: the ID first, then the same nineteen values createOrStore binds for
		// STORE, in TABLE_FIELDS order.
		CREATE = " insert into REPAIRTYPE (REPAIRTYPE_ID, CODE, ACTIVE, DEFAULTFOR, DEFAULTTIME, LEGACYCODE "
								+ ", SYSTEMUSER_ID, TIMESTAMP, "
								+ "\t\t\t\t\t\t\t\t\t\t\t\tAUTOADDONREPAIRSCAN, CATEGORY, SELECTABLEFOR, ACTIVITY_ID, REPAIRPOINTERSELECTABLE, REPAIRPOINTERSEQUENCE, "
								+ "\t\t\t\t\t\t\t\t\t\t\t\tREPAIRUSAGE, ALLOWMANUALPRICE, IMAGE_ID, SEQUENCENUMBER, REPAIRTYPEGROUP_ID, COLOR)  values (?, ?, ?, ?, ?, ?, ?"
								+ ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		// Nineteen SET placeholders followed by the ID in the WHERE clause, which is why
		// createOrStore binds the ID last on an update rather than first.
		STORE = "update REPAIRTYPE \t\tset CODE = ?, ACTIVE = ?, DEFAULTFOR = ?, DEFAULTTIME = ?"
								+ ",  LEGACYCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, "
								+ "\t\t\t\tAUTOADDONREPAIRSCAN = ?, CATEGORY = ?, SELECTABLEFOR = ?, ACTIVITY_ID = ?, REPAIRPOINTERSELECTABLE = ?, "
								+ "\t\t\t\tREPAIRPOINTERSEQUENCE = ?, REPAIRUSAGE = ?, ALLOWMANUALPRICE = ?, IMAGE_ID = ?, SEQUENCENUMBER = ?, REPAIRTYPEGROUP_ID = ?, COLOR = ? \twhere REPAIRTYPE_ID = ?";

		// The single placeholder takes the repair type ID, bound by loadInfo.
		LOAD = "select " + TABLE_FIELDS + " \tfrom REPAIRTYPE  where REPAIRTYPE_ID = ? "; 
		

		REMOVE = "delete from REPAIRTYPE where REPAIRTYPE_ID = ?";
	} 
	/**
	 * Runs after constructor injection, so the helper knows its table before
	 * loadCodesAndDescriptions or storeDescriptions is called on it.
	 */
	@PostConstruct
	public void postConstruct() {
	  pdDescriptionObject.initialize("REPAIRTYPE_DESC");
	 }
  
  /****************************************************************************************/
	@Override
	public List<RepairType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Returns the repair types matching the criteria, ordered by code, each with all its
		// descriptions; one extra description query runs per row, so cost grows with the result
		// size. If handle returns instead of throwing, the result is null when the failure came
		// before the list was created, otherwise the rows read so far.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RepairType> al = null;

		try {
			// Same columns in the same order as TABLE_FIELDS, so positions here match
			// readDataIntoObject.
			String sqlStatement = 
				"SELECT REPAIRTYPE_ID, CODE, ACTIVE, DEFAULTFOR, DEFAULTTIME, LEGACYCODE, SYSTEMUSER_ID, TIMESTAMP, "
				+"\t\t\t\tAUTOADDONREPAIRSCAN, CATEGORY, SELECTABLEFOR, ACTIVITY_ID, REPAIRPOINTERSELECTABLE, REPAIRPOINTERSEQUENCE, "
				+"\t\t\t\tREPAIRUSAGE, ALLOWMANUALPRICE, IMAGE_ID, SEQUENCENUMBER, REPAIRTYPEGROUP_ID, COLOR "
				+ "\t FROM REPAIRTYPE ";
			// A null clause means no criteria: neither WHERE nor bind variables are added, and
			// binding below is skipped on the same test so the placeholder count matches.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
			sqlStatement += " ORDER BY CODE ";

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList<>();

			while (rs.next()) {
				int index = 1;
				// Columns are read by position in SELECT order. The three nullable foreign keys
				// use wasNull, so a NULL becomes a null reference rather than an object with ID 0.
				RepairType reptyp = new RepairType(rs.getLong(index++));
				reptyp.setCode(rs.getString(index++));
				reptyp.setActive("Y".equals(rs.getString(index++)));
				reptyp.setDefaultFor(rs.getInt(index++));
				reptyp.setDefaultTime(rs.getInt(index++));
				reptyp.setLegacyCode(rs.getString(index++));
				reptyp.setSystemUserID(rs.getLong(index++));
				reptyp.setTimestamp(rs.getTimestamp(index++));
				reptyp.setAutoAddRepairScan("Y".equals(rs.getString(index++)));
				reptyp.setCategory(rs.getInt(index++));
				reptyp.setSelectableFor(rs.getInt(index++));
				long activityID = rs.getLong(index++);
				if(rs.wasNull())
					reptyp.setActivity(null);
				else
					reptyp.setActivity(new Activity(activityID));
				reptyp.setRepairPointerSelectable("Y".equals(rs.getString(index++)));
				reptyp.setRepairPointerSequence(rs.getInt(index++));
				reptyp.setRepairUsage(rs.getInt(index++));
				// ALLOWMANUALPRICE is numeric: 1 is true, and any other value, including NULL read
				// as 0 by getInt, is false.
				reptyp.setAllowManualPrice(rs.getInt(index++) == 1);
				long imageID = rs.getLong(index++);
				if(rs.wasNull())
					reptyp.setImage(null);
				else
					reptyp.setImage(new Image(imageID));
				reptyp.setRepairUsageSequenceNumber(rs.getInt(index++));
				long repairTypeGroupID = rs.getLong(index++);
				if(rs.wasNull())
					reptyp.setRepairTypeGroup(null);
				else
					reptyp.setRepairTypeGroup(new RepairTypeGroup(repairTypeGroupID));
				// Last column, so index is not advanced.
				reptyp.setColor(rs.getString(index));
				
				// description from child table	                           		  
				@SuppressWarnings("unchecked")
				ArrayList<DescriptionObject> allDescriptions =
						  					(ArrayList<DescriptionObject>)pdDescriptionObject.loadCodesAndDescriptions(reptyp.getID());
				reptyp.setAllDescriptions(allDescriptions);	
				al.add(reptyp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
    /**
     * Lists repair types selectable on the repair pointer, ordered by pointer sequence then code,
     * each with its descriptions. With a positive business unit ID only types linked to that unit
     * through REPAIRTYPESPERBU are read. If that gives no row, a second query over all
     * pointer-selectable types with usage up to 1 is used instead; if that is empty too, the empty
     * list is returned.
     */
    public ArrayList<RepairType> getCollectionForRepairPointer(long businessUnitID) throws ServerArchipelException 
    {		
      Connection con = Transaction.getConnection(); 
      PreparedStatement stmt = null;
      ResultSet rs = null;
	  ArrayList<RepairType> al = null;	

      try 
      {
      	String sqlStatement = "SELECT RT.REPAIRTYPE_ID, RT.CODE, RT.REPAIRPOINTERSELECTABLE, RT.SELECTABLEFOR, RT.DEFAULTFOR ";			
      	sqlStatement += "\t FROM REPAIRTYPE RT ";
      	// A business unit ID of zero or less skips both the join and its bind, so the query covers
      	// every repair type.
      	if (businessUnitID > 0)
      		sqlStatement += ", REPAIRTYPESPERBU RPB ";
      	// 0 = 0 lets the business-unit condition start with AND whether or not it is added.
      	sqlStatement += " WHERE 0 = 0 ";
      	if (businessUnitID > 0)
        	sqlStatement += " AND RPB.REPAIRTYPE_ID = RT.REPAIRTYPE_ID AND RPB.BUSINESSUNIT_ID = ? ";			
      	sqlStatement += " ORDER BY RT.REPAIRPOINTERSEQUENCE, RT.CODE";
      	stmt = con.prepareStatement(sqlStatement);
      	int i = 1;
      	if (businessUnitID > 0)
      	stmt.setLong(i++, businessUnitID);
      	rs = stmt.executeQuery();
      	// The fetch size only sets the list's starting capacity; the list still grows to hold
      	// every kept row.
      	al = new ArrayList<>(rs.getFetchSize());
			// This next() tests for an empty result and also moves onto the first row, which is
			// why that row is handled before the loop that continues with next().
			if (!rs.next())
			{
				if (businessUnitID>0)
			    {
			      // nothing for this BU: search all repair types, not only those of the current BU
			      stmt.close();
			      rs.close();
			      // This query filters on REPAIRPOINTERSELECTABLE and REPAIRUSAGE itself, so every
			      // row it returns passes the Y check below.
			      sqlStatement = "select RT.REPAIRTYPE_ID,\r\n"
			          + "       RT.CODE,\r\n"
			          + "       RT.REPAIRPOINTERSELECTABLE,\r\n"
			          + "       RT.SELECTABLEFOR,\r\n"
			          + "       RT.DEFAULTFOR\r\n"
			          + "  from REPAIRTYPE RT\r\n"
			          + " where RT.REPAIRPOINTERSELECTABLE = ?\r\n"
			          + "   and RT.REPAIRUSAGE <= ?\r\n"
			          + " order by RT.REPAIRPOINTERSEQUENCE, RT.CODE";
			      stmt = con.prepareStatement(sqlStatement);
			      stmt.setString(1, "Y");
			      stmt.setInt(2, 1);
			      rs = stmt.executeQuery();
			      if (!rs.next())
			      {
			        // The finally block still closes the second statement and result set, because
			        // the variables now refer to them.
			        return al;
			      }			      			      
			    }
			}
			long id = 0;			
			RepairType repairtype = null;
			ArrayList<DescriptionObject> allDescriptions = null;			
			// The business-unit query does not filter on REPAIRPOINTERSELECTABLE, so rows whose
			// third column is not Y are dropped here. Only ID, code, selectable-for, default-for
			// and descriptions are filled.
			if ("Y".equals(rs.getString(3))) 
			{
				id = rs.getLong(1);
				repairtype = new RepairType(id);
				repairtype.setCode(rs.getString(2));	
				repairtype.setSelectableFor(rs.getInt(4));								
				repairtype.setDefaultFor(rs.getInt(5));								
				// description from child table	                           		  
				allDescriptions =
					(ArrayList<DescriptionObject>)pdDescriptionObject.loadCodesAndDescriptions(repairtype.getID());
				repairtype.setAllDescriptions(allDescriptions);
				al.add(repairtype);			
			}
			while (rs.next()) 
			{		    
				if ("Y".equals(rs.getString(3))) 
				{
					id = rs.getLong(1);
					repairtype = new RepairType(id);		      
					repairtype.setCode(rs.getString(2));	
					// store only those with repairpointerselectable = Y
					repairtype.setSelectableFor(rs.getInt(4));	
					repairtype.setDefaultFor(rs.getInt(5));
					// description from child table	                           		  
					allDescriptions =
						(ArrayList<DescriptionObject>)pdDescriptionObject.loadCodesAndDescriptions(repairtype.getID());
					repairtype.setAllDescriptions(allDescriptions);
					al.add(repairtype);
				}			
			}		
      } catch (Exception e) {
		    ExceptionHandlerServer.handle(e);		    
      } finally {
        DbUtils.close(rs, stmt);		
      }		
      return al;
    }	
	public List<RepairType> getCollectionForCombo(int categ) throws ServerArchipelException 
	{		
    // A null selection means no active or selectable-for filter is applied.
    return getCollectionForCombo(categ, null);
  }			    		    
	public List<RepairType> getCollectionForCombo(int categ, Integer selection) throws ServerArchipelException 
	{
		// Returns ID, code, session-language description, selectable-for and category for combo
		// lists, in database order since the query has no ORDER BY. A categ of -1 lists every
		// category.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RepairType> al = new ArrayList<>();

		try {
			// The first placeholder sits inside the description subselect and takes the language
			// ID. The active and selectable-for conditions are added only when a category is given
			// and selection is non-null; with categ -1 a selection is ignored. Example: categ 2,
			// selection 1 binds language, 2, Y, 0, 1 and returns active category-2 types with
			// SELECTABLEFOR 0 or 1.
			String sqlStatement = "  select RT.REPAIRTYPE_ID,  RT.CODE, "+PersistenceDelegate.getCFsDescriptionSubSelect("RT.REPAIRTYPE_ID","REPAIRTYPE", "?")
				+"\t\t\t\t\t, SELECTABLEFOR, CATEGORY "
				+"    from REPAIRTYPE RT "+((categ != -1) ? "   where RT.CATEGORY = ? " : "" ) +
				         ((categ != -1 && selection != null) ? "\tand RT.ACTIVE = ? \tand RT.SELECTABLEFOR in (?, ?) " : "");
			
			stmt = con.prepareStatement(sqlStatement);
			int idx =1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      if(categ != -1)
      {
      	stmt.setInt(idx++, categ);
      	if (selection != null)
      	{
          stmt.setString(idx++, "Y");
          stmt.setInt(idx++, 0);
          stmt.setInt(idx++, selection);
      	}      		
      }

			rs = stmt.executeQuery();

			while (rs.next()) 
			{				
			  idx = 1;
			  RepairType reptyp = new RepairType(rs.getLong(idx++));
				
				reptyp.setCode(rs.getString(idx++));
				// Only the session-language description is attached, as one DescriptionObject
				// built from the subselect column.
				reptyp.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
				reptyp.setSelectableFor(rs.getInt(idx++));
				reptyp.setCategory(rs.getInt(idx++));
				al.add(reptyp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;

	}
  
  
  /****************************************************************************************/  
	@Override
	public void loadInfo(PreparedStatement stmt, RepairType po) throws Exception {
		// Requires stmt to have the ID as its only placeholder and to select TABLE_FIELDS in
		// order, as LOAD does. A missing row raises SQLException with vendor code 1403. Only the
		// result set is closed here; the statement is left to the caller.
		ResultSet rs = null;

		try {
			RepairType repairtype = po;
			stmt.setLong(1, repairtype.getID());
			rs = stmt.executeQuery();

			if (!rs.next())
				throw new SQLException("", "", 1403);

			// Reading starts at column 1, and the descriptions loaded next replace any the object
			// already held.
			readDataIntoObject(rs, repairtype, 1);			                           		  
			// description from child table	                           		  
			@SuppressWarnings("unchecked")
			ArrayList<DescriptionObject> allDescriptions =
					  					(ArrayList<DescriptionObject>)pdDescriptionObject.loadCodesAndDescriptions(repairtype.getID());
			repairtype.setAllDescriptions(allDescriptions);		  
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RepairType po, int idx) throws SQLException {
		// Reads the twenty TABLE_FIELDS columns starting at idx and returns the index after the
		// last one, so a caller can keep reading later columns of the same row; from idx 1 it
		// returns 21. It also overwrites the object's ID.
		RepairType repairType = po;

		repairType.setID(rs.getLong(idx++));
		repairType.setCode(rs.getString(idx++));				  
		repairType.setActive("Y".equals(rs.getString(idx++)));
		repairType.setDefaultFor(rs.getInt(idx++));
		repairType.setDefaultTime(rs.getInt(idx++));
		
		repairType.setLegacyCode(rs.getString(idx++));		
		repairType.setSystemUserID(rs.getLong(idx++));
		repairType.setTimestamp(rs.getTimestamp(idx++));
		
		repairType.setAutoAddRepairScan("Y".equals(rs.getString(idx++)));
		repairType.setCategory(rs.getInt(idx++));
		repairType.setSelectableFor(rs.getInt(idx++));
		// Activity, image and group are nullable. wasNull after getLong separates a NULL from a
		// stored 0, and a NULL leaves the reference null.
		long id = rs.getLong(idx++);
		if(rs.wasNull())
		   repairType.setActivity(null);
		else
		   repairType.setActivity(new Activity(id));		
		
		repairType.setRepairPointerSelectable("Y".equals(rs.getString(idx++)));
		repairType.setRepairPointerSequence(rs.getInt(idx++));
		repairType.setRepairUsage(rs.getInt(idx++));
		repairType.setAllowManualPrice(rs.getInt(idx++) == 1);
		long imageID = rs.getLong(idx++);
		if(rs.wasNull())
			repairType.setImage(null);
		else
			repairType.setImage(new Image(imageID));
		repairType.setRepairUsageSequenceNumber(rs.getInt(idx++));
		long repairTypeGroupID = rs.getLong(idx++);
		if(rs.wasNull())
			repairType.setRepairTypeGroup(null);
		else
			repairType.setRepairTypeGroup(new RepairTypeGroup(repairTypeGroupID));
		repairType.setColor(rs.getString(idx++));
		
		return idx;
	}
  
  /****************************************************************************************/  
  @Override
  public void loadDetails(RepairType po) throws ServerArchipelException {
    // Ensures a PlantRepairTypeSettings exists; both branches then point it at a new RepairType
    // carrying only this ID before genericLoad fills it. Flex fields are loaded next, and the full
    // image only when an image reference is set.
    RepairType repairtype = po;
    if(repairtype.getPlantRepairTypeSettings() == null) {
    	repairtype.setPlantRepairTypeSettings(new PlantRepairTypeSettings());
    	repairtype.getPlantRepairTypeSettings().setRepairType(new RepairType(repairtype.getID()));
    }
    else
    	repairtype.getPlantRepairTypeSettings().setRepairType(new RepairType(repairtype.getID()));
    	

    genericLoad(repairtype.getPlantRepairTypeSettings());
    dialogFlexFieldPDHelper.loadFlexFields(repairtype, "RepairType");
    if(repairtype.getImage() != null) {
		genericLoad(repairtype.getImage());
    }
  } // end loadDetails
	  
	  @Override
	  protected void actionsAfterCreatePO(RepairType obj) throws ServerArchipelException {
		  // Create and update persist dependent data the same way, so the create hook reuses the
		  // store hook.
		  actionsAfterStorePO(obj);
	  }

	  @Override 
	  protected void actionsAfterStorePO(RepairType obj) throws ServerArchipelException {
		  RepairType repairtype = obj;
	      // The single settings object is wrapped in a list for genericStoreAll, keyed by the
	      // repair type ID. With no settings nothing is stored for them, while flex fields are
	      // stored in either case.
	      ArrayList<PlantRepairTypeSettings> plantRepairTypeSettings = new ArrayList<>();
	      if(repairtype.getPlantRepairTypeSettings() != null) {
	    	  plantRepairTypeSettings.add(repairtype.getPlantRepairTypeSettings());
	      }
	      if (!plantRepairTypeSettings.isEmpty()) {
		    	genericStoreAll(repairtype.getID(), plantRepairTypeSettings);
		    }
		  
	      dialogFlexFieldPDHelper.storeFlexFields(obj, "RepairType");
	  } // end actionsAfterStore


    /**
     * Binds the columns for CREATE or STORE, runs the statement, then stores the descriptions. On
     * create it takes the next REPAIRTYPE ID, binds it first and sets it on the object, so the
     * descriptions are stored under the new ID. On update the ID is bound last, to match the WHERE
     * clause. Returns the new ID on create and 0 on update.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po,	long sysUserID, boolean createOperation) throws Exception 
	{
		long id = 0;
		int idx = 1;
		
		RepairType repairtype = (RepairType) po;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "REPAIRTYPE");
			stmt.setLong(idx++, id);		
			po.setID(id);	
		}

		stmt.setString(idx++, repairtype.getCode());
		stmt.setString(idx++, repairtype.isActive() ? "Y" : "N");
		stmt.setInt(idx++, repairtype.getDefaultFor());
		stmt.setInt(idx++, repairtype.getDefaultTime());
		stmt.setString(idx++, repairtype.getLegacyCode());
		// User and timestamp come from the argument and the server clock on each write, not from
		// the object's own fields.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(idx++, repairtype.isAutoAddRepairScan() ? "Y" : "N");
		stmt.setInt(idx++, repairtype.getCategory());
		stmt.setInt(idx++, repairtype.getSelectableFor());
		// Nullable references are bound as SQL NULL with an explicit type, because a missing
		// object has no ID to bind.
		if(repairtype.getActivity() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, repairtype.getActivity().getID());
		stmt.setString(idx++, repairtype.isRepairPointerSelectable() ? "Y" : "N");
		stmt.setInt(idx++, repairtype.getRepairPointerSequence());
		stmt.setInt(idx++, repairtype.getRepairUsage());
		stmt.setInt(idx++, repairtype.isAllowManualPrice() ? 1 : 0);
		if(repairtype.getImage() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, repairtype.getImage().getID());
		stmt.setInt(idx++, repairtype.getRepairUsageSequenceNumber());
		if(repairtype.getRepairTypeGroup() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, repairtype.getRepairTypeGroup().getID());
		if (repairtype.getColor() == null)
			stmt.setNull(idx++, Types.VARCHAR);
		else
			stmt.setString(idx++, repairtype.getColor());
		if (!createOperation )
			stmt.setLong(idx++, po.getID());
		
		// An update matching no row means the ID is not in the table and raises SQLException with
		// vendor code 1403; the row count of a create is not checked.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) 
			throw new SQLException("", "", 1403);
	
		// descriptions
		pdDescriptionObject.storeDescriptions(repairtype.getID(), sysUserID, repairtype.getAllDescriptions());
		return id;
	}
  
	@Override
	public long create(PreparedStatement stmt, RepairType po, long sysUserID)
			throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RepairType po, long sysUserID)
			throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

  /****************************************************************************************/  
  public List<RepairType> getAllRepairTypesDefaultFor() throws ServerArchipelException
  {
    // Lists active repair types with DEFAULTFOR above 0, ordered by code, with the description in
    // the session language. The list is created only on the first row, so the result is null when
    // nothing matches.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long languageID = getSession().getCurrentLanguage().getID();
    List<RepairType> a = null;

    try 
    {
      // The language ID is concatenated into the subselect as a number instead of being bound, so
      // this statement has no placeholders. The subselect is the ninth column, read into the
      // descriptions below.
      String sqlStatement = "select REPAIRTYPE_ID, CODE, ACTIVE, DEFAULTFOR, "
        + "\t\t\t\tDEFAULTTIME, LEGACYCODE, SYSTEMUSER_ID, TIMESTAMP, "
        + "" + getCFsDescriptionSubSelect("REPAIRTYPE.REPAIRTYPE_ID","REPAIRTYPE", String.valueOf(languageID))
        +"\t\t\t\t, AUTOADDONREPAIRSCAN \t";
			sqlStatement += "from REPAIRTYPE  ";
			sqlStatement += " where DEFAULTFOR > 0 ";
			sqlStatement += " and ACTIVE = 'Y' ";				
			sqlStatement += " order by CODE ";		
      	stmt = con.prepareStatement(sqlStatement);
      	rs = stmt.executeQuery();
      	while (rs.next()) 
      	{    		
   		  RepairType rt = new RepairType(rs.getLong(1));				
				rt.setCode(rs.getString(2));
				rt.setActive("Y".equals(rs.getString(3)));	
				rt.setDefaultFor(rs.getInt(4));
				rt.setDefaultTime(rs.getInt(5));				
				rt.setLegacyCode(rs.getString(6));
				rt.setSystemUserID(rs.getLong(7));
				rt.setTimestamp(rs.getTimestamp(8));
				rt.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(9));
				rt.setAutoAddRepairScan("Y".equals(rs.getString(10)));

				if (a == null)
					a = new ArrayList<>();
				a.add(rt);
      	}	
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);			
    } finally  {
      DbUtils.close(rs, stmt);
    }
    return a;
  }
  /****************************************************************************************/    
  public List<RepairType> getAllAutoAddRepairTypes(long uniqueItemID, long businessUnitID) throws ServerArchipelException
  {
    // Lists active auto-add repair types with usage up to 1 that have no REPAIRHISTORY row for
    // this unique item dated today, ordered by code. When the business unit has entries in
    // REPAIRTYPESPERBU only those types are returned. A unit with none, or an ID of zero or less,
    // gets every matching type.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long languageID = getSession().getCurrentLanguage().getID();
    int noRepairTypesPerBU = 0;
    int index = 1;
    List<RepairType> a = new ArrayList<>();

    try {
      if (businessUnitID > 0)
        noRepairTypesPerBU = pdRepairTypesPerBU.getNoOfRepairTypesPerBU(businessUnitID);
      // TRUNC drops the time part of REPAIRDATE, so any history row from today matches the date
      // bound below and excludes that type.
      String sqlStatement = "select R.REPAIRTYPE_ID, R.CODE, R.ACTIVE, R.DEFAULTFOR, "
        + "\t\t\t\tR.DEFAULTTIME, R.LEGACYCODE, R.SYSTEMUSER_ID, R.TIMESTAMP, "
        + "" + getCFsDescriptionSubSelect("R.REPAIRTYPE_ID","REPAIRTYPE", String.valueOf(languageID))
        + "\t\t\t\t, R.AUTOADDONREPAIRSCAN \t"
        + "from REPAIRTYPE R "
        + (noRepairTypesPerBU > 0 ? ", REPAIRTYPESPERBU RB " : "")
        + " where R.AUTOADDONREPAIRSCAN = 'Y' "
        + " and R.ACTIVE = 'Y' "
        + "  and R.REPAIRUSAGE <= ? "
        + "   and not exists (select * "
        + "\t\t\t\t\t\t\t\t\t\t\tfrom REPAIRHISTORY RH "
        + "                     where RH.REPAIRTYPE_ID = R.REPAIRTYPE_ID "
        + "                     and RH.UNIQUEITEM_LINK_ID = ? "
        + "                     and TRUNC(RH.REPAIRDATE) = ? ) "
        + (noRepairTypesPerBU > 0 ? " and RB.REPAIRTYPE_ID = R.REPAIRTYPE_ID " : "")
        + (noRepairTypesPerBU > 0 ? " and RB.BUSINESSUNIT_ID = ? " : "")
        + " order by R.CODE ";

      stmt = con.prepareStatement(sqlStatement);
      // Bind order follows the placeholders: usage limit 1, the unique item, today's date, then
      // the business unit only when the join was added.
      stmt.setInt(index++, 1);    
      stmt.setLong(index++, uniqueItemID);    
      stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
      if (noRepairTypesPerBU > 0)
        stmt.setLong(index, businessUnitID);      
      
      rs = stmt.executeQuery();
      while (rs.next()) 
      {
        index = 1;
        RepairType rt = new RepairType(rs.getLong(index++));
        rt.setCode(rs.getString(index++));
        rt.setActive("Y".equals(rs.getString(index++)));	
        rt.setDefaultFor(rs.getInt(index++));
        rt.setDefaultTime(rs.getInt(index++));
        rt.setLegacyCode(rs.getString(index++));
        rt.setSystemUserID(rs.getLong(index++));
        rt.setTimestamp(rs.getTimestamp(index++));
        rt.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
        rt.setAutoAddRepairScan("Y".equals(rs.getString(index++)));
        a.add(rt);
      }    		

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally  {
      DbUtils.close(rs, stmt);
    }
    return a;
  }
  /****************************************************************************************/  
	@Override
	public String getDBColumnByProperty(String property) {
		// Translates a property name into a REPAIRTYPE column name. Matching is exact and
		// case-sensitive: "active" is lowercase while the other keys are uppercase. Any other name
		// throws IllegalArgumentException.
		switch (property) {
		case "active":
			return "ACTIVE";
    case "CATEGORY":
    	return "category";
		case "SEQUENCENUMBER":
			return "SEQUENCENUMBER";
		case "REPAIRUSAGE":
			return "REPAIRUSAGE";
		case "REPAIRTYPE_ID":
			return "REPAIRTYPE_ID";
		case "REPAIRTYPEGROUP_ID":
			return "REPAIRTYPEGROUP_ID";
		default:
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
	/****************************************************************************************/  
    public boolean isUsageSequenceNumberAlreadyUsed(SelectionCriteria sc) throws ServerArchipelException {
		// Returns true when at least one REPAIRTYPE row matches the criteria; with no criteria,
		// any row at all counts. 0 = 0 lets the criteria clause be appended with AND. Binding
		// starts at parameter 1 because no placeholder precedes it. Returns false if handle
		// returns after a failure.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1 "+ 
				"  from REPAIRTYPE ";
			sqlStatement = sqlStatement.concat(" where 0 = 0 ");
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(1, stmt, sc);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		}finally {
			DbUtils.close(rs, stmt);
		}
	}
	
    public List<RepairTypeDTO> getAllRepairTypesForUsage(int repairUsage) throws ServerArchipelException {
		// Returns active category-1 repair types as DTOs, with image data and descriptions in two
		// languages: the user's profile language and the plant language of the current business
		// unit. Outer joins keep types that lack either description or an image. Column order must
		// match what RepairTypeDTO.getAllRepairTypesFromResultSet reads.
		List<RepairTypeDTO> repairTypes = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;

        try {      		  
          // For usage 3 only REPAIRUSAGE 3 matches. Any other value also takes usage 0, so usage 2
          // binds 0 and 2 and matches either.
          String sqlStatement = "select RT.REPAIRTYPE_ID,\r\n"
					+ "       RTD.DESCRIPTION,\r\n"
					+ "       RTD2.DESCRIPTION,\r\n"
					+ "       RT.CODE,\r\n"
					+ "       I.IMAGE,\r\n"
					+ "       RT.AUTOADDONREPAIRSCAN,\r\n"
					+ "       RT.SEQUENCENUMBER,\r\n"
					+ "       RT.DEFAULTTIME,\r\n"
					+ "       RT.ALLOWMANUALPRICE\r\n"
					+ "  from REPAIRTYPE RT\r\n"
					+ "  left outer join REPAIRTYPE_DESC RTD\r\n"
					+ "    on RTD.REPAIRTYPE_ID = RT.REPAIRTYPE_ID\r\n"
					+ "   and RTD.LANGUAGE_ID = ?\r\n"
					+ "  left outer join REPAIRTYPE_DESC RTD2\r\n"
					+ "    on RTD2.REPAIRTYPE_ID = RT.REPAIRTYPE_ID\r\n"
					+ "   and RTD2.LANGUAGE_ID = ?\r\n"
					+ "  left outer join IMAGE I\r\n"
					+ "    on I.IMAGE_ID = RT.IMAGE_ID\r\n"
					+ " where RT.ACTIVE = ?\r\n"
					+ "   and RT.CATEGORY = ?\r\n"
					+ (repairUsage != 3
							? "   and (RT.REPAIRUSAGE = ? or RT.REPAIRUSAGE = ?)"
							: "   and RT.REPAIRUSAGE = ?");
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID());
			stmt.setString(index++, "Y");
			stmt.setInt(index++, 1);
			if (repairUsage != 3) {
				stmt.setInt(index++, 0);
			}
			// The requested usage is the last placeholder, at position 6 when 0 was bound before
			// it and 5 otherwise.
			stmt.setInt(index, repairUsage);
			rs = stmt.executeQuery();

			repairTypes = RepairTypeDTO.getAllRepairTypesFromResultSet(rs);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return repairTypes;
	}

	public List<RepairType> getRepairTypesForComboByRepairUsage(int repairUsage) throws ServerArchipelException {
		// Applies the same usage rule as getAllRepairTypesForUsage across all categories,
		// returning ID, code and session-language description in database order. The language is
		// the first placeholder, inside the subselect.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RepairType> al = new ArrayList<>();

		try {
			String sqlStatement = "  select RT.REPAIRTYPE_ID,  RT.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("RT.REPAIRTYPE_ID","REPAIRTYPE", "?")
					+ "  from REPAIRTYPE RT "
					+ "   where RT.ACTIVE = ?"
					+ (repairUsage != 3
							? "   and (RT.REPAIRUSAGE = ? or RT.REPAIRUSAGE = ?)"
							: "   and RT.REPAIRUSAGE = ?");

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setString(index++, "Y");

			if (repairUsage != 3) {
				stmt.setInt(index++, 0);
			}
			stmt.setInt(index, repairUsage);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				RepairType reptyp = new RepairType(rs.getLong(index++));
				reptyp.setCode(rs.getString(index++));
				// Last column, so index is not advanced.
				reptyp.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index)));
				al.add(reptyp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;

	}

	public List<RepairTypeHistoryInfo> getServiceChargeRepairTypeCounts(long customerID,
			long uniqueItemID,
			long distributionPointID) throws ServerArchipelException {
		// Builds one entry per active category-2 repair type that has a group and a description in
		// the session language. Each entry holds today's uninvoiced repair quantity for this
		// customer, distribution point and unique item, and the invoice business unit from the
		// customer's activity at the current business unit.
		List<RepairTypeHistoryInfo> repairTypeHistoriesInfo = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The CTE fetches the item's CUSTOMEROWNED flag, and the cross join puts it on every
			// row; if the item ID matches nothing, the CTE is empty and so is the result.
			// SELECTABLEFOR 0 is offered for any item, 1 only when not customer owned, 2 only when
			// customer owned. With no history row RHQTY is 0 through NVL; each matching history
			// row gives its own output row.
			String sqlStatement = "with CURRENTUNIQUEITEM as\n"+
					"\t\t\t(select UI.CUSTOMEROWNED from UNIQUEITEM UI where UI.UNIQUEITEM_ID = ?)\n" +
					"select RT.REPAIRTYPE_ID,\n" +
					"       RT.CODE,\n" +
					"       RTD.DESCRIPTION,\n" +
					"       RH.REPAIRHISTORY_ID,\n" +
					"       NVL(RH.QUANTITY, 0) RHQTY,\n" +
					"       RT.COLOR,\n" +
					"       RT.DEFAULTTIME,\n" +
					"       RT.REPAIRTYPEGROUP_ID,\n" +
					"       RT.SEQUENCENUMBER,\n" +
					"       CUI.CUSTOMEROWNED,\n" +
					"       CUSTA.INVOICEBUSINESSUNIT_ID\n" +
					"  from REPAIRTYPE RT\n" +
					"  join REPAIRTYPE_DESC RTD\n" +
					"    on RT.REPAIRTYPE_ID = RTD.REPAIRTYPE_ID\n" +
					"  left join REPAIRHISTORY RH\n" +
					"    on RT.REPAIRTYPE_ID = RH.REPAIRTYPE_ID\n" +
					"    and RH.CUSTOMER_LINK_ID = ?\n" +
					"    and RH.DISTRIBUTIONPOINT_LINK_ID = ?\n" +
					"    and RH.UNIQUEITEM_LINK_ID = ?\n" +
					"    and RH.INVOICEHEADER_ID is null\n" +
					"    and trunc(RH.REPAIRDATE) = TRUNC(?)\n" +
					"  left join CUSTOMERACTIVITIES CUSTA\n" +
					"     on CUSTA.ACTIVITY_ID = RT.ACTIVITY_ID\n" +
					"   and CUSTA.PROCESSBUSINESSUNIT_ID = ?\n" +
					"   and CUSTA.CUSTOMER_ID = ?\n" +
					"  cross join CURRENTUNIQUEITEM CUI\n" +
					" where RTD.LANGUAGE_ID = ?\n" +
					"   and RT.CATEGORY = ?\n" + 
					"   and RT.ACTIVE = ?\n" +
					"   and RT.REPAIRTYPEGROUP_ID is not null\n" + 
					"\tand (RT.SELECTABLEFOR = ? or\n " + 
					"\t\t\t(RT.SELECTABLEFOR = ? and CUI.CUSTOMEROWNED = 'N') or\n " + 
					"\t\t\t(RT.SELECTABLEFOR = ? and CUI.CUSTOMEROWNED = 'Y'))\n" +
					" order by RT.SEQUENCENUMBER, RT.CODE\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Thirteen binds in placeholder order: item for the CTE, customer, distribution point,
			// item, today, current business unit, customer, language, category 2, Y, then
			// selectable-for 0, 1 and 2.
			stmt.setLong(index++, uniqueItemID);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, distributionPointID);
			stmt.setLong(index++, uniqueItemID);
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setInt(index++, 2);
			stmt.setString(index++, "Y");
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 1);
			stmt.setInt(index, 2);
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				RepairTypeHistoryInfo repairTypeHistoryInfo = new RepairTypeHistoryInfo();
				RepairTypeResource repairTypeResource = new RepairTypeResource();
				repairTypeResource.setId(rs.getLong(index++));
				repairTypeResource.setCode(rs.getString(index++));
				repairTypeResource.setDescription(rs.getString(index++));
				// A NULL history ID from the outer join reads as 0.
				repairTypeHistoryInfo.setRepairHistoryID(rs.getLong(index++));
				repairTypeHistoryInfo.setOriginalCount(rs.getLong(index++));
				// The new count starts as a copy of the stored quantity.
				repairTypeHistoryInfo.setNewCount(repairTypeHistoryInfo.getOriginalCount());
				repairTypeResource.setColor(rs.getString(index++));
				repairTypeResource.setDefaultTime(rs.getInt(index++));
				repairTypeResource.setRepairTypeGroupID(rs.getLong(index++));
				repairTypeResource.setSequenceNumber(rs.getInt(index++));
				repairTypeHistoryInfo.setRepairType(repairTypeResource);
				repairTypeHistoryInfo.setCustomerOwned("Y".equals(rs.getString(index++)));
				// A missing customer activity reads as 0 here.
				repairTypeHistoryInfo.setInvoiceBusinessUnitID(rs.getLong(index));

				repairTypeHistoriesInfo.add(repairTypeHistoryInfo);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return repairTypeHistoriesInfo;
	}
	
	public boolean existsRepairTypesForCustomer(long uniqueItemID, long customerID) throws ServerArchipelException {
		// Returns true when the customer's VARIABLESERVICES is other than 0 and at least one
		// active category-2 repair type is selectable for this item. The type must belong to an
		// active group with USAGE 1 and pass the same customer-owned rule as
		// getServiceChargeRepairTypeCounts. A missing item or customer gives false.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "with CURRENTUNIQUEITEM as\n" +
					" (select UI.CUSTOMEROWNED from UNIQUEITEM UI where UI.UNIQUEITEM_ID = ?)\n" +
					"select 1\n" +
					"  from REPAIRTYPE RT\n" +
					"  join REPAIRTYPEGROUP RTG\n" +
					"    on RT.REPAIRTYPEGROUP_ID = RTG.REPAIRTYPEGROUP_ID\n" +
					"   and RTG.ACTIVE = 'Y'\n" +
					"   and RTG.USAGE = ?\n" +
					" cross join CURRENTUNIQUEITEM CUI\n" +
					"  left join CUSTOMERACTIVITIES CUSTA\n" +
					"    on CUSTA.ACTIVITY_ID = RT.ACTIVITY_ID\n" +
					"   and CUSTA.PROCESSBUSINESSUNIT_ID = ?\n" +
					"   and CUSTA.CUSTOMER_ID = ?\n" +
					" where RT.CATEGORY = ?\n" +
					"   and RT.ACTIVE = 'Y'\n" +
					"   and (RT.SELECTABLEFOR = ? or\n" +
					"       (RT.SELECTABLEFOR = ? and CUI.CUSTOMEROWNED = 'N') or\n" +
					"       (RT.SELECTABLEFOR = ? and CUI.CUSTOMEROWNED = 'Y'))\n" +
					"   and exists (select C.VARIABLESERVICES\n" +
					"          from CUSTOMER C\n" +
					"         where C.CUSTOMER_ID = ?\n" +
					"           and C.VARIABLESERVICES <> ?)\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Binds: item for the CTE, group usage 1, current business unit, customer, category 2,
			// selectable-for 0, 1 and 2, customer, and 0 for the VARIABLESERVICES test.
			stmt.setLong(index++, uniqueItemID);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, customerID);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			stmt.setLong(index++, customerID);
			stmt.setInt(index, 0);

			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when handle returns after a failure.
		return false;
	}

	public List<RepairType> getRepairTypes(long uniqueItemID) throws ServerArchipelException {
		// Lists active, pointer-selectable repair types with usage up to 1 and DEFAULTFOR from 1
		// to 7, filtered by the item's customer-owned flag as above, ordered by pointer sequence
		// and code. Each gets its session-language description and the two button texts from
		// REPAIRTYPE_DESC.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RepairType> repairTypeList = new ArrayList<>();

		try {
			String sqlStatement = "with CURRENTUNIQUEITEM as\n"+
			" (select UI.CUSTOMEROWNED from UNIQUEITEM UI where UI.UNIQUEITEM_ID = ?)\n" +
			"select RT.REPAIRTYPE_ID,\n" +
			"       RT.CODE,\n" +
			"       RTD.DESCRIPTION,\n" +
			"       RTD.REPAIRPOINTERBUTTON1,\n" +
			"       RTD.REPAIRPOINTERBUTTON2,\n" +
			"       RT.DEFAULTFOR\n" +
			"  from REPAIRTYPE RT\n" +
			"  join REPAIRTYPE_DESC RTD\n" +
			"    on RTD.REPAIRTYPE_ID = RT.REPAIRTYPE_ID\n" +
			" cross join CURRENTUNIQUEITEM CUI\n" +
			" where RT.REPAIRPOINTERSELECTABLE = 'Y'\n" +
			"   and RT.REPAIRUSAGE <= ?\n" +
			"   and RT.ACTIVE = 'Y'\n" +
			"   and RTD.LANGUAGE_ID = ?\n"+
			"   and RT.DEFAULTFOR between ? and ?\n" +
			"   and (RT.SELECTABLEFOR = ? or\n" + 
			"       (RT.SELECTABLEFOR = ? and CUI.CUSTOMEROWNED = 'N') or\n" + 
			"       (RT.SELECTABLEFOR = ? and CUI.CUSTOMEROWNED = 'Y'))\n" +
			" order by RT.REPAIRPOINTERSEQUENCE, RT.CODE\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Binds: item for the CTE, usage limit 1, language, the DEFAULTFOR range 1 to 7, then
			// selectable-for 0, 1 and 2.
			stmt.setLong(index++, uniqueItemID);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 7);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 1);
			stmt.setInt(index, 2);
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				RepairType repairType = new RepairType(rs.getLong(index++));
				repairType.setCode(rs.getString(index++));
				repairType.setDescription(rs.getString(index++));
				DescriptionObject row1 = new DescriptionObject();
				row1.setDescription(rs.getString(index++));
				// Each button text goes into a one-element list; copying into an ArrayList makes
				// the list mutable, which List.of alone is not.
				repairType.setRow1Descriptions(new ArrayList<>(List.of(row1)));
				DescriptionObject row2 = new DescriptionObject();
				row2.setDescription(rs.getString(index++));
				repairType.setRow2Descriptions(new ArrayList<>(List.of(row2)));
				int defaultFor = rs.getInt(index);
				repairType.setDefaultFor(defaultFor);
				repairTypeList.add(repairType);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return repairTypeList;
	}
	
	/**
	 * Loads every repair type with two queries in total, one for the rows and one for all
	 * descriptions, instead of one description query per type as in getCollection. The map is
	 * keyed by ID and has no order.
	 */
	public Map<Long, RepairType> getAllRepairTypes() throws ServerArchipelException {
		Map<Long, RepairType> repairTypesMap = retrieveRepairTypeMap();
		loadAndFillAllDescriptionsForRepairTypes(repairTypesMap);
		return repairTypesMap;
	}

	private static void loadAndFillAllDescriptionsForRepairTypes(Map<Long, RepairType> repairTypeMap)
			throws ServerArchipelException {
		// An empty map needs no description query.
		if (repairTypeMap.isEmpty()) {
			return;
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Map<Long, List<DescriptionObject>> descriptionsMap = new HashMap<>();

		try {
			// The whole description table is read and rows with unknown IDs are skipped, so the
			// cost does not shrink when the map holds few repair types.
			String sqlStatement = "select REPAIRTYPE_ID,\n" +
					"       LANGUAGE_ID,\n" +
					"       DESCRIPTION,\n" +
					"       SYSTEMUSER_ID,\n" +
					"       TIMESTAMP,\n" +
					"       REPAIRPOINTERBUTTON1,\n" +
					"       REPAIRPOINTERBUTTON2\n" +
					"  from REPAIRTYPE_DESC";

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Long repairTypeId = rs.getLong(1);
				if (!repairTypeMap.containsKey(repairTypeId)) {
					continue;
				}

				// Descriptions are grouped per ID here and attached only after the result set is
				// closed.
				List<DescriptionObject> descriptions = descriptionsMap.computeIfAbsent(repairTypeId, k -> new ArrayList<>());

				// Fills the DescriptionObject from column 2 on. The button texts in columns 6 and
				// 7 become its two-element description list.
				DescriptionObject descObj = DescriptionObjectPDHelper.fillDataIntoObject(rs, 2);
				ArrayList<String> allDescriptions = new ArrayList<>(2);
				allDescriptions.add(rs.getString(6));
				allDescriptions.add(rs.getString(7));
				descObj.setDescriptionList(allDescriptions);
				descriptions.add(descObj);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// A repair type with no description row is not touched and keeps whatever descriptions it
		// already had.
		for (var entry : descriptionsMap.entrySet()) {
			repairTypeMap.get(entry.getKey()).setAllDescriptions(entry.getValue());
		}
	}

	private Map<Long, RepairType> retrieveRepairTypeMap() throws ServerArchipelException {
		Map<Long, RepairType> repairTypesMap = new HashMap<>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Selecting through TABLE_FIELDS keeps the column order that readDataIntoObject
			// expects.
			String sqlStatement = "select " + TABLE_FIELDS + " from REPAIRTYPE ";

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// readDataIntoObject sets the ID, so the no-argument constructor is enough.
				RepairType repairType = new RepairType();
				readDataIntoObject(rs, repairType, 1);
				repairTypesMap.put(repairType.getID(), repairType);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return repairTypesMap;
	}

	public boolean existsAutoRepairType(boolean isCustomerOwned) throws ServerArchipelException {
		// Returns true when at least one active, pointer-selectable, auto-add category-1 repair
		// type with usage up to 1 suits the item. SELECTABLEFOR must be 0 or 2 for a
		// customer-owned item, and 0 or 1 otherwise.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select 1\n" +
					"  from REPAIRTYPE RT\n" +
					" where RT.REPAIRPOINTERSELECTABLE = 'Y'\n" +
					"   and RT.REPAIRUSAGE <= ?\n" +
					"   and RT.ACTIVE = 'Y'\n" +
					"   and RT.CATEGORY = ?\n" +
					"   and RT.AUTOADDONREPAIRSCAN = 'Y'\n" +
					"   and RT.SELECTABLEFOR in (?, ?)\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order: usage limit 1, category 1, selectable-for 0, then 2 or 1 by ownership.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 0);
			stmt.setInt(index, isCustomerOwned ? 2 : 1);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when handle returns after a failure.
		return false;
	}
}
