/*
 * Reads and writes CONTRACTCUSTOMERQMGROUP rows, each linking one contract customer, keyed by
 * CONTRACTCUSTOMER_ID, to one contract QM group, which serves as the parent. The constructor gives
 * the base class fixed insert, update and delete SQL, and the base class hands statements prepared
 * from them to create and store. loadAll and load build ContractCustomerQM objects with plain JDBC
 * on the connection from Transaction. Further queries list a contract's current customers that
 * have no group yet and test whether a group or a customer has any link. The query methods close
 * their own result set and statement but leave the connection open.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomerQM;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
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
public class PDContractCustomerQM extends PDPOChild<ContractCustomerQM> {

  /**
   * The three SQL strings are built once here and passed to the base class; LOAD gets the
   * single-record select, whose one placeholder is the CONTRACTCUSTOMER_ID that update and delete
   * also use as their key.
   */
  public PDContractCustomerQM() {
    super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    LOAD = getSQLSelectOneRecord();
  }

  /**
   * Returns every link of QM group parentID, joined to its contract customer and to a group row of
   * the same contract, so a link whose group belongs to another contract is not returned. Customer
   * number, name and default business-unit code come from scalar subqueries, which give null when
   * no row matches. On failure the exception goes to ExceptionHandlerServer.handle; if that call
   * does not throw, the list built so far is returned, or null if the query never ran.
   */
  @Override
  public ArrayList<ContractCustomerQM> loadAll(long parentID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList<ContractCustomerQM> al = null;
    try {
      String loadAll = "select CCB.CONTRACTCUSTOMER_ID,"
          + "        CCB.CONTRACTQMGROUP_ID,"
          + "        CC.CUSTOMER_LINK_ID,"
          + "        (select C.CUSTOMERNUMBER"
          + "           from CUSTOMER_LINK C"
          + "          where C.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID),"
          + "        (select C.NAME"
          + "           from CUSTOMER_LINK C"
          + "          where C.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID),"
          + "        (select BU.CODE"
          + "           from CUSTOMER C"
          + "           join BUSINESSUNIT BU"
          + "             on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID"
          + "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID),"
          + "        CG.CODE,"
          + "        CC.STARTDATE,"
          + "        CC.ENDDATE,"
          + "        CCB.SYSTEMUSER_ID,"
          + "        CCB.TIMESTAMP,"
          + "        CC.CONTRACT_ID"
          + "   from CONTRACTCUSTOMERQMGROUP CCB"
          + "   join CONTRACTCUSTOMER CC"
          + "     on CC.CONTRACTCUSTOMER_ID = CCB.CONTRACTCUSTOMER_ID"
          + "   join CONTRACTQMGROUP CG"
          + "     on CCB.CONTRACTQMGROUP_ID = CG.CONTRACTQMGROUP_ID"
          + "    and CG.CONTRACT_ID = CC.CONTRACT_ID"
          + "  where CCB.CONTRACTQMGROUP_ID = ? ";

      stmtLoadAll = con.prepareStatement(loadAll);
      stmtLoadAll.setLong(1, parentID);
      rs = stmtLoadAll.executeQuery();
      al = new ArrayList<>();
      while (rs.next()) {
        // Columns are read by position, so this order must match the select list exactly: link ID,
        // group ID, customer link ID, number, name, BU code, group code, start, end, user,
        // timestamp, contract ID.
        int index = 1;
        ContractCustomerQM contractcustomerQM =
            new ContractCustomerQM(rs.getLong(index++));
        contractcustomerQM.setContractQMID(rs.getLong(index++));
        // Customer
        contractcustomerQM.setCustomer(new Customer(rs.getLong(index++)));
        // getLong gives 0 for SQL NULL, so a missing customer number reads as 0, while getString
        // gives null for a missing name or code.
        contractcustomerQM.getCustomer().setNumber(rs.getLong(index++));
        contractcustomerQM.getCustomer().setName(rs.getString(index++));
        // BusinessUnit
        contractcustomerQM.getCustomer().setDefaultBU(new BusinessUnit());
        contractcustomerQM.getCustomer().getDefaultBU().setCode(rs.getString(index++));
        contractcustomerQM.setContractQMCode(rs.getString(index++));
        contractcustomerQM.setStartDateCustomerContract(rs.getDate(index++));
        contractcustomerQM.setEndDateCustomerContract(rs.getDate(index++));
        contractcustomerQM.setSystemUserID(rs.getLong(index++));
        contractcustomerQM.setTimestamp(rs.getTimestamp(index++));
        // Contract
        contractcustomerQM.setContract(new Contract(rs.getLong(index++)));

        al.add(contractcustomerQM);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmtLoadAll);
    }
    return al;
  }

  /**
   * Refreshes only the group ID, user and timestamp of an object whose ID is already set;
   * customer, dates and contract keep their current values. When no row matches, an SQLException
   * with vendor code 1403 is raised and passed to the handler like any other error.
   */
  @Override
  public void load(ContractCustomerQM contractcustomerQM) throws ServerArchipelException {
    int index = 1;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = getSQLSelectOneRecord();
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(index++, contractcustomerQM.getID());

      rs = stmt.executeQuery();
      if (!rs.next()) {
        throw new SQLException("", "", 1403);
      }
      // index goes back to 1 because the select list starts with CONTRACTQMGROUP_ID, not with the
      // key that was bound as the parameter.
      index = 1;
      contractcustomerQM.setContractQMID(rs.getLong(index++));
      contractcustomerQM.setSystemUserID(rs.getLong(index++));
      contractcustomerQM.setTimestamp(rs.getTimestamp(index++));
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Binds one statement for both insert and update: the insert takes (ID, group, user, timestamp)
   * and the update takes (group, user, timestamp, ID), so the object's ID is bound first or last
   * and parentID fills the group column. No ID is generated here, so the caller must set it to the
   * contract customer's ID before create. An update that touches zero rows throws an SQLException
   * with vendor code 1403; a zero-row insert is not checked.
   */
  private long createOrStore(PreparedStatement stmt, long parentID,
      ContractCustomerQM contractcustomerQM, long sysUserID,
      boolean createOperation) throws SQLException {

    long id = 0;
    int index = 1;
    if (createOperation) {
      stmt.setLong(index++, contractcustomerQM.getID());
    }
    stmt.setLong(index++, parentID);
    stmt.setLong(index++, sysUserID);
    // The stored timestamp is the current JVM-local time, not the object's own timestamp field.
    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    if (!createOperation) {
      stmt.setLong(index++, contractcustomerQM.getID());
    }
    int rows = stmt.executeUpdate();
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", 1403);
    }
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, long parentID,
      ContractCustomerQM contractcustomerQM, long sysUserID) throws SQLException {
    return createOrStore(stmt, parentID, contractcustomerQM, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, long parentID, ContractCustomerQM contractcustomerQM,
      long sysUserID) throws SQLException {
    createOrStore(stmt, parentID, contractcustomerQM, sysUserID, false);
  }

  /**
   * A link's parent is its QM group, the same value create and store write into
   * CONTRACTQMGROUP_ID.
   */
  @Override
  public long getParentID(PersistentObject po) {
    ContractCustomerQM contractcustomerQM = (ContractCustomerQM) po;
    return contractcustomerQM.getContractQMID();
  }

  private static String getSQLSelectOneRecord() {
    return " select CONTRACTQMGROUP_ID, SYSTEMUSER_ID, TIMESTAMP "
        + " from CONTRACTCUSTOMERQMGROUP "
        + " where CONTRACTCUSTOMER_ID = ? ";
  }

  /**
   * getParams(4) supplies the four placeholders, in the column order that createOrStore binds on
   * create.
   */
  private static String getSQLInsert() {
    return " insert into CONTRACTCUSTOMERQMGROUP "
        + " (CONTRACTCUSTOMER_ID, CONTRACTQMGROUP_ID, SYSTEMUSER_ID, TIMESTAMP ) "
        + " values ( " + getParams(4) + " )";
  }

  private static String getSQLUpdate() {
    return " update CONTRACTCUSTOMERQMGROUP "
        + " set  CONTRACTQMGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
        + " where CONTRACTCUSTOMER_ID = ? ";
  }

  private static String getSQLDelete() {
    return " delete from CONTRACTCUSTOMERQMGROUP where CONTRACTCUSTOMER_ID = ? ";
  }

  /**
   * Lists the customers of contract contractID whose end date lies after today and that have no
   * row in CONTRACTCUSTOMERQMGROUP for any group. Each result is given qmID as its group and
   * contractID as its contract even though no link exists yet, so it can go straight to create.
   * Under the not-exists filter, the group-code subquery finds no row, so that column reads as
   * null.
   */
  public List<ContractCustomerQM> getAvailableContractCustomersForQM(long contractID, long qmID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<ContractCustomerQM> al = null;
    try {
      String loadAll = "select CC.CONTRACTCUSTOMER_ID,"
          + "        CC.CUSTOMER_LINK_ID,"
          + "        (select CL.CUSTOMERNUMBER"
          + "           from CUSTOMER_LINK CL"
          + "          where CL.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID),"
          + "        (select CL.NAME"
          + "           from CUSTOMER_LINK CL"
          + "          where CL.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID),"
          + "        (select BU.CODE"
          + "           from CUSTOMER C"
          + "           join BUSINESSUNIT BU"
          + "             on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID"
          + "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID),"
          + "        (select CG.CODE"
          + "           from CONTRACTCUSTOMERQMGROUP CCB"
          + "           join CONTRACTQMGROUP CG"
          + "             on CCB.CONTRACTQMGROUP_ID = CG.CONTRACTQMGROUP_ID"
          + "          where CG.CONTRACT_ID = CC.CONTRACT_ID"
          + "            and CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID),"
          + "        CC.STARTDATE,"
          + "        CC.ENDDATE,"
          + "        CC.SYSTEMUSER_ID,"
          + "        CC.TIMESTAMP"
          + "   from CONTRACTCUSTOMER CC"
          + "  where CC.CONTRACT_ID = ?"
          + "    and CC.ENDDATE > ?"
          + "    and not exists"
          + "        (select 1"
          + "           from CONTRACTCUSTOMERQMGROUP CCB"
          + "          where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID) ";

      stmt = con.prepareStatement(loadAll);
      int index = 1;
      // This is today's date in the JVM's zone, and the comparison is strict, so a customer
      // contract ending today is dropped, as is one with a null end date.
      Date today = Date.valueOf(LocalDate.now());
      stmt.setLong(index++, contractID);
      stmt.setDate(index++, today);
      rs = stmt.executeQuery();
      al = new ArrayList<>();
      while (rs.next()) {
        // Positional reading matches loadAll, minus the group ID and contract ID columns, which
        // come from the arguments instead.
        index = 1;
        ContractCustomerQM contractcustomerQM =
            new ContractCustomerQM(rs.getLong(index++));
        contractcustomerQM.setContractQMID(qmID);
        // Customer
        contractcustomerQM.setCustomer(new Customer(rs.getLong(index++)));
        contractcustomerQM.getCustomer().setNumber(rs.getLong(index++));
        contractcustomerQM.getCustomer().setName(rs.getString(index++));
        // BusinessUnit
        contractcustomerQM.getCustomer().setDefaultBU(new BusinessUnit());
        contractcustomerQM.getCustomer().getDefaultBU().setCode(rs.getString(index++));
        contractcustomerQM.setContractQMCode(rs.getString(index++));
        contractcustomerQM.setStartDateCustomerContract(rs.getDate(index++));
        contractcustomerQM.setEndDateCustomerContract(rs.getDate(index++));
        contractcustomerQM.setSystemUserID(rs.getLong(index++));
        contractcustomerQM.setTimestamp(rs.getTimestamp(index++));
        // Contract
        contractcustomerQM.setContract(new Contract(contractID));

        al.add(contractcustomerQM);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Methode pour savoir si le QM concerne au moins un customer.
   *
   * @param qmID le QM qu'on traite
   * @return exist
   * @throws ServerArchipelException
   */
  public boolean existCustomersUsingQM(long qmID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean result = false;
    try {
      // count(1) always yields one row, so result is true exactly when at least one link names
      // qmID; after a handled SQLException it stays false.
      String sql = "select count(1) "
          + "  from CONTRACTCUSTOMERQMGROUP CCB"
          + " where CCB.CONTRACTQMGROUP_ID = ? ";
      stmt = con.prepareStatement(sql);
      stmt.setLong(1, qmID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        result = rs.getInt(1) > 0;
      }
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Permet de verifier si un Customer est associee a un QMGroup ou non.
   *
   * @param customerId l'ID du customer a verifier
   * @return associated
   * @throws ServerArchipelException
   */
  public boolean isCustomerInQMG(long customerId) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // One link row reached through any contract customer with this CUSTOMER_LINK_ID is enough;
      // the query may return several rows, but only the first is checked.
      String sql = "select 1\n"
          + "  from CONTRACTCUSTOMERQMGROUP CCQMG, CONTRACTCUSTOMER CC\n"
          + " where CCQMG.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n"
          + "   and CC.CUSTOMER_LINK_ID = ? ";
      stmt = con.prepareStatement(sql);
      stmt.setLong(1, customerId);
      rs = stmt.executeQuery();

      if (!rs.next()) {
        return false;
      }
      return true;
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // Reached only when the handler returns after an SQLException; the returns inside try still
    // run the finally block first.
    return false;
  }
}
