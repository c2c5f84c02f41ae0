/*
 * Maps ProductSortGroupPerPlant objects, which link a product sort group to a plant with a
 * sequence number, to PRODUCTSORTGROUPPERPLANT rows keyed by the pair of group ID and plant ID. A
 * link has no ID of its own: its ID is set to the group's ID. The group is loaded, created or
 * stored through the generic* methods alongside the link row. The locking query is a static field
 * here, and the lockAndGetUpdateInfo override binds both parts of the key into it.
 * verifyAndAddProductSortGroupForCurrentPlant and getMaxSequencePerPlant work on the plant of the
 * session's current business unit. The first inserts the missing link rows and takes each row's
 * sequence number from the second.
 */
package obvatia.dal.garment;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ProductSortGroup;
import obvatia.bl.garment.ProductSortGroupPerPlant;
import obvatia.bl.plant.Plant;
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
 * <p>Persistence delegate for ProductSortGroupPerPlant class.</p>
 */
@Repository
public class PDProductSortGroupPerPlant extends PersistenceDelegate<ProductSortGroupPerPlant> {
  /**
   * This static field hides the inherited LOCK_AND_GET_UPD_INFO, so the override below uses this
   * two-key query. It ends with "for update" so that lockAndGetUpdateInfo can append a wait
   * clause.
   */
  protected final static String LOCK_AND_GET_UPD_INFO =
"select SYSTEMUSER_ID, TIMESTAMP\n" +
"  from PRODUCTSORTGROUPPERPLANT\n" +
" where PRODUCTSORTGROUP_ID = ?\n" +
" and plant_id = ?\n" +
"   for update";

  /**
   * LOCK_AND_GET_UPD_INFO is not assigned here, because the static field above takes its place.
   */
  public PDProductSortGroupPerPlant() {
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
  }

  @Override
   public List<ProductSortGroupPerPlant> getCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<ProductSortGroupPerPlant> al = null;
    try {
      String sqlStatement = getSQLSelectAll();
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      al = new ArrayList<>(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        int index = 1;
        // The counter now points at column 2 (PLANT_ID), and the following reads step through
        // SEQUENCENUMBER, SYSTEMUSER_ID and TIMESTAMP.
        index++;
        final ProductSortGroup productSortGroup = new ProductSortGroup(id);
        final ProductSortGroupPerPlant productsortgroupperplant = new ProductSortGroupPerPlant();
        genericLoadInfo(productSortGroup);
        productsortgroupperplant.setProductSortGroup(productSortGroup);
        long plantId = rs.getLong(index++);
        // getLong returns 0 for a NULL column, so wasNull is needed to tell a missing plant from
        // plant ID 0.
        if (rs.wasNull()) {
          productsortgroupperplant.setPlant(null);
        } else {
          productsortgroupperplant.setPlant(new Plant(plantId));
        }
        productsortgroupperplant.setSequenceNumber(rs.getInt(index++));
        productsortgroupperplant.setSystemUserID(rs.getLong(index++));
        productsortgroupperplant.setTimestamp(rs.getTimestamp(index++));
        productsortgroupperplant.setID(id);
        al.add(productsortgroupperplant);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Binds the group ID and the plant ID into LOAD's two placeholders, so the object must already
   * hold both. The group itself is loaded through genericLoad before the query runs. Reading
   * starts at column 3 (SEQUENCENUMBER), because the key columns are already known. The link's ID
   * is then set to the group's ID.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, ProductSortGroupPerPlant po) throws Exception {
    int index = 1;
    final ProductSortGroupPerPlant productsortgroupperplant = po;
    stmt.setLong(1, productsortgroupperplant.getProductSortGroup().getID());
    genericLoad(productsortgroupperplant.getProductSortGroup());
    stmt.setLong(2, productsortgroupperplant.getPlant().getID());
    ResultSet rs = null;
    try {
      rs = stmt.executeQuery();
      if (!rs.next()) throw new SQLException("", "" , 1403); // no row found
      index = 3;
      productsortgroupperplant.setSequenceNumber(rs.getInt(index++));
      productsortgroupperplant.setSystemUserID(rs.getLong(index++));
      productsortgroupperplant.setTimestamp(rs.getTimestamp(index++));
      productsortgroupperplant.setID(productsortgroupperplant.getProductSortGroup().getID());
    } finally {
      DbUtils.close(rs);
    }
  }

  /**
   * No new ID is generated, because the key is the existing group and plant pair. Insert binds
   * group=1, plant=2, SEQUENCENUMBER=3, SYSTEMUSER_ID=4, TIMESTAMP=5. Update binds
   * SEQUENCENUMBER=1, SYSTEMUSER_ID=2, TIMESTAMP=3, group=4, plant=5. Both return the group ID.
   */
  private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
    int index = 1;
    final ProductSortGroupPerPlant productsortgroupperplant = (ProductSortGroupPerPlant) po;
    if (createOperation) {
      stmt.setLong(1, productsortgroupperplant.getProductSortGroup().getID());
      index++;
      stmt.setLong(2, productsortgroupperplant.getPlant().getID());
      index++;
    }
    stmt.setInt(index++, productsortgroupperplant.getSequenceNumber());
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    if (!createOperation) {
      stmt.setLong(index++, productsortgroupperplant.getProductSortGroup().getID());
      stmt.setLong(index++, productsortgroupperplant.getPlant().getID());
    }
    int rows = stmt.executeUpdate();
    if (!createOperation && rows == 0)
      throw new SQLException("", "" , 1403); // no row found
    return productsortgroupperplant.getProductSortGroup().getID();
  } // createOrStore

