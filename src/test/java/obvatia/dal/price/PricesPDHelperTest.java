/*
 * Seeds price lists, list prices and a customer's own price, then asks
 * ContractMgr.findPriceWithVolume for the sales price of one product and size at a given quantity
 * on today's date. Each test reuses one base number as the key of the customer, product, size
 * definition, lists and price rows, so the rows all point at each other. salesPrice runs each
 * lookup in its own transaction after the seeding transaction has finished.
 */
package obvatia.dal.price;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.contract.ContractMgr;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryTestData;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** The sales price of a customer's product as the client asks it (ContractMgr.findPriceWithVolume): own price, else its price lists' by priority, date and volume. */
class PricesPDHelperTest extends DeliveryTestData {

    @Test
    void theSalesPriceIsTheOwnElseTheFirstListsCurrentPriceOfTheVolume() throws Exception {
        long id = 670600;
        createPlantAndCustomer(id);
        inTransaction(con -> {
            for (String sql : new String[] {
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (# + 1, # + 1, 'Own price')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (#, 'S#')",
                    // two sales price lists of both customers, priority 1 and 2
                    "insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (#, 'S#', 'Sales', 4, 'Y'), (# + 1, 'T#', 'Sales', 4, 'Y')",
                    "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, CUSTOMER_LINK_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE) values"
                            + " (#, #, #, #, 4, 1, DATE '2020-01-01'), (# + 1, #, #, # + 1, 4, 2, DATE '2020-01-01'), (# + 2, # + 1, # + 1, #, 4, 1, DATE '2020-01-01')",
                    // the first list: 5.00, from 10 pieces 4.00, and 9.00 from next month; the second 3.00
                    "insert into GENERALSALESPRICE (GENERALSALESPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICE, VOLUMEPRICE, STARTDATE) values"
                            + " (#, #, #, #, 5, 0, DATE '2020-01-01'), (# + 1, #, #, #, 4, 10, DATE '2020-01-01'), (# + 2, #, #, #, 9, 0, ?),"
                            + " (# + 3, # + 1, #, #, 3, 0, DATE '2020-01-01')",
                    // the second customer's own price: 2.00
                    "insert into CUSTOMERSALESPRICE (CUSTOMERSALESPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICE, STARTDATE) values (#, # + 1, #, #, 2, DATE '2020-01-01')" }) {
                // Every "#" becomes the base number, so "# + 1" is added by the database and codes
                // such as 'S#' become 'S670600'.
                String statement = sql.replace("#", String.valueOf(id));
                // Only the future price row has a "?", which is bound to the date one month ahead,
                // so that row is never current today.
                if (statement.contains("?")) {
                    DbUtils.update(statement, Date.valueOf(LocalDate.now().plusMonths(1)));
                } else {
                    DbUtils.update(statement);
                }
            }
            return null;
        });

        // Customer id has no own price and uses list # (priority 1) before list # + 1 (priority
        // 2). Three pieces are below the step of 10, so the base 5.00 applies. Next month's 9.00
        // is not yet valid, and the second list's cheaper 3.00 is never reached.
        assertEquals(5.0, salesPrice(id, id, 3));
        // Twelve pieces reach the step of 10, so 4.00.
        assertEquals(4.0, salesPrice(id, id, 12));
        // Customer id + 1 is linked to list # as well, which would give 4.00 for 12 pieces, but
        // its own 2.00 wins.
        assertEquals(2.0, salesPrice(id, id + 1, 12));
    }

    @Test
    void aBasePriceWithoutVolumeStepYieldsToTheStepOfTheQuantity() throws Exception {
        long id = 4985100;
        createPlantAndCustomer(id);
        inTransaction(con -> {
            DbUtils.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (?, 'S4985100', 'Sales', 4, 'Y')", id);
            DbUtils.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, CUSTOMER_LINK_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE)"
                    + " values (?, ?, ?, ?, 4, 1, DATE '2020-01-01')", id, id, id, id);
            // the base price as PDGeneralSalesPrice stores it (no VOLUMEPRICE), and 4.00 from 10 pieces
            DbUtils.update("insert into GENERALSALESPRICE (GENERALSALESPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICE, VOLUMEPRICE, STARTDATE) values"
                    + " (?, ?, ?, ?, 5, null, DATE '2020-01-01'), (? + 1, ?, ?, ?, 4, 10, DATE '2020-01-01')", id, id, id, id, id, id, id, id);
            return null;
        });
        // A base price with a null volume step loses to the 10-piece step at quantity 12, just as
        // a zero step does in the test above.
        assertEquals(4.0, salesPrice(id, id, 12));
    }

    /**
     * Builds a product list line for the customer, with product and size definition both keyed by
     * id. It asks for price type 4, the type the lists were seeded with, for today in
     * ABSDateUtils' long form of the date.
     */
    private static double salesPrice(long id, long customerID, int quantity) throws Exception {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setCustomer(new Customer(customerID));
        plpc.setProduct(new Product(id));
        plpc.setSizeDefinition(new SizeDefinition(id));
        return inTransaction(con -> context.getBean(ContractMgr.class).findPriceWithVolume(4, plpc, ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.now())), quantity)
                .getPrice());
    }
}
