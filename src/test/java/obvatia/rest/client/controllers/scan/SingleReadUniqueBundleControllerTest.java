/*
 * Checks the single-read bundle lookup by code for a packing note's customer, using a bundle built
 * by ScanRestData.bundle.
 */
package obvatia.rest.client.controllers.scan;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

class SingleReadUniqueBundleControllerTest extends ScanRestData {

    /** A bundle read for a packing note of its customer; an unknown code gives no bundle. */
    @Test
    void bundleForPackingNote() throws Exception {
        // The customer row is inserted before bundle, which stores its ID in CUSTOMER_LINK_ID.
        sql("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (1100230, 1100230, 'RS single')");
        bundle(1100230, "RS-BUNDLE-230", 1100230);
        rest().perform(get("/client/singleReadUniqueBundles/idCode:RS-BUNDLE-230").param("packingNoteCustomerID", "1100230"))
                .andExpect(jsonPath("$.uniqueBundle.id").value(1100230));
        // An unknown code still gets an answer, with an empty uniqueBundle field.
        rest().perform(get("/client/singleReadUniqueBundles/idCode:RS-NONE").param("packingNoteCustomerID", "1100230")).andExpect(jsonPath("$.uniqueBundle").isEmpty());
    }
}
