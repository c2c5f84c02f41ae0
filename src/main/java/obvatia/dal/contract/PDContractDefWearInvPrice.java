/*
 * Reads and writes CONTRACTDEFWEARINVPRICE rows: dated prices that belong to a contract standard
 * inventory item, which serves as the parent. The constructor gives the base class insert, update
 * and delete SQL. create and store bind those statements through one helper, which also draws a
 * new ID on insert. loadAll, load and getActualPrice run their own selects on the Transaction
 * connection and close the result set and statement afterwards, and getActualPrice returns only
 * the price with the latest start date.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractDefWearInvPrice;
import obvatia.bl.contract.ContractStdInventory;
import obvatia.bl.price.IPOPrice;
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
public class PDContractDefWearInvPrice extends PDPOChild<ContractDefWearInvPrice> {

  public PDContractDefWearInvPrice() {
    super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    LOAD = getSQLSelectOneRecord();
  }

  /**
   * Selects every price of one inventory item, with the columns in the same order as the
   * single-record select; loadAll and load both rely on that order when reading by position.
   */
  private static String getSQLSelectAll() {
    return " select CONTRACTDEFWEARINVPRICE_ID, CONTRACTSTDINVENTORY_ID, STARTDATE, PRICE, "
            + "SYSTEMUSER_ID, TIMESTAMP "
            + " from CONTRACTDEFWEARINVPRICE "
            + " where CONTRACTSTDINVENTORY_ID = ? ";
  }

  private static String getSQLSelectOneRecord() {
    return " select CONTRACTDEFWEARINVPRICE_ID, CONTRACTSTDINVENTORY_ID, STARTDATE, PRICE, "
            + "SYSTEMUSER_ID, TIMESTAMP "
            + " from CONTRACTDEFWEARINVPRICE "
            + " where CONTRACTDEFWEARINVPRICE_ID = ? ";
  }

  private static String getSQLInsert() {
    return " insert into CONTRACTDEFWEARINVPRICE "
            + " (CONTRACTDEFWEARINVPRICE_ID, CONTRACTSTDINVENTORY_ID, STARTDATE, PRICE, "
            + "SYSTEMUSER_ID, TIMESTAMP ) "
            + " values ( " + getParams(6) + " )";
  }

  private static String getSQLUpdate() {
    return " update CONTRACTDEFWEARINVPRICE "
            + " set  CONTRACTSTDINVENTORY_ID = ?, STARTDATE = ?, PRICE = ?, "
            + "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
            + " where CONTRACTDEFWEARINVPRICE_ID = ? ";
  }

  private static String getSQLDelete() {
    return " delete from CONTRACTDEFWEARINVPRICE where CONTRACTDEFWEARINVPRICE_ID = ? ";
  }

  /**
   * Builds one object per price of item parentID, in no set order because the query has no ORDER
   * BY; each item reference is a new ContractStdInventory carrying only its ID. If the handler
   * returns after an error, the list is null or partly filled.
   */
  @Override
  public ArrayList<ContractDefWearInvPrice> loadAll(long parentID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList<ContractDefWearInvPrice> al = null;
    try {
      String loadAll = getSQLSelectAll();
      stmtLoadAll = con.prepareStatement(loadAll);
      stmtLoadAll.setLong(1, parentID);
      rs = stmtLoadAll.executeQuery();
      al = new ArrayList<>();
      while (rs.next()) {
        int index = 1;
        ContractDefWearInvPrice contractDefWearInvPrice =
                new ContractDefWearInvPrice(rs.getLong(index++));
        contractDefWearInvPrice.setContractStdInventory(new ContractStdInventory(rs.getLong(index++)));
        contractDefWearInvPrice.setStartDate(rs.getDate(index++));
        contractDefWearInvPrice.setPrice(rs.getDouble(index++));
        contractDefWearInvPrice.setSystemUserID(rs.getLong(index++));
        contractDefWearInvPrice.setTimestamp(rs.getTimestamp(index++));
        al.add(contractDefWearInvPrice);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmtLoadAll);
    }
    return al;
  }

  @Override
  public void load(ContractDefWearInvPrice contractDefWearInvPrice) throws ServerArchipelException {
    int index = 1;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = getSQLSelectOneRecord();
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(index++, contractDefWearInvPrice.getID());

      rs = stmt.executeQuery();
      if (!rs.next()) {
        throw new SQLException("", "", 1403);
      }
      // index starts at 2 to skip the ID column, which the object already holds and which was the
      // query parameter.
      index = 2;
      contractDefWearInvPrice.setContractStdInventory(new ContractStdInventory(rs.getLong(index++)));
      contractDefWearInvPrice.setStartDate(rs.getDate(index++));
      contractDefWearInvPrice.setPrice(rs.getDouble(index++));
      contractDefWearInvPrice.setSystemUserID(rs.getLong(index++));
      contractDefWearInvPrice.setTimestamp(rs.getTimestamp(index++));
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * On create, a new ID comes from getTableNextID and is written into the object before binding,
   * so the caller sees it on the object and as the return value; a failure there becomes an
   * SQLException with a message from the resource bundle. Binding follows the insert order (ID,
   * item, start, price, user, timestamp) or the update order (item, start, price, user, timestamp,
   * ID). parentID, not the object's own item, is bound as CONTRACTSTDINVENTORY_ID.
   */
  private long createOrStore(PreparedStatement stmt, long parentID,
                             ContractDefWearInvPrice contractDefWearInvPrice, long sysUserID,
                             boolean createOperation) throws SQLException {

    long id = 0;
    int index = 1;
    if (createOperation) {
      try {
        id = getTableNextID("CONTRACTDEFWEARERPRICE");
      } catch (Exception ex) {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
      }
      contractDefWearInvPrice.setID(id);
      stmt.setLong(index++, contractDefWearInvPrice.getID());
    }
    stmt.setLong(index++, parentID);
    stmt.setDate(index++, contractDefWearInvPrice.getStartDate());
    stmt.setDouble(index++, contractDefWearInvPrice.getPrice());
    stmt.setLong(index++, sysUserID);
    // The stored timestamp is the current JVM-local time, not the object's timestamp field.
    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    if (!createOperation) {
      stmt.setLong(index++, contractDefWearInvPrice.getID());
    }
    int rows = stmt.executeUpdate();
    // Only an update counts as failed on zero rows; the SQLException carries vendor code 1403 and
    // goes straight to the caller, because this method does not use the handler.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", 1403);
    }
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, long parentID,
                     ContractDefWearInvPrice contractDefWearInvPrice, long sysUserID) throws SQLException {
    return createOrStore(stmt, parentID, contractDefWearInvPrice, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, long parentID, ContractDefWearInvPrice contractDefWearInvPrice,
                    long sysUserID) throws SQLException {
    createOrStore(stmt, parentID, contractDefWearInvPrice, sysUserID, false);
  }

  /**
   * getContractStdInventory() must be set, since its ID is what create and store bind as parentID.
   */
  @Override
  public long getParentID(PersistentObject po) {
    ContractDefWearInvPrice contractDefWearInvPrice = (ContractDefWearInvPrice) po;
    return contractDefWearInvPrice.getContractStdInventory().getID();
  }

  /**
   * Return le prix courants pour l'article standard en parametre.
   * @param contractStdInventoryID
   * @return le prix le plus recent, ou null si aucun
   * @throws obvatia.exceptions.ServerArchipelException
   */
  public IPOPrice getActualPrice(long contractStdInventoryID)
          throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      con = Transaction.getConnection();
      // Sorting by STARTDATE descending and reading only the first row yields the latest start
      // date, even one still in the future, since no date filter applies; ties on equal start
      // dates fall to the database's row order.
      String sqlStatement = "SELECT CONTRACTDEFWEARINVPRICE_ID,\n"
              + "       STARTDATE,\n"
              + "       PRICE,\n"
              + "       SYSTEMUSER_ID,\n"
              + "       TIMESTAMP\n"
              + "  FROM CONTRACTDEFWEARINVPRICE C\n"
              + " where C.CONTRACTSTDINVENTORY_ID = ? ORDER BY STARTDATE DESC ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, contractStdInventoryID);
      rs = stmt.executeQuery();

      if (!rs.next()) {
        return null;
      }
      final long id = rs.getLong(1);
      ContractDefWearInvPrice contractDefaultWearerInvPrice = new ContractDefWearInvPrice(id);
      // The item comes from the argument because this select does not return
      // CONTRACTSTDINVENTORY_ID.
      contractDefaultWearerInvPrice.setContractStdInventory(new ContractStdInventory(contractStdInventoryID));
      contractDefaultWearerInvPrice.setStartDate(rs.getDate(2));
      contractDefaultWearerInvPrice.setPrice(rs.getDouble(3));
      contractDefaultWearerInvPrice.setSystemUserID(rs.getLong(4));
      contractDefaultWearerInvPrice.setTimestamp(rs.getTimestamp(5));
      return contractDefaultWearerInvPrice;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // Reached only when the handler returns after an error, so the caller gets null in that case
    // too.
    return null;
  }
}
