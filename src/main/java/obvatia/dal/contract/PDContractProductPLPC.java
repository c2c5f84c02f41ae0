/*
 * Persists rows of CONTRACTPRODUCTPLPC, each pairing a CONTRACTPRODUCT_ID with a
 * PRODUCTLISTPERCUSTOMER_ID. It also runs the lookups and bulk deletes built around those pairs.
 * The constructor hands the insert, update, delete, single-row select and locking select texts to
 * inherited statement fields, and create, store and loadInfo bind and read those statements by
 * position. The other public methods each prepare their own SQL on the connection from
 * Transaction.getConnection and bind today's date wherever the SQL compares against it. They pass
 * caught exceptions to ExceptionHandlerServer.handle and close their statement and result set
 * through DbUtils.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductPLPC;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractProductPLPC;
import obvatia.dto.contract.DTOPLPCForLinkingToContract;
import obvatia.dto.contract.DTOProductListPerCustomer;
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

/**
 * Repository for the link table; an entity's identity is the pair of its own ID and the ID of its
 * ProductListPerCustomer.
 */
@Repository
public class PDContractProductPLPC extends PersistenceDelegate<ContractProductPLPC>
{
  /**
   * Fills the inherited SQL fields once per instance. Each text fixes the placeholder order that
   * the matching bind method below must follow.
   */
  public PDContractProductPLPC()
  {
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
    // The locking select filters on CONTRACTPRODUCT_ID alone, so it locks every PLPC link of that
    // contract product.
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  /**
   * Reads every link row that matches the criteria, building each entity from the four columns in
   * the order getSQLSelectAll lists them.
   */
  @Override
  public List<ContractProductPLPC> getCollection(SelectionCriteria sc)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<ContractProductPLPC> al = null;
    try
    {
      String sqlStatement = getSQLSelectAll();
      String sqlWhere = getSQLWhere(sc);
      // getSQLSelectAll ends in "where 0=0", so criteria can always be appended with AND. Binding
      // only happens when a where fragment was produced.
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      stmt = con.prepareStatement( sqlStatement );
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      // The fetch size only sets the initial list capacity; the list still grows to hold every
      // row.
      al = new ArrayList<>( rs.getFetchSize() );
      while (rs.next())
      {
        int index = 1;
        // The ProductListPerCustomer is created from its ID alone; no other PLPC data is loaded
        // here.
        ContractProductPLPC contractproductplpc= new ContractProductPLPC(rs.getLong(index++));
        contractproductplpc.setPlpc(new ProductListPerCustomer(rs.getLong(index++)));
        contractproductplpc.setSystemUserID( rs.getLong(index++) );
        contractproductplpc.setTimestamp( rs.getTimestamp(index++) );
        al.add( contractproductplpc );
      }
    } catch (Exception e)
    { ExceptionHandlerServer.handle( e ); }
    finally
    { DbUtils.close(rs, stmt); }
    return al;
  }

