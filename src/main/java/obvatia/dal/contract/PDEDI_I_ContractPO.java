/*
 * Reads the import tables of contract purchase orders and runs the database procedures that import
 * them, all on the connection that Transaction supplies. A caller can list the waiting headers,
 * read each order's lines, call the import procedure for an order and then delete its rows. Every
 * method prepares its own statement and passes any exception to ExceptionHandlerServer.handle.
 * Each closes only its own statement and result set, so the connection stays open and belongs to
 * Transaction.
 */
package obvatia.dal.contract;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.dto.contract.DTOEDI_I_ContractPOLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The contract purchase orders of the USPS EDI import (tables EDI_I_CONTRACTPOHEADER and EDI_I_CONTRACTPOLINE,
 * keyed by the USPS order number) and the database procedures that import them.
 */
@Repository
public class PDEDI_I_ContractPO {

    /**
     * Lists the waiting orders by order number, ascending. Only the order number of each header is
     * selected, and no other header column is read. When no header is waiting, the list is empty.
     */
    public List<DTOEDI_I_ContractPOHeader> getContractPOsAwaitingImport() throws ServerArchipelException {
        List<DTOEDI_I_ContractPOHeader> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(
                    "select USPSORDERNUMBER from EDI_I_CONTRACTPOHEADER order by USPSORDERNUMBER");
            rs = stmt.executeQuery();
            while (rs.next()) {
                DTOEDI_I_ContractPOHeader header = new DTOEDI_I_ContractPOHeader();
                header.setUspsOrderNumber(rs.getString(1));
                result.add(header);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Reads the lines of one order, sorted by line number; an order number with no lines gives an
     * empty list.
     */
    public List<DTOEDI_I_ContractPOLine> getContractPOLinessAwaitingImport(String uspsOrderNumber) throws ServerArchipelException {
        List<DTOEDI_I_ContractPOLine> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(
                    "select USPSORDERNUMBER, LINENUMBER from EDI_I_CONTRACTPOLINE where USPSORDERNUMBER = ? order by LINENUMBER");
            stmt.setString(1, uspsOrderNumber);
            rs = stmt.executeQuery();
            while (rs.next()) {
                DTOEDI_I_ContractPOLine line = new DTOEDI_I_ContractPOLine();
                line.setUspsOrderNumber(rs.getString(1));
                // getLong turns a null LINENUMBER into 0.
                line.setLineNumber(rs.getLong(2));
                result.add(line);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** Deletes the order (its lines, then its header) from the import tables. */
    public void deleteEDI_I_ContractPO(String uspsOrderNumber) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // The lines are deleted first and the header after. If the line delete fails, the
            // handler is called before the header delete can run.
            for (String table : new String[] { "EDI_I_CONTRACTPOLINE", "EDI_I_CONTRACTPOHEADER" }) {
                stmt = Transaction.getConnection().prepareStatement("delete from " + table + " where USPSORDERNUMBER = ?");
                stmt.setString(1, uspsOrderNumber);
                stmt.executeUpdate();
                // Closing each statement inside the loop and then clearing the variable means the
                // finally block closes only a statement that a failure left open. It never closes
                // one twice.
                DbUtils.close(stmt);
                stmt = null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** Runs the database procedure that imports the order with the given number (all awaiting orders when null). */
    public void importContractPO(String uspsOrderNumber, long sysUserID) throws ServerArchipelException {
        callProcedure("{call IMPORTCONTRACTPO(?, ?)}", uspsOrderNumber, sysUserID);
    }

    /** Runs the database procedure that imports the purchase orders of the FedStrip file. */
    public void importFedStripPO(long sysUserID) throws ServerArchipelException {
        callProcedure("{call IMPORTFEDSTRIPPO(?)}", sysUserID);
    }

    /**
     * Binds the values by position, the first value to the first placeholder, so their order must
     * match the call string. For importContractPO the order number goes to placeholder 1 and the
     * user ID, boxed as a Long, to placeholder 2. The call runs with execute and no result is
     * read.
     */
    private void callProcedure(String call, Object... values) throws ServerArchipelException {
        CallableStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareCall(call);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
