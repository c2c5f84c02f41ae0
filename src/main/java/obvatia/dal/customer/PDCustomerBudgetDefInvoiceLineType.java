/*
 * Keeps the link rows between customer budget definitions and invoice line types. It reads a
 * definition's types, replaces them, deletes them, and tests whether another definition with a
 * shared type overlaps a period. All access runs as single SQL statements through DbUtils, and the
 * objects built here carry only the invoice line type's id.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.CustomerBudgetInvLineType;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The invoice line types of the customer budget definitions (table CUSTOMERBUDGETDEFINVOICELINETYPE). */
@Repository
public class PDCustomerBudgetDefInvoiceLineType {

    public List<CustomerBudgetInvLineType> getInvoiceLinesTypesForCustomerBudget(long customerBudgetDefID) throws ServerArchipelException {
        List<CustomerBudgetInvLineType> result = new ArrayList<>();
        // Types come back sorted by id, each with the definition id set and an InvoiceLineType
        // holding only its id.
        for (Object[] row : DbUtils.queryRows("select INVOICELINETYPE_ID from CUSTOMERBUDGETDEFINVOICELINETYPE where CUSTOMERBUDGETDEFINITION_ID = ? "
                + "order by INVOICELINETYPE_ID", customerBudgetDefID)) {
            CustomerBudgetInvLineType type = new CustomerBudgetInvLineType();
            type.setCustomerBudgetDefinitionID(customerBudgetDefID);
            type.setInvoiceLineType(new InvoiceLineType(DbUtils.asLong(row[0])));
            result.add(type);
        }
        return result;
    }

    /** Replaces the invoice line types of the definitions of the lines by the lines. */
    public void updateInvoiceLineTypesForCustomerBudget(List<CustomerBudgetInvLineType> lines) throws ServerArchipelException {
        Set<Long> definitions = new HashSet<>();
        for (CustomerBudgetInvLineType line : lines) {
            // add is true only the first time a definition id appears, so that definition's old
            // rows are deleted once, before its first new row. Example: lines (5,A), (5,B), (7,A)
            // delete 5, insert A and B, delete 7, then insert A. Definitions absent from the list
            // keep their rows, and an empty list changes nothing.
            if (definitions.add(line.getCustomerBudgetDefinitionID())) {
                remove(line.getCustomerBudgetDefinitionID());
            }
            DbUtils.update("insert into CUSTOMERBUDGETDEFINVOICELINETYPE (CUSTOMERBUDGETDEFINITION_ID, INVOICELINETYPE_ID) values (?, ?)",
                    line.getCustomerBudgetDefinitionID(), line.getInvoiceLineType().getID());
        }
    }

    public void remove(long customerBudgetDefID) throws ServerArchipelException {
        DbUtils.update("delete from CUSTOMERBUDGETDEFINVOICELINETYPE where CUSTOMERBUDGETDEFINITION_ID = ?", customerBudgetDefID);
    }

    /** Whether another budget definition with one of these invoice line types overlaps the period. */
    public boolean overlapCustomerBudgetInvLineType(long customerBudgetDefID, Date startDate, Date endDate) throws ServerArchipelException {
        // A row exists when another definition sharing at least one invoice line type starts on or
        // before endDate and has no end or ends on or after startDate. A null endDate makes the
        // cast test true, so the period is open-ended; the values bind as endDate, endDate,
        // startDate in placeholder order.
        return !DbUtils.queryRows("select 1 from CUSTOMERBUDGETDEFINVOICELINETYPE L join CUSTOMERBUDGETDEFINITION D on D.CUSTOMERBUDGETDEFINITION_ID = L.CUSTOMERBUDGETDEFINITION_ID "
                + "join CUSTOMERBUDGETDEFINITION O on O.CUSTOMERBUDGETDEFINITION_ID <> D.CUSTOMERBUDGETDEFINITION_ID "
                + "join CUSTOMERBUDGETDEFINVOICELINETYPE OL on OL.CUSTOMERBUDGETDEFINITION_ID = O.CUSTOMERBUDGETDEFINITION_ID and OL.INVOICELINETYPE_ID = L.INVOICELINETYPE_ID "
                + "where D.CUSTOMERBUDGETDEFINITION_ID = ? and (cast(? as date) is null or O.STARTDATE <= ?) and (O.ENDDATE is null or O.ENDDATE >= ?)", customerBudgetDefID, endDate, endDate,
                startDate).isEmpty();
    }
}
