/*
 * Reads and writes PACKCONTENTSALTERNATIVE rows as PackContentsAlternative objects on the
 * connection that Transaction supplies; each row gives a pack contents entry an alternative
 * product and size definition with a sequence number. The static SQL helpers feed the PDPOChild
 * constructor. create and store both bind through createOrStore, which on create draws a new key
 * from getTableNextID and writes it back into the object. loadAll and getPackContentsAlternatives
 * join product and size definition rows to add codes and current-language descriptions.
 * existAlternativeProducts counts the rows for one pack contents ID, and removeAll deletes every
 * alternative under one pack.
 */
package obvatia.dal.ors;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.ors.PackContentsAlternative;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackContentsAlternative extends PDPOChild<PackContentsAlternative> {



  /**
   * Passes the insert, update and delete SQL to PDPOChild; their parameter positions are the ones
   * that createOrStore and the delete-by-key statement expect.
   */
  public PDPackContentsAlternative() {
    super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
  }

  /**
   * Loads all records from PackContentsAlternative, based on key.
   * @param packContentsID packContentsID
   * @throws ServerArchipelException exception
   * @return return ArrayList
   */
  @Override
  public ArrayList<PackContentsAlternative> loadAll(long packContentsID)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList<PackContentsAlternative> al = new ArrayList<>();
    // Descriptions are taken in the session's current language. Its numeric ID is written into the
    // description subselects as text, while the pack contents ID stays a bound parameter.
    Language crtLanguage = getSession().getCurrentLanguage();
    long languageID = crtLanguage.getID();

    // Columns: 1 ID, 2 pack contents, 3 sequence, 4 product, 5 size definition, 6 user, 7
    // timestamp, 8 product code, 9 product description, 10 size code, 11 size description. The
    // equality joins drop rows whose product or size definition ID is NULL or has no matching row,
    // so for a returned row the wasNull branches below never leave product or size null.
    String sqlStatement = " select PCA.PACKCONTENTSALTERNATIVE_ID, PCA.PACKCONTENTS_ID, PCA.SEQUENCENUMBER, " + 
                          "\t\t\t\t PCA.PRODUCT_ID, PCA.SIZEDEFINITION_ID, PCA.SYSTEMUSER_ID, PCA.TIMESTAMP, " +
                          "        P.CODE, " + getCFsDescriptionSubSelect("PCA.PRODUCT_ID", "PRODUCT" , String.valueOf(languageID)) + ", " +
                          "        S.CODE, " + getCFsDescriptionSubSelect("PCA.SIZEDEFINITION_ID", "SIZEDEFINITION" , String.valueOf(languageID)) +
                          "\t\tfrom PACKCONTENTSALTERNATIVE PCA, PRODUCT P, SIZEDEFINITION S " +
                          "\t where PACKCONTENTS_ID = ? " +
                          "    and P.PRODUCT_ID = PCA.PRODUCT_ID " +
                          "    and S.SIZEDEFINITION_ID = PCA.SIZEDEFINITION_ID ";

    try {
      stmtLoadAll = con.prepareStatement(sqlStatement);
      stmtLoadAll.setLong(1, packContentsID);

      rs = stmtLoadAll.executeQuery();

      while (rs.next()) {
        long id = rs.getLong(1);
        // Column 1 is the key already read, so reading resumes at column 2.
        int index =  1;

        // id used above
        index++;

        PackContentsAlternative packContentsAlternative = new PackContentsAlternative(id);
        id = rs.getLong(index++);
        if (rs.wasNull()) {
          packContentsAlternative.setPackContents(null);
        } else {
          packContentsAlternative.setPackContents(new PackContents(id));

        }
        packContentsAlternative.setSequenceNumber(rs.getShort(index++));

        id = rs.getLong(index++);
        if (rs.wasNull()) {
          packContentsAlternative.setProduct(null);
        } else {
          packContentsAlternative.setProduct(new Product(id));

        }
        id = rs.getLong(index++);
        if (rs.wasNull()) {
          packContentsAlternative.setSizeDefinition(null);
        } else {
          packContentsAlternative.setSizeDefinition(new SizeDefinition(id));

        }
        packContentsAlternative.setSystemUserID(rs.getLong(index++));
        packContentsAlternative.setTimestamp(rs.getTimestamp(index++));

        // Codes and descriptions go onto the product and size objects just created from columns 4
        // and 5, and each description is added under the current language.
        packContentsAlternative.getProduct().setCode(rs.getString(index++));

        packContentsAlternative.getProduct().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(index++)));

        packContentsAlternative.getSizeDefinition().setCode(rs.getString(index++));

        packContentsAlternative.getSizeDefinition().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(index++)));


        al.add(packContentsAlternative);
      }
    } catch (Exception e) {
      // If the handler returns, the list still holds the rows read before the failure.
      ExceptionHandlerServer.handle(e);
    } finally {
        DbUtils.close(rs, stmtLoadAll);
    }
    return al;
  }

  /**
   * Loads all data for a record from the PackContentsAlternative.
   * @param po PackContentsAlternative
   * @throws ServerArchipelException exception
   */
  @Override
  public void load(PackContentsAlternative po) throws ServerArchipelException {
    int index = 1;
    PackContentsAlternative packContentsAlternative = po;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      // Selects the base columns by primary key with no joins, so product and size get IDs but no
      // codes or descriptions.
      stmt = con.prepareStatement(getSQLSelectOneRecord());
      stmt.setLong(index++, packContentsAlternative.getID());

      rs = stmt.executeQuery();

      // A missing key becomes an SQLException with vendor code 1403 and goes to the handler.
      if (!rs.next()) {
          throw new SQLException ("", "", 1403);
      }

      // Reset to 2 to skip the key column, since the bind step had already moved index.
      index = 2;
      long id = rs.getLong(index++);
      if (rs.wasNull()) {
        packContentsAlternative.setPackContents(null);
      } else {
        packContentsAlternative.setPackContents(new PackContents(id));
      }
        packContentsAlternative.setSequenceNumber(rs.getShort(index++));

      id = rs.getLong(index++);
      if (rs.wasNull()) {
        packContentsAlternative.setProduct(null);
      } else {
        packContentsAlternative.setProduct(new Product(id));
      }
      id = rs.getLong(index++);
      if (rs.wasNull()) {
        packContentsAlternative.setSizeDefinition(null);
      } else {
        packContentsAlternative.setSizeDefinition(new SizeDefinition(id));
      }
        packContentsAlternative.setSystemUserID(rs.getLong(index++));
        packContentsAlternative.setTimestamp(rs.getTimestamp(index++));

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
        DbUtils.close(rs, stmt);
    }
  }

  /**
   * Binds and runs an insert or an update. Create takes a fresh key from getTableNextID for
   * PACKCONTENTSALTERNATIVE and sets it on the object first, giving insert positions 1 ID, 2 pack
   * contents, 3 sequence, 4 product, 5 size, 6 user, 7 current time. Store starts at position 1
   * with pack contents, so the same values fall on 1 to 6 and the object's ID goes to 7 for the
   * where clause. Returns the new ID on create and 0 on store.
   */
  private long createOrStore(PreparedStatement stmt,
                             PersistentObject po,
                             long sysUserID,
                             boolean createOperation) throws SQLException {
    long id = 0;
    PackContentsAlternative packContentsAlternative = (PackContentsAlternative)po;
    int index = 1;
    if (createOperation) {
      try {
        // set the pk to a unique number
        id = getTableNextID(Transaction.getConnection(), "PACKCONTENTSALTERNATIVE");
      } catch (Exception ex) {
        // Any failure to get the next key is rewrapped as an SQLException with the localized
        // msgFail_to_get_nextID text and the original as cause, so nothing is inserted.
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
      }
      packContentsAlternative.setID(id);
      stmt.setLong(index++, packContentsAlternative.getID());

    }
    // A missing reference is written as a NUMERIC NULL; both branches advance index, so later
    // positions stay fixed.
    if (packContentsAlternative.getPackContents() == null) {
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    } else {
        stmt.setLong(index++, packContentsAlternative.getPackContents().getID());
    }
    stmt.setShort(index++, packContentsAlternative.getSequenceNumber());
    if (packContentsAlternative.getProduct() == null) {
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    } else {
      stmt.setLong(index++, packContentsAlternative.getProduct().getID());
    }
    if (packContentsAlternative.getSizeDefinition() == null) {
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    } else {
      stmt.setLong(index++, packContentsAlternative.getSizeDefinition().getID());
    }

    stmt.setLong(index++, sysUserID);

    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

    // key
    if (!createOperation) {
        stmt.setLong(index, po.getID());
    }

    int rows = stmt.executeUpdate();

    // Zero rows on update means no row has this ID, and this is raised with vendor code 1403.
    // Insert row counts are not checked.
    if (!createOperation) {
        if (rows == 0) {
            throw new SQLException ("", "", 1403);
        }
    }

    return id;
  }


    @Override
    public long create(PreparedStatement stmt,
                       long parentID,
                       PackContentsAlternative po,
                       long sysUserID) throws SQLException {
        return createOrStore(stmt, po, sysUserID, true);
    }


    @Override
    public void store(PreparedStatement stmt,
                      long parentID,
                      PackContentsAlternative po,
                      long sysUserID) throws SQLException {
        createOrStore(stmt, po, sysUserID, false);
    }
    /**
     * Returns -1 for every object; the parentID passed to create and store is not used.
     */
    @Override
    public long getParentID(PersistentObject po) {
        return -1;
    }


  private static String getSQLSelectOneRecord() {
    return "select PACKCONTENTSALTERNATIVE_ID, PACKCONTENTS_ID, SEQUENCENUMBER, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from PACKCONTENTSALTERNATIVE where PACKCONTENTSALTERNATIVE_ID = ?";
  }

  private static String getSQLInsert() {
    return ("insert into PACKCONTENTSALTERNATIVE (PACKCONTENTSALTERNATIVE_ID, PACKCONTENTS_ID, SEQUENCENUMBER, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP ) values ( " +
            getParams(7) + " )");
  }

  private static String getSQLUpdate() {
      return "update PACKCONTENTSALTERNATIVE set PACKCONTENTS_ID = ?, SEQUENCENUMBER = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PACKCONTENTSALTERNATIVE_ID = ? ";
  }

  private static String getSQLDelete() {
    // Deletes one row by primary key, which is the single parameter.
    return "delete from PACKCONTENTSALTERNATIVE where PACKCONTENTSALTERNATIVE_ID = ? ";
  }



    /**
     * Checks whether it exists Alternative products and Size Definitions for a product in the contents of the pack.
     * @param packContentsID packContentsID
     * @return boolean
     */
    public boolean existAlternativeProducts(long packContentsID) {
        // Counts the alternatives for one pack contents ID and reports true when the count is
        // nonzero.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        try {
            sqlStatement = "select count(*)\n" +
                              "                      from packcontentsalternative pa\n" +
                              "                      where pa.packcontents_id = ? ";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packContentsID);

         rs = stmt.executeQuery();

         if (rs.next())
            return (rs.getInt(1) != 0);

         return false;
        } catch (Exception e) {
            // Any exception yields false without going through ExceptionHandlerServer, so a failed
            // query looks the same as having no alternatives.
            return false;
        } finally {
             DbUtils.close(rs, stmt);
        }

    }

    /**
     * Delete all records from PackContentsAlternative based on parentID.
     * @param parentID parentID
     * @throws ServerArchipelException exception
     */
    @Override
    public void removeAll(long parentID) throws ServerArchipelException {
     // Here parentID is a pack ID. The subquery collects every PACKCONTENTS_ID of that pack, and
     // all their alternatives are deleted in one statement; for example, a pack with contents 10
     // and 11 loses the alternatives of both.
     Connection con = Transaction.getConnection();
     PreparedStatement stmtDeleteAll = null;

     try {
     stmtDeleteAll = con.prepareStatement(" DELETE FROM PACKCONTENTSALTERNATIVE PCA  WHERE PCA.PACKCONTENTS_ID IN ( SELECT PC.PACKCONTENTS_ID FROM PACKCONTENTS PC WHERE PC.PACK_ID = ? ) ");

     stmtDeleteAll.setLong(1, parentID);
     stmtDeleteAll.executeUpdate();
     } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
     } finally {
         DbUtils.close(stmtDeleteAll);
     }
    }

    /**
     * Loads all data for a record from the PackContentsAlternative associated to PackContents, based on key.
     * @param packContentsID packContentsID
     * @throws ServerArchipelException exception
     * @return return List. Contains one or many PackContentsAlternative.
     */
    public List<PackContentsAlternative> getPackContentsAlternatives(long packContentsID) throws ServerArchipelException {
        // Unlike loadAll, descriptions come from a left outer join on PRODUCT_DESC in the current
        // language, so a product without one still appears with a null description. The inner
        // joins on PRODUCT and SIZEDEFINITION still drop rows that lack either.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        List<PackContentsAlternative> result = new ArrayList<>();

        try
        {
            sqlStatement = "select PCA.PACKCONTENTSALTERNATIVE_ID,\r\n" +
                           "       PCA.PRODUCT_ID,\r\n" +
                           "       P.CODE,\r\n" +
                           "       PD.DESCRIPTION,\r\n" +
                           "       PCA.SIZEDEFINITION_ID,\r\n" +
                           "       SD.CODE,\r\n" +
                           "       PCA.SEQUENCENUMBER\r\n" +
                           "  from PACKCONTENTSALTERNATIVE PCA\r\n" +
                           "  join PRODUCT P\r\n" +
                           "    on P.PRODUCT_ID = PCA.PRODUCT_ID\r\n" +
                           "  join SIZEDEFINITION SD\r\n" +
                           "    on SD.SIZEDEFINITION_ID = PCA.SIZEDEFINITION_ID\r\n" +
                           "  left outer join PRODUCT_DESC PD\r\n" +
                           "    on PD.PRODUCT_ID = PCA.PRODUCT_ID\r\n" +
                           "   and PD.LANGUAGE_ID = ?\r\n" +
                           " where PCA.PACKCONTENTS_ID = ?\r\n";


            stmt = con.prepareStatement(sqlStatement);
            int index=1;
            // The language is bound first because its marker comes before the pack contents marker
            // in the statement.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index  , packContentsID);

            rs = stmt.executeQuery();

            while (rs.next())
            {
                // Columns in select order: 1 ID, 2 product ID, 3 product code, 4 description, 5
                // size ID, 6 size code, 7 sequence. Pack contents, user and timestamp are not set
                // on these objects.
                index=1;
                PackContentsAlternative pca = new PackContentsAlternative(rs.getLong(index++));

                pca.setProduct(new Product(rs.getLong(index++)));
                pca.getProduct().setCode(rs.getString(index++));
                pca.getProduct().setDescription(rs.getString(index++));

                pca.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                pca.getSizeDefinition().setCode(rs.getString(index++));

                pca.setSequenceNumber(rs.getShort(index));

                result.add(pca);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally 
        {
            DbUtils.close(rs, stmt);
        }
        // Returns an empty list when nothing matches, and possibly a partial list if the handler
        // returns after a failure.
        return result;
    }
}
