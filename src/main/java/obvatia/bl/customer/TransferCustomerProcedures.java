/*
 * Moves customers between business units with direct SQL updates through DbUtils, either one
 * customer or every customer with an active stop on a route, and inactivates customers in a number
 * range. transferRoute calls transferCustomer once per customer, and each method has a test-run
 * mode that runs the same checks and counts but writes nothing.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.customer.PDCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Service;

/** Moves customers (one, or those of a route) from one business unit to another, and inactivates customers. */
@Service
public class TransferCustomerProcedures {

    private PDCustomer pdCustomer;

    /**
     * Moves the customer from the business unit to the other: as processing business unit of its activities (isProcessBU) or as
     * its default (and default invoice) business unit; its departments get the plant department when one is given. A test run
     * only checks. False when the customer does not belong to the business unit.
     */
    public boolean transferCustomer(CallbackObject pl, Customer customer, BusinessUnit fromBU, BusinessUnit toBU, PlantDepartment plantDep, boolean isProcessBU,
            boolean testRun) throws ServerArchipelException {
        long customerID = customer.getID();
        // Ownership is checked only on the activities' processing unit or on the customer's
        // default unit; a customer tied to fromBU only through an invoice unit gets false and is
        // not moved.
        String owned = isProcessBU ? "select count(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID = ?"
                : "select count(*) from CUSTOMER where CUSTOMER_ID = ? and DEFAULTBUSINESSUNIT_ID = ?";
        if (DbUtils.queryLong(0, owned, customerID, fromBU.getID()) == 0) {
            return false;
        }
        // The test run returns after the ownership check, so it reports what a real run would
        // report without making any update.
        if (testRun) {
            return true;
        }
        if (isProcessBU) {
            DbUtils.update("update CUSTOMERACTIVITIES set PROCESSBUSINESSUNIT_ID = ? where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID = ?", toBU.getID(),
                    customerID, fromBU.getID());
        } else {
            // Each of the three updates matches only rows still pointing at fromBU, so an invoice
            // unit already set to a third unit keeps that unit while the default unit moves.
            DbUtils.update("update CUSTOMER set DEFAULTBUSINESSUNIT_ID = ? where CUSTOMER_ID = ? and DEFAULTBUSINESSUNIT_ID = ?", toBU.getID(), customerID,
                    fromBU.getID());
            DbUtils.update("update CUSTOMER set DEFAULTINVOICEBUSINESSUNIT_ID = ? where CUSTOMER_ID = ? and DEFAULTINVOICEBUSINESSUNIT_ID = ?", toBU.getID(),
                    customerID, fromBU.getID());
            DbUtils.update("update CUSTOMERACTIVITIES set INVOICEBUSINESSUNIT_ID = ? where CUSTOMER_ID = ? and INVOICEBUSINESSUNIT_ID = ?", toBU.getID(),
                    customerID, fromBU.getID());
        }
        // A null plant department, or one with an ID of 0 or below, leaves departments untouched;
        // otherwise all departments of the customer get it, whatever their current value.
        if (plantDep != null && plantDep.getID() > 0) {
            DbUtils.update("update DEPARTMENT set PLANTDEPARTMENT_ID = ? where CUSTOMER_ID = ?", plantDep.getID(), customerID);
        }
        return true;
    }

    /** Moves every customer with an active stop on the route; false when one of them could not be moved. */
    public boolean transferRoute(CallbackObject pl, Route route, BusinessUnit fromBU, BusinessUnit toBU, boolean testRun, boolean isProcessBU)
            throws ServerArchipelException {
        boolean allMoved = true;
        // The distinct keeps a customer with several active stops from being moved twice.
        for (long customerID : DbUtils.queryLongs("select distinct CUSTOMER_ID from ROUTESTOP where ROUTE_ID = ? and ACTIVE = 'Y'", route.getID())) {
            // The compound &= always evaluates the call, so a false result for one customer does
            // not stop the others: with results true, false, true all three run and false is
            // returned; the null plant department means a route transfer never changes
            // departments.
            allMoved &= transferCustomer(pl, new Customer(customerID), fromBU, toBU, null, isProcessBU, testRun);
        }
        return allMoved;
    }

    /** Inactivates (from today) the active customers numbered from min to max that the criteria select; a test run changes nothing. */
    public int inactivateCustomers(CallbackObject pl, long minCustomer, long maxCustomer, SelectionCriteria sc, boolean testRun) throws ServerArchipelException {
        List<Customer> customers = pdCustomer.getCollection(sc);
        int count = 0;
        for (Customer customer : customers) {
            // The bounds are inclusive and compare the customer number, not its ID: with 100 and
            // 200, customers 100 and 200 count and 201 does not; inactive customers are skipped.
            if (customer.isActive() && customer.getNumber() >= minCustomer && customer.getNumber() <= maxCustomer) {
                count++;
                if (!testRun) {
                    DbUtils.update("update CUSTOMER set ACTIVE = 'N', DATEINACTIVE = ? where CUSTOMER_ID = ?", Date.valueOf(LocalDate.now()), customer.getID());
                }
            }
        }
        return count;
    }
}