  /**
   * Refreshes the audit fields of one link from the single-row select, keyed by both IDs.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, ContractProductPLPC contractproductplpc )
      throws SQLException
  {
    int index = 1;
    ResultSet rs = null;
    try
    {
      // The index is not reset after binding, so the reads below take columns 3 and 4. In the LOAD
      // select these are SYSTEMUSER_ID and TIMESTAMP.
      stmt.setLong(index++, contractproductplpc.getID());
      stmt.setLong(index++, contractproductplpc.getPlpc().getID());
      rs = stmt.executeQuery();
      if ( rs.next() )
      {
        contractproductplpc.setSystemUserID( rs.getLong(index++) );
        contractproductplpc.setTimestamp( rs.getTimestamp(index++) );
      }
      else
        throw new SQLException("","",1403);
    }
    finally
    { DbUtils.close(rs); }
  }

  /**
   * Shared body of create and store. It writes the given system user and the current time as the
   * row's audit values, then returns the entity's own ID.
   */
  private long createOrStore(PreparedStatement stmt, ContractProductPLPC contractproductplpc, long sysUserID, boolean createOperation) throws SQLException
  {
    long id = 0L;
    int index = 1;
    // the update statement binds the keys only after the changed columns
    if (createOperation)
    {
      // Insert order: 1 contract product ID, 2 PLPC ID, 3 user, 4 timestamp. On update the keys
      // move to 3 and 4, after user and timestamp.
      stmt.setLong(index++, contractproductplpc.getID());
      stmt.setLong(index++, contractproductplpc.getPlpc().getID());
    }
    stmt.setLong(index++, sysUserID);
    // The timestamp always comes from the server clock at the moment of the call, not from the
    // entity.
    stmt.setTimestamp(index++, Timestamp.valueOf( LocalDateTime.now() ));
    if (!createOperation)
    {
      stmt.setLong(index++, contractproductplpc.getID());
      stmt.setLong(index++, contractproductplpc.getPlpc().getID());
    }
    int rows = stmt.executeUpdate();
    // Only an update with zero affected rows fails. An insert that affects no rows is not checked
    // here.
    if ( (!createOperation) && (rows==0) )
      throw new SQLException("","",1403);
    return contractproductplpc.getID();
  }

  /**
   * Inserts the link with its existing IDs and returns the contract product ID.
   */
  @Override
  public long create(PreparedStatement stmt, ContractProductPLPC contractproductplpc,
      long sysUserID) throws SQLException
  {
    return createOrStore(stmt, contractproductplpc, sysUserID,true);
  }

  /**
   * Rewrites only the audit columns of the link, keyed by both IDs. It throws vendor code 1403 if
   * no such row exists.
   */
  @Override
  public void store(PreparedStatement stmt, ContractProductPLPC contractproductplpc,
      long sysUserID) throws SQLException
  {
    createOrStore(stmt, contractproductplpc, sysUserID,false); 
  }

  /**
   * The trailing "0=0" condition is always true and exists only so getCollection can append "AND"
   * clauses.
   */
  private static String getSQLSelectAll()
  {
    return
      " select CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP " +
      " from CONTRACTPRODUCTPLPC " +
      " where 0=0";
  }

  private static String getSQLSelectOneRecord()
  {
    return
      " select CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP " +
      " from CONTRACTPRODUCTPLPC " +
      " where CONTRACTPRODUCT_ID = ? " +
      "   and PRODUCTLISTPERCUSTOMER_ID = ? ";
  }

  /**
   * The values list comes from getParams with a count of 4. This matches the four columns and the
   * four values bound on create.
   */
  private static String getSQLInsert()
  {
    return
      " insert into CONTRACTPRODUCTPLPC " +
      " (CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP ) " +
      " values ( " + PersistenceDelegate.getParams( 4 ) + " )";
  }

  private static String getSQLUpdate()
  {
    return
      " update CONTRACTPRODUCTPLPC " +
      " set  SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
      " where CONTRACTPRODUCT_ID = ? "+
      "   and PRODUCTLISTPERCUSTOMER_ID = ? ";
  }

  /**
   * Matches on CONTRACTPRODUCT_ID alone, so it removes every PLPC link of that contract product.
   */
  private static String getSQLDelete()
  {
    return
      " delete from CONTRACTPRODUCTPLPC " +
      "where CONTRACTPRODUCT_ID = ? ";
  }

  private static String getLockAndGetUpdateInfo()
  {
    return
      " select SYSTEMUSER_ID, TIMESTAMP " +
      " from CONTRACTPRODUCTPLPC " +
      " where CONTRACTPRODUCT_ID = ? " +
      " for update ";
  }
  
