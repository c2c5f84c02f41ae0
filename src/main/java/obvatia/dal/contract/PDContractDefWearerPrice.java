/*
 * Reads and writes ContractDefWearerPrice objects in the CONTRACTDEFWEARERPRICE table, using the
 * connection held by Transaction. The constructor passes the insert, update and delete SQL to
 * PDPOChild. loadAll and load read rows by parent wearer-function ID or by the record's own ID.
 * create and store both go through createOrStore, which binds values onto a statement the caller
 * has already prepared. getActualPrice returns the row with the latest start date. Read failures
 * go to ExceptionHandlerServer, while write failures surface as SQLException.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractDefWearerPrice;
import obvatia.bl.contract.ContractWearerFunction;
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
public class PDContractDefWearerPrice extends PDPOChild<ContractDefWearerPrice> {

  public PDContractDefWearerPrice() {
    super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    // The single-row select is assigned only after the super call, because Java requires the super
    // call to come first in a constructor.
    LOAD = getSQLSelectOneRecord();
  }

  /**
   * ContractDefaultWearerPrice collection will be loaded using contract default
   * contract wearer function ID
   */
  @Override
  public ArrayList<ContractDefWearerPrice> loadAll(long parentID)
          throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;

    // If the handler returns instead of throwing, a failure before the list is created leaves null
    // as the result, whereas a query that matches no rows returns an empty list.
    ArrayList<ContractDefWearerPrice> al = null;
    try {
      String loadAll = getSQLSelectAll();
      stmtLoadAll = con.prepareStatement(loadAll);
      stmtLoadAll.setLong(1, parentID);

      rs = stmtLoadAll.executeQuery();
      al = new ArrayList<ContractDefWearerPrice>();

      while ((rs.next()) == true) {
        // The index restarts at 1 for each row, so the reads follow getSQLSelectAll's column
        // order: ID, function ID, start date, price, user, timestamp.
        int index = 1;
        ContractDefWearerPrice contractdefwearerprice = new ContractDefWearerPrice(
                rs.getLong(index++));

        contractdefwearerprice.setContractWearerFunction(new ContractWearerFunction(
                rs.getLong(index++)));
        contractdefwearerprice.setStartDate(rs.getDate(index++) );
        contractdefwearerprice.setPrice(rs.getDouble(index++));
        contractdefwearerprice.setSystemUserID(rs.getLong(index++));
        contractdefwearerprice.setTimestamp(rs.getTimestamp(index++));

        al.add(contractdefwearerprice);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);

    } finally {
      DbUtils.close(rs, stmtLoadAll);
    }
    return al;
  }

  @Override
  public void load(ContractDefWearerPrice contractdefwearerprice)
          throws ServerArchipelException {

    int index = 1;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = getSQLSelectOneRecord();
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, contractdefwearerprice.getID());

      rs = stmt.executeQuery();
      if ((rs.next()) == true) {
        // Reading starts at column 2 because the object passed in already carries its ID in column
        // 1.
        index = 2;
        contractdefwearerprice.setContractWearerFunction(new ContractWearerFunction(
                rs.getLong(index++)));
        contractdefwearerprice.setStartDate( rs.getDate( index++ ) );
        contractdefwearerprice.setPrice(rs.getDouble(index++));
        contractdefwearerprice.setSystemUserID(rs.getLong(index++));
        contractdefwearerprice.setTimestamp(rs.getTimestamp(index++));

      } else {
        // A missing row is turned into an SQLException with code 1403, the same code store uses
        // when an update touches no row, and it then goes through the handler like any other
        // failure.
        throw new SQLException("", "", 1403);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

  }

  /**
   * The insert binds the new ID first and then the five data columns, while the update binds the
   * five data columns and then the ID for the where clause; both give six parameters in the order
   * of getSQLInsert and getSQLUpdate.
   */
  private long createOrStore(PreparedStatement stmt, long parentID,
          ContractDefWearerPrice contractdefwearerprice,
          long sysUserID,
          boolean createOperation) throws SQLException {

    long id = 0;
    int index = 1;

    if (createOperation == true) {
      try {
        // A failure to get the next ID is wrapped with a localized message, so callers only ever
        // see an SQLException.
        id = getTableNextID("CONTRACTDEFWEARERPRICE");
      } catch (Exception ex) {
        throw new SQLException(getResourceBundle().getString(
                "msgFail_to_get_nextID"), ex);
      }

      // The ID is set on the object before the insert runs, so the object keeps the new ID even if
      // executeUpdate fails.
      contractdefwearerprice.setID(id);
      stmt.setLong(index++, contractdefwearerprice.getID());

    }

    // The parent column comes from the parentID argument, not from the object's own wearer
    // function.
    stmt.setLong(index++, parentID);
    stmt.setDate(index++, contractdefwearerprice.getStartDate());
    stmt.setDouble(index++, contractdefwearerprice.getPrice());
    stmt.setLong(index++, sysUserID);
    // The stored timestamp is the current local time, not the object's own timestamp, and this
    // method does not write the new value back to the object.
    stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));

    if (createOperation == false) {
      stmt.setLong(index++, contractdefwearerprice.getID());
    }

    int rows = stmt.executeUpdate();
    // An update that changes zero rows means no row has that ID; this is reported with the same
    // code that load uses.
    if (createOperation == false && rows == 0) {
      throw new SQLException("", "", 1403);
    }

    // For store, id is never assigned, so this returns 0.
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, long parentID, ContractDefWearerPrice contractdefwearerprice,
          long sysUserID) throws SQLException {
    return createOrStore(stmt, parentID, contractdefwearerprice, sysUserID, true);

  }

  @Override
  public void store(PreparedStatement stmt, long parentID, ContractDefWearerPrice contractdefwearerprice,
          long sysUserID) throws SQLException {
    createOrStore(stmt, parentID, contractdefwearerprice, sysUserID, false);

  }

  @Override
  public long getParentID(PersistentObject po) {
    ContractDefWearerPrice contractdefwearerprice = (ContractDefWearerPrice) po;
    // The wearer function must already be set on the object, because its ID is used as the parent
    // key.
    return contractdefwearerprice.getContractWearerFunction().getID();
  }

	/* SQL statements definitions */
  private static String getSQLSelectAll(){
    return " select CONTRACTDEFWEARERPRICE_ID, CONTRACTWEARERFUNCTION_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP "
            + " from CONTRACTDEFWEARERPRICE "
            + " where CONTRACTWEARERFUNCTION_ID = ? ";
  }

  private static String getSQLSelectOneRecord() {
    return " select CONTRACTDEFWEARERPRICE_ID, CONTRACTWEARERFUNCTION_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP "
            + " from CONTRACTDEFWEARERPRICE "
            + " where CONTRACTDEFWEARERPRICE_ID = ? ";
  }

  private static String getSQLInsert() {
    return " insert into CONTRACTDEFWEARERPRICE "
            + " (CONTRACTDEFWEARERPRICE_ID, CONTRACTWEARERFUNCTION_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP ) "
            + " values ( " + getParams(6) + " )";
  }

  private static String getSQLUpdate() {
    return " update CONTRACTDEFWEARERPRICE "
            + " set "
            + " CONTRACTWEARERFUNCTION_ID = ?, STARTDATE = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
            + " where CONTRACTDEFWEARERPRICE_ID = ? ";
  }

  private static String getSQLDelete() {
    return " delete from CONTRACTDEFWEARERPRICE where CONTRACTDEFWEARERPRICE_ID = ? ";
  }

