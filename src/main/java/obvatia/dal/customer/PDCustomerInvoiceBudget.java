/*
 * Moves the monthly budget rows of CUSTOMERINVOICEBUDGET in and out of the single text field of a
 * CustomerBudgetDefinition. Loading gets the definitions from PDCustomerBudgetDefinition and runs
 * one query per definition. Storing replaces all rows of one definition with the lines parsed from
 * such a text, in the same format that loading produces.
 */
package obvatia.dal.customer;

import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** The invoice budgets of the customer budget definitions (table CUSTOMERINVOICEBUDGET); the budgets of a definition travel as one text, its lines "year;month;amount" separated by new lines. */
@Repository
public class PDCustomerInvoiceBudget {

    public List<CustomerBudgetDefinition> loadAllCustomerInvoiceBudgets(SelectionCriteria sc) throws ServerArchipelException {
        List<CustomerBudgetDefinition> definitions = Main.getBean(PDCustomerBudgetDefinition.class).getCollection(sc);
        for (CustomerBudgetDefinition definition : definitions) {
            StringBuilder budgets = new StringBuilder();
            // Rows are ordered by year and then month, so the text lists them in time order; a
            // definition with no rows gets an empty string.
            for (Object[] row : DbUtils.queryRows("select YEAR, MONTH, AMOUNT from CUSTOMERINVOICEBUDGET where CUSTOMERBUDGETDEFINITION_ID = ? "
                    + "order by YEAR, MONTH", definition.getID())) {
                // A row with month 3 and amount 1250.5 adds a line that ends in ";3;1250.5",
                // followed by a new line.
                budgets.append(DbUtils.asLong(row[0])).append(';').append(DbUtils.asLong(row[1])).append(';').append(DbUtils.asDouble(row[2])).append('\n');
            }
            definition.setAllCustomerInvoiceBudgets(budgets.toString());
        }
        return definitions;
    }

    public void storeAll(long customerBudgetDefinitionID, String allCustomerInvoiceBudgets) throws ServerArchipelException {
        // All old rows are deleted before any insert, so the text replaces the whole set; a null
        // text leaves the definition with no budgets.
        DbUtils.update("delete from CUSTOMERINVOICEBUDGET where CUSTOMERBUDGETDEFINITION_ID = ?", customerBudgetDefinitionID);
        if (allCustomerInvoiceBudgets == null) {
            return;
        }
        for (String line : allCustomerInvoiceBudgets.split("\n")) {
            // trim drops a trailing carriage return and any spaces. Lines without exactly three
            // parts, such as empty lines, are skipped. A part that is not a number throws after
            // the delete has already run.
            String[] parts = line.trim().split(";");
            if (parts.length == 3) {
                DbUtils.update("insert into CUSTOMERINVOICEBUDGET (CUSTOMERBUDGETDEFINITION_ID, YEAR, MONTH, AMOUNT) values (?, ?, ?, ?)",
                        customerBudgetDefinitionID, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Double.parseDouble(parts[2]));
            }
        }
    }
}
