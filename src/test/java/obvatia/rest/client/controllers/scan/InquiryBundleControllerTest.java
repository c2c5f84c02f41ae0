/*
 * Checks the bundle inquiry by scanned code for three cases: one bundle under a code, two bundles
 * sharing a code, and an unknown code. The response carries the bundle, its history and a
 * duplicateIDCode flag.
 */
package obvatia.rest.client.controllers.scan;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;

class InquiryBundleControllerTest extends ScanRestData {

    /**
     * Asks for the history and contents widgets but not the delivery widget, all as query
     * parameters.
     */
    private static ResultActions inquire(String idCode) throws Exception {
        return rest().perform(get("/client/inquiryBundle/" + idCode).param("hasHistoryWidget", "true").param("hasDeliveryWidget", "false").param("hasContentsWidget", "true"));
    }

    /** A scanned bundle with its product and history; a code that two bundles carry is reported as duplicate; an unknown one gives no bundle. */
    @Test
    void inquireBundle() throws Exception {
        // No history is seeded, so the history list is empty; the quantity of 10 comes from the
        // bundle helper.
        bundle(1100200, "RS-BUNDLE-200", 0);
        inquire("RS-BUNDLE-200").andExpect(jsonPath("$.uniqueBundle.id").value(1100200)).andExpect(jsonPath("$.uniqueBundle.quantity").value(10))
                .andExpect(jsonPath("$.uniqueBundleHistory.length()").value(0)).andExpect(jsonPath("$.duplicateIDCode").value(false));
        // A second bundle under the same code makes the code ambiguous, so no bundle is returned
        // and duplicateIDCode is true.
        bundle(1100201, "RS-BUNDLE-200", 0);
        inquire("RS-BUNDLE-200").andExpect(jsonPath("$.duplicateIDCode").value(true)).andExpect(jsonPath("$.uniqueBundle").isEmpty());
        // Unlike a duplicate, an unknown code leaves duplicateIDCode false.
        inquire("RS-NONE").andExpect(jsonPath("$.uniqueBundle").isEmpty()).andExpect(jsonPath("$.duplicateIDCode").value(false));
    }
}
