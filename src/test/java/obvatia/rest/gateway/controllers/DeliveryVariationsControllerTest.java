/*
 * Posts a delivery variation for one product of a fully seeded customer chain, then checks how it
 * is stored and which requests are refused. The chain is an active customer, department 5,
 * distribution point 6, and product GWDVP with size GWS and finishing method GWF linked to the
 * product and to the customer's product list. Reason GWR completes it, and the whole chain is
 * inserted in one transaction. One JSON body is then reused, edited for each failing case.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.AbsServerTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** A delivery variation of a customer's product through the gateway (DeliveryVariationsController, DeliveryVariationsRestService). */
class DeliveryVariationsControllerTest extends AbsServerTestBase {

    @Test
    void variationOfTheCustomersProductIsStoredOnce() throws Exception {
        inTransaction(con -> {
            // The statements run in array order, so each row's referenced rows are already
            // inserted when it goes in.
            for (String sql : new String[] {
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE) values (1200090, 1200090, 'GW DV customer', 1, 'Y', DATE '2000-01-01', DATE '2999-12-31')",
                    "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (1200090, 1200090, 5, 'Y')",
                    "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (1200090, 1200090, 6, 'Y')",
                    "insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (1200090, 'GWDVP', 1)",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (1200090, 'GWS')",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (1200090, 'GWF')",
                    "insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID) values (1200090, 1200090)",
                    "insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID) values (1200090, 1200090)",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE) values (1200090, 1200090, 1200090, 1200090, 1200090, DATE '2000-01-01')",
                    "insert into REASONCODE (REASONCODE_ID, CODE) values (1200090, 'GWR')" }) {
                con.createStatement().executeUpdate(sql);
            }
            // The lambda has no result to hand back.
            return null;
        });
        // consumptionPointNumber 6 is the seeded DISTRIBUTIONPOINTNUMBER, and quantity 4 is what
        // the AMOUNT check expects.
        String dv = "{\"customerNumber\":1200090,\"departmentNumber\":5,\"consumptionPointNumber\":6,\"productCode\":\"GWDVP\",\"sizeCode\":\"GWS\","
                + "\"finishingMethodCode\":\"GWF\",\"deliveryDate\":\"2091-01-01\",\"reasonCode\":\"GWR\",\"quantity\":4}";
        var added = rest().perform(post("/gateway/deliveryVariations").contentType(MediaType.APPLICATION_JSON).content(dv)).andReturn().getResponse();
        assertEquals(201, added.getStatus(), added.getContentAsString());
        // inTransaction hands back the lambda's value, here the AMOUNT of the stored variation.
        long amount = inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 1200090 and ORIGIN = 6");
            rs.next();
            return rs.getLong(1);
        });
        // Quantity 4 in the request is stored as AMOUNT 4.
        assertEquals(4, amount);
        // an unknown customer is named in the message, its number without grouping
        assertTrue(rest().perform(post("/gateway/deliveryVariations").contentType(MediaType.APPLICATION_JSON).content(dv.replace("1200090", "3399999")))
                .andReturn().getResponse().getContentAsString().contains("Customer 3399999 does not exist."));
        // the same variation again, and one without a customer
        assertTrue(rest().perform(post("/gateway/deliveryVariations").contentType(MediaType.APPLICATION_JSON).content(dv)).andReturn().getResponse().getContentAsString().contains("ABS001"));
        // Removing the key together with its trailing comma keeps the JSON valid, and the missing
        // customer gives 400 rather than 412.
        assertEquals(400, rest().perform(post("/gateway/deliveryVariations").contentType(MediaType.APPLICATION_JSON)
                .content(dv.replace("\"customerNumber\":1200090,", ""))).andReturn().getResponse().getStatus());
    }
}
