/*
 * Stores which ledger account a product uses for each pair of stock type and ledger account type,
 * in LEDGERACCNTSPERPRODUCT. A row has no generated key: update and delete identify it by product,
 * stock type and ledger account type together. The inherited templates, together with loadInfo,
 * create and store, handle one row at a time, while the extra methods query, check or delete by
 * product and stock type. getAllLedgerAccPerProd groups a product's rows by stock type, each with
 * its list of account types, and getAllLedgerAccPerProdStock fully loads the linked type and
 * account objects through genericLoad. Each method takes its connection from
 * Transaction.getConnection and passes exceptions to ExceptionHandlerServer.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.LedgerAccount;
import obvatia.bl.billing.LedgerAccountType;
import obvatia.bl.billing.LedgerAccountsPerProduct;
import obvatia.bl.garment.StockType;
import obvatia.bl.product.Product;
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

@Repository
public class PDLedgerAccountsPerProduct extends PersistenceDelegate<LedgerAccountsPerProduct> {

  public PDLedgerAccountsPerProduct() {
    // CREATE binds the three keys first, in the order type, product, stock type; STORE binds them
    // last, in the order product, stock type, type. createOrStore follows each of these orders.
    CREATE =
    "insert into LEDGERACCNTSPERPRODUCT (ledgeraccnttype_id, product_id, stocktype_id, ledgeraccounts_id, systemuser_id, timestamp ) values (?, ?, ?, ?, ?, ?)";
    STORE =
    "update LEDGERACCNTSPERPRODUCT set ledgeraccounts_id = ?, systemuser_id = ?,	timestamp = ?   where product_id = ? and  stocktype_id = ? and ledgeraccnttype_id = ? ";
    // LOAD filters on ledgeraccnttype_id alone, and loadInfo binds the object's id there and reads
    // the first matching row.
    LOAD =
    "select ledgeraccnttype_id, product_id,  stocktype_id, ledgeraccounts_id, systemuser_id, timestamp  from LEDGERACCNTSPERPRODUCT where ledgeraccnttype_id = ? ";
    REMOVE =
    "delete from LEDGERACCNTSPERPRODUCT where product_id = ? and  stocktype_id = ? and ledgeraccnttype_id = ?  ";
  }

  @Override
  public List<LedgerAccountsPerProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<LedgerAccountsPerProduct> al = null;
    try {
      // "WHERE 0=0" lets the criteria clause always be appended with a leading AND.
      String sqlStatement = " SELECT ledgeraccnttype_id, "
                            + "product_id, "
                            + "stocktype_id, "
                            + "ledgeraccounts_id, "
                            + "systemuser_id,"
                            + "timestamp "
                            + "  FROM LEDGERACCNTSPERPRODUCT "
                            + " WHERE 0=0 ";
      //Here goes sql statements resolution
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();
      al = new ArrayList<LedgerAccountsPerProduct>(rs.getFetchSize());
      while (rs.next()) {
        // The ledgeraccnttype_id column becomes the object's id. Product, stock type and account
        // are built from their ids only, so none of their other fields are loaded.
        long id = rs.getLong(1);
        int index = 1;
        // skip the id column
        index++;
        LedgerAccountsPerProduct ledgerAccntPerProd = new LedgerAccountsPerProduct(id);
        ledgerAccntPerProd.setProduct(new Product(rs.getLong(index++)));
        ledgerAccntPerProd.setStockType(new StockType(rs.getLong(index++)));
        ledgerAccntPerProd.setLedgerAccnts(new LedgerAccount(rs.getLong(index++)));
        ledgerAccntPerProd.setSystemUserID(rs.getLong(index++));
        ledgerAccntPerProd.setTimestamp(rs.getTimestamp(index++));
        al.add(ledgerAccntPerProd);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  @Override
  public void loadInfo(PreparedStatement stmt, LedgerAccountsPerProduct po) throws Exception {
    ResultSet rs = null;
    try {
      int index = 1;
      LedgerAccountsPerProduct ledgerAccntPerProd = po;
      stmt.setLong(1, ledgerAccntPerProd.getID());
      index++;
      rs = stmt.executeQuery();
      // No matching row is reported as an SQLException with vendor code 1403.
      if (!rs.next()) {
        throw new SQLException("", "", 1403);
      }
      index = 2;
      ledgerAccntPerProd.setProduct(new Product(rs.getLong(index++)));
      // Column 1 is read out of sequence to rebuild the ledger account type from the same value
      // that was bound as the key.
      ledgerAccntPerProd.setLedgerAccntType(new LedgerAccountType(rs.getLong(1)));
      ledgerAccntPerProd.setStockType(new StockType(rs.getLong(index++)));
      ledgerAccntPerProd.setLedgerAccnts(new LedgerAccount(rs.getLong(index++)));
      ledgerAccntPerProd.setSystemUserID(rs.getLong(index++));
      ledgerAccntPerProd.setTimestamp(rs.getTimestamp(index++));
    } finally {
      DbUtils.close(rs);
    }
  }

  /**
   * The three keys come from the linked objects, which must be non-null. The returned value stays
   * 0. Example: create binds type, product and stock type at 1 to 3, then account at 4, user at 5
   * and time at 6; store binds account at 1, user at 2 and time at 3, then product at 4, stock
   * type at 5 and type at 6.
   */
  private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
    long id = 0;
    int index = 1;
    LedgerAccountsPerProduct ledgerAccntPerProd = (LedgerAccountsPerProduct) po;
    if (createOperation) {
      stmt.setLong(index++, ledgerAccntPerProd.getLedgerAccntType().getID());
      stmt.setLong(index++, ledgerAccntPerProd.getProduct().getID());
      stmt.setLong(index++, ledgerAccntPerProd.getStockType().getID());
    }
    stmt.setLong(index++, ledgerAccntPerProd.getLedgerAccnts().getID());
    stmt.setLong(index++, sysUserID);
    // The timestamp written is the current server time.
    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    if (!createOperation) {
      stmt.setLong(index++, ledgerAccntPerProd.getProduct().getID());
      stmt.setLong(index++, ledgerAccntPerProd.getStockType().getID());
      stmt.setLong(index++, ledgerAccntPerProd.getLedgerAccntType().getID());
    }
    int rows = stmt.executeUpdate();
    // An update that matches no row raises the same 1403 error as a failed load.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", 1403);
    }
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, LedgerAccountsPerProduct po, long sysUserID) throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, LedgerAccountsPerProduct po, long sysUserID) throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }

  @Override
  public String getDBColumnByProperty(String property) {
    // Maps stock type property names to columns qualified by the alias s; any other name throws
    // IllegalArgumentException.
    if (property.equals("stocktypecode")) {
      return " s.code";
    } else if (property.equals("stocktypedesc")) {
      return "s.description";
    } else if (property.equals("stocktypefactorydesc")) {
      return "s.factorydescription";
    } else {
      throw new IllegalArgumentException("Wrong property : " + property);
    }
  }

  /**
   * Returns one object per distinct stock type linked to the product, each carrying the ledger
   * account types set for that product and stock type. The outer query lists the stock types; one
   * inner statement is prepared once and re-run per stock type, with only its second parameter
   * rebound.
   */
  public List<LedgerAccountsPerProduct> getAllLedgerAccPerProd(long prodID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmtType = null;
    ResultSet rs = null;
    ResultSet rsType = null;
    List<LedgerAccountsPerProduct> al = null;
    ArrayList aTypes = null;
    try {
      //First of all we need to get all stocks for this product to show
      String sqlStatement = "  SELECT distinct lp.stocktype_id, s.code, s.factorydescription, sd.description "
                            + "  FROM LEDGERACCNTSPERPRODUCT lp, stocktype s "
                            + "  LEFT OUTER JOIN stocktype_desc sd ON s.stocktype_id = sd.stocktype_id AND \n"
                            + "          sd.LANGUAGE_ID = ? "
                            + "  WHERE lp.product_id = ? and lp.stocktype_id = s.stocktype_id  ";
      stmt = con.prepareStatement(sqlStatement);
      // The description language is the one current in the session.
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, prodID);
      rs = stmt.executeQuery();
      al = new ArrayList<LedgerAccountsPerProduct>(rs.getFetchSize());
      String sqlStatementAccType = " SELECT lp.ledgeraccnttype_id, lt.code, lt.factorydescription, lt.timestamp, lt.systemuser_id,   la.accountnumber  "
                                   + " FROM LEDGERACCNTSPERPRODUCT lp, ledgeraccnttype lt , ledgeraccounts la "
                                   + " WHERE lp.product_id = ? and lp.stocktype_id = ?  and lt.ledgeraccnttype_id = lp.ledgeraccnttype_id and "
                                   + " la.ledgeraccounts_id = lp.ledgeraccounts_id   ";

      stmtType = con.prepareStatement(sqlStatementAccType);
      stmtType.setLong(1, prodID);
      long stockTypeID = 0;
      while (rs.next()) {
        // Column 1 here is stocktype_id, so the object's id is the stock type id.
        long id = rs.getLong(1);
        int index = 1;
        LedgerAccountsPerProduct ledgerAccntPerProd = new LedgerAccountsPerProduct(id);
        ledgerAccntPerProd.setProduct(new Product(prodID));
        ledgerAccntPerProd.setStockType(new StockType(rs.getLong(index++)));
        ledgerAccntPerProd.getStockType().setCode(rs.getString(index++));
        ledgerAccntPerProd.getStockType().setFactoryDescription(rs.getString(index++));
        ledgerAccntPerProd.getStockType().setDescription(rs.getString(index++));
        stmtType.setLong(2, ledgerAccntPerProd.getStockType().getID());
        // The previous stock type's result set is closed before the shared statement runs again.
        if (rsType != null)
          rsType.close();
        rsType = stmtType.executeQuery();
        aTypes = new ArrayList(rsType.getFetchSize());
        while (rsType.next()) {
          // Each type gets only its id, code, factory description and user id.
          LedgerAccountType laType = new LedgerAccountType(rsType.getLong(1));
          laType.setCode(rsType.getString(2));
          laType.setFactoryDescription(rsType.getString(3));
          laType.setSystemUserID(rsType.getLong(5));
          aTypes.add(laType);
        }
        ledgerAccntPerProd.setAllTypes(aTypes);
        al.add(ledgerAccntPerProd);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // The inner result set and statement are closed before the outer ones.
      DbUtils.close(rsType, stmtType);
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Returns one fully loaded entry per ledger account type for a product and stock type. A
   * ledgerAccTypeID of -1 means all types; any other value adds a third filter. Example: with
   * ledgerAccTypeID 7, parameters 1 to 3 are the product, the stock type and 7; with -1, only the
   * first two are bound.
   */
  public List<LedgerAccountsPerProduct> getAllLedgerAccPerProdStock(long prodID, long stockID, long ledgerAccTypeID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtType = null;
    ResultSet rsType = null;
    List<LedgerAccountsPerProduct> aTypes = null;
    try {
      String sqlStatementAccType = " SELECT ledgeraccnttype_id,  ledgeraccounts_id, "
                                   + " systemuser_id, timestamp  "
                                   + " FROM LEDGERACCNTSPERPRODUCT   "
                                   + " WHERE  product_id = ? and  stocktype_id = ?  ";

      // -1 means all ledger account types
      if (ledgerAccTypeID != -1)
        sqlStatementAccType += " and ledgeraccnttype_id = ? ";

      stmtType = con.prepareStatement(sqlStatementAccType);
      stmtType.setLong(1, prodID);
      stmtType.setLong(2, stockID);
      if (ledgerAccTypeID != -1)
        stmtType.setLong(3, ledgerAccTypeID);
      rsType = stmtType.executeQuery();
      aTypes = new ArrayList<LedgerAccountsPerProduct>(rsType.getFetchSize());
      while (rsType.next()) {
        // Built with the no-argument constructor, so the entry has no id of its own.
        LedgerAccountsPerProduct ledgerAccntPerProd = new LedgerAccountsPerProduct();
        ledgerAccntPerProd.setProduct(new Product(prodID));
        ledgerAccntPerProd.setStockType(new StockType(stockID));

        LedgerAccountType lat = new LedgerAccountType(rsType.getLong(1));
        // Each row costs two extra loads, one for the type and one for the account, so n rows mean
        // 2n further queries.
        genericLoad(lat);
        LedgerAccount la = new LedgerAccount(rsType.getLong(2));
        genericLoad(la);
        ledgerAccntPerProd.setLedgerAccnts(la);
        ledgerAccntPerProd.setLedgerAccntType(lat);
        ledgerAccntPerProd.setSystemUserID(rsType.getLong(3));
        ledgerAccntPerProd.setTimestamp(rsType.getTimestamp(4));

        aTypes.add(ledgerAccntPerProd);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rsType, stmtType);
    }
    return aTypes;
  }

  /**
   * Returns true as soon as one row exists for the product and stock type. If the handler returns
   * after an error, the result is false.
   */
  public boolean existLedgerAccPerProdStock(long prodID, long stockID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtType = null;
    ResultSet rsType = null;
    try {
      try {
        String sqlStatementAccType = " SELECT ledgeraccnttype_id   "
                                     + " FROM LEDGERACCNTSPERPRODUCT  "
                                     + "WHERE product_id = ? and stocktype_id = ?  ";

        stmtType = con.prepareStatement(sqlStatementAccType);
        stmtType.setLong(1, prodID);
        stmtType.setLong(2, stockID);
        rsType = stmtType.executeQuery();
        if (!rsType.next())
          return false;
        return true;
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
        return false;
      }
    } finally {
      DbUtils.close(rsType, stmtType);
    }
  }

  /**
   * Deletes the single row matching all three keys; a delete that matches nothing is not reported.
   */
  public void removeLedgerAccProduct(long prodID, long stockID, long ledgerAccTypeID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtType = null;
    try {
      String sqlStatement = "delete from LEDGERACCNTSPERPRODUCT  "
                            + " where product_id = ? and  stocktype_id = ? and ledgeraccnttype_id = ?  ";

      stmtType = con.prepareStatement(sqlStatement);
      stmtType.setLong(1, prodID);
      stmtType.setLong(2, stockID);
      stmtType.setLong(3, ledgerAccTypeID);
      stmtType.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmtType);
    }
  }

  /**
   * Deletes every ledger account type row for the product and stock type together.
   */
  public void deleteLedgerAccntsPerProductStock(long prodID, long stockID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtType = null;
    try {
      String sql = "delete from LEDGERACCNTSPERPRODUCT   "
                   + "where product_id = ? and  stocktype_id = ?   ";

      stmtType = con.prepareStatement(sql);
      stmtType.setLong(1, prodID);
      stmtType.setLong(2, stockID);
      stmtType.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmtType);
    }
  }

  /**
   * A value of -1 leaves out that filter, and the stock type's parameter index shifts to match.
   * Example: type -1 and stock 5 give "stocktype_id = ?" with 5 at index 1; type 3 and stock 5
   * give both filters, with 3 at index 1 and 5 at index 2.
   */
  public boolean existLedgerAccPerProd(long ledAccTypeID, long stockID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtType = null;
    ResultSet rsType = null;
    try {
      try {
        String sqlStatementAccType = " SELECT ledgeraccnttype_id   "
                                     + " FROM LEDGERACCNTSPERPRODUCT  "
                                     + "WHERE   ";
        if (ledAccTypeID != -1)
          sqlStatementAccType += " ledgeraccnttype_id = ? ";
        if (stockID != -1)
          sqlStatementAccType += (ledAccTypeID != -1 ? " and" : "") + " stocktype_id = ? ";

        stmtType = con.prepareStatement(sqlStatementAccType);
        if (ledAccTypeID != -1)
          stmtType.setLong(1, ledAccTypeID);
        if (stockID != -1)
          stmtType.setLong(ledAccTypeID != -1 ? 2 : 1, stockID);
        rsType = stmtType.executeQuery();
        if (!rsType.next())
          return false;
        return true;
      } catch (Exception e) {
        // If the handler returns instead of throwing, a failed query counts as no match.
        ExceptionHandlerServer.handle(e);
        return false;
      }
    } finally {
      DbUtils.close(rsType, stmtType);
    }
  }

}
