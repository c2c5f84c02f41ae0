/*
 * Reads and writes rows of the PLANTPRODUCTSETTINGS table, which holds per-plant values for a
 * product keyed by the pair PLANT_ID and PRODUCT_ID, and maps them to PlantProductSettings
 * objects. Single loads and per-plant loads read the table directly. getAllProductsForPlant joins
 * every active product with its optional settings row for one plant, so each product appears once
 * whether or not the plant has a row for it. Inserts and updates go through createOrStore or
 * updatePPS, which bind parameters by position against the insert and update texts. Bulk saves and
 * copies try an update first and insert when the update reports code 1403. Methods that query open
 * their statements on the connection from Transaction and close only their own statements and
 * result sets.
 */
package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.CodeTapePlacement;
import obvatia.bl.product.PackingFamily;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Repository for PLANTPRODUCTSETTINGS rows as a PDPOChild whose parent id is the plant id, as
 * getParentID returns it.
 */
@Repository
public class PDPlantProductSettings extends PDPOChild<PlantProductSettings> {
	
	/**
	 * Used only by hasModuleBKLINTERNET, to turn a plant id into the plant code that the module
	 * lookup takes.
	 */
	private PDPlant pdPlant;
	/**
	 * Answers whether a plant, given by its code, has a module; copyPlantProductSettings and
	 * hasModuleBKLINTERNET ask it about BKLINTERNET.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	
   
/*******************************************************************************/
	/******************************---CONSTRUCTOR---****************************/
	/***************************************************************************/
	
