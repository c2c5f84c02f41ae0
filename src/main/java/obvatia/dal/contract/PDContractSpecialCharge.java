/*
 * Reads and writes CONTRACTSPECIALCHARGE rows that link a contract to a special charge. Rows with
 * a null CUSTOMER_ID are the contract's own, and rows with a customer are per-customer ones. LOAD,
 * STORE and REMOVE all key on contract plus special charge ID, so create, store and loadInfo treat
 * the object's ID as the special charge ID and not as the row's generated key. getCollection lists
 * the contract's own rows by criteria, and removeContractCustomerSpecialCharges deletes only
 * per-customer rows.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.contract.ContractSpecialCharge;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the contract's special charges (table CONTRACTSPECIALCHARGE). A contract's own special charge is the row
 * without a customer, keyed by contract and special charge (the object's ID is the special charge's); rows with a customer
 * hold the charge per contract customer.
 */
@Repository
public class PDContractSpecialCharge extends PersistenceDelegate<ContractSpecialCharge> {

    public PDContractSpecialCharge() {
        this.TABLENAME = "CONTRACTSPECIALCHARGE";
        this.CREATE = "insert into CONTRACTSPECIALCHARGE (CONTRACTSPECIALCHARGE_ID, CONTRACT_ID, SPECIALCHARGE_ID) values (?, ?, ?)";
        this.STORE = "update CONTRACTSPECIALCHARGE set SPECIALCHARGE_ID = ? where CONTRACT_ID = ? and SPECIALCHARGE_ID = ? and CUSTOMER_ID is null";
        this.LOAD = "select CONTRACT_ID, SPECIALCHARGE_ID from CONTRACTSPECIALCHARGE where CONTRACT_ID = ? and SPECIALCHARGE_ID = ? and CUSTOMER_ID is null";
        this.REMOVE = "delete from CONTRACTSPECIALCHARGE where CONTRACT_ID = ? and SPECIALCHARGE_ID = ? and CUSTOMER_ID is null";
    }

    @Override
    public long create(PreparedStatement stmt, ContractSpecialCharge obj, long sysUserID) throws Exception {
        // The special charge reference takes precedence; with no reference, the object's ID is
        // taken to be the special charge ID.
        long specialChargeID = obj.getSpecialCharge() == null ? obj.getID() : obj.getSpecialCharge().getID();
        // The row gets its own generated key, but that key is never put on the object. CUSTOMER_ID
        // is left out of the insert, so the row is one of the contract's own.
        DbUtils.bind(stmt, getTableNextID(Transaction.getConnection(), "CONTRACTSPECIALCHARGE"), obj.getContractID(), specialChargeID);
        stmt.executeUpdate();
        // The object's ID becomes the special charge ID, which is what LOAD, STORE and REMOVE look
        // rows up by; contract 4 with charge 9 gets ID 9 whatever key the row got.
        obj.setID(specialChargeID);
        return specialChargeID;
    }

    @Override
    public void store(PreparedStatement stmt, ContractSpecialCharge obj, long sysUserID) throws Exception {
        // Binds the new special charge ID first, then the contract and the current ID as the where
        // key; with ID 7 and a reference to charge 9, the row for charge 7 moves to charge 9.
        DbUtils.bind(stmt, obj.getSpecialCharge() == null ? obj.getID() : obj.getSpecialCharge().getID(), obj.getContractID(), obj.getID());
        // Zero updated rows means no matching contract row exists, and that is raised as an
        // SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractSpecialCharge obj) throws Exception {
        ResultSet rs = null;
        try {
            // Both the contract ID and the ID (the special charge) must be set beforehand, since
            // together they form the lookup key.
            DbUtils.bind(stmt, obj.getContractID(), obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            obj.setContractID(rs.getLong(1));
            // Only a reference holding the ID is set; the special charge's own data is not read.
            obj.setSpecialCharge(new SpecialCharge(rs.getLong(2)));
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public List<ContractSpecialCharge> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        List<ContractSpecialCharge> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The fixed customer filter comes first, so a criteria clause joined with and can only
            // narrow it; a null or empty clause lists all contract rows.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACT_ID, SPECIALCHARGE_ID from CONTRACTSPECIALCHARGE where CUSTOMER_ID is null"
                    + (where == null || where.isEmpty() ? "" : " and " + where));
            if (sc != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The ID comes from SPECIALCHARGE_ID, which keeps the key convention of create.
                ContractSpecialCharge obj = new ContractSpecialCharge(rs.getLong(2));
                obj.setContractID(rs.getLong(1));
                obj.setSpecialCharge(new SpecialCharge(rs.getLong(2)));
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns, the rows read before the failure are still returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** The special charges as special charges of the contract (not stored). */
    public List<ContractSpecialCharge> convertToContractSpecialCharge(List specialCharges, long contractID) throws ServerArchipelException {
        List<ContractSpecialCharge> result = new ArrayList<>();
        for (Object o : specialCharges) {
            // Any element that is not a SpecialCharge fails with ClassCastException; an empty list
            // gives an empty result.
            SpecialCharge specialCharge = (SpecialCharge) o;
            ContractSpecialCharge csc = new ContractSpecialCharge(specialCharge.getID());
            csc.setContractID(contractID);
            csc.setSpecialCharge(specialCharge);
            result.add(csc);
        }
        return result;
    }

    /** Removes the special charges of the customer under the contract. */
    public void removeContractCustomerSpecialCharges(long contractID, long customerID) throws ServerArchipelException {
        // Contract rows have a null CUSTOMER_ID, which never equals a bound value in SQL, so they
        // survive this delete.
        DbUtils.update("delete from CONTRACTSPECIALCHARGE where CONTRACT_ID = ? and CUSTOMER_ID = ?", contractID, customerID);
    }
}
