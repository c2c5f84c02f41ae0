/*
 * Maps ledger account types to rows of LEDGERACCNTTYPE, keeping their translated descriptions in
 * LEDGERACCNTTYPE_DESC through a DescriptionObjectPDHelper. The constructor fills the inherited
 * SQL templates, and loadInfo, create and store bind and run the PreparedStatement they are handed
 * for those templates. Every read also loads the descriptions for the row's id, and every create
 * or store writes them back after the main row. The active flag is kept in the table as "Y" or
 * "N". postConstruct must have run before descriptions can be read or written.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.LedgerAccountType;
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

@Repository
public class PDLedgerAccountType extends PersistenceDelegate<LedgerAccountType> {

  /**
   * Description helper; bound to the LEDGERACCNTTYPE_DESC table in postConstruct and keyed by the
   * ledger account type id.
   */
  private final DescriptionObjectPDHelper pdDescriptionObject;

  @Autowired
  public PDLedgerAccountType(DescriptionObjectPDHelper pdDescriptionObject) {
    this.pdDescriptionObject = pdDescriptionObject;
    // Parameter order here must match createOrStore: CREATE takes the id first, while STORE takes
    // the id last, in its where clause.
    CREATE =
    "insert into LEDGERACCNTTYPE (ledgeraccnttype_id, code, factorydescription, active, systemuser_id, timestamp ) values (?, ?, ?, ?, ?, ?)";
    STORE =
    "update LEDGERACCNTTYPE set code = ?, factorydescription = ?, active = ?, systemuser_id = ?,  timestamp = ?   where ledgeraccnttype_id = ? ";
    LOAD =
    "select ledgeraccnttype_id, code,  factorydescription, active, systemuser_id, timestamp  from LEDGERACCNTTYPE where ledgeraccnttype_id = ? ";
    REMOVE =
    "delete from LEDGERACCNTTYPE where ledgeraccnttype_id = ?";
    // Locks the row and reads who last changed it and when, using select for update.
    LOCK_AND_GET_UPD_INFO =
    "select systemuser_id, timestamp from LEDGERACCNTTYPE where ledgeraccnttype_id = ?  for update";
  }

  @PostConstruct
  public void postConstruct() {
    // Runs after injection, so the helper is set; every description load or store relies on this
    // initialization.
    pdDescriptionObject.initialize("LEDGERACCNTTYPE_DESC");
  }

  @Override
  public List<LedgerAccountType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<LedgerAccountType> al = null;
    try {
      // "WHERE 0=0" lets the criteria clause always be appended with a leading AND, whether or not
      // any criteria exist.
      String sqlStatement = "SELECT ledgeraccnttype_id, "
                            + "code, "
                            + "factorydescription, "
                            + "active, "
                            + "systemuser_id,"
                            + "timestamp "
                            + " FROM LEDGERACCNTTYPE WHERE 0=0 ";

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      // The fetch size only sets the starting capacity; the list grows as rows are added.
      al = new ArrayList<LedgerAccountType>(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        int index = 1;
        // skip the id column
        index++;
        LedgerAccountType ledgerAccntType = new LedgerAccountType(id);
        ledgerAccntType.setCode(rs.getString(index++));
        ledgerAccntType.setFactoryDescription(rs.getString(index++));
        // Only the exact string "Y" gives true; "N", null or any other value gives false.
        ledgerAccntType.setActive("Y".equals(rs.getString(index++)));
        ledgerAccntType.setSystemUserID(rs.getLong(index++));
        ledgerAccntType.setTimestamp(rs.getTimestamp(index++));
        // Runs one extra description query per row returned.
        ledgerAccntType.setAllDescriptions(pdDescriptionObject.loadDescriptions(ledgerAccntType.getID()));
        al.add(ledgerAccntType);
      }
    } catch (Exception e) {
      // If the handler returns instead of throwing, the method goes on to return the list, which
      // stays null when the failure came before the query ran.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  @Override
  public void loadInfo(PreparedStatement stmt, LedgerAccountType po) throws Exception {
    ResultSet rs = null;
    try {
      int index = 1;
      LedgerAccountType ledgerAccntType = po;
      // The id is the only parameter of LOAD, so result columns are read from index 2 onward.
      stmt.setLong(1, ledgerAccntType.getID());
      index++;
      rs = stmt.executeQuery();
      if (!rs.next()) {
        // A missing row is reported as an SQLException with vendor code 1403 instead of leaving
        // the object unchanged.
        throw new SQLException("", "", 1403);
      }
      index = 2;
      ledgerAccntType.setCode(rs.getString(index++));
      ledgerAccntType.setFactoryDescription(rs.getString(index++));
      ledgerAccntType.setActive("Y".equals(rs.getString(index++)));
      ledgerAccntType.setSystemUserID(rs.getLong(index++));
      ledgerAccntType.setTimestamp(rs.getTimestamp(index++));
      ledgerAccntType.setAllDescriptions(pdDescriptionObject.loadDescriptions(ledgerAccntType.getID()));
    } finally {
      try {
        // A failure while closing is only logged, so it cannot replace an exception thrown by the
        // load itself.
        DbUtils.close(rs);
      } catch (Exception ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
      }
    }
  }

  /**
   * Shared body of create and store. Example: on create, the new id goes to parameter 1, code to 2
   * and so on up to the timestamp at 6; on store, code goes to 1 through the timestamp at 5, and
   * the id goes to 6.
   */
  private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
    long id = 0;
    int index = 1;
    LedgerAccountType ledgerAccntType = (LedgerAccountType) po;
    if (createOperation) {
      // The new id is set on the object before the insert, so the descriptions stored afterwards
      // use it.
      id = getTableNextID(Transaction.getConnection(), "LEDGERACCNTTYPE");
      stmt.setLong(index++, id);
      po.setID(id);
    } else {
      id = ledgerAccntType.getID();
    }
    stmt.setString(index++, ledgerAccntType.getCode());
    stmt.setString(index++, ledgerAccntType.getFactoryDescription());
    stmt.setString(index++, ledgerAccntType.isActive() ? "Y" : "N");
    stmt.setLong(index++, sysUserID);
    // The timestamp written is the current server time, not the object's own timestamp.
    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    if (!createOperation) {
      stmt.setLong(index++, po.getID());
    }
    int rows = stmt.executeUpdate();
    // An update that matches no row raises the same 1403 error as a failed load.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", 1403);
    }
    pdDescriptionObject.storeDescriptions(id, sysUserID, ledgerAccntType.getAllDescriptions());
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, LedgerAccountType po, long sysUserID) throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, LedgerAccountType po, long sysUserID) throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }

  @Override
  public String getDBColumnByProperty(String property) {
    // Only "code" and "active" are mapped, and the match is case-sensitive; any other name throws
    // IllegalArgumentException.
    if (property.equals("code")) {
      return "CODE";
    } else if (property.equals("active")) {
      return "ACTIVE";
    } else {
      throw new IllegalArgumentException("Wrong property : " + property);
    }
  }

}
