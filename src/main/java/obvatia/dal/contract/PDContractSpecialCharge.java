package obvatia.dal.contract;

import java.sql.PreparedStatement;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** Persistence of the contract's special charges per customer (table CONTRACTSPECIALCHARGE). */
@Repository
public class PDContractSpecialCharge {

    /** Removes the special charges of the customer under the contract. */
    public void removeContractCustomerSpecialCharges(long contractID, long customerID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("delete from CONTRACTSPECIALCHARGE where CONTRACT_ID = ? and CUSTOMER_ID = ?");
            stmt.setLong(1, contractID);
            stmt.setLong(2, customerID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
