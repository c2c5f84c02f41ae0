/*
 * Loads general price lists for a listing view and returns them as DTOs, or a single count for a
 * count selection. dynamicGetCollection turns the visible-column string into flags and result-set
 * positions, then calls createAndExecuteStatement, which builds the SQL, binds its parameters and
 * runs it. The row loop reads the fixed select list in order, and uses the aggregated contract
 * columns to choose between one contract, a "multiple" label or none. The connection, statement
 * and result set live in fields that both methods use, so they belong to whichever call is in
 * progress.
 */
package obvatia.dal.price;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Currency;
import obvatia.bl.price.GeneralPriceList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.price.DTOGeneralPriceListAssembler;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GeneralPDPriceListHelper {

    public GeneralPDPriceListHelper() {
    }

    /**
     * Sets each SHOWCOLUMN flag from a comma-separated list of column numbers: flag N is true when
     * the text, with a comma appended, contains "N,", and an empty input turns every flag on.
     * Example: "3,5" becomes "3,5," so SHOWCOLUMN3 and SHOWCOLUMN5 are true; a null input becomes
     * "null," and leaves every flag false.
     */
    private void extractVisibilityOfColumns(String visibleColumns) {
        // The appended comma lets the last number match "N," like the others and turns an empty
        // input into exactly ",".
        visibleColumns = visibleColumns + ",";

        SHOWCOLUMN0 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("0,") >= 0);
        SHOWCOLUMN1 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("1,") >= 0);
        SHOWCOLUMN2 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("2,") >= 0);
        SHOWCOLUMN3 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("3,") >= 0);
        SHOWCOLUMN4 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("4,") >= 0);
        SHOWCOLUMN5 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("5,") >= 0);
        SHOWCOLUMN6 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("6,") >= 0);
        SHOWCOLUMN7 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("7,") >= 0);
        SHOWCOLUMN8 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("8,") >= 0);
        SHOWCOLUMN9 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("9,") >= 0);
        SHOWCOLUMN10 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("10,") >= 0);
        SHOWCOLUMN11 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("11,") >= 0);
        SHOWCOLUMN12 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("12,") >= 0);
        SHOWCOLUMN13 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("13,") >= 0);
        SHOWCOLUMN14 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("14,") >= 0);
        SHOWCOLUMN15 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("15,") >= 0);
        SHOWCOLUMN16 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("16,") >= 0);
        SHOWCOLUMN17 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("17,") >= 0);
        SHOWCOLUMN18 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("18,") >= 0);
        SHOWCOLUMN19 = ",".equals((visibleColumns)) || ((visibleColumns).indexOf("19,") >= 0);
    }

    /**
     * Visibility flags for columns 0 to 19; every call to extractVisibilityOfColumns overwrites
     * all twenty, and setUpNeededColumns reads them.
     */
    private boolean SHOWCOLUMN0 = false,
            SHOWCOLUMN1 = false, SHOWCOLUMN2 = false,
            SHOWCOLUMN3 = false, SHOWCOLUMN4 = false,
            SHOWCOLUMN5 = false, SHOWCOLUMN6 = false,
            SHOWCOLUMN7 = false, SHOWCOLUMN8 = false,
            SHOWCOLUMN9 = false, SHOWCOLUMN10 = false,
            SHOWCOLUMN11 = false, SHOWCOLUMN12 = false,
            SHOWCOLUMN13 = false, SHOWCOLUMN14 = false,
            SHOWCOLUMN15 = false, SHOWCOLUMN16 = false,
            SHOWCOLUMN17 = false, SHOWCOLUMN18 = false,
            SHOWCOLUMN19 = false;

    /**
     * 1-based result-set positions, -1 meaning not selected; setUpNeededColumns assigns them and
     * getNeededColumnNames emits a select fragment for each one that is not -1.
     */
    private int A_PRICELIST_ID = -1, A_CODE = -1, A_DESCRIPTION = -1,
            A_CURRENCYCODE = -1, A_AUTOMPRICEUPDATE = -1, A_ACTIVE = -1,
            A_PRICEIDXCODE = -1, A_ISGENERAL = -1, A_SYSTEMUSER_ID = -1,
            A_TIMESTAMP = -1, A_CHAIN_ID = -1, A_CHAIN_CODE = -1, A_PRICEUPDATELOCKDATE = -1,
            A_CONTRACTPRICELIST_ID = -1, A_CONTRACT_ID = -1, A_CONTRACTCODE = -1,A_CONTRACTDESC = -1,
            A_AGREED = -1, A_STARTDATE = -1, A_ONLYMAINTAINEDBY= -1, A_ONLYMAINTAINEDBYDESC= -1,
            A_AUTHORIZEDBY = -1, A_AUTHORIZEDBYDESC = -1, A_DEFAULTPRICELIST = -1;


    /**
     * Set by createAndExecuteStatement and closed in the finally block of dynamicGetCollection.
     */
    PreparedStatement stmt = null;
    ResultSet rs = null;

    /**
     * Taken from Transaction at the start of each dynamicGetCollection call; nothing in this class
     * closes it.
     */
    Connection con = null;

    /**
     * visibleColumns only sets the flags and positions; the rows are read by a running position in
     * the fixed order of the select list in createAndExecuteStatement, so both must change
     * together.
     */
    public List dynamicGetCollection(String visibleColumns, SelectionCriteria sc, PDGeneralPriceList pdGeneralPriceList) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("GeneralPriceList_Res");

        con = Transaction.getConnection();

        // Stays null until the query has run, so null is returned if handle returns after a
        // failure inside createAndExecuteStatement.
        List al = null;

        extractVisibilityOfColumns(visibleColumns);
        setUpNeededColumns();
        try {

            rs = createAndExecuteStatement(pdGeneralPriceList, sc);


            // The fetch size is a driver hint, not a row count, so it only sizes the first
            // allocation.
            al = new ArrayList(rs.getFetchSize());
            // The single row's first column is the count; if no row comes back, the loop finds
            // none and an empty list is returned.
            if (PersistenceDelegate.isCountSelect(sc))
                if (rs.next()) {
                    al.add(Long.valueOf(rs.getLong(1)));
                    return al;
                }

            while (rs.next()) {
                // Positions run 1 to 24; the contract part skips two columns by incrementing indx
                // so later reads stay aligned.
                int indx = 1;

                long id = rs.getLong(indx++);
                GeneralPriceList gpl = new GeneralPriceList(id);
                gpl.setCode(rs.getString(indx++));
                gpl.setDescription(rs.getString(indx++));

                gpl.setCurrency(new Currency());
                gpl.getCurrency().setCode(rs.getString(indx++));
                // Flag columns mean true only for "Y"; null or any other value gives false.
                gpl.setAutoPriceUpdate(("Y".equals((rs.getString(indx++)))));

                gpl.setActive(("Y".equals((rs.getString(indx++)))));
                gpl.setPriceIndexCode(rs.getString(indx++));
                gpl.setSystemUserID(rs.getLong(indx++));
                gpl.setTimestamp(rs.getTimestamp(indx++));

                gpl.setUsage(rs.getInt(indx++));

                gpl.setChain(new Chain(rs.getLong(indx++)));
                gpl.getChain().setCode(rs.getString(indx++));
                gpl.setPriceUpdateLockDate(rs.getDate(indx++));

                // ids are aggregated with "; ", so a separator means several contracts
                String contractPriceLists = rs.getString(indx++);
                String contractLists =  rs.getString(indx++);
                String contractCodeLists =  rs.getString(indx++);
                String contractDescriptionCodes =  rs.getString(indx++);

                // One id without the "; " separator is parsed, e.g. "42" gives
                // ContractPriceList(42); "42; 57" or an empty string falls to the next branch and
                // gets id 0.
                if(contractPriceLists != null &&
                   contractPriceLists.indexOf(";") == -1 &&
                   contractPriceLists.length()>0){
                   gpl.setContractPriceList(new ContractPriceList(Long.parseLong(contractPriceLists)));
                }
                else if(contractPriceLists != null){
                    gpl.setContractPriceList(new ContractPriceList(0));
                }

                // Requires contractPriceLists to be non-null because only then was the price list
                // object created. Code and description come from max() over all of the list's
                // contract price lists.
                if(contractPriceLists != null && contractLists != null &&
                   contractLists.indexOf(";") == -1 &&
                   contractLists.length()>0){

                   gpl.getContractPriceList().setContract(new Contract(Long.parseLong(contractLists)));
                   gpl.getContractPriceList().getContract().setCode(contractCodeLists);
                   gpl.getContractPriceList().getContract().setDescription(contractDescriptionCodes);

                   String a_agreed = rs.getString(indx++);
                   if (a_agreed == null) gpl.getContractPriceList().setAgreed(false);
                   else gpl.getContractPriceList().setAgreed(("Y".equals(a_agreed)));

                   java.sql.Date a_startdate = rs.getDate(indx++);
                   if (a_startdate != null)
                     gpl.getContractPriceList().setStartDate(a_startdate);
                }
                else if(contractPriceLists != null && contractLists != null){
                    gpl.getContractPriceList().setContract(new Contract(0));
                    gpl.getContractPriceList().getContract().setCode(res.getString("lblMultiple"));
                    gpl.getContractPriceList().getContract().setDescription(res.getString("lblMultiple"));
                    indx++;
                    indx++;
                }
                else{
                    indx++;
                    indx++;
                }
                gpl.setUserGroup(new UserGroup(rs.getLong(indx++)));
                gpl.getUserGroup().setDescription(rs.getString(indx++));

                gpl.setAuthorisedUser(new SysUserProfile(rs.getLong(indx++)));
                gpl.getAuthorisedUser().setName(rs.getString(indx++));

                // Null or anything other than "Y" marks the list as not the default.
                String a_defaultpricelist = rs.getString(indx++);
                gpl.setDefaultPriceList(("Y".equals(a_defaultpricelist) ? true : false));

                al.add(DTOGeneralPriceListAssembler.createDTOGeneralPriceList(gpl));
            }
        } catch (SQLException e) {
            // What the caller gets back after a failure depends on whether handle throws; if it
            // returns, the list as filled so far is returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Also runs on the count early return, so every path out of the try closes the result
            // set and statement.
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Needs con to be set already. Values are bound in placeholder order: the user group id first,
     * then the criteria's where-clause values, then PersistenceDelegate's row-load values.
     */
    private ResultSet createAndExecuteStatement(PDGeneralPriceList pdGeneralPriceList, SelectionCriteria sc) throws SQLException {
        /**
         * The SQL statement initially:
         */
        long currentUserGroupID = -1L;
        if (sc != null)
        {
            // A currentUserGroup condition becomes the EXISTS filter below instead. Its Long value
            // is taken out and the condition is removed from the caller's sc, so getSQLWhere and
            // doBindVariables never see it.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("currentUserGroup");
            if (co != null) {
                currentUserGroupID = ((Long)co.getValue()).longValue();
                sc.removeCondition(co);
            }

        }

        // Fixed 24-column select list whose order must match the reads in dynamicGetCollection.
        // rownum < 3 caps each LISTAGG at two ids joined by "; ", which is enough to tell one
        // contract from several. The other contract columns are max code, max description, max
        // agreed and the earliest start date.
        String sqlColumns = "A.GENERALPRICELIST_ID, A.CODE ACODE, A.DESCRIPTION, B.CODE BCODE, " +
                "A.AUTOPRICEUPDATE, A.ACTIVE, A.PRICEINDEXCODE, A.SYSTEMUSER_ID, A.TIMESTAMP, " +
                "A.USAGE, A.CHAIN_ID, C.CODE CCODE, A.PRICEUPDATELOCKDATE, " +

                "  (select  LISTAGG( cpl.contractpricelist_id, '; ')\r\n" +
                "                          WITHIN GROUP (ORDER BY co.contract_id) \"ContractPriceList_id list\"\r\n"+
                "                        from   contractpricelist cpl\r\n" +
                "                                left outer join contract co\r\n" +
                "                                 on co.contract_id = cpl.contract_id\r\n" +
                "                         where  cpl.generalpricelist_id = a.generalpricelist_id " +
                "                      and rownum < 3) \"ContractPriceList_id list\",\r\n" +

                "                      (select   LISTAGG(co.contract_id, '; ')\r\n" +
                "                          WITHIN GROUP (ORDER BY co.contract_id) \"Contract_id list\"\r\n" +
                "                        from   contractpricelist cpl\r\n" +
                "                                left outer join contract co\r\n" +
                "                                 on co.contract_id = cpl.contract_id\r\n" +
                "                         where  cpl.generalpricelist_id = a.generalpricelist_id " +
                "                      and rownum < 3)  \"Contract_id list\",\r\n" +
                "                       (select max( co.code)\r\n" +
                "                          from   contractpricelist cpl\r\n" +
                "                                left outer join contract co\r\n" +
                "                                 on co.contract_id = cpl.contract_id\r\n" +
                "                         where  cpl.generalpricelist_id = a.generalpricelist_id) \"coCode list\",\r\n" +
                "                      (select max( co.description)\r\n" +
                "                          from   contractpricelist cpl\r\n" +
                "                                left outer join contract co\r\n" +
                "                                 on co.contract_id = cpl.contract_id\r\n" +
                "                         where  cpl.generalpricelist_id = a.generalpricelist_id) \"codesc list\",\r\n" +
                "                      (select  max( cpl.agreed)\r\n" +
                "                         from   contractpricelist cpl\r\n" +
                "                                left outer join contract co\r\n" +
                "                                 on co.contract_id = cpl.contract_id\r\n" +
                "                         where  cpl.generalpricelist_id = a.generalpricelist_id) \"cpl agreed list\",\r\n" +
                "                      (select min( cpl.startdate)\r\n" +
                "                        from   contractpricelist cpl\r\n" +
                "                                left outer join contract co\r\n" +
                "                                 on co.contract_id = cpl.contract_id\r\n" +
                "                         where  cpl.generalpricelist_id = a.generalpricelist_id)  \"cpl startdate list\", " +

                "A.USERGROUP_ID, " +
                "(SELECT UG.DESCRIPTION FROM USERGROUP UG WHERE UG.USERGROUP_ID = A.USERGROUP_ID) UGDESC, " +
                " A.AUTHORISED_ID, (SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = A.AUTHORISED_ID) SUUSERNAME, " +
                "A.DEFAULTPRICELIST ";

        // Currency is inner-joined, so a list without a matching currency is left out; the chain
        // is outer-joined and a missing chain id reads as 0 through getLong.
        String sqlStatement = " FROM GENERALPRICELIST A left outer join CHAIN C on C.CHAIN_ID = A.CHAIN_ID " +
                " , CURRENCY B " +
                " WHERE A.CURRENCY_ID = B.CURRENCY_ID ";


        // Keeps only lists linked to the group through PRICELISTUSERGROUP; its placeholder is
        // bound at index 1 below.
        if (currentUserGroupID > -1) {
            sqlStatement += " AND EXISTS (SELECT 1 FROM PRICELISTUSERGROUP PLUG WHERE PLUG.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID AND PLUG.USERGROUP_ID = ?)";
        }

        // A null where clause adds nothing and skips its binding.
        String sqlWhere = pdGeneralPriceList.getSQLWhere(sc);
        if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        }

        /*
         * The statement ready
         */
        DbUtils.close(stmt);
        // Combines criteria, from/where text, select list and id column into the final text; the
        // previous statement was closed just before, so the field can be replaced.
        String sqlToExecute = pdGeneralPriceList.getPersistenceDelegate().prepareDynamicSql(sc, sqlStatement, sqlColumns, "A.GENERALPRICELIST_ID", pdGeneralPriceList);

        stmt = con.prepareStatement(sqlToExecute);
        int index = 1;
        // index moves past the user group placeholder only when that filter was added, so the
        // where-clause values start at 1 or 2.
        if (currentUserGroupID > -1L) stmt.setLong(index++, currentUserGroupID);
        if (sqlWhere != null) pdGeneralPriceList.doBindVariables(index, stmt, sc);
        PersistenceDelegate.doBindRowLoadVariables(stmt, sc);
        /*
        * Execute the SQL statement
        */
        rs = stmt.executeQuery();
        return rs;
    }

    /**
     * Joins the fragments of every position other than -1 in setUpNeededColumns' numbering order
     * and strips the trailing ", ". Example: with only the id, code and both chain positions set,
     * the result is "A.GENERALPRICELIST_ID, A.CODE, A.CHAIN_ID, C.CODE".
     */
    private String getNeededColumnNames() {
        String neededColumnNames = ((A_PRICELIST_ID != -1) ? "A.GENERALPRICELIST_ID, " : "") +
                ((A_CODE != -1) ? "A.CODE, " : "") +
                ((A_DESCRIPTION != -1) ? "A.DESCRIPTION, " : "") +
                ((A_CURRENCYCODE != -1) ? "B.CODE, " : "") +
                ((A_AUTOMPRICEUPDATE != -1) ? "A.AUTOPRICEUPDATE, " : "") +
                ((A_ACTIVE != -1) ? "A.ACTIVE, " : "") +
                ((A_PRICEIDXCODE != -1) ? "A.PRICEINDEXCODE, " : "") +
                ((A_SYSTEMUSER_ID != -1) ? "A.SYSTEMUSER_ID, " : "") +
                ((A_TIMESTAMP != -1) ? "A.TIMESTAMP, " : "") +
                ((A_ISGENERAL != -1) ? "A.USAGE, " : "") +
                ((A_CHAIN_ID != -1) ? "A.CHAIN_ID, " : "") +
                ((A_CHAIN_CODE != -1) ? "C.CODE, " : "") +
                ((A_PRICEUPDATELOCKDATE != -1) ? "A.PRICEUPDATELOCKDATE, " : "") +
                ((A_CONTRACTPRICELIST_ID != -1) ? "CPL.CONTRACTPRICELIST_ID, " : "") +
                ((A_CONTRACT_ID != -1) ? "CO.CONTRACT_ID, " : "") +
                ((A_CONTRACTCODE != -1) ? "CO.CODE, " : "") +
                ((A_CONTRACTDESC != -1) ? "CO.DESCRIPTION, " : "") +
                ((A_AGREED != -1) ? "CPL.AGREED, " : "") +
                ((A_STARTDATE != -1) ? "CPL.STARTDATE, " : "") +
                ((A_ONLYMAINTAINEDBY != -1) ? "A.USERGROUP_ID, " : "") +
                ((A_ONLYMAINTAINEDBYDESC != -1) ? "(SELECT UG.DESCRIPTION\n" +
                                                "          FROM USERGROUP UG\n" +
                                                "         WHERE UG.USERGROUP_ID = A.USERGROUP_ID), " : "") +
                ((A_AUTHORIZEDBY != -1) ? " A.AUTHORISED_ID, " : "") +
                ((A_AUTHORIZEDBYDESC != -1) ? "(SELECT SU.USERNAME\n" +
                                                "          FROM SYSTEMUSER SU\n" +
                                                "         WHERE SU.SYSTEMUSER_ID = A.AUTHORISED_ID), " : "") +
                ((A_DEFAULTPRICELIST != -1) ? "A.DEFAULTPRICELIST, " : "");

        // If every position is -1 the result is empty and there is nothing to trim.
        if (neededColumnNames.endsWith(", ")) {
            neededColumnNames = neededColumnNames.substring(0, neededColumnNames.length() - 2);
        }
        return neededColumnNames;
    }

    /**
     * Numbers columns from 1 in a fixed order: the id and the two contract id columns always get a
     * position, SHOWCOLUMN9 gives two (chain id and chain code), and each other flag gives one.
     * Example: "0,9" gives id 1, code 2, chain id 3, chain code 4, contract price list id 5,
     * contract id 6.
     */
    private void setUpNeededColumns() {
        int resultSetOffsetIndex = 1;
        A_PRICELIST_ID = resultSetOffsetIndex++;

        if (SHOWCOLUMN0) {
            A_CODE = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN1) {
            A_DESCRIPTION = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN2) {
            A_CURRENCYCODE = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN3) {
            A_AUTOMPRICEUPDATE = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN4) {
            A_ACTIVE = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN5) {
            A_PRICEIDXCODE = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN6) {
            A_SYSTEMUSER_ID = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN7) {
            A_TIMESTAMP = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN8) {
            A_ISGENERAL = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN9) {
            A_CHAIN_ID = resultSetOffsetIndex++;
            A_CHAIN_CODE = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN10) {
            A_PRICEUPDATELOCKDATE = resultSetOffsetIndex++;
        }
        // These two are positioned regardless of the flags, between the lock date and the contract
        // code.
        A_CONTRACTPRICELIST_ID = resultSetOffsetIndex++;
        A_CONTRACT_ID = resultSetOffsetIndex++;
        if (SHOWCOLUMN11) {
            A_CONTRACTCODE = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN12) {
            A_CONTRACTDESC = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN13) {
            A_AGREED = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN14) {
            A_STARTDATE = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN15) {
            A_ONLYMAINTAINEDBY = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN16) {
            A_ONLYMAINTAINEDBYDESC = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN17) {
            A_AUTHORIZEDBY = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN18) {
            A_AUTHORIZEDBYDESC = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN19) {
            A_DEFAULTPRICELIST = resultSetOffsetIndex++;
        }
    }
}
