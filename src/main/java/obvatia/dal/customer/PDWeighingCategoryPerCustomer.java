/*
 * Reads and writes the per-customer weighing category periods kept in WEIGHINGCATEGPERCUSTOMER,
 * each tying a customer to a weighing category between DATEACTIVE and DATEINACTIVE. The instance
 * initializer fills the statement fields inherited from PersistenceDelegate, and create, store and
 * loadInfo bind or read columns in exactly the order those statements list them. Query methods
 * build a WeighingCategoryPerCustomer from each row, and several then call
 * loadWeighingCategoryPerCustomerDetails to fill in the weighing category, prices, cost
 * specification, budget definition and special charges. After a create or store, hook methods
 * write the dependent prices, discounts, turnover groups and special charges. Most query methods
 * pass exceptions to ExceptionHandlerServer and return null, false, 0, -1 or the rows gathered so
 * far instead of throwing.
 */
package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.WCPCSpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.bl.customer.CustomerWeighingCategTogDef;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.Activity;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDWCPCSpecialCharge;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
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
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for WeighingCategoryPerCustomer. It keeps no per-call state in its fields;
 * each method gets its connection from Transaction.getConnection(), so it works inside whatever
 * transaction that call returns.
 */
@Repository
public class PDWeighingCategoryPerCustomer extends PersistenceDelegate<WeighingCategoryPerCustomer> {

    /**
     * Used only by loadWeighingCategoryPerCustomerDetails, to load the activity details of a
     * category that has an activity.
     */
    private PDWeighingCategory pdWeighingCategory;
    /**
     * Used only after a store, to delete every special charge of the record before the remaining
     * ones are created again.
     */
    private PDWCPCSpecialCharge pdWCPCSpecialCharge;
    /**
     * Source of the SETTLEMENTACTIVE setting and of the INTERNALCALC module check that change
     * which queries and writes run.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    {
        // The 26 columns here must stay in the same order as the binds in create, which sets them
        // from index 1 to 26; getParams(26) supplies one placeholder per column.
        CREATE = "insert into WEIGHINGCATEGPERCUSTOMER\r\n" + "  (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, " +
                "WEIGHINGCATEGORY_ID, DATEACTIVE,\r\n" + "   DATEINACTIVE, WEIGHTSOILED, TOTALWEIGHTSOIL, " +
                "WEIGHTCLEAN,\r\n" +
                "   TOTALWEIGHTCLEAN, INVOICEMETHOD, TOTALAMOUNTINVOICEDSOIL, TOTALAMOUNTINVOICEDCLEAN,\r\n" +
                "   SOILPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP, INVOICEGROUPINGCODE,\r\n" +
                "   EANNUMBER, TAXGROUP_ID, REMARK, CUSTOMERCOSTSPECIFICATION_ID,\r\n" +
                "   CUSTOMERBUDGETDEFINITION_ID, REFERENCEWEIGHING, BUDGETUSAGE, REFERENCEWEIGHINGSOIL,\r\n" +
                "   USEDFORCURTAINS, USEDFORREJECTBAGS) values (" + getParams(26) + ")";

        // loadInfo reads these columns by position starting at column 2, so adding or moving a
        // column means changing loadInfo in step.
        LOAD = "select WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, DATEACTIVE,\r\n" + "" +
                "       DATEINACTIVE, WEIGHTSOILED, TOTALWEIGHTSOIL, WEIGHTCLEAN, TOTALWEIGHTCLEAN,\r\n" +
                "       INVOICEMETHOD, TOTALAMOUNTINVOICEDSOIL, TOTALAMOUNTINVOICEDCLEAN, SOILPERCENTAGE,\r\n" +
                "       SYSTEMUSER_ID, TIMESTAMP, INVOICEGROUPINGCODE, EANNUMBER,\r\n" +
                "       TAXGROUP_ID, REMARK, CUSTOMERCOSTSPECIFICATION_ID, CUSTOMERBUDGETDEFINITION_ID,\r\n" +
                "       REFERENCEWEIGHING, BUDGETUSAGE, REFERENCEWEIGHINGSOIL, USEDFORCURTAINS,\r\n" +
                "       USEDFORREJECTBAGS\r\n" + "  from WEIGHINGCATEGPERCUSTOMER\r\n" +
                " where WEIGHINGCATEGPERCUSTOMER_ID = ?";

        // store binds the 25 SET values in this order and then binds the ID to the WHERE
        // placeholder at index 26.
        STORE = "update WEIGHINGCATEGPERCUSTOMER\r\n" + "   set CUSTOMER_ID                  = ?, " + "" +
                "WEIGHINGCATEGORY_ID          = ?, DATEACTIVE                   = ?, DATEINACTIVE" + "".concat(
                "                 = ?,\r\n")
                + "       WEIGHTSOILED                 = ?, TOTALWEIGHTSOIL              = ?, " + "" +
                "WEIGHTCLEAN                  = ?, TOTALWEIGHTCLEAN             = ?,\r\n" + "" +
                "       INVOICEMETHOD                = ?, TOTALAMOUNTINVOICEDSOIL      = ?, " + "" +
                "TOTALAMOUNTINVOICEDCLEAN     = ?, SOILPERCENTAGE               = ?,\r\n" + "" +
                "       SYSTEMUSER_ID                = ?, TIMESTAMP                    = ?, " + "" +
                "INVOICEGROUPINGCODE          = ?, EANNUMBER                    = ?,\r\n" + "" +
                "       TAXGROUP_ID                  = ?, REMARK                       = ?, " + "" +
                "CUSTOMERCOSTSPECIFICATION_ID = ?, CUSTOMERBUDGETDEFINITION_ID  = ?,\r\n" + "" +
                "       REFERENCEWEIGHING            = ?, BUDGETUSAGE                  = ?, REFERENCEWEIGHINGSOIL" +
                "        = ?, USEDFORCURTAINS              = ?,\r\n" + "       USEDFORREJECTBAGS            = ?\r\n"
                + " where WEIGHINGCATEGPERCUSTOMER_ID = ?\r\n" + "";

        // Deletes a single row by its primary key.
        REMOVE = "delete from WEIGHINGCATEGPERCUSTOMER where WEIGHINGCATEGPERCUSTOMER_ID = ?" + "\r\n" + "";

        // Returns the last user and timestamp of a row and locks it with "for update" until the
        // transaction ends.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, timestamp\r\n" + "  from WEIGHINGCATEGPERCUSTOMER" + "\r\n" + " " +
                "where WEIGHINGCATEGPERCUSTOMER_ID = ?" + "\r\n" + "   for update" + "\r\n" + "";

        // Table and key column names for the generic helpers of the base class, such as
        // getTableNextID.
        TABLENAME = "WEIGHINGCATEGPERCUSTOMER";
        TABLENAME_ID = "WEIGHINGCATEGPERCUSTOMER_ID";
    }

    /**
     * Binds the update built in the initializer and runs it. Flags are written as "Y"/"N", the
     * timestamp is the server's current time, and the user is the sysUserID argument, not the one
     * held by the object. An update that touches no row throws an SQLException with vendor code
     * 1403, the same code loadInfo raises for a missing row.
     */
    @Override
    public void store(PreparedStatement stmt, WeighingCategoryPerCustomer obj, long sysUserID) throws Exception {

        WeighingCategoryPerCustomer weighingCategoryPerCustomer = obj;

        // The index must advance once per column so it matches the STORE placeholders; every
        // optional column therefore takes exactly one bind, either a value or a typed null.
        int index = 1;
        stmt.setLong(index++, weighingCategoryPerCustomer.getCustomer().getID());
        stmt.setLong(index++, weighingCategoryPerCustomer.getWeighingCategory().getID());
        stmt.setDate(index++, weighingCategoryPerCustomer.getDateActive());
        stmt.setDate(index++, weighingCategoryPerCustomer.getDateInactive());
        // Booleans are stored as "Y" or "N"; every read in this class treats only "Y" as true, so
        // a NULL column also comes back false.
        stmt.setString(index++, weighingCategoryPerCustomer.isWeightSoiled() ? "Y" : "N");
        stmt.setLong(index++, weighingCategoryPerCustomer.getTotalWeightSoiled());
        stmt.setString(index++, weighingCategoryPerCustomer.isWeightClean() ? "Y" : "N");
        stmt.setLong(index++, weighingCategoryPerCustomer.getTotalWeightClean());
        stmt.setInt(index++, weighingCategoryPerCustomer.getInvoiceMethod());
        stmt.setLong(index++, weighingCategoryPerCustomer.getTotalAmountInvoicedSoil());
        stmt.setLong(index++, weighingCategoryPerCustomer.getTotalAmountInvoicedClean());
        stmt.setDouble(index++, weighingCategoryPerCustomer.getSoilPercentage());
        // The modifying user comes from the caller, so the object's own systemUserID is
        // overwritten in the database on each store.
        stmt.setLong(index++, sysUserID);
        // Taken at bind time on this server, so each store refreshes TIMESTAMP whether or not a
        // value changed.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (weighingCategoryPerCustomer.getInvoiceGroupingCode() == null)
            stmt.setNull(index++, java.sql.Types.VARCHAR);
        else
            stmt.setString(index++, weighingCategoryPerCustomer.getInvoiceGroupingCode());

        // -999 is the in-memory marker for "no EAN number"; it is written as NULL, and every read
        // method here turns a NULL EAN column back into -999.
        if (weighingCategoryPerCustomer.getEANNumber() == -999)
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        else
            stmt.setLong(index++, weighingCategoryPerCustomer.getEANNumber());

        if (weighingCategoryPerCustomer.getTaxGroup() == null)
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        else
            stmt.setLong(index++, weighingCategoryPerCustomer.getTaxGroup().getID());

        // Remark is bound with setString even when null, unlike the other optional columns, which
        // use an explicit typed setNull.
        stmt.setString(index++, weighingCategoryPerCustomer.getRemark());

        if (weighingCategoryPerCustomer.getCustomerCostSpecification() == null)
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        else
            stmt.setLong(index++, weighingCategoryPerCustomer.getCustomerCostSpecification().getID());

        if (weighingCategoryPerCustomer.getCustomerBudgetDef() == null)
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        else
            stmt.setLong(index++, weighingCategoryPerCustomer.getCustomerBudgetDef().getID());

        stmt.setString(index++, weighingCategoryPerCustomer.isReferenceWeighing() ? "Y" : "N");
        stmt.setInt(index++, weighingCategoryPerCustomer.getBudgetUsage());
        stmt.setString(index++, weighingCategoryPerCustomer.isReferenceWeighingSoil() ? "Y" : "N");
        stmt.setInt(index++, weighingCategoryPerCustomer.getUsedForCurtains());
        stmt.setInt(index++, weighingCategoryPerCustomer.getUsedForRejectBags());
        // Index is 26 here: 25 SET values were bound above, so the primary key goes to the WHERE
        // placeholder.
        stmt.setLong(index, obj.getID());

        // A zero count means no row has this ID, and the SQLException reports that to the caller.
        int rows = stmt.executeUpdate();
        if (rows == 0)
            throw new SQLException("", "", 1403);

    }

