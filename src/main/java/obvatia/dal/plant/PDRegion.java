/*
 * Maps Region objects to the REGION table, with their per-language descriptions kept in
 * REGION_DESC through DescriptionObjectPDHelper. The constructor fills the inherited CREATE, LOAD,
 * STORE and REMOVE templates, and create, store and loadInfo bind their parameters in the column
 * order of the matching template on the statement they are handed. After injection, postConstruct
 * points the helper at REGION_DESC, which must happen before any description is read or written.
 * getCollection builds its own query and attaches a single description in the session's current
 * language, while loadInfo loads every stored description.
 */
package obvatia.dal.plant;

import obvatia.bl.DescriptionObject;
import obvatia.bl.plant.Region;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean; its SQL templates are fixed in the constructor and the description
 * helper is bound in postConstruct.
 */
@Repository
public class PDRegion extends PersistenceDelegate<Region> {

    /**
     * Reads and writes the per-language descriptions keyed by region id; it is used by create,
     * store and loadInfo, but getCollection reads descriptions through a subselect instead.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;
   
    @Autowired
    public PDRegion(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // Placeholders are id, code, user, timestamp, which is the order create binds them in.
        CREATE   	= "insert into REGION (region_id, code, systemuser_id, timestamp) values (?, ?, ?, ?)";
        LOAD 		= "select region_id, code, systemuser_id, timestamp from REGION where region_id = ? ";
        // The region_id placeholder comes last, so store binds the id as parameter 4.
        STORE   	= "update REGION set code = ?, systemuser_id = ?, timestamp = ?   where region_id = ?";
        REMOVE 		= "delete from REGION where region_id = ?";
    }
    
    /**
     * Runs after constructor injection, so the helper exists when it is pointed at REGION_DESC;
     * description calls made before this would not target that table.
     */
    @PostConstruct
    public void postConstruct() {
        pdDescriptionObject.initialize("REGION_DESC");           
    }

    /**
     * The new id comes from getTableNextID on the transaction's connection and is only returned;
     * the Region object itself is not given it here.
     */
    @Override
    public long create(PreparedStatement stmt, Region obj, long sysUserID) throws Exception {
        Region region = obj;         
        long id = 0;
        
        // Get next available ID value.
        id = getTableNextID(Transaction.getConnection(), "REGION");
        
        stmt.setLong(1, id);
        stmt.setString(2, region.getCode());
        stmt.setLong(3, sysUserID);
        // The stored timestamp is the server's clock at write time, not any value held by the
        // Region.
        stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));

        stmt.execute();
        
        // Descriptions are written only after the insert succeeds and are keyed by the freshly
        // drawn id.
        pdDescriptionObject.storeDescriptions(id, sysUserID, region.getAllDescriptions());
        
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Region obj, long sysUserID) throws Exception {
    	Region region = obj;
            
        stmt.setString(1, region.getCode());
        stmt.setLong(2, sysUserID);
        stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(4, obj.getID());
        
        int rows = stmt.executeUpdate();
        
        // Zero updated rows means no row has this id; this raises an SQLException with vendor code
        // 1403 and skips the description write.
        if (rows == 0)
            throw new SQLException("", "", 1403);
        
        pdDescriptionObject.storeDescriptions(region.getID(), sysUserID, region.getAllDescriptions());
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Region obj) throws Exception {
    	Region region = obj;
        stmt.setLong(1, region.getID());
        
        ResultSet rs = null;
        
        try {
            rs = stmt.executeQuery();
            
            // If the record isn't found.
            if (!rs.next())
                throw new SQLException("", "", 1403);
            
            // Column 1 is the id already known, so reading starts at column 2.
            region.setCode(rs.getString(2));            
            region.setSystemUserID(rs.getLong(3));
            region.setTimestamp(rs.getTimestamp(4));
            region.setAllDescriptions(pdDescriptionObject.loadDescriptions(region.getID()));
            
        } finally {
            // Only the result set is closed here; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    @Override
    public List<Region> getCollection(SelectionCriteria sc)	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Region> al = null;
        
        try {
        		
            // The subselect yields the description in the session's language as column 3, so
            // SYSTEMUSER_ID and TIMESTAMP shift to columns 4 and 5. "WHERE 0=0" lets optional
            // criteria be appended with "AND".
            String sqlStatement = "SELECT REGION_ID, CODE, " +
            						getCFsDescriptionSubSelect("REGION.REGION_ID", "REGION", 
            								String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCRIPTION, " +
									"SYSTEMUSER_ID, TIMESTAMP FROM REGION " +
									"WHERE 0=0 "; 
            
            String sqlWhere = getSQLWhere(sc);

            if(sqlWhere != null)
                sqlStatement = sqlStatement.concat("AND " + sqlWhere);

            stmt = con.prepareStatement(sqlStatement);

            // Variables are bound only when criteria produced a where clause, since otherwise the
            // query has no placeholders.
            if(sqlWhere != null)
                doBindVariables(stmt, sc);
            
            rs = stmt.executeQuery();
            al = new ArrayList<Region>(rs.getFetchSize());
            long id;
            String code;
            Region reg;

            while(rs.next()) {
                id = rs.getLong(1);
                code = rs.getString(2);
                reg = new Region(id);
                reg.setCode(code);
                reg.setSystemUserID(rs.getLong(4));
                reg.setTimestamp(rs.getTimestamp(5));
                ArrayList<DescriptionObject> allDescriptions = new ArrayList<DescriptionObject>();
                // Each listed region carries a single description in the current language, unlike
                // loadInfo, which loads every language.
                allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(3)));
                reg.setAllDescriptions(allDescriptions);

                al.add(reg);
            }
            
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer; if it returns, al is still null when the
            // failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return al;
    }

    @Override
    public String getDBColumnByProperty(String property)
    	{
        // Only "code" is a sortable or filterable property; any other name throws
        // IllegalArgumentException, and a null name throws NullPointerException.
        if( property.equals( "code" ) )
            return "code";
        else
            throw new IllegalArgumentException("Wrong instance variable name : " + property);
    }
}
