/*
 * Runs a dynamic customer search limited to customers whose CUSTOMERBILLINGINFO row has
 * PAYBYCUSTOMER other than 0. It returns either a single row count or one DTOPayByCustomer per
 * row. Two pseudo-conditions, sendPayByList and excludeCustomerID, are taken out of the
 * SelectionCriteria and turned into fixed SQL filters. The remaining conditions go to
 * PersistenceDelegateHelper for the generic WHERE text, column selection and binding. This class
 * passes itself as the IDynamicSqlHelper to those helper calls.
 */
package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.dal.DbUtils;
import obvatia.dal.IDynamicSqlHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPayByCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PayByCustomerTablePDHelper
        implements IDynamicSqlHelper, MethodObject {

    private final PersistenceDelegateHelper persistenceDelegateHelper = new PersistenceDelegateHelper(getClass());

    @Override
    public String getDBColumnNameByIndex(int idx) {
        // Indexes 0 to 6 match the seven-entry visibility array and the order of the setters in
        // the row loop; any other index yields an empty string.
        return switch (idx) {
            case 0 -> "CUSTOMER.CUSTOMERNUMBER";
            case 1 -> "CUSTOMER.NAME";
            case 2 -> "CUSTOMER.SEARCHNAME";
            case 3 -> "CUSTOMER.PHONENO";
            case 4 -> "CUSTOMER.DATEACTIVE";
            case 5 -> "CUSTOMER.DATEINACTIVE";
            case 6 -> "CUSTOMER.ACTIVE";
            default -> "";
        };
    }

    @Override
    public String getDBColumnByProperty(String pName) {
        return PDCustomer.getDBColumnByPropertyName(pName);
    }

    public List dynamicGetCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List lines = null;
        DTOPayByCustomer dtoPayByCustomer = null;

        try {
            // A null criteria becomes an empty one, so the condition lookups below need no null
            // checks.
            if (sc == null) {
                sc = new SelectionCriteria();
            }
            boolean sendPayByList = false;
            SelectionCriteria.ConditionObject co = null;
            co = sc.getConditionForField("sendPayByList");
            if (co != null) {
                sendPayByList = true;
                // The pseudo-condition is removed so it is not passed on to getSQLWhere and bound
                // as an ordinary column condition.
                sc.removeCondition(co);
                co = null;
            }

            long excludeCustomerID = -1;
            co = sc.getConditionForField("excludeCustomerID");
            if (co != null) {
                // The value must be a Long; any other type throws inside the try and goes to the
                // exception handler.
                excludeCustomerID = (Long) co.getValue();
                sc.removeCondition(co);
                co = null;
            }

            // Placeholder order is fixed: PAYBYCUSTOMER first, then the IN pair and PRINTINVOICE,
            // then the excluded ID, then the generic conditions. The binding below must follow the
            // same order.
            String fromWhereClause =
                    " FROM CUSTOMER, CUSTOMERBILLINGINFO CBI WHERE CUSTOMER.CUSTOMER_ID = CBI.CUSTOMER_ID AND CBI.PAYBYCUSTOMER <> ? \n ";
            if (sendPayByList) {
                fromWhereClause = fromWhereClause + " AND CBI.PAYBYCUSTOMER IN (?,?) \n ";
                fromWhereClause = fromWhereClause + " AND CBI.PRINTINVOICE = ? \n ";
            }
            // exclude customer
            if (excludeCustomerID > 0) {
                // The default of -1, or any ID of 0 or less, means no customer is excluded.
                fromWhereClause = fromWhereClause + " AND CUSTOMER.CUSTOMER_ID <> ? ";
            }

            String sqlWhere = persistenceDelegateHelper.getSQLWhere(sc, this);
            // A null result means there are no generic conditions, so nothing is appended.
            if (sqlWhere == null) {
                sqlWhere = "";
            } else {
                sqlWhere = " AND " + sqlWhere;
            }
            if (sqlWhere != null) {
                fromWhereClause = fromWhereClause + sqlWhere;
            }

            boolean[] columns = persistenceDelegateHelper.getVisibleColumns(sc, 7);

            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, fromWhereClause,
                    "CUSTOMER.CUSTOMER_ID", "CUSTOMER.CUSTOMER_ID", this);

            stmt = con.prepareStatement(sqlToExecute);
            // With both filters active, the binds are 1=0, 2=1, 3=2, 4=1 and 5=the excluded ID,
            // and the generic binds start at 6.
            int idx = 1;
            // PAYBYCUSTOMER <> 0
            stmt.setInt(idx++, 0);
            if (sendPayByList) {
                stmt.setLong(idx++, 1); // PAYBYCUSTOMER in (1, 2)
                stmt.setLong(idx++, 2);
                stmt.setLong(idx++, 1); // printInvoice
            }

            if (excludeCustomerID > 0) {
                stmt.setLong(idx++, excludeCustomerID);
            }
            persistenceDelegateHelper.doBindVariables(idx, stmt, sc);
            PersistenceDelegate.doBindRowLoadVariables(stmt, sc);
            rs = stmt.executeQuery();
            lines = new ArrayList<>(rs.getFetchSize());
            // A count query returns a list holding just one Long.
            if (PersistenceDelegate.isCountSelect(sc) && rs.next()) {
                lines.add(Long.valueOf(rs.getLong(1)));
                return lines;
            }
            while (rs.next()) {

                idx = 1;
                // Column 1 is always the ID, and later columns exist only when visible. For
                // example, with only name and active visible, the name is read from 2 and active
                // from 3.
                long id = rs.getLong(idx++);
                dtoPayByCustomer = new DTOPayByCustomer(id);
                if (columns[0]) {
                    dtoPayByCustomer.setNumber(rs.getLong(idx++));
                }
                if (columns[1]) {
                    dtoPayByCustomer.setName(rs.getString(idx++));
                }
                if (columns[2]) {
                    dtoPayByCustomer.setSearchName(rs.getString(idx++));
                }
                if (columns[3]) {
                    dtoPayByCustomer.setPhoneNo(rs.getString(idx++));
                }
                if (columns[4]) {
                    dtoPayByCustomer.setDateActive(rs.getDate(idx++));
                }
                if (columns[5]) {
                    dtoPayByCustomer.setDateInactive(rs.getDate(idx++));
                }
                if (columns[6]) {
                    // Only "Y" counts as active; null or any other value gives false.
                    dtoPayByCustomer.setActive("Y".equals(rs.getString(idx++)));
                }
                lines.add(dtoPayByCustomer);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed here; the connection obtained from
            // Transaction is left open.
            DbUtils.close(rs, stmt);
        }
        return lines;
    }

    @Override
    public Object[][] getAdditionalColumnsByRowNumOverride() {
        return persistenceDelegateHelper.getAdditionalColumnsByRowNumOverride();
    }

    @Override
    public int[][] getDuplicateColumnsByRowNumOverride() {
        return persistenceDelegateHelper.getDuplicateColumnsByRowNumOverride();
    }

}