    /**
     * When this setting is true, the special charges are neither loaded in
     * loadWeighingCategoryPerCustomerDetails nor written by the after-create and after-store
     * hooks.
     */
    private boolean isSettlementActive() throws ServerArchipelException {
        return systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
    }

    /**
     * Method used to get all customer weighing categories for a certain invoicing date
     */
    public ArrayList<WeighingCategoryPerCustomer> getWCPCToInvoice(Customer customer, Date invoiceDate) throws ServerArchipelException {
        // Returns the rows of the customer that are active on invoiceDate and have INVOICEMETHOD
        // other than 0, each with its weighing category loaded and its price and discount looked
        // up at invoiceDate. Any exception, including one from the price lookup, is reported and
        // null is returned, so callers must handle null as well as an empty list.
        ArrayList<WeighingCategoryPerCustomer> dataArray = new ArrayList<WeighingCategoryPerCustomer>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The same invoiceDate goes into both date bounds, so a row matches when DATEACTIVE <=
            // invoiceDate <= DATEINACTIVE, both ends counted.
            String sqlStatement = "select WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, DATEACTIVE,\r\n" + "" +
                    "       DATEINACTIVE, WEIGHTSOILED, WEIGHTCLEAN, INVOICEMETHOD,\r\n" +
                    "       SOILPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP\r\n" + "  from WEIGHINGCATEGPERCUSTOMER" + "\r\n"
                    + " " +
                    "where CUSTOMER_ID = ?" + "\r\n" + "   and INVOICEMETHOD != 0" + "\r\n" + "   and DATEACTIVE <= " +
                    "?" + "\r\n" + "   and DATEINACTIVE >= ?" + "\r\n" + "";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer.getID());
            stmt.setDate(2, invoiceDate);
            stmt.setDate(3, invoiceDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WeighingCategoryPerCustomer wCategCust = new WeighingCategoryPerCustomer();
                wCategCust.setID(rs.getLong(1));
                wCategCust.setCustomer(customer);
                // The row's customer column is not used; the Customer passed in is set directly,
                // since the query already filters on its ID.
                wCategCust.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
                wCategCust.setDateActive(rs.getDate(4));
                wCategCust.setDateInactive(rs.getDate(5));
                wCategCust.setWeightSoiled(("Y".equals(rs.getString(6))));
                wCategCust.setWeightClean(("Y".equals(rs.getString(7))));
                wCategCust.setInvoiceMethod(rs.getInt(8));
                wCategCust.setSoilPercentage(rs.getDouble(9));
                wCategCust.setSystemUserID(rs.getLong(10));
                wCategCust.setTimestamp(rs.getTimestamp(11));
                // load all weighingcategory data...
                genericLoadInfo(wCategCust.getWeighingCategory());
                // The registration unit is loaded only when the loaded category's weighting use
                // equals 1; in every other case it keeps whatever genericLoadInfo left there.
                if (wCategCust.getWeighingCategory().getWeightingUse() == 1) {
                    genericLoadInfo(wCategCust.getWeighingCategory().getRegistrationUnit());
                }
                //load price
                PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
                // The first argument 5 is passed as it stands, the same value used for every price
                // and discount call in this class; the lookup date is the invoice date, not today.
                wCategCust.setPrice(pdPrices.findPrice(5, wCategCust, invoiceDate, false));
                wCategCust.setDiscount(pdPrices.findDiscount(5, wCategCust, invoiceDate));
                dataArray.add(wCategCust);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            // Returning null throws away any rows already built, so a failure on the last row
            // yields no partial result.
            return null;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
        return dataArray;
    }

    /**
     * Method used to get all customer weighing categories for a certain period
     */
    public ArrayList<WeighingCategoryPerCustomer> getWCPCToInvoice(Customer customer, Date startDate, Date endDate, List<CustomerActivities> customerActivities) throws ServerArchipelException {
        // Activity filtering is turned on only by a non-null, non-empty list; null and an empty
        // list both leave the activity out of the query.
        boolean isInvoicedPerActivity = (customerActivities != null && !customerActivities.isEmpty());
        ArrayList<WeighingCategoryPerCustomer> dataArray = new ArrayList<WeighingCategoryPerCustomer>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        try {
            // The budget definition is joined with a LEFT OUTER JOIN, so rows without one still
            // come back, with NULLs in the CBD columns.
            String sqlStatement = "select WCPC.WEIGHINGCATEGPERCUSTOMER_ID," +
                    "WCPC.CUSTOMER_ID," +
                    "WCPC.WEIGHINGCATEGORY_ID, " +
                    "WCPC.DATEACTIVE," +
                    "WCPC.DATEINACTIVE," +
                    "WCPC.WEIGHTSOILED," +
                    "WCPC.WEIGHTCLEAN," +
                    "WCPC.INVOICEMETHOD, " +
                    "WCPC.SOILPERCENTAGE," +
                    "WCPC.SYSTEMUSER_ID," +
                    "WCPC.TIMESTAMP, " +
                    "WCPC.BUDGETUSAGE, " +
                    "WCPC.USEDFORCURTAINS, " +
                    "WCPC.CUSTOMERBUDGETDEFINITION_ID, CBD.CODE, CBD.STARTDATE, CBD.ENDDATE, CBD.USEDFORINVOICING" +
                    " from WEIGHINGCATEGPERCUSTOMER WCPC" + " LEFT OUTER JOIN CUSTOMERBUDGETDEFINITION CBD on " +
                    "CBD.CUSTOMERBUDGETDEFINITION_ID=WCPC.CUSTOMERBUDGETDEFINITION_ID ";
            // The WEIGHINGCATEGORY table is added with a comma join only for per-activity
            // invoicing; the join condition is added with the activity clause below.
            sqlStatement += (isInvoicedPerActivity ? ", WEIGHINGCATEGORY WC " : "");
            // A row is chosen if its period covers startDate, or if it starts within
            // startDate..endDate. For example, with a range of days 10 to 20, a period of days 1
            // to 12 matches the first test, a period of days 15 to 40 matches the second, and a
            // period of days 1 to 5 matches neither.
            sqlStatement += "where WCPC.CUSTOMER_ID = ?" + " and WCPC.INVOICEMETHOD != 0" + " and ((WCPC.DATEACTIVE " +
                    "<= ?" + " and WCPC.DATEINACTIVE >= ?) or " + " (WCPC.DATEACTIVE >= ? and " +
                    "WCPC.DATEACTIVE <= ?)) ";
            // addMarksInSQLStatement builds the IN list with one placeholder per customer
            // activity; customerActivities.size() is reached only when the list is known to be
            // non-empty.
            sqlStatement += (isInvoicedPerActivity ? "   and WCPC.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID\n " +
                    "  and WC.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) : " ");
            // Sorting by category and then by DATEACTIVE descending puts the latest-starting
            // period of each category first, which the duplicate check in the loop relies on.
            sqlStatement += "order by WCPC.WEIGHINGCATEGORY_ID asc, WCPC.DATEACTIVE desc ";
            stmt = con.prepareStatement(sqlStatement);

            // The five fixed placeholders are bound first and the activity IDs follow from index
            // 6, in the list's iteration order, matching their place at the end of the WHERE
            // clause.
            stmt.setLong(index++, customer.getID());
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, endDate);
            // One activity ID is bound per element, so the number of binds matches the number of
            // placeholders that addMarksInSQLStatement produced.
            if (isInvoicedPerActivity) {
                Iterator<CustomerActivities> cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, cua.next().getActivity().getID());
                }
            }
            // Holds the category ID of the last row kept; -1 starts it off so the first row is
            // always kept.
            long wCategID = -1;
            rs = stmt.executeQuery();
            while (rs.next()) {
                WeighingCategoryPerCustomer wCategCust = new WeighingCategoryPerCustomer();
                wCategCust.setID(rs.getLong(1));
                wCategCust.setCustomer(customer);
                wCategCust.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
                // Only the first row of each category is kept, which with this ordering is the
                // latest-starting period. For example, category 7 with periods starting on days 15
                // and 1 gives rows 15 then 1, and the second is skipped because wCategID is
                // already 7.
                if (wCategID == wCategCust.getWeighingCategory().getID()) {
                    continue;
                }
                wCategCust.setDateActive(rs.getDate(4));
                wCategCust.setDateInactive(rs.getDate(5));
                wCategCust.setWeightSoiled(("Y".equals(rs.getString(6))));
                wCategCust.setWeightClean(("Y".equals(rs.getString(7))));
                wCategCust.setInvoiceMethod(rs.getInt(8));
                wCategCust.setSoilPercentage(rs.getDouble(9));
                wCategCust.setSystemUserID(rs.getLong(10));
                wCategCust.setTimestamp(rs.getTimestamp(11));
                //Budget
                wCategCust.setBudgetUsage(rs.getInt(12));
                //Usage for curtains
                wCategCust.setUsedForCurtains(rs.getInt(13));
                //Customer Budget Def
                long customerBudgetDefinitionID = rs.getLong(14);
                // wasNull reports on the budget definition ID just read; only when it is present
                // are the joined code, start date, end date and usedForInvoicing flag copied.
                if (rs.wasNull())
                    wCategCust.setCustomerBudgetDef(null);
                else {
                    wCategCust.setCustomerBudgetDef(new CustomerBudgetDefinition(customerBudgetDefinitionID));
                    wCategCust.getCustomerBudgetDef().setCode(rs.getString(15));
                    wCategCust.getCustomerBudgetDef().setStartDate(rs.getDate(16));
                    wCategCust.getCustomerBudgetDef().setEndDate(rs.getDate(17));
                    wCategCust.getCustomerBudgetDef().setUsedForInvoicing(("Y".equals(rs.getString(18))));
                }


                // load all weighingcategory data...
                genericLoadInfo(wCategCust.getWeighingCategory());
                if (wCategCust.getWeighingCategory().getWeightingUse() == 1) {
                    genericLoadInfo(wCategCust.getWeighingCategory().getRegistrationUnit());
                }
                //load price
                PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
                // Price and discount are looked up at endDate, the end of the invoicing period,
                // not at startDate.
                wCategCust.setPrice(pdPrices.findPrice(5, wCategCust, endDate, false));
                wCategCust.setDiscount(pdPrices.findDiscount(5, wCategCust, endDate));
                // Updated only for kept rows, after the price lookup, so a failure before this
                // point still leaves the duplicate check comparing against the previous category.
                wCategID = wCategCust.getWeighingCategory().getID();
                dataArray.add(wCategCust);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            // As in the single-date variant, any exception discards the rows built so far and
            // returns null.
            return null;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
        return dataArray;
    }

