/*
 * Exercises the unique-bundle endpoints: creating single bundles, creating bundles from a
 * template, reading by code, validating, and taking a bundle out of a container. Each test inserts
 * its fixture rows, calls the endpoint with a hand-built JSON body, and checks the stored
 * UNIQUEBUNDLE, PRODREPLENISHADJUSTMENT or CONTAINERCONTENTBUNDLE rows. The create test depends on
 * the bundle stay, the expiry setting and the code range all being in place before the first POST.
 */
package obvatia.rest.client.controllers.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class UniqueBundleControllerTest extends ScanRestData {

    /**
     * Bundles created as the bundle assembly creates them (a generated code, the bundle stay 4/30, the expiration date of
     * UNIQUEBUNDLEEXPDAYS), one without a customer or reason code (BN 10), one of a customer's repair (BN 12); not validated, their
     * quantity goes to the production replenishment adjustments. Each is then read by its code, as is a stored bundle; none for an
     * unknown code. Bundles made from a template are created alike; an unknown internal customer number is refused.
     */
    @Test
    void createAndReadBundle() throws Exception {
        bundle(3130000, "B31-BUNDLE-0", 0);
        customer();
        // The stay for 4/30 is looked up once and used as the expected stay of every created
        // bundle.
        long bundleStay = inTransaction(con -> obvatia.bl.scan.ScanTestSession.stay(con, 4, 30));
        // Seven days of expiry; the checks below compare EXPIRATIONDATE with CREATIONDATE + 7.
        setting("UNIQUEBUNDLEEXPDAYS", "I", "7");
        // The insert-select from DUAL adds a code range for package type 4 in business unit 1 only
        // when none exists, so an existing configuration is kept and no duplicate is inserted.
        // Bundle codes come from this range.
        sql("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, LENGTH, MINIMUMRANGE, MAXIMUMRANGE, GENERATEIDCODES)"
                + " select 3130000, 1, 4, 8, '31300000', '31300999', 'Y' from DUAL where not exists (select 1 from UNIQUEIDCONFIGURATION where BUSINESSUNIT_ID = 1 and PACKAGETYPE = 4)");
        // The first %s is the customer ID. The second is an optional reasonCode member that
        // carries its own trailing comma, or is empty.
        String body = "{\"quantity\":5,\"customer\":{\"id\":%s},%s\"product\":{\"id\":3130000},\"sizeDefinition\":{\"id\":3130000}}";
        // Each row holds the customer ID, the reason fragment, the expected BN status code and the
        // expected reasonCode. The null in the first row expects a JSON null.
        for (String[] bundle : new String[][] { { "0", "", "10", null }, { "1000000", "\"reasonCode\":\"REPAIR\",", "12", "REPAIR" } }) {
            String created = rest().perform(post("/client/uniqueBundles").contentType(MediaType.APPLICATION_JSON).content(String.format(body, bundle[0], bundle[1])))
                    .andExpect(jsonPath("$.stay.id").value(bundleStay)).andExpect(jsonPath("$.reasonCode").value(bundle[3])).andReturn().getResponse().getContentAsString();
            Number id = JsonPath.read(created, "$.id");
            String code = JsonPath.read(created, "$.primaryID");
            // For the first row, the expected text is the stay ID followed by -BN10-7-0. The case
            // yields 7 only for a 7-day expiry, and nvl turns a missing customer into 0.
            assertEquals(bundleStay + "-BN" + bundle[2] + "-7-" + bundle[0], value("select UB.STAY_ID || '-' || S.STATUSTYPE || S.CODE || '-' || case when UB.EXPIRATIONDATE = UB.CREATIONDATE + 7 then 7 end"
                    + " || '-' || nvl(UB.CUSTOMER_LINK_ID, 0) from UNIQUEBUNDLE UB, STATUS S where S.STATUS_ID = UB.STATUS_ID and UB.BUSINESSUNIT_ID = 1 and UB.UNIQUEBUNDLE_ID = " + id));
            // The created quantity of 5 must appear as a production replenishment adjustment for
            // this bundle.
            assertEquals(5L, ((Number) value("select QUANTITY from PRODREPLENISHADJUSTMENT where UNIQUEBUNDLE_ID = " + id)).longValue());
            // Reads the bundle back by its generated code and compares ID, stay and expiration
            // date with the create answer.
            rest().perform(get("/client/uniqueBundles/idCode:" + code)).andExpect(jsonPath("$.id").value(id)).andExpect(jsonPath("$.stay.id").value(bundleStay))
                    .andExpect(jsonPath("$.expirationDate").value(JsonPath.<Number>read(created, "$.expirationDate")));
        }
        // The template is a customer-0 body without a reason. numberOfBundles 2 must yield two
        // bundles in the answer.
        rest().perform(post("/client/uniqueBundles/createUniqueBundles").contentType(MediaType.APPLICATION_JSON)
                .content("{\"numberOfBundles\":2,\"uniqueBundle\":" + String.format(body, 0, "") + "}")).andExpect(jsonPath("$.length()").value(2));
        // Two distinct codes with the same stay and expiry, and no adjustment rows: template-made
        // bundles do not touch replenishment.
        assertEquals(2L, ((Number) value("select count(distinct PRIMARYID) from UNIQUEBUNDLE where PRODUCT_LINK_ID = 3130000 and CUSTOMER_LINK_ID is null and STAY_ID = "
                + bundleStay + " and EXPIRATIONDATE = CREATIONDATE + 7 and UNIQUEBUNDLE_ID not in (select UNIQUEBUNDLE_ID from PRODREPLENISHADJUSTMENT)")).longValue());
        rest().perform(get("/client/uniqueBundles/idCode:B31-BUNDLE-0")).andExpect(jsonPath("$.id").value(3130000)).andExpect(jsonPath("$.quantity").value(10));
        rest().perform(get("/client/uniqueBundles/idCode:B31-NONE")).andExpect(content().string(""));
        // substring(1) drops the template's opening brace, so internalCustomerNumber joins the
        // same JSON object.
        rest().perform(post("/client/uniqueBundles").contentType(MediaType.APPLICATION_JSON).content("{\"internalCustomerNumber\":3130099," + String.format(body, 0, "").substring(1)))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.message").value("Cannot find a distribution point for internal customer number 3,130,099 in business unit BU1."));
        // Five bundles in all: the stored one, two single creations and two from the template. The
        // refused request added none.
        assertEquals(5L, ((Number) value("select count(*) from UNIQUEBUNDLE where PRODUCT_LINK_ID = 3130000")).longValue());
    }

    /** A bundle validated with its counted quantity, sent without a product, is stored validated with that quantity. */
    @Test
    void validateBundleWithoutProduct() throws Exception {
        bundle(4996000, "G5-BUNDLE-0", 0);
        rest().perform(post("/client/uniqueBundles/4996000/processValidated").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":4996000,\"primaryID\":\"G5-BUNDLE-0\",\"quantity\":7}")).andExpect(status().isOk());
        // The joined text 7-1 shows the counted quantity was stored and BUNDLEVALIDATED set,
        // although no product was sent.
        assertEquals("7-1", value("select QUANTITY || '-' || BUNDLEVALIDATED from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = 4996000"));
    }

    /** A bundle taken out of one container stays in the other. */
    @Test
    void disconnectBundleFromContainer() throws Exception {
        // The same bundle sits in two containers, 960010 and 960011.
        sql("insert into CONTAINERCONTENTBUNDLE (CONTAINERCONTENTBUNDLE_ID, CONTAINER_ID, UNIQUEBUNDLE_ID) values (960010, 960010, 960012)",
            "insert into CONTAINERCONTENTBUNDLE (CONTAINERCONTENTBUNDLE_ID, CONTAINER_ID, UNIQUEBUNDLE_ID) values (960011, 960011, 960012)");
        rest().perform(post("/client/uniqueBundles/960012/disconnectUniqueBundleFromContainer").param("containerID", "960010"));
        // The sum of container IDs equals 960011 only if the 960010 row is gone and the other one
        // remains.
        assertEquals(960011L, ((Number) value("select sum(CONTAINER_ID) from CONTAINERCONTENTBUNDLE where UNIQUEBUNDLE_ID = 960012")).longValue());
    }
}
