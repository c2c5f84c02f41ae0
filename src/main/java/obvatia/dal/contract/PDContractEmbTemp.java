/*
 * Reads and deletes rows of CONTRACTEMBTEMP, which ties emblem templates to a contract and,
 * optionally, to a customer under that contract. Rows with a null CUSTOMER_ID belong to the
 * contract itself, and rows with a customer belong to that customer only. Every statement runs on
 * the connection of the current Transaction, so each call joins whatever transaction the caller
 * already has open.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** Persistence of the contract's emblem templates per customer (table CONTRACTEMBTEMP). */
@Repository
public class PDContractEmbTemp {

    /** Removes the emblem templates of the customer under the contract. */
    public void removeContractCustomerEmblemTemplates(long contractID, long customerID) throws ServerArchipelException {
        // Declared outside the try so the finally block can close it even when preparing the
        // statement fails.
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("delete from CONTRACTEMBTEMP where CONTRACT_ID = ? and CUSTOMER_ID = ?");
            stmt.setLong(1, contractID);
            stmt.setLong(2, customerID);
            stmt.executeUpdate();
        } catch (Exception e) {
            // Any failure, including a missing connection, is passed to
            // ExceptionHandlerServer.handle instead of leaving this method directly.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** True when a work order is for a wearer whose inventory uses the emblem template of the contract emblem template. */
    public boolean existsEmblemTemplateUsingWorkOrder(long contractEmbTempID) throws ServerArchipelException {
        // Counts the work orders whose wearer employment has an inventory row with the same emblem
        // template as the given contract row. Any count above zero, for example 3, gives true.
        return DbUtils.queryLong(0, "select count(*) from WORKORDER wo, WEARERINVENTORY wi, CONTRACTEMBTEMP c where c.CONTRACTEMBTEMP_ID = ?"
                + " and wi.WEAREREMPLOYMENT_ID = wo.WEAREREMPLOYMENT_LINK_ID and wi.EMBLEMTEMPLATE_ID = c.EMBLEMTEMPLATE_ID", contractEmbTempID) > 0;
    }

    /** The contract's own emblem templates (not those per customer). */
    public List<ContractEmbTemp> getAvailableContractEmblemTemplates(long contractID) throws ServerArchipelException {
        List<ContractEmbTemp> result = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select CONTRACTEMBTEMP_ID, EMBLEMTEMPLATE_ID from CONTRACTEMBTEMP where CONTRACT_ID = ? and CUSTOMER_ID is null"
                + " order by CONTRACTEMBTEMP_ID", contractID)) {
            // The contract is set from the argument because every selected row matched it. The
            // template reference stays null when EMBLEMTEMPLATE_ID is null.
            ContractEmbTemp cet = new ContractEmbTemp(DbUtils.asLong(row[0]));
            cet.setContract(new Contract(contractID));
            cet.setEmblemTemplate(row[1] == null ? null : new EmblemTemplate(DbUtils.asLong(row[1])));
            result.add(cet);
        }
        return result;
    }
}
