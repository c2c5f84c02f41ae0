/*
 * Tests the single-read bundle assembly endpoints on the scan test data of ScanRestData. A read by
 * item code returns the item's product and bundle size. An assembly post builds a bundle from an
 * item, and the test checks the bundle's generated code and the stay the item moves into.
 */
package obvatia.rest.client.controllers.bundles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import obvatia.rest.client.controllers.scan.ScanRestData;
import obvatia.bl.scan.ScanTestSession;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class SingleReadUniqueBundleAssemblyControllerTest extends ScanRestData {

    /** A scanned item's data for assembling a bundle (its product, size and the size's bundle size); nothing for an unknown code. */
    @Test
    void itemForAssembly() throws Exception {
        item(1100300, "RS-ASSY-300");
        // PACKINGAMOUNT 10 for the item's product and size is what comes back as bundleSize.
        sql("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER, PACKINGAMOUNT) values (1100300, 1100300, 1, 10)");
        rest().perform(get("/client/singleReadUniqueBundleAssembly/idCode:RS-ASSY-300")).andExpect(jsonPath("$.product.code").value("RSP1100300"))
                .andExpect(jsonPath("$.bundleSize").value(10));
        // An unknown code gives an empty body, not a JSON null or an error status.
        rest().perform(get("/client/singleReadUniqueBundleAssembly/idCode:RS-NONE")).andExpect(content().string(""));
    }

    /** The scanned items go into a new bundle of the business unit, with a generated code, in the bundle stay. */
    @Test
    void assembleBundle() throws Exception {
        item(1100310, "RS-ASSY-310");
        // The first two calls only set up a stay and a status. The value returned is the stay from
        // the last call, and the assertion at the end expects the item to be in that stay.
        long inBundle = inTransaction(con -> {
            ScanTestSession.stay(con, 4, 30);
            ScanTestSession.status(con, "BN", "10");
            return ScanTestSession.stay(con, 1, 39);
        });
        setting("UNIQUEBUNDLEEXPDAYS", "I", "0");
        // The range starts at 11003100, and the expected bundle code below is that first value
        // with business unit 1 appended: 11003100-1.
        sql("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, LENGTH, MINIMUMRANGE, MAXIMUMRANGE, GENERATEIDCODES)"
                + " values (1100310, 1, 4, 8, '11003100', '11003199', 'Y')");
        // The answer body is the new bundle's ID as plain text.
        long id = Long.parseLong(rest().perform(post("/client/singleReadUniqueBundleAssembly").contentType(MediaType.APPLICATION_JSON)
                .content("{\"uniqueBundle\":{\"customer\":{\"id\":0},\"product\":{\"id\":1100310},\"sizeDefinition\":{\"id\":1100310}},\"bundleContentIDs\":[1100310]}")).andReturn().getResponse().getContentAsString());
        assertEquals("11003100-1", value("select PRIMARYID || '-' || BUSINESSUNIT_ID from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = " + id));
        assertEquals(id + "-" + inBundle, value("select CURRENTUNIQUEBUNDLE_ID || '-' || STAY_ID from UNIQUEITEM where UNIQUEITEM_ID = 1100310"));
    }
}
