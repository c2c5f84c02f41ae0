/*
 * Searches contracts with dynamically built SQL and turns each result row into a Contract. The two
 * lookup methods translate a visible-column index or a property name into the SQL column that the
 * helper uses when it builds the select list and WHERE text. The search first removes its special
 * conditions from the SelectionCriteria. It then asks the helper for the WHERE text, appends it to
 * a fixed FROM clause with joins, and lets the helper wrap everything with the selected columns.
 * After binding and executing, it reads each row with a running column index. That index must
 * advance in exactly the order the columns were selected.
 */
package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractType;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.IDynamicSqlHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.dal.contract.PDContract;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Class to handle with Dynamic SQL for non-standard methods on the contract table.
 *
 */
@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ContractTablePDHelper implements IDynamicSqlHelper, MethodObject {

    /**
     * Helper configuration class.
     */
    private final PersistenceDelegateHelper persistenceDelegateHelper;

    /**
     * Default Constructor.
     */
    public ContractTablePDHelper() {
        // The helper is bound to this class. Because the bean has prototype scope, Spring creates
        // a new instance for each lookup, so the additional-column override set during a search
        // stays with this instance's helper.
        persistenceDelegateHelper = new PersistenceDelegateHelper(this.getClass());
    }

    /**
     * {@inheritDoc}
     */
    public String getDBColumnNameByIndex(final int index) {
        // Maps the 22 visible-column positions 0 to 21 to SQL expressions. The aliases C, CT, SU
        // and EMPLOYEE refer to the joins in the search query, and the same positions index the
        // columns array when rows are read.
        String columnName;
        switch (index) {
            case 0:
                columnName = "CONTRACT.CODE"; //code
                break;
            case 1:
                columnName = "CONTRACT.DESCRIPTION"; //description
                break;
            case 2:
                columnName = "C.CUSTOMERNUMBER"; //customerNumber
                break;
            case 3:
                columnName = "C.NAME"; //customerName
                break;
            case 4:
                columnName = "CONTRACT.OWNER"; //owner
                break;
            case 5:
                columnName = "CONTRACT.STARTDATE"; //startDate
                break;
            case 6:
                columnName = "CONTRACT.ENDDATE"; //endDate
                break;
            case 7:
                columnName = "EMPLOYEE.NAME"; //accountManagerName
                break;
            case 8:
                columnName = "CT.CODE"; //contractTypeCode
                break;
            case 9:
                columnName = "CT.DESCRIPTION"; //contractTypeDescription
                break;
            case 10:
                columnName = "CONTRACT.SIGNDATE"; //signDate
                break;
            case 11:
                columnName = "CONTRACT.DURATION"; //duration
                break;
            case 12:
                columnName = "CONTRACT.TERMOFNOTICE"; //termOfNotice
                break;
            case 13:
                columnName = "CONTRACT.TERMINATIONDATE"; //terminationDate
                break;
            case 14:
                columnName = "CONTRACT.AUTEXTENSIONPERIOD"; //autExtensionPeriod
                break;
            case 15:
                columnName = "CONTRACT.PURCHASEORDER"; //purchaseOrder
                break;
            case 16:
                columnName = "CONTRACT.RENEGOTIATIONDATE"; //renegotiationDate
                break;
            case 17:
                columnName = "CONTRACT.WARNPRICEINCREASE"; //warnPriceIncrease
                break;
            case 18:
                columnName = "CONTRACT.WARNDAYSPRICEINCREASE"; //warnDaysPriceIncrease
                break;
            case 19:
                columnName = "SU.USERNAME"; //systemuser_code
                break;
            case 20:
                columnName = "CONTRACT.TIMESTAMP"; //timestamp
                break;
            case 21:
                columnName = "CONTRACT.CATEGORY"; //contractCategory
                break;
            default:
                // Any index outside 0 to 21, negative ones included, yields an empty string
                // instead of an exception.
                columnName = "";
        }
        return columnName;
    }

    /**
     * Compile <code>PersistenceDelegate</code> method.
     *
     * @param sc <code>SelectionCriteria</code>.
     * @return an <code>List</code>.
     * @throws ServerArchipelException in case of errors
     */
    public List dynamicGetCollectionForSearchField(final SelectionCriteria sc) throws ServerArchipelException {
        // This empty list is what gets returned if a ProcessCancelledException is thrown before
        // the query runs; after execution it is replaced by a list sized from the fetch size.
        List dataArray = new ArrayList();

        // Only the result set and statement are closed in the finally block; the connection
        // obtained from Transaction is not closed here.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        //------------------------------------------
        String orderByColumn = null;
        boolean justFirstRecord = false;
        // Only the presence of this condition matters, not its value. It switches the query to
        // master-agreement mode, which adds fixed columns and an extra filter. The condition stays
        // in sc until it is removed after the filter is built.
        boolean isMasterAgreementFilterForAddContractToCustomer =
                sc.getConditionForField("masterAgreementFilterForAddContractToCustomer") != null;
        // Removed at once so it never reaches the helper's WHERE generation as an ordinary column
        // condition.
        SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("contractComponents");

        // True only when the condition exists and its value is Boolean true; a false value behaves
        // like an absent condition.
        boolean existsComponents = (co != null) && (Boolean) co.getValue();
        try {
            //bit columns
            boolean[] columns = persistenceDelegateHelper.getVisibleColumns(sc, 22);
            // Each row pairs visible-column positions with an extra id column, e.g. positions 2
            // and 3 (customer number and name) with CONTRACT.CUSTOMER_LINK_ID. The row reader
            // treats extraColumns[0] to [3] in the same order as these four rows.
            persistenceDelegateHelper.setAdditionalColumnsByRowNumOverride(new Object[][]{
                    {2, 3, "CONTRACT.CUSTOMER_LINK_ID"},
                    {7, "CONTRACT.ACCOUNTMANAGER_ID"},
                    {8, 9, "CONTRACT.CONTRACTTYPE_ID"},
                    {19, "CONTRACT.SYSTEMUSER_ID"}}, this.getClass());
            // These flags decide whether the customer link, account manager, contract type and
            // system user ids are present in each row.
            boolean[] extraColumns = persistenceDelegateHelper.getVisibleAdditionalColumns(sc, this);
            // Master-agreement mode selects 12 fixed columns in this exact order. The row reader
            // consumes them one by one, so reordering this list requires the same change in the MA
            // block of the loop.
            String sqlFixedColumnsWhenFilterMAActive = " CONTRACT.CONTRACT_ID "
                    + ", CONTRACT.OWNER, CONTRACT.CATEGORY, CT.CONTRACTTYPE_ID, CT.CODE CT1, CT.DESCRIPTION CT2, "
                    + "CONTRACT.CUSTOMER_LINK_ID, C.CUSTOMERNUMBER, C.NAME, CONTRACT.MASTERAGREEMENT_ID, "
                    + "MA.CODE MA1, MA.DESCRIPTION MA2 ";
            // Normal mode selects only the contract id as a fixed column.
            String sqlFixedColumns = isMasterAgreementFilterForAddContractToCustomer ? sqlFixedColumnsWhenFilterMAActive : " CONTRACT.CONTRACT_ID ";
            // Currency is appended in both modes, so it sits at position 2 normally and at
            // position 13 in master-agreement mode.
            sqlFixedColumns += ", CONTRACT.CURRENCY_ID ";
            //just first record : just place sc property justFirstRecord when the next record is not needed
            co = null;
            // Removed from sc so it is not treated as a filter. It does not limit the SQL itself;
            // the loop simply stops after the first mapped row.
            co = sc.getConditionForField("justFirstRecord");
            if (co != null) {
                justFirstRecord = (Boolean) co.getValue();
                sc.removeCondition(co);
            }
            //order by column name
            co = sc.getConditionForField("orderByColumnName");
            // The value is inserted verbatim after ORDER BY. orderType is only looked at when a
            // column is given, e.g. "CONTRACT.CODE" plus "DESC" gives "CONTRACT.CODE DESC";
            // without it the database's ascending default applies.
            if (co != null) {
                orderByColumn = (String) co.getValue();
                sc.removeCondition(co);
                //add column type only if the orderByColumnName condition is defined. The default is asc
                co = sc.getConditionForField("orderType");
                if (co != null) {
                    orderByColumn += " " + co.getValue();
                    sc.removeCondition(co);
                }
            }
            //-------------------------------------------
            //Variable SQL Statement
            //DB Specific code
            // the name of the conditions in sc q = "x and y and z".
            String sqlToExecute;
            // Stays empty unless master-agreement mode is active, so appending it later is
            // harmless in normal mode.
            String sqlStatementSC = "";
            if (isMasterAgreementFilterForAddContractToCustomer) {
                SelectionCriteria.ConditionObject co2 = sc.getConditionForField("masterAgreementFilterForAddContractToCustomer");
                // The condition value is read through its trimmed string form, e.g. " 42 " becomes
                // 42. A non-numeric value raises NumberFormatException, which the generic catch
                // turns into a null result.
                final long filterCustomerId = Long.parseLong(String.valueOf(co2.getValue()).trim());
                // Keeps contracts whose currency is null or equal to the customer's currency, and
                // whose status code is 20 or 30. The customer link must be null or equal to the
                // customer itself, its debtor or its master account. The parsed id is concatenated
                // as a number, not bound.
                sqlStatementSC +=
                        "   AND (CONTRACT.CURRENCY_ID IS NULL OR "
                                + "       CONTRACT.CURRENCY_ID = (SELECT CUST.CURRENCY_ID "
                                + "                           FROM CUSTOMER CUST "
                                + "                          WHERE CUST.CUSTOMER_ID = " + filterCustomerId + ")) "
                                + "   AND CONTRACT.STATUS_ID IN "
                                + "       (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (20, 30))"
                                + "		AND (((CONTRACT.CUSTOMER_LINK_ID IS NOT NULL) AND "
                                + "       ((CONTRACT.CUSTOMER_LINK_ID = " + filterCustomerId + ") OR "
                                + "       (CONTRACT.CUSTOMER_LINK_ID = (SELECT CUST2.DEBTOR_ID FROM CUSTOMER CUST2 "
                                + "                           WHERE CUST2.CUSTOMER_ID = " + filterCustomerId + ")) OR "
                                + "       (CONTRACT.CUSTOMER_LINK_ID = (SELECT CUST3.MASTERACCOUNT_ID FROM CUSTOMER CUST3 "
                                + "                           WHERE CUST3.CUSTOMER_ID = " + filterCustomerId + ")))) OR "
                                +
                                "       (CONTRACT.CUSTOMER_LINK_ID IS NULL))";
                // Removed before getSQLWhere runs, so the WHERE text is built only from the
                // conditions that remain.
                sc.removeCondition(co2);
            }
            String sqlcomp = "";
            if (existsComponents) {
                // The fragment is appended right after the contract type join condition and
                // restricts results to contracts with components.
                sqlcomp = PDContract.getSQLContractHasComponents();
            }

            // Called only after every special condition has been removed from sc; moving it
            // earlier would let those conditions leak into the generated WHERE text.
            final String sqlWhere = persistenceDelegateHelper.getSQLWhere(sc, this);
            // CONTRACTTYPE is joined through the WHERE condition, so a contract without a matching
            // type is excluded. The other joins are outer joins, which yield nulls when there is
            // no customer, employee, system user or master agreement. The MASTERAGREEMENT join
            // exists in both modes, though its columns are selected only in master-agreement mode.
            String sqlStatement = " from CONTRACT "
                    + "        LEFT OUTER JOIN CUSTOMER C ON CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID "
                    + "         LEFT OUTER JOIN EMPLOYEE ON CONTRACT.ACCOUNTMANAGER_ID  = EMPLOYEE.EMPLOYEE_ID "
                    + "        LEFT OUTER JOIN SYSTEMUSER SU ON CONTRACT.SYSTEMUSER_ID = SU.SYSTEMUSER_ID "
                    + "				LEFT OUTER JOIN MASTERAGREEMENT MA ON CONTRACT.MASTERAGREEMENT_ID = MA.MASTERAGREEMENT_ID, "
                    + "        CONTRACTTYPE CT "
                    + " WHERE CONTRACT.CONTRACTTYPE_ID = CT.CONTRACTTYPE_ID " + sqlcomp;
            // The master-agreement filter starts with AND, so it must follow the FROM clause and
            // the opening WHERE condition.
            sqlStatement += sqlStatementSC;
            // A null result means no column conditions remain, so no AND is added and no WHERE
            // variables are bound.
            if (sqlWhere != null) {
                sqlStatement += (" AND " + sqlWhere);
            }
            // ORDER BY is part of the text handed to prepareDynamicSql, which assembles the final
            // statement around it.
            if (orderByColumn != null) {
                sqlStatement += " ORDER BY " + orderByColumn;
            }

            // The helper combines this FROM/WHERE text with the fixed columns, the visible and
            // additional columns, and the CONTRACT.CONTRACT_ID expression.
            sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlFixedColumns, "CONTRACT.CONTRACT_ID", this);
            stmt = con.prepareStatement(sqlToExecute);
            //-------------------------------------------

            //Bind all variables, if where conditions where there
            if (sqlWhere != null) {
                // Binds the values behind the placeholders in the generated WHERE text, and only
                // when that text exists.
                persistenceDelegateHelper.doBindVariables(stmt, sc);
            }

            // Row-load variables for the same criteria are bound whether or not a WHERE clause was
            // produced.
            PersistenceDelegate.doBindRowLoadVariables(stmt, sc);

            //-- Execute Work.
            rs = stmt.executeQuery();

            //-- Proceso datos si es necesario
            dataArray = new ArrayList(rs.getFetchSize());

            //-----------------------------------------
            if (PersistenceDelegate.isCountSelect(sc) && rs.next()) {
                // In count mode the list holds a single Long from column 1. If the count query
                // returns no row, the else branch runs and finds no rows either, so the list stays
                // empty.
                dataArray.add(rs.getLong(1));
            } else {
                boolean oneRecordFound = false;
                while (rs.next()) {
                    oneRecordFound = true;
                    // idx is a 1-based JDBC column cursor. Every flag that is true must either
                    // read a value or increment idx, or all later columns shift.
                    int idx = 1;
                    long id;
                    id = rs.getLong(idx++);
                    Contract obj = new Contract(id);
                    // Consumes the 11 master-agreement fixed columns that follow the id, in the
                    // order of sqlFixedColumnsWhenFilterMAActive.
                    if (isMasterAgreementFilterForAddContractToCustomer) {
                        obj.setOwner(rs.getString(idx++));
                        obj.setCategory(rs.getInt(idx++));
                        obj.setContractType(new ContractType(rs.getLong(idx++)));
                        obj.getContractType().setCode(rs.getString(idx++));
                        obj.getContractType().setDescription(rs.getString(idx++));
                        long customerID = rs.getLong(idx++);
                        // wasNull separates a NULL link from id 0. For a NULL link, the customer
                        // number and name columns are skipped by two increments.
                        if (!rs.wasNull()) {
                            obj.setCustomer(new Customer(customerID));
                            obj.getCustomer().setNumber(rs.getLong(idx++));
                            obj.getCustomer().setName(rs.getString(idx++));
                        } else {
                            idx++;
                            idx++;
                        }
                        long maID = rs.getLong(idx++);
                        // The same pattern as the customer: a NULL master-agreement id skips its
                        // code and description.
                        if (!rs.wasNull()) {
                            obj.setMasterAgreement(new MasterAgreement(maID));
                            obj.getMasterAgreement().setCode(rs.getString(idx++));
                            obj.getMasterAgreement().setDescription(rs.getString(idx++));
                        } else {
                            idx++;
                            idx++;
                        }
                    }
                    // getLong returns 0 for SQL NULL, so a Currency is always attached. For
                    // example, in master-agreement mode idx is 13 here: 1 for the id and 2 to 12
                    // for the fixed columns.
                    obj.setCurrency(new Currency(rs.getLong(idx++)));

                    // Additional id columns come right after the currency. In master-agreement
                    // mode the customer is already set from the fixed columns, so the value is
                    // only stepped over.
                    if (extraColumns[0]) { // CUSTOMER_LINK_ID
                        if (!isMasterAgreementFilterForAddContractToCustomer) {
                            long idCust = rs.getLong(idx++);
                            if (rs.wasNull()) {
                                obj.setCustomer(null);
                            } else {
                                obj.setCustomer(new Customer(idCust));
                            }
                        } else {
                            idx++;
                        }
                    }
                    // A NULL manager id leaves the account manager null, which later makes the
                    // manager name column be skipped.
                    if (extraColumns[1]) { // ACCOUNTMANAGER_ID
                        long idAccMgr = rs.getLong(idx++);
                        if (rs.wasNull()) {
                            obj.setAccountManager(null);
                        } else {
                            obj.setAccountManager(new Employee(idAccMgr));
                        }
                    }
                    if (extraColumns[2]) { // CONTRACTTYPE_ID
                        if (!isMasterAgreementFilterForAddContractToCustomer) {
                            obj.setContractType(new ContractType(rs.getLong(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (extraColumns[3]) { // SYSTEMUSER_ID
                        // There is no wasNull check, so a NULL system user id is stored as 0.
                        obj.setSystemUserID(rs.getLong(idx++));
                    }

                    // Visible columns follow in position order 0 to 21, the same order as
                    // getDBColumnNameByIndex.
                    if (columns[0]) { // CODE
                        obj.setCode(rs.getString(idx++));
                    }
                    if (columns[1]) { // DESCRIPTION
                        obj.setDescription(rs.getString(idx++));
                    }

                    if (columns[2]) { // CUSTOMER.customerNumber
                        // The number is stored only on a Customer already attached earlier in this
                        // row; otherwise the column is skipped to keep idx aligned.
                        if ((obj.getCustomer() != null) && !isMasterAgreementFilterForAddContractToCustomer) {
                            obj.getCustomer().setNumber(rs.getLong(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[3]) { // CUSTOMER.customerName
                        if ((obj.getCustomer() != null) && !isMasterAgreementFilterForAddContractToCustomer) {
                            obj.getCustomer().setName(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }

                    if (columns[4]) { // OWNER
                        if (!isMasterAgreementFilterForAddContractToCustomer) {
                            obj.setOwner(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[5]) { // STARTDATE
                        obj.setStartDate(rs.getDate(idx++));
                    }
                    if (columns[6]) { // ENDDATE
                        obj.setEndDate(rs.getDate(idx++));
                    }
                    // The manager name needs the Employee attached from the ACCOUNTMANAGER_ID
                    // column; otherwise the value is skipped.
                    if (columns[7]) { // ACCOUNTMANAGER.name
                        if (obj.getAccountManager() != null) {
                            obj.getAccountManager().setName(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[8]) { // CONTRACTTYPE.Code
                        if (!isMasterAgreementFilterForAddContractToCustomer) {
                            // In normal mode this writes into the ContractType returned by
                            // getContractType, which is set from the CONTRACTTYPE_ID column above.
                            obj.getContractType().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[9]) { // CONTRACTTYPE.Description
                        if (!isMasterAgreementFilterForAddContractToCustomer) {
                            obj.getContractType().setDescription(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[10]) { // SIGNDATE
                        obj.setSignDate(rs.getDate(idx++));
                    }
                    if (columns[11]) { // DURATION
                        // getShort returns 0 for SQL NULL, so a missing duration reads as 0; the
                        // same holds for the other short fields below.
                        obj.setDuration(rs.getShort(idx++));
                    }
                    if (columns[12]) { // TERMOFNOTICE
                        obj.setTermOfNotice(rs.getShort(idx++));
                    }
                    if (columns[13]) { // TERMINATIONDATE
                        obj.setTerminationDate(rs.getDate(idx++));
                    }
                    if (columns[14]) { // AUTEXTENSIONPERIOD
                        obj.setAutExtensionPeriod(rs.getShort(idx++));
                    }
                    if (columns[15]) { // PURCHASEORDER
                        obj.setPurchaseOrder(rs.getString(idx++));
                    }
                    if (columns[16]) { // RENEGOTIATIONDATE
                        obj.setRenegotiationDate(rs.getDate(idx++));
                    }
                    if (columns[17]) { // WARNPRICEINCREASE
                        // Only the exact string "Y" gives true; any other value, including NULL,
                        // gives false.
                        obj.setWarnPriceIncrease(("Y".equals(rs.getString(idx++))));
                    }
                    if (columns[18]) { // WARNDAYSPRICEINCREASE
                        obj.setWarnPriceIncreaseDays(rs.getShort(idx++));
                    }
                    if (columns[19]) { // SYSTEMUSER.USERNAME
                        obj.setSystemUserName(rs.getString(idx++));
                    }
                    if (columns[20]) { // TIMESTAMP
                        obj.setTimestamp(rs.getTimestamp(idx++));
                    }
                    if (columns[21]) { // CATEGORY
                        // In master-agreement mode the category was already read from the fixed
                        // columns; when this column is visible too, it is read again from the same
                        // database column.
                        obj.setCategory(rs.getInt(idx++));
                    }

                    dataArray.add(obj);
                    // Rows after the first are left unread and released when the result set is
                    // closed in finally.
                    if (justFirstRecord) {
                        break;
                    }
                } // end while
            }
            //-----------------------------------------
        } catch (final ProcessCancelledException pce) {
            //do nothing, the dataArray is empty
        } catch (final Exception exception) {
            // Any other failure is passed to the handler and the method returns null. A caller can
            // therefore tell an error (null) apart from cancellation or no match (empty list).
            ExceptionHandlerServer.handle(exception);
            dataArray = null;
        } finally {
            try {
                // Errors while closing are handled separately and do not change the returned
                // value.
                DbUtils.close(rs, stmt);
            } catch (final Exception exception) {
                ExceptionHandlerServer.handle(exception);
            }
        }

        return dataArray;
    }

    /**
     * {@inheritDoc}
     */
    public String getDBColumnByProperty(final String propertyName) {
        // Matching is case-sensitive, and the expected spellings mix lower case ("customernumber")
        // with camel case ("startDate"). For example, "customerNumber" falls through to the
        // exception, and a null name throws NullPointerException on the first equals call.
        if (propertyName.equals("code")) {
            return "CONTRACT.CODE";// code
        } else if (propertyName.equals("description")) {
            return "CONTRACT.DESCRIPTION";// description
        } else if (propertyName.equals("customernumber")) {
            return "C.CUSTOMERNUMBER";// customerNumber
        } else if (propertyName.equals("customername")) {
            return "C.NAME";// customerName
        } else if (propertyName.equals("startDate")) {
            return "CONTRACT.STARTDATE";// startDate
        } else if (propertyName.equals("endDate")) {
            return "CONTRACT.ENDDATE";// endDate
        } else if (propertyName.equals("terminationDate")) {
            return "CONTRACT.TERMINATIONDATE";// terminationDate
        } else if (propertyName.equals("renegotiationDate")) {
            return "CONTRACT.RENEGOTIATIONDATE";// renegotiationDate
        } else if (propertyName.equals("warnpriceincrease")) {
            return "CONTRACT.WARNPRICEINCREASE";// warnPriceIncrease
        } else if (propertyName.equals("warndayspriceincrease")) {
            return "CONTRACT.WARNDAYSPRICEINCREASE";// warnDaysPriceIncrease
        } else if (propertyName.equals("owner")) {
            return "CONTRACT.OWNER";// owner
        } else if (propertyName.equals("contractType")) {
            // The contract type property maps to the id column rather than to its code or
            // description.
            return "CONTRACT.CONTRACTTYPE_ID";// contractType
        } else if (propertyName.equals("contractCategory")) {
            return "CONTRACT.CATEGORY";// category
        } else if (propertyName.equals("masteragreement_id")) {
            return "CONTRACT.MASTERAGREEMENT_ID";// MASTERAGREEMENT_ID
        } else if (propertyName.equals("customer_link_id")) {
            return "CONTRACT.CUSTOMER_LINK_ID"; // CUSTOMER_LINK_ID
        } else {
            // Any name not listed above is rejected with an IllegalArgumentException instead of
            // being passed through.
            throw new IllegalArgumentException("Wrong column property name : " + propertyName);
        }
    }

    /**
     * Provide additional columns by rownum.
     *
     * @return the additional columns by rownum.
     */
    public Object[][] getAdditionalColumnsByRowNumOverride() {
        // Delegates to the helper, which received the four-row override at the start of
        // dynamicGetCollectionForSearchField.
        return persistenceDelegateHelper.getAdditionalColumnsByRowNumOverride();
    }

    /**
     * Provide duplicate columns by rownum.
     *
     * @return the duplicate columns by rownum.
     */
    public int[][] getDuplicateColumnsByRowNumOverride() {
        // This class sets no duplicate-column override itself; the value comes entirely from the
        // helper.
        return persistenceDelegateHelper.getDuplicateColumnsByRowNumOverride();
    }
}
