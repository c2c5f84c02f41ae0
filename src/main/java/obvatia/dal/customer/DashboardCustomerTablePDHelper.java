/*
 * Builds the dashboard's customer rows. PDCustomer selects customers by the criteria, and each one
 * is then checked against the active condition by its own query before the row helper maps it. The
 * helper must be set before use, and the prototype scope gives each caller its own helper.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDetailsTableRowHelper;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** The rows of the dashboard's customer list: the active customers that the criteria select, mapped by the row helper. */
@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class DashboardCustomerTablePDHelper {

    private CustomerDetailsTableRowHelper rowHelper;

    public void setRowHelper(CustomerDetailsTableRowHelper rowHelper) {
        this.rowHelper = rowHelper;
    }

    public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A customer stays in the list when DATEINACTIVE is null or later than today. A customer
        // inactive from tomorrow is listed; one inactive from today is not.
        return select(sc, "(DATEINACTIVE is null or DATEINACTIVE > current_date)");
    }

    /** The customers that the criteria select (by PDCustomer's columns), each as a row of the row helper; a count select gives the count. */
    private List select(SelectionCriteria sc, String extraCondition) throws ServerArchipelException {
        PDCustomer pdCustomer = Main.getBean(PDCustomer.class);
        List rows = new ArrayList<>();
        if (rowHelper == null) {
            throw new IllegalStateException("no row helper set");
        }
        for (Customer customer : pdCustomer.getCollection(sc)) {
            // Runs one query per selected customer. The condition text is joined into the SQL, and
            // the customer ID is bound as the only placeholder.
            if (extraCondition == null || !DbUtils.queryRows("select 1 from CUSTOMER where CUSTOMER_ID = ? and " + extraCondition, customer.getID()).isEmpty()) {
                rows.add(rowHelper.mapObjectToRow(customer, rows.isEmpty()));
            }
        }
        return rows;
    }
}
