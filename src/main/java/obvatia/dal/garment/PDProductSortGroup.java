/*
 * Maps ProductSortGroup objects to rows of the PRODUCTSORTGROUP table, one row per group keyed by
 * PRODUCTSORTGROUP_ID. The constructor fills the inherited SQL fields with the statements built by
 * the private static methods. loadInfo, create and store bind their parameters by position, so the
 * order of the placeholders in those strings is a rule they share. getCollection and
 * getDescriptionByCode prepare their own queries on the connection returned by
 * Transaction.getConnection().
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ProductSortGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * <p>Persistence delegate for ProductSortGroup class.</p>
 */
@Repository
public class PDProductSortGroup extends PersistenceDelegate<ProductSortGroup> {

  /**
   * Each SQL string assigned here fixes the parameter order that loadInfo and createOrStore follow
   * when binding.
   */
  public PDProductSortGroup() {
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  @Override
   public List<ProductSortGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<ProductSortGroup> al = null;
    try {
      String sqlStatement = getSQLSelectAll();
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      // getFetchSize is only used as the initial capacity, so zero or a small value just lets the
      // list grow.
      al = new ArrayList<>(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        // Column 1 is the ID, read just above, so the field reads start at column 2 (CODE).
        int index = 1;
        index++;
        final ProductSortGroup productsortgroup = new ProductSortGroup(id);
        productsortgroup.setCode(rs.getString(index++));
        productsortgroup.setDescription(rs.getString(index++));
        productsortgroup.setSystemUserID(rs.getLong(index++));
        productsortgroup.setTimestamp(rs.getTimestamp(index++));
        al.add(productsortgroup);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Binds the object's ID into the single placeholder of LOAD and fills the fields from columns 2
   * to 5. When no row matches, it throws an SQLException with vendor code 1403, and the object
   * keeps its earlier values.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, ProductSortGroup po) throws Exception {
    int index = 1;
    final ProductSortGroup productsortgroup = po;
    stmt.setLong(1, productsortgroup.getID());
    ResultSet rs = null;
    try {
      rs = stmt.executeQuery();
      if (!rs.next()) throw new SQLException("", "" , 1403); // no row found
      index = 2;
      productsortgroup.setCode(rs.getString(index++));
      productsortgroup.setDescription(rs.getString(index++));
      productsortgroup.setSystemUserID(rs.getLong(index++));
      productsortgroup.setTimestamp(rs.getTimestamp(index++));
    } finally {
      DbUtils.close(rs);
    }
  }

  /**
   * On create, fetches the next ID for PRODUCTSORTGROUP, stores it in the object and binds it
   * first, which shifts every later parameter by one. On store, the ID is bound last to match the
   * update's WHERE clause. Create binds ID=1, CODE=2, DESCRIPTION=3, SYSTEMUSER_ID=4, TIMESTAMP=5.
   * Store binds CODE=1 through TIMESTAMP=4 and ID=5. It returns the new ID on create and 0 on
   * store.
   */
  private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
    long id = 0;
    int index = 1;
    final ProductSortGroup productsortgroup = (ProductSortGroup) po;
    if (createOperation) {
    	// get next ID for new record
    	try {
      		id = getTableNextID(Transaction.getConnection() , "PRODUCTSORTGROUP");
    	} catch (Exception ex) {
      		// A failure to obtain the ID is rethrown as an SQLException with a localized message,
      		// with the original exception as its cause.
      		throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
    	}
    	productsortgroup.setID(id);
      	stmt.setLong(1, productsortgroup.getID());
      	index++;
    }
    stmt.setString(index++, productsortgroup.getCode().toUpperCase()); 		//Code sempre in maisucolo
    stmt.setString(index++, productsortgroup.getDescription());
    stmt.setLong(index++, sysUserID);
    // The written TIMESTAMP is the current server time, not the object's timestamp, and the object
    // is not updated with it.
    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    if (!createOperation)
      stmt.setLong(index++, po.getID());
    int rows = stmt.executeUpdate();
    // Zero rows updated means no row has this ID, which is reported with the same 1403 code that
    // loadInfo uses.
    if (!createOperation && rows == 0)
      throw new SQLException("", "" , 1403); // no row found
    return id;
  } // createOrStore

  @Override
  public long create(PreparedStatement stmt, ProductSortGroup po, long sysUserID) throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, ProductSortGroup po, long sysUserID) throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }

  private static String getSQLSelectAll() {
    // "where 0=0" is always true, so getCollection can append " AND ..." without checking whether
    // a WHERE clause already exists.
    return "select PRODUCTSORTGROUP_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from PRODUCTSORTGROUP where 0=0";
  }

  private static String getSQLSelectOneRecord() {
    return "select PRODUCTSORTGROUP_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from PRODUCTSORTGROUP where PRODUCTSORTGROUP_ID = ?";
  }

  private static String getSQLInsert() {
    return "insert into PRODUCTSORTGROUP (PRODUCTSORTGROUP_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(5) + " )";
  }

  private static String getSQLUpdate() {
    return "update PRODUCTSORTGROUP set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PRODUCTSORTGROUP_ID = ? ";
  }

  private static String getSQLDelete() {
    return "delete from PRODUCTSORTGROUP where PRODUCTSORTGROUP_ID = ? ";
  }

  private static String getLockAndGetUpdateInfo() {
    // "for update" makes the database lock the selected row until the transaction ends.
    return "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTSORTGROUP where PRODUCTSORTGROUP_ID = ? for update ";
  }
  
  /**
   * Returns the Product Sort Group Description given its code
   */
  
  public String getDescriptionByCode(final String code) throws ServerArchipelException {
    // Returns the DESCRIPTION of the first row with exactly this CODE, or "" when there is none.
    // createOrStore upper-cases codes before writing them, so a lower-case argument does not match
    // on a case-sensitive comparison.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String result = "";
    try {
      String sqlStatement = "select DESCRIPTION   from PRODUCTSORTGROUP"
    		    		  + "  where CODE = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, code);
      rs = stmt.executeQuery();
      if (rs.next()) {
        result = rs.getString(1);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

}