  /**
   * Lists the PLPC rows of customers linked to the contract that have no link to any contract
   * product of that contract, with codes and language-dependent descriptions. Only PLPCs with
   * DATEINACTIVE not before today and contract customers with ENDDATE not before today are
   * included, so a row ending today still appears.
   */
  public List<DTOContractProductPLPC> getNonContractProducts(long contractID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<DTOContractProductPLPC> result = null;
    try
    {
      // The first three placeholders are the language ids taken by the three
      // getCFsDescriptionSubSelect fragments, which is why the inline comments number the later
      // parameters from 4. The contract code subselect returns the lowest code when a PLPC is
      // linked to several contracts.
      String sqlStatement = "select C.CUSTOMERNUMBER, "+
                            "       C.NAME, "+
                            "       (select min(CONTR.CODE) "+
                            "          from CONTRACT CONTR "+
                            "          join CONTRACTPRODUCT CP "+
                            "            on CP.CONTRACT_ID = CONTR.CONTRACT_ID "+
                            "          join CONTRACTPRODUCTPLPC CCPLPC "+
                            "            on CP.CONTRACTPRODUCT_ID = CCPLPC.CONTRACTPRODUCT_ID "+
                            "                  where CCPLPC.PRODUCTLISTPERCUSTOMER_ID = "+
                            "               PLPC.PRODUCTLISTPERCUSTOMER_ID) CONTRACT_CODE, "+
                            "       (select P.CODE from PRODUCT P where P.PRODUCT_ID = PLPC.PRODUCT_ID), "+
                            getCFsDescriptionSubSelect("PLPC.PRODUCT_ID","PRODUCT")+","+ 
                            "       (select S.CODE "+
                            "          from SIZEDEFINITION S "+
                            "         where S.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID), "+
                            getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID","SIZEDEFINITION")+","+ 
                            "       (select FM.CODE "+
                            "          from FINISHINGMETHOD FM "+
                            "         where FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID), "+
                            getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID","FINISHINGMETHOD")+","+ 
                            "       PLPC.DATEACTIVE, "+
                            "       PLPC.DATEINACTIVE, "+
                            "       PLPC.SYSTEMUSER_ID, "+
                            "       PLPC.TIMESTAMP "+
                            "  from CONTRACTCUSTOMER CC "+
                            "  join PRODUCTLISTPERCUSTOMER PLPC "+
                            "    on CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID "+
                            "  join CUSTOMER C "+ 
                            "    on C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID "+ 
                            " where CC.CONTRACT_ID = ? "+ //Param 4
                            "   and PLPC.DATEINACTIVE >= ? "+ //Param 5
			    "   and CC.ENDDATE >= ? "+ //Param 6
                            "   and not exists  "+
                            "       (select 1 "+
                            "          from CONTRACTPRODUCTPLPC PLPC1 "+
                            "          join CONTRACTPRODUCT CP "+
                            "            on CP.CONTRACTPRODUCT_ID = PLPC1.CONTRACTPRODUCT_ID "+
                            "         where PLPC1.PRODUCTLISTPERCUSTOMER_ID =  "+
                            "               PLPC.PRODUCTLISTPERCUSTOMER_ID "+
                            "           and CP.CONTRACT_ID = ?) "; //Param 7

      stmt = con.prepareStatement( sqlStatement );
      // The current session's language is bound three times, once for each description subselect
      // in the select list.
      long languageID = getSession().getCurrentLanguage().getID();
      int index=1;
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      // The contract ID is bound twice: once for CC.CONTRACT_ID and once inside the not-exists
      // check.
      stmt.setLong(index++, contractID);
      // Both date placeholders get today's date, for the PLPC end and the contract-customer end.
      // Both use ">=", so a row ending today still passes.
      stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
    stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
      stmt.setLong(index++, contractID);
      rs = stmt.executeQuery();
      result = new ArrayList<>();
      while (rs.next())
      {
        index=1;
        DTOContractProductPLPC dto = new DTOContractProductPLPC();
        // Reads the thirteen select columns in query order; the contract code may be null or come
        // from another contract.
        dto.setCustomerNumber(rs.getLong(index++));
        dto.setCustomerName(rs.getString(index++));
        dto.setContractCode(rs.getString(index++));;
        dto.setProductCode(rs.getString(index++));;
        dto.setProductDescription(rs.getString(index++));;
        dto.setSizeCode(rs.getString(index++));;
        dto.setSizeDescription(rs.getString(index++));;
        dto.setFmCode(rs.getString(index++));;
        dto.setFmDescription(rs.getString(index++));;
        dto.setPlpcStartDate(rs.getDate(index++));;
        dto.setPlpcEndDate(rs.getDate(index++));
        dto.setSystemUserID(rs.getLong(index++));
        dto.setTimestamp(rs.getTimestamp(index++));
        result.add(dto);
      }
    }
    catch (Exception e){
      ExceptionHandlerServer.handle( e );
    }
    finally{ 
      DbUtils.close(rs, stmt);
    }
    return result;
  }
  
