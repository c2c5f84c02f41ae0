/*
 * Persists general price lists in GENERALPRICELIST and answers the queries around them: combo and
 * grid lists, links to contract price lists, price index codes, code numbering, and ratification
 * of pending price lines. Single-object create, store and load run through the SQL templates set
 * in the constructor, with createOrStore and loadInfo binding and reading columns in exactly the
 * templates' order, and actionsAfterStorePO saving the price lines and, when the user-group module
 * is on, the user-group links. Collection queries append SQL fragments, first pull their special
 * conditions out of the SelectionCriteria, then bind parameters in the order the fragments were
 * appended before doBindVariables fills the generic ones. Several loaders attach the newest
 * contract price list of each list through getContractPriceList. The query methods mostly hand SQL
 * errors to ExceptionHandlerServer, while loadInfo, create, store and the stored-procedure calls
 * let them propagate.
 */
package obvatia.dal.price;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Currency;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.PriceListUserGroup;
import obvatia.bl.price.PriceUpdates;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractPriceList;
import obvatia.dto.price.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean for GeneralPriceList; the inherited create, store, load and remove logic
 * runs the CREATE, STORE, LOAD and REMOVE strings set in the constructor, and the overridden hooks
 * below bind and read their parameters.
 */
@Repository public class PDGeneralPriceList extends PersistenceDelegate<GeneralPriceList>
{
    /**
     * Module lookup used by hasPriceListUserGroupAccess to decide whether the PriceListUserGroup
     * links of a list are saved with it and loaded with its details.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Sets the four SQL templates; createOrStore and loadInfo rely on their parameter and column
     * order position by position, so a column added here must be added at the same position there.
     */
    public PDGeneralPriceList()
    {
        // Eighteen placeholders from getParams(18): the new ID first, then the columns in the
        // order listed, ending with SALESVOLUMEPRICE and then DEFAULTPRICELIST, which is the order
        // createOrStore binds them.
        CREATE = "insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE,"
                 + "PRICEINDEXCODE, CURRENCY_ID, SYSTEMUSER_ID, TIMESTAMP, USAGE, USERGROUP_ID, AUTHORISED_ID,"
                 + "AUTHORISEDTIMESTAMP, CHAIN_ID, PRICEUPDATELOCKDATE, SALESVOLUMEPRICE, DEFAULTPRICELIST) values ("
                 + getParams(18) + ")";
        // Seventeen SET parameters followed by the ID in the WHERE clause as parameter 18;
        // createOrStore binds the ID last only for a store. SALESVOLUMEPRICE precedes
        // DEFAULTPRICELIST here, as in CREATE.
        STORE = "update GENERALPRICELIST set PRICETYPE = ?, CODE = ?, DESCRIPTION = ?, ACTIVE = ?, AUTOPRICEUPDATE = ?, PRICEINDEXCODE = ?,"
                + " CURRENCY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, USAGE = ?, USERGROUP_ID = ?, AUTHORISED_ID = ?, AUTHORISEDTIMESTAMP = ?,"
                + " CHAIN_ID = ?, PRICEUPDATELOCKDATE = ?, SALESVOLUMEPRICE = ?, DEFAULTPRICELIST = ?" + "where GENERALPRICELIST_ID = ? ";
        // Column 1 is the ID, which loadInfo does not read back; unlike CREATE and STORE, this
        // lists DEFAULTPRICELIST before SALESVOLUMEPRICE, and loadInfo reads them in this order.
        LOAD =
            "select GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, PRICEINDEXCODE, CURRENCY_ID, SYSTEMUSER_ID,"
            + " TIMESTAMP, USAGE, USERGROUP_ID, AUTHORISED_ID," + "AUTHORISEDTIMESTAMP, CHAIN_ID, PRICEUPDATELOCKDATE, DEFAULTPRICELIST, SALESVOLUMEPRICE"
            + " from GENERALPRICELIST where GENERALPRICELIST_ID = ? ";
        // Deletes the GENERALPRICELIST row with the bound ID.
        REMOVE = "delete from GENERALPRICELIST where GENERALPRICELIST_ID = ? ";
    }

    /**
     * Runs after the header row is written: saves the price lines under the list's ID, and saves
     * the user-group links only when the price-list user-group module is active and the list
     * carries a non-null collection of them; with a null collection no call is made for the links.
     */
    @Override
    public void actionsAfterStorePO(GeneralPriceList obj) throws ServerArchipelException {
        GeneralPriceList gpl = obj;
        genericStoreAll(gpl.getID(), gpl.getPriceLines());
        if (hasPriceListUserGroupAccess()) {
            if (gpl.getAllUserGroupsPerPriceList() != null) {
                genericStoreAll(gpl.getID(), gpl.getAllUserGroupsPerPriceList());
            }
        }

    }


    /**
     * Creation triggers the same child writes as a store, so a new list's price lines and
     * user-group links are saved exactly as on update.
     */
    @Override
    public void actionsAfterCreatePO(GeneralPriceList obj) throws ServerArchipelException {
        actionsAfterStorePO(obj);
    }

