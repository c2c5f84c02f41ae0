/*
 * Stores, loads and lists the rows that link a customer to a price type and an optional general
 * discount list, each with a priority and an active date range. It also lists, confirms and
 * deletes pending customer discounts from three other tables for price ratification. The
 * constructor sets the SQL text, and the create, store and loadInfo methods fill the statements
 * built from it by parameter position, so each SQL string and its binding method must keep the
 * same column order. The ratification list builds its SQL and binds its parameters in two separate
 * passes that must make the same choices in the same order. The confirm and delete methods read
 * each entry's price list type to pick which discount table to change.
 */
package obvatia.dal.price;

import obvatia.bl.customer.Customer;
import obvatia.bl.price.DiscountListPerCustomer;
import obvatia.bl.price.GeneralDiscountList;
import obvatia.bl.price.PriceUpdates;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dto.price.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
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
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * <p>Description: Gestiona la persistencia del objeto DiscountListPerCustomer </p>
 */
@Repository
public class PDDiscountListPerCustomer extends PersistenceDelegate<DiscountListPerCustomer> {

   /**
    * Gateway Constructor configure querys and attributes.
    */
   public PDDiscountListPerCustomer() {
      // CREATE names nine columns and gets nine placeholders from getParams(9); create binds
      // positions 1 to 9 in this order, so adding a column means changing the column list, the
      // count and the binding together.
      CREATE    = "insert into DISCOUNTLISTPERCUSTOMER (" + "discountlistpercustomer_id, " + "customer_id, " + "pricetype, "
             + "generaldiscountlist_id, " + "priority, " + "dateactive, " + "dateinactive, " + "systemuser_id, " + "timestamp" + ") values ("
             + getParams(9) + ")";
      // LOAD returns the columns in the order loadInfo reads them by index; column 1 is the ID
      // already bound as the parameter, so loadInfo starts reading at column 2.
      LOAD      = "select " + "DISCOUNTLISTPERCUSTOMER_ID, " + "CUSTOMER_ID, " + "PRICETYPE, " + "GENERALDISCOUNTLIST_ID, "
             + "PRIORITY, "  + "DATEACTIVE, " + "DATEINACTIVE, " + "SYSTEMUSER_ID, " + "TIMESTAMP " + "from "
             + "DISCOUNTLISTPERCUSTOMER " + "where " + "DISCOUNTLISTPERCUSTOMER_ID = ? ";
      REMOVE    = "delete from DISCOUNTLISTPERCUSTOMER where " + "discountlistpercustomer_id = ? ";
      // The eight SET placeholders come first and the ID comes last at position 9, which matches
      // the running counter in store.
      STORE     = "update DISCOUNTLISTPERCUSTOMER set " + "CUSTOMER_ID = ?, " + "PRICETYPE = ?, " + "GENERALDISCOUNTLIST_ID = ?, "
             + "PRIORITY = ?, " + "DATEACTIVE = ?, " + "DATEINACTIVE = ?, " + "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ?  "
             + "where DISCOUNTLISTPERCUSTOMER_ID = ? ";

      // The alias A must stay as it is, because TABLENAME_ID, DATEACTIVE, DATEINACTIVE and every
      // column that getDBColumnByPropertyName returns are prefixed with it.
      TABLENAME             = "DISCOUNTLISTPERCUSTOMER A";
      TABLENAME_ID          = "A.DISCOUNTLISTPERCUSTOMER_ID";
      // The "for update" clause locks the row while its last user and timestamp are read.
      LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from DISCOUNTLISTPERCUSTOMER where discountlistpercustomer_id = ? " + " for update";
      DATEACTIVE            = "A.DATEACTIVE";
      DATEINACTIVE          = "A.DATEINACTIVE";
   }

