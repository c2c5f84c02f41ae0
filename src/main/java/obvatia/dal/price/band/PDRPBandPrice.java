/*
 * Reads and writes RPBANDPRICE rows, each a price for one band code of a general price list
 * combined with a product, size definition, finishing method, price type and start date. The
 * constructor hands insert, update and delete SQL to the PDPOChild base, while create and store
 * bind a row's values into the statements passed to them. load and loadAll rebuild objects from
 * single-row and per-price-list selects. Two ranked queries pick the latest started price per
 * combination, one for processing and one for display with localized descriptions and
 * SelectionCriteria filters that are mapped through getDBColumnByProperty.
 */
package obvatia.dal.price.band;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.band.GeneralPriceListRPBand;
import obvatia.bl.price.band.RPBandPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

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
public class PDRPBandPrice extends PDPOChild<RPBandPrice> {

  public PDRPBandPrice() {
    // The SQL strings are built by static helpers because they must exist before super runs; the
    // delete keys only on RPBANDPRICE_ID.
    super(getSQLInsert(), getSQLUpdate(), "delete from RPBANDPRICE where RPBANDPRICE_ID = ?");
    // LOAD is not declared here, so it belongs to the base; it receives the single-row select that
    // load prepares.
    LOAD = getSQLSelectOneRecord();
  }

  /**
   * Column reads follow the order of getSQLSelectAll exactly, so adding or moving a selected
   * column means shifting every later getter here.
   */
  @Override
  public List<RPBandPrice> loadAll(long parentID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList<RPBandPrice> list = new ArrayList<RPBandPrice>();
    try {
      stmtLoadAll = con.prepareStatement(getSQLSelectAll());
      int index = 1;
      // index stays 1 here and is reset for each row below, so result reads start at the first
      // column.
      stmtLoadAll.setLong(index, parentID);
      rs = stmtLoadAll.executeQuery();
      while (rs.next()) {
        index = 1;
        RPBandPrice rPBandPrice = new RPBandPrice(rs.getLong(index++));
        rPBandPrice.setGeneralPriceListRPBand(new GeneralPriceListRPBand());
        // GENERALPRICELIST_ID is not selected because the where clause fixes it to parentID, so
        // the price list is rebuilt from the argument instead.
        rPBandPrice.getGeneralPriceListRPBand().setGeneralPriceList(new GeneralPriceList(parentID));
        rPBandPrice.getGeneralPriceListRPBand().setCode(rs.getString(index++));
        rPBandPrice.setProduct(new Product(rs.getLong(index++)));
        rPBandPrice.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        rPBandPrice.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
        rPBandPrice.setPrice(rs.getDouble(index++));
        rPBandPrice.setStartDate(rs.getDate(index++));
        rPBandPrice.setPriceType(rs.getInt(index++));
        rPBandPrice.setCreationUserID(rs.getLong(index++));
        rPBandPrice.setCreationTimestamp(rs.getTimestamp(index++));
        rPBandPrice.setSystemUserID(rs.getLong(index++));
        // The last read uses index without incrementing because no column follows.
        rPBandPrice.setTimestamp(rs.getTimestamp(index));

          // Objects come back with only IDs for product, size and finishing method; their codes
          // and descriptions are not loaded.
          list.add(rPBandPrice);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmtLoadAll);
    }
    return list;
  }

  /**
   * Fills the passed object in place using its existing ID; the select omits RPBANDPRICE_ID, so
   * column 1 is GENERALPRICELIST_ID.
   */
  @Override
  public void load(RPBandPrice band) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = conn.prepareStatement(LOAD);
      int index = 1;
      stmt.setLong(index, band.getID());
      rs = stmt.executeQuery();

      // With no matching row an SQLException with vendor code 1403 is raised, which is the same
      // code store uses when its update touches no row.
      if (rs.next() == false) {
        throw new SQLException("", "", 1403);
      }

