/*
 * Checks the packing-note product endpoint: it lists the products on the distribution point's list
 * that the packing note has no line for yet, answers an empty list for a customer the data does
 * not match, and refuses a request that names no customer.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class ProductsControllerTest extends ClientRestTestBase {

    /** The products of the customer's distribution point's list that a packing note lacks (none for another customer); the customer is required. */
    @Test
    void productsForPackingNote() throws Exception {
        customer();
        // The list holds product 1000000 with size 1000000, which the packing note line already
        // covers, and product 1000371, which it does not, so exactly one product should come back.
        sql("insert into PRODUCT (PRODUCT_ID, CODE) values (1000371, 'RESTPR2')",
            "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (1000371, 1000000, 1000000, 1000000)",
            "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (1000372, 1000000, 1000371)",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID) values (1000371, 1000371, 1000000)",
            "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (1000371, 1000371, 1000000, 1000000)");
        rest().perform(get("/client/products/productsForPackingNote").param("packingNoteID", "1000371").param("distributionPointID", "1000000")
                .param("deliveryDate", "20310115").param("customerID", "1000000")).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].product.id").value(1000371));
        // The same note and point under an unknown customer; no status is asserted here, only that
        // the array is empty.
        rest().perform(get("/client/products/productsForPackingNote").param("packingNoteID", "1000371").param("distributionPointID", "1000000")
                .param("deliveryDate", "20310115").param("customerID", "1099999")).andExpect(jsonPath("$").isEmpty());
        // customerID is left out here, and the request is refused with 400 rather than answered
        // with an empty list.
        rest().perform(get("/client/products/productsForPackingNote").param("packingNoteID", "1000371").param("distributionPointID", "1000000")
                .param("deliveryDate", "0")).andExpect(status().isBadRequest());
    }
}
