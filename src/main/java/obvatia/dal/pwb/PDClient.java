package obvatia.dal.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Gender;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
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

    private static final String CLIENT_FIELDS = "C.CLIENT_ID, C.CLIENTTYPE, C.CUSTOMER_ID, C.CLIENTNUMBER, C.NAME, C.FIRSTNAME, "
            + "C.SEARCHNAME, C.GENDER, C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER, C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, "
            + "C.LEGACYCODE, C.PRESORTNUMBER, C.SYSTEMUSER_ID, C.TIMESTAMP, CR.DEPARTMENTROOM_ID, CR.LAUNDRYSERVICESPARTICIPANT, "
            + "CP.DELIVERYPOINT_ID";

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
        if (client instanceof ClientResident) return CLIENTTYPE_RESIDENT;
        if (client instanceof ClientPrivatePerson) return CLIENTTYPE_PRIVATEPERSON;
        return client.getClientType();
    }

    /** Binds the CLIENT columns from CLIENTTYPE to TIMESTAMP, starting at index; returns the next index. */
    private int bindClient(PreparedStatement stmt, Client client, long sysUserID, int index) throws SQLException {
        stmt.setInt(index++, getClientType(client));
        if (client.getCustomer() == null) stmt.setNull(index++, Types.NUMERIC);
        else stmt.setLong(index++, client.getCustomer().getID());
        stmt.setLong(index++, client.getClientNumber());
        stmt.setString(index++, client.getName());
        stmt.setString(index++, client.getFirstName());
        stmt.setString(index++, client.getSearchName());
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
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    /** Writes the row of the client's own kind (room of a resident, delivery point of a private person). */
    private void storeSubtype(Client client, boolean isNew) throws SQLException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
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
                return;
            }
            stmt.executeUpdate();
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public long create(PreparedStatement stmt, Client client, long sysUserID) throws Exception {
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
            readClient(rs, client);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** A new object of the class that the row's CLIENTTYPE names. */
    private static Client newClient(long id, int clientType) {
        if (clientType == CLIENTTYPE_RESIDENT) return new ClientResident(id);
        if (clientType == CLIENTTYPE_PRIVATEPERSON) return new ClientPrivatePerson(id);
        return new Client(id);
    }

    /** Reads the columns of CLIENT_FIELDS into the client. */
    private void readClient(ResultSet rs, Client client) throws SQLException {
        int index = 2;
        client.setClientType(rs.getInt(index++));
        long customerID = rs.getLong(index++);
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
        long roomID = rs.getLong(index++);
        String participant = rs.getString(index++);
        long deliveryPointID = rs.getLong(index++);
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
            ClientBillingInfo billingInfo = null;
            if (rs.next()) {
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
        ClientBillingInfo billingInfo = client.getBillingInfo();
        if (billingInfo == null)
            return;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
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
            String sqlStatement = "select " + CLIENT_FIELDS + CLIENT_FROM + "where 0=0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement + "and " + sqlWhere;
            sqlStatement = sqlStatement + " order by C.CLIENTNUMBER";
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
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

    /**
     * The client with this ID, as a ClientResident or ClientPrivatePerson according to its type;
     * null when no client has this ID.
     */
    public Client getClientByID(long clientID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("C.CLIENT_ID", clientID);
        List<Client> clients = getCollection(sc);
        return clients.isEmpty() ? null : clients.get(0);
    }

    /** 1 when the client is a resident, 2 when it is a private person, 0 otherwise. */
    public int isClientResidentOrPrivatePerson(long clientID) throws ServerArchipelException {
        Client client = getClientByID(clientID);
        if (client == null) return 0;
        int type = client.getClientType();
        return type == CLIENTTYPE_RESIDENT || type == CLIENTTYPE_PRIVATEPERSON ? type : 0;
    }

    @Override
    public String getDBColumnByProperty(String property) {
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
}
