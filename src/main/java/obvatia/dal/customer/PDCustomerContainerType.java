/*
 * Maps CustomerContainerType objects to rows of the CUSTOMERCONTAINERTYPE table, where each row
 * links a customer to a container type and holds a maximum theoretical weight. The constructor
 * hands the insert, update and delete SQL to PDPOChild. create and store receive an already
 * prepared statement and bind it through createOrStore, in the column order of the matching SQL.
 * loadAll and load read rows through Transaction's connection, close the result set and statement
 * in finally blocks, and pass any failure to ExceptionHandlerServer. loadAllActiveContainerTypes
 * is a separate join that returns a customer's active container types with descriptions in the
 * session language.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerContainerType;
import obvatia.bl.delivery.ContainerType;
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
public class PDCustomerContainerType extends PDPOChild<CustomerContainerType> {


    /**
     * Supplies the three write statements to PDPOChild; createOrStore binds positions that follow
     * the column order of these statements.
     */
    public PDCustomerContainerType() {
        super(PDCustomerContainerType.getSQLInsert(), PDCustomerContainerType.getSQLUpdate(), PDCustomerContainerType.getSQLDelete());
    }

    /**
     * Returns every row whose CUSTOMER_ID equals parentID. Columns are read with a running index
     * in select-list order, so a column added to getSQLSelectAll needs a matching read here. If
     * the handler returns after a failure, the result is null when the failure came before the
     * list was created, and otherwise holds the rows read so far.
     */
    @Override
    public ArrayList<CustomerContainerType> loadAll(long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList<CustomerContainerType> al = null;
        try {
            String loadAll = PDCustomerContainerType.getSQLSelectAll();
            stmtLoadAll = con.prepareStatement(loadAll);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList<CustomerContainerType>();
            while (rs.next()) {
                int index = 1;
                long id = rs.getLong(index++);
                CustomerContainerType customercontainertype = new CustomerContainerType(id);
                customercontainertype.setCustomer(new Customer(rs.getLong(index++)));
                customercontainertype.setContainerType(new ContainerType(rs.getLong(index++)));
                customercontainertype.setSystemUserID(rs.getLong(index++));
                customercontainertype.setTimestamp(rs.getTimestamp(index++));
                customercontainertype.setMaxTheoreticalWeight(rs.getDouble(index));

                // The ContainerType built above carries only its ID; it is handed to genericLoad
                // before the row is added.
                genericLoad(customercontainertype.getContainerType());

                al.add(customercontainertype);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
        return al;
    }


    /**
     * Fills the given object in place from the row matching its ID. If no row matches, an
     * SQLException with vendor code 1403 is raised and goes to the handler like any other failure.
     */
    @Override
    public void load(CustomerContainerType customercontainertype) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectOneRecord();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customercontainertype.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            // index is already 2 because it was advanced while binding the single parameter, so
            // reading starts at CUSTOMER_ID and skips the ID column that the object already holds.
            customercontainertype.setCustomer(new Customer(rs.getLong(index++)));
            customercontainertype.setContainerType(new ContainerType(rs.getLong(index++)));
            customercontainertype.setSystemUserID(rs.getLong(index++));
            customercontainertype.setTimestamp(rs.getTimestamp(index++));
            customercontainertype.setMaxTheoreticalWeight(rs.getDouble(index));
        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Binds one statement for either an insert or an update. On insert, the new ID from
     * getTableNextID is set on the object and bound first, matching the insert column list. On
     * update, the ID is bound last for the where clause. For example, an insert binds positions 1
     * to 6 with the ID at 1, and an update binds the five data columns at 1 to 5 and the ID at 6.
     * Returns the new ID on insert and 0 on update.
     */
    private long createOrStore(PreparedStatement stmt, CustomerContainerType customercontainertype, long sysUserID, boolean createOperation) throws SQLException {
        long id = 0;
        int index = 1;
        if (createOperation) {
            try {
                id = getTableNextID(Transaction.getConnection(), "CUSTOMERCONTAINERTYPE");
            } catch (Exception ex) {
                // A failure to get the next ID is rethrown as an SQLException with a localized
                // message, which keeps the method's single declared exception type.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            customercontainertype.setID(id);
            stmt.setLong(index++, customercontainertype.getID());
        }

        stmt.setLong(index++, customercontainertype.getCustomer().getID());

        stmt.setLong(index++, customercontainertype.getContainerType().getID());

        stmt.setLong(index++, sysUserID);

        // The timestamp written is the current server time, not the object's own timestamp, so
        // each write records when it happened.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        stmt.setDouble(index++, customercontainertype.getMaxTheoreticalWeight());


        if (!createOperation) {
            stmt.setLong(index, customercontainertype.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that changes no row means the record is gone; this reuses vendor code 1403,
        // the same code load raises for a missing row.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }


    @Override
    public long create(PreparedStatement stmt, long parentID, CustomerContainerType customercontainertype, long sysUserID) throws SQLException {
        return createOrStore(stmt, customercontainertype, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, CustomerContainerType customercontainertype, long sysUserID) throws SQLException {
        createOrStore(stmt, customercontainertype, sysUserID, false);
    }

    /**
     * The parent is the customer, so this requires a customer to be set on the object.
     */
    @Override
    public long getParentID(PersistentObject po) {
        CustomerContainerType customercontainertype = (CustomerContainerType) po;


        return customercontainertype.getCustomer().getID();
    }

    static private String getSQLSelectAll() {
        return " select CUSTOMERCONTAINERTYPE_ID, CUSTOMER_ID, CONTAINERTYPE_ID, SYSTEMUSER_ID, TIMESTAMP, MAXTHEORETICALWEIGHT " +

                " from CUSTOMERCONTAINERTYPE " +

                " where CUSTOMER_ID = ?" +

                "";
    }

    static private String getSQLSelectOneRecord() {
        return " select CUSTOMERCONTAINERTYPE_ID, CUSTOMER_ID, CONTAINERTYPE_ID, SYSTEMUSER_ID, TIMESTAMP, MAXTHEORETICALWEIGHT " +

                " from CUSTOMERCONTAINERTYPE " +

                " where CUSTOMERCONTAINERTYPE_ID = ? " +

                "";
    }

    static private String getSQLInsert() {
        return " insert into CUSTOMERCONTAINERTYPE " +

                " (CUSTOMERCONTAINERTYPE_ID, CUSTOMER_ID, CONTAINERTYPE_ID, SYSTEMUSER_ID, TIMESTAMP, MAXTHEORETICALWEIGHT ) " +

                " values ( " + getParams(6) + " )" +

                "";
    }

    private static String getSQLUpdate() {
        return " update CUSTOMERCONTAINERTYPE " +

                " set CUSTOMER_ID = ?, CONTAINERTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, MAXTHEORETICALWEIGHT = ? " +

                " where CUSTOMERCONTAINERTYPE_ID = ? " +

                "";
    }

    static private String getSQLDelete() {
        return " delete from CUSTOMERCONTAINERTYPE where CUSTOMERCONTAINERTYPE_ID = ? " +

                "";
    }


    /**
     * Builds ContainerType objects directly from a join rather than through genericLoad. The left
     * outer join keeps container types that have no description in the session's current language,
     * and those get a null description. Only types with ACTIVE set to 'Y' are returned.
     */
    public List<ContainerType> loadAllActiveContainerTypes(long customerID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<ContainerType> containerTypeList = new ArrayList<>();

        try {
            String sqlStatement = "       select CT.CONTAINERTYPE_ID, CT.CODE, CTD.DESCRIPTION, CT.DEFAULTTARAWEIGHT\n" +
                    "         from CUSTOMERCONTAINERTYPE CCT\n" +
                    "         join CONTAINERTYPE CT\n" +
                    "           on CT.CONTAINERTYPE_ID = CCT.CONTAINERTYPE_ID\n" +
                    "         left outer join CONTAINERTYPE_DESC CTD\n" +
                    "           on CTD.CONTAINERTYPE_ID = CT.CONTAINERTYPE_ID\n" +
                    "          and CTD.LANGUAGE_ID = ?\n" +
                    "        where CCT.CUSTOMER_ID = ?\n" +
                    "          and CT.ACTIVE = 'Y'\n" +
                    "";

            stmt = Transaction.getConnection().prepareStatement(sqlStatement);
            int index = 1;
            // Parameters are bound in placeholder order: the language in the join condition first,
            // then the customer in the where clause.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                ContainerType containerType = new ContainerType(rs.getLong(index++));
                containerType.setCode(rs.getString(index++));
                containerType.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
                containerType.setDefaultTareWeight(rs.getDouble(index));
                containerTypeList.add(containerType);
            }
        } catch (Exception e) {
            // If the handler returns after a failure, the list is returned with whatever rows were
            // read before it, which may be none.
            ExceptionHandlerServer.handle(e);
            return containerTypeList;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return containerTypeList;
    }
}
