/*
 * Moves rows of PLPCTREATMENTCHECKSCHEME to and from PLPCTreatmentCheckScheme objects over the
 * connection that Transaction supplies; each row is a factor for a pair of treatment check scheme
 * detail ID and product list per customer ID. The static SQL helpers feed the PDPOChild
 * constructor, and the create and store overrides both bind their parameters through
 * createOrStore. loadAll and load read by detail ID alone. getPLPCTreatmentCheckScheme reads only
 * the factor for a full key pair, and updatePLPCTreatmentCheckScheme rewrites factor, user and
 * timestamp for such a pair. Exceptions in the read and update methods are passed to
 * ExceptionHandlerServer.handle rather than thrown directly.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.ors.PLPCTreatmentCheckScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDPLPCTreatmentCheckScheme
    extends PDPOChild<PLPCTreatmentCheckScheme> {
  /**
   * Built once when the class loads and used by load; its select text is the same as the loadAll
   * field's, filtering on the detail ID only.
   */
  private static final String LOAD = getSQLSelectOneRecord();
  private final String loadAll = getSQLSelectAll();

  /**
   * Hands the insert, update and delete statements to PDPOChild in that order; the update text's
   * parameter layout must match what createOrStore binds when createOperation is false.
   */
  public PDPLPCTreatmentCheckScheme() {
    super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
  }

  /**
   * loadAll records of TreatmentCheckSchemeDetail.
   * @param treatmentCheckSchemeDetailID treatmentCheckSchemeDetailID
   * @throws ServerArchipelException exception
   * @return return ArrayList
   */
  @Override
  public ArrayList loadAll(long treatmentCheckSchemeDetailID)
      throws ServerArchipelException {

    // Only the result set and statement are closed below; the connection stays with Transaction.
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    // Stays null if preparing or executing the query fails and the handler returns, so callers may
    // receive null instead of an empty list.
    ArrayList al = null;

    try {
      stmtLoadAll = con.prepareStatement(loadAll);
      stmtLoadAll.setLong(1, treatmentCheckSchemeDetailID);

      rs = stmtLoadAll.executeQuery();

      al = new ArrayList();
      while (rs.next()) {
        long id = rs.getLong(1);
        // Column 1 is the detail ID already read as id, so index moves to 2 and the rest are read
        // in select order: PRODUCTLISTPERCUSTOMER_ID, FACTOR, SYSTEMUSER_ID, TIMESTAMP.
        int index = 1;

        // id used above
        index++;

        PLPCTreatmentCheckScheme treatmentCheckScheme = new PLPCTreatmentCheckScheme(id);
        long productListID = rs.getLong(index++);
        // getLong returns 0 for SQL NULL, so wasNull decides whether a ProductListPerCustomer
        // reference is created or left null.
        if (rs.wasNull()) {
          treatmentCheckScheme.setProductListPerCustomer(null);
        } else {
          treatmentCheckScheme.setProductListPerCustomer(new ProductListPerCustomer(productListID));

        }

        treatmentCheckScheme.setFactor(rs.getDouble(index++));
        treatmentCheckScheme.setSystemUserID(rs.getLong(index++));

        treatmentCheckScheme.setTimestamp(rs.getTimestamp(index++));

        al.add(treatmentCheckScheme);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(rs);
        if (stmtLoadAll != null)
          stmtLoadAll.close();
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return al;
  }

  /**
   * Loads all data for a record from the PLPCTreatmentCheckScheme.
   * @param po PLPCTreatmentCheckScheme
   * @throws ServerArchipelException exception
   */
  @Override
  public void load(PLPCTreatmentCheckScheme po) throws ServerArchipelException {
    int index = 1;
    PLPCTreatmentCheckScheme treatmentCheckScheme = po;
    Connection con = Transaction.getConnection();
    getSysUserID();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = con.prepareStatement(LOAD);
      stmt.setLong(index++, treatmentCheckScheme.getID());
      index++;

      rs = stmt.executeQuery();

      // A missing row becomes an SQLException with vendor code 1403, the same code createOrStore
      // raises when an update touches no rows; it then goes to the handler like any other failure.
      if (!rs.next()) {
        throw new SQLException("", "", 1403);
      }

      // Reset to 2 to skip the key column, because the earlier increments only served the
      // parameter binding.
      index = 2;
      long productListID = rs.getLong(index++);
      if (rs.wasNull()) {
        treatmentCheckScheme.setProductListPerCustomer(null);
      } else {
        treatmentCheckScheme.setProductListPerCustomer(new ProductListPerCustomer(productListID));

      }
      treatmentCheckScheme.setFactor(rs.getDouble(index++));

      treatmentCheckScheme.setSystemUserID(rs.getLong(index++));
      treatmentCheckScheme.setTimestamp(rs.getTimestamp(index++));

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      }
    }
  }

  /**
   * Binds one prepared statement for insert or update and executes it. Insert layout: 1 detail ID
   * taken from the object, 2 product list per customer ID or NULL, 3 factor, 4 user, 5 current
   * time. Update layout: 1 factor, 2 user, 3 current time, then the key as 4 detail ID and 5
   * product list per customer ID, matching getSQLUpdate's where clause. The return value is 0 in
   * both modes, because no key is generated here.
   */
  private long createOrStore(PreparedStatement stmt,
                             PersistentObject po,
                             long sysUserID,
                             boolean createOperation) throws SQLException {
    long id = 0;
    PLPCTreatmentCheckScheme treatmentCheckScheme = (PLPCTreatmentCheckScheme)po;
    int index = 1;
    if (createOperation) {


      stmt.setLong(index++, treatmentCheckScheme.getID());

      if (treatmentCheckScheme.getProductListPerCustomer() == null) {
        stmt.setNull(index, java.sql.Types.NUMERIC);
      } else {
        stmt.setLong(index,
                     treatmentCheckScheme.getProductListPerCustomer().getID());
      }
      // Advanced after the branch so that both the NULL case and the non-null case occupy position
      // 2.
      index++;


    }

    stmt.setDouble(index++, treatmentCheckScheme.getFactor());

    stmt.setLong(index++, sysUserID);

    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

    // key
    if (!createOperation) {

      // original key
      stmt.setLong(index++, po.getID());
      // The update key needs a product list per customer, so store expects
      // getProductListPerCustomer to be non-null.
      stmt.setLong(index++,
                   treatmentCheckScheme.getProductListPerCustomer().getID());
    }

    int rows = stmt.executeUpdate();

    // Only updates are checked: zero affected rows means no row had this key pair, and this is
    // reported with vendor code 1403.
    if (!createOperation) {
      if (rows == 0) {          
        throw new SQLException ("", "", 1403);
      }
    }

    return id;
  }

  @Override
  public long create(PreparedStatement stmt,
                     long dummyParentID,
                     PLPCTreatmentCheckScheme po,
                     long sysUserID) throws SQLException {
    return createOrStore(stmt, po, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt,
                    long dummyParentID,
                    PLPCTreatmentCheckScheme po,
                    long sysUserID) throws SQLException {
    createOrStore(stmt, po, sysUserID, false);
  }

  /**
   * Returns the object's own ID, which is its detail ID, as the parent key; create and store
   * ignore the parent ID they receive.
   */
  @Override
  public long getParentID(PersistentObject po) {
    PLPCTreatmentCheckScheme treatmentCheckScheme = (PLPCTreatmentCheckScheme)po;

    return treatmentCheckScheme.getID();
  }
  private static String getSQLSelectAll() {
    return "select TREATMENTCHECKSCHEMEDETAIL_ID, PRODUCTLISTPERCUSTOMER_ID, FACTOR, SYSTEMUSER_ID, TIMESTAMP from PLPCTREATMENTCHECKSCHEME where TREATMENTCHECKSCHEMEDETAIL_ID = ?";
  }

  private static String getSQLSelectOneRecord() {
    return "select TREATMENTCHECKSCHEMEDETAIL_ID, PRODUCTLISTPERCUSTOMER_ID, FACTOR, SYSTEMUSER_ID, TIMESTAMP from PLPCTREATMENTCHECKSCHEME where TREATMENTCHECKSCHEMEDETAIL_ID = ?";
  }

  /**
   * getParams(5) supplies the value markers for the five listed columns, in the order that
   * createOrStore binds them on insert.
   */
  private static String getSQLInsert() {
    return ("insert into PLPCTREATMENTCHECKSCHEME (TREATMENTCHECKSCHEMEDETAIL_ID, PRODUCTLISTPERCUSTOMER_ID, FACTOR, SYSTEMUSER_ID, TIMESTAMP ) values ( " +
            getParams(5) + " )");
  }

  private static String getSQLUpdate() {
    return "update PLPCTREATMENTCHECKSCHEME set FACTOR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where TREATMENTCHECKSCHEMEDETAIL_ID = ? AND PRODUCTLISTPERCUSTOMER_ID = ? ";
  }

  private static String getSQLDelete() {
    return "delete from PLPCTREATMENTCHECKSCHEME where null ";
  }

  private static String getLockAndGetUpdateInfo() {
    return "select SYSTEMUSER_ID, TIMESTAMP from PLPCTREATMENTCHECKSCHEME where null for update ";
  }

  /**
   * Load one record from PLPCTreatmentCheckScheme, based on key.
   * @param productListPerCustomerID productListPerCustomerID
   * @param treatmentCheckSchemeDetailID treatmentCheckSchemeDetailID
   * @throws ServerArchipelException exception
   * @return return PLPCTreatmentCheckScheme
   */
  public PLPCTreatmentCheckScheme getPLPCTreatmentCheckScheme(long productListPerCustomerID, long treatmentCheckSchemeDetailID) throws ServerArchipelException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      // Reads only FACTOR for one detail ID and product list per customer ID pair.
      String sqlStatement =
              "select PLPCTCS.FACTOR\n"
          + "  from PLPCTREATMENTCHECKSCHEME PLPCTCS\n"
          + " where PLPCTCS.TREATMENTCHECKSCHEMEDETAIL_ID = ?\n"
          + "   and PLPCTCS.PRODUCTLISTPERCUSTOMER_ID = ?\n";
      stmt = Transaction.getConnection().prepareStatement(sqlStatement);
      int index=1;
      // The detail ID is bound first, matching the where clause, which is the reverse of the
      // method's parameter order.
      stmt.setLong(index++, treatmentCheckSchemeDetailID);
      stmt.setLong(index  , productListPerCustomerID);
      rs = stmt.executeQuery();

      // No matching row yields null. A handled exception below also yields null, so callers cannot
      // tell the two cases apart.
      if (!rs.next())
        return null;

      // The result carries only the key pair and the factor; system user ID and timestamp are not
      // loaded.
      PLPCTreatmentCheckScheme plpcTreatmentCheckScheme = new PLPCTreatmentCheckScheme(treatmentCheckSchemeDetailID);
      plpcTreatmentCheckScheme.setProductListPerCustomer(new ProductListPerCustomer(productListPerCustomerID));
      plpcTreatmentCheckScheme.setFactor(rs.getDouble(1));

      return plpcTreatmentCheckScheme;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return null;
    }
    finally 
    {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Update a record from PLPCTreatmentCheckScheme.
   * @param plpcTreatmentCheckScheme plpcTreatmentCheckScheme
   * @throws ServerArchipelException exception
   */
  public void updatePLPCTreatmentCheckScheme(final PLPCTreatmentCheckScheme plpcTreatmentCheckScheme) throws ServerArchipelException
  {
    PreparedStatement stmt = null;
    try
    {
      // Same statement shape as getSQLUpdate, but run outside the PDPOChild path, with the current
      // user from getSysUserID and the current time.
      String sqlStatement = 
              "update PLPCTREATMENTCHECKSCHEME PLPCTCS\n"
          + "\t set PLPCTCS.FACTOR        = ?,\n"
          + " \t\t   PLPCTCS.SYSTEMUSER_ID = ?,\n"
          + "       PLPCTCS.TIMESTAMP     = ?\n"
          + " where PLPCTCS.TREATMENTCHECKSCHEMEDETAIL_ID = ?\n"
          + "   and PLPCTCS.PRODUCTLISTPERCUSTOMER_ID = ?\n";
      stmt = Transaction.getConnection().prepareStatement(sqlStatement);
      int index =1;
      stmt.setDouble(index++, plpcTreatmentCheckScheme.getFactor());
      stmt.setLong  (index++, getSysUserID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
      stmt.setLong  (index++, plpcTreatmentCheckScheme.getID());
      stmt.setLong  (index  , plpcTreatmentCheckScheme.getProductListPerCustomer().getID());
      
      // The affected row count is not inspected, so a key pair with no row leaves the table
      // unchanged without an exception.
      stmt.executeUpdate();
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
}