  @Override
  public long create(PreparedStatement stmt, ProductSortGroupPerPlant po, long sysUserID) throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, ProductSortGroupPerPlant po, long sysUserID) throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }

  private static String getSQLSelectAll() {
    // "where 0=0" lets getCollection append criteria with " AND " in every case.
    return "select PRODUCTSORTGROUP_ID, PLANT_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP from PRODUCTSORTGROUPPERPLANT where 0=0";
  }

  private static String getSQLSelectOneRecord() {
    return "select PRODUCTSORTGROUP_ID, PLANT_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP from PRODUCTSORTGROUPPERPLANT where PRODUCTSORTGROUP_ID = ? and PLANT_ID = ? ";
  }

  private static String getSQLInsert() {
    return "insert into PRODUCTSORTGROUPPERPLANT (PRODUCTSORTGROUP_ID, PLANT_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(5) + " )";
  }

  private static String getSQLUpdate() {
    return "update PRODUCTSORTGROUPPERPLANT set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PRODUCTSORTGROUP_ID = ? and  PLANT_ID = ?";
  }

  private static String getSQLDelete() {
    return "delete from PRODUCTSORTGROUPPERPLANT where PRODUCTSORTGROUP_ID = ? and PLANT_ID = ? ";
  }
  
   /**
   * Creates a Product Sort Group Per Plant for the current plant for every
   * Product Sort Group not yet registered for that plant in the DB
   * @throws ServerArchipelException If something goes wrong
   */
   
  public void verifyAndAddProductSortGroupForCurrentPlant() throws ServerArchipelException {
    // The NOT EXISTS query returns every group with no link row for the current plant. For each
    // group it loads the group, takes a sequence number from getMaxSequencePerPlant, which is
    // asked again after each previous insert, and inserts the link through createInfo. If the
    // plant has no links yet, the first new link gets sequence 1. Only SQLException is handled.
    final Connection conn = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    String sqlStatement = "select productsortgroup_id from productsortgroup \n" +
                       "                   where not exists ( select 1\n" +
                       "                   from productsortgroupperplant psgp\n" +
                       "                   where psgp.productsortgroup_id = productsortgroup.productsortgroup_id\n" +
                       "                   and psgp.plant_id = ?)" ;
                       
    try {
      stmt = conn.prepareStatement(sqlStatement);
      // The plant comes from the session's current business unit, which must have a plant set.
      stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
      rs = stmt.executeQuery();
      while (rs.next()) {
        long productSortGroupID = rs.getLong(1);
        ProductSortGroupPerPlant psgp = new ProductSortGroupPerPlant(productSortGroupID, getSession().getCurrentBusinessUnit().getPlant().getID());
        ProductSortGroup psg = new ProductSortGroup(productSortGroupID);
        genericLoad(psg);
        psgp.setProductSortGroup(psg);
        psgp.setSequenceNumber(getMaxSequencePerPlant());
        // createInfo does not run actionsBeforeCreatePO, so the existing parent group is not
        // created again; only the row for the plant is inserted.
        createInfo(psgp);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
  
  
  @Override
   protected void actionsBeforeStorePO(ProductSortGroupPerPlant obj) throws ServerArchipelException {
    // Storing a link first stores its group through genericStore, so changes to the group's fields
    // are saved together with the link.
    genericStore(obj.getProductSortGroup());
  }
  
  @Override
  protected void actionsBeforeCreatePO(ProductSortGroupPerPlant obj) throws ServerArchipelException {
    // Creating a link through this path first creates its group through genericCreate. createInfo
    // in verifyAndAddProductSortGroupForCurrentPlant avoids this step.
    genericCreate(obj.getProductSortGroup());
  }
  
  @Override
  public String getDBColumnByProperty(String property) {
    // Only the property name "plant_id" is mapped, to PLANT_ID, and any other name throws
    // IllegalArgumentException.
    if (property.equals("plant_id"))
      return "PLANT_ID";
    else
      throw new IllegalArgumentException("Wrong column property " + property);
  }

   /**
   * Returns the next sequence number (maximum plus one) for a Product Sort Group Per Plant
   * for the current plant, 1 if the plant has none yet
   * @throws ServerArchipelException
   */
   
  public int getMaxSequencePerPlant() throws ServerArchipelException {
    final Connection conn = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    // max(...)+1 is NULL when the plant has no rows, which wasNull detects and turns into 1. For
    // example, existing sequences 1, 2 and 5 give 6. The method returns 0 only if no row comes
    // back, or if the handler returns after an SQLException.
    String sqlStatement = "select max(sequenceNumber)+1 from productsortgroupperplant psgp\n" +
                       "                   where  psgp.plant_id = ?";
                       
    try {
      stmt = conn.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
      rs = stmt.executeQuery();
      int i = 0;
      if (rs.next()) {
        i = rs.getInt(1);
        if (!rs.wasNull()) {
          return i;
        } else {
          return 1;
        }
      } // if rs
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  @Override
  public POUpdateInfo lockAndGetUpdateInfo(final ProductSortGroupPerPlant obj, String waitForLock) throws ServerArchipelException {
    if (LOCK_AND_GET_UPD_INFO == null)
      throw new ServerArchipelException("Stored procedure LOCK_AND_GET_UPD_INFO not specified in " + getClass().getName(), "");
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      conn = Transaction.getConnection();
      if (waitForLock != null && !"".equals(waitForLock))
        stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO + " " + waitForLock);
      else
        stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO);
      stmt.setLong(1, obj.getID());
      stmt.setLong(2, obj.getPlant().getID());
      rs = stmt.executeQuery();
      if (!rs.next()) // no row found
        throw new SQLException("", "" , 1403);
      return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
    } catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }
  
} // end of PDProductSortGroupPerPlant
