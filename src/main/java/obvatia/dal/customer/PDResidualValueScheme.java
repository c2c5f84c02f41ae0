/*
 * Maps RESIDUALVALUESCHEME rows to ResidualValueScheme objects and answers lookups from product
 * list lines and items to schemes. create, store and the row readers touch only the ID, the user
 * and the timestamp. loadInfo then reads the calculation settings and the ordered range
 * definitions through separate queries, so a scheme from loadInfo is complete while one from
 * getCollection or selectList carries only the three base columns. getResidualValueSchemeID
 * reaches a scheme through PRODUCTLISTPERCUSTOMER, and the report method filters getCollection
 * down to the schemes that a customer's product list uses.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ResidualValueScheme (table RESIDUALVALUESCHEME). */
@Repository
public class PDResidualValueScheme extends PersistenceDelegate<ResidualValueScheme> {

    /**
     * None of the settings columns read by loadSettings appear in CREATE or STORE, so writing a
     * scheme here never changes them.
     */
    public PDResidualValueScheme() {
        this.TABLENAME = "RESIDUALVALUESCHEME";
        this.CREATE = "insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
        this.LOAD = "select RESIDUALVALUESCHEME_ID, SYSTEMUSER_ID, TIMESTAMP from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID = ?";
        this.STORE = "update RESIDUALVALUESCHEME set SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESIDUALVALUESCHEME_ID = ?";
        this.REMOVE = "delete from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID = ?";
    }

    /**
     * Gets the next table ID, binds it, the user and the current time, and sets the ID on the
     * object only after the insert has run.
     */
    @Override
    public long create(PreparedStatement stmt, ResidualValueScheme obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "RESIDUALVALUESCHEME");
        int index = 1;
        stmt.setLong(index++, id);
        
        
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    /**
     * Only the user and the timestamp are rewritten, with the ID as the third placeholder; an
     * update that changes no row raises an SQLException.
     */
    @Override
    public void store(PreparedStatement stmt, ResidualValueScheme obj, long sysUserID) throws Exception {
        int index = 1;
        
        
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ResidualValueScheme obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
        // Settings load only after the result set is closed and only when the row was found,
        // because a missing row throws first.
        loadSettings(obj);
    }

    /** Reads the scheme's calculation settings and its definitions (age ranges with their percentages). */
    private void loadSettings(ResidualValueScheme obj) throws ServerArchipelException {
        List<Object[]> rows = DbUtils.queryRows("select CALCULATIONBASIS, CALCULATIONWEEKS, MAXRESIDUALVALUESCHEMERANGE, REPLACEMENTPRICETYPE"
                + " from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID = ?", obj.getID());
        // With no row, the four settings keep whatever values the object already had; each is read
        // as a long and narrowed to int.
        if (!rows.isEmpty()) {
            obj.setCalculationBasis((int) DbUtils.asLong(rows.get(0)[0]));
            obj.setCalculationWeeks((int) DbUtils.asLong(rows.get(0)[1]));
            obj.setMaxResidualValueSchemeRange((int) DbUtils.asLong(rows.get(0)[2]));
            obj.setReplacementPriceType((int) DbUtils.asLong(rows.get(0)[3]));
        }
        // The definitions list is always replaced, and is empty when the scheme has none; sorting
        // by FROMVALUE puts the ranges in ascending order of their lower bound.
        List<ResValSchemeDefinition> definitions = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select RESVALSCHEMEDEFINITION_ID, FROMVALUE, TOVALUE, FROMPERCENTAGE, TOPERCENTAGE from RESVALSCHEMEDEFINITION"
                + " where RESIDUALVALUESCHEME_ID = ? order by FROMVALUE", obj.getID())) {
            ResValSchemeDefinition def = new ResValSchemeDefinition(DbUtils.asLong(row[0]));
            def.setFromValue((int) DbUtils.asLong(row[1]));
            def.setToValue((int) DbUtils.asLong(row[2]));
            def.setFromPercentage(DbUtils.asDouble(row[3]));
            def.setToPercentage(DbUtils.asDouble(row[4]));
            definitions.add(def);
        }
        obj.setAllDefinitions(definitions);
    }

    /**
     * The residual value scheme of the customer's product list line of the item's product, size and finishing method (the item as the caller
     * builds it: those and the customer of the item or of its wearer, no ID); -1 when it has none.
     */
    public long getResidualValueSchemeID(UniqueItem uniqueItem) throws ServerArchipelException {
        // The customer comes from the item, or else from its wearer's employment, which requires
        // the item to be a UniqueItemNonPool with that chain filled in. The size definition,
        // finishing method and product must also be set.
        long customerID = uniqueItem.getCustomer() != null ? uniqueItem.getCustomer().getID()
                : ((obvatia.bl.scan.UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer().getID();
        long sizeID = uniqueItem.getSizeDefinition().getID();
        long finishingMethodID = uniqueItem.getFinishingMethod().getID();
        // Size and finishing method are each bound twice: an ID of 0 or less makes the "? <= 0"
        // test true and matches any line, and otherwise the column must equal the ID. Example:
        // sizeID 0 with finishingMethodID 7 matches the customer's lines of the product with any
        // size and finishing method 7. Lines without a scheme are skipped, and -1 comes back when
        // none matches.
        return DbUtils.queryLong(-1, "select RESIDUALVALUESCHEME_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and (? <= 0 or SIZEDEFINITION_ID = ?)"
                + " and (? <= 0 or FINISHINGMETHOD_ID = ?) and RESIDUALVALUESCHEME_ID is not null", customerID, uniqueItem.getProduct().getID(), sizeID, sizeID,
                finishingMethodID, finishingMethodID);
    }

    /** The schemes of the customer's product list lines that the criteria select (for the residual pool items report). */
    public List<ResidualValueScheme> getCollectionForReportResidualPoolItems(SelectionCriteria sc, long customerID) throws ServerArchipelException {
        // The customer's scheme IDs are loaded even when customerID is 0 or less, in which case
        // the filter below keeps every scheme the criteria select.
        List<Long> ofCustomer = DbUtils.queryLongs("select distinct RESIDUALVALUESCHEME_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?", customerID);
        List<ResidualValueScheme> result = new ArrayList<>();
        for (ResidualValueScheme rvs : getCollection(sc)) {
            // contains is a linear search for each scheme, with rvs.getID() boxed for the
            // comparison. Example: customer 5 whose lines use schemes 2 and 9 keeps only those two
            // from the criteria result.
            if (customerID <= 0 || ofCustomer.contains(rvs.getID())) {
                result.add(rvs);
            }
        }
        return result;
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, ResidualValueScheme obj) throws SQLException {
            obj.setID(rs.getLong(1));
            
            obj.setSystemUserID(rs.getLong(2));
            obj.setTimestamp(rs.getTimestamp(3));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ResidualValueScheme> selectList(String where, Object... values) throws ServerArchipelException {
        List<ResidualValueScheme> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended after the table name as given, so it must be empty or
            // begin with its keyword, and the values bind in order from 1. Schemes built here skip
            // loadSettings.
            stmt = Transaction.getConnection().prepareStatement("select RESIDUALVALUESCHEME_ID, SYSTEMUSER_ID, TIMESTAMP from RESIDUALVALUESCHEME " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ResidualValueScheme obj = new ResidualValueScheme();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle; if it returns, the rows gathered so
            // far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ResidualValueScheme> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or criteria with no where clause, select all schemes.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ResidualValueScheme> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select RESIDUALVALUESCHEME_ID, SYSTEMUSER_ID, TIMESTAMP from RESIDUALVALUESCHEME where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ResidualValueScheme obj = new ResidualValueScheme();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