   /**
    * Precondición : El objeto no debe tener ID
    * Acciones : 1. Asigna el ID que siguiente y lo asigna al objeto
    * 2. Crea el registro en la base de datos
    */
   @Override
   public long create(PreparedStatement stmt, DiscountListPerCustomer obj, long sysUserID) throws Exception {
      DiscountListPerCustomer discountListPerCustomer = obj;
      long                    id                      = 0;

      // 1 - Obtiene el ID que deberá asignar al objeto y lo asigna
      id = getTableNextID(Transaction.getConnection(), "DISCOUNTLISTPERCUSTOMER");
      stmt.setLong(1, id);
      obj.setID(id);

      // 2 - Crea el registro en la base de datos
      stmt.setLong(1, discountListPerCustomer.getID());
      // The customer reference is dereferenced without a check, so a DiscountListPerCustomer with
      // no customer fails with a NullPointerException before anything is inserted.
      stmt.setLong(2, discountListPerCustomer.getCustomer().getID());
      stmt.setShort(3, discountListPerCustomer.getPriceType());
      // A missing general discount list is written as a NUMERIC NULL; loadInfo and getCollection
      // turn that NULL back into a null reference with wasNull.
      if (discountListPerCustomer.getGeneralDiscountList() == null) {
         stmt.setNull(4, java.sql.Types.NUMERIC);
      } else {
         stmt.setLong(4, discountListPerCustomer.getGeneralDiscountList().getID());
      }
      stmt.setShort(5, discountListPerCustomer.getPriority());
      stmt.setDate(6, discountListPerCustomer.getDateActive());
      stmt.setDate(7, discountListPerCustomer.getDateInactive());
      stmt.setLong(8, sysUserID);
      // The row timestamp comes from the server's clock when the statement is bound, not from the
      // object.
      stmt.setTimestamp(9, Timestamp.valueOf(LocalDateTime.now()));
      stmt.execute();

      return discountListPerCustomer.getID();
   }