	public PDPlantProductSettings() {
		// Hands the insert, update and delete texts to PDPOChild; create and store bind through
		// createOrStore, whose parameter order must match the column order of the first two.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}
	 
	 /*******************************************************************************/
     /******************************---LOAD ALL---**********************************/
     /******************************************************************************/
	
	@Override
	public ArrayList<PlantProductSettings> loadAll(long parentID) throws ServerArchipelException {
		
	  	 // Builds one PlantProductSettings per settings row of the plant given by parentID. It
	  	 // reads the 23 columns of getSQLSelectAll strictly by position, so the read order below
	  	 // must stay in step with that select list. Only the statement and result set are closed
	  	 // here; the connection belongs to Transaction.
	  	 Connection con = Transaction.getConnection();
	  	 PreparedStatement stmtLoadAll = null ;
	  	 ResultSet rs = null;
	  	 // If ExceptionHandlerServer.handle returns normally after a failure that comes before the
	  	 // list is created, the method returns null rather than an empty list.
	  	 ArrayList<PlantProductSettings> al = null;
	  	 
	  	 try {
	  		 
	  		 String loadAll = getSQLSelectAll();  		
	  		 
	  		 stmtLoadAll = con.prepareStatement(loadAll);
	  		 // The only placeholder is PLANT_ID, so every product configured for that plant is
	  		 // returned; the select has no ORDER BY, so the list order is not fixed.
	  		 stmtLoadAll.setLong(1, parentID);
	  		 rs = stmtLoadAll.executeQuery();
	  		 
		  	 int index = 1;
		  	 // Each nullable column is checked with wasNull right after its getter, because
		  	 // getLong and getInt return 0 for SQL NULL and only wasNull tells the two apart.
		  	 long washId, id = (long)-1;
		  	 int amt = 0, ppt = 0;
		  	 al = new ArrayList<PlantProductSettings>();
		  		
		  	 while (rs.next()) {
		  		// Column positions restart at 1 for every row.
		  		index = 1;
		  		PlantProductSettings plantProductSettings = new PlantProductSettings();
		  			
		  		id = rs.getLong(index++);
		  		if (rs.wasNull()) plantProductSettings.setPlant(null);
			    else plantProductSettings.setPlant(new Plant(id));
	           
			    id = rs.getLong(index++);
		  		if (rs.wasNull()) plantProductSettings.setProduct(null);
			    else plantProductSettings.setProduct(new Product(id));
		        
		  		// Nullable integers are kept as null rather than 0, so the object can tell an
		  		// unset packing sequence or cart quantity from an explicit 0.
		  		amt = rs.getInt(index++);
			    if (rs.wasNull()) plantProductSettings.setPackingSequence(null);
			    else plantProductSettings.setPackingSequence(amt);
		          
			    amt = rs.getInt(index++);
			    if (rs.wasNull()) plantProductSettings.setMaxCartQty(null);
			    else plantProductSettings.setMaxCartQty(amt);
			   
			    // These audit columns hold the user id and the time passed by the last
			    // createOrStore or updatePPS call; a NULL user id reads as 0 and a NULL timestamp
			    // as null.
			    plantProductSettings.setSystemUserID(rs.getLong(index++));
			    plantProductSettings.setTimestamp(rs.getTimestamp(index++));
			    
			    amt = rs.getInt(index++);
			    if (!rs.wasNull()) plantProductSettings.setFulfillmentGroup(amt);
		        else plantProductSettings.setFulfillmentGroup(null);
			   	
			    amt = rs.getInt(index++);
		        if (!rs.wasNull()) plantProductSettings.setFillPercentage(amt);
		        else plantProductSettings.setFillPercentage(null);

		        // PUTUPTYPE is read with getInt and no NULL check, so a NULL arrives as 0.
		        plantProductSettings.setPutUpType(rs.getInt(index++));
	
                long treatmentCheckSchemeID = rs.getLong(index++);
		        if (rs.wasNull()) plantProductSettings.setTreatmentCheckScheme(null);
                else plantProductSettings.setTreatmentCheckScheme(new TreatmentCheckScheme(treatmentCheckSchemeID));
      
		        // Flag columns hold 'Y' or 'N'; any other value, including NULL, reads as false.
		        plantProductSettings.setActive("Y".equals(rs.getString(index++)));
		        
		        washId = rs.getLong(index++);
	            if (rs.wasNull()) plantProductSettings.setWashProcess(null);
                else {
                    plantProductSettings.setWashProcess(new WashingProcess(washId));
                    // genericLoad runs inside the row loop while this result set is still open, so
                    // each row with a washing process costs one more load.
                    genericLoad(plantProductSettings.getWashProcess());
	            }
	            
	            // DEFAULTSTOCKROOM_ID is not checked for NULL: a NULL column yields a StockRoom
	            // with id 0, not a null reference.
	            plantProductSettings.setDefaultStockroom(new StockRoom(rs.getLong(index++)));
	            plantProductSettings.setFixedStockroom("Y".equals(rs.getString(index++)));
	            
	            plantProductSettings.setAllowRouteAssistantAdd("Y".equals(rs.getString(index++)));
	            plantProductSettings.setMinApprovalQty(rs.getInt(index++));
	                
	            amt = rs.getInt(index++);
	            if (rs.wasNull()) plantProductSettings.setPackingGroup(null);
	            else plantProductSettings.setPackingGroup(amt);
	            
	            ppt = rs.getInt(index++);
	            // Unlike the other nullable fields, packing product type is set only when present;
	            // on NULL it keeps the value a new PlantProductSettings starts with.
	            if (!rs.wasNull()) plantProductSettings.setPackingProductType(ppt);
	                
	            plantProductSettings.setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
	            
	            long codeTapeID = rs.getLong(index++);
		        if (rs.wasNull()) plantProductSettings.setCodeTapePlacement(null);
                else plantProductSettings.setCodeTapePlacement(new CodeTapePlacement(codeTapeID));
		        
		        // The raw integer is kept on the settings object, whereas getAllProductsForPlant
		        // turns the product's own column into a boolean by testing for 2.
		        plantProductSettings.setSuppressOnPackingReports(rs.getInt(index++));
		        
		        long packingFamilyID = rs.getLong(index++);
		  		if (rs.wasNull()) plantProductSettings.setPackingFamily(null);
			    else plantProductSettings.setPackingFamily(new PackingFamily(packingFamilyID));
		        
		        // THEORETICALWEIGHT is the 23rd and last column, so index is not advanced; a NULL
		        // leaves the field at its initial value.
		        double theoreticalWeight = rs.getDouble(index);
		        if (!rs.wasNull()) plantProductSettings.setTheoreticalWeight(theoreticalWeight);
		        
			    al.add(plantProductSettings);
		  	 }
		  	     	
	  	 } catch (Exception e) {
	  		 // Any failure, including an SQLException from a wrong column position, goes to
	  		 // ExceptionHandlerServer, and the finally block still releases the statement and
	  		 // result set.
	  		 ExceptionHandlerServer.handle(e);
	  	 } finally {
	  		DbUtils.close(rs, stmtLoadAll);
	  	} 
	    return al;
	}
	
	/*******************************************************************************/
    /******************************---LOAD---**************************************/
    /******************************************************************************/
	
	@Override
	public void load(PlantProductSettings po)throws ServerArchipelException {
		  
	  	 // Refreshes po in place from its row, found by the plant and product ids po already
	  	 // carries, so both must be set before the call. The column reads mirror loadAll one for
	  	 // one, because both selects list the same 23 columns in the same order.
	  	 int index = 1;
	  	 PlantProductSettings plantproductsettings = po;
	     Connection con = Transaction.getConnection();
	     PreparedStatement stmt = null;
	     ResultSet rs = null;
	  	
	     try {
	    	 String sqlStatement = getSQLSelectOneRecord();
	    	 stmt = con.prepareStatement(sqlStatement);
	         index =1;
	         stmt.setLong(index++, plantproductsettings.getPlant().getID());
	         stmt.setLong(index++, plantproductsettings.getProduct().getID());
	    
	         rs = stmt.executeQuery();

	         // An empty result raises an SQLException with vendor code 1403, the same code the
	         // write paths use for a missing row. Here it is caught below and passed to
	         // ExceptionHandlerServer before any setter has run, so po is left unchanged.
	         if (!rs.next()) throw new SQLException("", "", 1403);	 
		  			
		     index = 1;long id;
             id = rs.getLong(index++);
	         if (rs.wasNull()) plantproductsettings.setPlant(null);
             else plantproductsettings.setPlant(new Plant(id));
           
             id = rs.getLong(index++);
             if (rs.wasNull()) plantproductsettings.setProduct(null);
             else plantproductsettings.setProduct(new Product(id));
		         
             int amt = rs.getInt(index++);
             if (rs.wasNull()) plantproductsettings.setPackingSequence(null);
             else plantproductsettings.setPackingSequence(amt);
	          
             amt = rs.getInt(index++);
             if (rs.wasNull()) plantproductsettings.setMaxCartQty(null);
             else plantproductsettings.setMaxCartQty(amt);
	          
		     // The audit values are read unconditionally: a NULL user id becomes 0 and a NULL
		     // timestamp stays null, as getTimestamp returns null.
		     plantproductsettings.setSystemUserID(rs.getLong(index++));
		     plantproductsettings.setTimestamp(rs.getTimestamp(index++));
			    
		     amt = rs.getInt(index++);
		     if (rs.wasNull()) plantproductsettings.setFulfillmentGroup(null);
	         else plantproductsettings.setFulfillmentGroup(amt);
		        
		     amt = rs.getInt(index++);
	         if (rs.wasNull()) plantproductsettings.setFillPercentage(null);
	         else plantproductsettings.setFillPercentage(amt);
	         
	         plantproductsettings.setPutUpType(rs.getInt(index++));
		     
	         long treatmentCheckSchemeID = rs.getLong(index++);
		     if (rs.wasNull()) plantproductsettings.setTreatmentCheckScheme(null);
             else plantproductsettings.setTreatmentCheckScheme(new TreatmentCheckScheme(treatmentCheckSchemeID));
    
		     plantproductsettings.setActive("Y".equals(rs.getString(index++)));
		        
	         long washId = rs.getLong(index++);
             if (rs.wasNull()) plantproductsettings.setWashProcess(null);
             else {
                 plantproductsettings.setWashProcess(new WashingProcess(washId));
                 genericLoad(plantproductsettings.getWashProcess());
             }
	       
             plantproductsettings.setDefaultStockroom(new StockRoom(rs.getLong(index++)));
             plantproductsettings.setFixedStockroom("Y".equals(rs.getString(index++)));
	        		        
            plantproductsettings.setAllowRouteAssistantAdd("Y".equals(rs.getString(index++)));
            plantproductsettings.setMinApprovalQty(rs.getInt(index++));
	                
            amt = rs.getInt(index++);
            if (rs.wasNull()) plantproductsettings.setPackingGroup(null);
            else plantproductsettings.setPackingGroup(amt);
            
            int ppt = rs.getInt(index++);
            if (!rs.wasNull()) plantproductsettings.setPackingProductType(ppt);
                
            plantproductsettings.setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
            
            long codeTapeID = rs.getLong(index++);
	         if (rs.wasNull()) plantproductsettings.setCodeTapePlacement(null);
             else plantproductsettings.setCodeTapePlacement(new CodeTapePlacement(codeTapeID));
	         
	         plantproductsettings.setSuppressOnPackingReports(rs.getInt(index++));
	         
	         long packingFamilyID = rs.getLong(index++);
		     if (rs.wasNull()) plantproductsettings.setPackingFamily(null);
             else plantproductsettings.setPackingFamily(new PackingFamily(packingFamilyID));
	         
	         // Last column, read without advancing index; as in loadAll, a NULL weight leaves the
	         // field untouched.
	         double theoreticalWeight = rs.getDouble(index);
	         if (!rs.wasNull()) plantproductsettings.setTheoreticalWeight(theoreticalWeight);
	     }
	  	 catch (Exception e) {
	  		 ExceptionHandlerServer.handle(e);
	  	 } finally {
	  		DbUtils.close(rs, stmt);
	  	 }   
	}
	
	/*******************************************************************************/
    /*********************INSERT,STORE*REFERENCE - MAP ********************/
    /******************************************************************************/

	private long createOrStore( PreparedStatement stmt,
			                    PersistentObject po,
			                    long sysUserID,
			                    boolean createOperation ) throws SQLException
	{
		// Binds one object against either the insert or the update statement and executes it. The
		// insert and update texts list the non-key columns in the same order, so one sequence of
		// binds serves both. With createOperation the keys go first, at positions 1 and 2, and the
		// other 21 values take 3 to 23. Without it the same values take 1 to 21 and the keys fill
		// the WHERE placeholders at 22 and 23. The returned id is always 0.
		long id = 0;
		PlantProductSettings plantProductSettings = (PlantProductSettings) po;
		int index = 1;
		// Keys come first only for the insert, matching PLANT_ID and PRODUCT_ID at the head of its
		// column list; a missing plant or product is written as NULL.
		if(createOperation) {
			if(plantProductSettings.getPlant() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
            else stmt.setLong(index++, plantProductSettings.getPlant().getID());
			
			if(plantProductSettings.getProduct() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
	        else stmt.setLong(index++, plantProductSettings.getProduct().getID());
		}
		
		// Nullable Integer settings map null to SQL NULL and 0 to 0; deleteObsoleteData later
		// treats both alike.
		if(plantProductSettings.getPackingSequence() == null) stmt.setNull(index ++, java.sql.Types.INTEGER);
		else stmt.setInt(index ++, plantProductSettings.getPackingSequence());		
		
		if(plantProductSettings.getMaxCartQty() == null) stmt.setNull(index ++, java.sql.Types.INTEGER);
	    else stmt.setInt(index ++, plantProductSettings.getMaxCartQty());
		
		stmt.setLong(index ++, sysUserID);
		// The timestamp comes from the server clock at bind time, not from the object, so every
		// write stamps the current moment, just as it stamps the sysUserID passed in.
		stmt.setTimestamp(index ++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
		
		// A negative fulfillment group is written as NULL, so for example -1 is stored exactly
		// like an unset value.
		if(plantProductSettings.getFulfillmentGroup() == null || plantProductSettings.getFulfillmentGroup() < 0) stmt.setNull(index ++, java.sql.Types.INTEGER);
		else stmt.setInt(index ++, plantProductSettings.getFulfillmentGroup());
		
		if(plantProductSettings.getFillPercentage() == null) stmt.setNull(index ++, java.sql.Types.INTEGER);
		else stmt.setInt(index ++, plantProductSettings.getFillPercentage());
		
		// putUpType is a primitive int and is written as it is; in this path a negative value is
		// stored, not replaced.
		stmt.setInt(index ++, plantProductSettings.getPutUpType());
		
		if(plantProductSettings.getTreatmentCheckScheme() == null) stmt.setNull(index ++, java.sql.Types.NUMERIC);
        else stmt.setLong(index ++, plantProductSettings.getTreatmentCheckScheme().getID());
		 
		// Booleans become 'Y' or 'N', the same encoding the read methods test for.
		stmt.setString(index++, plantProductSettings.isActive() ? "Y" : "N");
		
		if(plantProductSettings.getWashProcess() != null) stmt.setLong(index++, plantProductSettings.getWashProcess().getID());
		else stmt.setNull(index++, java.sql.Types.NUMERIC);
	    
	    // A present stockroom object is written by its id; only a null reference becomes SQL NULL.
	    if(plantProductSettings.getDefaultStockroom() != null) stmt.setLong(index++, plantProductSettings.getDefaultStockroom().getID());
	    else stmt.setNull(index++, java.sql.Types.NUMERIC);
	    		
	    stmt.setString(index++, plantProductSettings.isFixedStockroom() ? "Y" : "N");

	    stmt.setString(index++, plantProductSettings.isAllowRouteAssistantAdd() ? "Y" : "N");
        stmt.setInt(index++, plantProductSettings.getMinApprovalQty());
        
        if(plantProductSettings.getPackingGroup() == null) stmt.setNull(index++, java.sql.Types.INTEGER);
		else stmt.setInt(index++, plantProductSettings.getPackingGroup());
        
        if(plantProductSettings.getPackingProductType() == null) stmt.setNull(index ++, java.sql.Types.INTEGER);
		else stmt.setInt(index ++, plantProductSettings.getPackingProductType());
        
        stmt.setString(index++, plantProductSettings.isCleanRoomBatchPairScan() ? "Y" : "N");
        
        if(plantProductSettings.getCodeTapePlacement() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
        else stmt.setLong(index++, plantProductSettings.getCodeTapePlacement().getID());
        
        // suppressOnPackingReports is a plain int, so this column is never written as NULL.
        stmt.setInt(index++, plantProductSettings.getSuppressOnPackingReports());
        
        if(plantProductSettings.getPackingFamily() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
        else stmt.setLong(index++, plantProductSettings.getPackingFamily().getID());
        
        if(plantProductSettings.getTheoreticalWeight() != null) stmt.setDouble(index++, plantProductSettings.getTheoreticalWeight());
        else stmt.setNull(index++, java.sql.Types.DOUBLE);
        
        // In update mode the plant and product ids are dereferenced without a null check, so both
        // must be set; they fill the WHERE placeholders at positions 22 and 23.
        if(!createOperation) {
			stmt.setLong(index++, plantProductSettings.getPlant().getID());
		    stmt.setLong(index, plantProductSettings.getProduct().getID());
		}
		int rows = stmt.executeUpdate();
		
		// An update that matched no row is reported as SQLException code 1403, and callers such as
		// saveAllPlantProductSettings catch that code and retry with the insert. An insert never
		// raises it here, since rows is checked only in update mode.
		if(!createOperation && rows == 0) throw new SQLException("", "", 1403);
	    return id;
	}

	@Override
	public long create(PreparedStatement stmt,
			           long parentID,
			           PlantProductSettings po,
			           long sysUserID) throws SQLException {
		
		// Insert path: the keys are bound from po's own plant and product.
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt,
			          long parentID,
			          PlantProductSettings po,
			          long sysUserID) throws SQLException {
		// Update path: raises SQLException code 1403 when no row has po's plant and product.
		createOrStore(stmt, po, sysUserID, false);
		
	}
	
	@Override
	public long getParentID(PersistentObject po) {
		// The parent of a settings row is its plant; -1 stands for a row without a plant.
		PlantProductSettings plantProductSettings = (PlantProductSettings) po;
		
		if (plantProductSettings.getPlant() == null) {
			return -1;
		
		} else {
			return plantProductSettings.getPlant().getID();
		}
	}
	
	/*******************************************************************************/
    /******************************---PROPERTIES LOAD---**************************/
    /******************************************************************************/
	
	private static String getSQLSelectAll() {
		
		// This column order fixes the read order in loadAll: positions 1 and 2 are the keys, and
		// THEORETICALWEIGHT is position 23.
		return "select PLANT_ID, PRODUCT_ID, PACKINGSEQUENCE, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP, FULFILLMENTGROUP,       FILLPERCENTAGE,PUTUPTYPE, TREATMENTCHECKSCHEME_ID, ACTIVE,WASHINGPROCESS_ID, DEFAULTSTOCKROOM_ID,        FIXEDSTOCKROOM, ALLOWROUTEASSISTANTADD, MINAPPROVALQTY, PACKINGGROUP, PACKINGPRODUCTTYPE, CLEANROOMBATCHPAIRSCAN, CODETAPEPLACEMENT_ID, \t\t\t\tSUPPRESSONPACKINGREPORTS, PACKINGFAMILY_ID, THEORETICALWEIGHT  from PLANTPRODUCTSETTINGS where PLANT_ID = ? "
				;
	}
    
	private static String getSQLSelectOneRecord() {
		
		// Same 23 columns as getSQLSelectAll, with both keys in the WHERE clause; load binds the
		// plant first, then the product.
		return "select PLANT_ID, PRODUCT_ID, PACKINGSEQUENCE, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP, FULFILLMENTGROUP,       FILLPERCENTAGE,PUTUPTYPE, TREATMENTCHECKSCHEME_ID,ACTIVE,WASHINGPROCESS_ID, DEFAULTSTOCKROOM_ID,        FIXEDSTOCKROOM, ALLOWROUTEASSISTANTADD, MINAPPROVALQTY, PACKINGGROUP, PACKINGPRODUCTTYPE, CLEANROOMBATCHPAIRSCAN, CODETAPEPLACEMENT_ID, \t\t\t\tSUPPRESSONPACKINGREPORTS, PACKINGFAMILY_ID, THEORETICALWEIGHT  from PLANTPRODUCTSETTINGS where PLANT_ID = ? and PRODUCT_ID = ? " 
				;
	}
	
	private static String getSQLInsert() {
		
		// getParams(23) is asked for 23 placeholders, matching the 23 listed columns that
		// createOrStore binds in create mode.
		return "insert into PLANTPRODUCTSETTINGS (PLANT_ID, PRODUCT_ID, PACKINGSEQUENCE, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP,             FULFILLMENTGROUP, FILLPERCENTAGE,PUTUPTYPE, TREATMENTCHECKSCHEME_ID,ACTIVE,WASHINGPROCESS_ID,            DEFAULTSTOCKROOM_ID, FIXEDSTOCKROOM, ALLOWROUTEASSISTANTADD, MINAPPROVALQTY, PACKINGGROUP, PACKINGPRODUCTTYPE, \t\t\t\t\t\t CLEANROOMBATCHPAIRSCAN, CODETAPEPLACEMENT_ID, SUPPRESSONPACKINGREPORTS, PACKINGFAMILY_ID, THEORETICALWEIGHT)  values ( "
		 		 + getParams(23) + " )";
	}
	
   private static String getSQLUpdatePPS(){
	   
    // Unlike getSQLUpdate, this text leaves out FILLPERCENTAGE and WASHINGPROCESS_ID, so an update
    // through it keeps those two columns as they are. updatePPS binds its 19 values and 2 keys
    // against this order.
    return "update PLANTPRODUCTSETTINGS set PACKINGSEQUENCE = ?, MAXCARTQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, FULFILLMENTGROUP = ?,        PUTUPTYPE = ?, TREATMENTCHECKSCHEME_ID = ?, ACTIVE = ?, DEFAULTSTOCKROOM_ID = ?, FIXEDSTOCKROOM = ?, ALLOWROUTEASSISTANTADD = ?, MINAPPROVALQTY = ?,        PACKINGGROUP = ?, PACKINGPRODUCTTYPE = ?, CLEANROOMBATCHPAIRSCAN = ?, CODETAPEPLACEMENT_ID = ?, \t\t\t\tSUPPRESSONPACKINGREPORTS = ?, PACKINGFAMILY_ID = ?, THEORETICALWEIGHT = ?  where PLANT_ID = ? and PRODUCT_ID = ? "
	     ;
   }
   
	private static String getSQLUpdate(){
 		// 21 SET values followed by the two keys; the SET order must match the non-key order in
 		// getSQLInsert, since createOrStore binds both with one sequence.
 		return "update PLANTPRODUCTSETTINGS set PACKINGSEQUENCE = ?, MAXCARTQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, FULFILLMENTGROUP = ?,        FILLPERCENTAGE = ?, PUTUPTYPE = ?, TREATMENTCHECKSCHEME_ID = ?, ACTIVE = ?,WASHINGPROCESS_ID = ?,        DEFAULTSTOCKROOM_ID = ?, FIXEDSTOCKROOM = ?, ALLOWROUTEASSISTANTADD = ?, MINAPPROVALQTY = ?, PACKINGGROUP = ?, PACKINGPRODUCTTYPE = ?,       CLEANROOMBATCHPAIRSCAN = ?, CODETAPEPLACEMENT_ID = ?, SUPPRESSONPACKINGREPORTS = ?, PACKINGFAMILY_ID = ?, THEORETICALWEIGHT = ?  where PLANT_ID = ? and PRODUCT_ID = ? "
 		         ;
   }
	
	private static String getSQLDelete() {
		// Deletes one row by its plant and product key.
		return "delete from PLANTPRODUCTSETTINGS where PLANT_ID = ? and PRODUCT_ID = ? "
				;
	}
	
	private String getPlantProductSettingsQuerry(SelectionCriteria sc) {
		
		// Three pseudo-conditions choose which merchandise types to list. Each is read and then
		// removed from sc, so getSQLWhere, called later on the same sc, builds its clause only
		// from what remains. When a flag appears more than once, every copy is removed and the
		// value read last is kept. sc is changed in place, so the caller's criteria object no
		// longer holds these flags afterwards. Defaults: garments on, sales and emblems off.
		SelectionCriteria.ConditionObject co = sc.getConditionForField("includeGarments");
		boolean includeGarments = true;
		boolean includeSales    = false;
		boolean includeEmblems  = false;

		while (co != null) {
			// The condition value must be a Boolean, or the cast throws ClassCastException.
			includeGarments = (Boolean) co.getValue();
		    sc.removeCondition(co);    
			co = sc.getConditionForField("includeGarments");
		}
		
		 
           co =  sc.getConditionForField("includeSales");
           while (co != null) {        	
               includeSales = (Boolean) co.getValue();
               sc.removeCondition(co);
               co =  sc.getConditionForField("includeSales");
           }

           co =  sc.getConditionForField("includeEmblems");
			 	while (co != null) {
			       includeEmblems = (Boolean) co.getValue();
			       sc.removeCondition(co);
			       co =  sc.getConditionForField("includeEmblems");
			     }
			 	
		// Yields one row per active product that has a product group, with the plant's settings
		// row attached by a left outer join on PP.PLANT_ID = ?. A product without settings for the
		// plant still appears, with all PP and PFPP columns NULL. The select list has 63 columns
		// in a fixed order that getAllProductsForPlant and the two populate methods read by
		// position. SU is joined but none of its columns are selected, so it serves only the
		// su.username mapping. The text ends in an open 'in ( 1' list.
		String sqlStatement = "select P.PRODUCT_ID, P.CODE, P.TYPEOFMERCHANDISE,        PD.DESCRIPTION,        P.PACKINGSEQUENCE, P.MAXCARTQTY,        P.PRODUCTGROUP_ID, PG.CODE, PG.USEPACKINGFAMILY,        (select PGD.DESCRIPTION from PRODUCTGROUP_DESC PGD              where PGD.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and PGD.LANGUAGE_ID = ?), P.FULFILLMENTGROUP, P.AUTOREPLACEMENT, "
+" P.CODETAPEPLACEMENT_ID,        (select CODE from CODETAPEPLACEMENT where CODETAPEPLACEMENT.CODETAPEPLACEMENT_ID = P.CODETAPEPLACEMENT_ID) PRCODETAPECODE, "
+getCFsDescriptionSubSelect(  "nvl(P.CODETAPEPLACEMENT_ID, -1)", "CODETAPEPLACEMENT") + " PRODCODETAPEDESC ,"        
+"\n PF.PACKINGFAMILY_ID,\n"+
"       PF.CODE,\n"+
"       PF.ACTIVE,"+getCFsDescriptionSubSelect(  "nvl(P.PACKINGFAMILY_ID, -1)", "PACKINGFAMILY") + " PRODPFDESC , \t\t\t\tP.SUPPRESSONPACKINGREPORTS,\n" +
"       PP.SUPPRESSONPACKINGREPORTS,\n" +
                "P.THEORETICALWEIGHT,\r\n" +
"       PP.PLANT_ID, PP.PRODUCT_ID, PP.PACKINGSEQUENCE, PP.MAXCARTQTY,        PP.SYSTEMUSER_ID, PP.TIMESTAMP, PP.FULFILLMENTGROUP, \t\t\t\t"
+ "PP.FILLPERCENTAGE,PP.PUTUPTYPE,PP.TREATMENTCHECKSCHEME_ID,"
				+"\t\t\t\t(select TCS.DESCRIPTION from TREATMENTCHECKSCHEME TCS where TCS.TREATMENTCHECKSCHEME_ID = nvl(PP.TREATMENTCHECKSCHEME_ID, -1)),\t\t\t\t"
				+"PP.ACTIVE,PP.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID,       (select CODE from WASHINGPROCESS  where WASHINGPROCESS.WASHINGPROCESS_ID = P.WASHINGPROCESS_ID),"
				+getCFsDescriptionSubSelect("P.WASHINGPROCESS_ID","WASHINGPROCESS")+",       (select CODE from WASHINGPROCESS  where WASHINGPROCESS.WASHINGPROCESS_ID = nvl(PP.WASHINGPROCESS_ID,-1)),"
				+getCFsDescriptionSubSelect("nvl(PP.WASHINGPROCESS_ID,-1)","WASHINGPROCESS")+",       (select SR.STOCKROOM_ID from STOCKROOM SR where P.DEFAULTSTOCKROOM_ID = SR.STOCKROOM_ID),"
				+"\t\t\t\t(select SR.CODE from STOCKROOM SR where P.DEFAULTSTOCKROOM_ID = SR.STOCKROOM_ID),"
			    +"\t\t\t\t(select SR.NAME from STOCKROOM SR where P.DEFAULTSTOCKROOM_ID = SR.STOCKROOM_ID),"
			    +"\t\t\t\tP.FIXEDSTOCKROOM,        (select SSR.STOCKROOM_ID from STOCKROOM SSR where PP.DEFAULTSTOCKROOM_ID = SSR.STOCKROOM_ID),"
			    +"\t\t\t\t(select SSR.CODE from STOCKROOM SSR where PP.DEFAULTSTOCKROOM_ID = SSR.STOCKROOM_ID),\t\t\t\t(select SSR.NAME from STOCKROOM SSR where PP.DEFAULTSTOCKROOM_ID = SSR.STOCKROOM_ID),"
			    +" \t\t\t\tPP.FIXEDSTOCKROOM, PP.ALLOWROUTEASSISTANTADD, PP.MINAPPROVALQTY, P.MINAPPROVALQTY,        PP.PACKINGGROUP, PP.PACKINGPRODUCTTYPE,        P.CLEANROOMBATCHPAIRSCAN, PP.CLEANROOMBATCHPAIRSCAN,        PP.CODETAPEPLACEMENT_ID, \n" +
"       (select code FROM CODETAPEPLACEMENT  where CODETAPEPLACEMENT.CODETAPEPLACEMENT_id = pp.CODETAPEPLACEMENT_id) PLPRODCODETAPECODE,"+getCFsDescriptionSubSelect(  "NVL(PP.CODETAPEPLACEMENT_ID, -1)", "CODETAPEPLACEMENT") + "PLCODETAPEDESC, \r\n"+
"       PP.THEORETICALWEIGHT,\n" +
"       PFPP.PACKINGFAMILY_ID,\n" +
"       PFPP.CODE,\n" +
"       PFPP.ACTIVE,\n" +
getCFsDescriptionSubSelect("NVL(PP.PACKINGFAMILY_ID, -1)", "PACKINGFAMILY")+ "PLPRODPFDESC\n" +
"  from PRODUCT P\n" +
"  left outer join PACKINGFAMILY PF\n" +
"    on PF.PACKINGFAMILY_ID = P.PACKINGFAMILY_ID\n" +
"  left outer join PLANTPRODUCTSETTINGS PP\n" +
"    on P.PRODUCT_ID = PP.PRODUCT_ID\n" +
"   and PP.PLANT_ID = ?\n" +
"  left outer join PRODUCT_DESC PD\n" +
"    on PD.PRODUCT_ID = P.PRODUCT_ID\n" +
"   and PD.LANGUAGE_ID = ?\n" +
"  left outer join PACKINGFAMILY PFPP\n" +
"    on PFPP.PACKINGFAMILY_ID = PP.PACKINGFAMILY_ID\n" +
"  left outer join SYSTEMUSER SU\n" +
"    on SU.SYSTEMUSER_ID = PP.SYSTEMUSER_ID, PRODUCTGROUP PG where P.ACTIVE = 'Y'       and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID       and P.TYPEOFMERCHANDISE in ( 1";
		
		sqlStatement = retrieveConditionsForPlantProductQuerry(sc, sqlStatement, includeGarments, includeSales, includeEmblems);
		
		return sqlStatement;
	}
	
	private String retrieveConditionsForPlantProductQuerry(SelectionCriteria sc, 
			                                               String sqlStatement, 
			                                               boolean includeG,    
			                                               boolean includeS,
			                                               boolean includeE) { 
		// Extends the merchandise type list that the base query opened with 1, which is therefore
		// always included: for example, garments and emblems on with sales off gives 'in ( 1 , 2 ,
		// 4 ) '.
		if (includeG) sqlStatement =sqlStatement +" , 2";
		if (includeS) sqlStatement =sqlStatement +" , 3";
		if (includeE) sqlStatement =sqlStatement +" ,  4";
		
		
		sqlStatement =sqlStatement+" ) ";
		// getSQLWhere builds a clause from the conditions left in sc; a null result means none
		// remain, and only otherwise is the AND appended.
		String sqlWhere = getSQLWhere(sc);
	    if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
	    
	    // The product code sort gives the listing its order.
	    sqlStatement =sqlStatement +" ORDER BY p.code ";
	                		
	    return sqlStatement;
	}
	
	/*******************************************************************************/
    /******************************---ALL PRODUCTS FOR PLANT---********************/
    /******************************************************************************/
	
	public List<PlantProductSettings> getAllProductsForPlant(long plantID, SelectionCriteria sc) throws ServerArchipelException{
		
	  	// Lists every active product of the selected merchandise types for one plant. Each is
	  	// paired with its settings for that plant when a row exists, or else filled with product
	  	// values only. Every returned object gets plant plantID and dbFlag 'X', whichever branch
	  	// filled it.
	  	Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    String sqlStatement = null;
	    List<PlantProductSettings> al = new ArrayList<PlantProductSettings>();
	    
	    try {
	    	sqlStatement = getPlantProductSettingsQuerry(sc);
	    	
	    	stmt = con.prepareStatement(sqlStatement);
		  	int index = 1;
		  	
		  	// Placeholders are bound in the order they appear in the query text. The description
		  	// lookups ahead of the joins take the session language seven times, the settings join
		  	// then takes plantID, and the product description join takes the language again. After
		  	// these nine binds index is 10, where the criteria values start.
		  	stmt.setLong(index++, getSession().getCurrentLanguage().getID());
		  	stmt.setLong(index++, getSession().getCurrentLanguage().getID());
		  	stmt.setLong(index++, getSession().getCurrentLanguage().getID());
		  	stmt.setLong(index++, getSession().getCurrentLanguage().getID());
		  	stmt.setLong(index++, getSession().getCurrentLanguage().getID());
		  	stmt.setLong(index++, getSession().getCurrentLanguage().getID());
		  	stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, plantID);
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	         
	        // getSQLWhere is called again with the same sc to decide whether there are criteria
	        // values to bind; sc was already stripped of the three merchandise flags when the
	        // query was built, so both calls see the same conditions.
	        if (getSQLWhere(sc)!= null) {
		  		  doBindVariables(index, stmt, sc);
		  	  }
	        
	    	PlantProductSettings pps = null;
	    	
	    	long id = (long)-1;
		  

	        rs = stmt.executeQuery();

	        while (rs.next()) {
	        	pps = new PlantProductSettings();
	  		    index =1;

	  		    // Columns 1 to 12 describe the product and its group; every row has them, because
	  		    // PRODUCT and PRODUCTGROUP are inner-joined.
	  		    pps.setProduct(new Product(rs.getLong(index++)));
	  	        pps.getProduct().setCode(rs.getString(index++));
	  	        pps.getProduct().setTypeOfMerchandise(rs.getInt(index++));
	  	        // Descriptions are attached in the session language, the same one bound for the
	  	        // description joins.
	  	        pps.getProduct().addDescription(new DescriptionObject('X' ,
	  	        		                                              getSession().getCurrentLanguage(), 
	  	        		                                              rs.getString(index++)));
	  	        // getInt turns a NULL product packing sequence or cart quantity into 0 here,
	  	        // unlike the settings fields, which keep null.
	  	        pps.getProduct().setPackingSequence(rs.getInt(index++));
	  	        pps.getProduct().setMaxCartQty(rs.getInt(index++));
	  	        pps.getProduct().setProductGroup(new ProductGroup(rs.getLong(index++)));
	  	        pps.getProduct().getProductGroup().setCode(rs.getString(index++));
	  	        pps.getProduct().getProductGroup().setUsePackingFamily("Y".equals(rs.getString(index++)));
	  	        pps.getProduct().getProductGroup().addDescription(new DescriptionObject('X' ,
	                                                                                getSession().getCurrentLanguage(), 
	                                                                                rs.getString(index++)));
			        pps.getProduct().setFulFillmentGroup(rs.getInt(index++));
			        pps.getProduct().setAutoReplacement(rs.getDouble(index++));

			        // When the product has no code tape placement, its code and description
			        // columns are skipped with two increments, so the next read still lands on
			        // PF.PACKINGFAMILY_ID at column 16.
			        long codeTapeID =  rs.getLong(index++);
			        if (rs.wasNull()) {
			        	pps.getProduct().setCodeTapePlacement(null);
			        	 ++index; ++index;
			        } else {
			        	final CodeTapePlacement codeTapePlacement=new CodeTapePlacement(codeTapeID);
			        	codeTapePlacement.setCode(rs.getString(index++));
			        	codeTapePlacement.addDescription(new DescriptionObject('X' ,
			        			getSession().getCurrentLanguage(),
			        			rs.getString(index++)));
			        	pps.getProduct().setCodeTapePlacement(codeTapePlacement );
			        } 
		        
		            // Same skip rule for the product packing family: when its id is NULL, the
		            // three columns for code, active flag and description are passed over, leaving
		            // index at 20 either way.
		            long packingFamilyID =  rs.getLong(index++);
			        if (rs.wasNull()) {
			        	pps.getProduct().setPackingFamily(null);
			        	 ++index; ++index;++index;
			        } else {
			        	final PackingFamily packingFamily=new PackingFamily(packingFamilyID);
			        	packingFamily.setCode(rs.getString(index++));
			        	packingFamily.setActive("Y".equals(rs.getString(index++)));
			        	packingFamily.addDescription(new DescriptionObject('X' ,
			        			getSession().getCurrentLanguage(),
			        			rs.getString(index++)));
			        	pps.getProduct().setPackingFamily(packingFamily );
			        }
						               
			       
			        // The product's flag is true only when its column equals 2, for example 1
			        // gives false; the settings object keeps the raw integer from
			        // PP.SUPPRESSONPACKINGREPORTS in the next column.
			        pps.getProduct().setSuppressOnPackingReports(rs.getInt(index++) == 2);
			        
			        pps.setSuppressOnPackingReports(rs.getInt(index++));
			        
			        // A NULL product weight reads as 0.0 here.
			        pps.getProduct().setTheoreticalWeight(rs.getDouble(index++));
			        
			        
			        pps.setPlant(new Plant(plantID));
			        pps.setDbFlag('X');
			        // a null plant id means the product has no settings row for this plant yet
			        id = rs.getLong(index++);
		  	        // index is now 24, pointing at PP.PRODUCT_ID; both populate methods start from
		  	        // that position and consume columns 24 to 63 in order.
		  	        if (rs.wasNull()) {
		  	           populateNonExistingPlantProductSettings(rs, index, pps);
		  			} else {
		  			   populateExistingPlantProductSettings(rs, index, pps);
		  			}
	  	        al.add(pps);
	        }
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	     
	    } finally {
	    	DbUtils.close(rs, stmt);
	    } 
	
	return al;
}
	
	private void populateNonExistingPlantProductSettings(ResultSet rs, int index, PlantProductSettings pps) throws SQLException{
	
		// Fills a product that has no settings row for the plant. Plant-side settings are left
		// null and their columns skipped one increment each. The product-side values that sit
		// among them are read: the washing process with code and description, the default
		// stockroom with code and name, the fixed stockroom flag and the clean room batch pair
		// scan flag. With no PP row, the join gives NULL for PP.CODETAPEPLACEMENT_ID and
		// PFPP.PACKINGFAMILY_ID, so those settings end up null.
		long id;
	    // index enters at 24; the first two increments pass PP.PRODUCT_ID and PP.PACKINGSEQUENCE.
	    ++index;
	    ++index;
	    pps.setPackingSequence(null);
	    ++index;
	    pps.setMaxCartQty(null);
	    ++index;//system user id
	    ++index;//timestamp
	    ++index;
	    pps.setFulfillmentGroup(null);
	    ++index;
	    pps.setFillPercentage(null);
	    ++index;
	    ++index;//treatmentCheckSchemeID
	    ++index;//desc
	    ++index;//active
	    // Passes PP.WASHINGPROCESS_ID at column 35, so the read below hits the product's washing
	    // process id at 36.
	    ++index;	    
	    pps.setWashProcess(null);
	    // The product's washing process is built even when P.WASHINGPROCESS_ID is NULL, in which
	    // case its id is 0.
	    WashingProcess wp = new WashingProcess(rs.getLong(index++));
	    wp.setCode(rs.getString(index++));
        wp.addDescription(new DescriptionObject('X' ,
                                                getSession().getCurrentLanguage(), 
                                                rs.getString(index++)));
		pps.getProduct().setWashingProcess( wp );
	    // Passes the plant washing process code and description at columns 39 and 40.
	    ++index;
	    ++index;    
	    
	    // Columns 41 to 43 give the product's default stockroom; a product without one still gets
	    // a StockRoom object with id 0 and null code and name.
	    StockRoom stockRoom = new StockRoom(rs.getLong(index++));
	    stockRoom.setCode(rs.getString(index++));
	    stockRoom.setName(rs.getString(index++));
	    pps.getProduct().setDefaultStockroom(stockRoom);
	    

	    String fixedStockroom = rs.getString(index++);
	    pps.getProduct().setFixedStockRoom("Y".equals(fixedStockroom));
	    

	    ++index;//plant stockroom id
	    ++index;//plant stockroom code
	    ++index;//plant stockroom name
	    ++index;//plant fixed stockroom
	    ++index;//allow route assistant add
	    ++index;//plant min approval qty
	    ++index;//product min approval qty
	    ++index;//packing group
	    ++index;//packing product type
	    // Column 54 is the product's flag; column 55, the plant's flag, is skipped next.
	    pps.getProduct().setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
	    ++index;//plant clean room batch pair scan
	    // Column 56 is the plant code tape placement, which is NULL here because the outer join
	    // found no settings row.
	    id = rs.getLong(index++);
        pps.setCodeTapePlacement(!rs.wasNull() ? new CodeTapePlacement(id) :null);
        if(pps.getCodeTapePlacement() != null) {        	
        	pps.getCodeTapePlacement().setCode(rs.getString(index++));
        	pps.getCodeTapePlacement().addDescription( new DescriptionObject('X' ,
                                                                             getSession().getCurrentLanguage(), 
                                                                             rs.getString(index)));
        } else {
        	// Skips the plant code tape code and description, leaving index at 59 on
        	// PP.THEORETICALWEIGHT.
        	++index; ++index;
        }

        // Passes PP.THEORETICALWEIGHT, so the next read is PFPP.PACKINGFAMILY_ID at column 60.
        ++index;//theoreticalweight
        id = rs.getLong(index++);
        pps.setPackingFamily(!rs.wasNull() ? new PackingFamily(id) : null);
        if(pps.getPackingFamily() != null) {
        	pps.getPackingFamily().setCode(rs.getString(index++));
        	pps.getPackingFamily().setActive("Y".equals(rs.getString(index++)));
        	// The description is the 63rd and last column, read without advancing index; it is
        	// stored both as a DescriptionObject and as the plain description.
        	String packingFamilyDesc = rs.getString(index);
        	pps.getPackingFamily().addDescription(new DescriptionObject('X',
        			                                                     getSession().getCurrentLanguage(),
        			                                                     packingFamilyDesc));
        	pps.getPackingFamily().setDescription(packingFamilyDesc);
        }      
	}
	    
	private void populateExistingPlantProductSettings(ResultSet rs, int index, PlantProductSettings pps) throws SQLException{
	
		// Fills a product that has a settings row for the plant, reading plant-side values into
		// pps and the interleaved product-side values into pps.getProduct(). Nullable plant values
		// become null when their columns are NULL. Each optional lookup whose id is NULL has its
		// code and description columns skipped, so later positions stay aligned. The id is set to
		// 1 here; populateNonExistingPlantProductSettings sets none.
		int amt, ppt = 0;
		long  id;
	    // Skips PP.PRODUCT_ID at column 24; the product was already set from column 1.
	    ++index;		    
        pps.setID(1L);
        
        amt =  rs.getInt(index++);
        pps.setPackingSequence(!rs.wasNull() ? amt : null);
        amt =  rs.getInt(index++);
        pps.setMaxCartQty( !rs.wasNull() ? amt : null);
	    pps.setSystemUserID(rs.getLong(index++));
        pps.setTimestamp(rs.getTimestamp(index++));
	    amt = rs.getInt(index++);
	    pps.setFulfillmentGroup( !rs.wasNull() ? amt : null);
        amt = rs.getInt(index++);
        pps.setFillPercentage( !rs.wasNull() ? amt : null);
	  	pps.setPutUpType(rs.getInt(index++));
	  	long tcsID = rs.getLong(index++);
    	pps.setTreatmentCheckScheme(!rs.wasNull() ? new TreatmentCheckScheme(tcsID) : null);
	    // The treatment check scheme description at column 33 is always read to keep the position,
	    // but it is kept only when a scheme id was present.
	    String desc = rs.getString(index++);
        if(pps.getTreatmentCheckScheme() != null) pps.getTreatmentCheckScheme().setDescription(desc);
	    pps.setActive("Y".equals(rs.getString(index++)));
	        
	    long washId = rs.getLong(index++);
        // The plant washing process id at 35 is read first, but its code and description at 39 and
        // 40 come after the product's washing process id, code and description at 36 to 38, which
        // are filled in between.
        pps.setWashProcess(!rs.wasNull() ? new WashingProcess(washId) : null);
        WashingProcess wp = new WashingProcess(rs.getLong(index++));
        wp.setCode(rs.getString(index++));
        wp.addDescription(new DescriptionObject('X' ,
                                                getSession().getCurrentLanguage(), 
                                                rs.getString(index++)));
        pps.getProduct().setWashingProcess( wp );
        
        if(pps.getWashProcess() != null) {
	        pps.getWashProcess().setCode(rs.getString(index++));
	        pps.getWashProcess().addDescription(new DescriptionObject('X' ,
	                                                                  getSession().getCurrentLanguage(), 
	                                                                  rs.getString(index++)));
        }  else {
        	++index; ++index;
        }
        // Columns 41 to 44 are the product's default stockroom and fixed flag, read the same way
        // as for a product without settings.
        StockRoom stockRoom = new StockRoom(rs.getLong(index++));
	    stockRoom.setCode(rs.getString(index++));
	    stockRoom.setName(rs.getString(index++));
	    pps.getProduct().setDefaultStockroom(stockRoom);

	    String fixedStockroom = rs.getString(index++);
	    pps.getProduct().setFixedStockRoom("Y".equals(fixedStockroom));

	    // Column 45 is the plant's default stockroom; when it is NULL the settings get no
	    // stockroom and columns 46 and 47 are skipped, whereas loadAll always creates one.
	    id =  rs.getLong(index++);
        stockRoom = null;
        if (rs.wasNull()) {
        	++index; ++index; 
        	
        } else {
        	stockRoom = new StockRoom(id);
        	stockRoom.setCode(rs.getString(index++));
        	stockRoom.setName(rs.getString(index++));      	
        }
        
        pps.setDefaultStockroom(stockRoom);
		pps.setFixedStockroom("Y".equals(rs.getString(index++)));              
		pps.setAllowRouteAssistantAdd("Y".equals(rs.getString(index++)));

		// Column 50 is the plant minimum approval quantity and column 51 the product's.
		pps.setMinApprovalQty(rs.getInt(index++));
		pps.getProduct().setMinApprovalQty(rs.getInt(index++));
		
	    amt = rs.getInt(index++);
	    pps.setPackingGroup(!rs.wasNull() ? amt : null);
	    
	    ppt = rs.getInt(index++);
	    if (!rs.wasNull()) pps.setPackingProductType(ppt);
	    
	    pps.getProduct().setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
	    pps.setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
	    
	    // Plant code tape placement at column 56, with code and description at 57 and 58; these
	    // two are skipped as a pair when the id is NULL, so the weight read lands on 59.
	    id = rs.getLong(index++);
	    pps.setCodeTapePlacement(!rs.wasNull() ? new CodeTapePlacement(id) : null);
	    if(pps.getCodeTapePlacement()!= null){
	    	
	    	pps.getCodeTapePlacement().setCode(rs.getString(index++));
	    	pps.getCodeTapePlacement().addDescription( new DescriptionObject('X' ,
                                                                             getSession().getCurrentLanguage(), 
                                                                             rs.getString(index++)));
	    } else {
	    	++index; ++index;
	    }
	    double theoreticalWeight = rs.getDouble(index++);
	    if (!rs.wasNull()) pps.setTheoreticalWeight(theoreticalWeight);
	    
	    // Plant packing family at column 60; its code, active flag and description are at 61 to
	    // 63, the last read without advancing index.
	    id = rs.getLong(index++);
        pps.setPackingFamily(!rs.wasNull() ? new PackingFamily(id) : null);
        if(pps.getPackingFamily()!= null){
        	pps.getPackingFamily().setCode(rs.getString(index++));
        	pps.getPackingFamily().setActive("Y".equals(rs.getString(index++)));
        	String packingFamilyDesc = rs.getString(index);
        	pps.getPackingFamily().addDescription(new DescriptionObject('X',
        			                                                     getSession().getCurrentLanguage(),
        			                                                     packingFamilyDesc));
        	pps.getPackingFamily().setDescription(packingFamilyDesc);
        }
	}

	@Override
	public String getDBColumnByProperty(	String property) {
		// Translates criteria property names into columns of the query built by
		// getPlantProductSettingsQuerry, using its aliases p, pd, pp and su. Names must match
		// exactly, including case, because String.equals is used. Any other name throws
		// IllegalArgumentException with the name in its message.
		if (property.equals("product")){
			return "p.product_id";
		}else if (property.equals("product.productGroup")) {
			return "p.productgroup_id";
		}else if (property.equals("productcode")){
				return "p.code";
		}else if (property.equals("productdesc")){
			return "pd.description";		
		}else if (property.equals("FILLPERCENTAGE")) {
			return "pp.fillpercentage";
		}else if (property.equals("SYSTEMUSER")) {
			return "su.username";
		}else if (property.equals("TIMESTAMP")) {
			return "pp.timestamp";
		}else if (property.equals("typeofmerchandise")) {
			return "p.typeofmerchandise";
		}else if (property.equals("productsettings_active")) {
			return "pp.active";
		}else if (property.equals("product_active")) {
			return "p.active";
		}else if (property.equals("productFixedStockroom")) {
			return "p.fixedstockroom";
		}
		else {
			throw new IllegalArgumentException("Wrong property : "+property);
		}
	}
	
	/*******************************************************************************/
    /******************************---SAVE ALL---*********************************/
    /******************************************************************************/
	
	public void saveAllPlantProductSettings(List<PlantProductSettings> lines) throws ServerArchipelException {
        // Writes each line by update first and falls back to insert when the update finds no row,
        // then runs deleteObsoleteData. Both statements are prepared once and reused for every
        // line. Any SQLException other than code 1403 leaves the loop, so the lines after it are
        // not written and the cleanup does not run.
        Connection con = Transaction.getConnection();
        PreparedStatement stmtStore = null;
        PreparedStatement stmtCreate = null;
        
        try {
        	// One user id stamps every row written in this call.
        	long sysUserID = getSysUserID();
        	                  
        	stmtStore = con.prepareStatement(getSQLUpdate());
        	stmtCreate = con.prepareStatement(getSQLInsert());
        	
        	for (Iterator<PlantProductSettings> it = lines.iterator(); it.hasNext();) {
	  		     PlantProductSettings pps = it.next();
	  		   	 
                 try {
              	  	 
                	   createOrStore(stmtStore, pps, sysUserID, false);	
                 }
                 catch (SQLException sqle){
                  	 
                  	  	// 1403: no row to update, so insert it instead
                  	  	if (sqle.getErrorCode() == 1403){
                  		   		                   
                  	  		createOrStore(stmtCreate, pps, sysUserID, true);		
                  	  	}
                  	  	else throw sqle;
                 } 
	  		 }
            // The cleanup runs after all lines are written, so a line saved with every tested
            // setting empty is removed again here.
            deleteObsoleteData();
      
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        	  
        } finally {
        	// Only the two statements are closed; the connection stays with Transaction.
        	DbUtils.close(stmtStore, stmtCreate);
        }
	}
	
	/*******************************************************************************/
    /******************************---DELETE IF STORED VALUES==NULL---************/
    /******************************************************************************/
	
	public void deleteObsoleteData() throws ServerArchipelException{
		
		// Removes rows in which every listed setting is NULL or zero, ACTIVE is NULL or 'N' and
		// PUTUPTYPE is 0. The statement has no plant filter, so it clears such rows for every
		// plant. Columns it does not test, such as FIXEDSTOCKROOM, ALLOWROUTEASSISTANTADD,
		// PACKINGGROUP, CODETAPEPLACEMENT_ID or PACKINGFAMILY_ID, do not keep a row: one whose
		// only value is a packing group of 5 is deleted. A NULL PUTUPTYPE does not match = 0, so
		// such a row stays.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try{
			
			/* delete all lines from PLANTPRODUCTSETTINGS that hold no settings and are not active */
            sqlStatement = "delete PLANTPRODUCTSETTINGS" 
			  + " where nvl(PACKINGSEQUENCE, 0) = 0"
			  + " and nvl(MAXCARTQTY, 0) = 0"
			  + " and nvl(FULFILLMENTGROUP, 0) = 0 " 
			  + " and nvl(FILLPERCENTAGE, 0) = 0"
			  + " and nvl(DEFAULTSTOCKROOM_ID, 0) = 0"
			  + " and nvl(WASHINGPROCESS_ID, 0) = 0"
              + " and nvl(MINAPPROVALQTY, 0) = 0 "
              + " and nvl(TREATMENTCHECKSCHEME_ID, 0) = 0"
  		      + " and (nvl(ACTIVE, 'N') = 'N' OR ACTIVE = 'N') "
              + " and PUTUPTYPE = 0"
			  + " and nvl(THEORETICALWEIGHT, 0) = 0";
      
            stmt = con.prepareStatement(sqlStatement);

            stmt.executeUpdate();
		

		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}
	
	/*******************************************************************************/
    /******************************---COPY SETTINGS--******************************/
    /******************************************************************************/
	    
	public void copyPlantProductSettings(long fromPlantID, 
			                             long toPlantID, 
			                             int copyType) throws ServerArchipelException {
        
	  	// Copies settings rows from one plant to another. With copyType 1, only products that have
	  	// no row at the target are selected, and each is inserted. With any other value, every
	  	// source row is written to the target by update, with an insert when the update finds no
	  	// row. All rows are read into memory first, and the select is closed before any write.
	  	Connection con = Transaction.getConnection();
	   	PreparedStatement stmt = null;
	   	PreparedStatement stmtStore = null;
	   	PreparedStatement stmtCreate = null;
	    ResultSet rs = null;
	    String sqlStatement = null;
	    Plant toPlant = new Plant(toPlantID);
	    // genericLoadInfo fills toPlant before getCode is read for the module lookups.
	    genericLoadInfo(toPlant);
        boolean hasKLIN = systemSettingsAndModulesMgr.hasModuleForPlant(toPlant.getCode(),ABSModules.LINEN);
        boolean hasBKLINTERNET = systemSettingsAndModulesMgr.hasModuleForPlant(toPlant.getCode(),ABSModules.BKLINTERNET);

        try {
        	sqlStatement = "select PPS.PRODUCT_ID,"
        				 + "       PPS.PACKINGSEQUENCE,"
        				 + "       PPS.MAXCARTQTY,"
        				 + "       PPS.FULFILLMENTGROUP,"
        				 + "       PPS.DEFAULTSTOCKROOM_ID,"
        				 + "       PPS.FIXEDSTOCKROOM,"
        				 + "       PPS.ALLOWROUTEASSISTANTADD,"
        				 + "       PPS.FILLPERCENTAGE,"
        				 + "       PPS.ACTIVE,"
        				 + "       PPS.PUTUPTYPE,"
        				 + "       PPS.TREATMENTCHECKSCHEME_ID,"
        				 + "       PPS.MINAPPROVALQTY,"
        				 + "       PPS.PACKINGGROUP,"
        				 + "       PPS.PACKINGPRODUCTTYPE,"
        				 + "       PPS.CLEANROOMBATCHPAIRSCAN,"
        				 + "       PPS.CODETAPEPLACEMENT_ID, "
        				 + "\t\t\t\tPPS.SUPPRESSONPACKINGREPORTS, "
        				 + "\t\t\t\tPPS.PACKINGFAMILY_ID, "
        				 + "\t\t\t\tPPS.THEORETICALWEIGHT, "
        				 + "       PPS.WASHINGPROCESS_ID "
        				 + "  from PLANTPRODUCTSETTINGS PPS"
        				 + " where PPS.PLANT_ID = ? ";
        	
        	// The NOT EXISTS clause adds a second placeholder for the target plant, bound below
        	// only in this same case, so the bind count follows copyType.
        	if (copyType == 1) {
        		sqlStatement = sqlStatement + "and not exists (select *"
	  						    + "           from PLANTPRODUCTSETTINGS PPS1"
	  						    + "          where PPS1.PLANT_ID = ? "
	  						    + "           and PPS1.PRODUCT_ID = PPS.PRODUCT_ID)";
        	}	
        	
        	stmt = con.prepareStatement(sqlStatement);
        	
        	int index = 1;              
        	stmt.setLong(index++, fromPlantID);
        	
        	
		  	if (copyType == 1) {
		  		
		    	stmt.setLong(index++, toPlantID);
		  	}   
        	
		  	PlantProductSettings pps = null;
		    long id = (long) -1; 
		    int amt = 0, fillPercentage=0;
		    long tcsID = (long) -1;   
		    int ppt = 0;
		    ArrayList lines = new ArrayList();
	    
	        rs = stmt.executeQuery();
	        
	   	    while (rs.next()) {
	 	    	pps = new PlantProductSettings();
	 	        index =1;
	 	       
		 	    // Every copied row is keyed to the target plant and the source row's product.
		 	    pps.setPlant(new Plant(toPlantID));  
		 	   
		 	    pps.setProduct(new Product(rs.getLong(index++)));
		 	    amt = rs.getInt(index++);
		        if (rs.wasNull()) pps.setPackingSequence(null);
		        else pps.setPackingSequence(amt);
		        
		        amt = rs.getInt(index++);
		        if (rs.wasNull()) pps.setMaxCartQty(null);
			    else pps.setMaxCartQty(amt);
		        
			    amt = rs.getInt(index++);
			    if (rs.wasNull()) pps.setFulfillmentGroup(null);
			    else pps.setFulfillmentGroup(amt);
			    
		        // A stockroom id of 0 and a NULL one, which getLong also returns as 0, both become
		        // no stockroom; only positive ids are kept.
		        id = rs.getLong(index++);
			   	if (id > 0) pps.setDefaultStockroom(new StockRoom(id));
			    else pps.setDefaultStockroom(null);
			   	
		        pps.setFixedStockroom("Y".equals(rs.getString(index++)));
		        pps.setAllowRouteAssistantAdd("Y".equals(rs.getString(index++)));
		        fillPercentage = rs.getInt(index++);
			    if (rs.wasNull()) pps.setFillPercentage(null);
			    else pps.setFillPercentage(fillPercentage);
			    
			    pps.setActive("Y".equals(rs.getString(index++)));
			    pps.setPutUpType(rs.getInt(index++));
			    tcsID = rs.getLong(index++);
				    if (!rs.wasNull()) pps.setTreatmentCheckScheme(new TreatmentCheckScheme(tcsID));
				    else pps.setTreatmentCheckScheme(null);
				    
				int minApprovalQty = rs.getInt(index++);
				// The minimum approval quantity carries over only to a target plant with the
				// BKLINTERNET module; otherwise a source value of 10, for example, is written as
				// 0.
				pps.setMinApprovalQty(hasBKLINTERNET ? minApprovalQty : 0);
				amt = rs.getInt(index++);
				if (rs.wasNull()) pps.setPackingGroup(null);
				else pps.setPackingGroup(amt);
				
				ppt = rs.getInt(index++);
				if (!rs.wasNull()) pps.setPackingProductType(ppt);
				
				pps.setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
				
				// Reads CODETAPEPLACEMENT_ID, reusing tcsID as a plain holder.
				tcsID = rs.getLong(index++);
				if (!rs.wasNull()) pps.setCodeTapePlacement(new CodeTapePlacement(tcsID));
				else pps.setCodeTapePlacement(null);
				
			    pps.setSuppressOnPackingReports(rs.getInt(index++));
			    
			    long packingFamilyID = rs.getLong(index++);
			    if (!rs.wasNull()) pps.setPackingFamily(new PackingFamily(packingFamilyID));
			    else pps.setPackingFamily(null);
			    
			    double theoreticalWeight = rs.getDouble(index++);
			    if (!rs.wasNull()) pps.setTheoreticalWeight(theoreticalWeight);
			    
			    // The washing process id is the 20th and last column of this select, so index is
			    // not advanced.
			    long washId = rs.getLong(index);
			    if (!rs.wasNull()) pps.setWashProcess(new WashingProcess(washId));
			    else pps.setWashProcess(null);
				
	            lines.add(pps);
	        }
	        
	        // The select is closed before the writes start; the finally block covers the write
	        // statements and any path that skipped this.
	        if (lines != null && !lines.isEmpty()) {
		    	
	        	DbUtils.close(stmt);
		    	DbUtils.close(rs);
		    	
		    	long sysUserID = getSysUserID();
		    	
		    	stmtStore = con.prepareStatement(getSQLUpdate());
		    	stmtCreate = con.prepareStatement(getSQLInsert());
		    	
		    	// The write statements are prepared only when there is something to copy.
		    	for (Iterator it = lines.iterator(); it.hasNext();) {
		  		     pps = (PlantProductSettings) it.next();        		 
		  		     
		  		     // Rows picked by the NOT EXISTS filter had no target row when selected, so
		  		     // they go straight to insert.
		  		     if (copyType == 1) {
		  		    	     
		  		        createOrStore(stmtCreate, pps, sysUserID, true);
		  		     
		  		     } else {
		                     try {
	                  	  	 
		                    	   // Overwrites an existing target row with all source values
		                    	   // through getSQLUpdate, including values that are NULL in the
		                    	   // source.
		                    	   createOrStore(stmtStore, pps, sysUserID, false);	
		                     }
		                     catch (SQLException sqle){
			                  	 
			                  	  	if (sqle.getErrorCode() == 1403){
			                  		   		                   
			                  	  		createOrStore(stmtCreate, pps, sysUserID, true);		
			                  	  	}
			                  	  	else throw sqle;
		                     } 
		  		     }       		 
		  		}
      
	        }

        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        }
        finally{
	      DbUtils.close(rs, stmt);
	      DbUtils.close(stmtStore);
          DbUtils.close(stmtCreate);
	 	}
    }
	
	public PlantProductSettings getUnique(long plantID, long productID)throws ServerArchipelException{
		
		// Returns the settings of one plant and product with only some fields filled: packing
		// sequence, cart quantity, fulfillment group, fill percentage, put up type, treatment
		// check scheme, packing group, packing product type, clean room flag and code tape
		// placement. Returns null when no row exists.
		Connection con = Transaction.getConnection();
  		PreparedStatement stmt = null;
  		ResultSet rs = null;
  		PlantProductSettings ps = null;
      
		try{
			String sqlStatement = "select PS.PACKINGSEQUENCE, PS.MAXCARTQTY, PS.FULFILLMENTGROUP,"
                				+ "       PS.FILLPERCENTAGE, PS.PUTUPTYPE, PS.TREATMENTCHECKSCHEME_ID,"
					        	+ " PS.PACKINGGROUP, PS.PACKINGPRODUCTTYPE, PS.CLEANROOMBATCHPAIRSCAN, "
					        	+ "\t\t\t\tPS.CODETAPEPLACEMENT_ID"
					        	+ " from PLANTPRODUCTSETTINGS PS"
					        	+ " where PS.PLANT_ID = ? and PS.PRODUCT_ID = ? ";
		  	stmt = con.prepareStatement(sqlStatement);
		  		
		  	int idx = 1;

		    stmt.setLong(idx ++, plantID);
		    stmt.setLong(idx ++, productID);
		    rs = stmt.executeQuery();
		    
		    int nr = 0, ppt = 0;
		    // Only the first matching row is read.
		    if (rs.next()) {
		    	
		    	ps = new PlantProductSettings();
		    	ps.setPlant(new Plant(plantID));
		    	ps.setProduct(new Product(productID));
		    	// dbFlag is set to 'X', as getAllProductsForPlant does for its rows.
		    	ps.setDbFlag('X');
		    	
		    	idx = 1;
		    	
		    	nr = rs.getInt(idx ++);
		    	if (!rs.wasNull()) ps.setPackingSequence(nr);
		    	else ps.setPackingSequence(null);
		    	
		    	nr = rs.getInt(idx ++);
		    	if (!rs.wasNull()) ps.setMaxCartQty(nr);
		    	else ps.setMaxCartQty(null);
		    	
		    	nr = rs.getInt(idx ++);
		    	if (!rs.wasNull()) ps.setFulfillmentGroup(nr);
		    	else ps.setFulfillmentGroup(null);
		    	
		    	nr = rs.getInt(idx ++);
		    	if (!rs.wasNull()) ps.setFillPercentage(nr);
		    	else ps.setFillPercentage(null);
		    	
		    	ps.setPutUpType(rs.getInt(idx ++));
		    	
		    	long tcsID = rs.getLong(idx ++);
		    	if (!rs.wasNull()) ps.setTreatmentCheckScheme(new TreatmentCheckScheme(tcsID));
		    	else ps.setTreatmentCheckScheme(null);
		    	
		    	nr = rs.getInt(idx ++);
		    	if (!rs.wasNull()) ps.setPackingGroup(nr);
		    	else ps.setPackingGroup(null);
		    	
		    	ppt = rs.getInt(idx ++);
		    	if (!rs.wasNull()) ps.setPackingProductType(ppt);
		    	
		    	ps.setCleanRoomBatchPairScan("Y".equals(rs.getString(idx ++)));
		    	
		    	long codeTapeID = rs.getLong(idx ++);
				if (!rs.wasNull()) ps.setCodeTapePlacement(new CodeTapePlacement(codeTapeID));
				else ps.setCodeTapePlacement(null);
		    	
		    }
  		
		}catch(Exception ex){
			
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
  
		return ps;
	}
	
	public ArrayList getAllProductsToUpdatePPS(long productGroupID)throws ServerArchipelException{
        
		// Returns the products of one product group as Product objects, inactive ones included,
		// since the query filters only on PRODUCTGROUP_ID; these carry the defaults
		// updatePlantProduct falls back on. Integer columns are read with getInt, so a NULL
		// arrives as 0, and reference ids become objects only when positive.
		ArrayList productList = new ArrayList<>();
	    Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PlantProductSettings ps = null;
    
		try{
	    	String sqlStatement = "select P.PRODUCT_ID, P.PACKINGSEQUENCE, P.MAXCARTQTY, P.FULFILLMENTGROUP, P.PUTUPTYPE, P.TREATMENTCHECKSCHEME_ID,"
	    					    + "      P.DEFAULTSTOCKROOM_ID, P.FIXEDSTOCKROOM, P.TYPEOFMERCHANDISE, P.ACTIVE, P.CLEANROOMBATCHPAIRSCAN, P.CODETAPEPLACEMENT_ID, P.THEORETICALWEIGHT"
	    					    + "\n"
	    					    + "  from PRODUCT P"
	    					    + "\n"
	    					    + "  where P.PRODUCTGROUP_ID = ? "
	    					    ;
	    	stmt = con.prepareStatement(sqlStatement);
	    	
	    	int idx = 1;	        
	        stmt.setLong(idx, productGroupID);
	        rs = stmt.executeQuery();
	        
	        Product prod = null;
	        while (rs.next()) {
	        	idx = 1;
	        		
	            prod = new Product(rs.getLong(idx ++));
	            prod.setPackingSequence(rs.getInt(idx ++));
	            prod.setMaxCartQty(rs.getInt(idx ++));
	            prod.setFulFillmentGroup(rs.getInt(idx ++));
	            prod.setPutUpType(rs.getInt(idx ++));
	            long id = rs.getLong(idx ++);
	            // A NULL or 0 id gives no treatment check scheme; the same rule follows for
	            // stockroom and code tape placement.
	            if (id > 0) prod.setTreatmentCheckScheme(new TreatmentCheckScheme(id));
	            else prod.setTreatmentCheckScheme(null);
	            
	            id = rs.getLong(idx ++);
	            if (id > 0) prod.setDefaultStockroom(new StockRoom(id));
	            else prod.setDefaultStockroom(null);
	            prod.setFixedStockRoom("Y".equals(rs.getString(idx ++)));
	            prod.setTypeOfMerchandise(rs.getInt(idx ++));
	            prod.setActive("Y".equals(rs.getString(idx ++)));
	            prod.setCleanRoomBatchPairScan("Y".equals(rs.getString(idx ++)));
	            
	            id = rs.getLong(idx ++);
	            if (id > 0) prod.setCodeTapePlacement(new CodeTapePlacement(id));
	            else prod.setCodeTapePlacement(null);
	            
	            // Last column, read without advancing idx; a NULL becomes 0.0.
	            prod.setTheoreticalWeight(rs.getDouble(idx));
  
                productList.add(prod);
	        }	
	    
		}catch(Exception ex){
		    ExceptionHandlerServer.handle(ex);
		} finally{
			DbUtils.close(rs, stmt);
		}
		
		return productList;
	}
	
	public PlantProductSettings findPlantProductSettingsForProduct (long productID, long plantID) throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Reads the settings row for one product and plant, taking productID before plantID, and
		// returns null when none exists. Reference ids are kept only when positive. Fulfillment
		// group is read without a NULL check, so a NULL arrives as 0 rather than null. Fill
		// percentage, packing group and packing product type are not selected and stay at their
		// initial values. updatePlantProduct passes the result to updatePPS as the old values to
		// fall back on.
		PlantProductSettings pps = new PlantProductSettings();
	    
		try{
	         String sqlStatement = "select PPS.PACKINGSEQUENCE, PPS.MAXCARTQTY, PPS.FULFILLMENTGROUP, PPS.PUTUPTYPE, PPS.TREATMENTCHECKSCHEME_ID, PPS.ACTIVE, "
	                             + "       PPS.DEFAULTSTOCKROOM_ID, PPS.FIXEDSTOCKROOM, PPS.ALLOWROUTEASSISTANTADD, PPS.WASHINGPROCESS_ID, PPS.CODETAPEPLACEMENT_ID, PPS.PACKINGFAMILY_ID, "
	                             + "       PPS.CLEANROOMBATCHPAIRSCAN, PPS.THEORETICALWEIGHT "
	                             + "  from PLANTPRODUCTSETTINGS PPS"
	                             + "\n"
	                             + "  where PPS.PRODUCT_ID = ? "
	                             + "   and PPS.PLANT_ID = ? ";  
	    	stmt = con.prepareStatement(sqlStatement);
	    	
	    	int idx = 1;	        
	        stmt.setLong(idx ++, productID);
	        stmt.setLong(idx ++, plantID);
	        rs = stmt.executeQuery();
	        idx = 1;
	        if (rs.next()) {
	        	int rez = rs.getInt(idx ++) ;
	        	if (rs.wasNull()) pps.setPackingSequence(null);
	        	else pps.setPackingSequence(rez);
	        	
	        	rez = rs.getInt(idx ++);
	        	if (rs.wasNull()) pps.setMaxCartQty(null);
	        	else pps.setMaxCartQty(rez);
	        	
	        	pps.setFulfillmentGroup(rs.getInt(idx ++));
	        	pps.setPutUpType(rs.getInt(idx ++));
	        	
	        	long id = rs.getLong(idx ++);
	        	if (id > 0) pps.setTreatmentCheckScheme(new TreatmentCheckScheme(id));
	        	else pps.setTreatmentCheckScheme(null);
	        	pps.setActive("Y".equals(rs.getString(idx ++)));
	        	
	        	id = rs.getLong(idx ++);
	        	if (id > 0) pps.setDefaultStockroom(new StockRoom(id));
	        	else pps.setDefaultStockroom(null);	        	
	        	
	        	pps.setFixedStockroom("Y".equals(rs.getString(idx ++)));
	        	pps.setAllowRouteAssistantAdd("Y".equals(rs.getString(idx ++)));
	        	
	        	id = rs.getLong(idx ++);
	        	if (id > 0) pps.setWashProcess(new WashingProcess(id));
	        	else pps.setWashProcess(null);
	        	
	        	id = rs.getLong(idx ++);
            	if (id > 0) pps.setCodeTapePlacement(new CodeTapePlacement(id));
            	else pps.setCodeTapePlacement(null);
            	
            	id = rs.getLong(idx ++);
            	if(id > 0) pps.setPackingFamily(new PackingFamily(id));
            	else pps.setPackingFamily(null);
            	
            	pps.setCleanRoomBatchPairScan("Y".equals(rs.getString(idx ++)));
            	
            	double theoreticalWeight = rs.getDouble(idx ++);
            	if (!rs.wasNull()) pps.setTheoreticalWeight(theoreticalWeight);
	        	
	        	
	        } else {
	        	// With no row, the freshly created object is dropped and null is returned.
	        	pps = null;
	        }
		
		}catch(Exception ex){			
			ExceptionHandlerServer.handle(ex);		 
		} finally{
			DbUtils.close(rs, stmt);
	    }
		
		return pps;
	}


	public void updatePlantProduct(PlantProductSettings pps, long productGroupID, long plantID, boolean status, boolean crbPairScan, PackingFamily packingFamily) 
			throws ServerArchipelException {
		
		// Applies one set of settings, pps, to every product of a product group at one plant. For
		// a product that already has a row, updatePPS merges pps with the stored values. For one
		// that has none, pps is completed from the product's own defaults and inserted. status
		// decides whether pps's active flag is applied, and crbPairScan whether its clean room
		// batch pair scan flag is; when either is false, the old row's or the product's value is
		// used.
		Connection con = Transaction.getConnection();
		PreparedStatement stmtStore = null;
		PreparedStatement stmtCreate = null;		
		// The product list and the user id below are fetched before the try block, so a failure
		// there is not caught by this method's SQLException handler.
		ArrayList<Product> products = getAllProductsToUpdatePPS(productGroupID);
		Product prod;
	    Iterator it = products.iterator();
    	long sysUserID = getSysUserID();
    	
    	try{
    		// Existing rows are updated through getSQLUpdatePPS, not getSQLUpdate, so they keep
    		// their fill percentage and washing process.
    		stmtStore = con.prepareStatement(getSQLUpdatePPS());
    		stmtCreate = con.prepareStatement(getSQLInsert());
    		
            boolean hasBKLINTERNET = hasModuleBKLINTERNET(plantID);    		
    		
            while (it.hasNext()) {
		  		     prod = (Product) it.next();
		  		    
		  		     long productID = prod.getID(); 
		  		     int typeOfMerchandise = prod.getTypeOfMerchandise();		  		
	                 // One lookup per product, made while the update and insert statements are
	                 // open.
	                 PlantProductSettings oldPPS = findPlantProductSettingsForProduct(productID, plantID);
	 		   
	                 if (oldPPS != null) {
	                	 updatePPS(stmtStore, oldPPS, pps, sysUserID, productID, plantID, status, typeOfMerchandise, hasBKLINTERNET, crbPairScan);
	                 } else {
	                	 	// The caller's pps object is completed in place before the insert.
	                	 	pps.setPlant(new Plant(plantID));
	                	 	pps.setProduct(new Product(productID));

	                	 	// Each unset field falls back to the product's value; for example, a
	                	 	// pps with no cart quantity takes the product's MAXCARTQTY.
	                	 	if (pps.getPackingSequence() == null) {
	                	 		pps.setPackingSequence(prod.getPackingSequence());
	                	 	}
	                	 	if (pps.getMaxCartQty() == null) {
	                	 		pps.setMaxCartQty(prod.getMaxCartQty());
	                	 	}
	                	 	if (pps.getFulfillmentGroup() == null) {
	                	 		pps.setFulfillmentGroup(prod.getFulFillmentGroup());
	                	 	}
	                	 	// A put up type of -1 counts as not given and is replaced by the
	                	 	// product's.
	                	 	if (pps.getPutUpType() == -1) {
	                	 		pps.setPutUpType(prod.getPutUpType());
	                	 	}
	                	 	if (pps.getTreatmentCheckScheme()== null) {
	                	 		pps.setTreatmentCheckScheme(prod.getTreatmentCheckScheme());
	                	 	}
	                	 	if (!status) {
	                	 		pps.setActive(prod.isActive());
	                	 	}	           
	                	 	
	                	 	// Route assistant additions are kept only for merchandise types 1 and
	                	 	// 3; for any other type the flag is cleared.
	                	 	if (typeOfMerchandise != 1 && typeOfMerchandise != 3) {
	                	 		pps.setAllowRouteAssistantAdd(false);
	           		        }

    		                // Without the BKLINTERNET module the minimum approval quantity is
    		                // stored as 0.
    		                pps.setMinApprovalQty(hasBKLINTERNET ? pps.getMinApprovalQty() : 0);
    		                
    		                if (!crbPairScan) pps.setCleanRoomBatchPairScan(prod.isCleanRoomBatchPairScan());
    		                
    		                if(pps.getCodeTapePlacement() ==null ) {
    		                	pps.setCodeTapePlacement(prod.getCodeTapePlacement());
    		                }

    		                if (pps.getPackingFamily() == null) {
    		                	pps.setPackingFamily(prod.getPackingFamily());
    		                }
    		                
    		                // Theoretical weight applies only to merchandise types 1, 2 and 3:
    		                // other types store NULL, while these keep pps's weight or take the
    		                // product's when none is given.
    		                if (typeOfMerchandise != 1 && typeOfMerchandise != 2 && typeOfMerchandise != 3) {
    		                	pps.setTheoreticalWeight(null);
    		                } else if (pps.getTheoreticalWeight() == null) {
    		                	pps.setTheoreticalWeight(prod.getTheoreticalWeight());
    		                }
    		                
	                	 	createOrStore(stmtCreate, pps, sysUserID, true);	 
	                 }
		  		}
    	} catch (SQLException e) {
    		ExceptionHandlerServer.handle(e);
    	} finally {
    		DbUtils.close(stmtCreate, stmtStore);
    	}
 
	}
	
	public long updatePPS(PreparedStatement stmt, 
                            PersistentObject oldPPS, 
                            PersistentObject newPPS, 
                            long sysUserID, 
                            long productID, 
                            long plantID, 
                            boolean status, 
                            int typeOfMerchandise, 
                            boolean hasBKLINTERNET,
                            boolean crbPairScan)
                        throws SQLException
	{
	    // Updates one existing row through getSQLUpdatePPS, so FILLPERCENTAGE and
	    // WASHINGPROCESS_ID keep their stored values. For most fields a null in ppsNew keeps
	    // ppsOld's value: packing sequence, cart quantity, fulfillment group, treatment check
	    // scheme, stockroom, code tape placement, packing family and theoretical weight. Packing
	    // group, packing product type and the suppress value always come from ppsNew, so a null
	    // there clears the column. Raises SQLException code 1403 when no row matches; otherwise
	    // returns 0.
	    long id = 0;
	    PlantProductSettings ppsOld = (PlantProductSettings) oldPPS;
	    PlantProductSettings ppsNew = (PlantProductSettings) newPPS;
	    int index = 1;

        if (ppsNew.getPackingSequence() == null){
        	if (ppsOld.getPackingSequence() != null) stmt.setInt(index ++, ppsOld.getPackingSequence());
            else stmt.setNull(index ++, java.sql.Types.INTEGER);
        }
     	else stmt.setInt(index ++, ppsNew.getPackingSequence());

	    if (ppsNew.getMaxCartQty() == null) {
	    	if( ppsOld.getMaxCartQty()!= null) stmt.setInt(index ++, ppsOld.getMaxCartQty());
	    	else stmt.setNull(index ++, java.sql.Types.INTEGER);
	    } else stmt.setInt(index ++, ppsNew.getMaxCartQty());
	    
	    stmt.setLong(index ++, sysUserID);
	    stmt.setTimestamp(index ++, java.sql.Timestamp.valueOf(LocalDateTime.now()));	   
	    
	    if(ppsNew.getFulfillmentGroup() == null) {
	    	if(ppsOld.getFulfillmentGroup() != null) stmt.setInt(index ++, ppsOld.getFulfillmentGroup());
	    	else stmt.setNull(index ++, java.sql.Types.INTEGER);
	    }
	    else stmt.setInt(index ++, ppsNew.getFulfillmentGroup());
	    
	    // A negative put up type means none was given: -1 keeps the old value, while 0 overwrites
	    // it.
	    if(ppsNew.getPutUpType() >= 0) stmt.setInt(index ++, ppsNew.getPutUpType());
	    else  stmt.setInt(index ++, ppsOld.getPutUpType());
	    
	    if(ppsNew.getTreatmentCheckScheme() == null) {
	    	if (ppsOld.getTreatmentCheckScheme() != null) stmt.setLong(index ++, ppsOld.getTreatmentCheckScheme().getID());
	    	else stmt.setNull(index ++, java.sql.Types.INTEGER);

	    }else stmt.setLong(index ++, ppsNew.getTreatmentCheckScheme().getID());

	    // With status true, ppsNew's active flag is written; with false, ppsOld's is kept.
	    if(status) stmt.setString(index ++, ppsNew.isActive() ? "Y" : "N");
	    else stmt.setString(index ++, ppsOld.isActive() ? "Y" :"N");
				 
		// The stockroom and its fixed flag move together: both come from ppsNew if it has a
		// stockroom, else both from ppsOld, else NULL and 'N'.
		if(ppsNew.getDefaultStockroom() == null){
			if( ppsOld.getDefaultStockroom() != null){
				stmt.setLong(index ++, ppsOld.getDefaultStockroom().getID());
				stmt.setString(index ++, ppsOld.isFixedStockroom() ? "Y" : "N");
			}else{
				stmt.setNull(index ++, java.sql.Types.INTEGER);
				stmt.setString(index ++, "N");
			}
		}else{
			stmt.setLong(index ++, ppsNew.getDefaultStockroom().getID());
            stmt.setString(index ++, ppsNew.isFixedStockroom() ? "Y" : "N");
		}
		
        // Same merchandise rule as the insert path in updatePlantProduct: only types 1 and 3 may
        // keep the route assistant flag.
        if (typeOfMerchandise != 1 && typeOfMerchandise != 3) {
		  	  stmt.setString(index ++, "N");
		} else stmt.setString(index ++, ppsNew.isAllowRouteAssistantAdd() ? "Y" : "N");

		// Without the BKLINTERNET module the minimum approval quantity is written as 0; with it,
		// ppsNew's value is used even when it is 0.
		stmt.setInt(index ++, hasBKLINTERNET ? ppsNew.getMinApprovalQty() : 0);
			
	    if(ppsNew.getPackingGroup() == null)  stmt.setNull(index ++, java.sql.Types.INTEGER);
	    else stmt.setInt(index ++, ppsNew.getPackingGroup());
			
	    if(ppsNew.getPackingProductType() == null)  stmt.setNull(index ++, java.sql.Types.INTEGER);
	    else stmt.setInt(index ++, ppsNew.getPackingProductType());
			
	    if (crbPairScan) stmt.setString(index ++, ppsNew.isCleanRoomBatchPairScan() ? "Y" : "N");
		else stmt.setString(index ++, ppsOld.isCleanRoomBatchPairScan() ? "Y" : "N");
			
	    if(ppsNew.getCodeTapePlacement() == null) {
	    	if(ppsOld.getCodeTapePlacement() != null) stmt.setLong(index ++, ppsOld.getCodeTapePlacement().getID());
	    	else stmt.setNull(index ++, java.sql.Types.INTEGER);	    	
	    } else stmt.setLong(index ++, ppsNew.getCodeTapePlacement().getID());
	    
        stmt.setInt(index ++, ppsNew.getSuppressOnPackingReports());
        
        if(ppsNew.getPackingFamily() == null) {
        	if(ppsOld.getPackingFamily() != null) stmt.setLong(index ++, ppsOld.getPackingFamily().getID());	
        	else stmt.setNull(index ++, java.sql.Types.INTEGER);
        } else stmt.setLong(index ++, ppsNew.getPackingFamily().getID());
        
        // Worked cases for the weight: new null with old 2.5 gives 2.5; new 3.0 with type 4 gives
        // NULL; new 3.0 with type 2 gives 3.0. A null new weight keeps the old one whatever the
        // type.
        if(ppsNew.getTheoreticalWeight() == null) {
        	if(ppsOld.getTheoreticalWeight() != null) stmt.setDouble(index ++, ppsOld.getTheoreticalWeight());
        	else stmt.setNull(index ++, java.sql.Types.DOUBLE);
        } else if (typeOfMerchandise != 1 && typeOfMerchandise != 2 && typeOfMerchandise != 3) stmt.setNull(index ++, java.sql.Types.DOUBLE);
        else stmt.setDouble(index ++, ppsNew.getTheoreticalWeight());
        
        // Plant and product fill the WHERE placeholders at positions 20 and 21.
        stmt.setLong(index ++, plantID);
        stmt.setLong(index, productID);	
			
	    int rows = stmt.executeUpdate();
	    // Same no-row signal as createOrStore; updatePlantProduct calls this only after
	    // findPlantProductSettingsForProduct has found a row.
	    if (rows == 0) throw new SQLException("", "", 1403);	    

      return id;
	}
	
	protected boolean hasModuleBKLINTERNET(long plantID) throws ServerArchipelException {
            // Looks up the plant's code by id through pdPlant, then asks whether that plant has
            // the BKLINTERNET module; updatePlantProduct calls it once per bulk update, not once
            // per product.
            return systemSettingsAndModulesMgr.hasModuleForPlant(pdPlant.getPlantCodeByID(plantID), ABSModules.BKLINTERNET);
        }

    public int getPlantProductPackingGroup(long plantID, long productID) throws ServerArchipelException {
        
    // Returns the packing group of one plant and product. It returns 0 when there is no row or the
    // column is NULL, since getInt gives 0 for NULL, and also when the query fails and
    // ExceptionHandlerServer.handle returns.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int result = 0;
    
    try {
            String sql = "select PPS.Packinggroup from PLANTPRODUCTSETTINGS PPS\r\n" +
                         "where PPS.PLANT_ID = ? and PPS.Product_Id = ?";
            
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plantID);
            stmt.setLong(2, productID);
            
            rs = stmt.executeQuery();
           
            if(rs.next()) {
                
                result = rs.getInt(1);  
            }
    } catch (Exception e) {
            
            ExceptionHandlerServer.handle(e);
    } finally {
            
            DbUtils.close(rs, stmt);
    }
    
    return result;
    }

      
   
}