  /**
   * Returns every PLPC of the customer, whatever its dates, that is not linked to any contract
   * product of the given contract. Only the IDs of the PLPC, product, size definition and
   * finishing method are filled.
   */
  public List<DTOProductListPerCustomer> getPLPCNotLinkedToContract(long customerID, long contractID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<DTOProductListPerCustomer> al = null;
    try
    {
      String sqlStatement ="select PLPC.PRODUCTLISTPERCUSTOMER_ID, "+
                           "       PLPC.PRODUCT_ID, "+
                           "       PLPC.SIZEDEFINITION_ID, "+
                           "       PLPC.FINISHINGMETHOD_ID "+
      		           "  from PRODUCTLISTPERCUSTOMER PLPC "+
      		           " where PLPC.CUSTOMER_ID = ? "+
      		           "   and not exists (select 1 "+
                           "                      from CONTRACTPRODUCTPLPC CPL "+
		           "                     join CONTRACTPRODUCT cp on cp.CONTRACTPRODUCT_ID = cpl.CONTRACTPRODUCT_ID and cp.CONTRACT_ID = ? "+
		           "                    where CPL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID)";
      stmt = con.prepareStatement( sqlStatement );
      int index=1;
      stmt.setLong(index++, customerID);
      // Bound second because its placeholder sits inside the not-exists join, after the customer
      // filter.
      stmt.setLong(index++, contractID);
      rs = stmt.executeQuery();
      al = new ArrayList<>( rs.getFetchSize() );
      while (rs.next())
      {
        index=1;
        DTOProductListPerCustomer plpc = new DTOProductListPerCustomer(rs.getLong(index++));
        plpc.setProductID(rs.getLong(index++));
        plpc.setSizeDefinitionID(rs.getLong(index++));
        // The last column is read without advancing the index.
        plpc.setFinishingMethodID(rs.getLong(index));
        al.add( plpc );
      }
    }
    catch (SQLException sqle)
    { ExceptionHandlerServer.handle( sqle ); }
    finally
    { DbUtils.close(rs, stmt); }
    return al;
  }
  