    /**
     * Runs a generic search driven by SelectionCriteria, after handling four special fields that
     * are not table columns and removing them from the criteria. Note that sc is changed in place.
     * An SQLException is reported and the rows loaded so far are returned; exceptions of other
     * types, including ServerArchipelException from the detail loading, are not caught here.
     */
    @Override
    public List<WeighingCategoryPerCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        List<WeighingCategoryPerCustomer> dataArray = new ArrayList<WeighingCategoryPerCustomer>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "SELECT W.WEIGHINGCATEGPERCUSTOMER_ID,\n" +
                "  W.CUSTOMER_ID,\n" +
                "  W.WEIGHINGCATEGORY_ID,\n" +
                "  W.DATEACTIVE,\n" +
                "  W.DATEINACTIVE,\n" +
                "  W.WEIGHTSOILED,\n" +
                "  W.WEIGHTCLEAN,\n" +
                "  W.INVOICEMETHOD,\n" +
                "  W.SOILPERCENTAGE,\n" +
                "  W.SYSTEMUSER_ID,\n" +
                "  W.TIMESTAMP,\n" +
                "  W.INVOICEGROUPINGCODE,\n" +
                "  W.EANNUMBER,\n" +
                "  W.TAXGROUP_ID,\n" +
                "  W.REMARK,\n" +
                "  CCS.CUSTOMERCOSTSPECIFICATION_ID,\n" +
                "  CCS.CODE,\n" +
                "  CCS.DESCRIPTION,\n" +
                "  cbd.customerbudgetdefinition_id,\n" +
                "  cbd.code,\n" +
                "  cbd.description,\n" +
                "\t W.BUDGETUSAGE, \n" +
                "\t W.REFERENCEWEIGHINGSOIL \n" +
                "FROM WEIGHINGCATEGPERCUSTOMER W\n" +
                "LEFT OUTER JOIN CUSTOMERCOSTSPECIFICATION CCS\n" +
                "ON CCS.CUSTOMERCOSTSPECIFICATION_ID = W.CUSTOMERCOSTSPECIFICATION_ID\n" +
                "LEFT OUTER JOIN CustomerBudgetDefinition cbd\n" +
                "ON cbd.customerbudgetdefinition_id=w.customerbudgetdefinition_id ";

        try {
            SelectionCriteria.ConditionObject co;
            String invoicedBUSqlWhere = null;
            // invoicedBU is recognized only when it is the first condition; in any other position
            // it stays in sc and reaches getDBColumnByProperty, which rejects unknown names.
            if (sc != null && "invoicedBU".equals(sc.getField(0))) {
                long buID = (Long) sc.getValue(0);
                // Removing the special conditions before getSQLWhere keeps them out of the
                // generated WHERE text and out of the binds that doBindVariables performs.
                sc.removeCondition(sc.getConditionForField("invoicedBU"));
                // The business unit ID is a long concatenated into the SQL text, so this clause
                // adds no placeholder and does not shift the bind positions.
                invoicedBUSqlWhere = "exists (select a.activity_id from customeractivities a, weighingcategory b where a.invoicebusinessunit_id = " +
                        buID +
                        " and b.activity_id = a.activity_id and a.customer_id = w.customer_id and b.weighingcategory_id = w.weighingcategory_id)";
            }

            // When tax_definition is present, each row also gets its category details, tax group
            // and turnover groups loaded.
            boolean loadTaxes = false;
            if (sc != null && sc.getConditionForField("tax_definition") != null) {
                loadTaxes = true;
                sc.removeCondition(sc.getConditionForField("tax_definition"));
            }

            long activityId = -1;
            // The activity ID is kept aside and bound later as an extra parameter placed after all
            // generic conditions.
            if (sc != null && (co = sc.getConditionForField("activity_id")) != null) {
                activityId = (Long) co.getValue();
                sc.removeCondition(co);
            }

            boolean referenceWeighingSoilOrClean = false;
            if (sc != null && sc.getConditionForField("referenceWeighingSoilOrClean") != null) {
                referenceWeighingSoilOrClean = true;
                sc.removeCondition(sc.getConditionForField("referenceWeighingSoilOrClean"));
            }

            // A null result means no generic conditions are left, which decides whether the
            // following clauses begin the WHERE or extend it.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat("where " + sqlWhere);
            }
            // Adds the business unit check with "where" or "and", depending on whether a generic
            // WHERE was already written.
            if (invoicedBUSqlWhere != null) {
                if (sqlWhere == null)
                    invoicedBUSqlWhere = " where " + invoicedBUSqlWhere;
                else
                    invoicedBUSqlWhere = " and " + invoicedBUSqlWhere;
                sqlStatement = sqlStatement + invoicedBUSqlWhere;
            }
            // The activity and reference weighing clauses below start with "and".
            if (sqlWhere == null && invoicedBUSqlWhere == null) {
                sqlStatement = sqlStatement + " where 0=0 ";
            }
            if (activityId != -1) {
                sqlStatement = sqlStatement + " and exists (select 1 " +
                        " from weighingcategory wc " +
                        " where wc.weighingcategory_id = w.weighingcategory_id " +
                        " and wc.activity_id = ?) ";
            }
            // A row passes if its clean weighing is a reference weighing or its soil weighing is a
            // reference soil weighing; rows with both flags off are excluded.
            if (referenceWeighingSoilOrClean) {
                sqlStatement = sqlStatement + " and ((w.weightclean = 'Y' and w.referenceweighing = 'Y') or " +
                        "      (w.weightsoiled = 'Y' and w.referenceweighingsoil = 'Y'))";
            }
            stmt = con.prepareStatement(sqlStatement);
            // doBindVariables fills the placeholders of the generic conditions; the invoicedBU
            // clause has none of its own.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            // The activity placeholder follows the generic ones. With two conditions left in sc it
            // goes at index 3, and with none at index 1. This holds only because the special
            // conditions were removed from sc first.
            if (activityId != -1)
                stmt.setLong(sc.getNoConditions() + 1, activityId);
            rs = stmt.executeQuery();