    /**
     * Methode die een lijst van generalpricelists gebaseerd op SelectionCriteria opsteld
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Builds the list query from a fixed SELECT joined to CURRENCY as alias B, which the
        // currency_code property maps to, appends the chain, user-group and generic filters, binds
        // them in that same order and maps each row. Unless loadcontractpricelist is N, it then
        // attaches each list's newest contract price list through setContractPriceList with no
        // contract restriction. SALESVOLUMEPRICE is not selected, so this method does not set that
        // flag.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<GeneralPriceList> al = null;
        // Cleared only by a loadcontractpricelist condition whose value is N; any other value
        // keeps the contract price list lookup.
        boolean loadContractPriceList = true;

        //om de preload van currencies te simuleren om telkens dezelfde currency op te halen
        HashMap<Long, Currency> currencies = new HashMap<>();
        try {
            String sqlStatement =
                "SELECT A.GENERALPRICELIST_ID, A.PRICETYPE, A.CODE, A.DESCRIPTION, A.ACTIVE, A.AUTOPRICEUPDATE, A.PRICEINDEXCODE," +
                " A.CURRENCY_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.USAGE, A.USERGROUP_ID, A.AUTHORISED_ID, A.AUTHORISEDTIMESTAMP " +
                ", A.CHAIN_ID, A.PRICEUPDATELOCKDATE, A.DEFAULTPRICELIST" + " FROM GENERALPRICELIST A, CURRENCY B " +
                "WHERE A.CURRENCY_ID = B.CURRENCY_ID ";
            long chainId = -1;
            boolean filterOnChain = false;
            // chainIdOrNull is handled here rather than by getSQLWhere: the condition becomes a
            // hand-written fragment and is removed from sc, so the generic WHERE and its bind
            // positions no longer include it.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("chainIdOrNull");
            if (co != null) {
                chainId = (Long) co.getValue();
                //filteren ook als er geen chain is toegewezen
                sqlStatement += "\n   and (a.chain_id is null or a.chain_id = ?) ";
                sc.removeCondition(co);
                filterOnChain = true;
            }


            co = sc.getConditionForField("loadcontractpricelist");
            if (co != null) {
                // Only the exact string N switches loading off; the condition is removed either
                // way so it never reaches getSQLWhere.
                if ("N".equals(co.getValue()))
                    loadContractPriceList = false;
                sc.removeCondition(co);
            }
            // filtering op usergroup voor prijslijst autorisitie
            long currentUserGroupID = -1;
            if (sc != null) {
                co = sc.getConditionForField("currentUserGroup");
                if (co != null) {
                    // The EXISTS filter keeps only lists linked to this user group in
                    // PRICELISTUSERGROUP; the condition is removed from sc whether or not the
                    // filter is added.
                    currentUserGroupID = (Long) co.getValue();
                    if (currentUserGroupID > -1) {
                        sqlStatement +=
                            " AND EXISTS (SELECT 1 FROM PRICELISTUSERGROUP PLUG WHERE PLUG.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID AND PLUG.USERGROUP_ID = ?)";
                    }
                    sc.removeCondition(co);
                }
            }
            // adding other conditions
            String sqlWhere = getSQLWhere(sc);
            // getSQLWhere builds the remaining generic conditions; a null result means none remain
            // and no AND is appended.
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

            stmt = con.prepareStatement(sqlStatement);
            //de bind variabele toevoegen
            int idx = 1;

            // Parameters are bound in the order their fragments were appended: chain, then user
            // group, then the generic conditions from the next free position. With both special
            // filters active, the generic ones start at 3.
            if (filterOnChain) {
                stmt.setLong(idx++, chainId);
            }

            // userGroup filter voor prijslijst authorisatie
            if (currentUserGroupID > 0) {
                stmt.setLong(idx++, currentUserGroupID);
            }

            if (sqlWhere != null) {

                // doBindVariables receives the next free index so the generic conditions do not
                // overwrite the chain or user-group values already bound.
                doBindVariables(idx, stmt, sc);
            }

            rs = stmt.executeQuery();
            // getFetchSize only sizes the list's initial capacity; the list still grows with every
            // row read.
            al = new ArrayList<GeneralPriceList>(rs.getFetchSize());

            long id = 0;
            List<Long> gplIdList = new ArrayList<>();
            // Columns are read in SELECT order with a running idx; id first holds the row's own ID
            // and is later reused for the nullable foreign keys.
            while (rs.next()) {
                //mapping van de object
                idx = 1;

                id = rs.getLong(idx++);

                // IDs are collected in row order for the single batched contract price list lookup
                // after the loop.
                gplIdList.add(id);

                GeneralPriceList generalpricelist = new GeneralPriceList(id);

                generalpricelist.setPriceType(rs.getShort(idx++));

                generalpricelist.setCode(rs.getString(idx++));

                generalpricelist.setDescription(rs.getString(idx++));

                // Flags are stored as Y/N text; anything other than exactly Y, NULL included,
                // reads as false.
                generalpricelist.setActive("Y".equals(rs.getString(idx++)));

                generalpricelist.setAutoPriceUpdate("Y".equals(rs.getString(idx++)));

                generalpricelist.setPriceIndexCode(rs.getString(idx++));

                generalpricelist.setCurrency(new Currency(rs.getLong(idx++)));

                generalpricelist.setSystemUserID(rs.getLong(idx++));

                generalpricelist.setTimestamp(rs.getTimestamp(idx++));

                generalpricelist.setUsage(rs.getInt(idx++));

                // getLong returns 0 for NULL, so wasNull decides between a null reference and a
                // stub object holding only the ID.
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    generalpricelist.setUserGroup(null);
                } else {
                    generalpricelist.setUserGroup(new UserGroup(id));
                }
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    generalpricelist.setAuthorisedUser(null);
                } else {
                    generalpricelist.setAuthorisedUser(new SysUserProfile(id));
                }
                generalpricelist.setAuthorisedTimestamp(rs.getTimestamp(idx++));
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    generalpricelist.setChain(null);
                } else {
                    generalpricelist.setChain(new Chain(id));
                }

                // PRICEUPDATELOCKDATE and DEFAULTPRICELIST are columns 16 and 17, the last two of
                // this SELECT.
                generalpricelist.setPriceUpdateLockDate(rs.getDate(idx++));

                generalpricelist.setDefaultPriceList("Y".equals(rs.getString(idx++)));

                // simulating the preload
                if (!currencies.containsKey(generalpricelist.getCurrency().getID())) {
                    genericLoadInfo(generalpricelist.getCurrency());
                    currencies.put(generalpricelist.getCurrency().getID(), generalpricelist.getCurrency());
                }
                generalpricelist.setCurrency(currencies.get(generalpricelist.getCurrency().getID()));
                al.add(generalpricelist);
            }

            // -1 means no contract filter, so every list gets the newest contract price list of
            // any contract, or null when it has none.
            if (loadContractPriceList)
                setContractPriceList(-1, al, gplIdList);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed; the connection comes from Transaction
            // and is not closed here.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    // Lijst voor Grid
    public List getCollectionForGrid(String visibleColumnsSpecification, SelectionCriteria c) throws ServerArchipelException {
        // Grid loading is delegated to GeneralPDPriceListHelper, which receives the visible-column
        // specification, the criteria and this delegate.
        return new GeneralPDPriceListHelper().dynamicGetCollection(visibleColumnsSpecification, c, this);
    }

    /**
     * Price lists for the master-account management combo. With contractUsage 1 it selects lists
     * linked through CONTRACTPRICELIST to contracts of customerID that end after today, optionally
     * followed by a UNION ALL of lists no contract uses; with contractUsage 0 it selects only
     * lists with USAGE 0. Both shapes return the same 15 list columns plus ten contract columns,
     * which the row mapping reads from column 16.
     */
    public List<GeneralPriceList> getCollectionForCombo_MAManagement(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<GeneralPriceList> al = null;
        // customerID and masterAccountID stay 0 without their conditions, which skips the
        // master-account subselect and flag branches below.
        long customerID = 0, masterAccountID = 0;
        boolean custAllowsOtherPriceLists = false;
        int contractUsage = 0;
        String sqlStatementB = "";
        // Today as a SQL date; bound twice so only contract customers and contract price lists
        // ending after today qualify.
        java.sql.Date today = java.sql.Date.valueOf(java.time.LocalDate.now());

        try {
            //basisselect, eigenlijk voor alle select statements gelijk
            String sqlColumns =
                " SELECT A.GENERALPRICELIST_ID, A.PRICETYPE, A.CODE, A.DESCRIPTION, A.ACTIVE, A.AUTOPRICEUPDATE, A.PRICEINDEXCODE, A.CURRENCY_ID, \n" +
                "A.SYSTEMUSER_ID, A.TIMESTAMP, A.USAGE, A.USERGROUP_ID, A.AUTHORISED_ID, A.AUTHORISEDTIMESTAMP, priceUpdateLockDate \n ";
            String sqlTables = " FROM GENERALPRICELIST A, CURRENCY B ";
            String sqlWhereClause = " WHERE A.CURRENCY_ID = B.CURRENCY_ID ";
            String sqlStatement = sqlColumns;
            StringBuilder userGroupFilter = new StringBuilder("");

            // contractUsage stays 0 when absent and chooses which query shape is built below.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("contractUsage");
            if (co != null) {
                contractUsage = (Integer) co.getValue();
                sc.removeCondition(co);
            }
            String sqlWhere = "";

            long chainId = -1;
            boolean addChainSelection = false;
            // Chain filter as in getCollection; it lives in sqlWhereClause, which the UNION part
            // reuses, so the chain value is bound once per part.
            co = sc.getConditionForField("chainIdOrNull");
            if (co != null) {
                chainId = (Long) co.getValue();
                addChainSelection = true;
                sc.removeCondition(co);
            }
            if (addChainSelection)
                //filteren ook als er geen chain is toegewezen
                sqlWhereClause += "\n   and (a.chain_id is null or a.chain_id = ?) ";

            // filtering op usergroup voor prijslijst authorisatie
            long currentUserGroupID = -1;
            if (sc != null) {
                co = sc.getConditionForField("currentUserGroup");
                if (co != null) {
                    currentUserGroupID = (Long) co.getValue();
                    if (currentUserGroupID > -1) {
                        // The fragment goes into sqlWhereClause and therefore also into the UNION
                        // part, which is why the user group is bound a second time there.
                        userGroupFilter = new StringBuilder(
                            " AND EXISTS (SELECT 1 FROM PRICELISTUSERGROUP PLUG WHERE PLUG.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID AND PLUG.USERGROUP_ID = ?)");
                        sqlWhereClause += userGroupFilter.toString();
                    }
                    sc.removeCondition(co);
                }
            }

            // customerID, masterAccountID and custAllowsOtherPriceLists are removed from sc before
            // getSQLWhere runs, so only generic conditions remain in the generated WHERE.
            if (contractUsage == 1) {
                co = sc.getConditionForField("customerID");
                if (co != null) {
                    customerID = (Long) co.getValue();
                    sc.removeCondition(co);
                }

                co = sc.getConditionForField("masterAccountID");
                if (co != null) {
                    masterAccountID = (Long) co.getValue();
                    sc.removeCondition(co);
                }

                co = sc.getConditionForField("custAllowsOtherPriceLists");
                if (co != null) {
                    custAllowsOtherPriceLists = (Boolean) co.getValue();
                    sc.removeCondition(co);
                }

                sqlWhere = getSQLWhere(sc);
                if (sqlWhere != null)
                    sqlWhereClause += " AND " + sqlWhere;

                // The column after C.terminationdate tells whether the master account shares the
                // contract: a correlated subselect with its own placeholder when a master account
                // other than the customer is given, otherwise CC.CONTRACT_ID repeated. Because it
                // sits in the SELECT list, its parameter precedes every WHERE parameter.
                sqlStatement +=
                    ", CPL.CONTRACTPRICELIST_ID, CPL.AGREED, CC.CONTRACT_ID, CONTRACTCUSTOMER_ID, CC.STARTDATE, CC.ENDDATE,  C.CODE, C.DESCRIPTION, C.terminationdate "
                    + (masterAccountID > 0 && masterAccountID != customerID ?
                       ", (SELECT CC_MA.CONTRACT_ID FROM CONTRACTCUSTOMER CC_MA WHERE CC_MA.CUSTOMER_LINK_ID = ? AND CC_MA.CONTRACT_ID = C.CONTRACT_ID) " :
                       ", CC.CONTRACT_ID ") +
                    sqlTables + ", CONTRACTPRICELIST CPL, CONTRACTCUSTOMER CC, CONTRACT C \n " + sqlWhereClause +
                    " AND A.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID AND\n" + "CPL.CONTRACT_ID = CC.CONTRACT_ID AND\n" +
                    "C.CONTRACT_ID = CC.CONTRACT_ID AND\n" + "CC.CUSTOMER_LINK_ID = ? AND\n" + "CC.ENDDATE > ? AND\n" + "CPL.ENDDATE > ? \n ";
                // The second part pads the ten contract columns with -1 and NULL constants so
                // UNION ALL lines up, and keeps only lists that no contract price list refers to.
                if (custAllowsOtherPriceLists) {
                    sqlStatement += " UNION ALL \n ";
                    sqlStatementB = sqlColumns + ", -1, null, -1, -1, null, null, null, null, null, -1 " + sqlTables +
                                    sqlWhereClause +
                                    " AND not exists (select CP.CONTRACTPRICELIST_ID FROM CONTRACTPRICELIST CP WHERE CP.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID )";
                    sqlStatement += sqlStatementB;
                }
                stmt = con.prepareStatement(sqlStatement);
                // Bind order follows the text: master-account subselect, chain, user group,
                // generic conditions, customer and the two dates of the first part, then the
                // repeated chain, user group and generic conditions of the second part.
                int positionToBindVar = 1;
                if (masterAccountID > 0 && masterAccountID != customerID)
                    stmt.setLong(positionToBindVar++, masterAccountID);

                if (addChainSelection)
                    stmt.setLong(positionToBindVar++, chainId);
                // userGroup filter voor prijslijst authorisatie

                if (currentUserGroupID > 0) {
                    stmt.setLong(positionToBindVar++, currentUserGroupID);
                }
                int noOfExtraConditions = positionToBindVar;
                if (sqlWhere != null) {
                    doBindVariables(positionToBindVar, stmt, sc);
                }
                // The fixed parameters after the generic WHERE are placed by counting conditions.
                // Example: master account, chain and user group bound at 1 to 3 give
                // noOfExtraConditions 4; with two generic conditions the customer goes to 6 and
                // the dates to 7 and 8.
                positionToBindVar = sc.getNoConditions() + noOfExtraConditions;
                stmt.setLong(positionToBindVar++, customerID);
                stmt.setDate(positionToBindVar++, today);
                stmt.setDate(positionToBindVar++, today);

                // de union herhaalt de where-clause, dus ook de chain- en usergroup-parameters
                if (custAllowsOtherPriceLists) {
                    if (addChainSelection)
                        stmt.setLong(positionToBindVar++, chainId);
                    if (currentUserGroupID > 0)
                        stmt.setLong(positionToBindVar++, currentUserGroupID);
                    // The second copy of the generic conditions starts where the repeated chain
                    // and user-group values stopped; nothing is bound after it.
                    if (sqlWhere != null) {
                        doBindVariables(positionToBindVar, stmt, sc);
                    }
                }
            } else if (contractUsage == 0) {
                // Usage-0 lists are never joined to contracts; the constant contract columns make
                // every row map to a null contract price list.
                sqlWhere = getSQLWhere(sc);
                if (sqlWhere != null)
                    sqlWhereClause += " AND " + sqlWhere;

                sqlStatementB = sqlColumns +
                                ", -1, null, -1, -1, null, null, null, null, null, -1 "
                                +
                                sqlTables + sqlWhereClause + " AND A.USAGE = 0";
                stmt = con.prepareStatement(sqlStatementB);
                int positionToBindVar = 1;
                if (addChainSelection)
                    stmt.setLong(positionToBindVar++, chainId);
                if (currentUserGroupID > 0) {
                    stmt.setLong(positionToBindVar++, currentUserGroupID);
                }

                if (sqlWhere != null) {
                    doBindVariables(positionToBindVar, stmt, sc);
                }
            }

            rs = stmt.executeQuery();
            al = new ArrayList<GeneralPriceList>(rs.getFetchSize());

            while (rs.next()) {

                // Columns 1 to 14 are read by fixed position; from column 15, priceUpdateLockDate,
                // a running index takes over because the contract columns are read conditionally.
                long id = rs.getLong(1);

                GeneralPriceList generalpricelist = new GeneralPriceList(id);

                generalpricelist.setPriceType(rs.getShort(2));

                generalpricelist.setCode(rs.getString(3));

                generalpricelist.setDescription(rs.getString(4));

                generalpricelist.setActive("Y".equals(rs.getString(5)));

                generalpricelist.setAutoPriceUpdate("Y".equals(rs.getString(6)));

                generalpricelist.setPriceIndexCode(rs.getString(7));

                // The currency stays an ID-only stub here; unlike getCollection, this method does
                // not load it, and the chain is not selected.
                generalpricelist.setCurrency(new Currency(rs.getLong(8)));

                generalpricelist.setSystemUserID(rs.getLong(9));

                generalpricelist.setTimestamp(rs.getTimestamp(10));

                generalpricelist.setUsage(rs.getInt(11));

                id = rs.getLong(12);
                if (rs.wasNull()) {
                    generalpricelist.setUserGroup(null);
                } else {
                    generalpricelist.setUserGroup(new UserGroup(id));
                }
                id = rs.getLong(13);
                if (rs.wasNull()) {
                    generalpricelist.setAuthorisedUser(null);
                } else {
                    generalpricelist.setAuthorisedUser(new SysUserProfile(id));
                }
                generalpricelist.setAuthorisedTimestamp(rs.getTimestamp(14));

                int idx = 15;
                //contacPriceList niveau
                generalpricelist.setPriceUpdateLockDate(rs.getDate(idx++));

                long contractPriceList = rs.getLong(idx++);
                // A NULL or negative contract price list ID, such as the -1 padding of the UNION
                // part or the usage-0 query, leaves the contract price list null and ends reading
                // for that row.
                if (rs.wasNull() || !(contractPriceList > -1))
                    generalpricelist.setContractPriceList(null);
                else {

                    generalpricelist.setContractPriceList(new ContractPriceList(contractPriceList));

                    // Column 17 (AGREED) onward is only read when a contract price list exists.
                    generalpricelist.getContractPriceList().setAgreed("Y".equals(rs.getString(idx++)));

                    generalpricelist.getContractPriceList().setContract(new Contract(rs.getLong(idx++)));

                    generalpricelist.getContractPriceList().setContractCustomer(new ContractCustomer(rs.getLong(idx++)));
                    //a contract correction sometimes does not have a contract customer
                    if (rs.wasNull()) {
                        generalpricelist.getContractPriceList().setContractCustomer(null);
                        // When the contract customer ID is NULL, the start and end date columns
                        // are skipped by advancing idx twice, so code, description and termination
                        // date still land on columns 22 to 24.
                        idx++;
                        idx++;
                    } else {
                        generalpricelist.getContractPriceList().getContractCustomer().setStartDate(rs.getDate(idx++));

                        generalpricelist.getContractPriceList().getContractCustomer().setEndDate(rs.getDate(idx++));
                    }
                    generalpricelist.getContractPriceList().getContract().setCode(rs.getString(idx++));

                    generalpricelist.getContractPriceList().getContract().setDescription(rs.getString(idx++));

                    generalpricelist.getContractPriceList().getContract().setTerminationDate(rs.getDate(idx++));

                    // oke dit gewvoon dient voor de master account management gegeven we daar de kolom "other contract also for master account " nodig hebben
                    if (masterAccountID > 0 && masterAccountID != customerID) {
                        // Only this case has the master-account column 25; a positive, non-NULL
                        // contract ID means the master account is linked to the same contract.
                        // When the master account is the customer itself, the flag is set without
                        // reading it.
                        long idContractMA = rs.getLong(idx++);
                        if (idContractMA > 0 && !rs.wasNull())
                            generalpricelist.getContractPriceList().getContract().setContractAlsoForMasterAccount(true);
                    } else if (masterAccountID > 0 && masterAccountID == customerID)
                        generalpricelist.getContractPriceList().getContract().setContractAlsoForMasterAccount(true);

                }

                al.add(generalpricelist);
            }

        } catch (Exception e) {
            // Any exception, not only SQL ones, is passed to ExceptionHandlerServer here.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns, per general price list ID, its contract price list with the latest STARTDATE,
     * optionally restricted to one contract. An ID list that ABSCollectionsUtils.isEmpty reports
     * as empty returns a new empty map without querying.
     */
    public Map<Long, ContractPriceList> getContractPriceList(List<Long> generalPriceListIDList, long contractID)
        throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(generalPriceListIDList)) {
            return new HashMap<>();
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, ContractPriceList> cplMap = new HashMap<>();
        try {
            // A contractID of 0 or below adds no contract filter; callers in this class pass -1
            // for that.
            String contractIdSqlCond = contractID > 0 ? "and C.CONTRACT_ID = ? " : "";
            // ROW_NUMBER partitions by general price list and numbers rows by descending
            // STARTDATE, and RN <= 1 keeps one row per list. Example: a list with contract price
            // lists starting on S1 and on a later S2 yields only the S2 row; equal start dates
            // leave the choice to the database.
            String sqlStatement =
                "WITH CONTRACTGENERALPRICELIST AS " + " (SELECT CPL.GENERALPRICELIST_ID, " +
                "         CPL.CONTRACTPRICELIST_ID, " + "         CPL.CONTRACT_ID, " + "         CPL.STARTDATE, " +
                "         CPL.ENDDATE CPLENDDATE, " + "         CPL.AGREED, " + "         C.CODE, " + "         C.DESCRIPTION, " +
                "         C.ENDDATE CTRENDDATE, " + "         CPL.SYSTEMUSER_ID, " + "         CPL.TIMESTAMP, " +
                "         C.ALLOWNOTAGREEDPRICELISTS, " +
                "         ROW_NUMBER() OVER(PARTITION BY CPL.GENERALPRICELIST_ID ORDER BY CPL.STARTDATE DESC) RN " +
                "    FROM CONTRACTPRICELIST CPL " + "    JOIN CONTRACT C " + "      ON CPL.CONTRACT_ID = C.CONTRACT_ID " +
                "   WHERE " +
                prepareConditionsForSqlInSplitted("CPL.GENERALPRICELIST_ID", generalPriceListIDList.size()) +
                contractIdSqlCond + " "
                + ") " +
                "SELECT R.GENERALPRICELIST_ID, " +
                "       R.CONTRACTPRICELIST_ID, " +
                "       R.CONTRACT_ID, " +
                "       R.STARTDATE, " +
                "       R.CPLENDDATE, " +
                "       R.AGREED, " +
                "       R.CODE, " +
                "       R.DESCRIPTION, " +
                "       R.CTRENDDATE, " +
                "       R.SYSTEMUSER_ID, " +
                "       R.TIMESTAMP, " +
                "       R.ALLOWNOTAGREEDPRICELISTS " +
                "  FROM CONTRACTGENERALPRICELIST R " +
                " WHERE R.RN <= 1";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // One value per ID in list order from position 1, then the contract ID, which is the
            // order of the ID condition built for generalPriceListIDList.size() entries followed
            // by contractIdSqlCond.
            for (long generalPriceListID : generalPriceListIDList) {
                stmt.setLong(idx++, generalPriceListID);
            }
            if (contractID > 0) {
                stmt.setLong(idx++, contractID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                long generalPriceListID = rs.getLong(idx++);
                // Contract and contract price list objects are created with false as second
                // argument, and the result gets dbFlag X, as loadBothPricelists does for its
                // lists.
                ContractPriceList cpl = new ContractPriceList(rs.getLong(idx++), false);
                cpl.setContract(new Contract(rs.getLong(idx++), false));
                cpl.setStartDate(rs.getDate(idx++));
                cpl.setEndDate(rs.getDate(idx++));
                cpl.setAgreed("Y".equals(rs.getString(idx++)));
                cpl.getContract().setCode(rs.getString(idx++));
                cpl.getContract().setDescription(rs.getString(idx++));
                cpl.getContract().setEndDate(rs.getDate(idx++));
                cpl.setSystemUserID(rs.getLong(idx++));
                cpl.setTimestamp(rs.getTimestamp(idx++));
                cpl.getContract().setAllowNotAgreedPriceLists("Y".equals(rs.getString(idx++)));
                cpl.setDbFlag('X');
                // Keyed by general price list ID; since RN keeps one row per list, each key is
                // written once.
                cplMap.put(generalPriceListID, cpl);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cplMap;
    }

    /**
     * Methode om een specifiek generalpricelist object in te vullen
     */
    @Override
    public void loadInfo(PreparedStatement stmt, GeneralPriceList po) throws Exception {

        // Binds the ID as parameter 1 of LOAD and reads the single row; with no row it throws an
        // SQLException carrying vendor code 1403, which reaches the caller because this method
        // handles no exceptions.
        ResultSet rs = null;
        try {
            GeneralPriceList generalpricelist = po;
            int idx = 1;
            stmt.setLong(idx++, generalpricelist.getID());
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", 1403);

            // idx is 2 after binding, so reading starts at column 2 (PRICETYPE) and skips the ID
            // column the object already holds.
            generalpricelist.setPriceType(rs.getShort(idx++));

            generalpricelist.setCode(rs.getString(idx++));

            generalpricelist.setDescription(rs.getString(idx++));

            generalpricelist.setActive("Y".equals(rs.getString(idx++)));

            generalpricelist.setAutoPriceUpdate("Y".equals(rs.getString(idx++)));

            generalpricelist.setPriceIndexCode(rs.getString(idx++));

            // The currency is set as an ID-only stub; loadDetails fills it later through
            // genericLoadInfo.
            generalpricelist.setCurrency(new Currency(rs.getLong(idx++)));

            generalpricelist.setSystemUserID(rs.getLong(idx++));

            generalpricelist.setTimestamp(rs.getTimestamp(idx++));

            generalpricelist.setUsage(rs.getInt(idx++));

            long id = rs.getLong(idx++);
            if (rs.wasNull()) {
                generalpricelist.setUserGroup(null);
            } else {
                generalpricelist.setUserGroup(new UserGroup(id));
            }

            id = rs.getLong(idx++);
            if (rs.wasNull()) {
                generalpricelist.setAuthorisedUser(null);
            } else {
                generalpricelist.setAuthorisedUser(new SysUserProfile(id));
            }

            generalpricelist.setAuthorisedTimestamp(rs.getTimestamp(idx++));
            id = rs.getLong(idx++);
            if (rs.wasNull()) {
                generalpricelist.setChain(null);
            } else {
                generalpricelist.setChain(new Chain(id));
            }

            generalpricelist.setPriceUpdateLockDate(rs.getDate(idx++));
            // Column 17 is DEFAULTPRICELIST and column 18 SALESVOLUMEPRICE, matching LOAD; a NULL
            // default flag reads as false.
            generalpricelist.setDefaultPriceList(rs.getString(idx) != null && "Y".equals(rs.getString(idx)));
            idx++;
            generalpricelist.setSalesVolumePrice("Y".equals(rs.getString(idx++)));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Loads the general price lists linked to contractID through CONTRACTPRICELIST, ordered by
     * CPL.PRIORITY, each with its details and then with the newest contract price list of this
     * contract. SYSTEMUSER_ID and TIMESTAMP come from the contract price list row, not from the
     * general price list.
     */
    public ArrayList loadBothPricelists(SelectionCriteria sc, long contractID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<GeneralPriceList> all = new ArrayList<>();
        GeneralPriceList gpl = null;
        java.sql.Date today = java.sql.Date.valueOf(java.time.LocalDate.now());

        try {

            String sqlStatement =
                "  select CPL.GENERALPRICELIST_ID, GPL.PRICETYPE, GPL.CODE, GPL.DESCRIPTION, " + "        GPL.ACTIVE, GPL.AUTOPRICEUPDATE, " +
                "        GPL.PRICEINDEXCODE, GPL.CURRENCY_ID, CPL.SYSTEMUSER_ID, CPL.TIMESTAMP, " +
                "        GPL.USAGE, GPL.USERGROUP_ID, GPL.AUTHORISED_ID, GPL.AUTHORISEDTIMESTAMP, " + "         GPL.DEFAULTPRICELIST " +
                "         from CONTRACTPRICELIST CPL, GENERALPRICELIST GPL " + "         where  CPL.CONTRACT_ID = ? and " + "          " +
                "GPL.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID " + "";
            String code = null;
            int priceType = 0;
            boolean filterOnActivePriceList = false;
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("ActivePriceListCond");
                // ActivePriceListCond with value true keeps only active lists whose contract price
                // list covers today, inclusive at both ends; its two dates are bound right after
                // the contract ID.
                filterOnActivePriceList = co != null && (Boolean) co.getValue();
                sc.removeCondition(co);
                if (filterOnActivePriceList) {
                    sqlStatement += "\n   and (GPL.ACTIVE = 'Y' and  CPL.STARTDATE <= ? and ? <= CPL.ENDDATE ) ";
                }

                // DefaultReplacementPriceList only matters together with a code condition: then
                // lists flagged DEFAULTPRICELIST Y with PRICETYPE 3 are accepted besides the code
                // match. Only its presence counts, not its value.
                boolean includeDefaultReplacementPriceList = sc.getConditionForField("DefaultReplacementPriceList") != null;
                sc.removeCondition(sc.getConditionForField("DefaultReplacementPriceList"));
                co = sc.getConditionForField("code");
                if (co != null) {
                    code = co.getValue().toString();
                    sc.removeCondition(co);
                    sqlStatement += "\n   and (GPL.CODE = ?  " +
                                    (includeDefaultReplacementPriceList ? " or (GPL.DEFAULTPRICELIST = 'Y' and GPL.PRICETYPE = 3)" :
                                     "") + ") ";
                }
                // PriceType is read as an Integer; only a positive value adds the type filter.
                co = sc.getConditionForField("PriceType");
                if (co != null) {
                    priceType = (Integer) co.getValue();
                    sc.removeCondition(co);
                }
                if (priceType > 0)
                    sqlStatement += "\n and GPL.PRICETYPE = ? ";
            }
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);

            sqlStatement = sqlStatement.concat(" order by CPL.PRIORITY");

            stmt = con.prepareStatement(sqlStatement);
            // Bind order mirrors the appended fragments: contract ID, today twice, code, price
            // type, then the generic conditions. Example: active filter and code only give
            // contract 1, today 2 and 3, code 4, and generic conditions from 5.
            int idx = 1;
            stmt.setLong(idx++, contractID);
            if (filterOnActivePriceList) {
                stmt.setDate(idx++, today);
                stmt.setDate(idx++, today);
            }
            if (code != null)
                stmt.setString(idx++, code);
            if (priceType > 0)
                stmt.setInt(idx++, priceType);

            if (sqlWhere != null)
                doBindVariables(idx, stmt, sc);

            rs = stmt.executeQuery();

            List<Long> gplIdList = new ArrayList<>();
            while (rs.next()) {

                idx = 1;

                long gplId = rs.getLong(idx++);
                gplIdList.add(gplId);
                // The row supplies every field read below; chain, lock date and sales-volume flag
                // are not selected by this query and stay unset.
                gpl = new GeneralPriceList(gplId, false);

                gpl.setPriceType(rs.getShort(idx++));

                gpl.setCode(rs.getString(idx++));

                gpl.setDescription(rs.getString(idx++));

                gpl.setActive("Y".equals(rs.getString(idx++)));

                gpl.setAutoPriceUpdate("Y".equals(rs.getString(idx++)));

                gpl.setPriceIndexCode(rs.getString(idx++));

                gpl.setCurrency(new Currency(rs.getLong(idx++)));

                gpl.setSystemUserID(rs.getLong(idx++));

                gpl.setTimestamp(rs.getTimestamp(idx++));

                gpl.setUsage(rs.getInt(idx++));

                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    gpl.setUserGroup(new UserGroup(id));
                }

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    gpl.setAuthorisedUser(new SysUserProfile(id));
                }

                gpl.setAuthorisedTimestamp(rs.getTimestamp(idx++));

                // DEFAULTPRICELIST is column 15, the last one, so idx is not advanced.
                gpl.setDefaultPriceList("Y".equals(rs.getString(idx)));

                // Loads currency, user group and authorised user, one genericLoadInfo each per
                // row, plus the user-group links when the module is on, but skips the unfiltered
                // contract lookup; setContractPriceList attaches the contract-specific one for all
                // rows afterwards.
                loadDetails(gpl, false);

                gpl.setDbFlag('X');
                all.add(gpl);
            }
            // Passing this contractID gives each list the newest contract price list of this
            // contract only.
            setContractPriceList(contractID, all, gplIdList);

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Fetches contract price lists for all IDs in one query and gives each list its map entry; a
     * list without an entry gets null, replacing any earlier value.
     */
    private void setContractPriceList(long contractID, ArrayList<GeneralPriceList> gplList, List<Long> gplIdList)
        throws ServerArchipelException {
        Map<Long, ContractPriceList> contractPriceListMap = getContractPriceList(gplIdList, contractID);
        gplList.stream().forEach(g -> {
            g.setContractPriceList(contractPriceListMap.get(g.getID()));
        });
    }

    @Override
    public void loadDetails(GeneralPriceList po) throws ServerArchipelException {
        // The framework's loadDetails includes the contract price list lookup with no contract
        // filter.
        loadDetails(po, true);
    }

    /**
     * Loads details without the unfiltered lookup and then attaches the newest contract price list
     * of contractID; the Long is unboxed into a long, so it must not be null, and 0 or below means
     * no contract filter.
     */
    public GeneralPriceList loadDetailsWithContract(GeneralPriceList gpl, Long contractID) throws ServerArchipelException {
        loadDetails(gpl, false);
        Map<Long, ContractPriceList> contractPriceListMap = getContractPriceList(Arrays.asList(gpl.getID()), contractID);
        gpl.setContractPriceList(contractPriceListMap.get(gpl.getID()));
        return gpl;
    }

    public void loadDetails(PersistentObject po, boolean loadCPL) throws ServerArchipelException {
        GeneralPriceList generalpricelist = (GeneralPriceList) po;
        //de currency van de prijslijst wordt niet mee geladen, dus manueel invullen
        genericLoadInfo(generalpricelist.getCurrency());
        if (generalpricelist.getUserGroup() != null) {
            genericLoadInfo(generalpricelist.getUserGroup());
        }
        if (generalpricelist.getAuthorisedUser() != null) {
            genericLoadInfo(generalpricelist.getAuthorisedUser());
        }
        if (generalpricelist.getChain() != null) {
            genericLoadInfo(generalpricelist.getChain());
        }
        // -1 turns off the contract filter of getContractPriceList, so the list gets the newest
        // contract price list of any contract.
        if (loadCPL) {
            Map<Long, ContractPriceList> contractPriceListMap = getContractPriceList(Arrays.asList(generalpricelist.getID()), -1);
            generalpricelist.setContractPriceList(contractPriceListMap.get(generalpricelist.getID()));
        }

        // User-group links are loaded only when the module is active, the same condition
        // actionsAfterStorePO uses for saving them.
        if (hasPriceListUserGroupAccess()) {
            generalpricelist.setAllUserGroupsPerPriceList(genericLoadAll(generalpricelist.getID(), PriceListUserGroup.class));
        }
    }

    /**
     * Binds the CREATE or STORE parameters in template order and runs the update. A create first
     * takes the next ID for GENERALPRICELIST, binds it at position 1 and sets it on the object, so
     * the child rows saved in actionsAfterCreatePO use it; a store binds the ID last as the WHERE
     * value. Returns the new ID, or 0 for a store.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        GeneralPriceList generalpricelist = (GeneralPriceList) po;
        int idx = 1;

        if (createOperation) {
            id = getTableNextID(Transaction.getConnection(), "GENERALPRICELIST");
            stmt.setLong(idx++, id);
            po.setID(id);
        }
        stmt.setInt(idx++, generalpricelist.getPriceType());

        stmt.setString(idx++, generalpricelist.getCode());

        stmt.setString(idx++, generalpricelist.getDescription());

        stmt.setString(idx++, generalpricelist.isActive() ? "Y" : "N");

        stmt.setString(idx++, generalpricelist.isAutoPriceUpdate() ? "Y" : "N");

        stmt.setString(idx++, generalpricelist.getPriceIndexCode());

        // Nullable foreign keys and the authorised timestamp are written as typed NULLs when
        // absent.
        if (generalpricelist.getCurrency() != null) {
            stmt.setLong(idx++, generalpricelist.getCurrency().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        // SYSTEMUSER_ID comes from the caller's sysUserID and TIMESTAMP from the current local
        // time, not from the object.
        stmt.setLong(idx++, sysUserID);

        stmt.setTimestamp(idx++, Timestamp.valueOf(java.time.LocalDateTime.now()));

        stmt.setInt(idx++, generalpricelist.getUsage());

        if (generalpricelist.getUserGroup() != null) {
            stmt.setLong(idx++, generalpricelist.getUserGroup().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        if (generalpricelist.getAuthorisedUser() != null) {
            stmt.setLong(idx++, generalpricelist.getAuthorisedUser().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        if (generalpricelist.getAuthorisedTimestamp() != null) {
            stmt.setTimestamp(idx++, generalpricelist.getAuthorisedTimestamp());
        } else {
            stmt.setNull(idx++, Types.TIMESTAMP);
        }
        if (generalpricelist.getChain() != null) {
            stmt.setLong(idx++, generalpricelist.getChain().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }

        stmt.setDate(idx++, generalpricelist.getPriceUpdateLockDate());

        stmt.setString(idx++, generalpricelist.isSalesVolumePrice() ? "Y" : "N");

        stmt.setString(idx++, generalpricelist.isDefaultPriceList() ? "Y" : "N");

        if (!createOperation) {
            stmt.setLong(idx++, po.getID());
        }
        int rows = stmt.executeUpdate();

        // A store that matched no row raises an SQLException with vendor code 1403, the same code
        // loadInfo uses for a missing row.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }

    /**
     * controleert of de functionaliteit van prijslijst-usergroups is ingeschakeld
     */
    private boolean hasPriceListUserGroupAccess() {
        // Asks for the PRICELISTUSERGROUPACCESS module on every call; nothing is cached.
        return systemSettingsAndModulesMgr.hasModule(ABSModules.PRICELISTUSERGROUPACCESS);
    }

    @Override
    public long create(PreparedStatement stmt, GeneralPriceList po, long sysUserID) throws Exception {
        // Delegates with createOperation true; the returned value is the new ID.
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, GeneralPriceList po, long sysUserID) throws Exception {
        // Delegates with createOperation false; the zero result is discarded.
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Distinct, non-null price index codes of the lists matching the generic criteria, in whatever
     * order the database returns them.
     */
    public List<String> getPriceIndexCodes(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<String> al = null;
        try {
            String sqlStatement = "SELECT DISTINCT A.PRICEINDEXCODE FROM GENERALPRICELIST A " +
                                  "WHERE A.PRICEINDEXCODE is not null ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

            stmt = con.prepareStatement(sqlStatement);
            //bind variabelen aanvullen
            if (sqlWhere != null) {
                // The overload without a start index is used because the base query has no
                // placeholders of its own.
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<String>(rs.getFetchSize());

            while (rs.next()) {
                al.add(rs.getString(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * De mapping van de databasekolommen naar de property van het object
     * nodig voor de basis DAL-methodes
     */
    @Override
    public String getDBColumnByProperty(String property) {
        // Maps criteria property names to qualified columns, A for GENERALPRICELIST and B for
        // CURRENCY, so only queries with those aliases can use them. Matching is exact and
        // case-sensitive: code gives A.CODE, while Code or any unlisted name throws
        // IllegalArgumentException.
        if (property.equals("GENERALPRICELIST_ID"))
            return "A.GENERALPRICELIST_ID";
        if (property.equals("pricetype"))
            return "A.PRICETYPE";
        if (property.equals("active"))
            return "A.ACTIVE";
        if (property.equals("currency"))
            return "A.CURRENCY_ID";
        if (property.equals("AUTOPRICEUPDATE"))
            return "A.AUTOPRICEUPDATE";
        if (property.equals("code"))
            return "A.CODE";
        if (property.equals("description"))
            return "A.DESCRIPTION";
        if ("currency_code".equals(property))
            return "B.CODE";
        if (property.equals("priceIndexCode"))
            return "A.PRICEINDEXCODE";
        if (property.equals("usage"))
            return "A.USAGE";
        if (property.equals("defaultpricelist"))
            return "A.DEFAULTPRICELIST";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Active lists of the given price type with USAGE 0, ordered by code. A positive currency ID
     * restricts to that currency and a positive contract ID excludes lists already linked to that
     * contract; 0 or below skips either filter.
     */
    public List<GeneralPriceList> getAllGeneralPriceListsForContractPriceListCombo(int priceType, long contractID, long contractCurrencyID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<GeneralPriceList> al = null;
        try {
            String sqlStatement =
                "select GPL.GENERALPRICELIST_ID  from GENERALPRICELIST GPL  where GPL.ACTIVE = 'Y'    and GPL.PRICETYPE = ?    and GPL.USAGE = 0  " +
                (contractCurrencyID <= 0 ? " " : "  and GPL.CURRENCY_ID = ?  ") + (contractID <= 0 ? " " :
                                                                                    "  and not exists (        select CPL.CONTRACT_ID          from CONTRACTPRICELIST CPL         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID           and CPL.CONTRACT_ID = ?) ") +
                "order by GPL.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Placeholders follow the text: price type always, then currency and contract only
            // when positive. Example: contract 0 and currency 3 bind the type at 1 and the
            // currency at 2.
            stmt.setInt(idx++, priceType);
            if (contractCurrencyID > 0)
                stmt.setLong(idx++, contractCurrencyID);
            if (contractID > 0)
                stmt.setLong(idx++, contractID);

            rs = stmt.executeQuery();
            al = new ArrayList<GeneralPriceList>(rs.getFetchSize());
            GeneralPriceList gpl = null;
            while (rs.next()) {
                gpl = new GeneralPriceList(rs.getLong(1));
                // The query returns IDs only; loadInfo fills each list with one further query per
                // row.
                loadInfo(gpl);
                al.add(gpl);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Zet de einddatum van een contractpricelist en eventueel van de bijhorende prijslijsten per klant
     */
    public void inactivateContractPriceList(long contractPriceListID, long contractID, long generalPriceListID, java.sql.Date endDate,
                                            boolean putEndDateOnCustomerPriceList) throws ServerArchipelException {
        // Ends a contract price list on endDate and, when requested, also ends the customer
        // assignments of the same general price list for the contract's customers that are still
        // active after endDate. The contract price list update runs even when the second part is
        // skipped.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null, stmtUpd = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "update contractpricelist \n" + " set enddate = ?, systemuser_id = ?, timestamp = ? \n" +
                                  " where contractpricelist_id = ? ";
            stmtUpd = con.prepareStatement(sqlStatement);
            stmtUpd.setDate(1, endDate);
            stmtUpd.setLong(2, getSysUserID());
            stmtUpd.setTimestamp(3, Timestamp.valueOf(java.time.LocalDateTime.now()));
            stmtUpd.setLong(4, contractPriceListID);
            // stmtUpd is closed here because the variable is reused for the customer update;
            // finally closes only what it then holds.
            stmtUpd.executeUpdate();
            if (stmtUpd != null)
                stmtUpd.close();

            // Returning here still runs the finally block.
            if (!putEndDateOnCustomerPriceList)
                return;

            sqlStatement = "update pricelistpercustomer set dateinactive = ?, systemuser_id = ?, timestamp = ? where pricelistpercustomer_id = ?";
            stmtUpd = con.prepareStatement(sqlStatement);
            // Selects assignments of this list whose customer is a customer link of the contract
            // and whose dateinactive lies after endDate; assignments already ended on or before
            // endDate keep their own date, later ones are moved back to endDate.
            sqlStatement = "select distinct plc.pricelistpercustomer_id \n" + " from pricelistpercustomer plc \n" +
                           " where plc.generalpricelist_id = ? \n" +
                           "       and plc.customer_id in (select distinct cc.customer_link_id from contractcustomer cc \n" +
                           "                              where cc.contract_id = ?) \n" + "       and plc.dateinactive > ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, generalPriceListID);
            stmt.setLong(2, contractID);
            stmt.setDate(3, endDate);
            rs = stmt.executeQuery();
            long id = -1;
            // Each found assignment gets its own update through the one prepared statement, all
            // with the same endDate, user and fresh timestamp.
            while (rs.next()) {
                id = rs.getLong(1);
                stmtUpd.setDate(1, endDate);
                stmtUpd.setLong(2, getSysUserID());
                stmtUpd.setTimestamp(3, Timestamp.valueOf(java.time.LocalDateTime.now()));
                stmtUpd.setLong(4, id);
                stmtUpd.executeUpdate();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (stmtUpd != null)
                    stmtUpd.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * de hoogste numerice code in het systeem krijgen per SQL
     */

    public String getMaxNumericCodeForType(int priceType) throws ServerArchipelException {
        // Returns the next numeric code for a price type: the highest positive whole-number code
        // plus one, as text, or 1 when no such code exists.
        String ret = "1";
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Codes that isnumeric accepts are sorted by castVarcharAsNumber descending and all
            // others sort as 0, so the first row that parses to a positive long holds the highest
            // value. Example: codes 120, 99 and ABC give 121.
            String sqlStatement = "select gpl.code from generalpricelist gpl where gpl.pricetype = ? \n" +
                                  " order by (case when isnumeric(gpl.code) = 1 then castVarcharAsNumber(gpl.code)  else 0 end) desc ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, priceType);
            rs = stmt.executeQuery();
            String hlp = "";
            boolean found = false;
            long nr = 0;
            // Rows that Long.parseLong rejects, such as codes with decimals, count as 0 and are
            // passed over; the loop stops at the first positive value.
            while (!found && rs.next()) {
                hlp = rs.getString(1);
                try {
                    nr = Long.parseLong(hlp);
                } catch (NumberFormatException nfe) {
                    nr = 0;
                }
                if (nr > 0) {
                    found = true;
                    nr += 1;
                    ret = "" + nr;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    /**
     * we hebben in de general price list detail 2 gegevens nodig die eigenlijk afkomstig moeten zijn van de contractpricelist
     * maar niet zowieso al worden opgevuld, bovendien wordt hier onrechtstreeks een lijn in de list gebracht.
     */
    public void fillGenericPriceForMasterAccManagement(GeneralPriceList gpl, long customerID) throws ServerArchipelException {
        // Fills contract details for a list as seen by one customer: the first matching contract,
        // newest STARTDATE first and then by code, supplies agreed flag, contract ID, code and
        // description, and the list's usage is overwritten. Without a match the list is left
        // unchanged.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                "select cpl.agreed, c.contract_id, c.code, c.description, gpl.usage \n" + "from contractpricelist cpl, contract c, " +
                "contractcustomer cc, generalpricelist gpl \n" + "where gpl.generalpricelist_id = ? \n" +
                "      and cpl.generalpricelist_id = gpl.generalpricelist_id \n" + "      and cpl.contract_id = c.contract_id \n" +
                "      and c.contract_id = cc.contract_id \n" + "      and cc.customer_link_id = ? \n" + "ORDER BY C.STARTDATE DESC, C.CODE ASC ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, gpl.getID());
            stmt.setLong(idx++, customerID);

            rs = stmt.executeQuery();
            // Only the first row, the newest contract, fills the fields.
            if (rs.next()) {
                idx = 1;
                gpl.setContractPriceList(new ContractPriceList());
                gpl.getContractPriceList().setAgreed("Y".equals(rs.getString(idx++)));
                gpl.getContractPriceList().setContract(new Contract(rs.getLong(idx++)));
                gpl.getContractPriceList().getContract().setCode(rs.getString(idx++));
                gpl.getContractPriceList().getContract().setDescription(rs.getString(idx++));
                gpl.setUsage(rs.getInt(idx++));
            }
            //ok gemakshalve gaam ik de de twee in de contractpricelist.getcontract.getcontractcustomers genegeerd

            if (rs.next()) {
                // A second row means more than one contract matched; the contract's customer
                // collection is then replaced by a two-element list, so it has two entries exactly
                // when the query returned at least two rows. The first row guarantees the contract
                // price list set above exists.
                ArrayList ccList = new ArrayList();
                ccList.add(new String("1"));
                ccList.add(new String("2"));
                gpl.getContractPriceList().getContract().setContractCustomer(ccList);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Nagaan op de generalpricelist al iets gekoppeld is gebaseerd wat dat geen samenlevinsproblemen geeft tussen verschillande currency's
     */
    public boolean isLineLinkedToGeneralPriceList(long generalPriceListID, long currencyID) throws ServerArchipelException {
        // Returns true only when the list has at least one price line in one of the eight tables
        // queried (wash, rent, replacement, sales, weight, repair, emblem, insurance) and the
        // list's own currency equals currencyID.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isLineLinked = false;

        try {
            String sqlStatement =
                "select gpl.currency_id from generalpricelist gpl, generalwashprice gwp where gpl.generalpricelist_id = gwp.generalpricelist_id " +
                " and gpl.generalpricelist_id = ? " + "union " +
                "select gpl.currency_id from generalpricelist gpl, generalrentprice grp where gpl.generalpricelist_id = grp.generalpricelist_id " +
                " and gpl.generalpricelist_id = ? " + "union " +
                "select gpl.currency_id from generalpricelist gpl, generalreplacementprice greplacep where gpl.generalpricelist_id = greplacep.generalpricelist_id " +
                " and gpl.generalpricelist_id = ? " + "union " +
                "select gpl.currency_id from generalpricelist gpl, generalsalesprice gsp where gpl.generalpricelist_id = gsp.generalpricelist_id " +
                " and gpl.generalpricelist_id = ? " + "union " +
                "select gpl.currency_id from generalpricelist gpl, generalweightprice gwp where gpl.generalpricelist_id = gwp.generalpricelist_id " +
                " and gpl.generalpricelist_id = ? " + "union " +
                "select gpl.currency_id from generalpricelist gpl, generalrepairprice grepairp where gpl.generalpricelist_id = grepairp.generalpricelist_id " +
                " and gpl.generalpricelist_id = ? " + "union " +
                "select gpl.currency_id from generalpricelist gpl, generalemblemprice gep where gpl.generalpricelist_id = gep.generalpricelist_id " +
                " and gpl.generalpricelist_id = ? " + "union " +
                "select gpl.currency_id from generalpricelist gpl, generalinsuranceprice gip where gpl.generalpricelist_id = gip.generalpricelist_id " +
                " and gpl.generalpricelist_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            // The same list ID fills all eight placeholders, one per UNION branch.
            for (int i = 1; i < 9; i++) {
                stmt.setLong(i, generalPriceListID);
            }
            // Every branch returns the list's own currency and UNION removes duplicates, so at
            // most one row comes back. Example: a list in currency 5 with rent lines gives true
            // for 5 and false for 7, and any currency gives false when no lines exist.
            rs = stmt.executeQuery();
            // kijken of die wel al iets is toegevoegd
            if (rs.next() && rs.getLong(1) == currencyID)
                isLineLinked = true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return isLineLinked;
    }

    /**
     * Shorthand that scopes the check to all customers of the given master account.
     */
    public List<GeneralPriceList> notAllowedPriceListsDefined(SelectionCriteria sc) throws ServerArchipelException {
        return notAllowedPriceListsDefined(sc, false);
    }

    /**
     * Lists assigned to customers in PRICELISTPERCUSTOMER that no contract price list uses. With
     * isForCurrentCustomerOnly false, customerID is read as a master account and all its customers
     * count; with true, only that customer. The join yields one row per assignment, so a list
     * assigned to two customers appears twice.
     */
    public List<GeneralPriceList> notAllowedPriceListsDefined(SelectionCriteria sc, boolean isForCurrentCustomerOnly)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<GeneralPriceList> al = new ArrayList();
        try {
            String sqlStatement =
                "select A.GENERALPRICELIST_ID, A.PRICETYPE, A.CODE, A.DESCRIPTION\n" + " from GENERALPRICELIST A join PRICELISTPERCUSTOMER PC on PC.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID\n" +
                "where not exists (select 1 from CONTRACTPRICELIST CP where CP.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID)\n";
            if (!isForCurrentCustomerOnly)
                sqlStatement +=
                    "and PC.CUSTOMER_ID in (select CU.CUSTOMER_ID from CUSTOMER CU where CU.MASTERACCOUNT_ID = ?)\n ";
            else
                sqlStatement += "and PC.CUSTOMER_ID = ?\n";
            long customerID = -1;
            SelectionCriteria.ConditionObject co = sc.getConditionForField("contractUsage");
            // customerID is taken out of sc so it becomes bind parameter 1 instead of a generic
            // condition; -1 is bound when the criteria carry none.
            co = sc.getConditionForField("customerID");
            if (co != null) {
                customerID = (Long) co.getValue();
                sc.removeCondition(co);
            }
            final String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement += "and " + sqlWhere;
            }
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The customer or master account ID is always parameter 1, so generic conditions start
            // at 2.
            stmt.setLong(idx++, customerID);
            if (sqlWhere != null)
                doBindVariables(idx, stmt, sc);

            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                GeneralPriceList generalpricelist = new GeneralPriceList(rs.getLong(idx++)); // id
                generalpricelist.setPriceType(rs.getShort(idx++));
                generalpricelist.setCode(rs.getString(idx++));
                generalpricelist.setDescription(rs.getString(idx));
                al.add(generalpricelist);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Updates the price index code and lock date of one list; a null argument leaves that column
     * out of the SET list, while the audit columns are always set. Example: only a lock date binds
     * it at 1, user at 2, timestamp at 3 and the list ID at 4.
     */
    public void updatePerChain(long generalPriceListID, String newPriceIndexCode, Date newLockDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpd = null;

        try {
            String sqlStatement = "update generalpricelist set " + (newPriceIndexCode != null ? "priceindexcode = ?, " : "") +
                                  (newLockDate != null ? "priceUpdateLockDate = ?, " : "") + "systemuser_id = ?, timestamp = ? " +
                                  "where generalpricelist_id = ? ";
            stmtUpd = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (newPriceIndexCode != null) {
                stmtUpd.setString(idx++, newPriceIndexCode);
            }
            if (newLockDate != null)
                stmtUpd.setDate(idx++, newLockDate);
            stmtUpd.setLong(idx++, getSysUserID());
            stmtUpd.setTimestamp(idx++, Timestamp.valueOf(java.time.LocalDateTime.now()));
            stmtUpd.setLong(idx++, generalPriceListID);
            stmtUpd.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmtUpd != null)
                    stmtUpd.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }


    public boolean arePricesDefinedForPriceList(long generalPriceListID, int priceType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean arePricesDefinedForPriceList = false;
        final String tableName;
        // Price types 1 to 7, 9, 10 and 12 to 16 each name their price table; any other type
        // leaves the name empty.
        switch (priceType) {
        case 1:
            tableName = "GENERALWASHPRICE";
            break;
        case 2:
            tableName = "GENERALRENTPRICE";
            break;
        case 3:
            tableName = "GENERALREPLACEMENTPRICE";
            break;
        case 4:
            tableName = "GENERALSALESPRICE";
            break;
        case 5:
            tableName = "GENERALWEIGHTPRICE";
            break;
        case 6:
            tableName = "GENERALREPAIRPRICE";
            break;
        case 7:
            tableName = "GENERALEMBLEMPRICE";
            break;
        case 9:
            tableName = "GENERALINSURANCEPRICE";
            break;
        case 10:
            tableName = "GENERALSPECIALCHARGEPRICE";
            break;
        case 12:
            tableName = "GENERALSPECSIZECHARGEPRICE";
            break;
        case 13:
            tableName = "GENERALCONTAINERRENTPRICE";
            break;
        case 14:
            tableName = "GENERALCONTAINERDELPRICE";
            break;
        case 15:
            tableName = "GENERALCONTAINERRETCREDIT";
            break;
        case 16:
            tableName = "GENERALSERVICEEVENTPRICE";
            break;
        default:
            tableName = "";
        }
        try {
            // The table name is concatenated into the SQL; only the list ID is a bind parameter,
            // and one matching row makes the result true.
            String sqlStatement = "select GP.GENERALPRICELIST_ID\n from " + tableName + " GP\n" + " where GP.GENERALPRICELIST_ID = ? \n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, generalPriceListID);
            rs = stmt.executeQuery();
            if (rs.next())
                arePricesDefinedForPriceList = true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return arePricesDefinedForPriceList;
    }


    /**
     * True when some price list assigned to the customer has a sales price for the product and
     * size and is flagged SALESVOLUMEPRICE Y. The early return still runs finally, which closes
     * the result set and statement.
     */
    public boolean hasGeneralPriceListWithVolumePricing(long cust_id, long prod_id, long size_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                "SELECT 1\n" + "  FROM generalpricelist gpl\n" + " WHERE gpl.generalpricelist_id IN (\n" +
                "       SELECT DISTINCT gsp.generalpricelist_id\n" + "         FROM generalsalesprice gsp\n" +
                "        WHERE gsp.generalpricelist_id IN\n" + "              (SELECT DISTINCT plc.generalpricelist_id\n" +
                "                 FROM pricelistpercustomer plc\n" + "                WHERE plc.customer_id = ?\n" +
                "                  AND plc.generalpricelist_id IS NOT NULL)\n" + "          AND gsp.product_id = ?\n" +
                "          AND gsp.sizedefinition_id = ?)\n" + "   AND gpl.salesvolumeprice = 'Y'";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust_id);
            stmt.setLong(2, prod_id);
            stmt.setLong(3, size_id);
            rs = stmt.executeQuery();
            if (rs.next())
                return true;
            else {
                DbUtils.close(stmt);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * Collects price lines awaiting ratification. A positive price type runs that type's query; 0
     * or below runs the nine queries joined by UNION ALL. Every builder returns the same 28
     * columns in the same order, filling columns its table lacks with 0 or empty strings, which
     * lets the branches be united and read by one mapping loop.
     */
    public List<DTOPriceRatification> getGeneralPricesForRatificationDialog(int priceType, long generalPriceListID, long currencyID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOPriceRatification> resultList = Collections.<DTOPriceRatification> emptyList();
        String sqlStatement = null;
        if (priceType > 0)
            switch (priceType) {
            case 1:
                sqlStatement = getSQLStatementForWashPrice(generalPriceListID, currencyID);
                break;
            case 2:
                sqlStatement = getSQLStatementForRentPrice(generalPriceListID, currencyID);
                break;
            case 3:
                sqlStatement = getSQLStatementForReplacementPrice(generalPriceListID, currencyID);
                break;
            case 4:
                sqlStatement = getSQLStatementForSalesPrice(generalPriceListID, currencyID);
                break;
            case 5:
                sqlStatement = getSQLStatementForWeightPrice(generalPriceListID, currencyID);
                break;
            case 6:
                sqlStatement = getSQLStatementForRepairPrice(generalPriceListID, currencyID);
                break;
            case 7:
                sqlStatement = getSQLStatementForEmblemPrice(generalPriceListID, currencyID);
                break;
            case 9:
                sqlStatement = getSQLStatementForInsurancePrice(generalPriceListID, currencyID);
                break;
            case 10:
                sqlStatement = getSQLStatementForSpecialChargePrice(generalPriceListID, currencyID);
            default:
                break;
            }
        else {
            StringBuilder sb = new StringBuilder();
            sb.append("(" + getSQLStatementForWashPrice(generalPriceListID, currencyID) + ")").append("\r\n");
            sb.append("union all").append("\r\n");
            sb.append("(" + getSQLStatementForRentPrice(generalPriceListID, currencyID) + ")").append("\r\n");
            sb.append("union all").append("\r\n");
            sb.append("(" + getSQLStatementForReplacementPrice(generalPriceListID, currencyID) + ")").append("\r\n");
            sb.append("union all").append("\r\n");
            sb.append("(" + getSQLStatementForSalesPrice(generalPriceListID, currencyID) + ")").append("\r\n");
            sb.append("union all").append("\r\n");
            sb.append("(" + getSQLStatementForWeightPrice(generalPriceListID, currencyID) + ")").append("\r\n");
            sb.append("union all").append("\r\n");
            sb.append("(" + getSQLStatementForRepairPrice(generalPriceListID, currencyID) + ")").append("\r\n");
            sb.append("union all").append("\r\n");
            sb.append("(" + getSQLStatementForEmblemPrice(generalPriceListID, currencyID) + ")").append("\r\n");
            sb.append("union all").append("\r\n");
            sb.append("(" + getSQLStatementForInsurancePrice(generalPriceListID, currencyID) + ")").append("\r\n");
            sb.append("union all").append("\r\n");
            sb.append("(" + getSQLStatementForSpecialChargePrice(generalPriceListID, currencyID) + ")").append("\r\n");
            sqlStatement = sb.toString();
        }
        try {
            // The statement text and the parameter mapping below follow the same branching on
            // priceType, so each placeholder gets a value.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The session language is bound into each description subselect.
            long languageID = getSession().getCurrentLanguage().getID();
            if (priceType > 0) {
                switch (priceType) {
                // A single-type mapper starts at 1; the index it returns is not needed.
                case 1:
                    mapParametersForWashPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                    break;
                case 2:
                    mapParametersForRentPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                    break;
                case 3:
                    mapParametersForReplacementPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                    break;
                case 4:
                    mapParametersForSalesPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                    break;
                case 5:
                    mapParametersForWeightPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                    break;
                case 6:
                    mapParametersForRepairPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                    break;
                case 7:
                    mapParametersForEmblemPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                    break;
                case 9:
                    mapParametersForInsurancePrice(stmt, idx, generalPriceListID, currencyID, languageID);
                    break;
                case 10:
                    mapParametersForSpecialChargePrice(stmt, idx, generalPriceListID, currencyID, languageID);
                default:
                    break;
                }
            } else {
                // Each mapper returns the next free index so the union's parameters chain. Example
                // for all types with list ID 10: wash uses 1 to 6, rent 7 to 12, replacement 13 to
                // 17, sales 18 to 22, weight 23 to 26, repair 27 to 30, emblem 31 to 35, insurance
                // 36 to 41 and special charge 42 to 45.
                idx = mapParametersForWashPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                idx = mapParametersForRentPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                idx = mapParametersForReplacementPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                idx = mapParametersForSalesPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                idx = mapParametersForWeightPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                idx = mapParametersForRepairPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                idx = mapParametersForEmblemPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                idx = mapParametersForInsurancePrice(stmt, idx, generalPriceListID, currencyID, languageID);
                idx = mapParametersForSpecialChargePrice(stmt, idx, generalPriceListID, currencyID, languageID);
            }
            rs = stmt.executeQuery();
            // The result list is replaced before reading, so a query with no rows returns a new
            // empty ArrayList.
            resultList = new ArrayList<DTOPriceRatification>();
            while (rs.next()) {
                int i = 1;
                DTOPriceRatification gp = new DTOPriceRatification();
                // Columns are read by position in the shared 28-column layout; column 18, the
                // second price type, comes from the table only for wash prices and is 0 for the
                // others.
                gp.setPriceListType(rs.getInt(i++)); //pricelisttype
                gp.setID(rs.getLong(i++)); //id washprice/rentprice/ replacement price
                gp.setCustomerNumber(rs.getString(i++));//CODE
                gp.setCustomerName(rs.getString(i++));
                gp.setCurrencyCode(rs.getString(i++));
                gp.setPrice(rs.getDouble(i++));
                gp.setRatificationStartDate(rs.getDate(i++));
                gp.setCreationUser(rs.getString(i++));
                gp.setCreationTimestamp(rs.getTimestamp(i++));
                gp.setSystemUser(rs.getString(i++));
                gp.setTimestamp(rs.getTimestamp(i++));
                gp.setProductCode(rs.getString(i++));
                gp.setProductDescription(rs.getString(i++));
                gp.setSizeCode(rs.getString(i++));
                gp.setSizeDescription(rs.getString(i++));
                gp.setFinishingMethodCode(rs.getString(i++));
                gp.setFinishingMethodDescription(rs.getString(i++));
                gp.setPriceType(rs.getInt(i++));
                gp.setChangesPerWeek(rs.getInt(i++));
                gp.setTypeOfRent(rs.getInt(i++));
                gp.setInvoiceFrequencyNumber(rs.getInt(i++));
                gp.setVolumePrice(rs.getInt(i++));
                gp.setPercentage(rs.getDouble(i++));
                gp.setMinimumAmount(rs.getDouble(i++));
                gp.setMaximumAmount(rs.getDouble(i++));
                gp.setPricePerMinute(rs.getDouble(i++));
                gp.setSelectableFor(rs.getInt(i++));
                // Only weight prices carry a soil value; the other queries select an empty string,
                // which reads as false.
                gp.setSoil("Y".equals(rs.getString(i++)));

                resultList.add(gp);
            }
        } catch (SQLException sqlex) {
            ExceptionHandlerServer.handle(sqlex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return resultList;
    }

    // Ophalen prijsverhogingen wasprijzen
    private String getSQLStatementForWashPrice(long generalPriceListID, long currencyID) {
        // Wash price lines whose startdate, truncated to the day, equals the bound date, with
        // list, currency, users, product, size and finishing method. The three
        // getCFsDescriptionSubSelect calls are why mapParametersForWashPrice binds the language
        // three times before the price type.
        return "select gpl.pricetype,\r\n" + "       gwp.generalwashprice_id,\r\n" + "       gpl.code,\r\n" +
               "       gpl.description,\r\n" +
               "       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n" + "       gwp.price,\r\n" +
               "       gwp.ratificationstartdate,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = gwp.creationuser_id),\r\n" +
               "       gwp.creationtimestamp,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = gwp.systemuser_id),\r\n" +
               "       gwp.timestamp,\r\n" + "       (select p.code from product p where p.product_id = gwp.product_id) p_code,\r\n" +
               getCFsDescriptionSubSelect("gwp.product_id", "product") + ",\r\n" +
               "       (select sd.code\r\n          from sizedefinition sd\r\n         where sd.sizedefinition_id = gwp.sizedefinition_id) sd_code,\r\n" +
               getCFsDescriptionSubSelect("gwp.sizedefinition_id", "sizedefinition") + ",\r\n" +
               "       (select fm.code\r\n          from finishingmethod fm\r\n         where fm.finishingmethod_id = gwp.finishingmethod_id) fm_code,\r\n" +
               getCFsDescriptionSubSelect("gwp.finishingmethod_id", "finishingmethod") + ",\r\n" + "       gwp.pricetype,\r\n" +
               "       0 changesperweek,\r\n" + "       0 typeofrent,\r\n" + "       0 invoicefrequencynumber,\r\n" + "       0 volumeprice,\r\n" +
               "       0 percentage,\r\n" + "       0 minimumAmount,\r\n" + "       0 maximumAmount,\r\n" + "       0 priceperminute,\r\n" +
               "       0 selectableFor,\r\n" + "       '' soil\r\n" + "  from generalpricelist gpl, generalwashprice gwp\r\n" +
               " where gwp.generalpricelist_id = gpl.generalpricelist_id\r\n" + "   and gpl.pricetype = ?\r\n" +
               "   and trunc(gwp.startdate) = trunc(?)\r\n" + getSQLWhereForRatification(generalPriceListID, currencyID);
    }

    /**
     * Binds from idx: language three times, price type 1, the date for the startdate match, then
     * the list or currency filter; returns the next free index.
     */
    private int mapParametersForWashPrice(PreparedStatement stmt, int idx, long generalPriceListID, long currencyID, long languageID)
        throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 1);
        // The date compared with trunc(startdate) is ABSDateUtils' maximum date, so only lines
        // still carrying that start date are listed; confirmRatification replaces it with
        // ratificationstartdate.
        stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    // Ophalen prijsverhogingen huurprijzen
    private String getSQLStatementForRentPrice(long generalPriceListID, long currencyID) {
        // Same layout as the wash query; rent fills changesperweek, typeofrent and
        // invoicefrequencynumber instead of the price type column and also has three description
        // subselects.
        return "select gpl.pricetype,\r\n" + "       grp.generalrentprice_id,\r\n" + "       gpl.code,\r\n" + "       gpl.description,\r\n" +
               "       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n" + "       grp.price,\r\n" +
               "       grp.ratificationstartdate,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = grp.creationuser_id),\r\n" +
               "       grp.creationtimestamp,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = grp.systemuser_id),\r\n" +
               "       grp.timestamp,\r\n" + "       (select p.code from product p where p.product_id = grp.product_id) p_code,\r\n" +
               getCFsDescriptionSubSelect("grp.product_id", "product") + ",\r\n" +
               "       (select sd.code\r\n          from sizedefinition sd\r\n         where sd.sizedefinition_id = grp.sizedefinition_id) sd_code,\r\n" +
               getCFsDescriptionSubSelect("grp.sizedefinition_id", "sizedefinition") + ",\r\n" +
               "       (select fm.code\r\n          from finishingmethod fm\r\n         where fm.finishingmethod_id = grp.finishingmethod_id) fm_code,\r\n" +
               getCFsDescriptionSubSelect("grp.finishingmethod_id", "finishingmethod") + ",\r\n" + "       0 pricetype,\r\n" +
               "       grp.changesperweek,\r\n" + "       grp.typeofrent,\r\n" + "       grp.invoicefrequencynumber,\r\n" +
               "       0 volumeprice,\r\n" + "       0 percentage,\r\n" + "       0 minimumAmount,\r\n" + "       0 maximumAmount,\r\n" +
               "       0 priceperminute,\r\n" + "       0 selectableFor,\r\n" + "       '' soil\r\n" +
               "  from generalpricelist gpl, generalrentprice grp\r\n" + " where grp.generalpricelist_id = gpl.generalpricelist_id\r\n" +
               "   and gpl.pricetype = ?\r\n" + "   and trunc(grp.startdate) = trunc(?)\r\n" +
               getSQLWhereForRatification(generalPriceListID, currencyID);
    }

    /**
     * Three language values, type 2, the maximum date, then the filter.
     */
    private int mapParametersForRentPrice(PreparedStatement stmt, int idx, long generalPriceListID, long currencyID, long languageID)
        throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 2);
        stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    // Ophalen prijsverhogingen vervangingsprijzen
    private String getSQLStatementForReplacementPrice(long generalPriceListID, long currencyID) {
        // Only product and size have descriptions here, so the finishing-method columns are empty
        // strings and just two language parameters are needed.
        return "select gpl.pricetype,\r\n" + "       grpp.generalreplacementprice_id,\r\n" + "       gpl.code,\r\n" +
               "       gpl.description,\r\n" +
               "       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n" + "       grpp.price,\r\n" +
               "       grpp.ratificationstartdate,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = grpp.creationuser_id),\r\n" +
               "       grpp.creationtimestamp,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = grpp.systemuser_id),\r\n" +
               "       grpp.timestamp,\r\n" +
               "       (select p.code from product p where p.product_id = grpp.product_id) p_code,\r\n" +
               getCFsDescriptionSubSelect("grpp.product_id", "product") + ",\r\n" +
               "       (select sd.code\r\n          from sizedefinition sd\r\n         where sd.sizedefinition_id = grpp.sizedefinition_id) sd_code,\r\n" +
               getCFsDescriptionSubSelect("grpp.sizedefinition_id", "sizedefinition") + ",\r\n" + "       '' fm_code,\r\n" +
               "       '' fm_desc,\r\n" + "       0 pricetype,\r\n" + "       0 changesperweek,\r\n" + "       0 typeofrent,\r\n" +
               "       0 invoicefrequencynumber,\r\n" + "       0 volumeprice,\r\n" + "       0 percentage,\r\n" + "       0 minimumAmount,\r\n" +
               "       0 maximumAmount,\r\n" + "       0 priceperminute,\r\n" + "       0 selectableFor,\r\n" + "       '' soil\r\n" +
               "  from generalpricelist gpl, generalreplacementprice grpp\r\n" + " where grpp.generalpricelist_id = gpl.generalpricelist_id\r\n" +
               "   and gpl.pricetype = ?\r\n" + "   and trunc(grpp.startdate) = trunc(?)\r\n" +
               getSQLWhereForRatification(generalPriceListID, currencyID);
    }

    /**
     * Two language values, type 3, maximum date and the filter: four positions, or five with a
     * list or currency filter.
     */
    private int mapParametersForReplacementPrice(PreparedStatement stmt, int idx, long generalPriceListID, long currencyID, long languageID)
        throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 3);
        stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    // Ophalen prijsverhogingen verkoopprijzen
    private String getSQLStatementForSalesPrice(long generalPriceListID, long currencyID) {
        // Same shape as the replacement query, plus gsp.volumeprice in the volume price column.
        return "select gpl.pricetype,\r\n" + "       gsp.generalsalesprice_id,\r\n" + "       gpl.code,\r\n" + "       gpl.description,\r\n" +
               "       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n" + "       gsp.price,\r\n" +
               "       gsp.ratificationstartdate,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = gsp.creationuser_id),\r\n" +
               "       gsp.creationtimestamp,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = gsp.systemuser_id),\r\n" +
               "       gsp.timestamp,\r\n" + "       (select p.code from product p where p.product_id = gsp.product_id) p_code,\r\n" +
               getCFsDescriptionSubSelect("gsp.product_id", "product") + ",\r\n" +
               "       (select sd.code\r\n          from sizedefinition sd\r\n         where sd.sizedefinition_id = gsp.sizedefinition_id) sd_code,\r\n" +
               getCFsDescriptionSubSelect("gsp.sizedefinition_id", "sizedefinition") + ",\r\n" + "       '' fm_code,\r\n" +
               "       '' fm_desc,\r\n" + "       0 pricetype,\r\n" + "       0 changesperweek,\r\n" + "       0 typeofrent,\r\n" +
               "       0 invoicefrequencynumber,\r\n" + "       gsp.volumeprice,\r\n" + "       0 percentage,\r\n" +
               "       0 minimumAmount,\r\n" + "       0 maximumAmount,\r\n" + "       0 priceperminute,\r\n" + "       0 selectableFor,\r\n" +
               "       '' soil\r\n" + "  from generalpricelist gpl, generalsalesprice gsp\r\n" +
               " where gsp.generalpricelist_id = gpl.generalpricelist_id\r\n" + "   and gpl.pricetype = ?\r\n" +
               "   and trunc(gsp.startdate) = trunc(?)\r\n" + getSQLWhereForRatification(generalPriceListID, currencyID);
    }

    /**
     * Two language values, type 4, maximum date and the filter.
     */
    private int mapParametersForSalesPrice(PreparedStatement stmt, int idx, long generalPriceListID, long currencyID, long languageID)
        throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 4);
        stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    // Ophalen prijsverhogingen gewicht prijzen
    private String getSQLStatementForWeightPrice(long generalPriceListID, long currencyID) {
        // Keyed by weighing category instead of product: its code and description take the product
        // columns, size and finishing method are empty, the soil flag comes from the table, and
        // one description subselect means one language value.
        return "select gpl.pricetype,\r\n" + "       gwgp.generalweightprice_id,\r\n" + "       gpl.code,\r\n" +
               "       gpl.description,\r\n" +
               "       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n" + "       gwgp.price,\r\n" +
               "       gwgp.ratificationstartdate,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = gwgp.creationuser_id),\r\n" +
               "       gwgp.creationtimestamp,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = gwgp.systemuser_id),\r\n" +
               "       gwgp.timestamp,\r\n" +
               "       (select w.code\r\n          from weighingcategory w\r\n         where w.weighingcategory_id = gwgp.weighingcategory_id) w_code,\r\n" +
               getCFsDescriptionSubSelect("gwgp.weighingcategory_id", "weighingcategory") + ",\r\n" + "       '' sd_code,\r\n" +
               "       '' sd_desc,\r\n" + "       '' fm_code,\r\n" + "       '' fm_desc,\r\n" + "       0 pricetype,\r\n" +
               "       0 changesperweek,\r\n" + "       0 typeofrent,\r\n" + "       0 invoicefrequencynumber,\r\n" + "       0 volumeprice,\r\n" +
               "       0 percentage,\r\n" + "       0 minimumAmount,\r\n" + "       0 maximumAmount,\r\n" + "       0 priceperminute,\r\n" +
               "       0 selectableFor,\r\n" + "       gwgp.soil\r\n" + "  from generalpricelist gpl, generalweightprice gwgp\r\n" +
               " where gwgp.generalpricelist_id = gpl.generalpricelist_id\r\n" + "   and gpl.pricetype = ?\r\n" +
               "   and trunc(gwgp.startdate) = trunc(?)\r\n" + getSQLWhereForRatification(generalPriceListID, currencyID);
    }

    /**
     * One language value, type 5, maximum date and the filter.
     */
    private int mapParametersForWeightPrice(PreparedStatement stmt, int idx, long generalPriceListID, long currencyID, long languageID)
        throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 5);
        stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    // Ophalen prijsverhogingen reparatie prijzen
    private String getSQLStatementForRepairPrice(long generalPriceListID, long currencyID) {
        // Joins REPAIRTYPE for the code and selectableFor and fills priceperminute; one
        // description subselect.
        return "select gpl.pricetype,\r\n" + "       grep.generalrepairprice_id,\r\n" + "       gpl.code,\r\n" + "       gpl.description,\r\n" +
               "       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n" + "       grep.price,\r\n" +
               "       grep.ratificationstartdate,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = grep.creationuser_id),\r\n" +
               "       grep.creationtimestamp,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = grep.systemuser_id),\r\n" +
               "       grep.timestamp,\r\n" + "       rt.code rt_code,\r\n" + getCFsDescriptionSubSelect("grep.repairtype_id", "repairtype") +
               ",\r\n" + "       '' sd_code,\r\n" + "       '' sd_desc,\r\n" + "       '' fm_code,\r\n" + "       '' fm_desc,\r\n" +
               "       0 pricetype,\r\n" + "       0 changesperweek,\r\n" + "       0 typeofrent,\r\n" +
               "       0 invoicefrequencynumber,\r\n" + "       0 volumeprice,\r\n" + "       0 percentage,\r\n" + "       0 minimumAmount,\r\n" +
               "       0 maximumAmount,\r\n" + "       grep.priceperminute,\r\n" + "       rt.selectableFor,\r\n" + "       '' soil\r\n" +
               "  from generalpricelist gpl, generalrepairprice grep, repairtype rt\r\n" +
               " where grep.generalpricelist_id = gpl.generalpricelist_id\r\n" + "   and grep.repairtype_id = rt.repairtype_id\r\n" +
               "   and gpl.pricetype = ?\r\n" + "   and trunc(grep.startdate) = trunc(?)\r\n" +
               getSQLWhereForRatification(generalPriceListID, currencyID);
    }

    /**
     * One language value, type 6, maximum date and the filter.
     */
    private int mapParametersForRepairPrice(PreparedStatement stmt, int idx, long generalPriceListID, long currencyID, long languageID)
        throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 6);
        stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    // Ophalen prijsverhogingen embleem - embleemprijzen
    private String getSQLStatementForEmblemPrice(long generalPriceListID, long currencyID) {
        // Same shape as the replacement query on the emblem table: product and size with two
        // description subselects.
        return "select gpl.pricetype,\r\n" + "       gep.generalemblemprice_id,\r\n" + "       gpl.code,\r\n" + "       gpl.description,\r\n" +
               "       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n" + "       gep.price,\r\n" +
               "       gep.ratificationstartdate,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = gep.creationuser_id),\r\n" +
               "       gep.creationtimestamp,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = gep.systemuser_id),\r\n" +
               "       gep.timestamp,\r\n" + "       (select p.code from product p where p.product_id = gep.product_id) p_code,\r\n" +
               getCFsDescriptionSubSelect("gep.product_id", "product") + ",\r\n" +
               "       (select sd.code\r\n          from sizedefinition sd\r\n         where sd.sizedefinition_id = gep.sizedefinition_id) sd_code,\r\n" +
               getCFsDescriptionSubSelect("gep.sizedefinition_id", "sizedefinition") + ",\r\n" + "       '' fm_code,\r\n" +
               "       '' fm_desc,\r\n" + "       0 pricetype,\r\n" + "       0 changesperweek,\r\n" + "       0 typeofrent,\r\n" +
               "       0 invoicefrequencynumber,\r\n" + "       0 volumeprice,\r\n" + "       0 percentage,\r\n" + "       0 minimumAmount,\r\n" +
               "       0 maximumAmount,\r\n" + "       0 priceperminute,\r\n" + "       0 selectableFor,\r\n" + "       '' soil\r\n" +
               "  from generalpricelist gpl, generalemblemprice gep\r\n" + " where gep.generalpricelist_id = gpl.generalpricelist_id\r\n" +
               "   and gpl.pricetype = ?\r\n" + "   and trunc(gep.startdate) = trunc(?)\r\n" +
               getSQLWhereForRatification(generalPriceListID, currencyID);
    }

    /**
     * Two language values, type 7, maximum date and the filter.
     */
    private int mapParametersForEmblemPrice(PreparedStatement stmt, int idx, long generalPriceListID, long currencyID, long languageID)
        throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 7);
        stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    // Ophalen prijsverhogingen verzekeringsprijzen
    private String getSQLStatementForInsurancePrice(long generalPriceListID, long currencyID) {
        // Same shape as the wash query on the insurance table, except that the price type column
        // is 0; three description subselects.
        return "select gpl.pricetype,\r\n" + "       gip.generalinsuranceprice_id,\r\n" + "       gpl.code,\r\n" +
               "       gpl.description,\r\n" +
               "       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n" + "       gip.price,\r\n" +
               "       gip.ratificationstartdate,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = gip.creationuser_id),\r\n" +
               "       gip.creationtimestamp,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = gip.systemuser_id),\r\n" +
               "       gip.timestamp,\r\n" + "       (select p.code from product p where p.product_id = gip.product_id) p_code,\r\n" +
               getCFsDescriptionSubSelect("gip.product_id", "product") + ",\r\n" +
               "       (select sd.code\r\n          from sizedefinition sd\r\n         where sd.sizedefinition_id = gip.sizedefinition_id) sd_code,\r\n" +
               getCFsDescriptionSubSelect("gip.sizedefinition_id", "sizedefinition") + ",\r\n" +
               "       (select fm.code\r\n          from finishingmethod fm\r\n         where fm.finishingmethod_id = gip.finishingmethod_id) fm_code,\r\n" +
               getCFsDescriptionSubSelect("gip.finishingmethod_id", "finishingmethod") + ",\r\n" + "       0 pricetype,\r\n" +
               "       0 changesperweek,\r\n" + "       0 typeofrent,\r\n" + "       0 invoicefrequencynumber,\r\n" +
               "       0 volumeprice,\r\n" + "       0 percentage,\r\n" + "       0 minimumAmount,\r\n" + "       0 maximumAmount,\r\n" +
               "       0 priceperminute,\r\n" + "       0 selectableFor,\r\n" + "       '' soil\r\n" +
               "  from generalpricelist gpl, generalinsuranceprice gip\r\n" + " where gip.generalpricelist_id = gpl.generalpricelist_id\r\n" +
               "   and gpl.pricetype = ?\r\n" + "   and trunc(gip.startdate) = trunc(?)\r\n" +
               getSQLWhereForRatification(generalPriceListID, currencyID);
    }

    /**
     * Three language values, type 9, maximum date and the filter.
     */
    private int mapParametersForInsurancePrice(PreparedStatement stmt, int idx, long generalPriceListID, long currencyID, long languageID)
        throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 9);
        stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    // Ophalen prijsverhogingen meerprijzen (specialcharge prices)
    private String getSQLStatementForSpecialChargePrice(long generalPriceListID, long currencyID) {
        // Keyed by special charge code and description, and fills percentage, minimumAmount and
        // maximumAmount; one description subselect.
        return "select gpl.pricetype,\r\n" + "       gscp.generalspecialchargeprice_id,\r\n" + "       gpl.code,\r\n" +
               "       gpl.description,\r\n" +
               "       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n" + "       gscp.price,\r\n" +
               "       gscp.ratificationstartdate,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = gscp.creationuser_id),\r\n" +
               "       gscp.creationtimestamp,\r\n" +
               "       (select su.username\r\n          from systemuser su\r\n         where su.systemuser_id = gscp.systemuser_id),\r\n" +
               "       gscp.timestamp,\r\n" +
               "       (select sc.code\r\n          from specialcharge sc\r\n         where sc.specialcharge_id = gscp.specialcharge_id) sc_code,\r\n" +
               getCFsDescriptionSubSelect("gscp.specialcharge_id", "specialcharge") + ",\r\n" + "       '' sd_code,\r\n" +
               "       '' sd_desc,\r\n" + "       '' fm_code,\r\n" + "       '' fm_desc,\r\n" + "       0 pricetype,\r\n" +
               "       0 changesperweek,\r\n" + "       0 typeofrent,\r\n" + "       0 invoicefrequencynumber,\r\n" + "       0 volumeprice,\r\n" +
               "       gscp.percentage,\r\n" + "       gscp.minimumAmount,\r\n" + "       gscp.maximumAmount,\r\n" + "       0 priceperminute,\r\n" +
               "       0 selectableFor,\r\n" + "       '' soil\r\n" + "  from generalpricelist gpl, generalspecialchargeprice gscp\r\n" +
               " where gscp.generalpricelist_id = gpl.generalpricelist_id\r\n" + "   and gpl.pricetype = ?\r\n" +
               "   and trunc(gscp.startdate) = trunc(?)\r\n" + getSQLWhereForRatification(generalPriceListID, currencyID);
    }

    /**
     * One language value, type 10, maximum date and the filter.
     */
    private int mapParametersForSpecialChargePrice(PreparedStatement stmt, int idx, long generalPriceListID, long currencyID, long languageID)
        throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 10);
        stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    /**
     * A positive list ID filters on that list and makes the currency irrelevant; otherwise a
     * positive currency filters on currency; otherwise nothing is added. Example: list 0 and
     * currency 3 give the currency clause only.
     */
    private String getSQLWhereForRatification(long generalPriceListID, long currencyID) {
        return (generalPriceListID > 0 ? "   and gpl.generalpricelist_id = ?\r\n" : "") +
               (generalPriceListID <= 0 && currencyID > 0 ? "   and gpl.currency_id = ?\r\n" : "");
    }

    /**
     * Binds exactly the placeholders getSQLWhereForRatification added, under the same conditions,
     * and returns the next index.
     */
    private int mapParametersWhereForRatification(PreparedStatement stmt, int idx, long generalPriceListID, long currencyID)
        throws SQLException {
        if (generalPriceListID > 0)
            stmt.setLong(idx++, generalPriceListID);

        if (generalPriceListID <= 0 && currencyID > 0)
            stmt.setLong(idx++, currencyID);
        return idx;
    }

    /**
     * For each DTO, picks the price table from its list type and copies ratificationstartdate into
     * startdate, recording the current user and time as ratifier and as last editor. Rows are
     * updated one by one and the first failure ends the loop.
     */
    public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String tableName = "";
        try {
            for (DTOPriceRatification gp : prices) {
                switch (gp.getPriceListType()) {
                case 1:
                    tableName = "WASH";
                    break;
                case 2:
                    tableName = "RENT";
                    break;
                case 3:
                    tableName = "REPLACEMENT";
                    break;
                case 4:
                    tableName = "SALES";
                    break;
                case 5:
                    tableName = "WEIGHT";
                    break;
                case 6:
                    tableName = "REPAIR";
                    break;
                case 7:
                    tableName = "EMBLEM";
                    break;
                case 9:
                    tableName = "INSURANCE";
                    break;
                case 10:
                    tableName = "SPECIALCHARGE";
                    break;
                default:
                    break;
                }
                final String sqlStatement =
                    "update general" + tableName + "price gp \r\n" + "   set gp.startdate             = gp.ratificationstartdate,\r\n" +
                    "       gp.ratificationuser_id   = ?,\r\n" + "       gp.ratificationtimestamp = ?,\r\n" +
                    "       gp.systemuser_id         = ?,\r\n" + "       gp.timestamp             = ? \r\n" + " where gp.general" +
                    tableName + "price_id = ?\r\n";
                // The previous statement is closed before a new one is prepared because the table
                // name, and so the SQL, can change from row to row.
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                stmt.setLong(idx++, getSysUserID());
                stmt.setTimestamp(idx++, Timestamp.valueOf(java.time.LocalDateTime.now()));
                stmt.setLong(idx++, getSysUserID());
                stmt.setTimestamp(idx++, Timestamp.valueOf(java.time.LocalDateTime.now()));
                stmt.setLong(idx++, gp.getID());
                try {
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    final int sqlErrorCode = e.getErrorCode();
                    // Error codes 1 and -1 become a ServerArchipelException whose message, from
                    // the PriceRatification_Res bundle, names the price list type code in the
                    // session locale and the ratification date; any other SQLException is rethrown
                    // to the outer catch and handed to ExceptionHandlerServer.
                    if (sqlErrorCode == 1 ||
                        sqlErrorCode == -1) //unique constraint violation ------- mind that -1 is a SQLException thrown from JDBC but not from DB.
                    {
                        String msg =
                            getResourceBundle("PriceRatification_Res").getString("msgOverlappingPrices") + " " +
                            PriceUpdates.getPriceListTypeCode(gp.getPriceListType(), getSession().getLocale()) + ", " +
                            getResourceBundle("PriceRatification_Res").getString("msgRatificationStartDate") + " " +
                            gp.getRatificationStartDate();
                        throw new ServerArchipelException(msg, e);
                    } else
                        throw e;
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Deletes each listed price line from the table chosen by its list type, one statement per
     * DTO, stopping at the first failure.
     */
    public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String tableName = "";
        try {
            for (DTOPriceRatification gp : prices) {
                switch (gp.getPriceListType()) {
                case 1:
                    tableName = "WASH";
                    break;
                case 2:
                    tableName = "RENT";
                    break;
                case 3:
                    tableName = "REPLACEMENT";
                    break;
                case 4:
                    tableName = "SALES";
                    break;
                case 5:
                    tableName = "WEIGHT";
                    break;
                case 6:
                    tableName = "REPAIR";
                    break;
                case 7:
                    tableName = "EMBLEM";
                    break;
                case 9:
                    tableName = "INSURANCE";
                    break;
                case 10:
                    tableName = "SPECIALCHARGE";
                    break;
                default:
                    break;
                }
                // The table and ID column follow the same scheme as in confirmRatification:
                // general, then the type word, then price, with _id appended for the key.
                final String sqlStatement =
                    "delete from general" + tableName + "price gp \r\n" + " where gp.general" + tableName + "price_id = ?\r\n";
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

    /**
     * Ophalen van alle generalpricelists voor de combo prijsverhogingen
     */
    public List<GeneralPriceList> getAllGeneralPriceListForCombo(long contractID, int priceType) throws ServerArchipelException {
        // Lists of the given type linked to the contract whose contract price list ends after the
        // database's sysdate, each as a light GeneralPriceList holding only code, description and
        // a contract price list with priority, dates and agreed flag.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;

        List<GeneralPriceList> generalPriceLists = new ArrayList<GeneralPriceList>();
        try {
            sqlStatement = "select gpl.generalpricelist_id, " + "gpl.code, " + "gpl.description, " + "cpl.contractpricelist_id, " +
                           "cpl.priority, " + "cpl.startdate, " + "cpl.enddate, " + "cpl.agreed " + "  from generalpricelist gpl, " +
                           "contractpricelist cpl  " + "where cpl.contract_id = ? " + "   and cpl.generalpricelist_id = gpl.generalpricelist_id " +
                           "   and gpl.pricetype = ? " + "   and cpl.enddate > sysdate ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            stmt.setInt(2, priceType);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                GeneralPriceList gpl = new GeneralPriceList(rs.getLong(index++));
                gpl.setCode(rs.getString(index++));
                gpl.setDescription(rs.getString(index++));
                gpl.setContractPriceList(new ContractPriceList(rs.getLong(index++)));
                gpl.getContractPriceList().setPriority(rs.getShort(index++));
                gpl.getContractPriceList().setStartDate(rs.getDate(index++));
                gpl.getContractPriceList().setEndDate(rs.getDate(index++));
                gpl.getContractPriceList().setAgreed("Y".equals(rs.getString(index++)));
                generalPriceLists.add(gpl);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return generalPriceLists;
    }

    /**
     * Roept de plsql packageprocedure "bgg_excel_pricelist.export_generalpricelists" aan voor de opgegeven prijslijsten
     */
    public void externalUpdatePrices(long generalWashPriceListID, long generalRentPriceListID, long generalReplacementPriceListID,
                                     long generalSalesPriceListID, long generalWeightsPriceListID, long generalRepairPriceListID,
                                     long absLogProcessJobPartID) throws SQLException {
        // Calls the stored procedure export_generalpricelists with six list IDs, the job part ID
        // and the session user ID. The repair list ID is bound third and the replacement list
        // fourth, so positions 3 and 4 do not follow the method's parameter order. SQL errors
        // propagate to the caller.
        Connection conn = null;
        CallableStatement stmt = null;
        conn = Transaction.getConnection();
        try {
            stmt = conn.prepareCall("{call bgg_excel_pricelist.export_generalpricelists(?, ?, ?, ?, ?, ?, ?, ?)}");
            int idx = 1;
            stmt.setLong(idx++, generalWashPriceListID);
            stmt.setLong(idx++, generalRentPriceListID);
            stmt.setLong(idx++, generalRepairPriceListID);
            stmt.setLong(idx++, generalReplacementPriceListID);
            stmt.setLong(idx++, generalSalesPriceListID);
            stmt.setLong(idx++, generalWeightsPriceListID);
            stmt.setLong(idx++, absLogProcessJobPartID);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());

            stmt.execute();
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Calls export_customerpricelists with the customer, job part and session user ID; exceptions
     * propagate and only the statement is closed.
     */
    public void externalUpdatePrices(long customerID, long absLogProcessJobPartID) throws SQLException {
        Connection conn = null;
        CallableStatement stmt = null;
        conn = Transaction.getConnection();
        try {

            stmt = conn.prepareCall("{call bgg_excel_pricelist.export_customerpricelists(?, ?, ?)}");
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, absLogProcessJobPartID);
            stmt.setLong(idx++ /*3*/, getSession().getSysUserProfile().getID());
            stmt.execute();
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Calls import_pricelist with the job part and session user ID; exceptions propagate and only
     * the statement is closed.
     */
    public void importExternalPrices(long absLogProcessJobPartID) throws SQLException {
        Connection conn = null;
        CallableStatement stmt = null;
        conn = Transaction.getConnection();
        try {
            stmt = conn.prepareCall("{call bgg_excel_pricelist.import_pricelist(?, ?)}");
            int idx = 1;
            stmt.setLong(idx++, absLogProcessJobPartID);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.execute();
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Exposes the inherited persistenceDelegateHelper.
     */
    public PersistenceDelegateHelper getPersistenceDelegate() {
        return persistenceDelegateHelper;
    }

    /**
     * True when another list of the same price type and currency is flagged DEFAULTPRICELIST Y;
     * the list's own ID is excluded so a list that is already the default does not count itself.
     * Example: checking list 8 while list 5 is the default returns true.
     */
    public boolean hasDefaultPriceForSelectedCurrency(int priceType, long currencyID, long generalPriceListID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select * \n" + "from   GENERALPRICELIST gpl \n" + "where  GPL.DEFAULTPRICELIST = 'Y' \n" +
                                  "and    GPL.PRICETYPE = ? \n" + "and    GPL.CURRENCY_ID = ?" + "and \tGPL.GENERALPRICELIST_ID != ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, priceType);
            stmt.setLong(idx++, currencyID);
            stmt.setLong(idx++, generalPriceListID);

            rs = stmt.executeQuery();
            // Any row is enough; the columns selected by * are not read.
            if (!rs.next())
                return false;
            else
                return true;


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * De contractpricelist van een contract voor een bepaald prijslijsttype ophalen
     * @param priceType
     * @param contractID
     * @return
     * @throws ServerArchipelException
     */
    public DTOContractPriceList getDTOContractPriceList(int priceType, long contractID) throws ServerArchipelException {
        // Returns the contract price list of the given type for the contract with the latest
        // STARTDATE, the lower PRIORITY value breaking ties, together with its end date and the
        // contract's end date; null when none exists.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOContractPriceList dtoCpl = null;
        try {
            String sqlStatement = "select CPL.CONTRACT_ID, CPL.CONTRACTPRICELIST_ID, CPL.ENDDATE, C.ENDDATE\n" +
                                  "  from CONTRACTPRICELIST CPL\n" + "  join CONTRACT C\n" + "    on CPL.CONTRACT_ID = C.CONTRACT_ID\n" +
                                  " where C.CONTRACT_ID = ?\n" + "   and CPL.PRICETYPE = ?\n" + " order by CPL.STARTDATE desc, CPL.PRIORITY";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, contractID);
            stmt.setInt(idx++, priceType);
            rs = stmt.executeQuery();
            // Only the first row is used.
            if (rs.next()) {
                idx = 1;
                dtoCpl = new DTOContractPriceList(rs.getLong(idx++));//contract-id
                dtoCpl.setCplID(rs.getLong(idx++));//CPL-id
                dtoCpl.setCplEndDate(rs.getDate(idx++));//Einddatum van de contractpricelist
                dtoCpl.setContractEndDate(rs.getDate(idx));//Einddatum van het contract
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dtoCpl;
    }

}
