/*
 * Reads and writes residential-care clients, whose shared fields are in CLIENT and whose
 * kind-specific and billing fields are in CLIENTRESIDENT, CLIENTPRIVATEPERSON and
 * CLIENTBILLINGINFO. Writes run the base class's CREATE or STORE with bindClient for the CLIENT
 * columns, then storeSubtype and storeBillingInfo for the child rows on the same transaction
 * connection. Reads select CLIENT_FIELDS over the outer joins of CLIENT_FROM and pass each row
 * through newClient, which picks the Java class from CLIENTTYPE, and readClient, which fills it.
 * Finders go either through getCollection with SelectionCriteria or through clients with a raw
 * where fragment, and several share the ACTIVE date condition.
 */
package obvatia.dal.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Gender;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.DTOSelectClient;
import obvatia.dto.DTOSortBatchQuantities;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.time.LocalDate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the clients of residential-care customers. The common columns live in
 * CLIENT; CLIENTTYPE tells the kind: 1 a resident (CLIENTRESIDENT: room), 2 a private person
 * (CLIENTPRIVATEPERSON: delivery point).
 */
@Repository
public class PDClient extends PersistenceDelegate<Client> {

    public static final int CLIENTTYPE_RESIDENT = 1;
    public static final int CLIENTTYPE_PRIVATEPERSON = 2;

    /**
     * Column order matters because readClient reads by position: CLIENT_ID is at 1, CLIENTTYPE at
     * 2, and the three joined child columns come last at 19 to 21.
     */
    private static final String CLIENT_FIELDS = "C.CLIENT_ID, C.CLIENTTYPE, C.CUSTOMER_ID, C.CLIENTNUMBER, C.NAME, C.FIRSTNAME, "
            + "C.SEARCHNAME, C.GENDER, C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER, C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, "
            + "C.LEGACYCODE, C.PRESORTNUMBER, C.SYSTEMUSER_ID, C.TIMESTAMP, CR.DEPARTMENTROOM_ID, CR.LAUNDRYSERVICESPARTICIPANT, "
            + "CP.DELIVERYPOINT_ID";

    /**
     * The outer joins keep clients that have no child row, whose child columns then read as SQL
     * NULL. The aliases C, CR and CP are what getDBColumnByProperty and the where fragments refer
     * to.
     */
    private static final String CLIENT_FROM = " from CLIENT C left outer join CLIENTRESIDENT CR on CR.CLIENT_ID = C.CLIENT_ID "
            + "left outer join CLIENTPRIVATEPERSON CP on CP.CLIENT_ID = C.CLIENT_ID ";

    public PDClient() {
        CREATE = "insert into CLIENT (CLIENT_ID, CLIENTTYPE, CUSTOMER_ID, CLIENTNUMBER, NAME, FIRSTNAME, SEARCHNAME, GENDER, EMAIL, "
                + "PHONENUMBER, MOBILEPHONENUMBER, DATEACTIVE, DATEINACTIVE, REMARK, LEGACYCODE, PRESORTNUMBER, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update CLIENT set CLIENTTYPE = ?, CUSTOMER_ID = ?, CLIENTNUMBER = ?, NAME = ?, FIRSTNAME = ?, SEARCHNAME = ?, GENDER = ?, "
                + "EMAIL = ?, PHONENUMBER = ?, MOBILEPHONENUMBER = ?, DATEACTIVE = ?, DATEINACTIVE = ?, REMARK = ?, LEGACYCODE = ?, "
                + "PRESORTNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENT_ID = ?";
        LOAD = "select " + CLIENT_FIELDS + CLIENT_FROM + "where C.CLIENT_ID = ?";
        REMOVE = "delete from CLIENT where CLIENT_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CLIENT where CLIENT_ID = ? for update";
        TABLENAME = "CLIENT";
        TABLENAME_ID = "CLIENT_ID";
    }

    /** The client type that the object's class stands for. */
    private static int getClientType(Client client) {
        // The object's class overrides the stored clientType, so a ClientResident is always
        // written as CLIENTTYPE_RESIDENT whatever its field says. A plain Client keeps its own
        // value.
        if (client instanceof ClientResident) return CLIENTTYPE_RESIDENT;
        if (client instanceof ClientPrivatePerson) return CLIENTTYPE_PRIVATEPERSON;
        return client.getClientType();
    }

