/*
 * Checks that the distribution point service refuses rental quantity and on-site inventory
 * adjustments that repeat an earlier one or would leave a balance below zero.
 * customerWithProductLine runs once per JVM and is guarded by the static service field. It inserts
 * a customer, its department, a distribution point, a product with one size and one finishing
 * method, a delivery scheme and a reason code, all with fixed ids. It then registers the product
 * on the distribution point through the service itself. unique() supplies the key that both the
 * setup and the adjustments point at, and errorOf turns each expected failure into its error code
 * for comparison.
 */
package obvatia.rest.gateway.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Date;
import java.util.List;

import obvatia.AbsServerTestBase;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.*;
import org.junit.jupiter.api.Test;

/** The balance rules of DistributionPointRestService's adjustments (the controller tests run its jobs through the gateway), on a customer with a product line of its own. */
class DistributionPointRestServiceTest extends AbsServerTestBase {

    /**
     * Stays null until the first setup runs, and from then on it also works as the flag that says
     * setup is done.
     */
    private static DistributionPointRestService service;

    /** Once, in the server session of the first test. */
    private static synchronized void customerWithProductLine() throws Exception {
        // Every later test returns here, so the fixed 994001 rows are inserted only once.
        if (service != null) {
            return;
        }
        // The bean comes from the Spring context of the test base, and it is the same service the
        // adjustments below call.
        service = context.getBean(DistributionPointRestService.class);
        // The raw inserts and the service call share one inTransaction call, so the product list
        // is registered against rows that already exist in that same transaction.
        inTransaction(con -> {
            for (String sql : new String[]{"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DATEINACTIVE) values (994001, 994001, 'CPL', DATE '2099-12-31')",
                    "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (994001, 994001, 1, 'Y')",
                    "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (994001, 994001, 1, 'Y')",
                    "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER, TIMESTAMP) values (994001, 994001, 1, CURRENT_TIMESTAMP)",
                    "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (994001, 'CPL994', 'Y')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (994001, 'S994')",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (994001, 'F994')",
                    "insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID) values (994001, 994001)",
                    "insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID) values (994001, 994001)",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE,"
                            + " DATEINACTIVE) values (994001, 994001, 994001, 994001, 994001, DATE '2020-01-01', DATE '2099-12-31')",
                    "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE) values (994001, 'DS994')",
                    "insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, DELIVERYSCHEME_ID) values (996500, 994001, 994001)",
                    "insert into REASONCODE (REASONCODE_ID, CODE, LINENREASON) values (994001, 'RC994', 'Y')"}) {
                con.createStatement().executeUpdate(sql);
            }
            // The product list per distribution point is added through the service rather than by
            // SQL, so each adjustment has a product line to book against.
            ProductListPerDistributionPointTypeDTO plpdp = new ProductListPerDistributionPointTypeDTO();
            plpdp.setUniqueProductListPerDistributionPoint(unique());
            ProductListPerDistributionPointRequestDTO request = new ProductListPerDistributionPointRequestDTO();
            request.setProductListPerDistributionPoint(List.of(plpdp));
            return service.addProductListPerDistributionPoint(request);
        });
    }

    /**
     * Returns a new key object on every call, so a test that changes its copy does not affect the
     * setup or other tests; each value matches a row inserted above.
     */
    private static UniqueProductListPerDistributionPointTypeDTO unique() {
        UniqueProductListPerDistributionPointTypeDTO unique = new UniqueProductListPerDistributionPointTypeDTO();
        unique.setCustomerNumber(994001L);
        unique.setDepartmentNumber(1L);
        unique.setDistributionPointNumber(1L);
        unique.setProductCode("CPL994");
        unique.setSizeDefinitionCode("S994");
        unique.setFinishingMethodCode("F994");
        return unique;
    }

    /**
     * assertThrows fails the test if the call returns normally or throws a different type;
     * otherwise the thrown exception's error code is returned.
     */
    private static String errorOf(org.junit.jupiter.api.function.Executable call) {
        return assertThrows(RestWebServicesException.class, call).getErrorCode();
    }

    /**
     * The first +5 on 2098-01-05 is accepted, and every later case is measured against that
     * booking.
     */
    @Test
    void adjustmentsMayNotTurnTheBalanceNegative() throws Exception {
        customerWithProductLine();
        inTransaction(con -> {
            RentalQtyAdjustmentDTO rental = new RentalQtyAdjustmentDTO();
            rental.setUniqueProductListPerDistributionPoint(unique());
            rental.setReasonCode("RC994");
            rental.setQuantity(5);
            rental.setAdjustmentDate(Date.valueOf("2098-01-05"));
            RentalQtyAdjustmentRequestDTO rentals = new RentalQtyAdjustmentRequestDTO();
            rentals.setRentalQtyAdjustment(List.of(rental));
            service.addRentalQtyAdjustment(rentals);
            // the same date and reason code again; a day earlier, -3 would make the balance before the +5 negative
            assertEquals("ABS001", errorOf(() -> service.addRentalQtyAdjustment(rentals)));
            // List.of holds a reference to rental, so changing quantity and date here changes what
            // rentals sends on the next call, with no new request built.
            rental.setQuantity(-3);
            rental.setAdjustmentDate(Date.valueOf("2098-01-04"));
            assertEquals("CPL018", errorOf(() -> service.addRentalQtyAdjustment(rentals)));

            // On-site inventory keeps a balance of its own: 4 booked on 2026-01-05, then -5 the
            // next day gives 4 - 5 = -1, which is refused with a different code from the rental
            // case.
            OnSiteInventoryAdjustmentDTO onSite = new OnSiteInventoryAdjustmentDTO();
            onSite.setUniqueProductListPerDistributionPoint(unique());
            onSite.setQuantity(4L);
            onSite.setInventoryDate(Date.valueOf("2026-01-05"));
            OnSiteInventoryAdjustmentRequestDTO onSites = new OnSiteInventoryAdjustmentRequestDTO();
            onSites.setOnSiteInventoryAdjustment(List.of(onSite));
            service.addOnSiteInventoryAdjustment(onSites);
            onSite.setQuantity(-5L);
            onSite.setInventoryDate(Date.valueOf("2026-01-06"));
            assertEquals("CPL019", errorOf(() -> service.addOnSiteInventoryAdjustment(onSites)));
            // inTransaction needs a return value, and this test has nothing to give back.
            return null;
        });
    }
}