   /**
    * Finds the single best PLPC of the same customer, product, size and finishing method to link
    * to the contract. Rows tagged 1 are active today with the same billing method as plpc. Rows
    * tagged 2 start in the future, provided the contract has no released, unexpired contract
    * product with the same product, size, finishing method and billing method. Returns null when
    * neither branch yields a row.
    */
   public DTOPLPCForLinkingToContract getActiveOrFuturePLPCForLinkingToContract(ProductListPerCustomer plpc, long contractID, boolean brandRestriction) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    DTOPLPCForLinkingToContract result = null;
    // One date is captured before the query so every comparison and the future check use the same
    // day.
    java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
    try
    {
          
      // The contract filter sits in the CONTRACTCUSTOMER join rather than the where clause. A PLPC
      // linked elsewhere still appears, and CPL.CONTRACTPRODUCT_ID can then belong to another
      // contract while CC.ENDDATE stays null. A PLPC with several links yields several rows.
      String sqlStatement="select " + 
                "  PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" + 
                "  PLPC.DATEACTIVE,\n" + 
                "  CPL.CONTRACTPRODUCT_ID,\n" + 
                "  CC.ENDDATE,\n" + 
                "  1\n" + 
                "from\n" + 
                "  PRODUCTLISTPERCUSTOMER PLPC "+ 
                "  left join CONTRACTPRODUCTPLPC CPL\n" + 
                "    on PLPC.PRODUCTLISTPERCUSTOMER_ID = CPL.PRODUCTLISTPERCUSTOMER_ID\n" + 
                "  left join CONTRACTPRODUCT CP\n" + 
                "    on CPL.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
                "  left join CONTRACTCUSTOMER CC\n" + 
                "    on CC.CONTRACT_ID = CP.CONTRACT_ID \n" + 
                "   and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" + 
                "   and CC.CONTRACT_ID = ?\n" + 
                " where PLPC.CUSTOMER_ID = ? \n" + 
                "   and PLPC.PRODUCT_ID = ? \n" + 
                "   and PLPC.SIZEDEFINITION_ID = ? \n" + 
                "   and PLPC.FINISHINGMETHOD_ID = ?\n" + 
                "   and PLPC.DATEACTIVE <= ? \n" + 
                "   and PLPC.DATEINACTIVE > ? \n" +
                "   and PLPC.BILLINGMETHOD = ?\n" +
                "union all\n" + 
                "select " + 
                "  PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" + 
                "  PLPC.DATEACTIVE,\n" + 
                "  CPL.CONTRACTPRODUCT_ID,\n" + 
                "  CC.ENDDATE,\n" + 
                "  2\n" + 
                "from\n" + 
                "  PRODUCTLISTPERCUSTOMER PLPC\n" + 
                "  left join CONTRACTPRODUCTPLPC CPL\n" + 
                "    on PLPC.PRODUCTLISTPERCUSTOMER_ID = CPL.PRODUCTLISTPERCUSTOMER_ID\n" + 
                "  left join CONTRACTPRODUCT CP\n" + 
                "    on CPL.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"+                    
                (!brandRestriction ? " ":"  left join CONTRACTPRODUCTMISCELLANEOUS CPM\n" + 
                "    on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n")+
                "  left join CONTRACTCUSTOMER CC\n" + 
                "    on CC.CONTRACT_ID = CP.CONTRACT_ID \n" + 
                "   and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" + 
                "   and CC.CONTRACT_ID = ?\n" + 
                " where PLPC.CUSTOMER_ID = ? \n" + 
                "   and PLPC.PRODUCT_ID = ? \n" + 
                "   and PLPC.SIZEDEFINITION_ID = ? \n" + 
                "   and PLPC.FINISHINGMETHOD_ID = ?\n" + 
                "   and PLPC.DATEACTIVE >?\n" + 
                "   and PLPC.DATEINACTIVE >?\n" +
                "and not exists\n" + 
                " (select 1\n" + 
                "          from CONTRACTPRODUCT CP\n" + 
                "          join CONTRACTPRODUCTBILLING CPB\n" + 
                "            on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID\n" + 
                "         where CP.CONTRACT_ID = ?\n" + 
                "           and CP.PRODUCT_ID = ?\n" + 
                "           and CP.SIZEDEFINITION_ID = ?\n" + 
                "           and CP.FINISHINGMETHOD_ID = ?\n" + 
                "           and CPB.BILLINGMETHOD = PLPC.BILLINGMETHOD\n" + 
                "           and CP.ENDDATE >=?\n" + 
                "           and CP.RELEASED = 'Y'\n"+
                (!brandRestriction ?")": " and (CPM.BRANDLESS = 'Y' or exists\n" + 
                "        (select 1\n" +                                                               
                "           from CONTRACTPRODUCTBRAND CPBRAND\n" + 
                "           join CONTRACTCUSTOMERBRAND CCBRAND\n" + 
                "             on CPBRAND.CONTRACTBRAND_ID = CCBRAND.CONTRACTBRAND_ID\n" + 
                "          where CPBRAND.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
                "            and CCBRAND.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID)))")+               
                " order by 5 asc, 2 desc\n";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // Twenty placeholders in all: eight for the active branch, seven for the future branch and
      // five for its not-exists check, in SQL text order.
      stmt.setLong(index++, contractID);
      stmt.setLong(index++, plpc.getCustomer().getID());
      stmt.setLong(index++, plpc.getProduct().getID());
      stmt.setLong(index++, plpc.getSizeDefinition().getID());
      stmt.setLong(index++, plpc.getFinishingMethod().getID());
      stmt.setDate(index++, currentDate);
      stmt.setDate(index++, currentDate);
      // Only the active branch filters on plpc's billing method. The future branch compares
      // billing methods only inside the not-exists check.
      stmt.setInt(index++, plpc.getBillingMethod());
      //part 2
      stmt.setLong(index++, contractID);
      stmt.setLong(index++, plpc.getCustomer().getID());
      stmt.setLong(index++, plpc.getProduct().getID());
      stmt.setLong(index++, plpc.getSizeDefinition().getID());
      stmt.setLong(index++, plpc.getFinishingMethod().getID());
      stmt.setDate(index++, currentDate);    
      stmt.setDate(index++, currentDate);
      //not exists
      stmt.setLong(index++, contractID);
      stmt.setLong(index++, plpc.getProduct().getID());
      stmt.setLong(index++, plpc.getSizeDefinition().getID());
      stmt.setLong(index++, plpc.getFinishingMethod().getID());
      stmt.setDate(index, currentDate);
      
      rs = stmt.executeQuery();
      // Only the first row after ordering is used; any further rows are ignored.
      if (rs.next())
      {
        index=1;
        result = new DTOPLPCForLinkingToContract(rs.getLong(index++));
        Date dateActive = rs.getDate(index++);
        // True only for a DATEACTIVE after today, which in practice means rows from the future
        // branch.
        result.setFuturePlpc(dateActive.compareTo(currentDate)> 0);
        long contractProductID = rs.getLong(index++);
        // A null CONTRACTPRODUCT_ID means the PLPC has no link at all. In that case the contract
        // product ID and end date are left unset.
        if (!rs.wasNull())
        {
          result.setContractProductID(contractProductID);
          result.setContractCustomerEndDate(rs.getDate(index));
        }
      }
    }
    catch (SQLException sqle)
    { ExceptionHandlerServer.handle( sqle ); }
    finally
    { DbUtils.close(rs, stmt); }
    return result;
  }
  
  /**
   * Returns the IDs of PLPCs linked to the contract product whose customers belong, through a
   * contract-customer row, to the given QM group. Both the customer and the PLPC must have
   * DATEINACTIVE after today. There is no distinct, so each matching join combination yields its
   * own entry. The list is empty rather than null when nothing matches.
   */
  public List<Long> getPLPCIDForContractProductAndQMGroup(long contractproductID, long qmgID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Long> result = new ArrayList<>();
    try
    {
      String sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID " + 
				"  from CONTRACTPRODUCTPLPC     CPLPC, " + 
				"       CUSTOMER                C, " + 
				"       CONTRACTCUSTOMER        CC, " + 
				"       PRODUCTLISTPERCUSTOMER  PLPC, " + 
				"       CONTRACTCUSTOMERQMGROUP CCQM " + 
				" where CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID " + 
				"   and CCQM.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " + 
				"   and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " + 
				"   and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID " + 
				"   and C.DATEINACTIVE > ? " + 
				"   and PLPC.DATEINACTIVE > ? " + 
				"   and CCQM.CONTRACTQMGROUP_ID = ? " + 
				"   and CPLPC.CONTRACTPRODUCT_ID = ?";
      stmt = con.prepareStatement( sqlStatement );
      java.sql.Date crtDate = java.sql.Date.valueOf(LocalDate.now());
      int i = 1;
      // Placeholders 1 and 2 are today's date, for C.DATEINACTIVE and PLPC.DATEINACTIVE; 3 is the
      // QM group and 4 the contract product.
      stmt.setDate(i++, crtDate);
      stmt.setDate(i++, crtDate);
      stmt.setLong(i++, qmgID);
      stmt.setLong(i, contractproductID);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        result.add(rs.getLong(1));
      }
    }
    catch (SQLException sqle)
    { ExceptionHandlerServer.handle( sqle ); }
    finally
    { DbUtils.close(rs, stmt); }
    return result;
  }
  
   /**
    * Deletes every link between a contract product of the contract and a PLPC of the customer,
    * whatever their dates.
    */
   public void remove(long contractID, long customerID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
             
      String sqlStatement = "delete from CONTRACTPRODUCTPLPC \n";
      sqlStatement += getSqlStmtForRemovingContractProductPLPC();
      stmt = con.prepareStatement( sqlStatement );
      // The shared where fragment expects the contract ID first and the customer ID second.
      stmt.setLong(1, contractID);
      stmt.setLong(2, customerID);
           
      stmt.executeUpdate();
    }
    catch (Exception e){
      ExceptionHandlerServer.handle( e );
    }
    finally{
      DbUtils.close(stmt);
    }
  }
   
   /**
    * Deletes the links of one PLPC when its customer has a contract-customer row that ended before
    * today. The exists check looks at any contract-customer row of that customer, not only the
    * contract the link belongs to.
    */
   public void removeExpiredContractProduct(long plpcID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
     
      String sqlStatement = "delete from CONTRACTPRODUCTPLPC CPPLPC \n"
                            + "where CPPLPC.PRODUCTLISTPERCUSTOMER_ID = ? \r\n" + 
                              "   and exists (select CC.CONTRACTCUSTOMER_ID\r\n" + 
                              "                 from CONTRACTCUSTOMER CC\r\n" + 
                              "                 join PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
                              "                   on PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\r\n" + 
                              "                where PLPC.PRODUCTLISTPERCUSTOMER_ID = CPPLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
			      "                  and CC.ENDDATE < ?)";      
      
      stmt = con.prepareStatement( sqlStatement );
      stmt.setLong(1, plpcID);
      stmt.setDate(2, java.sql.Date.valueOf(LocalDate.now()));
           
      stmt.executeUpdate();
    }
    catch (Exception e){
      ExceptionHandlerServer.handle( e );
    }
    finally{
      DbUtils.close(stmt);
    }
  }  
   
   /**
    * Returns true when no link remains between the contract's contract products and the customer's
    * PLPCs. It uses the same where fragment as remove, so it is true right after remove succeeds.
    */
   public boolean isContractCustomerEndedAndContractProductDeleted(long contractID, long customerID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = "select 1 from CONTRACTPRODUCTPLPC \n";
      sqlStatement += getSqlStmtForRemovingContractProductPLPC();
      stmt = con.prepareStatement( sqlStatement );
      stmt.setLong(1, contractID);
      stmt.setLong(2, customerID);
      rs = stmt.executeQuery();
      if (rs.next())
        return false;
      return true;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle( e );
      // After a failure the method reports true, the same answer as when no link exists.
      return true;
    }
    finally
    { DbUtils.close(rs, stmt); }
  }
   
  /**
   * Where fragment shared by remove and isContractCustomerEndedAndContractProductDeleted. It
   * starts with "where", so it goes right after the table name. It has exactly two placeholders: 1
   * the contract ID and 2 the customer ID.
   */
  private String getSqlStmtForRemovingContractProductPLPC()
  {
    return " where CONTRACTPRODUCT_ID in\n" + 
                          "       (select CONTRACTPRODUCT_ID\n" + 
                          "          from CONTRACTPRODUCT\n" + 
                          "         where CONTRACT_ID = ?)\n" + 
                          "   and PRODUCTLISTPERCUSTOMER_ID in\n" + 
                          "       (select PRODUCTLISTPERCUSTOMER_ID\n" + 
                          "          from PRODUCTLISTPERCUSTOMER\n" + 
                          "         where CUSTOMER_ID = ?)";
  }

}