    /** Binds the CLIENT columns from CLIENTTYPE to TIMESTAMP, starting at index; returns the next index. */
    private int bindClient(PreparedStatement stmt, Client client, long sysUserID, int index) throws SQLException {
        // Binds 17 values. create starts at 2 after the ID and gets 19 back; store starts at 1 and
        // binds CLIENT_ID at the returned 18. This matches the placeholders of CREATE and STORE.
        stmt.setInt(index++, getClientType(client));
        if (client.getCustomer() == null) stmt.setNull(index++, Types.NUMERIC);
        else stmt.setLong(index++, client.getCustomer().getID());
        stmt.setLong(index++, client.getClientNumber());
        stmt.setString(index++, client.getName());
        stmt.setString(index++, client.getFirstName());
        stmt.setString(index++, client.getSearchName());
        // A gender with an ID of 0 or less is written as NULL, the same as a missing one.
        if (client.getGender() == null || client.getGender().getID() <= 0) stmt.setNull(index++, Types.NUMERIC);
        else stmt.setLong(index++, client.getGender().getID());
        stmt.setString(index++, client.getEmail());
        stmt.setString(index++, client.getPhoneNumber());
        stmt.setString(index++, client.getMobilePhoneNumber());
        stmt.setDate(index++, client.getDateActive());
        stmt.setDate(index++, client.getDateInactive());
        stmt.setString(index++, client.getRemark());
        stmt.setString(index++, client.getLegacyCode());
        if (client.getPresortNumber() == null) stmt.setNull(index++, Types.NUMERIC);
        else stmt.setInt(index++, client.getPresortNumber());
        stmt.setLong(index++, sysUserID);
        // The stored TIMESTAMP is the time of writing, not the value held by the object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    /** Writes the row of the client's own kind (room of a resident, delivery point of a private person). */
    private void storeSubtype(Client client, boolean isNew) throws SQLException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // The object's class chooses the table and isNew picks insert or update. Both
            // statements list CLIENT_ID last, so the same binding serves each.
            if (client instanceof ClientResident) {
                ClientResident resident = (ClientResident) client;
                stmt = con.prepareStatement(isNew
                        ? "insert into CLIENTRESIDENT (DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, CLIENT_ID) values (?, ?, ?)"
                        : "update CLIENTRESIDENT set DEPARTMENTROOM_ID = ?, LAUNDRYSERVICESPARTICIPANT = ? where CLIENT_ID = ?");
                if (resident.getDepartmentRoom() == null) stmt.setNull(1, Types.NUMERIC);
                else stmt.setLong(1, resident.getDepartmentRoom().getID());
                stmt.setString(2, resident.isLaundryServicesParticipant() ? "Y" : "N");
                stmt.setLong(3, client.getID());
            } else if (client instanceof ClientPrivatePerson) {
                ClientPrivatePerson person = (ClientPrivatePerson) client;
                stmt = con.prepareStatement(isNew
                        ? "insert into CLIENTPRIVATEPERSON (DELIVERYPOINT_ID, CLIENT_ID) values (?, ?)"
                        : "update CLIENTPRIVATEPERSON set DELIVERYPOINT_ID = ? where CLIENT_ID = ?");
                if (person.getDeliveryPoint() == null) stmt.setNull(1, Types.NUMERIC);
                else stmt.setLong(1, person.getDeliveryPoint().getID());
                stmt.setLong(2, client.getID());
            } else {
                // A plain Client has no child row, so nothing is written.
                return;
            }
            // An update on a client that has no child row changes nothing and raises no error.
            stmt.executeUpdate();
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public long create(PreparedStatement stmt, Client client, long sysUserID) throws Exception {
        // The ID is drawn before the insert and bound as column 1. setID and setClientType follow
        // the insert and must come before storeSubtype and storeBillingInfo, which bind
        // client.getID() as CLIENT_ID.
        long id = getTableNextID(Transaction.getConnection(), "CLIENT");
        stmt.setLong(1, id);
        bindClient(stmt, client, sysUserID, 2);
        stmt.execute();
        client.setID(id);
        client.setClientType(getClientType(client));
        storeSubtype(client, true);
        storeBillingInfo(client, sysUserID);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Client client, long sysUserID) throws Exception {
        int index = bindClient(stmt, client, sysUserID, 1);
        stmt.setLong(index, client.getID());
        // Zero rows means no CLIENT row has this ID, and the exception stops the store before any
        // child row is touched.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
        storeSubtype(client, false);
        storeBillingInfo(client, sysUserID);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Client client) throws Exception {
        stmt.setLong(1, client.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", 1403);
            // Fills the object as passed in, and the stored CLIENTTYPE does not change its class.
            // A plain Client loaded here therefore gets no room or delivery point, even when the
            // row has one.
            readClient(rs, client);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** A new object of the class that the row's CLIENTTYPE names. */
    private static Client newClient(long id, int clientType) {
        // Any other type, including 0, yields a plain Client, which readClient fills without
        // kind-specific fields.
        if (clientType == CLIENTTYPE_RESIDENT) return new ClientResident(id);
        if (clientType == CLIENTTYPE_PRIVATEPERSON) return new ClientPrivatePerson(id);
        return new Client(id);
    }

    /** Reads the columns of CLIENT_FIELDS into the client. */
    private void readClient(ResultSet rs, Client client) throws SQLException {
        // Column 1, CLIENT_ID, is skipped because the object was built with it.
        int index = 2;
        client.setClientType(rs.getInt(index++));
        long customerID = rs.getLong(index++);
        // getLong returns 0 for SQL NULL, so wasNull is what tells a missing customer, gender or
        // presort number apart from an ID of 0.
        client.setCustomer(rs.wasNull() ? null : new Customer(customerID));
        client.setClientNumber(rs.getLong(index++));
        client.setName(rs.getString(index++));
        client.setFirstName(rs.getString(index++));
        client.setSearchName(rs.getString(index++));
        long genderID = rs.getLong(index++);
        client.setGender(rs.wasNull() ? null : new Gender(genderID));
        client.setEmail(rs.getString(index++));
        client.setPhoneNumber(rs.getString(index++));
        client.setMobilePhoneNumber(rs.getString(index++));
        client.setDateActive(rs.getDate(index++));
        client.setDateInactive(rs.getDate(index++));
        client.setRemark(rs.getString(index++));
        client.setLegacyCode(rs.getString(index++));
        int presortNumber = rs.getInt(index++);
        client.setPresortNumber(rs.wasNull() ? null : presortNumber);
        client.setSystemUserID(rs.getLong(index++));
        client.setTimestamp(rs.getTimestamp(index++));
        // These come from the outer joins. A missing child row yields 0 and null, which the > 0
        // checks below turn into no room or no delivery point.
        long roomID = rs.getLong(index++);
        String participant = rs.getString(index++);
        long deliveryPointID = rs.getLong(index++);
        // Only the child columns of the object's own class are used; for example, a
        // ClientPrivatePerson ignores any room values in the row.
        if (client instanceof ClientResident) {
            ((ClientResident) client).setDepartmentRoom(roomID > 0 ? new DepartmentRoom(roomID) : null);
            ((ClientResident) client).setLaundryServicesParticipant("Y".equals(participant));
        } else if (client instanceof ClientPrivatePerson) {
            ((ClientPrivatePerson) client).setDeliveryPoint(deliveryPointID > 0 ? new DeliveryPoint(deliveryPointID) : null);
        }
    }

    /** Loads the billing info of the client (CLIENTBILLINGINFO); null when the client has none. */
    @Override
    public void loadDetails(Client client) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement("select CLIENTINVOICECATEGORY_ID, SENDINVOICEBY, LABELSFREEOFCHARGE, DEBTORNR from CLIENTBILLINGINFO "
                    + "where CLIENT_ID = ?");
            stmt.setLong(1, client.getID());
            rs = stmt.executeQuery();
            // billingInfo stays null when no row exists, and setBillingInfo then clears any
            // billing info the client already held.
            ClientBillingInfo billingInfo = null;
            if (rs.next()) {
                // The billing info takes the client's ID as its own and points back to the client.
                billingInfo = new ClientBillingInfo(client.getID());
                billingInfo.setClient(client);
                long categoryID = rs.getLong(1);
                billingInfo.setInvoiceCategory(rs.wasNull() ? null : new ClientInvoiceCategory(categoryID));
                billingInfo.setSendInvoiceBy(rs.getInt(2));
                billingInfo.setLabelsFreeOfCharge(rs.getInt(3));
                billingInfo.setDebtorNr(rs.getLong(4));
            }
            client.setBillingInfo(billingInfo);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /** Writes the billing info of the client, when it has one (an update, or an insert for a new one). */
    private void storeBillingInfo(Client client, long sysUserID) throws SQLException {
        // Without billing info on the client, an existing CLIENTBILLINGINFO row is left as it is.
        ClientBillingInfo billingInfo = client.getBillingInfo();
        if (billingInfo == null)
            return;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Tries the update first and falls back to the insert only when the update changed no
            // row. A new client's update hits 0 rows, so the insert runs; an existing row stops
            // after the update. Both statements share the placeholder order, with CLIENT_ID last.
            for (String sql : new String[] {
                    "update CLIENTBILLINGINFO set CLIENTINVOICECATEGORY_ID = ?, SENDINVOICEBY = ?, LABELSFREEOFCHARGE = ?, DEBTORNR = ?, "
                            + "SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENT_ID = ?",
                    "insert into CLIENTBILLINGINFO (CLIENTINVOICECATEGORY_ID, SENDINVOICEBY, LABELSFREEOFCHARGE, DEBTORNR, SYSTEMUSER_ID, "
                            + "TIMESTAMP, CLIENT_ID) values (?, ?, ?, ?, ?, ?, ?)" }) {
                stmt = con.prepareStatement(sql);
                if (billingInfo.getInvoiceCategory() == null) stmt.setNull(1, Types.NUMERIC);
                else stmt.setLong(1, billingInfo.getInvoiceCategory().getID());
                stmt.setInt(2, billingInfo.getSendInvoiceBy());
                stmt.setInt(3, billingInfo.getLabelsFreeOfCharge());
                stmt.setLong(4, billingInfo.getDebtorNr());
                stmt.setLong(5, sysUserID);
                stmt.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
                stmt.setLong(7, client.getID());
                int rows = stmt.executeUpdate();
                // Each statement is closed before the next is prepared, and stmt is reset so the
                // finally block does not close it a second time.
                DbUtils.close(stmt);
                stmt = null;
                if (rows > 0)
                    return;
            }
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** The row of the client's kind goes before the CLIENT row. */
    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        // All three child tables are cleared whatever the client's kind, so the client need not be
        // loaded to know which rows exist.
        removeRecords("CLIENTRESIDENT", "CLIENT_ID", id);
        removeRecords("CLIENTPRIVATEPERSON", "CLIENT_ID", id);
        removeRecords("CLIENTBILLINGINFO", "CLIENT_ID", id);
    }

    @Override
    public List<Client> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Client> al = new ArrayList<>();
        try {
            // 'where 0=0' lets the optional criteria be joined with 'and' without checking whether
            // a where clause is already there.
            String sqlStatement = "select " + CLIENT_FIELDS + CLIENT_FROM + "where 0=0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement + "and " + sqlWhere;
            sqlStatement = sqlStatement + " order by C.CLIENTNUMBER";
            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when the criteria produced SQL, which matches the
            // placeholders that were appended.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // newClient picks the class from CLIENTTYPE before readClient fills it. Each
                // element is therefore a ClientResident, ClientPrivatePerson or plain Client, as
                // stored.
                Client client = newClient(rs.getLong(1), rs.getInt(2));
                readClient(rs, client);
                al.add(client);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * The client with this ID, as a ClientResident or ClientPrivatePerson according to its type;
     * null when no client has this ID.
     */
    public Client getClientByID(long clientID) throws ServerArchipelException {
        // Going through getCollection rather than the base load yields the class that matches the
        // stored type.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("C.CLIENT_ID", clientID);
        List<Client> clients = getCollection(sc);
        if (!clients.isEmpty()) {
            loadDetails(clients.get(0)); // with its billing info
        }
        return clients.isEmpty() ? null : clients.get(0);
    }

    /** 1 when the client is a resident, 2 when it is a private person, 0 otherwise. */
    public int isClientResidentOrPrivatePerson(long clientID) throws ServerArchipelException {
        Client client = getClientByID(clientID);
        if (client == null) return 0;
        int type = client.getClientType();
        // Checks the stored type field rather than the object's class; both agree here because
        // getCollection built the object from that field.
        return type == CLIENTTYPE_RESIDENT || type == CLIENTTYPE_PRIVATEPERSON ? type : 0;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps the property names used in criteria to columns carrying the CLIENT_FROM aliases.
        // Unknown properties give null.
        switch (property) {
            case "customer": return "C.CUSTOMER_ID";
            case "clientNumber": return "C.CLIENTNUMBER";
            case "name": return "C.NAME";
            case "searchName": return "C.SEARCHNAME";
            case "clientType": return "C.CLIENTTYPE";
            case "departmentRoom": return "CR.DEPARTMENTROOM_ID";
            case "deliveryPoint": return "CP.DELIVERYPOINT_ID";
            case "dateActive": return "C.DATEACTIVE";
            case "dateInactive": return "C.DATEINACTIVE";
            default: return null;
        }
    }

    /**
     * Runs the shared select with a raw where fragment, which may end in an order by. The params
     * bind in order to the fragment's placeholders, and failures are passed to
     * ExceptionHandlerServer.
     */
    private List<Client> clients(String where, Object... params) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Client> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement("select " + CLIENT_FIELDS + CLIENT_FROM + "where " + where);
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Client client = newClient(rs.getLong(1), rs.getInt(2));
                readClient(rs, client);
                al.add(client);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** The clients of the selection of the type, active (on the date) when asked. */
    @SuppressWarnings("unchecked")
    private <T extends Client> List<T> collectionOfType(SelectionCriteria sc, int clientType, boolean onlyActive, Date date) throws ServerArchipelException {
        // When a criteria object is given, the type condition is added to it, so the caller's
        // object is changed.
        SelectionCriteria s = sc != null ? sc : new SelectionCriteria();
        s.addEqualCondition("C.CLIENTTYPE", clientType);
        List<T> result = new ArrayList<>();
        // With no date given, activity is judged on today.
        Date d = date != null ? date : Date.valueOf(LocalDate.now());
        for (Client c : getCollection(s)) {
            // Activity is filtered in Java after the query using isActive, not with the ACTIVE SQL
            // condition.
            if (!onlyActive || isActive(c, d)) {
                result.add((T) c);
            }
        }
        return result;
    }

    private static boolean isActive(Client c, Date d) {
        // A client is active from DATEACTIVE inclusive up to DATEINACTIVE exclusive, and either
        // end is open when null. A client whose DATEINACTIVE equals d is no longer active on d,
        // while one whose DATEACTIVE equals d already is.
        return (c.getDateActive() == null || !c.getDateActive().after(d)) && (c.getDateInactive() == null || c.getDateInactive().after(d));
    }

    /**
     * Applies the same rule as isActive, in SQL. It takes two date placeholders, bound with the
     * same date, and they must be the last placeholders before any parameterless suffix.
     */
    private static final String ACTIVE = " and (C.DATEACTIVE is null or C.DATEACTIVE <= ?) and (C.DATEINACTIVE is null or C.DATEINACTIVE > ?)";

    /** Whether the clients of the notes all live in one department. */
    public boolean clientsHaveSameDepartment(List<Long> cdnIDs) throws ServerArchipelException {
        // An empty list of notes counts as one department.
        if (cdnIDs == null || cdnIDs.isEmpty()) return true;
        // Notes whose client is not a resident with a room drop out of the joins and are not
        // counted. For example, two notes whose rooms both lie in department 4 give a count of 1,
        // so the result is true.
        return DbUtils.queryLong(0, "select count(distinct DR.DEPARTMENT_ID) from CLIENTDELIVERYNOTE N join CLIENTRESIDENT CR on CR.CLIENT_ID = N.CLIENT_LINK_ID "
                + "join DEPARTMENTROOM DR on DR.DEPARTMENTROOM_ID = CR.DEPARTMENTROOM_ID where N.CLIENTDELIVERYNOTE_ID in (" + getParams(cdnIDs.size()) + ")",
                cdnIDs.toArray()) <= 1;
    }

    /** Whether a client of the customer has no invoice category. */
    public boolean existNullClientCategoryIDs(long customerID) throws ServerArchipelException {
        // The outer join counts clients without a CLIENTBILLINGINFO row as well as those whose row
        // has no category.
        return DbUtils.queryLong(0, "select count(*) from CLIENT C left outer join CLIENTBILLINGINFO B on B.CLIENT_ID = C.CLIENT_ID "
                + "where C.CUSTOMER_ID = ? and B.CLIENTINVOICECATEGORY_ID is null", customerID) > 0;
    }

    public boolean existsClientNoForCustomer(long customerID, long clientNo) throws ServerArchipelException {
        // Counts across all client types and both active and inactive clients.
        return DbUtils.queryLong(0, "select count(*) from CLIENT where CUSTOMER_ID = ? and CLIENTNUMBER = ?", customerID, clientNo) > 0;
    }

    /** The number of the customer's only client active on the date (only residents when asked), -1 when there are none or more. */
    public long getActiveClientNumberIfOnlyOne(long customerID, Date delDate, boolean onlyResidents) throws ServerArchipelException {
        // delDate is bound twice for the two ACTIVE placeholders, and the resident filter is
        // appended as a constant, not a placeholder. Two matches, such as numbers 3 and 8, give -1
        // just as none do.
        List<Long> numbers = DbUtils.queryLongs("select C.CLIENTNUMBER from CLIENT C where C.CUSTOMER_ID = ?" + ACTIVE
                + (onlyResidents ? " and C.CLIENTTYPE = " + CLIENTTYPE_RESIDENT : ""), customerID, delDate, delDate);
        return numbers.size() == 1 ? numbers.get(0) : -1;
    }

    public List<Client> getAllClientsForCustomer(long customerID) throws ServerArchipelException {
        return clients("C.CUSTOMER_ID = ? order by C.CLIENTNUMBER", customerID);
    }

    private static DTOSelectClient toSelect(Client c) {
        DTOSelectClient dto = new DTOSelectClient();
        dto.setClientID(c.getID());
        dto.setClientNumber(c.getClientNumber());
        dto.setName(c.getName());
        dto.setLegacyCode(c.getLegacyCode());
        // Only a resident with a room gets a room number; other clients leave it unset in the DTO.
        if (c instanceof ClientResident && ((ClientResident) c).getDepartmentRoom() != null) {
            dto.setRoomNumber(((ClientResident) c).getDepartmentRoom().getRoomNumber());
        }
        return dto;
    }

    /** The active clients of the customer whose short code (legacy code) or name starts with the code. */
    public List<DTOSelectClient> getAllClientsForShortCode(long customerID, String code, boolean showParticipantsOnly) throws ServerArchipelException {
        Date today = Date.valueOf(LocalDate.now());
        List<DTOSelectClient> result = new ArrayList<>();
        // Matches the upper-cased code as a prefix of LEGACYCODE or SEARCHNAME, upper-casing both
        // sides; for example, 'ab' becomes 'AB%'. The code must not be null. The participant
        // filter adds no placeholder, so today is still bound last for ACTIVE.
        for (Client c : clients("C.CUSTOMER_ID = ? and (upper(C.LEGACYCODE) like ? or upper(C.SEARCHNAME) like ?)" + ACTIVE
                + (showParticipantsOnly ? " and CR.LAUNDRYSERVICESPARTICIPANT = 'Y'" : "") + " order by C.CLIENTNUMBER",
                customerID, code.toUpperCase() + "%", code.toUpperCase() + "%", today, today)) {
            result.add(toSelect(c));
        }
        return result;
    }

    /** The active client of the customer whose short code is the code; null when none. */
    public DTOSelectClient getClientForExactMatchingShortCode(long customerID, String code) throws ServerArchipelException {
        Date today = Date.valueOf(LocalDate.now());
        // An exact, case-insensitive match on LEGACYCODE among clients active today. With several
        // matches, the first row returned is used.
        List<Client> l = clients("C.CUSTOMER_ID = ? and upper(C.LEGACYCODE) = ?" + ACTIVE, customerID, code.toUpperCase(), today, today);
        return l.isEmpty() ? null : toSelect(l.get(0));
    }

    /** Another client of the customer with the short code: its ID, -1 when none. */
    public long getClientSameShortCountCode(long customerID, long clientID, String shortCountCode) throws ServerArchipelException {
        // Unlike the lookups above, the code is compared as stored, without upper-casing. min
        // picks the lowest ID when several clients share the code.
        return DbUtils.queryLong(-1, "select min(CLIENT_ID) from CLIENT where CUSTOMER_ID = ? and CLIENT_ID <> ? and LEGACYCODE = ?",
                customerID, clientID, shortCountCode);
    }

    /** The customer's clients in the departments (IDs separated by commas; all when empty). */
    public List<Client> getAllClientsForWebReporting(long customerID, String departments) throws ServerArchipelException {
        List<Long> ids = new ArrayList<>();
        if (departments != null) {
            // Splits on commas and skips blank entries, so '3, 7,,9' gives 3, 7 and 9. A
            // non-numeric entry throws NumberFormatException.
            for (String d : departments.split(",")) {
                if (!d.trim().isEmpty()) ids.add(Long.valueOf(d.trim()));
            }
        }
        return getAllClientsForWebReporting(customerID, ids);
    }

    public List<Client> getAllClientsForWebReporting(long customerID, List<Long> departmentIDs) throws ServerArchipelException {
        if (departmentIDs == null || departmentIDs.isEmpty()) {
            // An empty department list means no department filter at all, not an empty result.
            return getAllClientsForCustomer(customerID);
        }
        // The customer ID comes first to match the order of the placeholders, followed by the
        // department IDs for the in list.
        List<Object> params = new ArrayList<>();
        params.add(customerID);
        params.addAll(departmentIDs);
        // Only clients with a resident row whose room lies in one of the departments can match.
        return clients("C.CUSTOMER_ID = ? and CR.DEPARTMENTROOM_ID in (select DEPARTMENTROOM_ID from DEPARTMENTROOM where DEPARTMENT_ID in ("
                + getParams(departmentIDs.size()) + ")) order by C.CLIENTNUMBER", params.toArray());
    }

    /** The residents of the selection (the filters are client IDs to keep, when given). */
    public List<ClientResident> getAllResidentsForWeb(SelectionCriteria sc, List filters, WebLanguagesDTO webLanguages) throws ServerArchipelException {
        List<ClientResident> residents = collectionOfType(sc, CLIENTTYPE_RESIDENT, false, null);
        if (filters != null && !filters.isEmpty()) {
            // contains compares with equals on the boxed long ID, so the filter list must hold
            // Long values for anything to match.
            residents.removeIf(r -> !filters.contains(r.getID()));
        }
        return residents;
    }

    public ClientResident getClientByName(long customerID, String name) throws ServerArchipelException {
        // The cast holds because the type condition admits only resident rows, for which newClient
        // builds a ClientResident. With several matches, the first row returned is used.
        List<Client> l = clients("C.CUSTOMER_ID = ? and C.CLIENTTYPE = ? and upper(C.NAME) = ?", customerID, CLIENTTYPE_RESIDENT, name.toUpperCase());
        return l.isEmpty() ? null : (ClientResident) l.get(0);
    }

    /** The client (with its customer) for the sort device scan; the customer and batch filters are not used (-1). */
    public ArrayList getClientsInBatchForSortDeviceScan(int customerID, int batchID, long clientID) throws ServerArchipelException {
        // A negative customerID turns the customer condition off: -1 matches the client under any
        // customer, while 5 matches it only under customer 5.
        return new ArrayList(clients("C.CLIENT_ID = ? and (? < 0 or C.CUSTOMER_ID = ?)", clientID, customerID, customerID));
    }

    public List<Client> getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc);
    }

    public List getCollectionForSwitchBoard(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc);
    }

    public List<ClientPrivatePerson> getCollectionPrivatePersons(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
        return collectionOfType(sc, CLIENTTYPE_PRIVATEPERSON, onlyActive, null);
    }

    public List<ClientPrivatePerson> getCollectionPrivatePersons(SelectionCriteria sc, boolean onlyActive, Date date) throws ServerArchipelException {
        return collectionOfType(sc, CLIENTTYPE_PRIVATEPERSON, onlyActive, date);
    }

    public List<ClientResident> getCollectionResidents(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
        return collectionOfType(sc, CLIENTTYPE_RESIDENT, onlyActive, null);
    }

    public List<ClientResident> getCollectionResidents(SelectionCriteria sc, boolean onlyActive, Date date) throws ServerArchipelException {
        return collectionOfType(sc, CLIENTTYPE_RESIDENT, onlyActive, date);
    }

    /** The lowest presort number of the customer that has fewer than limit clients, else the next one. */
    public int getDefaultPresortNumber(long customerID, int limit) throws ServerArchipelException {
        // Groups only the numbers in use and walks them in ascending order, returning the first
        // whose count is below limit. With limit 4, number 1 with 5 clients and number 2 with 3
        // clients gives 2; if both were full it gives 3. A number with no clients at all is only
        // reached as max + 1.
        List<Object[]> rows = DbUtils.queryRows("select PRESORTNUMBER, count(*) from CLIENT where CUSTOMER_ID = ? and PRESORTNUMBER is not null "
                + "group by PRESORTNUMBER order by PRESORTNUMBER", customerID);
        int max = 0;
        for (Object[] r : rows) {
            int number = (int) DbUtils.asLong(r[0]);
            if (DbUtils.asLong(r[1]) < limit) return number;
            max = Math.max(max, number);
        }
        return max + 1;
    }

    /** The lowest client number (from 1) that the customer does not use. */
    public long getFirstFreeClientNumber(long customerID) throws ServerArchipelException {
        long expected = 1;
        // Walks the distinct numbers in ascending order and stops at the first gap: numbers 1, 2
        // and 4 give 3, and no numbers at all give 1. Numbers of 0 or less are ignored.
        for (long n : DbUtils.queryLongs("select distinct CLIENTNUMBER from CLIENT where CUSTOMER_ID = ? and CLIENTNUMBER > 0 order by CLIENTNUMBER", customerID)) {
            if (n != expected) break;
            expected++;
        }
        return expected;
    }

    public Client getMaxClient(long customerID) throws ServerArchipelException {
        // Loads every client of the customer to keep the first by descending client number, and
        // returns null when there are none.
        List<Client> l = clients("C.CUSTOMER_ID = ? order by C.CLIENTNUMBER desc", customerID);
        return l.isEmpty() ? null : l.get(0);
    }

    public Client getMinClient(long customerID) throws ServerArchipelException {
        // Works as getMaxClient does, but in ascending order.
        List<Client> l = clients("C.CUSTOMER_ID = ? order by C.CLIENTNUMBER", customerID);
        return l.isEmpty() ? null : l.get(0);
    }

    public long getMaxClientNumber(long customerID) throws ServerArchipelException {
        return DbUtils.queryLong(0, "select max(CLIENTNUMBER) from CLIENT where CUSTOMER_ID = ?", customerID);
    }

    /**
     * The pool client that stands for an inactive client of the customer: the customer's client
     * numbered 0; the client itself when the customer has none.
     */
    public Client getPoolClient(CustomerResidentialSettings crs, Client client) throws ServerArchipelException {
        // The settings' ID is used as the customer ID. The pool client is found by client number 0
        // alone, whatever its type or activity.
        List<Client> l = clients("C.CUSTOMER_ID = ? and C.CLIENTNUMBER = 0", crs.getID());
        return l.isEmpty() ? client : l.get(0);
    }

    /** How many clients of the customer (but the one excluded) have the presort number. */
    public int getPresortSize(int presortNumber, long customerID, long excludeClientID) throws ServerArchipelException {
        // excludeClientID leaves one client's own row out of the count; an ID that matches no
        // client excludes nothing.
        return (int) DbUtils.queryLong(0, "select count(*) from CLIENT where CUSTOMER_ID = ? and PRESORTNUMBER = ? and CLIENT_ID <> ?",
                customerID, presortNumber, excludeClientID);
    }

    /** Clients of the customer, locations of the sorting station and items sorted in its open sessions. */
    public DTOSortBatchQuantities getQuantitiesForSortDeviceScan(long ltxSortingStationID, long customerID, long workStationID) throws ServerArchipelException {
        DTOSortBatchQuantities q = new DTOSortBatchQuantities();
        Date today = Date.valueOf(LocalDate.now());
        // Only clients active today count, with today bound twice for ACTIVE.
        q.setNumberOfClients((int) DbUtils.queryLong(0, "select count(*) from CLIENT C where C.CUSTOMER_ID = ?" + ACTIVE, customerID, today, today));
        q.setNumberOfLocations((int) DbUtils.queryLong(0, "select count(*) from LTXSORTINGSTATIONLOCATION where LTXSORTINGSTATION_ID = ?", ltxSortingStationID));
        // Sums the items over every session of the station and customer. The long results are
        // narrowed to int.
        q.setNumberOfItems((int) DbUtils.queryLong(0, "select sum(L.ITEMSINLOCATION) from LTXSORTSESSIONLOCATION L join LTXSORTSESSION S "
                + "on S.LTXSORTSESSION_ID = L.LTXSORTSESSION_ID where S.LTXSORTINGSTATION_ID = ? and S.CUSTOMER_ID = ?", ltxSortingStationID, customerID));
        return q;
    }

    /** Whether another active client of the type lives in the department room (in the department when no room is given). */
    public boolean isAnotherClientActive(long clientID, long departmentID, long departmentRoomID, int clientType) throws ServerArchipelException {
        Date today = Date.valueOf(LocalDate.now());
        // departmentRoomID is bound three times. Above 0 the room must match, so room 12 matches
        // residents of room 12; at 0 or below, the department condition applies instead. today
        // fills the two ACTIVE placeholders.
        return DbUtils.queryLong(0, "select count(*) from CLIENT C join CLIENTRESIDENT CR on CR.CLIENT_ID = C.CLIENT_ID join DEPARTMENTROOM DR "
                + "on DR.DEPARTMENTROOM_ID = CR.DEPARTMENTROOM_ID where C.CLIENT_ID <> ? and C.CLIENTTYPE = ? and (? > 0 and CR.DEPARTMENTROOM_ID = ? "
                + "or ? <= 0 and DR.DEPARTMENT_ID = ?)" + ACTIVE, clientID, clientType, departmentRoomID, departmentRoomID, departmentRoomID,
                departmentID, today, today) > 0;
    }

    /** The billing info of the client, for invoicing its notes. */
    public void loadClientExtraInfoForInvoicing(Client client) throws ServerArchipelException {
        // Only delegates to loadDetails, so the client's billing info is replaced, or set to null
        // when it has none.
        loadDetails(client);
    }
}