            // Columns are read with a running index that must stay in step with the select list,
            // 23 columns in all.
            while (rs.next()) {
                int idx = 1;
                WeighingCategoryPerCustomer wCategCust = new WeighingCategoryPerCustomer();
                wCategCust.setID(rs.getLong(idx++));
                Customer cust = new Customer();
                cust.setID(rs.getLong(idx++));
                wCategCust.setCustomer(cust);
                WeighingCategory wCateg = new WeighingCategory();
                wCateg.setID(rs.getLong(idx++));
                wCategCust.setWeighingCategory(wCateg);
                wCategCust.setDateActive(rs.getDate(idx++));
                wCategCust.setDateInactive(rs.getDate(idx++));
                wCategCust.setWeightSoiled(("Y".equals(rs.getString(idx++))));
                wCategCust.setWeightClean(("Y".equals(rs.getString(idx++))));
                wCategCust.setInvoiceMethod(rs.getInt(idx++));
                wCategCust.setSoilPercentage(rs.getDouble(idx++));
                wCategCust.setSystemUserID(rs.getLong(idx++));
                wCategCust.setTimestamp(rs.getTimestamp(idx++));
                wCategCust.setInvoiceGroupingCode(rs.getString(idx++));
                wCategCust.setEANNumber(rs.getLong(idx++));
                // A NULL EAN becomes -999, the same marker store and create map back to NULL.
                if (rs.wasNull())
                    wCategCust.setEANNumber(-999);
                long id14 = rs.getLong(idx++);
                if (rs.wasNull())
                    wCategCust.setTaxGroup(null);
                else
                    wCategCust.setTaxGroup(new TaxGroup(id14));
                wCategCust.setRemark(rs.getString(idx++));
                long id16 = rs.getLong(idx++);
                // For a missing cost specification, the index still skips the joined code and
                // description columns, so the budget columns that follow are read from the right
                // positions.
                if (rs.wasNull()) {
                    wCategCust.setCustomerCostSpecification(null);
                    idx++; // code
                    idx++; // description
                } else {
                    wCategCust.setCustomerCostSpecification(new CustomerCostSpecification(id16));
                    wCategCust.getCustomerCostSpecification().setCode(rs.getString(idx++)); // code
                    wCategCust.getCustomerCostSpecification().setDescription(rs.getString(idx++)); // description
                }
                long id19 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    wCategCust.setCustomerBudgetDef(null);
                    idx++; // code
                    idx++; // description
                } else {
                    wCategCust.setCustomerBudgetDef(new CustomerBudgetDefinition(id19));
                    wCategCust.getCustomerBudgetDef().setCode(rs.getString(idx++)); // code
                    wCategCust.getCustomerBudgetDef().setDescription(rs.getString(idx++)); // description
                }
                //Budget
                wCategCust.setBudgetUsage(rs.getInt(idx++));
                wCategCust.setReferenceWeighingSoil(("Y".equals(rs.getString(idx++))));
                // Runs the detail loading once per row, so each row adds further queries for the
                // category, prices and related objects.
                loadWeighingCategoryPerCustomerDetails(wCategCust, loadTaxes);
                dataArray.add(wCategCust);
            }
        } catch (SQLException e) {
            // Only SQL errors are caught here, and the rows gathered before the error are still
            // returned to the caller.
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            return dataArray;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
        return dataArray;
    }

    /**
     * Binds the ID to the LOAD statement and copies every column into obj; no row throws an
     * SQLException with vendor code 1403. Customer, weighing category, tax group, cost
     * specification and budget definition are set as ID-only objects, and loadDetails fills them.
     * Only the result set is closed here, so the statement stays with the caller.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, WeighingCategoryPerCustomer obj) throws Exception {
        ResultSet rs = null;
        try {
            WeighingCategoryPerCustomer weighingCategoryPerCustomer = obj;
            int index = 1;
            // After binding the ID at 1, index is 2, so reading starts at column 2, customer ID,
            // and skips column 1, the primary key the object already holds.
            stmt.setLong(index++, weighingCategoryPerCustomer.getID());
            rs = stmt.executeQuery();
            // rs.next() is checked once; a second row with the same ID would be ignored.
            if (!rs.next()) throw new SQLException("", "", 1403);

            // From here each read advances the index once, up to USEDFORREJECTBAGS at column 26,
            // which is read without an increment.
            weighingCategoryPerCustomer.setCustomer(new Customer(rs.getLong(index++)));
            WeighingCategory wCateg = new WeighingCategory();
            wCateg.setID(rs.getLong(index++));
            weighingCategoryPerCustomer.setWeighingCategory(wCateg);
            weighingCategoryPerCustomer.setDateActive(rs.getDate(index++));
            weighingCategoryPerCustomer.setDateInactive(rs.getDate(index++));
            weighingCategoryPerCustomer.setWeightSoiled(("Y".equals(rs.getString(index++))));
            weighingCategoryPerCustomer.setTotalWeightSoiled(rs.getLong(index++));
            weighingCategoryPerCustomer.setWeightClean(("Y".equals(rs.getString(index++))));
            weighingCategoryPerCustomer.setTotalWeightClean(rs.getLong(index++));
            weighingCategoryPerCustomer.setInvoiceMethod(rs.getInt(index++));
            weighingCategoryPerCustomer.setTotalAmountInvoicedSoil(rs.getLong(index++));
            weighingCategoryPerCustomer.setTotalAmountInvoicedClean(rs.getLong(index++));
            weighingCategoryPerCustomer.setSoilPercentage(rs.getDouble(index++));
            weighingCategoryPerCustomer.setSystemUserID(rs.getLong(index++));
            weighingCategoryPerCustomer.setTimestamp(rs.getTimestamp(index++));
            weighingCategoryPerCustomer.setInvoiceGroupingCode(rs.getString(index++));
            weighingCategoryPerCustomer.setEANNumber(rs.getLong(index++));

            // NULL EAN maps to -999, the same marker store uses to write NULL.
            if (rs.wasNull())
                weighingCategoryPerCustomer.setEANNumber(-999);

            long id18 = rs.getLong(index++);
            if (rs.wasNull())
                weighingCategoryPerCustomer.setTaxGroup(null);
            else
                weighingCategoryPerCustomer.setTaxGroup(new TaxGroup(id18));

            weighingCategoryPerCustomer.setRemark(rs.getString(index++));
            long id20 = rs.getLong(index++);

            if (rs.wasNull()) {
                weighingCategoryPerCustomer.setCustomerCostSpecification(null);
            } else {
                weighingCategoryPerCustomer.setCustomerCostSpecification(new CustomerCostSpecification(id20));
            }

            long id21 = rs.getLong(index++);
            if (rs.wasNull()) {
                weighingCategoryPerCustomer.setCustomerBudgetDef(null);
            } else {
                weighingCategoryPerCustomer.setCustomerBudgetDef(new CustomerBudgetDefinition(id21));
            }

            weighingCategoryPerCustomer.setReferenceWeighing(("Y".equals(rs.getString(index++))));
            weighingCategoryPerCustomer.setBudgetUsage(rs.getInt(index++));

            weighingCategoryPerCustomer.setReferenceWeighingSoil(("Y".equals(rs.getString(index++))));
            weighingCategoryPerCustomer.setUsedForCurtains(rs.getInt(index++));
            // The last column is read at index 26 without an increment, matching the 26 columns of
            // LOAD.
            weighingCategoryPerCustomer.setUsedForRejectBags(rs.getInt(index));


        } finally {
            DbUtils.close(rs);
        }

    }

    /**
     * The generic detail load never loads taxes; getCollection is the only path in this class that
     * can request them.
     */
    @Override
    public void loadDetails(WeighingCategoryPerCustomer obj) throws ServerArchipelException {
        loadWeighingCategoryPerCustomerDetails(obj, false);
    }


    /**
     * Loads the WCPC details.
     */
    public void loadWeighingCategoryPerCustomerDetails(PersistentObject obj, boolean loadTaxes) throws ServerArchipelException {
        // Accepts a PersistentObject but casts it at once, so any other object type fails with a
        // ClassCastException. The weighing category is loaded first, so the registration-unit and
        // activity checks below look at the loaded category rather than the ID-only one the
        // callers set.
        WeighingCategoryPerCustomer weighc = (WeighingCategoryPerCustomer) obj;
        // load weighing category
        genericLoadInfo(weighc.getWeighingCategory());
        // The registration unit is loaded only when the category already has one, not based on
        // weighting use as in getWCPCToInvoice.
        if (weighc.getWeighingCategory().getRegistrationUnit() != null) {
            genericLoadInfo(weighc.getWeighingCategory().getRegistrationUnit());
        }
        if (weighc.getWeighingCategory().getActivity() != null) {
            pdWeighingCategory.loadActivityDetails(weighc.getWeighingCategory());
        }
        if (loadTaxes) {
            genericLoadDetails(weighc.getWeighingCategory());
        }
        //load prices
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        // Invoice method 1 gets no price or discount at all, both set to null. Every other method,
        // including 0, looks both up for today's date on the server.
        if (weighc.getInvoiceMethod() != 1) {
            weighc.setPrice(pdPrices.findPrice(5, weighc, Date.valueOf(LocalDate.now()), false));
            weighc.setDiscount(pdPrices.findDiscount(5, weighc, Date.valueOf(LocalDate.now())));
        } else {
            weighc.setPrice(null);
            weighc.setDiscount(null);
        }
        //load tax groups
        if (loadTaxes) {
            if (weighc.getTaxGroup() != null) {
                genericLoadInfo(weighc.getTaxGroup());
            }

            // Turnover groups are loaded only when loadTaxes is true and are keyed by this
            // record's ID.
            weighc.setAllTurnoverGroups(genericLoadAll(weighc.getID(), CustomerWeighingCategTogDef.class));
        }

        if (weighc.getCustomerCostSpecification() != null) {
            genericLoadInfo(weighc.getCustomerCostSpecification());
        }
        if (weighc.getCustomerBudgetDef() != null) {
            genericLoadInfo(weighc.getCustomerBudgetDef());
        }
        // When settlement is active the special charges are left as they were on the object, not
        // cleared.
        if (!isSettlementActive())
            weighc.setAllWCPCSpecialCharges(genericLoadAll(weighc.getID(), WCPCSpecialCharge.class));
    }

    /**
     * Assigns the new primary key, stores it on the object before binding so later hooks see it,
     * and inserts every column in CREATE order. It returns the new ID. Unlike store, it does not
     * check an update count; a failed insert shows up as an exception from execute.
     */
    @Override
    public long create(PreparedStatement stmt, WeighingCategoryPerCustomer weighingCategoryPerCustomer,
                       long sysUserID) throws Exception {


        // The next ID is taken from the base helper for this table using the current transaction's
        // connection.
        long id = getTableNextID(Transaction.getConnection(), "WEIGHINGCATEGPERCUSTOMER");
        stmt.setLong(1, id);
        weighingCategoryPerCustomer.setID(id);
        int index = 1;
        // Rebinds the ID at index 1, so the binds continue in CREATE column order from index 2,
        // customer ID.
        stmt.setLong(index++, weighingCategoryPerCustomer.getID());
        stmt.setLong(index++, weighingCategoryPerCustomer.getCustomer().getID());
        stmt.setLong(index++, weighingCategoryPerCustomer.getWeighingCategory().getID());
        stmt.setDate(index++, weighingCategoryPerCustomer.getDateActive());
        stmt.setDate(index++, weighingCategoryPerCustomer.getDateInactive());
        stmt.setString(index++, weighingCategoryPerCustomer.isWeightSoiled() ? "Y" : "N");
        stmt.setLong(index++, weighingCategoryPerCustomer.getTotalWeightSoiled());
        stmt.setString(index++, weighingCategoryPerCustomer.isWeightClean() ? "Y" : "N");
        stmt.setLong(index++, weighingCategoryPerCustomer.getTotalWeightClean());
        stmt.setInt(index++, weighingCategoryPerCustomer.getInvoiceMethod());
        stmt.setLong(index++, weighingCategoryPerCustomer.getTotalAmountInvoicedSoil());
        stmt.setLong(index++, weighingCategoryPerCustomer.getTotalAmountInvoicedClean());
        stmt.setDouble(index++, weighingCategoryPerCustomer.getSoilPercentage());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (weighingCategoryPerCustomer.getInvoiceGroupingCode() == null)
            stmt.setNull(index++, java.sql.Types.VARCHAR);
        else
            stmt.setString(index++, weighingCategoryPerCustomer.getInvoiceGroupingCode());

        if (weighingCategoryPerCustomer.getEANNumber() == -999)
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        else
            stmt.setLong(index++, weighingCategoryPerCustomer.getEANNumber());

        if (weighingCategoryPerCustomer.getTaxGroup() == null)
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        else
            stmt.setLong(index++, weighingCategoryPerCustomer.getTaxGroup().getID());

        stmt.setString(index++, weighingCategoryPerCustomer.getRemark());

        if (weighingCategoryPerCustomer.getCustomerCostSpecification() == null)
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        else
            stmt.setLong(index++, weighingCategoryPerCustomer.getCustomerCostSpecification().getID());

        if (weighingCategoryPerCustomer.getCustomerBudgetDef() == null)
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        else
            stmt.setLong(index++, weighingCategoryPerCustomer.getCustomerBudgetDef().getID());

        stmt.setString(index++, weighingCategoryPerCustomer.isReferenceWeighing() ? "Y" : "N");
        stmt.setInt(index++, weighingCategoryPerCustomer.getBudgetUsage());
        stmt.setString(index++, weighingCategoryPerCustomer.isReferenceWeighingSoil() ? "Y" : "N");
        stmt.setInt(index++, weighingCategoryPerCustomer.getUsedForCurtains());
        stmt.setInt(index, weighingCategoryPerCustomer.getUsedForRejectBags());
        // A failed insert surfaces as an exception from execute; success is not checked through an
        // update count.
        stmt.execute();

        return id;
    }

    /**
     * Maps the property names that SelectionCriteria may carry to columns of getCollection's
     * query, which uses the alias W. Names are compared case-sensitively as written, for example
     * "BudgetUsage" and "referenceWeighing". Any other name throws IllegalArgumentException,
     * including the special names getCollection removes before building its WHERE.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("customer_id")) {
            return "W.CUSTOMER_ID";
        } else if ("weighingcategory_id".equals(property)) {
            return "W.WEIGHINGCATEGORY_ID";
        } else if (property.equals("date_inactive")) {
            return "W.DATEINACTIVE";
        } else if (property.equals("date_active")) {
            return "W.DATEACTIVE";
        } else if (property.equals("weightsoil")) {
            return "W.WEIGHTSOILED";
        } else if ("weightclean".equals(property)) {
            return "W.WEIGHTCLEAN";
        } else if ("invoicemethod".equals(property)) {
            return "W.INVOICEMETHOD";
        } else if ("referenceWeighing".equals(property)) {
            return "W.REFERENCEWEIGHING";
        } else if ("BudgetUsage".equals(property)) {
            return "W.BUDGETUSAGE";
        } else if ("referenceWeighingSoil".equals(property)) {
            return "W.REFERENCEWEIGHINGSOIL";
        } else {
            // An unknown property stops the query build rather than being silently left out of the
            // WHERE clause.
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    /**
     * Stores the prices, discounts and special charges after create.
     */
    @Override
    protected void actionsAfterCreatePO(WeighingCategoryPerCustomer obj) throws ServerArchipelException {
        // Prices and discounts are saved through PricesPDHelper with the same first argument 5
        // used for their lookup, after the row exists, so they can refer to its new ID.
        WeighingCategoryPerCustomer wcpc = obj;
        //store prices
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        pdPrices.saveAllCustomerPrices(5, obj, obj.getAllPrices());
        pdPrices.saveAllCustomerDiscounts(5, obj, obj.getAllDiscounts());
        // Special charges are written only when settlement is not active, matching the condition
        // under which they are loaded.
        if (!isSettlementActive())
            genericStoreAll(wcpc.getID(), wcpc.getAllWCPCSpecialCharges());
    }


    /**
     * Stores the turnover groups and recreates the special charges after store.
     */
    @Override
    protected void actionsAfterStorePO(WeighingCategoryPerCustomer obj) throws ServerArchipelException {
        // After an update, turnover groups are always written, while special charges are replaced
        // wholesale: every existing charge of this record is deleted and those not flagged 'D' are
        // created again.
        WeighingCategoryPerCustomer wcpc = obj;
        // Written for every store whatever the settlement setting; the after-create hook does not
        // write turnover groups.
        genericStoreAll(obj.getID(), obj.getAllTurnoverGroups());
        if (!isSettlementActive()) {
            // Deletes all stored charges for the record first, so a charge flagged 'D' disappears
            // simply by not being recreated below.
            pdWCPCSpecialCharge.removeAll(wcpc.getID(), false);

            if (wcpc.getAllWCPCSpecialCharges() != null) {
                Iterator it = wcpc.getAllWCPCSpecialCharges().iterator();
                while (it.hasNext()) {
                    WCPCSpecialCharge wcpcs = (WCPCSpecialCharge) it.next();
                    // Charges flagged 'D' are skipped; every other charge is inserted anew with
                    // genericCreate, whatever its earlier state.
                    if (wcpcs.getDbFlag() != 'D')
                        genericCreate(wcpcs);
                }

            }
        }
    }


    /**
     * Returns the weighingcategorypercustomer of a certain customer and weighingcategory active at a certain date
     */
    public WeighingCategoryPerCustomer getWeighingCategoryPerCustomer(long customerID, long weighingCategoryID,
                                                                      Date date) throws ServerArchipelException {
        // Returns the record of this customer and category whose period covers date, with both
        // ends counted, fully loaded with loadInfo. If several periods match, the first row the
        // database returns is used.
        WeighingCategoryPerCustomer wcatpc = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select WEIGHINGCATEGPERCUSTOMER_ID from WEIGHINGCATEGPERCUSTOMER where CUSTOMER_ID = ? and " +
                            "WEIGHINGCATEGORY_ID = ? AND DATEACTIVE <= ? and DATEINACTIVE >= ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, weighingCategoryID);
            stmt.setDate(3, date);
            stmt.setDate(4, date);
            rs = stmt.executeQuery();
            // Only the ID is read here; the full row is loaded by the inherited loadInfo below
            // through the LOAD statement.
            if (rs.next())
                wcatpc = new WeighingCategoryPerCustomer(rs.getLong(1));
            // With no match, wcatpc stays null and null is returned.
            if (wcatpc != null)
                loadInfo(wcatpc);
        } catch (Exception e) {
            // Errors are reported without the user name that other methods pass, and the method
            // then returns whatever wcatpc holds, null if the failure came before the first row.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wcatpc;
    }

    /**
     * Ends every period of the customer at inactiveDate in two updates that share one user ID and
     * one timestamp, advancing the progress listener once after each. SQL errors are not handled
     * here and pass to the caller.
     */
    public void setWeighingCategoryPerCustomerInactive(ProxyCallbackProgressListener proxyPL,
                                                       Customer customer, Date inactiveDate) throws SQLException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        // A single timestamp is taken before both updates, so every row changed by this call
        // carries the same value.
        Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());
        long sysUserID = getSession().getSysUserProfile().getID();

        try {
            // The first update ends every period that started on or before inactiveDate and still
            // runs after it at that date.
            String sqlStatement = "UPDATE WEIGHINGCATEGPERCUSTOMER  SET DATEINACTIVE = ? , SYSTEMUSER_ID = ?, " +
                    "TIMESTAMP = ?  WHERE CUSTOMER_ID = ? AND DATEACTIVE <= ? AND DATEINACTIVE > ? ";
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            // Example with inactiveDate day 10: a period of days 1 to 30 becomes 1 to 10; a period
            // of days 1 to 10 is left alone because its DATEINACTIVE is not greater than 10.
            stmt.setDate(i++, inactiveDate);
            stmt.setLong(i++, sysUserID);
            stmt.setTimestamp(i++, timeStamp);
            stmt.setLong(i++, customer.getID());
            stmt.setDate(i++, inactiveDate);
            stmt.setDate(i++, inactiveDate);
            stmt.execute();
            // The bar advances once per update, so a listener expecting this step must count two
            // increments.
            proxyPL.incrementBar();

            // The second update collapses periods that start after inactiveDate to a single day,
            // setting DATEINACTIVE to DATEACTIVE. Periods that already ended by inactiveDate stay
            // as they are.
            sqlStatement = "UPDATE WEIGHINGCATEGPERCUSTOMER  SET DATEINACTIVE = DATEACTIVE , SYSTEMUSER_ID = ?, " +
                    "TIMESTAMP = ?  WHERE CUSTOMER_ID = ? AND DATEACTIVE > ? ";
            // The first statement is closed before the variable is reused, so only the second one
            // is left for the finally block.
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            i = 1;
            stmt.setLong(i++, sysUserID);
            stmt.setTimestamp(i++, timeStamp);
            stmt.setLong(i++, customer.getID());
            stmt.setDate(i++, inactiveDate);
            stmt.execute();
            proxyPL.incrementBar();
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the customer's records whose category's activity is linked to the customer in
     * CUSTOMERACTIVITIES with matching business units, each with details loaded. Options are
     * turned on by values greater than 0 or by true flags, and each one adds SQL text and one bind
     * at the same place. SQL errors are reported and the rows built so far are returned.
     */
    public List<WeighingCategoryPerCustomer> getCollectionByBU(long customerID, long processBusinessUnitID, long invoiceBusinessUnitID, long internalProcessingBusinessUnitID, boolean callFromTSWeighingTicket, boolean checkInternalBusinessUnit, boolean checkInvoiceBusinessUnit) throws ServerArchipelException {
        List<WeighingCategoryPerCustomer> dataArray = new ArrayList<WeighingCategoryPerCustomer>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // DISTINCT removes duplicates that the CUSTOMERACTIVITIES join could produce; because
        // activity_id is selected, rows differing only in activity would still both appear.
        String sqlStatement = "select distinct wpc.WEIGHINGCATEGPERCUSTOMER_ID,wpc.CUSTOMER_ID,wpc" +
                ".WEIGHINGCATEGORY_ID," + " wpc.DATEACTIVE,wpc.DATEINACTIVE,wpc.WEIGHTSOILED,wpc.WEIGHTCLEAN," +
                "wpc.INVOICEMETHOD,"
                + " wpc.SOILPERCENTAGE,wpc.SYSTEMUSER_ID,wpc.TIMESTAMP, wpc.INVOICEGROUPINGCODE, wpc.eannumber, " +
                "wpc.remark, wc.activity_id" +
                " from   weighingcategpercustomer wpc, weighingcategory wc ," +
                "  customeractivities b" +
                " where wpc.weighingcategory_id = wc.weighingcategory_id " +
                "  and wc.activity_id = b.activity_id " +
                " and wpc.customer_id= ? "
                + " and wpc.customer_id = b.customer_id "
                + (internalProcessingBusinessUnitID > 0 ? " and b.internalprocessingbu_id  = ? " : " ")
                + " and ( b.processbusinessunit_id  = ? "
                + (checkInvoiceBusinessUnit ? " or b.invoicebusinessunit_id  = ? " : "")
                + (checkInternalBusinessUnit ? " or b.internalprocessingbu_id = ? ) " : " ) ")
                + (invoiceBusinessUnitID > 0 ? " and b.invoicebusinessunit_id  = ? " : "")
                + (callFromTSWeighingTicket ? " and wc.weighinguse = ? " : "");
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);

            // Bind order follows clause order. For example, with an internal unit,
            // checkInvoiceBusinessUnit true, checkInternalBusinessUnit false, an invoice unit and
            // callFromTSWeighingTicket true, the binds are customer 1, internal unit 2, process
            // unit 3, process unit 4, invoice unit 5 and weighing use 0 at 6.
            if (internalProcessingBusinessUnitID > 0) {
                stmt.setLong(index++, internalProcessingBusinessUnitID);
            }
            // The process business unit ID also fills the invoice and internal placeholders of the
            // OR group, so all alternatives are compared with that same ID.
            stmt.setLong(index++, processBusinessUnitID);
            if (checkInvoiceBusinessUnit) {
                stmt.setLong(index++, processBusinessUnitID);
            }
            if (checkInternalBusinessUnit) {
                stmt.setLong(index++, processBusinessUnitID);
            }
            if (invoiceBusinessUnitID > 0) {
                stmt.setLong(index++, invoiceBusinessUnitID);
            }
            // When set, only categories whose weighinguse equals 0 are returned.
            if (callFromTSWeighingTicket) {
                stmt.setByte(index++, (byte) 0);
            }

            rs = stmt.executeQuery();

            // Each row gets the generic detail loading, without taxes.
            while (rs.next()) {
                WeighingCategoryPerCustomer wCategCust = getWeighingCategoryFromResultSet(rs);
                loadDetails(wCategCust);
                dataArray.add(wCategCust);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            return dataArray;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dataArray;
    }

    /**
     * Maps the 15 columns of the seven-argument getCollectionByBU query. The layout differs from
     * the other queries: remark is column 14 and the activity ID is column 15, with no tax group
     * column.
     */
    private WeighingCategoryPerCustomer getWeighingCategoryFromResultSet(ResultSet rs) throws SQLException {

        WeighingCategoryPerCustomer weighingCategoryPerCustomer = new WeighingCategoryPerCustomer();

        int index = 1;
        weighingCategoryPerCustomer.setID(rs.getLong(index++));
        Customer customer = new Customer();
        customer.setID(rs.getLong(index++));
        weighingCategoryPerCustomer.setCustomer(customer);
        WeighingCategory wCateg = new WeighingCategory();
        wCateg.setID(rs.getLong(index++));
        weighingCategoryPerCustomer.setWeighingCategory(wCateg);
        weighingCategoryPerCustomer.setDateActive(rs.getDate(index++));
        weighingCategoryPerCustomer.setDateInactive(rs.getDate(index++));
        weighingCategoryPerCustomer.setWeightSoiled(("Y".equals(rs.getString(index++))));
        weighingCategoryPerCustomer.setWeightClean(("Y".equals(rs.getString(index++))));
        weighingCategoryPerCustomer.setInvoiceMethod(rs.getInt(index++));
        weighingCategoryPerCustomer.setSoilPercentage(rs.getDouble(index++));
        weighingCategoryPerCustomer.setSystemUserID(rs.getLong(index++));
        weighingCategoryPerCustomer.setTimestamp(rs.getTimestamp(index++));
        weighingCategoryPerCustomer.setInvoiceGroupingCode(rs.getString(index++));
        weighingCategoryPerCustomer.setEANNumber(rs.getLong(index++));

        if (rs.wasNull()) {
            weighingCategoryPerCustomer.setEANNumber(-999);
        }

        weighingCategoryPerCustomer.setRemark(rs.getString(index++));

        // The last column is read without an increment; the activity is attached as an ID-only
        // object that the later detail load can fill.
        wCateg.setActivity(new Activity(rs.getLong(index)));

        return weighingCategoryPerCustomer;
    }

    /**
     * Like the other getCollectionByBU but with only the process business unit, an optional OR on
     * the invoice business unit and the optional weighing-use filter; it also reads the tax group.
     * Any exception is reported and the partial list is returned.
     */
    public List<WeighingCategoryPerCustomer> getCollectionByBU(long customerID, long processBusinessUnitID, boolean callFromTSWeighingTicket, boolean checkInvoiceBusinessUnit) throws ServerArchipelException {
        List<WeighingCategoryPerCustomer> dataArray = new ArrayList<WeighingCategoryPerCustomer>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Here remark is column 15 and the tax group column 14, so this loop reads by fixed
        // positions rather than through getWeighingCategoryFromResultSet.
        String sqlStatement = "select distinct wpc.WEIGHINGCATEGPERCUSTOMER_ID,wpc.CUSTOMER_ID,wpc" +
                ".WEIGHINGCATEGORY_ID," + " wpc.DATEACTIVE,wpc.DATEINACTIVE,wpc.WEIGHTSOILED,wpc.WEIGHTCLEAN," +
                "wpc.INVOICEMETHOD,"
                + " wpc.SOILPERCENTAGE,wpc.SYSTEMUSER_ID,wpc.TIMESTAMP, wpc.INVOICEGROUPINGCODE, wpc.eannumber, " +
                "wpc.taxgroup_id, wpc.remark" +
                " from   weighingcategpercustomer wpc, weighingcategory wc ," +
                "  customeractivities  b" +
                " where wpc.weighingcategory_id = wc.weighingcategory_id " +
                "  and wc.activity_id = b.activity_id " +
                " and wpc.customer_id= ? "
                + " and b.customer_id = wpc.customer_id " +
                " and (b.processbusinessunit_id = ? "
                + (checkInvoiceBusinessUnit ? " or b.invoicebusinessunit_id = ?) " : ") ")
                + (callFromTSWeighingTicket ? " and wc.weighinguse = ? " : "");

        try {
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, processBusinessUnitID);
            // The process business unit ID also fills the invoice business unit placeholder when
            // that check is on.
            if (checkInvoiceBusinessUnit) {
                stmt.setLong(idx++, processBusinessUnitID);
            }
            if (callFromTSWeighingTicket) {
                // Index is 3 or 4, depending on whether the invoice placeholder was bound, so the
                // weighing use always lands on the last placeholder.
                stmt.setByte(idx, (byte) 0);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                WeighingCategoryPerCustomer wCategCust = new WeighingCategoryPerCustomer();
                wCategCust.setID(rs.getLong(1));
                Customer cust = new Customer();
                cust.setID(rs.getLong(2));
                wCategCust.setCustomer(cust);
                WeighingCategory wCateg = new WeighingCategory();
                wCateg.setID(rs.getLong(3));
                wCategCust.setWeighingCategory(wCateg);
                wCategCust.setDateActive(rs.getDate(4));
                wCategCust.setDateInactive(rs.getDate(5));
                wCategCust.setWeightSoiled(("Y".equals(rs.getString(6))));
                wCategCust.setWeightClean(("Y".equals(rs.getString(7))));
                wCategCust.setInvoiceMethod(rs.getInt(8));
                wCategCust.setSoilPercentage(rs.getDouble(9));
                wCategCust.setSystemUserID(rs.getLong(10));
                wCategCust.setTimestamp(rs.getTimestamp(11));
                wCategCust.setInvoiceGroupingCode(rs.getString(12));
                wCategCust.setEANNumber(rs.getLong(13));
                if (rs.wasNull())
                    wCategCust.setEANNumber(-999);
                long id14 = rs.getLong(14);
                if (rs.wasNull())
                    wCategCust.setTaxGroup(null);
                else
                    wCategCust.setTaxGroup(new TaxGroup(id14));
                wCategCust.setRemark(rs.getString(15));
                // Detail loading runs inside the try, so a failure there also ends the loop and
                // returns the rows built so far.
                loadDetails(wCategCust);
                dataArray.add(wCategCust);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            return dataArray;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
        return dataArray;
    }

    /**
     * Check if EAN number is unique.
     */
    public boolean isEANNumberUnique(long customerID, long wcpcID, long eanNumber) throws ServerArchipelException {
        // True only when no other record of the customer has this EAN number. The record's own ID
        // is excluded so it can keep its number when saved again. Any failure, including the
        // missing count row, is reported and returns false, the same as a duplicate.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // The check runs per customer, so the same EAN number may appear under different
            // customers.
            sqlStatement = "select count(*) from WEIGHINGCATEGPERCUSTOMER where CUSTOMER_ID = ? and " +
                    "WEIGHINGCATEGPERCUSTOMER_ID != ? and EANNUMBER = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, wcpcID);
            stmt.setLong(3, eanNumber);

            rs = stmt.executeQuery();
            if (rs.next()) {
                // Example: if one other record holds the number, the count is 1 and the result is
                // false.
                return (rs.getInt(1) == 0) ? true : false;
            } else {
                // This exception is caught by the catch below, which turns it into a false result.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Get Residential Weighing Category for customer.
     */
    public WeighingCategory getResidentialWeighingCategory(long customerID, Date deliveryDate) throws ServerArchipelException {
        // Returns the first category, fully loaded, that is marked residential laundry and active
        // for the customer on deliveryDate, or today when deliveryDate is null. It returns null
        // when none matches or on error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        Date cDate = Date.valueOf(LocalDate.now());
        try {
            sqlStatement = "select wc.weighingcategory_id from weighingcategpercustomer wcpc, weighingcategory wc " +
                    "where wcpc.Customer_Id = ? and wcpc.weighingcategory_id = wc.weighingcategory_id and " +
                    "wc.residentiallaundry = 'Y' and wcpc.dateactive <= ? and wcpc.dateinactive >= ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // Both bounds use the same date, so a period counts when it covers that day
            // inclusively.
            stmt.setDate(2, deliveryDate == null ? cDate : deliveryDate);
            stmt.setDate(3, deliveryDate == null ? cDate : deliveryDate);

            rs = stmt.executeQuery();
            // Only the first matching row is used; with several residential categories active, the
            // choice depends on the database's row order.
            if (rs.next()) {
                WeighingCategory wc = new WeighingCategory(rs.getLong(1));
                genericLoadInfo(wc);
                return wc;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Get the weighing categories for ASCII order form.
     */
    public List<WeighingCategory> getAllWeighingCategoriesForASCIIOrderForm(long customerID, long languageID) throws ServerArchipelException {
        // Lists the categories active for the customer today, sorted by code, with the description
        // in the requested language. It returns null, not an empty list, when there are none.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WeighingCategory> list = null;
        String sqlStatement = null;
        try {
            Date cDate = Date.valueOf(LocalDate.now());
            sqlStatement = "select wc.weighingcategory_id, wc.code, " +
                    "        (select wcd.description from weighingcategory_desc wcd " +
                    "                where wcd.weighingcategory_id = wc.weighingcategory_id " +
                    "                    and wcd.language_id = ?) wc_desc, wcc.remark " +
                    "from weighingcategpercustomer wcc, weighingcategory wc " +
                    "where wcc.customer_id = ? " +
                    "      and wcc.weighingcategory_id = wc.weighingcategory_id " +
                    "      and wcc.dateactive <= ? and wcc.dateinactive >= ? order by wc.code ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, languageID);
            stmt.setLong(2, customerID);
            stmt.setDate(3, cDate);
            stmt.setDate(4, cDate);

            WeighingCategory wc = null;
            int index = 1;
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The list is created only on the first row, so with no rows null is returned.
                if (list == null) {
                    list = new ArrayList<WeighingCategory>();
                }
                index = 1;
                wc = new WeighingCategory(rs.getLong(index++));
                wc.setCode(rs.getString(index++));
                // The description comes from a scalar subquery and is null when the category has
                // none in that language; it is added with the flag 'X' and the requested language.
                wc.addDescription(new DescriptionObject('X', new Language(languageID), rs.getString(index++)));
                // The per-customer remark column, not a category column, is stored as the
                // category's legacy code.
                wc.setLegacyWeighingCategoryCode(rs.getString(index++));
                list.add(wc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return list;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * True when at least one record of the customer is active today and its category's activity is
     * linked to the customer in the given process business unit, and also in the internal unit
     * when that ID is greater than 0. Errors are reported and return false.
     */
    public boolean isAnyWeighingCategoryDefinedForCustomer(long customerID, long processingBusinessUnitID, long internalBusinessUnitID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        boolean ret = false;
        try {
            Date cDate = Date.valueOf(LocalDate.now());

            // Unlike most queries here, the end bound is strict, DATEINACTIVE > today, so a period
            // ending today does not count.
            sqlStatement = " SELECT (1)  from WEIGHINGCATEGPERCUSTOMER wpc, WEIGHINGCATEGORY wc, CUSTOMERACTIVITIES ca " +
                    " where wpc.WEIGHINGCATEGORY_ID = wc.WEIGHINGCATEGORY_ID " +
                    " and wc.ACTIVITY_ID = ca.ACTIVITY_ID " +
                    " and wpc.CUSTOMER_ID = ca.CUSTOMER_ID " +
                    " and wpc.CUSTOMER_ID = ? " +
                    "     AND wpc.dateactive <= ? \n" +
                    "      AND wpc.dateinactive > ? " +
                    "and ( ca.processbusinessunit_id  = ? "
                    + (internalBusinessUnitID > 0 ? " and ca.internalprocessingbu_id = ? ) " : " ) ");

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, cDate);
            stmt.setDate(3, cDate);
            stmt.setLong(4, processingBusinessUnitID);

            // With an internal unit the clause is "process unit and internal unit" inside the
            // parentheses, so both must match, not either.
            if (internalBusinessUnitID > 0) {
                stmt.setLong(5, internalBusinessUnitID);
            }

            rs = stmt.executeQuery();
            // One row is enough; the content of the result is not read.
            if (rs.next()) {
                ret = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return ret;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }


    /**
     * Get the weighing categories per customer that are active and used for reject bags
     */
    public List<WeighingCategoryPerCustomer> getWeighingCategoryPerCustomerForWeightClean(long customerID) throws ServerArchipelException {
        // Despite its name, this returns the records active now whose USEDFORREJECTBAGS equals 1,
        // judged against the database clock. Only ID, category ID, dates and invoice method are
        // filled, and the customer is not set.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WeighingCategoryPerCustomer> list = new ArrayList<>();
        try {
            // The weighing category join adds no filter beyond requiring that the category row
            // exists.
            String sqlStatement = "select WCC.WEIGHINGCATEGPERCUSTOMER_ID,\r\n" + "" +
                    "       WCC.WEIGHINGCATEGORY_ID,\r\n" + "       WCC.DATEACTIVE,\r\n" + "       WCC.DATEINACTIVE,\r\n"
                    + "       WCC.INVOICEMETHOD" +
                    "   from WEIGHINGCATEGPERCUSTOMER WCC\r\n" + "  join WEIGHINGCATEGORY WC\r\n" +
                    "    on WCC.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID\r\n" + " where WCC.CUSTOMER_ID = ?\r\n" +
                    "   and WCC.DATEACTIVE <= sysdate\r\n" + "   and WCC.DATEINACTIVE > sysdate\r\n"
                    + "   and WCC.USEDFORREJECTBAGS = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // Binds the value 1 to the USEDFORREJECTBAGS placeholder.
            stmt.setInt(2, 1);

            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each category is an ID-only object; nothing further is loaded.
                WeighingCategoryPerCustomer wcpc = new WeighingCategoryPerCustomer(rs.getLong(1));
                wcpc.setWeighingCategory(new WeighingCategory(rs.getLong(2)));
                wcpc.setDateActive(rs.getDate(3));
                wcpc.setDateInactive(rs.getDate(4));
                wcpc.setInvoiceMethod(rs.getInt(5));
                list.add(wcpc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return list;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * Get the id of the first weighing category defined for the customer
     */
    public long getFirstWeighingCategoryForWeighingCategoryPerCustomer(long customerID) throws ServerArchipelException {
        // Returns the category ID of the first record whose activity is linked to the customer, or
        // -1 when none exists or on SQL error. No ordering or date filter is applied, so "first"
        // is whichever row the database returns first.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select wc.WEIGHINGCATEGORY_ID from WEIGHINGCATEGPERCUSTOMER wpc, WEIGHINGCATEGORY wc, " +
                    "CUSTOMERACTIVITIES ca where wpc.WEIGHINGCATEGORY_ID = wc.WEIGHINGCATEGORY_ID and " +
                    "wc.ACTIVITY_ID = ca.ACTIVITY_ID and wpc.CUSTOMER_ID = ca.CUSTOMER_ID and" +
                    " wpc.CUSTOMER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                // -1 signals that no category exists, and is also returned on error.
                return -1;
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Get the weighing categories of the customer that are active and soiled for exchange cart
     */
    public List<WeighingCategory> getWeighingCategorySoilForExchangeCart(long customerID) throws ServerArchipelException {
        // Lists the categories that are weighed soiled, active now by the database clock, and
        // whose activity the customer has in the session's current business unit. The description
        // is in the session's current language.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        List<WeighingCategory> list = new ArrayList<WeighingCategory>();
        try {
            sqlStatement = "select WC.WEIGHINGCATEGORY_ID,\r\n" + "" +
                    "       WC.CODE,\r\n" + "       (select WCD.DESCRIPTION\r\n" +
                    "          from WEIGHINGCATEGORY_DESC WCD\r\n" +
                    "         where WCD.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID\r\n" +
                    "           and WCD.LANGUAGE_ID = ?)\r\n" + "  from WEIGHINGCATEGPERCUSTOMER WCPC,\r\n" +
                    "       WEIGHINGCATEGORY         WC,\r\n" + "       CUSTOMERACTIVITIES       CA\r\n" +
                    " where WCPC.CUSTOMER_ID = ?\r\n" + "   and WCPC.WEIGHTSOILED = 'Y'\r\n" +
                    "   and WCPC.DATEACTIVE <= sysdate\r\n" + "   and WCPC.DATEINACTIVE > sysdate\r\n" +
                    "   and WC.WEIGHINGCATEGORY_ID = WCPC.WEIGHINGCATEGORY_ID\r\n" +
                    "   and CA.CUSTOMER_ID = WCPC.CUSTOMER_ID\r\n" + "   and CA.ACTIVITY_ID = WC.ACTIVITY_ID\r\n" +
                    "   and CA.PROCESSBUSINESSUNIT_ID = ?\r\n" + "";
            stmt = con.prepareStatement(sqlStatement);
            // Language and business unit come from the current session, so the same customer can
            // give different results for different sessions.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, customerID);
            stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                WeighingCategory wc = new WeighingCategory(rs.getLong(1));
                wc.setCode(rs.getString(2));
                wc.setDescription(rs.getString(3));
                list.add(wc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return list;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * Check for unique curtains for a customer
     */
    public boolean existsUniqueCurtainsForCustomer(long weighingCategoryID, long customerID) throws ServerArchipelException {
        // True when some unique curtain exists for the customer through distribution point,
        // department link and department, with a category that appears among the per-customer
        // records. A category ID of 0 or less drops the category filter. Errors are reported and
        // return false.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = null;
        int index = 1;
        try {
            // Note that WCPC is joined to UC only by category and not by customer; the customer
            // restriction comes through the department chain.
            sqlString = "select 1\r\n" + "  from UNIQUECURTAIN            UC,\r\n" + "       WEIGHINGCATEGPERCUSTOMER WCPC,\r\n" + "       DISTRIBUTIONPOINT_LINK   DPL,\r\n" + "       DEPARTMENT               D,\r\n" + "       DEPARTMENT_LINK          DL,\r\n" + "       CUSTOMER                 C\r\n" + " where UC.WEIGHINGCATEGORY_ID = WCPC.WEIGHINGCATEGORY_ID\r\n" + "   and UC.DISTRIBUTIONPOINT_LINK_ID = DPL.DISTRIBUTIONPOINT_LINK_ID\r\n" + "   and DPL.DEPARTMENT_LINK_ID = DL.DEPARTMENT_LINK_ID\r\n" + "   and DL.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" + "   and D.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + "" +
                    (weighingCategoryID > 0 ? "   and WCPC.WEIGHINGCATEGORY_ID = ?\r\n" : "") +
                    "   and C.CUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlString);
            // The optional category placeholder comes first, so the customer ID lands at index 1
            // or 2.
            if (weighingCategoryID > 0)
                stmt.setLong(index++, weighingCategoryID);
            stmt.setLong(index, customerID);

            rs = stmt.executeQuery();
            // Existence only: one matching row returns true.
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the soil percentage of the record covering date for this customer and category. No
     * match and errors both give 0, which cannot be told apart from a stored 0.
     */
    public double getWeighingCategoryPerCustomerSoilPercentage(long customerID, long weighingCategoryID, Date date)
            throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select WCPC.SOILPERCENTAGE\n" +
                    "  from WEIGHINGCATEGPERCUSTOMER WCPC\n" +
                    " where WCPC.WEIGHINGCATEGORY_ID = ?\n" +
                    "   and WCPC.CUSTOMER_ID = ?\n" +
                    "   and WCPC.DATEACTIVE <= ?\n" +
                    "   and WCPC.DATEINACTIVE >= ?";
            stmt = Transaction.getConnection().prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, weighingCategoryID);
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, date);
            stmt.setDate(index, date);

            rs = stmt.executeQuery();

            // Only the first matching row is read if periods overlap.
            if (!rs.next()) {
                return 0;
            } else {
                return rs.getDouble(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when the customer has a soiled-weighing record active today whose category has ACTIVE =
     * 'Y'. With the INTERNALCALC module, the category's activity must also be linked to the
     * customer in the session's current business unit, as process unit, as internal unit, or
     * through INTERNALBUACTIVITIES when ALLOWALLINTERNALBU is 'Y'.
     */
    public boolean hasCustomerActiveSoilWeighingCategories(long customerID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Date now = Date.valueOf(LocalDate.now());

            // The module check decides both whether the extra SQL is appended and whether its
            // three placeholders are bound.
            boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
            String conditionForInternalCalc = "   and exists\n" +
                    " (select 1\n" +
                    "          from CUSTOMERACTIVITIES CA\n" +
                    "         where CA.ACTIVITY_ID = WC.ACTIVITY_ID\n" +
                    "           and CA.CUSTOMER_ID = WCC.CUSTOMER_ID\n" +
                    "           and (CA.PROCESSBUSINESSUNIT_ID = ? or\n" +
                    "               CA.INTERNALPROCESSINGBU_ID = ? or\n" +
                    "               (CA.ALLOWALLINTERNALBU = 'Y' and exists\n" +
                    "                (select 1\n" +
                    "                    from INTERNALBUACTIVITIES IBUA\n" +
                    "                   where IBUA.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\n" +
                    "                     and IBUA.ACTIVITY_ID = CA.ACTIVITY_ID\n" +
                    "                     and IBUA.INTERNALPROCESSINGBU_ID = ?))))";
            String sqlStatement = "select 1\n" +
                    "  from WEIGHINGCATEGPERCUSTOMER WCC\n" +
                    "  join WEIGHINGCATEGORY WC\n" +
                    "    on WC.WEIGHINGCATEGORY_ID = WCC.WEIGHINGCATEGORY_ID\n" +
                    " where WCC.CUSTOMER_ID = ?\n" +
                    "   and WCC.WEIGHTSOILED = 'Y'\n" +
                    "   and WCC.DATEACTIVE <= ?\n" +
                    "   and WCC.DATEINACTIVE > ?\n" +
                    "   and WC.ACTIVE = 'Y'\n" + (hasInternalCalc ? conditionForInternalCalc : "");

            stmt = Transaction.getConnection().prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, now);
            stmt.setDate(index, now);
            // Index is 3 after the date binds, since the last one did not increment; it is moved
            // to 4 so the three business unit binds go to 4, 5 and 6, all with the same current
            // unit ID.
            if (hasInternalCalc) {
                index++;
                long currentBusinessUnitID = getSession().getCurrentBusinessUnit().getID();
                stmt.setLong(index++, currentBusinessUnitID);
                stmt.setLong(index++, currentBusinessUnitID);
                stmt.setLong(index, currentBusinessUnitID);
            }

            rs = stmt.executeQuery();

            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when another record of the customer with USEDFORREJECTBAGS equal to 1 overlaps
     * startDate..endDate, given as longs and converted with ABSDateUtils. The record's own ID is
     * excluded so that editing it does not count as a clash. Errors are reported and return false.
     */
    public boolean isWeighingCategoryOverlappingAnotherOne(long customerID, long weighingCategoryPerCustomerID,
                                                           long startDate, long endDate) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The three tests catch a start inside an existing period, an end inside one, or a
            // range that encloses one. For example, an existing period of days 10 to 20 against a
            // new range of days 5 to 25 fails the first two tests but matches the third.
            String sqlStatement = "select 1\n" +
                    "  from WEIGHINGCATEGPERCUSTOMER WCPC\n" +
                    " where WCPC.CUSTOMER_ID = ?\n" +
                    "   and WCPC.WEIGHINGCATEGPERCUSTOMER_ID <> ?\n" +
                    "   and (TRUNC(?) between WCPC.DATEACTIVE and WCPC.DATEINACTIVE or\n" +
                    "       TRUNC(?) between WCPC.DATEACTIVE and WCPC.DATEINACTIVE or\n" +
                    "       (TRUNC(?) < WCPC.DATEACTIVE and TRUNC(?) > WCPC.DATEINACTIVE))\n" +
                    "   and WCPC.USEDFORREJECTBAGS = ?\n";
            stmt = Transaction.getConnection().prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, weighingCategoryPerCustomerID);
            // TRUNC in the SQL removes any time of day from the bound dates before they are
            // compared.
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(startDate));
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDate));
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(startDate));
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDate));
            // Only records flagged for reject bags are checked, whatever the flag of the record
            // being tested.
            stmt.setInt(index, 1);

            rs = stmt.executeQuery();

            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
