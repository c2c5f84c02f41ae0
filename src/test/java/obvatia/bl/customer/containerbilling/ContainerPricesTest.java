/*
 * Checks how ContainerBillingMgr picks a customer's current container price when the customer has
 * both its own price list and a general price list of the same price type. The first test ranks
 * the lists by PRIORITY, lowest number first, and then swaps the ranking. The second test creates
 * a new bill that carries its own price and reads the price back through a fresh load. Both tests
 * ask for the price valid today, as the long date that ABSDateUtils produces.
 */
package obvatia.bl.customer.containerbilling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import obvatia.AbsServerTestBase;
import obvatia.bl.price.GenericPrice;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** The container prices of a customer: its own list against its general price list, by the priority of the lists. */
class ContainerPricesTest extends AbsServerTestBase {

    @Test
    void customerListWinsOnlyWithTheLowerPriorityNumber() throws Exception {
        // Both price lists have price type 13. List 500302 has no general price list and priority
        // 2, so it holds the customer's own prices; general list 500301 has priority 5 and a rent
        // of 2.5. The bill's own price is 1.5.
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CONTAINERTYPE (CONTAINERTYPE_ID, CODE, ACTIVE) values (500301, 'CT500301', 'Y')");
            con.createStatement().executeUpdate("insert into CONTAINERBILLPERCUSTOMER (CONTAINERBILLPERCUSTOMER_ID, CUSTOMER_ID, CONTAINERTYPE_ID, CHARGERENT, "
                    + "DATEACTIVE) values (500301, 500301, 500301, 'Y', date '2020-01-01')");
            con.createStatement().executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, "
                    + "PRIORITY, DATEACTIVE, DATEINACTIVE) values (500301, 500301, 500301, 13, 5, date '2020-01-01', date '2099-12-31'), "
                    + "(500302, 500301, null, 13, 2, date '2020-01-01', date '2099-12-31')");
            con.createStatement().executeUpdate("insert into GENERALCONTAINERRENTPRICE (GENERALCONTAINERRENTPRICE_ID, GENERALPRICELIST_ID, CONTAINERTYPE_ID, "
                    + "PRICE, STARTDATE) values (500301, 500301, 500301, 2.5, date '2020-01-01')");
            return con.createStatement().executeUpdate("insert into CUSTOMERCONTAINERRENTPRICE (CUSTOMERCONTAINERRENTPRICE_ID, CONTAINERBILLPERCUSTOMER_ID, "
                    + "PRICE, STARTDATE) values (500301, 500301, 1.5, date '2020-01-01')");
        });
        ContainerBillingMgr mgr = context.getBean(ContainerBillingMgr.class);
        ContainerBillPerCustomer cbpc = mgr.loadContainerBillPerCustomer(500301);
        long today = ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.now()));

        // Priority 2 is lower than 5, so the customer's own 1.5 wins over the general 2.5 and
        // comes back as a CustomerContainerRentPrice.
        GenericPrice rent = mgr.getCurrentContainerPrice(cbpc, today, 13);
        assertInstanceOf(CustomerContainerRentPrice.class, rent);
        assertEquals(1.5, rent.getPrice());
        // The customer has no price list of type 14 or 99, so no price is found, and null is
        // returned instead of an exception.
        assertNull(mgr.getCurrentContainerPrice(cbpc, today, 14));
        assertNull(mgr.getCurrentContainerPrice(cbpc, today, 99));

        // the customer's own list ranked after the general one: the general price applies
        inTransaction(con -> con.createStatement().executeUpdate("update PRICELISTPERCUSTOMER set PRIORITY = 9 where PRICELISTPERCUSTOMER_ID = 500302"));
        assertEquals(2.5, mgr.getCurrentContainerPrice(cbpc, today, 13).getPrice());
    }

    @Test
    void customersOwnPricesAreStoredWithANewBill() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CONTAINERTYPE (CONTAINERTYPE_ID, CODE, ACTIVE) values (500311, 'CT500311', 'Y')");
            return con.createStatement().executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, "
                    + "PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) values (500311, 500311, null, 13, 1, date '2020-01-01', date '2099-12-31')");
        });
        // Only the fields set here are given before the create call. The customer, container type
        // and cost center are new objects that carry nothing but their ID.
        ContainerBillPerCustomer cbpc = new ContainerBillPerCustomer();
        cbpc.setCustomer(new obvatia.bl.customer.Customer(500311));
        cbpc.setContainerType(new obvatia.bl.delivery.ContainerType(500311));
        cbpc.setCostCenter(new obvatia.bl.customer.CostCenter(500311));
        cbpc.setChargeRent(true);
        cbpc.setDateActive(Date.valueOf("2020-01-01"));
        CustomerContainerRentPrice own = new CustomerContainerRentPrice();
        own.setPrice(3);
        own.setStartDate(Date.valueOf("2020-01-01"));
        // The prices are stored under price type 13, the same type as the customer's price list
        // 500311. The list is put in a modifiable ArrayList instead of being passed as the
        // immutable List.of.
        cbpc.setAllPrices(13, new java.util.ArrayList<>(java.util.List.of(own)));
        ContainerBillingMgr mgr = context.getBean(ContainerBillingMgr.class);
        // The ID that is returned is used to load the stored bill again, so the price below comes
        // from the database and not from the object in memory.
        long id = mgr.createContainerBillPerCustomer(cbpc, false);

        GenericPrice rent = mgr.getCurrentContainerPrice(mgr.loadContainerBillPerCustomer(id), ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.now())), 13);
        assertInstanceOf(CustomerContainerRentPrice.class, rent);
        assertEquals(3, rent.getPrice());
    }
}