   /**
    * Graba los datos del objeto seleccionado
    *
    * @param stmt PreparedStatement to execute the transaction
    * @param obj The transfer object with the data to store
    * @param sysUserID
    * @throws Exception If something goes wrong in the persistence layer
    */
   @Override
   public void store(PreparedStatement stmt, DiscountListPerCustomer obj, long sysUserID) throws Exception {
      DiscountListPerCustomer discountListPerCustomer = obj;
      // The counter follows the STORE column order; both branches of the general discount check
      // advance it by one, so the positions after it stay aligned.
      int                     i                       = 1;

      stmt.setLong(i++, discountListPerCustomer.getCustomer().getID());
      stmt.setShort(i++, discountListPerCustomer.getPriceType());
      if (discountListPerCustomer.getGeneralDiscountList() == null) {
         stmt.setNull(i++, java.sql.Types.NUMERIC);
      } else {
         stmt.setLong(i++, discountListPerCustomer.getGeneralDiscountList().getID());
      }
      stmt.setShort(i++, discountListPerCustomer.getPriority());
      stmt.setDate(i++, discountListPerCustomer.getDateActive());
      stmt.setDate(i++, discountListPerCustomer.getDateInactive());

      stmt.setLong(i++, sysUserID);
      stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));

      // ID
      stmt.setLong(i++, obj.getID());
      int rows;
      rows = stmt.executeUpdate();
      // No updated row means that no row has this ID. The method then throws an SQLException with
      // vendor code 1403 and an empty message, the same code that loadInfo uses for a missing row.
      if (rows == 0) {
         throw new SQLException("", "", 1403);
      }
   }

   /**
    * Carga los datos del objeto seleccionado
    *
    * @param stmt PreparedStatement to execute the transaction
    * @param obj The object to load ID and Number
    * @throws Exception If something goes wrong in the persistence layer
    */
   @Override
   public void loadInfo(PreparedStatement stmt, DiscountListPerCustomer obj) throws Exception {
      ResultSet rs = null;

      try {
         DiscountListPerCustomer discountListPerCustomer = obj;

         // Only the ID has to be set on the object beforehand; every other field is overwritten
         // from the row.
         stmt.setLong(1, discountListPerCustomer.getID());
         rs = stmt.executeQuery();

         if (rs.next()) {
            // The customer and the general discount list are created holding only their IDs;
            // loadDetails fills in the rest later.
            discountListPerCustomer.setCustomer(new Customer(rs.getLong(2)));
            discountListPerCustomer.setPriceType(rs.getShort(3));
            // getLong returns 0 for a NULL column, so wasNull is needed to tell a missing list
            // from an ID of 0.
            long discountID = rs.getLong(4);
            discountListPerCustomer.setGeneralDiscountList(rs.wasNull() ? null : new GeneralDiscountList(discountID));
            discountListPerCustomer.setPriority(rs.getShort(5));
            discountListPerCustomer.setDateActive(rs.getDate(6));
            discountListPerCustomer.setDateInactive(rs.getDate(7));
            discountListPerCustomer.setSystemUserID(rs.getLong(8));
            discountListPerCustomer.setTimestamp(rs.getTimestamp(9));
         } else {
            throw new SQLException("", "", 1403);
         }
      } finally {
         // Only the result set is closed here; the statement is passed in by the caller, and
         // closing it stays with the caller.
         DbUtils.close(rs);
      }
   }

   /**
    * Interrelated objects information stored in the object collection.
    * It assumes the <code>obj</code> object has been loaded from persistent
    * layer previussly.
    *
    * @param obj The persistence object
    */
   @Override
   public void loadDetails(DiscountListPerCustomer obj) throws ServerArchipelException {
      DiscountListPerCustomer discountListPerCustomer = obj;

      // The customer is always loaded, and the general discount list is loaded only when the row
      // had one. This relies on loadInfo having set both as ID-only objects.
      genericLoadInfo(discountListPerCustomer.getCustomer());
      if (discountListPerCustomer.getGeneralDiscountList() != null) {
         genericLoadInfo(discountListPerCustomer.getGeneralDiscountList());
      }

   }

   /**
    * Obtiene una lista con los DiscounsListsPerCustomer
    *
    * @param sc SelectionCriteria
    * @return List of DiscountListPerCustomer
    * @exception ServerArchipelException
    */
   @Override
   public List<DiscountListPerCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
      // This form never filters by date; it is the same as calling the two-argument form with
      // onlyActive set to false.
      return getCollection(sc, false);
   }
   
   public List<DiscountListPerCustomer> getCollection(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
      Connection          con                  = Transaction.getConnection();
      PreparedStatement   stmt                 = null;
      ResultSet           rs                   = null;
      List<DiscountListPerCustomer> resultArrayList = null;

      String              sqlStatement         = null;
      // The comma join with CUSTOMER adds customer number and name as columns 10 and 11, and the
      // loop copies these into the Customer object so that getCollection callers need no separate
      // customer load.
      final String        SELECT_PART          = "SELECT A.DISCOUNTLISTPERCUSTOMER_ID, " + "A.CUSTOMER_ID, " + "A.PRICETYPE, "
              + "A.GENERALDISCOUNTLIST_ID, " + "A.PRIORITY, " + "A.DATEACTIVE, " + "A.DATEINACTIVE, "
              + " A.SYSTEMUSER_ID, " + "A.TIMESTAMP, " + "C.CUSTOMERNUMBER, " + "C.NAME" + " FROM DISCOUNTLISTPERCUSTOMER A, CUSTOMER C ";

      final String        WHERE_PART           = " C.CUSTOMER_ID = A.CUSTOMER_ID ";
      // Rows are grouped by customer number, then ordered by priority and then by start of the
      // active range.
      final String        ORDER_BY_PART        = " ORDER BY C.CUSTOMERNUMBER, A.PRIORITY, A.DATEACTIVE ";
      try {

         sqlStatement = SELECT_PART;
         String whereCondition = WHERE_PART;
         // BETWEEN includes both ends, so a row dated 2 to 10 still counts as active on days 2 and
         // 10. This placeholder comes before the criteria placeholders in the SQL text, so it must
         // also be bound first.
         if (onlyActive) {
            whereCondition = whereCondition.concat(" AND ? between A.DATEACTIVE AND A.DATEINACTIVE ");            
         }
         // A null result from getSQLWhere is taken to mean there are no criteria; only then is the
         // extra AND left out and doBindVariables skipped.
         String sqlWhere = getSQLWhere(sc);
         if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat("WHERE " + whereCondition + " AND " + sqlWhere);
         } else {
            sqlStatement = sqlStatement.concat("WHERE " + whereCondition);
         }
         sqlStatement = sqlStatement.concat(ORDER_BY_PART);

         stmt = con.prepareStatement(sqlStatement);

         // Example: with onlyActive true and criteria holding one placeholder, the date goes to
         // position 1 and doBindVariables receives 2 as its starting index; with onlyActive false
         // it receives 1.
         int i = 1;
         if (onlyActive) {
            stmt.setDate(i++, Date.valueOf(LocalDate.now()));            
         }
         if (sqlWhere != null) {
            doBindVariables(i, stmt, sc);
         }

         rs = stmt.executeQuery();
         // The fetch size serves only as the starting capacity of the list; the list grows as rows
         // are added.
         resultArrayList = new ArrayList<>(rs.getFetchSize());

         while (rs.next()) {
            DiscountListPerCustomer cpd = new DiscountListPerCustomer(rs.getLong(1));
            Customer c = new Customer(rs.getLong(2));

            cpd.setPriceType(rs.getShort(3));
            long discountID = rs.getLong(4);
            cpd.setGeneralDiscountList(rs.wasNull() ? null : new GeneralDiscountList(discountID));
            cpd.setPriority(rs.getShort(5));
            cpd.setDateActive(rs.getDate(6));
            cpd.setDateInactive(rs.getDate(7));
            cpd.setSystemUserID(rs.getLong(8));
            cpd.setTimestamp(rs.getTimestamp(9));

            c.setNumber(rs.getLong(10));
            c.setName(rs.getString(11));
            cpd.setCustomer(c);

            // Each row that has a general discount list triggers one more genericLoadInfo call, so
            // a collection of n such rows costs n extra loads after the main query.
            if (cpd.getGeneralDiscountList() != null) {
               genericLoadInfo(cpd.getGeneralDiscountList());
            }

            resultArrayList.add(cpd);
         }

      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }

      return resultArrayList;
   }

   /**
    * Matching is exact and case-sensitive: "dateinactive" and "pricetype" are all lower case,
    * while "generalDiscountListID" is mixed case. Any other name, such as "dateactive", throws
    * IllegalArgumentException, and a null name throws NullPointerException.
    */
   public static String getDBColumnByPropertyName(String property) {
      if (property.equals("generalDiscountListID")) {
         return "A.GENERALDISCOUNTLIST_ID";
      }
      if (property.equals("dateinactive")) {
         return "A.DATEINACTIVE";
      }
      if (property.equals("customer")) {
         return "A.CUSTOMER_ID";
      }
      if (property.equals("pricetype")) {
         return "A.PRICETYPE";
      }
      if (property.equals("priority")) {
         return "A.PRIORITY";
      }
      throw new IllegalArgumentException("Wrong property : " + property);
   }

   @Override
   public String getDBColumnByProperty(String property) {
      // The "customer." prefix is 9 characters long, so "customer.name" passes "name" to the
      // customer mapping, while a plain "customer" falls through to the local mapping and returns
      // A.CUSTOMER_ID.
      if (property.startsWith("customer.")) {
         return PDCustomer.getDBColumnByPropertyName(property.substring(9));
      } else {
         return getDBColumnByPropertyName(property);
      }
   }

   /**
    * Price type 1 selects wash discounts, 2 rent discounts and 5 weight discounts, and zero or a
    * negative value selects all three in a single union query. A positive customerID limits the
    * rows to that customer; otherwise the rows are limited to active customers reachable through
    * the session user's group.
    */
   public List<DTOPriceRatification> getCustomerDiscountsForRatificationDialog(long customerID, int priceType) throws ServerArchipelException {
      Connection          con                  = Transaction.getConnection();
      PreparedStatement   stmt                 = null;
      ResultSet           rs                   = null;
      List<DTOPriceRatification> resultList    = Collections.emptyList();
      String              sqlStatement         = null;
      
      //Seleccionar la sentencia a ejecutar segun el tipo de precio
      if(priceType > 0) {
         switch(priceType) {
            case 1: {
               sqlStatement = getSQLStatementForWashPrice(customerID);
               break;
            }
            case 2: {
               sqlStatement = getSQLStatementForRentPrice(customerID);
               break;            
            }
            case 5: {
               sqlStatement = getSQLStatementForWeightPrice(customerID);
               break;
            }
         }
      } else { //Ejecutar todas en una sola request
         // Every fragment returns the same 17 columns in the same order, with the type literal
         // first, so they can be joined with UNION ALL and read by one shared loop.
         StringBuilder sb = new StringBuilder();
         sb.append("(").append(getSQLStatementForWashPrice(customerID)).append(")\r\n");
         sb.append("union all\r\n");
         sb.append("(").append(getSQLStatementForRentPrice(customerID)).append(")\r\n");
         sb.append("union all\r\n");            
         sb.append("(").append(getSQLStatementForWeightPrice(customerID)).append(")\r\n");
         
         sqlStatement = sb.toString();
      }
      
      try {

         stmt = con.prepareStatement(sqlStatement);

         int idx = 1;
         // The session's current language is bound into each description subselect, so
         // descriptions come back in the user's language.
         long languageID = getSession().getCurrentLanguage().getID();
         if(priceType > 0) {
            switch(priceType) {
               case 1: {
                  idx = mapParametersForWashPrice(stmt, idx, customerID, languageID);
                  break;
               }
               case 2: {
                  idx = mapParametersForRentPrice(stmt, idx, customerID, languageID);
                  break;            
               }
               case 5: {
                  idx = mapParametersForWeightPrice(stmt, idx, customerID, languageID);
                  break;
               }
            }
         } else { //Ejecutar todas en una sola request
            // Example, assuming each description subselect holds one placeholder as the binders
            // expect: with customerID 42 the wash part uses positions 1 to 5, rent 6 to 10 and
            // weight 11 to 13. With customerID 0 each part adds two group parameters, so the
            // positions run 1 to 7, 8 to 14 and 15 to 19.
            idx = mapParametersForWashPrice(stmt, idx, customerID, languageID);
            idx = mapParametersForRentPrice(stmt, idx, customerID, languageID);
            idx = mapParametersForWeightPrice(stmt, idx, customerID, languageID);
         }

         rs = stmt.executeQuery();
         resultList = new ArrayList<>();

         while (rs.next()) {
            
            // The index counter is reused for reading and reset to 1 for each row, so the reads
            // follow the 17-column select order.
            idx = 1;
            DTOPriceRatification gp = new DTOPriceRatification();
            // The price list type comes from the literal 1, 2 or 5 in the first column;
            // confirmRatification and deleteForRatification use it to choose the table.
            gp.setPriceListType(rs.getInt(idx++));
            gp.setID(rs.getLong(idx++));
            gp.setCustomerNumber(rs.getString(idx++));
            gp.setCustomerName(rs.getString(idx++));
            gp.setPrice(rs.getDouble(idx++));
            gp.setRatificationStartDate(rs.getDate(idx++));
            gp.setCreationUser(rs.getString(idx++));
            gp.setCreationTimestamp(rs.getTimestamp(idx++));
            gp.setSystemUser(rs.getString(idx++));
            gp.setTimestamp(rs.getTimestamp(idx++));
            gp.setProductCode(rs.getString(idx++));
            gp.setProductDescription(rs.getString(idx++));
            gp.setSizeCode(rs.getString(idx++));
            gp.setSizeDescription(rs.getString(idx++));
            gp.setFinishingMethodCode(rs.getString(idx++));
            gp.setFinishingMethodDescription(rs.getString(idx++));
            // Only the exact string "Y" counts as soil, so wash and rent rows, which select an
            // empty string there, are always read as false.
            gp.setSoil("Y".equals(rs.getString(idx++)));
            resultList.add(gp);
         }

      } catch (SQLException sqlex) {
         ExceptionHandlerServer.handle(sqlex);
         return resultList;
      } finally {
         DbUtils.close(rs, stmt);
      }
      return resultList;
   }
   
   /**
    * Only rows whose startdate equals the value bound from ABSDateUtils.getABSMaxDate are listed.
    * The three code columns come from correlated subselects on the per-customer product list, and
    * the soil column is an empty literal.
    */
   private String getSQLStatementForWashPrice(long customerID) {
      return  "select 1,\r\n" +
            "       cwd.customerwashdiscount_id,\r\n" +
            "       c.customernumber,\r\n" +
            "       c.name,\r\n" +
            "       cwd.discount,\r\n" +
            "       cwd.ratificationstartdate,\r\n" +
            "       (select su.username\r\n" +
            "          from systemuser su\r\n" +
            "         where su.systemuser_id = cwd.creationuser_id),\r\n" +
            "       cwd.creationtimestamp,\r\n" +
            "       (select su.username\r\n" +
            "          from systemuser su\r\n" +
            "         where su.systemuser_id = cwd.systemuser_id),\r\n" +
            "       cwd.timestamp,\r\n" +
            "       (select p.code from product p where p.product_id = plpc.product_id) p_code,\r\n" +
            getCFsDescriptionSubSelect("plpc.product_id", "product") + ",\r\n" + 
            "       (select sd.code\r\n" +
            "          from sizedefinition sd\r\n" +
            "         where sd.sizedefinition_id = plpc.sizedefinition_id) sd_code,\r\n" +
            getCFsDescriptionSubSelect("plpc.sizedefinition_id", "sizedefinition") + ",\r\n" + 
            "       (select fm.code\r\n" +
            "          from finishingmethod fm\r\n" +
            "         where fm.finishingmethod_id = plpc.finishingmethod_id) fm_code,\r\n" +
            getCFsDescriptionSubSelect("plpc.finishingmethod_id", "finishingmethod") + ",\r\n" + 
            "       '' soil\r\n" +
            "  from customerwashdiscount cwd, productlistpercustomer plpc, customer c\r\n" +
            " where cwd.productlistpercustomer_id = plpc.productlistpercustomer_id\r\n" +
            "   and plpc.customer_id = c.customer_id\r\n" +
            "   and cwd.startdate = ?\r\n" +
            getSQLWhereForRatification(customerID);
   }
   
   /**
    * Binding order follows the SQL text: three language IDs for the product, size and finishing
    * descriptions in the select list, then the startdate, then the customer filter.
    */
   private int mapParametersForWashPrice(PreparedStatement stmt, int idx, long customerID, long languageID) throws SQLException {
      //Parameters - product description
      stmt.setLong(idx++, languageID);
      //Parameters - sizedefinition description
      stmt.setLong(idx++, languageID);
      //Parameters - finishingmethod description
      stmt.setLong(idx++, languageID);
      //Parameters - startdate
      stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
      
      idx = mapParametersWhereForRatification(stmt, idx, customerID);
      
      return idx;
   }
   
   /**
    * This query has the same shape as the wash query but reads the rent discount table, tagged
    * with type literal 2.
    */
   private String getSQLStatementForRentPrice(long customerID) {
      return  "select 2,\r\n" +
            "       crd.customerrentdiscount_id,\r\n" +
            "       c.customernumber,\r\n" +
            "       c.name,\r\n" +
            "       crd.discount,\r\n" +
            "       crd.ratificationstartdate,\r\n" +
            "       (select su.username\r\n" +
            "          from systemuser su\r\n" +
            "         where su.systemuser_id = crd.creationuser_id),\r\n" +
            "       crd.creationtimestamp,\r\n" +
            "       (select su.username\r\n" +
            "          from systemuser su\r\n" +
            "         where su.systemuser_id = crd.systemuser_id),\r\n" +
            "       crd.timestamp,\r\n" +
            "       (select p.code from product p where p.product_id = plpc.product_id) p_code,\r\n" +
            getCFsDescriptionSubSelect("plpc.product_id", "product") + ",\r\n" + 
            "       (select sd.code\r\n" +
            "          from sizedefinition sd\r\n" +
            "         where sd.sizedefinition_id = plpc.sizedefinition_id) sd_code,\r\n" +
            getCFsDescriptionSubSelect("plpc.sizedefinition_id", "sizedefinition") + ",\r\n" + 
            "       (select fm.code\r\n" +
            "          from finishingmethod fm\r\n" +
            "         where fm.finishingmethod_id = plpc.finishingmethod_id) fm_code,\r\n" +
            getCFsDescriptionSubSelect("plpc.finishingmethod_id", "finishingmethod") + ",\r\n" + 
            "       '' soil\r\n" +
            "  from customerrentdiscount crd, productlistpercustomer plpc, customer c\r\n" +
            " where crd.productlistpercustomer_id = plpc.productlistpercustomer_id\r\n" +
            "   and plpc.customer_id = c.customer_id\r\n" +
            "   and crd.startdate = ?\r\n" +
            getSQLWhereForRatification(customerID);
   }
   
   private int mapParametersForRentPrice(PreparedStatement stmt, int idx, long customerID, long languageID) throws SQLException {
      //Parameters - product description
      stmt.setLong(idx++, languageID);
      //Parameters - sizedefinition description
      stmt.setLong(idx++, languageID);
      //Parameters - finishingmethod description
      stmt.setLong(idx++, languageID);
      //Parameters - startdate
      stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
      
      idx = mapParametersWhereForRatification(stmt, idx, customerID);
      
      return idx;
   }
   
   /**
    * Weight discounts link through weighing categories instead of products, so only one code and
    * description are real; the size and finishing columns are empty literals that keep the union
    * at 17 columns. The soil flag is read from the table itself.
    */
   private String getSQLStatementForWeightPrice(long customerID) {
      return  "select 5,\r\n" +
            "       cwgd.customerweightdiscount_id,\r\n" +
            "       c.customernumber,\r\n" +
            "       c.name,\r\n" +
            "       cwgd.discount,\r\n" +
            "       cwgd.ratificationstartdate,\r\n" +
            "       (select su.username\r\n" +
            "          from systemuser su\r\n" +
            "         where su.systemuser_id = cwgd.creationuser_id),\r\n" +
            "       cwgd.creationtimestamp,\r\n" +
            "       (select su.username\r\n" +
            "          from systemuser su\r\n" +
            "         where su.systemuser_id = cwgd.systemuser_id),\r\n" +
            "       cwgd.timestamp,\r\n" +
            "       (select w.code\r\n" +
            "          from weighingcategory w\r\n" +
            "         where w.weighingcategory_id = wcpc.weighingcategory_id) w_code,\r\n" +
            getCFsDescriptionSubSelect("wcpc.weighingcategory_id", "weighingcategory") + ",\r\n" + 
            "       '' sd_code,\r\n" +
            "       '' sd_desc,\r\n" +
            "       '' fm_code,\r\n" +
            "       '' fm_desc,\r\n" +
            "       cwgd.soil\r\n" +
            "  from customerweightdiscount cwgd, weighingcategpercustomer wcpc, customer c\r\n" +
            " where cwgd.weighingcategpercustomer_id = wcpc.weighingcategpercustomer_id\r\n" +
            "   and wcpc.customer_id = c.customer_id\r\n" +
            "   and cwgd.startdate = ?\r\n" +
            getSQLWhereForRatification(customerID);
   }
   
   /**
    * Only one language ID is bound here, because this query has one description subselect, unlike
    * the three in the wash and rent queries.
    */
   private int mapParametersForWeightPrice(PreparedStatement stmt, int idx, long customerID, long languageID) throws SQLException {
      //Parameters - category description
      stmt.setLong(idx++, languageID);
      //Parameters - startdate
      stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
      
      idx = mapParametersWhereForRatification(stmt, idx, customerID);
      
      return idx;
   }
   
   /**
    * A positive customerID adds a single placeholder. Otherwise three are added: the active flag,
    * and the user group twice. In that case a customer is included when its default business unit,
    * or a process or invoice business unit in its activities, belongs to that group.
    */
   private String getSQLWhereForRatification(long customerID) {
      StringBuilder sb = new StringBuilder();
      if(customerID > 0) {
         sb.append("   and c.customer_id = ?\r\n");
      } else {
         sb.append("   and c.active = ?\r\n");
         sb.append("   and (exists (select 1\r\n");
         sb.append("                  from businessunitsperusergroup buug\r\n");
         sb.append("                 where buug.businessunit_id = c.defaultbusinessunit_id\r\n");
         sb.append("                   and buug.usergroup_id = ?) \r\n");
         sb.append("        or exists\r\n");
         sb.append("        (select 1\r\n");
         sb.append("           from customeractivities ca, businessunitsperusergroup buug\r\n");
         sb.append("          where ca.customer_id = c.customer_id\r\n");
         sb.append("            and ((buug.businessunit_id = ca.processbusinessunit_id) or\r\n");
         sb.append("                (buug.businessunit_id = ca.invoicebusinessunit_id))\r\n");
         sb.append("            and buug.usergroup_id = ?))\r\n");
      }
      return sb.toString();
   }
   
   /**
    * This must use the same customerID > 0 test as getSQLWhereForRatification; if the two
    * disagree, the placeholder count and order no longer match the SQL.
    */
   private int mapParametersWhereForRatification(PreparedStatement stmt, int idx, long customerID) throws SQLException{
      if(customerID > 0) {
         stmt.setLong(idx++, customerID);
      } else {
         stmt.setString(idx++, "Y");
         stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
         stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
      }
      return idx;
   }
   
   /**
    * Each entry is ratified by copying its ratificationstartdate into startdate and recording who
    * ratified it and when. The table name changes with each entry, so a new statement is prepared
    * each time and the previous one is closed first. Processing stops at the first failing entry,
    * and the updates for earlier entries have already run on the shared transaction connection.
    */
   public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
      Connection        con          = Transaction.getConnection();
      PreparedStatement stmt         = null;
      String            tableName    = "";
      try {
         for (DTOPriceRatification gp : prices) {
            
            // An unknown price list type keeps the table name of the previous entry
            switch(gp.getPriceListType()){
               case 1: {
                  tableName = "WASH";
                  break;
               }
               case 2: {
                  tableName = "RENT";
                  break;            
               }
               case 5: {
                  tableName = "WEIGHT";
                  break;
               }
            }
            // Example: an entry of type 2 produces "update customerRENTdiscount gp ... where
            // gp.customerRENTdiscount_id = ?", with the name put both into the table name and into
            // the ID column name.
            String sqlStatement = "update customer" + tableName + "discount gp \r\n" +
                  "   set gp.startdate             = gp.ratificationstartdate,\r\n" +
                  "       gp.ratificationuser_id   = ?,\r\n" +
                  "       gp.ratificationtimestamp = ?,\r\n" +
                  "       gp.systemuser_id         = ?,\r\n" +
                  "       gp.timestamp             = ? \r\n" +
                  " where gp.customer" + tableName + "discount_id = ?\r\n";

            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The current system user is written both as the ratifying user and as the last
            // modifier; now() is called twice, so the two timestamps can differ slightly.
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, gp.getID());
            
            try{
               stmt.executeUpdate();
            } catch(SQLException e) {
               int sqlErrorCode = e.getErrorCode();
               // Unique constraint violation: overlapping discounts
               if(sqlErrorCode == 1 || sqlErrorCode == -1) {
                  // The database error is wrapped in a ServerArchipelException whose localized
                  // message names the price list type code and the ratification start date, so the
                  // user can find the overlapping entry.
                  String msg = getResourceBundle("PriceRatification_Res").getString("msgOverlappingDiscounts") + " " + 
                        PriceUpdates.getPriceListTypeCode(gp.getPriceListType(), getSession().getLocale()) + ", " + 
                        getResourceBundle("PriceRatification_Res").getString("msgRatificationStartDate") + " " + 
                        gp.getRatificationStartDate();
                  throw new ServerArchipelException(msg, e);
               } else {
                  // Any other database error is rethrown and reaches the outer catch, which passes
                  // it to ExceptionHandlerServer.
                  throw e;
               }
            }
         }
      } catch (SQLException e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         // Only the last statement is still open here; each earlier one was closed before the next
         // prepare.
         DbUtils.close(stmt);
      }
   }
   
   /**
    * Each entry is deleted by ID from the discount table chosen by its price list type, with a new
    * statement prepared per entry as in confirmRatification. Any exception stops the loop and goes
    * to ExceptionHandlerServer.handle, after the deletes for earlier entries have already run.
    */
   public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
      Connection        con          = Transaction.getConnection();
      PreparedStatement stmt         = null;
      String            tableName    = "";
      try {
         for (DTOPriceRatification gp : prices) {
            
            // An unknown price list type keeps the table name of the previous entry
            switch(gp.getPriceListType()){
               case 1: {
                  tableName = "WASH";
                  break;
               }
               case 2: {
                  tableName = "RENT";
                  break;            
               }
               case 5: {
                  tableName = "WEIGHT";
                  break;
               }
            }
            // Example: an entry of type 5 produces "delete from customerWEIGHTdiscount gp where
            // gp.customerWEIGHTdiscount_id = ?".
            String sqlStatement = "delete from customer" + tableName + "discount gp \r\n where gp.customer" + tableName + "discount_id = ?\r\n";

            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, gp.getID());
            stmt.executeUpdate();
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(stmt);
      }
   }

}
