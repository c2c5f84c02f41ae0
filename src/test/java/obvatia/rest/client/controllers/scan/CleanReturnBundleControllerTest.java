/*
 * Checks the clean return of a bundle in two steps. A GET by code returns the bundle with flags,
 * and the uniqueBundle part of that response is posted to the process endpoint, which should move
 * the bundle into the clean stay and write one history row.
 */
package obvatia.rest.client.controllers.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;

import obvatia.bl.scan.ScanTestSession;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

class CleanReturnBundleControllerTest extends ScanRestData {

    /**
     * Asks for the history widget and leaves out the contents widget; both flags go as query
     * parameters.
     */
    private static ResultActions scanBundle(String idCode) throws Exception {
        return rest().perform(get("/client/cleanReturnBundle/" + idCode).param("hasHistoryWidget", "true").param("hasContentsWidget", "false"));
    }

    /** A bundle returned clean, with its customer, not on a delivery note, is processed into the clean stay; an unknown code gives no bundle. */
    @Test
    void scanReturnedBundle() throws Exception {
        // The sum only joins the two calls into one transaction so that PN statuses 30 and 40 are
        // available; its value is not used.
        inTransaction(con -> ScanTestSession.status(con, "PN", "30") + ScanTestSession.status(con, "PN", "40"));
        sql("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (1100210, 1100210, 'RS return')");
        // Links the bundle to customer 1100210, seeded just above.
        bundle(1100210, "RS-BUNDLE-210", 1100210);
        // The full response text is kept so that its uniqueBundle part can be posted on to
        // processing.
        String scanned = scanBundle("RS-BUNDLE-210").andExpect(jsonPath("$.uniqueBundle.id").value(1100210)).andExpect(jsonPath("$.bundleLinkedToDeliveryNote").value(false))
                .andExpect(jsonPath("$.duplicateIDCode").value(false)).andReturn().getResponse().getContentAsString();
        // processed as returned clean: status 22 in the clean stay (4, 30), with its history
        long cleanStay = inTransaction(con -> ScanTestSession.stay(con, 4, 30));
        // Only the uniqueBundle object is sent: JsonPath extracts it as a map, and ObjectMapper
        // writes it back to JSON.
        rest().perform(post("/client/cleanReturnBundle/process").contentType(MediaType.APPLICATION_JSON)
                .content(new ObjectMapper().writeValueAsString(JsonPath.read(scanned, "$.uniqueBundle")))).andExpect(status().isOk());
        // "22-" plus the clean stay ID shows both the status code and the stay after processing.
        assertEquals("22-" + cleanStay, value("select S.CODE || '-' || UB.STAY_ID from UNIQUEBUNDLE UB, STATUS S where S.STATUS_ID = UB.STATUS_ID and UB.UNIQUEBUNDLE_ID = 1100210"));
        // Exactly one history row shows that processing wrote a history entry, and wrote it once.
        assertEquals(1L, ((Number) value("select count(*) from UNIQUEBUNDLEHISTORY where UNIQUEBUNDLE_ID = 1100210")).longValue());
        // An unknown code returns a response whose uniqueBundle is empty rather than an error.
        scanBundle("RS-NONE").andExpect(jsonPath("$.uniqueBundle").isEmpty());
    }
}
