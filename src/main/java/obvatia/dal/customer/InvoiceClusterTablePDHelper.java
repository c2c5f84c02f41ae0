/*
 * Maps each customer that PDCustomer selects for the criteria into an Object array indexed by the
 * IInvoiceClusterTableColumns constants. The caller supplies the PDCustomer, and all rows share
 * one value of today.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.IInvoiceClusterTableColumns;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Service;

/** The rows of the invoice cluster table (columns of IInvoiceClusterTableColumns; the customer ID after them). */
@Service
public class InvoiceClusterTablePDHelper {

    public List<Object[]> getDynamicCollection(SelectionCriteria sc, PDCustomer pdCustomer) throws ServerArchipelException {
        List<Object[]> rows = new ArrayList<>();
        Date today = Date.valueOf(LocalDate.now());
        for (Customer customer : pdCustomer.getCollection(sc)) {
            Object[] row = new Object[IInvoiceClusterTableColumns.NUMBER_OF_COLUMNS];
            row[IInvoiceClusterTableColumns.CUSTOMER_NUMBER] = customer.getNumber();
            row[IInvoiceClusterTableColumns.CUSTOMER_NAME] = customer.getName();
            row[IInvoiceClusterTableColumns.CUSTOMER_DATE_ACTIVE] = customer.getDateActive();
            row[IInvoiceClusterTableColumns.CUSTOMER_DATE_INACTIVE] = customer.getDateInactive();
            row[IInvoiceClusterTableColumns.CUSTOMER_SYSTEM_USER] = customer.getSystemUserID();
            row[IInvoiceClusterTableColumns.CUSTOMER_TIMESTAMP] = customer.getTimestamp();
            // A customer is active when there is no inactive date or that date lies after today's
            // midnight. An inactive date of tomorrow gives true; one equal to today's midnight
            // gives false.
            row[IInvoiceClusterTableColumns.CUSTOMER_ACTIVE] = customer.getDateInactive() == null || customer.getDateInactive().after(today);
            // The ID takes the last slot. The named column constants must therefore stay below
            // NUMBER_OF_COLUMNS - 1, or the ID overwrites one of them.
            row[IInvoiceClusterTableColumns.NUMBER_OF_COLUMNS - 1] = customer.getID();
            rows.add(row);
        }
        return rows;
    }
}