/**
 * The query sorts by start date, newest first, and reads only the first row; so of two prices, the
 * one with the later start date wins, whether or not that date has already passed. It returns null
 * when no row matches, or when the handler returns instead of throwing.
 */
public IPOPrice getActualPrice( long contractDefaultWearerFunctionID ) throws ServerArchipelException {

	    Connection  con = null;
	    PreparedStatement stmt = null;
	    ResultSet rs = null;

	    try {
	      con = Transaction.getConnection();
	      String sqlStatement = "SELECT CONTRACTDEFWEARERPRICE_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP FROM "
	              + " CONTRACTDEFWEARERPRICE "
	              + " where CONTRACTWEARERFUNCTION_ID = ? "
	              + " ORDER BY STARTDATE DESC "; 
	              

	      stmt = con.prepareStatement(sqlStatement);
	      stmt.setLong(1, contractDefaultWearerFunctionID);

	      rs = stmt.executeQuery();
	      if ((rs.next()) == true) {
	    	long id = rs.getLong(1);
	        ContractDefWearerPrice contractDefaultWearerPrice = new ContractDefWearerPrice( id );
	        // level 1
	        contractDefaultWearerPrice.setContractWearerFunction( new ContractWearerFunction( contractDefaultWearerFunctionID ) );
	        // level 2
	        contractDefaultWearerPrice.setStartDate( rs.getDate( 2 ) );
	        contractDefaultWearerPrice.setPrice( rs.getDouble( 3 ) );
	        contractDefaultWearerPrice.setSystemUserID( rs.getLong( 4 ) );
	        contractDefaultWearerPrice.setTimestamp( rs.getTimestamp( 5 ) );

	        return contractDefaultWearerPrice;
	      } else {
	        return null;
	      }
	    } catch (Exception e) {
	      ExceptionHandlerServer.handle(e);
	      return null;
	    } finally {
	      // Only the result set and the statement are closed here; the connection belongs to
	      // Transaction.
	      DbUtils.close(rs, stmt);
	    }

	  }

}