      band.setGeneralPriceListRPBand(new GeneralPriceListRPBand());
      band.getGeneralPriceListRPBand().setGeneralPriceList(new GeneralPriceList(rs.getLong(index++)));
      band.getGeneralPriceListRPBand().setCode(rs.getString(index++));
      band.setProduct(new Product(rs.getLong(index++)));
      band.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
      band.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
      band.setPrice(rs.getDouble(index++));
      band.setStartDate(rs.getDate(index++));
      band.setPriceType(rs.getInt(index++));
      band.setCreationUserID(rs.getLong(index++));
      band.setCreationTimestamp(rs.getTimestamp(index++));
      band.setSystemUserID(rs.getLong(index++));
      band.setTimestamp(rs.getTimestamp(index));
    }
    catch (Exception ex) {
      // All exceptions, including the no-row case above, go to ExceptionHandlerServer; the band
      // keeps whatever fields were set before the failure.
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }  // end of load() method

  @Override
  protected long create(PreparedStatement stmt, long parentID, RPBandPrice rPBandPrice, long sysUserID) throws Exception {
    try {
      // The new ID is taken from getTableNextID before any binding, and it is written into the
      // object so the caller and the return value see it.
      rPBandPrice.setID(getTableNextID("RPBANDPRICE"));
    }
    catch (Exception ex) {
      // A failure to get an ID is wrapped with a localized message, and the insert is not
      // attempted.
      throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
    }
    int index = 1;
    // Bind order must match the 13 columns of getSQLInsert: ID, price list, code, product, size,
    // finishing method, price, start date, type, then creation and last-change user and time.
    stmt.setLong(index++, rPBandPrice.getID());
    stmt.setLong(index++, rPBandPrice.getGeneralPriceListRPBand().getGeneralPriceList().getID());
    stmt.setString(index++, rPBandPrice.getGeneralPriceListRPBand().getCode());
    stmt.setLong(index++, rPBandPrice.getProduct().getID());
    stmt.setLong(index++, rPBandPrice.getSizeDefinition().getID());
    stmt.setLong(index++, rPBandPrice.getFinishingMethod().getID());
    stmt.setDouble(index++, rPBandPrice.getPrice());
    stmt.setDate(index++, rPBandPrice.getStartDate());
    stmt.setInt(index++, rPBandPrice.getPriceType());
    // sysUserID is written as both the creating and the last-changing user, and each of the two
    // timestamps is taken from the application clock, not the database.
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
    stmt.executeUpdate();

    return rPBandPrice.getID();
  }  // end of create() method

  /**
   * Takes one placeholder, the general price list ID, and selects 12 columns beginning with
   * RPBANDPRICE_ID.
   */
  private static String getSQLSelectAll() {
    return "select RPBANDPRICE_ID,\n" +
           "\t\t\t CODE,\n" +
           "\t\t\t PRODUCT_ID,\n" +
           "\t\t\t SIZEDEFINITION_ID,\n" +
           "\t\t\t FINISHINGMETHOD_ID,\n" +
           "\t\t\t PRICE,\n" +
           "\t\t\t STARTDATE,\n" +
           "\t\t\t PRICETYPE,\n" +
           "\t\t\t CREATIONUSER_ID,\n" +
           "\t\t\t CREATIONTIMESTAMP,\n" +
           "\t\t\t SYSTEMUSER_ID,\n" +
           "\t\t\t TIMESTAMP\n"+
           "  from RPBANDPRICE\n" +
           " where GENERALPRICELIST_ID = ?\n";
  }

  /**
   * getParams(13) supplies one placeholder per listed column; the count must change together with
   * the column list and the binds in create.
   */
  private static String getSQLInsert() {
    return "insert into RPBANDPRICE\n" +
    " (RPBANDPRICE_ID, GENERALPRICELIST_ID, CODE, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICE, STARTDATE, PRICETYPE, CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP)\n" +
    " values ( " + getParams(13) + " )";
  }

  /**
   * CREATIONUSER_ID and CREATIONTIMESTAMP are not in the set list, so an update keeps the values
   * written at insert; the ID placeholder comes last.
   */
  private static String getSQLUpdate() {
    return "update RPBANDPRICE\n" +
    " set GENERALPRICELIST_ID = ?, CODE = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, PRICE = ?, STARTDATE = ?, PRICETYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
    " where RPBANDPRICE_ID = ?";
  }

  /**
   * Unlike getSQLSelectAll, this select returns GENERALPRICELIST_ID first instead of the row ID,
   * because load already knows the ID.
   */
  private static String getSQLSelectOneRecord() {
    return "select GENERALPRICELIST_ID,\n" +
                "\t\t\t CODE,\n" +
                "\t\t\t PRODUCT_ID,\n" +
                "\t\t\t SIZEDEFINITION_ID,\n" +
                "\t\t\t FINISHINGMETHOD_ID,\n" +
                "\t\t\t PRICE,\n" +
                "\t\t\t STARTDATE,\n" +
                "\t\t\t PRICETYPE,\n" +
                "\t\t\t CREATIONUSER_ID,\n" +
                "\t\t\t CREATIONTIMESTAMP,\n" +
                "\t\t\t SYSTEMUSER_ID,\n" +
                "\t\t\t TIMESTAMP\n" +
                "\tfrom RPBANDPRICE\n" +
                " where RPBANDPRICE_ID = ?\n";
  }

  @Override
  protected void store(PreparedStatement stmt, long parentID, RPBandPrice rPBandPrice, long sysUserID) throws Exception {
    // Binds the ten set columns of getSQLUpdate in order, then the row ID for the where clause as
    // the eleventh parameter.
    int idx = 1;
    stmt.setLong(idx++, rPBandPrice.getGeneralPriceListRPBand().getGeneralPriceList().getID());
    stmt.setString(idx++, rPBandPrice.getGeneralPriceListRPBand().getCode());
    stmt.setLong(idx++, rPBandPrice.getProduct().getID());
    stmt.setLong(idx++, rPBandPrice.getSizeDefinition().getID());
    stmt.setLong(idx++, rPBandPrice.getFinishingMethod().getID());
    stmt.setDouble(idx++,rPBandPrice.getPrice());
    stmt.setDate(idx++,rPBandPrice.getStartDate());
    stmt.setInt(idx++,rPBandPrice.getPriceType());
    stmt.setLong(idx++, sysUserID);
    stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
    stmt.setLong(idx, rPBandPrice.getID());
    int rows = stmt.executeUpdate();
    // Zero updated rows means the ID no longer exists, and it is reported with the same 1403 code
    // that load uses.
    if (rows == 0) {
      throw new SQLException("", "", 1403);
    }
  }  // end of store() method

  @Override
  protected long getParentID(PersistentObject po)
  {
    RPBandPrice rpBandPrice = (RPBandPrice)po;
    // The parent ID is read from the GeneralPriceListRPBand object itself, not from its nested
    // GeneralPriceList.
    return rpBandPrice.getGeneralPriceListRPBand().getID();
  }

  /**
   * Returns, for one price list and band code, the price in effect today for each product, size,
   * finishing method and price type combination.
   */
  public List<RPBandPrice> loadAllActivePriceForProcess(long parentID, String code) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList<RPBandPrice> list = new ArrayList<RPBandPrice>();
    try {
      // The CTE drops rows that start after today and ranks the rest newest first within each
      // combination; rank() gives equal start dates the same rank, so such ties all survive the
      // DATERANK = 1 filter. For example, with start dates 10 and 40 days ago and one 5 days
      // ahead, the future row is dropped and the 10-day-old row is returned.
      String sqlStatement = "             with RBPRICE as\n" +
                            "              (select RB.RPBANDPRICE_ID,\n" +
                            "              \t RB.PRODUCT_ID,\n" +
                            "                      RB.SIZEDEFINITION_ID,\n" +
                            "                      RB.FINISHINGMETHOD_ID,\n" +
                            "                      RB.PRICE,\n" +
                            "                      rank() over(partition by RB.PRODUCT_ID, RB.SIZEDEFINITION_ID, RB.FINISHINGMETHOD_ID, RB.PRICETYPE order by RB.STARTDATE desc) DATERANK,\n" +
                            "                      RB.PRICETYPE\n" +
                            "                 from RPBANDPRICE RB\n" +
                            "                where RB.STARTDATE <= ?\n" +
                            "                  and RB.GENERALPRICELIST_ID = ?\n" +
                            "                  and RB.CODE = ?)\n" +
                            "             select R.RPBANDPRICE_ID,\n" +
                            "               R.PRODUCT_ID,\n" +
                            "               (select P.CODE from PRODUCT P where P.PRODUCT_ID = R.PRODUCT_ID),\n" +
                            "                    R.SIZEDEFINITION_ID,\n" +
                            "            \t (select S.CODE from SIZEDEFINITION S where S.SIZEDEFINITION_ID = R.SIZEDEFINITION_ID),\n" +
                            "                    R.FINISHINGMETHOD_ID,\n" +
                            "                    (select F.CODE from FINISHINGMETHOD F where F.FINISHINGMETHOD_ID = R.FINISHINGMETHOD_ID),\n" +
                            "                    R.PRICE,\n" +
                            "                    R.PRICETYPE\n" +
                            "               from RBPRICE R\n" +
                            "              where R.DATERANK = 1\n";
      stmtLoadAll = con.prepareStatement(sqlStatement);
      int index = 1;
      // Today is taken from the JVM clock as a date, while
      // getBandPricesPerGeneralPriceListSqlStatement compares against the database SYSDATE.
      stmtLoadAll.setDate(index++, Date.valueOf(LocalDate.now()));
      stmtLoadAll.setLong(index++, parentID);
      stmtLoadAll.setString(index, code);
      rs = stmtLoadAll.executeQuery();
      while (rs.next()) {
        index = 1;
        // Rows carry the codes of product, size and finishing method from the scalar subqueries,
        // but no band, start date or audit fields.
        RPBandPrice rPBandPrice = new RPBandPrice(rs.getLong(index++));
        rPBandPrice.setProduct(new Product(rs.getLong(index++)));
        rPBandPrice.getProduct().setCode(rs.getString(index++));
        rPBandPrice.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        rPBandPrice.getSizeDefinition().setCode(rs.getString(index++));
        rPBandPrice.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
        rPBandPrice.getFinishingMethod().setCode(rs.getString(index++));
        rPBandPrice.setPrice(rs.getDouble(index++));
        rPBandPrice.setPriceType(rs.getInt(index));

          list.add(rPBandPrice);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmtLoadAll);
    }
    return list;
  }

  /**
   * Returns true when a row already has the same price list, band code, product, size, finishing
   * method, start date and price type; the price value and the row ID play no part.
   */
  public boolean priceAlreadyExists(RPBandPrice bandPrice) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = "select 1\n" +
                          "from RPBANDPRICE\n" +
                          "where GENERALPRICELIST_ID = ?\n" +
                          " and CODE = ?\n" +
                          " and PRODUCT_ID = ?\n" +
                          " and SIZEDEFINITION_ID = ?\n" +
                          " and FINISHINGMETHOD_ID = ?\n" +
                          " and STARTDATE = ?\n" +
                          " and PRICETYPE = ?\n";

    try {
      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setLong(idx++, bandPrice.getGeneralPriceListRPBand().getGeneralPriceList().getID());
      stmt.setString(idx++, bandPrice.getGeneralPriceListRPBand().getCode());
      stmt.setLong(idx++, bandPrice.getProduct().getID());
      stmt.setLong(idx++, bandPrice.getSizeDefinition().getID());
      stmt.setLong(idx++, bandPrice.getFinishingMethod().getID());
      stmt.setDate(idx++,bandPrice.getStartDate());
      stmt.setInt(idx,bandPrice.getPriceType());

      rs = stmt.executeQuery();

      // Only the presence of a row matters, since the query selects the constant 1.
      return rs.next();
    }
    catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    // This is reached only when the handler returns after an SQLException, and then the method
    // reports that no duplicate exists.
    return false;
  }

  /**
   * Loads the prices of one price list for display, with descriptions in the session's current
   * language, optionally narrowed to current prices and filtered by the selection criteria.
   */
  public List<RPBandPrice> getBandPricesPerGeneralPriceList(long generalPriceListID, boolean onlyActive, SelectionCriteria sc)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<RPBandPrice> al = new ArrayList<RPBandPrice>();
    // The language is read once and bound three times, once for each description subquery.
    long languageID = getSession().getCurrentLanguage().getID();

    try {
      String sqlStatement = getBandPricesPerGeneralPriceListSqlStatement(onlyActive);

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        // The base query always ends with a where clause, so the criteria are appended after
        // "and"; no space is added here, so the fragment is used exactly as getSQLWhere returns
        // it.
        sqlStatement = sqlStatement.concat("and" + sqlWhere);
      }
      sqlStatement += " order by PRODUCTCODE, BANDCODE, RP.STARTDATE asc";
      stmt = con.prepareStatement(sqlStatement);

      // The first three binds fill the product, size and finishing method description subqueries
      // in that order, and the fourth fills the price list in the band join.
      int index = 1;
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, generalPriceListID);
      if (sqlWhere != null) {
        // Criteria binds start at index 5, after the four fixed parameters.
        doBindVariables(index, stmt, sc);
      }
      rs = stmt.executeQuery();
      while (rs.next()) {
        index = 1;
        RPBandPrice rPBandPrice = new RPBandPrice(rs.getLong(index++));
        rPBandPrice.setGeneralPriceListRPBand(new GeneralPriceListRPBand());
        rPBandPrice.getGeneralPriceListRPBand().setGeneralPriceList(new GeneralPriceList(generalPriceListID));
        rPBandPrice.getGeneralPriceListRPBand().setCode(rs.getString(index++));
        Product product = new Product(rs.getLong(index++));
        product.setCode(rs.getString(index++));
        List<DescriptionObject> prodDescr = new ArrayList<DescriptionObject>();
        // Each object gets a single description in the current language; a missing translation
        // yields a null text because the scalar subquery returns no row.
        prodDescr.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
        product.setAllDescriptions(prodDescr);
        rPBandPrice.setProduct(product);
        SizeDefinition size = new SizeDefinition(rs.getLong(index++));
        size.setCode(rs.getString(index++));
        List<DescriptionObject> sizeDescr = new ArrayList<DescriptionObject>();
        sizeDescr.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
        size.setAllDescriptions(sizeDescr);
        rPBandPrice.setSizeDefinition(size);
        FinishingMethod finMethod = new FinishingMethod(rs.getLong(index++));
        finMethod.setCode(rs.getString(index++));
        List<DescriptionObject> fmDescr = new ArrayList<DescriptionObject>();
        fmDescr.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
        finMethod.setAllDescriptions(fmDescr);
        rPBandPrice.setFinishingMethod(finMethod);
        rPBandPrice.setPrice(rs.getDouble(index++));
        rPBandPrice.setStartDate(rs.getDate(index++));
        rPBandPrice.setPriceType(rs.getInt(index++));
        rPBandPrice.setCreationUserID(rs.getLong(index++));
        rPBandPrice.setCreationTimestamp(rs.getTimestamp(index++));
        rPBandPrice.setSystemUserID(rs.getLong(index++));
        rPBandPrice.setTimestamp(rs.getTimestamp(index));
        al.add(rPBandPrice);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * With onlyActive the CTE drops future start dates and the outer query keeps only rank 1 per
   * band, product, size, finishing method and price type, so each one shows its current price. Without it every row
   * is returned and the rank is unused. The trailing where clause is always present so that
   * getBandPricesPerGeneralPriceList can append "and ..." conditions.
   */
  private static String getBandPricesPerGeneralPriceListSqlStatement(boolean onlyActive) {
    // The join to GENERALPRICELISTRPBAND restricts rows to the requested price list and leaves out
    // prices whose band code has no band row there. PRODUCTGROUPID is computed in the CTE only so
    // that criteria can filter on it, since the outer select does not return it.
    return "with RECENTPRICES as\n" +
        " (select BP.RPBANDPRICE_ID,\n" +
        "         BP.GENERALPRICELIST_ID,\n" +
        "         BP.PRODUCT_ID,\n" +
        "         BP.SIZEDEFINITION_ID,\n" +
        "         BP.FINISHINGMETHOD_ID,\n" +
        "         BP.PRICE,\n" +
        "         BP.STARTDATE,\n" +
        "         BP.PRICETYPE,\n" +
        "         BP.CREATIONUSER_ID,\n" +
        "         BP.CREATIONTIMESTAMP,\n" +
        "         BP.SYSTEMUSER_ID,\n" +
        "         BP.TIMESTAMP,\n" +
        "         B.CODE BANDCODE,\n" +
        "         P.CODE PRODUCTCODE,\n" +
        "         P.PRODUCTGROUP_ID PRODUCTGROUPID,\n" +
        "         (select DESCRIPTION\n" +
        "            from PRODUCT_DESC\n" +
        "           where PRODUCT_DESC.PRODUCT_ID = P.PRODUCT_ID\n" +
        "             and LANGUAGE_ID = ?) PRODUCTDESC,\n" +
        "         SD.CODE SIZECODE,\n" +
        "         (select DESCRIPTION\n" +
        "            from SIZEDEFINITION_DESC\n" +
        "           where SIZEDEFINITION_DESC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
        "             and LANGUAGE_ID = ?) SIZEDESC,\n" +
        "         FM.CODE FINISHINGMETHODCODE,\n" +
        "         (select DESCRIPTION\n" +
        "            from FINISHINGMETHOD_DESC\n" +
        "           where FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID =\n" +
        "                 FM.FINISHINGMETHOD_ID\n" +
        "             and LANGUAGE_ID = ?) FINISHINGMETHODDESC,\n" +
        "         RANK() OVER(partition by BP.CODE, BP.PRODUCT_ID, BP.SIZEDEFINITION_ID, BP.FINISHINGMETHOD_ID, BP.PRICETYPE order by BP.STARTDATE desc) as DATERANK\n" +
        "    from RPBANDPRICE BP\n" +
        "    join GENERALPRICELISTRPBAND B\n" +
        "      on B.GENERALPRICELIST_ID = BP.GENERALPRICELIST_ID\n" +
        "     and B.CODE = BP.CODE\n" +
        "     and B.GENERALPRICELIST_ID = ?\n" +
        "    join PRODUCT P\n" +
        "      on P.PRODUCT_ID = BP.PRODUCT_ID\n" +
        "    join FINISHINGMETHOD FM\n" +
        "      on FM.FINISHINGMETHOD_ID = BP.FINISHINGMETHOD_ID\n" +
        "    join SIZEDEFINITION SD\n" +
        "      on SD.SIZEDEFINITION_ID = BP.SIZEDEFINITION_ID\n" +
        (onlyActive ? "where BP.STARTDATE <= SYSDATE)" : ")") +
        "select RP.RPBANDPRICE_ID,\n" +
        "       BANDCODE,\n" +
        "       RP.PRODUCT_ID,\n" +
        "       PRODUCTCODE,\n" +
        "       PRODUCTDESC,\n" +
        "       RP.SIZEDEFINITION_ID,\n" +
        "       SIZECODE,\n" +
        "       SIZEDESC,\n" +
        "       RP.FINISHINGMETHOD_ID,\n" +
        "       FINISHINGMETHODCODE,\n" +
        "       FINISHINGMETHODDESC,\n" +
        "       RP.PRICE,\n" +
        "       RP.STARTDATE,\n" +
        "       RP.PRICETYPE,\n" +
        "       RP.CREATIONUSER_ID,\n" +
        "       RP.CREATIONTIMESTAMP,\n" +
        "       RP.SYSTEMUSER_ID,\n" +
        "       RP.TIMESTAMP\n" +
        "  from RECENTPRICES RP\n" +
        (onlyActive ? "where RP.DATERANK = 1\n" : "where 0 = 0\n");
  }

  @Override
  public String getDBColumnByProperty(String property) {
    // Matching is exact and case-sensitive, so "code" would not match "Code" and would fall
    // through to the exception.
    if (property.equals("productgroup_id")) return "PRODUCTGROUPID";
    if (property.equals("Code")) return "PRODUCTCODE";
    if (property.equals("Description")) return "PRODUCTDESC";
    if (property.equals("Size Code")) return "SIZECODE";
    if (property.equals("Finishing Method Code")) return "FINISHINGMETHODCODE";
    if (property.equals("Price")) return "RP.PRICE";
    if (property.equals("Start Date")) return "RP.STARTDATE";
    if (property.equals("creationuser_id")) return "RP.CREATIONUSER_ID";
    if (property.equals("creationtimestamp")) return "RP.CREATIONTIMESTAMP";
    // An unknown property fails at once instead of producing SQL with an unknown column, and a
    // null property fails earlier on the first equals call.
    throw new IllegalArgumentException("Wrong column property "+property);
  }
}
